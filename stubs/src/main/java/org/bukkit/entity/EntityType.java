// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER,
    ZOMBIE,
    SKELETON;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
