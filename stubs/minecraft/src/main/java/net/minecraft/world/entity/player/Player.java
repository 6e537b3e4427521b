// Stand-in for Minecraft's Player: abilities, food, inventory, ender chest, open container and
// experience.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    protected Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Tells the client about changed abilities. */
    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Effort (running, jumping, fighting) that makes the player hungry. */
    public void causeFoodExhaustion(float exhaustion) {
        foodData.addExhaustion(exhaustion);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    /** Points from this level to the next: a simple linear rule here. */
    public int getXpNeededForNextLevel() {
        // Minecraft uses this rule only below level 15; from 15 it is 37 + 5 * (level - 15), and
        // from 30 it is 112 + 9 * (level - 30).
        return 7 + experienceLevel * 2;
    }
}
