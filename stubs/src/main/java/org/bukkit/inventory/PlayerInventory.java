// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/** 36 slots, the head and the off hand; getters hand out the stored stacks themselves. */
public class PlayerInventory extends Inventory {
    private final ItemStack[] contents = new ItemStack[36];
    private ItemStack helmet;
    private int heldItemSlot;

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    /** Each item goes into the first empty slot; returns what finds none, by its index among the items. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            int i = Arrays.asList(contents).indexOf(null);
            if (i < 0) {
                left.put(n, items[n]);
            } else {
                contents[i] = items[n];
            }
        }
        return left;
    }

    public ItemStack getHelmet() {
        return helmet;
    }

    public void setHelmet(ItemStack helmet) {
        this.helmet = helmet;
    }

    /** The stand-in has no line that fills the off hand. */
    public ItemStack getItemInOffHand() {
        return null;
    }

    public ItemStack getItemInMainHand() {
        return contents[heldItemSlot];
    }

    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }
}
