// Stand-in for Minecraft's FoodData, only the members StaffCore calls and hunger from exhaustion.
package net.minecraft.world.food;

public final class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    /** Each 4 points of exhaustion cost a point of saturation, or of food once saturation is gone. */
    public void addExhaustion(float exhaustion) {
        // Minecraft's addExhaustion only adds, capped at 40, and spends 4 at a time in its tick
        // rather than at once.
        exhaustionLevel += exhaustion;
        for (; exhaustionLevel >= 4.0F; exhaustionLevel -= 4.0F) {
            if (saturationLevel > 0) saturationLevel = Math.max(0, saturationLevel - 1);
            else foodLevel = Math.max(0, foodLevel - 1);
        }
    }
}
