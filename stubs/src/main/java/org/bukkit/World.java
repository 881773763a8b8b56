// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

public class World {
    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }

    private final NamespacedKey key;
    private final Environment environment;

    public World(NamespacedKey key, Environment environment) {
        this.key = key;
        this.environment = environment;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** The stand-in keeps no items on the ground; it prints what was dropped. */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("Dropped " + StandInServer.describe(item) + " in " + key);
    }
}
