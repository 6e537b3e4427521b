/*
 * Boots a FabricServer from target/classes in a temp folder, then registers one handler for
 * eighteen game event types that records each event, cancels it and clears death drops. The tests
 * call ModdedGame and ModdedServerList directly, some inside runAndWait so that they run on the
 * server thread. They check both the boolean each hook returns and the events, packets and state
 * changes that follow. The last test reflects over the mixin classes to check that every handler
 * names a target method that exists.
 */
package de.sysabex.staffcore.modded;

import static de.sysabex.staffcore.libs.kyori.adventure.text.Component.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import de.sysabex.staffcore.api.StaffCoreProvider;
import de.sysabex.staffcore.core.StaffCoreRuntime;
import de.sysabex.staffcore.core.event.game.BlockPlaceEvent;
import de.sysabex.staffcore.core.event.game.CommandEvent;
import de.sysabex.staffcore.core.event.game.DamageEvent;
import de.sysabex.staffcore.core.event.game.DeathEvent;
import de.sysabex.staffcore.core.event.game.EntityTargetEvent;
import de.sysabex.staffcore.core.event.game.EventPriority;
import de.sysabex.staffcore.core.event.game.FoodLevelChangeEvent;
import de.sysabex.staffcore.core.event.game.GameEvent;
import de.sysabex.staffcore.core.event.game.GameEvents;
import de.sysabex.staffcore.core.event.game.HeldItemChangeEvent;
import de.sysabex.staffcore.core.event.game.InventoryClickEvent;
import de.sysabex.staffcore.core.event.game.ItemDropEvent;
import de.sysabex.staffcore.core.event.game.ItemPickupEvent;
import de.sysabex.staffcore.core.event.game.PlayerInteractEntityEvent;
import de.sysabex.staffcore.core.event.game.PlayerMoveEvent;
import de.sysabex.staffcore.core.event.game.PlayerTeleportEvent;
import de.sysabex.staffcore.core.event.game.QuitMessageEvent;
import de.sysabex.staffcore.core.event.game.SneakToggleEvent;
import de.sysabex.staffcore.core.event.game.SprintToggleEvent;
import de.sysabex.staffcore.core.event.game.SwapHandItemsEvent;
import de.sysabex.staffcore.core.event.game.SwingEvent;
import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.world.Hand;
import de.sysabex.staffcore.modded.mixin.BlockItemMixin;
import de.sysabex.staffcore.modded.mixin.EntityMixin;
import de.sysabex.staffcore.modded.mixin.ItemEntityMixin;
import de.sysabex.staffcore.modded.mixin.LivingEntityMixin;
import de.sysabex.staffcore.modded.mixin.MinecraftServerMixin;
import de.sysabex.staffcore.modded.mixin.MobMixin;
import de.sysabex.staffcore.modded.mixin.PlayerMixin;
import de.sysabex.staffcore.modded.mixin.ServerGamePacketListenerImplMixin;
import de.sysabex.staffcore.modded.mixin.ServerPlayerMixin;
import de.sysabex.staffcore.standin.ConsoleOutput;
import de.sysabex.staffcore.standin.fabric.FabricServer;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * The game hooks the mixins call, driven with the stand-in's objects as a loader's mixins would
 * (no mixin is applied here). A listener vetoes every event and asks for cleared drops.
 */
class GameHooksTest {

