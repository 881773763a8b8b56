// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory;

public class AnvilInventory extends Inventory {
    private ItemStack firstItem;
    private ItemStack secondItem;
    private ItemStack result;
    private int repairCost;
    private int maximumRepairCost = 40;

    public ItemStack getFirstItem() {
        return firstItem;
    }

    public void setFirstItem(ItemStack firstItem) {
        this.firstItem = firstItem;
    }

    public ItemStack getSecondItem() {
        return secondItem;
    }

    public void setSecondItem(ItemStack secondItem) {
        this.secondItem = secondItem;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }

    /**
     * Nothing here reads this cap; in Paper a result costing more than it is shown as too
     * expensive.
     */
    public void setMaximumRepairCost(int maximumRepairCost) {
        this.maximumRepairCost = maximumRepairCost;
    }
}
