// Stand-in for Minecraft's ServerPlayer: a connected player, with the members StaffCore calls and
// the two that the loaders add (Fabric API's checkPermission, NeoForge's mayFly).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final ClientInformation clientInformation;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;
    private volatile boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(EntityTypes.PLAYER, level);
        this.server = server;
        this.profile = profile;
        this.clientInformation = info;
        setUUID(profile.id());
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public NameAndId nameAndId() {
        return new NameAndId(profile.id(), profile.name());
    }

    /** Operators get level 4, everyone else 0. */
    public PermissionSet permissions() {
        // Every operator gets level 4 here; in the game an operator's level comes from its entry
        // in the operator list.
        return PermissionSet.ofLevel(server.getPlayerList().isOp(getUUID()) ? 4 : 0);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, profile.name(), permissions(), server);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** {@code overlay} shows the text on the action bar instead of in chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public String getIpAddress() {
        SocketAddress address = connection.getConnection().getRemoteAddress();
        return address instanceof InetSocketAddress inet && inet.getAddress() != null
                ? inet.getAddress().getHostAddress() : String.valueOf(address);
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void markDisconnected() {
        disconnected = true;
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
            float yRot, float xRot, boolean setCamera) {
        // The relatives and setCamera arguments are ignored, so the coordinates are always
        // absolute, unlike the game, which applies relative flags.
        return teleport(new TeleportTransition(level, new Vec3(x, y, z), yRot, xRot)) != null;
    }

    /** Every teleport ends here, as in the game; null when it did not happen. */
    public ServerPlayer teleport(TeleportTransition transition) {
        // This stub always moves the player and returns it, never null.
        setLevel(transition.newLevel());
        setPos(transition.position().x, transition.position().y, transition.position().z);
        setRot(transition.yRot(), transition.xRot());
        connection.send(new ClientboundPlayerPositionPacket(getX(), getY(), getZ(), getYRot(), getXRot()));
        return this;
    }

    /** Health drops to nothing; with no level terrain, the inventory drops nowhere and stays. */
    public void die(DamageSource source) {
        // No death message is broadcast either, unlike the game, which may announce the death.
        setHealth(0);
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    /** False when the player already has that mode. */
    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) return false;
        connection.send(new ClientboundGameEventPacket("change_game_mode", type.ordinal()));
        return true;
    }

    /** Closes the open container, then opens the provider's menu with the next container id. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        menu.setSynchronizer(() -> {
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < menu.slots.size(); i++) items.add(menu.getSlot(i).getItem().copy());
            connection.send(new ClientboundContainerSetContentPacket(menu.containerId, items, menu.getCarried().copy()));
        });
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        connection.send(new ClientboundContainerClosePacket(containerMenu.containerId));
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public void setExperienceLevels(int level) {
        experienceLevel = level;
    }

    public void setExperiencePoints(int points) {
        experienceProgress = points / (float) getXpNeededForNextLevel();
    }

    @Override
    public void onUpdateAbilities() {
        connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities().mayfly, getAbilities().flying));
    }

    /** Added by Fabric API: what the permission mod says of {@code id}, DEFAULT when it says nothing. */
    public TriState checkPermission(Identifier id) {
        Boolean value = server.getPlayerList().permission(getUUID(), id.toString());
        return value == null ? TriState.DEFAULT : value ? TriState.TRUE : TriState.FALSE;
    }

    /** Added by NeoForge: whether the player may fly. */
    public boolean mayFly() {
        return getAbilities().mayfly;
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