    @TempDir
    static Path dir;
    static ConsoleOutput out;
    static FabricServer server;
    /**
     * Shared by all tests and never cleared, so count and last also see events from earlier tests;
     * each test uses its own player names, and a count check holds only if no other test fires
     * that event type.
     */
    static final List<GameEvent> seen = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        out = new ConsoleOutput(null);
        server = FabricServer.start(Path.of("target/classes"), dir, true, out);
        // The handlers are registered on the running core's game events, reached through the
        // static StaffCoreProvider.
        GameEvents events = ((StaffCoreRuntime) StaffCoreProvider.get()).playerEvents().game();
        GameEvents.Handler<GameEvent> veto = event -> {
            seen.add(event);
            event.setCancelled(true);
            // Clearing the drops lets the death test find an empty inventory and zero experience
            // afterwards.
            if (event instanceof DeathEvent death) death.clearDrops();
        };
        for (Class<? extends GameEvent> type : List.of(PlayerMoveEvent.class, PlayerTeleportEvent.class,
                BlockPlaceEvent.class, PlayerInteractEntityEvent.class, DamageEvent.class, EntityTargetEvent.class,
                DeathEvent.class, FoodLevelChangeEvent.class, ItemDropEvent.class, SwapHandItemsEvent.class,
                ItemPickupEvent.class, InventoryClickEvent.class, CommandEvent.class, QuitMessageEvent.class,
                HeldItemChangeEvent.class, SwingEvent.class, SneakToggleEvent.class, SprintToggleEvent.class)) {
            // Each type is registered at NORMAL priority under the name test, so every hook's veto
            // path is exercised.
            events.register("test", type, EventPriority.NORMAL, veto);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static ServerPlayer join(String name) {
        server.handle("join " + name);
        return server.getPlayerList().getPlayerByName(name);
    }

    static <E> E last(Class<E> type) {
        // reduce keeps the later of each pair, so this returns the most recent event of that type
        // and throws if there is none.
        return type.cast(seen.stream().filter(type::isInstance).reduce((a, b) -> b).orElseThrow());
    }

    static long count(Class<?> type) {
        return seen.stream().filter(type::isInstance).count();
    }

    /** The packets of that kind sent to the player since {@code from}; the core may send others meanwhile. */
    static List<Object> sentSince(ServerPlayer player, int from, Class<?> kind) {
        // A copy is taken first so that the sublist stays stable while the server may still be
        // sending packets.
        List<?> sent = List.copyOf(player.connection.sentPackets());
        return sent.subList(from, sent.size()).stream().filter(kind::isInstance).map(Object.class::cast).toList();
    }

    static void await(int mark, String text) {
        // A null result from out.await fails the check, with the searched text as the message.
        assertNotNull(out.await(mark, l -> l.contains(text), 15_000), text);
    }

    @Test
    void vetoedMovesSnapBackAndVetoedTeleportsAreReported() {
        ServerPlayer walker = join("walker");
        int from = walker.connection.sentPackets().size();
        // The move is vetoed, so the hook returns true and sends the player back to where they
        // stood, 0.5/64/0.5 with rotation 0, and the server-side x stays 0.5.
        assertTrue(ModdedGame.move(walker, 5, 64, 0.5, 370, 0));
        // A yaw of 370 reaches the event normalised as 370 - 360 = 10.
        assertEquals(10f, last(PlayerMoveEvent.class).to().yaw(), "rotations are normalised");
        assertEquals(List.of(new ClientboundPlayerPositionPacket(0.5, 64, 0.5, 0, 0)),
                sentSince(walker, from, ClientboundPlayerPositionPacket.class));
        assertEquals(0.5, walker.getX());

        // ModdedWorld.level resolves the nether by its id, and the transition aims at 1/2/3 there.
        TeleportTransition toNether = new TeleportTransition(
                ModdedWorld.level(server, "minecraft:the_nether", null), new Vec3(1, 2, 3), 0, 0);
        assertTrue(ModdedGame.teleport(walker, toNether));
        PlayerTeleportEvent teleport = last(PlayerTeleportEvent.class);
        assertEquals("minecraft:overworld", teleport.from().world());
        assertEquals("minecraft:the_nether", teleport.to().world());
    }

    @Test
    void vetoedUseOfItemsAndEntitiesResyncsTheOpenContainer() {
        ServerPlayer builder = join("builder");
        ServerPlayer bystander = join("bystander");
        ((ModdedPlayer) platform().player("builder")).openMenu(new Menu(text("Open"), 1));
        server.runAndWait(() -> { });
        int from = builder.connection.sentPackets().size();
        // All five hooks run on the server thread and each is vetoed, and each sends one container
        // content packet, which gives the count of 5.
        server.runAndWait(() -> {
            assertTrue(ModdedGame.blockPlace(builder, new BlockPos(1, 64, 2), Blocks.STONE));
            assertTrue(ModdedGame.interactEntity(builder, bystander, InteractionHand.OFF_HAND));
            assertTrue(ModdedGame.drop(builder));
            assertTrue(ModdedGame.swapHands(builder));
            assertTrue(ModdedGame.inventoryClick(builder));
        });
        assertEquals(5, sentSince(builder, from, ClientboundContainerSetContentPacket.class).size());
        assertEquals("minecraft:stone", last(BlockPlaceEvent.class).type());
        PlayerInteractEntityEvent interact = last(PlayerInteractEntityEvent.class);
        assertEquals(bystander.getUUID(), interact.entity());
        // The game's OFF_HAND arrives in the event as the core's Hand.OFF.
        assertEquals(Hand.OFF, interact.hand());

        // The network thread's pass of a packet never vetoes; the server thread's pass decides.
        long drops = count(ItemDropEvent.class);
        // Called from the test thread rather than the server thread, both hooks answer false and
        // fire no event, as the unchanged drop count shows.
        assertFalse(ModdedGame.drop(builder));
        assertFalse(ModdedGame.interactEntity(builder, bystander, InteractionHand.MAIN_HAND));
        assertEquals(drops, count(ItemDropEvent.class));
    }

    @Test
    void combatHungerPickupsAndDeath() {
        ServerPlayer fighter = join("fighter");
        ServerPlayer attacker = join("attacker");
        // Any entity type will do: the hooks only ask whether a side is a player.
        Mob mob = new Mob(EntityTypes.PLAYER, fighter.level()) { };
        // A player attacking a mob is reported, and the event's victim is null because the mob is
        // not a player.
        assertTrue(ModdedGame.damage(mob, new DamageSource(attacker), 4f));
        assertNull(last(DamageEvent.class).victim());
        assertEquals(4.0, last(DamageEvent.class).damage());
        assertFalse(ModdedGame.damage(mob, new DamageSource(mob), 4f), "no player on either side");
        assertTrue(ModdedGame.target(mob, fighter));
        assertFalse(ModdedGame.target(mob, mob), "mobs targeting mobs are not asked about");
        // Only the player target was reported, so the count is 1 across the whole run.
        assertEquals(1, count(EntityTargetEvent.class));
        assertTrue(ModdedGame.pickup(fighter));
        server.runAndWait(() -> assertTrue(ModdedGame.hunger(fighter)));

        // Three diamonds in slot 0 and level 5 at half progress give death something to clear.
        fighter.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        fighter.experienceLevel = 5;
        fighter.experienceProgress = 0.5F;
        ModdedGame.death(fighter);
        // The listener's clearDrops emptied the inventory and reset both level and progress to 0.
        assertTrue(fighter.getInventory().isEmpty(), "drops cleared");
        assertEquals(0, fighter.experienceLevel);
        assertEquals(0F, fighter.experienceProgress);
    }

    @Test
    void commandsHeldSlotsAndQuitMessages() {
        ServerPlayer typist = join("typist");
        assertTrue(ModdedGame.command(typist, "/gamemode creative"));
        // The event's command has the leading slash removed.
        assertEquals("gamemode creative", last(CommandEvent.class).command());

        int from = typist.connection.sentPackets().size();
        server.runAndWait(() -> {
            // Slot 4 is vetoed and answered with a held-slot packet that puts the client back on
            // slot 0; slot 9 lies outside 0 to 8, so it fires no event.
            assertTrue(ModdedGame.heldItem(typist, 4));
            assertFalse(ModdedGame.heldItem(typist, 9), "not a hotbar slot");
        });
        assertEquals(List.of(new ClientboundSetHeldSlotPacket(0)), sentSince(typist, from, ClientboundSetHeldSlotPacket.class));
        assertEquals(1, count(HeldItemChangeEvent.class));
        // The vetoed QuitMessageEvent makes the hook answer false, which is what skips the leave
        // broadcast.
        assertFalse(ModdedGame.quitMessage(typist));
    }

    @Test
    void swingsAndStateChangesAreReported() {
        ServerPlayer mover = join("mover");
        server.runAndWait(() -> {
            ModdedGame.swing(mover);
            ModdedGame.sneak(mover, true);
            ModdedGame.sneak(mover, false); // already standing: no change
            ModdedGame.sprint(mover, true);
        });
        // Each count is 1, because the second sneak call repeats the current state and is not
        // reported.
        assertEquals(List.of(1L, 1L, 1L), List.of(count(SwingEvent.class), count(SneakToggleEvent.class),
                count(SprintToggleEvent.class)));
        assertTrue(last(SneakToggleEvent.class).sneaking());
    }

    @Test
    void theServerListShowsMaintenance() {
        ServerStatus plain = server.getStatus();
        // With maintenance off, status hands back the very same object.
        assertSame(plain, ModdedServerList.status(plain), "nothing to change");
        int mark = out.mark();
        server.handle("maintenance on testing");
        await(mark, "switched maintenance on");
        ServerStatus original = server.getStatus();
        // The status is built while maintenance is on and checked only after switching it off
        // again, so later tests see a normal server.
        ServerStatus status = ModdedServerList.status(original);
        server.handle("maintenance off");
        await(mark, "Maintenance is off");
        assertTrue(status.description().getString().startsWith("Under maintenance"), status.description().getString());
        // The version entry is replaced with the maintenance text and protocol -1.
        assertEquals(new ServerStatus.Version("§cMaintenance", -1), status.version().orElseThrow());
        assertSame(original.players(), status.players(), "what the ping leaves alone is kept");
    }

    /**
     * The mixins name methods of the stand-in with the handlers' parameter types (and the return
     * type where a descriptor is given); the annotation processor that would check this is not run.
     */
    @Test
    void mixinsNameMethodsOfTheStandIn() throws Exception {
        Map<Class<?>, Class<?>> targets = Map.of(ServerGamePacketListenerImplMixin.class, ServerGamePacketListenerImpl.class,
                ServerPlayerMixin.class, ServerPlayer.class, PlayerMixin.class, Player.class,
                LivingEntityMixin.class, LivingEntity.class, MobMixin.class, Mob.class, EntityMixin.class, Entity.class,
                ItemEntityMixin.class, ItemEntity.class, BlockItemMixin.class, BlockItem.class,
                MinecraftServerMixin.class, MinecraftServer.class);
        int checked = 0;
        for (Map.Entry<Class<?>, Class<?>> mixin : targets.entrySet()) {
            // Every declared method of the mixin is visited; methods with neither Inject nor
            // WrapWithCondition, such as the helpers, are skipped.
            for (Method handler : mixin.getKey().getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                WrapWithCondition wrap = handler.getAnnotation(WrapWithCondition.class);
                if (inject == null && wrap == null) continue;
                // Only the first selector is used; a selector with a descriptor contains '(' and
                // is cut down to the bare name.
                String selector = inject != null ? inject.method()[0] : wrap.method()[0];
                int paren = selector.indexOf('(');
                String name = paren < 0 ? selector : selector.substring(0, paren);
                // An Inject target is looked up by name and by the handler's parameters minus the
                // trailing callback. A WrapWithCondition handler's parameters are those of the
                // wrapped call, so its target is found by name only.
                Method target = inject == null
                        ? Arrays.stream(mixin.getValue().getDeclaredMethods()).filter(m -> m.getName().equals(name))
                                .findFirst().orElseThrow(() -> new AssertionError(name))
                        : mixin.getValue().getDeclaredMethod(name, Arrays.copyOf(handler.getParameterTypes(),
                                handler.getParameterCount() - 1));
                if (wrap != null) {
                    // The wrapped call's receiver and arguments are the handler's parameters.
                    String invoked = wrap.at()[0].target();
                    Class<?>[] params = handler.getParameterTypes();
                    // The method name is cut from the target string between the owner's ';' and
                    // '(', then looked up on the receiver type with the remaining parameters, for
                    // example broadcastSystemMessage(Component, boolean) on PlayerList.
                    params[0].getMethod(invoked.substring(invoked.indexOf(';') + 1, invoked.indexOf('(')),
                            Arrays.copyOfRange(params, 1, params.length));
                }
                if (paren >= 0) {
                    // For a full descriptor, the target's real return and parameter types must
                    // rebuild the exact selector, which is what pins teleport to the
                    // ServerPlayer-returning method.
                    assertEquals(selector, name + MethodType.methodType(target.getReturnType(),
                            target.getParameterTypes()).toMethodDescriptorString());
                }
                checked++;
            }
        }
        // 19 handlers: 9 in the packet listener, 2 each in EntityMixin and ServerPlayerMixin, and
        // 1 in each of the six other mixins.
        assertEquals(19, checked);
    }

    static ModdedPlatform platform() {
        // The core's platform adapter, cast to the modded one so tests can reach ModdedPlayer
        // methods.
        return (ModdedPlatform) ((StaffCoreRuntime) StaffCoreProvider.get()).platformAdapter();
    }
}
