// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private final int rawSlot;
    private final ItemStack currentItem;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, int rawSlot, ItemStack currentItem) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Fixed at construction, with no setCurrentItem as Bukkit has for changing the clicked slot's
     * item.
     */
    public ItemStack getCurrentItem() {
        return currentItem;
    }
}
