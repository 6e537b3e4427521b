// Stand-in for Minecraft's ServerboundInteractPacket (the client uses or attacks an entity) as a
// plain record: a null hand is an attack, a location marks a use at a point of the entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ServerboundInteractPacket(Entity target, InteractionHand hand, Vec3 location) implements Packet<Object> {
    /** Null when the entity is not in that level. */
    public Entity getTarget(ServerLevel level) {
        // Minecraft looks the entity up by id in the given level; here the held entity's level is
        // compared with it.
        return target != null && target.level() == level ? target : null;
    }

    /** Calls the handler method that fits the action. */
    public void dispatch(Handler handler) {
        if (hand == null) handler.onAttack();
        else if (location == null) handler.onInteraction(hand);
        else handler.onInteraction(hand, location);
    }

    public interface Handler {
        void onInteraction(InteractionHand hand);

        void onInteraction(InteractionHand hand, Vec3 location);

        void onAttack();
    }
}
