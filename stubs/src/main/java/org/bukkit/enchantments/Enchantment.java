// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Enchantment {
    MENDING,
    UNBREAKING,
    RESPIRATION,
    AQUA_AFFINITY,
    THORNS,
    PROTECTION,
    PROJECTILE_PROTECTION,
    BLAST_PROTECTION,
    FIRE_PROTECTION,
    SHARPNESS;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
