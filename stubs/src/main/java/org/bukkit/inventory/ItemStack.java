// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentTypes;

import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack whose meta is handed out and taken in as copies; AIR has none. */
public class ItemStack implements Cloneable {
    private static final class DamageableMeta extends ItemMeta implements Damageable {
    }

    private final Material type;
    private int amount;
    private ItemMeta meta;
    private int maxDamage;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.maxDamage = type.getMaxDurability();
        this.meta = newMeta();
    }

    private ItemMeta newMeta() {
        if (type.isAir()) {
            return null;
        }
        return type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new DamageableMeta();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    /** Stores a copy; null resets the meta. */
    public void setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? newMeta() : itemMeta.clone();
    }

    /** DAMAGE is the meta's damage, MAX_DAMAGE is kept on the stack. */
    public void setData(DataComponentTypes type, int value) {
        if (type == DataComponentTypes.MAX_DAMAGE) {
            maxDamage = value;
        } else if (meta != null) {
            meta.setDamage(value);
        }
    }

    public Integer getData(DataComponentTypes type) {
        if (type == DataComponentTypes.MAX_DAMAGE) {
            return maxDamage;
        }
        return meta == null ? null : meta.getDamage();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = getItemMeta();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
