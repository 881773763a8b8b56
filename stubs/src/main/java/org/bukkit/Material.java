// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0),
    STONE(0),
    DIRT(0),
    WHEAT(0),
    REDSTONE_WIRE(0),
    CARVED_PUMPKIN(0),
    ENCHANTED_BOOK(0),
    LEATHER(0),
    IRON_INGOT(0),
    GOLD_INGOT(0),
    DIAMOND(0),
    NETHERITE_INGOT(0),
    TURTLE_SCUTE(0),
    LEATHER_HELMET(55),
    CHAINMAIL_HELMET(165),
    IRON_HELMET(165),
    GOLDEN_HELMET(77),
    DIAMOND_HELMET(363),
    NETHERITE_HELMET(407),
    TURTLE_HELMET(275);

    private final short maxDurability;

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
