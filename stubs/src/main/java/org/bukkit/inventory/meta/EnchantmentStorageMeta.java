// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** The meta of an enchanted book. */
public class EnchantmentStorageMeta extends ItemMeta implements Damageable {
    private Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(storedEnchants);
    }

    public void addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        storedEnchants.put(enchantment, level);
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
        return copy;
    }
}
