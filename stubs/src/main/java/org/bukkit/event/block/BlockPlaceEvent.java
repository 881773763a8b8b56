// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;

    public BlockPlaceEvent(Player player, ItemStack itemInHand) {
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }
}
