// Stand-in for Minecraft's InteractionResult, only the outcome StaffCore returns.
package net.minecraft.world;

public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult();
    public static final InteractionResult FAIL = new InteractionResult();

    private InteractionResult() {
    }
}
