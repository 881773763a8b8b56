// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends Event {
    private final AnvilInventory inventory;

    public PrepareAnvilEvent(AnvilInventory inventory) {
        this.inventory = inventory;
    }

    public AnvilInventory getInventory() {
        return inventory;
    }

    /** The result goes straight into the anvil's result slot. */
    public void setResult(ItemStack result) {
        inventory.setResult(result);
    }
}
