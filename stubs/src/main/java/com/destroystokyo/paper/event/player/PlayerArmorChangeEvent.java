// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorChangeEvent extends PlayerEvent {
    public enum SlotType {
        HEAD
    }

    private final SlotType slotType;
    private final ItemStack newItem;

    public PlayerArmorChangeEvent(Player player, SlotType slotType, ItemStack newItem) {
        super(player);
        this.slotType = slotType;
        this.newItem = newItem;
    }

    public SlotType getSlotType() {
        return slotType;
    }

    public ItemStack getNewItem() {
        return newItem;
    }
}
