// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerExpChangeEvent extends PlayerEvent {
    private int amount;

    public PlayerExpChangeEvent(Player player, int amount) {
        super(player);
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
