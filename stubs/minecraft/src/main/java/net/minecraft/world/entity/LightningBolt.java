// Stand-in for Minecraft's LightningBolt; a visual-only bolt harms nothing.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public final class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(Level level) {
        super(EntityTypes.LIGHTNING_BOLT, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        // Only stored in this stub; in Minecraft, a visual-only bolt starts no fire and hurts
        // nothing.
        this.visualOnly = visualOnly;
    }
}
