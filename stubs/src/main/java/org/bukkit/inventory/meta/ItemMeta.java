// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's meta; its damage is the stack's DAMAGE component. The stand-in's metas are all Damageable. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> itemFlags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private Map<Attribute, List<AttributeModifier>> attributeModifiers = new LinkedHashMap<>();
    private PersistentDataContainer persistentData = new PersistentDataContainer();
    private int damage;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * A mutable copy, so changing it alters only the copy, whereas Bukkit returns an immutable map
     * that throws on change.
     */
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    /**
     * The flag is ignored and any level is stored; Bukkit refuses a level outside the
     * enchantment's range unless the flag is true.
     */
    public void addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        enchants.put(enchantment, level);
    }

    public void removeEnchant(Enchantment enchantment) {
        enchants.remove(enchantment);
    }

    public void addItemFlags(ItemFlag... flags) {
        itemFlags.addAll(List.of(flags));
    }

    public void setCustomModelData(Integer customModelData) {
        this.customModelData = customModelData;
    }

    public void addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        attributeModifiers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
    }

    public void removeAttributeModifier(Attribute attribute) {
        attributeModifiers.remove(attribute);
    }

    public Map<Attribute, List<AttributeModifier>> getAttributeModifiers() {
        return new LinkedHashMap<>(attributeModifiers);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    /** A deep copy. */
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.itemFlags = EnumSet.copyOf(itemFlags);
            copy.attributeModifiers = new LinkedHashMap<>();
            attributeModifiers.forEach((a, list) -> copy.attributeModifiers.put(a, new ArrayList<>(list)));
            copy.persistentData = new PersistentDataContainer(persistentData);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
