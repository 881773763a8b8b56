/*
 * Lets an anvil merge a vanilla helmet with a carved pumpkin into a reinforced pumpkin. That item
 * carries the helmet's armor attributes, its allowed enchantments, its durability, its repair
 * material and its type, all kept in the item's persistent data container. onPrepareAnvil builds
 * the preview by trying repair, then book use, then craft or upgrade. onAnvilTake charges the
 * levels, hands over the item and uses up the inputs one tick later. Durability lives in the
 * damage and max_damage keys and is copied to the DAMAGE component, so onDamage, onMending and
 * anvil repair all keep the two values equal. A repeating task and an armor listener manage turtle
 * water breathing, and item text comes from two YAML language files picked by the player's locale.
 */
package me.fentavik;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ReinforcedPumpkinPlugin extends JavaPlugin implements Listener {

    /**
     * Set as custom model data on every crafted or upgraded result in tryCraftOrUpgrade.
     */
    private static final int CUSTOM_MODEL_DATA = 1;

    /**
     * Keys scoped to this plugin and created in onEnable. reinforced marks the item and turtle
     * turns on water breathing. max_damage and damage hold durability as integers, and repair_mat
     * and helmet_type hold Material names as strings.
     */
    private NamespacedKey reinforcedKey;
    private NamespacedKey turtleKey;
    private NamespacedKey maxDamageKey;
    private NamespacedKey damageKey;
    private NamespacedKey repairMatKey;
    private NamespacedKey helmetTypeKey;

    /**
     * Both files are loaded once in onEnable. lang() returns langRu for locales starting with "ru"
     * and langEn for every other locale.
     */
    private FileConfiguration langRu;
    private FileConfiguration langEn;

    /**
     * Players given water breathing by a turtle pumpkin. Only they have it removed, so the effect
     * from a potion or another source is kept.
     */
    private final Set<UUID> turtleBreathing = new HashSet<>();

    /**
     * Materials accepted as the helmet input. A reinforced pumpkin is a CARVED_PUMPKIN, so it
     * never counts as a helmet here.
     */
    private static final Set<Material> HELMETS = EnumSet.of(
            Material.LEATHER_HELMET, Material.CHAINMAIL_HELMET,
            Material.IRON_HELMET, Material.GOLDEN_HELMET,
            Material.DIAMOND_HELMET, Material.NETHERITE_HELMET,
            Material.TURTLE_HELMET
    );

    /**
     * Only these enchantments stay on a reinforced pumpkin. sanitizeHelmetEnchants removes any
     * other, and tryApplyBook lists them as blocked lines in the preview.
     */
    private static final Set<Enchantment> ALLOWED = Set.of(
            Enchantment.MENDING,
            Enchantment.UNBREAKING,
            Enchantment.RESPIRATION,
            Enchantment.AQUA_AFFINITY,
            Enchantment.THORNS,
            Enchantment.PROTECTION,
            Enchantment.PROJECTILE_PROTECTION,
            Enchantment.BLAST_PROTECTION,
            Enchantment.FIRE_PROTECTION
    );

    /**
     * A mutually exclusive group: at most one of these stays on an item, enforced by
     * removeOtherProtections.
     */
    private static final Set<Enchantment> PROTECTIONS = Set.of(
            Enchantment.PROTECTION,
            Enchantment.PROJECTILE_PROTECTION,
            Enchantment.BLAST_PROTECTION,
            Enchantment.FIRE_PROTECTION
    );

    /**
     * Fixed ids given to apply, so each kind of attribute modifier gets the same id on every craft
     * and upgrade.
     */
    private static final UUID UUID_ARMOR = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID UUID_TOUGH = UUID.fromString("00000000-0000-0000-0000-000000000002");
    private static final UUID UUID_KB = UUID.fromString("00000000-0000-0000-0000-000000000003");

    @Override
    public void onEnable() {
        // The keys must exist before the listeners are registered, because every handler reads the
        // container through them.
        reinforcedKey = new NamespacedKey(this, "reinforced");
        turtleKey = new NamespacedKey(this, "turtle");
        maxDamageKey = new NamespacedKey(this, "max_damage");
        damageKey = new NamespacedKey(this, "damage");
        repairMatKey = new NamespacedKey(this, "repair_mat");
        helmetTypeKey = new NamespacedKey(this, "helmet_type");

        // With replace false the files are copied to the data folder only when absent, so an
        // admin's edits to those copies are kept. The texts below are read from the copies.
        saveResource("messages_ru.yml", false);
        saveResource("messages_en.yml", false);

        // Loaded once at enable; a missing bundled file makes saveResource fail the enable.
        langRu = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages_ru.yml"));
        langEn = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages_en.yml"));

        Bukkit.getPluginManager().registerEvents(this, this);
        // Calls tickTurtle right away and then every 20 ticks, which is about once a second at the
        // normal tick rate.
        Bukkit.getScheduler().runTaskTimer(this, this::tickTurtle, 0L, 20L);
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        AnvilInventory inv = e.getInventory();
        ItemStack first = inv.getFirstItem();
        ItemStack second = inv.getSecondItem();

        // A lone item, for example during a plain rename, is left to vanilla.
        if (first == null || second == null) {
            return;
        }

        boolean hasReinforced = isReinforced(first) || isReinforced(second);
        boolean canInitialCraft =
                (isHelmet(first) && second.getType() == Material.CARVED_PUMPKIN && !isReinforced(second))
                        || (isHelmet(second) && first.getType() == Material.CARVED_PUMPKIN && !isReinforced(first));

        // If neither input is reinforced and no initial craft applies, the vanilla result stays,
        // except that a result marked reinforced is removed.
        if (!hasReinforced && !canInitialCraft) {
            if (isReinforced(inv.getResult())) {
                e.setResult(null);
            }
            return;
        }

        // Repair is tried before book use. When both fail, the code falls through to
        // tryCraftOrUpgrade, whose upgrade branches also need a reinforced input. If that returns
        // null too, nothing is set and the vanilla result stays.
        if (hasReinforced) {
            ItemStack repair = tryRepair(inv, first, second);
            if (repair != null) {
                e.setResult(repair);
                inv.setRepairCost(calcAnvilCost(first, second, repair));
                inv.setMaximumRepairCost(40);
                return;
            }

            ItemStack book = tryApplyBook(inv, first, second);
            if (book != null) {
                e.setResult(book);
                inv.setRepairCost(calcAnvilCost(first, second, book));
                inv.setMaximumRepairCost(40);
                return;
            }
        }

        ItemStack craft = tryCraftOrUpgrade(inv, first, second);
        if (craft != null) {
            e.setResult(craft);

            // The initial craft and upgrades are priced like the other operations, so the preview
            // shows what taking the result charges.
            inv.setRepairCost(calcAnvilCost(first, second, craft));

            inv.setMaximumRepairCost(40);
        }
    }

    /**
     * Starts at 1 and adds weights for each allowed enchantment on the book, checking the first
     * slot before the second, and then adds 2 if either input is a helmet. Weights use the book's
     * raw levels, before any cap. Example: a book with Unbreaking III and Protection IV gives 1 +
     * 12 + 8 = 21. An initial craft gives 1 + 2 = 3, and a material repair gives 1.
     */
    private int calcAnvilCost(ItemStack first, ItemStack second, ItemStack result) {
        int cost = 1;

        if (isEnchantedBook(first) || isEnchantedBook(second)) {
            Map<Enchantment, Integer> enchants = isEnchantedBook(first)
                    ? getBookEnchants(first)
                    : getBookEnchants(second);

            for (Map.Entry<Enchantment, Integer> en : enchants.entrySet()) {
                Enchantment e = en.getKey();
                int lvl = en.getValue();

                // Enchantments that cannot go on the pumpkin add nothing to the price.
                if (!isAllowedHelmetEnchant(e)) {
                    continue;
                }

                if (e == Enchantment.MENDING) {
                    cost += 8;
                } else if (e == Enchantment.UNBREAKING) {
                    cost += 4 * lvl;
                } else if (e == Enchantment.RESPIRATION) {
                    cost += 3 * lvl;
                } else if (e == Enchantment.AQUA_AFFINITY) {
                    cost += 2;
                } else if (e == Enchantment.THORNS) {
                    cost += 5 * lvl;
                } else if (isProtectionGroup(e)) {
                    cost += 2 * lvl;
                } else {
                    cost += lvl;
                }
            }
        }

        if (isHelmet(first) || isHelmet(second)) {
            cost += 2;
        }

        // The cost starts at 1 and only grows, so the result is at least 1.
        return Math.max(1, cost);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvilTake(InventoryClickEvent e) {
        if (!(e.getInventory() instanceof AnvilInventory inv)) {
            return;
        }
        // Raw slot 2 is the anvil result slot
        if (e.getRawSlot() != 2) {
            return;
        }

        ItemStack result = e.getCurrentItem();
        // Only reinforced results are handled here. Taking any other result stays vanilla.
        if (!isReinforced(result)) {
            return;
        }

        ItemStack first = inv.getFirstItem();
        ItemStack second = inv.getSecondItem();
        if (first == null || second == null) {
            return;
        }

        Player p = (Player) e.getWhoClicked();

        // The inputs are classified again from the current slot contents, using the same
        // conditions as the preview paths. The last two cases are upgrades with a helmet of the
        // stored type.
        boolean craft =
                (isHelmet(first) && second.getType() == Material.CARVED_PUMPKIN && !isReinforced(second))
                        || (isHelmet(second) && first.getType() == Material.CARVED_PUMPKIN && !isReinforced(first))
                        || (isHelmet(first) && isReinforced(second) && sameHelmetType(second, first))
                        || (isHelmet(second) && isReinforced(first) && sameHelmetType(first, second));

        boolean repair;
        // Counts as a repair only if the non-reinforced input is neither a helmet nor a book and
        // matches the stored repair material.
        if (isReinforced(first) && !isHelmet(second) && !isEnchantedBook(second)) {
            repair = isCorrectRepairMat(first, second);
        } else if (isReinforced(second) && !isHelmet(first) && !isEnchantedBook(first)) {
            repair = isCorrectRepairMat(second, first);
        } else {
            repair = false;
        }

        boolean bookApply =
                (isReinforced(first) && isEnchantedBook(second))
                        || (isReinforced(second) && isEnchantedBook(first));

        // A reinforced result that matches none of the three cases, such as a plain rename, is
        // left to vanilla.
        if (!craft && !repair && !bookApply) {
            return;
        }

        // The previewed cost is charged, e.g. 3 levels for an initial craft (base 1 plus 2 for the
        // helmet input); a zero preview cost is recomputed here with calcAnvilCost.
        int cost = inv.getRepairCost();
        if (cost <= 0) {
            cost = calcAnvilCost(first, second, result);
        }

        // With too few levels the click is not cancelled and falls through to vanilla.
        // updateInventory brings the client view back in line with the server.
        if (p.getGameMode() != GameMode.CREATIVE && p.getLevel() < cost) {
            p.updateInventory();
            return;
        }

        e.setCancelled(true);

        // Creative players are never charged. Everyone else loses the cost in levels, since
        // giveExpLevels is called with a negative amount.
        if (p.getGameMode() != GameMode.CREATIVE) {
            p.giveExpLevels(-cost);
        }

        // A copy is handed out, with its name and lore rebuilt in the clicking player's language.
        ItemStack give = result.clone();
        refreshItemText(p, give);

        ItemStack cursor = p.getItemOnCursor();
        // If the cursor already holds an item, the result goes into the inventory. Otherwise it is
        // placed on the cursor, as a normal take would.
        if (cursor != null && !cursor.getType().isAir()) {
            // What the inventory has no room for is dropped at the player's feet.
            p.getInventory().addItem(give).values()
                    .forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
        } else {
            p.setItemOnCursor(give);
        }

        // Emptying the result slot keeps the same result from being taken a second time before the
        // inputs change.
        inv.setResult(null);

        // The input slots are changed on the next tick, after this click has finished. For craft
        // and book use, dec removes one item from each slot. For repair, the first slot loses one
        // item and the second slot is emptied.
        Bukkit.getScheduler().runTask(this, () -> {
            if (craft || bookApply) {
                inv.setFirstItem(dec(inv.getFirstItem()));
                inv.setSecondItem(dec(inv.getSecondItem()));
            } else if (repair) {
                inv.setFirstItem(dec(inv.getFirstItem()));
                inv.setSecondItem(null);
            }
            p.updateInventory();
        });
    }

    /**
     * Each material item restores a quarter of the stored max durability, at least 1, and the
     * whole stack counts. Example: max 363 gives 90 per item, so 3 items restore 270, floored at
     * zero damage. Returns null when the item has no damage or the other item is not its stored repair
     * material, so the book and craft paths can run.
     */
    private ItemStack tryRepair(AnvilInventory inv, ItemStack first, ItemStack second) {
        ItemStack base;
        ItemStack add;

        if (isReinforced(first)) {
            base = first;
            add = second;
        } else if (isReinforced(second)) {
            base = second;
            add = first;
        } else {
            return null;
        }

        // Helmets and books are left out here so that upgrade and book use go down their own
        // paths.
        if (add == null || isHelmet(add) || isEnchantedBook(add) || !isCorrectRepairMat(base, add)) {
            return null;
        }

        ItemMeta meta = base.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Integer max = pdc.get(maxDamageKey, PersistentDataType.INTEGER);
        Integer damage = pdc.get(damageKey, PersistentDataType.INTEGER);

        if (max == null || damage == null || damage <= 0) {
            return null;
        }

        int perItem = Math.max(1, max / 4);
        int repair = perItem * add.getAmount();

        ItemStack result = base.clone();
        ItemMeta rMeta = result.getItemMeta();

        // The clone's meta must support damage before the stored durability is written to it.
        if (!(rMeta instanceof Damageable)) {
            return null;
        }

        damage = Math.max(0, damage - repair);
        rMeta.getPersistentDataContainer().set(damageKey, PersistentDataType.INTEGER, damage);
        result.setItemMeta(rMeta);

        // The DAMAGE component is set to the value stored in the container, so the durability bar
        // shows the same value.
        result.setData(DataComponentTypes.DAMAGE, damage);

        // The lore uses the first viewing player's language. With no viewer the copied lore is
        // left as it is.
        Player viewer = getFirstViewer(inv);
        if (viewer != null) {
            updateLore(viewer, result);
        }

        return result;
    }

    /**
     * Merges a book's allowed enchantments into a copy of the pumpkin's meta. Each level is
     * capped, and an existing higher level is kept. Example: a pumpkin with Unbreaking II and a
     * book with Unbreaking V get min(5, 3) = 3, then max(2, 3) = 3. A book protection that differs
     * from one already on the item is blocked, and so is any disallowed enchantment. Returns null
     * when nothing could be applied.
     */
    private ItemStack tryApplyBook(AnvilInventory inv, ItemStack first, ItemStack second) {
        if (first == null || second == null) {
            return null;
        }

        ItemStack pumpkin;
        ItemStack book;

        if (isReinforced(first) && isEnchantedBook(second)) {
            pumpkin = first;
            book = second;
        } else if (isReinforced(second) && isEnchantedBook(first)) {
            pumpkin = second;
            book = first;
        } else {
            return null;
        }

        ItemMeta baseMeta = pumpkin.getItemMeta();
        if (baseMeta == null) {
            return null;
        }

        Map<Enchantment, Integer> bookEnchants = getBookEnchants(book);
        if (bookEnchants.isEmpty()) {
            return null;
        }

        Player viewer = getFirstViewer(inv);
        // Working on a copy leaves the input meta untouched. Because protection checks read this
        // copy as it grows, a book with two protections applies the first one reached and blocks
        // the second, in the map's iteration order.
        ItemMeta meta = baseMeta.clone();

        boolean appliedAny = false;
        List<String> blockedLines = new ArrayList<>(2);

        for (Map.Entry<Enchantment, Integer> en : bookEnchants.entrySet()) {
            Enchantment ench = en.getKey();
            int level = en.getValue();

            if (!isAllowedHelmetEnchant(ench)) {
                blockedLines.add("§c✘ " + formatEnchantName(ench, level));
                continue;
            }

            // A cap of 0 means the enchantment has no allowed level. It is shown as blocked with
            // the book's original level.
            int capped = capHelmetEnchantLevel(ench, level);
            if (capped <= 0) {
                blockedLines.add("§c✘ " + formatEnchantName(ench, level));
                continue;
            }

            if (isProtectionGroup(ench)) {
                Enchantment existingProt = getExistingProtection(meta);
                if (existingProt != null && existingProt != ench) {
                    blockedLines.add("§c✘ " + formatEnchantName(ench, capped));
                    continue;
                }
                // Once the protection passes the check, every other protection is removed, so the
                // group keeps a single member.
                removeOtherProtections(meta, ench);
            }

            int cur = meta.getEnchantLevel(ench);
            meta.addEnchant(ench, Math.max(cur, capped), true);
            appliedAny = true;
        }

        if (!appliedAny) {
            return null;
        }

        // Sanitizing again enforces caps and exclusivity on enchantments the pumpkin already had.
        sanitizeHelmetEnchants(meta);

        ItemStack result = pumpkin.clone();
        result.setItemMeta(meta);

        if (!isReinforced(result)) {
            return null;
        }

        if (viewer != null) {
            refreshItemText(viewer, result);
        }

        // The red blocked lines go only on the preview item. onAnvilTake runs refreshItemText,
        // whose updateLore rebuilds the lore from scratch, so the taken item does not keep them.
        if (!blockedLines.isEmpty()) {
            ItemMeta rMeta = result.getItemMeta();
            if (rMeta != null) {
                List<String> lore = rMeta.getLore();
                List<String> newLore;
                if (lore == null || lore.isEmpty()) {
                    newLore = new ArrayList<>(blockedLines.size());
                } else {
                    newLore = new ArrayList<>(lore.size() + blockedLines.size());
                    newLore.addAll(lore);
                }
                newLore.addAll(blockedLines);
                rMeta.setLore(newLore);
                result.setItemMeta(rMeta);
            }
        }

        return result;
    }

    /**
     * Handles four slot layouts: a helmet with a plain carved pumpkin in either order, which
     * builds a new single pumpkin, and a helmet with a reinforced pumpkin of the same stored type,
     * which reworks a copy of that pumpkin. Both rewrite the markers, the attributes, the
     * durability and the turtle flag from the helmet. The helmet's enchantments are added on top
     * of those already present, with the helmet's capped level replacing an existing one.
     */
    private ItemStack tryCraftOrUpgrade(AnvilInventory inv, ItemStack first, ItemStack second) {
        ItemStack helmet;
        ItemStack pumpkin;
        boolean upgrade;

        if (isHelmet(first) && second.getType() == Material.CARVED_PUMPKIN && !isReinforced(second)) {
            helmet = first;
            pumpkin = second;
            upgrade = false;
        } else if (isHelmet(second) && first.getType() == Material.CARVED_PUMPKIN && !isReinforced(first)) {
            helmet = second;
            pumpkin = first;
            upgrade = false;
        } else if (isHelmet(first) && isReinforced(second) && sameHelmetType(second, first)) {
            helmet = first;
            pumpkin = second;
            upgrade = true;
        } else if (isHelmet(second) && isReinforced(first) && sameHelmetType(first, second)) {
            helmet = second;
            pumpkin = first;
            upgrade = true;
        } else {
            return null;
        }

        ArmorStats stats = ArmorStats.fromHelmet(helmet.getType());
        // fromHelmet returns null only for materials outside HELMETS, which the branches above
        // have already ruled out.
        if (stats == null) {
            return null;
        }

        // An initial craft always yields one pumpkin, whatever the size of the pumpkin stack in
        // the slot.
        ItemStack result = upgrade ? pumpkin.clone() : new ItemStack(Material.CARVED_PUMPKIN);
        ItemMeta meta = result.getItemMeta();
        if (meta == null) {
            return null;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(reinforcedKey, PersistentDataType.BYTE, (byte) 1);
        pdc.set(repairMatKey, PersistentDataType.STRING, getRepairMaterial(helmet.getType()).name());
        pdc.set(helmetTypeKey, PersistentDataType.STRING, helmet.getType().name());

        meta.setCustomModelData(CUSTOM_MODEL_DATA);
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        // Old modifiers are cleared first, so an upgrade replaces the armor values instead of
        // adding a second set.
        clearArmorModifiers(meta);

        // apply skips values that are zero or below. For example, leather adds only armor 1, while
        // netherite adds all three attributes.
        apply(meta, Attribute.ARMOR, stats.armor, UUID_ARMOR);
        apply(meta, Attribute.ARMOR_TOUGHNESS, stats.toughness, UUID_TOUGH);
        apply(meta, Attribute.KNOCKBACK_RESISTANCE, stats.knockback, UUID_KB);

        ItemMeta helmetMeta = helmet.getItemMeta();
        // If the helmet has no meta, no enchantments are copied and no durability keys are
        // written. onDamage and onMending then leave the item alone.
        if (helmetMeta != null) {
            for (Map.Entry<Enchantment, Integer> en : helmetMeta.getEnchants().entrySet()) {
                Enchantment ench = en.getKey();
                int level = en.getValue();

                if (!isAllowedHelmetEnchant(ench)) {
                    continue;
                }

                int capped = capHelmetEnchantLevel(ench, level);
                if (capped <= 0) {
                    continue;
                }

                if (isProtectionGroup(ench)) {
                    Enchantment existing = getExistingProtection(meta);
                    // A helmet protection that differs from one already on the pumpkin is skipped
                    // silently, unlike on the book path.
                    if (existing != null && existing != ench) {
                        continue;
                    }
                    removeOtherProtections(meta, ench);
                }

                meta.addEnchant(ench, capped, true);
            }

            sanitizeHelmetEnchants(meta);

            // Durability is taken from the helmet's type and current damage. On an upgrade this
            // replaces the pumpkin's previous durability.
            int max = helmet.getType().getMaxDurability();
            pdc.set(maxDamageKey, PersistentDataType.INTEGER, max);

            int damage = 0;
            if (helmetMeta instanceof Damageable damageable) {
                damage = damageable.getDamage();
            }

            pdc.set(damageKey, PersistentDataType.INTEGER, damage);

            // MAX_DAMAGE and DAMAGE give the carved pumpkin a durability bar that matches the
            // stored values.
            result.setData(DataComponentTypes.MAX_DAMAGE, max);
            result.setData(DataComponentTypes.DAMAGE, damage);
        }

        // The turtle flag is removed for other helmets, so the item's flag always follows the
        // current helmet type.
        if (helmet.getType() == Material.TURTLE_HELMET) {
            pdc.set(turtleKey, PersistentDataType.BYTE, (byte) 1);
        } else {
            pdc.remove(turtleKey);
        }

        Player viewer = getFirstViewer(inv);
        // Without a viewing player there is no language to choose, so a fixed colored name is
        // used.
        meta.setDisplayName(viewer != null ? color(tr(viewer, "item.name")) : "§6Reinforced Pumpkin");

        result.setItemMeta(meta);

        if (viewer != null) {
            updateLore(viewer, result);
        }

        return result;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (!isReinforced(e.getItem())) {
            return;
        }

        e.setCancelled(true);
        e.setUseItemInHand(Event.Result.DENY);
        e.setUseInteractedBlock(Event.Result.DENY);
        e.getPlayer().updateInventory();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // A second guard that blocks placing a reinforced pumpkin by any route other than the
        // interact event above.
        if (isReinforced(e.getItemInHand())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }

        ItemStack helmet = p.getInventory().getHelmet();
        if (!isReinforced(helmet)) {
            return;
        }

        ItemMeta meta = helmet.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        Integer max = pdc.get(maxDamageKey, PersistentDataType.INTEGER);
        Integer damage = pdc.get(damageKey, PersistentDataType.INTEGER);

        if (max == null || damage == null) {
            return;
        }

        if (!shouldDamage(meta)) {
            return;
        }

        damage++;

        // When the new damage reaches max, the helmet is removed with a break sound. Example: with
        // max 5 and damage 4, the next hit makes 5, and the item is gone.
        if (damage >= max) {
            p.getInventory().setHelmet(null);
            p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
            return;
        }

        pdc.set(damageKey, PersistentDataType.INTEGER, damage);
        helmet.setItemMeta(meta);
        helmet.setData(DataComponentTypes.DAMAGE, damage);
        updateLore(p, helmet);
    }

    /**
     * With Unbreaking level n, damage is applied with probability 1/(n+1). Example: level 3 calls
     * nextInt(4) and damages only on 0, which is a 25% chance. Without Unbreaking, every hit
     * damages.
     */
    private boolean shouldDamage(ItemMeta meta) {
        int lvl = meta.getEnchantLevel(Enchantment.UNBREAKING);
        return lvl <= 0 || ThreadLocalRandom.current().nextInt(lvl + 1) == 0;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMending(PlayerExpChangeEvent e) {
        Player p = e.getPlayer();
        ItemStack helmet = p.getInventory().getHelmet();

        if (!isReinforced(helmet)) {
            return;
        }

        ItemMeta meta = helmet.getItemMeta();
        if (!meta.hasEnchant(Enchantment.MENDING)) {
            return;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Integer damage = pdc.get(damageKey, PersistentDataType.INTEGER);
        Integer max = pdc.get(maxDamageKey, PersistentDataType.INTEGER);
        if (damage == null || max == null || damage <= 0) {
            return;
        }

        int xp = e.getAmount();
        if (xp <= 0) {
            return;
        }

        int repair = Math.min(damage, xp * 2);
        damage -= repair;

        pdc.set(damageKey, PersistentDataType.INTEGER, damage);
        helmet.setItemMeta(meta);
        helmet.setData(DataComponentTypes.DAMAGE, damage);
        e.setAmount(Math.max(0, xp - (int) Math.ceil(repair / 2.0)));

        updateLore(p, helmet);
    }

    /**
     * Runs every second. A turtle-flagged reinforced pumpkin gives hidden water breathing lasting
     * 200 ticks, refreshed before it runs out. A player it gave the effect to has it removed once
     * not wearing one.
     */
    private void tickTurtle() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ItemStack helmet = p.getInventory().getHelmet();

            if (!isReinforced(helmet)) {
                // Removing the id from the set first means only an effect this task gave is taken
                // away.
                if (turtleBreathing.remove(p.getUniqueId())) {
                    p.removePotionEffect(PotionEffectType.WATER_BREATHING);
                }
                continue;
            }

            ItemMeta meta = helmet.getItemMeta();
            // The turtle flag only counts if it is stored as a byte under turtleKey.
            boolean turtle = meta != null
                    && meta.getPersistentDataContainer().has(turtleKey, PersistentDataType.BYTE);

            if (turtle) {
                turtleBreathing.add(p.getUniqueId());
                // 200 ticks outlasts the 20-tick period of this task, so while the item is worn
                // the effect is renewed before it can run out.
                p.addPotionEffect(new PotionEffect(
                        PotionEffectType.WATER_BREATHING,
                        200,
                        0,
                        true,
                        false,
                        false
                ));
            } else if (turtleBreathing.remove(p.getUniqueId())) {
                p.removePotionEffect(PotionEffectType.WATER_BREATHING);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onArmorChange(PlayerArmorChangeEvent e) {
        // Drops the turtle pumpkin's effect at once when the head slot is emptied, which leaves AIR
        // there, instead of waiting for the next tick.
        if (e.getSlotType() == PlayerArmorChangeEvent.SlotType.HEAD
                && (e.getNewItem() == null || e.getNewItem().getType().isAir())
                && turtleBreathing.remove(e.getPlayer().getUniqueId())) {
            e.getPlayer().removePotionEffect(PotionEffectType.WATER_BREATHING);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // refreshAll runs on the next server tick instead of inside the event, and rewrites every
        // reinforced item in the player's language.
        Bukkit.getScheduler().runTask(this, () -> refreshAll(e.getPlayer()));
    }

    @EventHandler
    public void onLocaleChange(PlayerLocaleChangeEvent e) {
        Bukkit.getScheduler().runTask(this, () -> refreshAll(e.getPlayer()));
    }

    /**
     * Rebuilds the lore from scratch and throws away any earlier lines. The "made from" line needs
     * helmet_type. The durability line appears only while damage is not 0. Example: max 363 and
     * damage 10 fill in current 353 and max 363. An empty list clears the lore.
     */
    private void updateLore(Player p, ItemStack item) {
        if (item == null) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        List<String> lore = new ArrayList<>(2);

        String helmetType = pdc.get(helmetTypeKey, PersistentDataType.STRING);
        if (helmetType != null) {
            lore.add(color(tr(p, "item.made_from")).replace("{helmet}", helmetName(p, helmetType)));
        }

        Integer max = pdc.get(maxDamageKey, PersistentDataType.INTEGER);
        Integer damage = pdc.get(damageKey, PersistentDataType.INTEGER);

        if (max != null && damage != null) {
            int left = max - damage;
            if (left != max) {
                lore.add(color(tr(p, "item.durability"))
                        .replace("{current}", String.valueOf(left))
                        .replace("{max}", String.valueOf(max)));
            }
        }

        meta.setLore(lore.isEmpty() ? null : lore);
        item.setItemMeta(meta);
    }

    private void refreshItemText(Player p, ItemStack item) {
        if (!isReinforced(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        // Sanitizing here also strips disallowed or over-level enchantments from items obtained in
        // other ways.
        sanitizeHelmetEnchants(meta);

        String displayName = meta.hasDisplayName()
                ? ChatColor.stripColor(meta.getDisplayName())
                : null;

        // Names are compared with color codes stripped and case ignored. A default name in either
        // language is therefore replaced with the player's language, while a name the player chose
        // is kept.
        String enName = ChatColor.stripColor(color(langEn.getString("item.name", "Reinforced Pumpkin")));
        String ruName = ChatColor.stripColor(color(langRu.getString("item.name", "Reinforced Pumpkin")));

        // Only replace the name if it is unset or still one of the default translations
        if (displayName == null
                || displayName.equalsIgnoreCase(enName)
                || displayName.equalsIgnoreCase(ruName)) {
            meta.setDisplayName(color(tr(p, "item.name")));
        }

        item.setItemMeta(meta);
        updateLore(p, item);
    }

    /**
     * Rewrites the text of every reinforced item the player holds, then resends the inventory. The
     * cursor is checked on its own because it is outside the inventory contents.
     */
    private void refreshAll(Player p) {
        PlayerInventory inv = p.getInventory();

        ItemStack[] contents = inv.getContents();
        if (contents != null) {
            for (ItemStack stack : contents) {
                if (isReinforced(stack)) {
                    refreshItemText(p, stack);
                }
            }
        }

        ItemStack helm = inv.getHelmet();
        if (isReinforced(helm)) {
            refreshItemText(p, helm);
        }

        ItemStack off = inv.getItemInOffHand();
        if (isReinforced(off)) {
            refreshItemText(p, off);
        }

        ItemStack cursor = p.getItemOnCursor();
        if (isReinforced(cursor)) {
            refreshItemText(p, cursor);
        }

        p.updateInventory();
    }

    private FileConfiguration lang(Player p) {
        // The locale is lower-cased with Locale.ROOT, so "ru_RU" and "ru_ru" both select Russian.
        String locale = p.getLocale().toLowerCase(Locale.ROOT);
        return locale.startsWith("ru") ? langRu : langEn;
    }

    private String tr(Player p, String path) {
        // A missing key shows the key path itself instead of null.
        return lang(p).getString(path, path);
    }

    private String helmetName(Player p, String type) {
        // Looks up "helmet." followed by the Material name, for example "helmet.IRON_HELMET", and
        // falls back to the raw Material name.
        return color(lang(p).getString("helmet." + type, type));
    }

    private String color(String s) {
        if (s == null) {
            return "";
        }
        // Turns '&' color codes into section-sign codes. A null string becomes "".
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * The first player among the viewers decides the language of preview text. Returns null if no
     * viewer is a player.
     */
    private Player getFirstViewer(Inventory inv) {
        for (HumanEntity viewerEntity : inv.getViewers()) {
            if (viewerEntity instanceof Player p) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns a copy that is one item smaller, or null once the amount would reach 0, which
     * empties the slot. The input stack itself is not changed.
     */
    private ItemStack dec(ItemStack item) {
        if (item == null) {
            return null;
        }
        ItemStack copy = item.clone();
        copy.setAmount(item.getAmount() - 1);
        return copy.getAmount() > 0 ? copy : null;
    }

    /**
     * Needs both the CARVED_PUMPKIN type and the reinforced key stored as a byte. The stored value
     * itself is not checked.
     */
    private boolean isReinforced(ItemStack item) {
        if (item == null || item.getType() != Material.CARVED_PUMPKIN) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(reinforcedKey, PersistentDataType.BYTE);
    }

    private boolean isHelmet(ItemStack item) {
        return item != null && HELMETS.contains(item.getType());
    }

    private boolean isEnchantedBook(ItemStack item) {
        return item != null && item.getType() == Material.ENCHANTED_BOOK;
    }

    /**
     * Returns a new map of the book's stored enchantments, or an empty map for anything that is
     * not an enchanted book.
     */
    private Map<Enchantment, Integer> getBookEnchants(ItemStack book) {
        if (book == null || book.getType() != Material.ENCHANTED_BOOK) {
            return Collections.emptyMap();
        }
        ItemMeta bookMeta = book.getItemMeta();
        if (!(bookMeta instanceof EnchantmentStorageMeta storageMeta)) {
            return Collections.emptyMap();
        }
        return new HashMap<>(storageMeta.getStoredEnchants());
    }

    private boolean isCorrectRepairMat(ItemStack reinforced, ItemStack add) {
        if (!isReinforced(reinforced) || add == null) {
            return false;
        }

        ItemMeta meta = reinforced.getItemMeta();
        if (meta == null) {
            return false;
        }

        String matName = meta.getPersistentDataContainer().get(repairMatKey, PersistentDataType.STRING);
        if (matName == null) {
            return false;
        }

        // Material.valueOf throws for an unknown stored name, which counts as no match.
        try {
            return add.getType() == Material.valueOf(matName);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Adds the value as a flat ADD_NUMBER modifier in the HEAD slot, named after the attribute.
     * Zero or negative values add nothing.
     */
    private void apply(ItemMeta meta, Attribute attribute, double value, UUID id) {
        if (value <= 0.0) {
            return;
        }

        meta.addAttributeModifier(attribute, new AttributeModifier(
                id,
                attribute.name(),
                value,
                AttributeModifier.Operation.ADD_NUMBER,
                EquipmentSlot.HEAD
        ));
    }

    private void clearArmorModifiers(ItemMeta meta) {
        try {
            meta.removeAttributeModifier(Attribute.ARMOR);
            meta.removeAttributeModifier(Attribute.ARMOR_TOUGHNESS);
            meta.removeAttributeModifier(Attribute.KNOCKBACK_RESISTANCE);
        } catch (Throwable ignored) {
            // Failure to clear old modifiers is not fatal
        }
    }

    /**
     * An upgrade needs the helmet's Material name to equal the stored helmet_type. For example, an
     * iron pumpkin accepts only an iron helmet.
     */
    private boolean sameHelmetType(ItemStack reinforced, ItemStack helmet) {
        if (!isReinforced(reinforced) || helmet == null) {
            return false;
        }

        ItemMeta meta = reinforced.getItemMeta();
        if (meta == null) {
            return false;
        }

        String stored = meta.getPersistentDataContainer().get(helmetTypeKey, PersistentDataType.STRING);
        return stored != null && stored.equals(helmet.getType().name());
    }

    /**
     * Chainmail and iron share iron ingots. The AIR default is never reached for the materials in
     * HELMETS.
     */
    private Material getRepairMaterial(Material helmet) {
        return switch (helmet) {
            case LEATHER_HELMET -> Material.LEATHER;
            case CHAINMAIL_HELMET, IRON_HELMET -> Material.IRON_INGOT;
            case GOLDEN_HELMET -> Material.GOLD_INGOT;
            case DIAMOND_HELMET -> Material.DIAMOND;
            case NETHERITE_HELMET -> Material.NETHERITE_INGOT;
            case TURTLE_HELMET -> Material.TURTLE_SCUTE;
            default -> Material.AIR;
        };
    }

    /**
     * Attribute amounts added in the HEAD slot for each helmet type. A zero entry produces no
     * modifier.
     */
    private enum ArmorStats {
        LEATHER(1, 0, 0),
        CHAINMAIL(2, 0, 0),
        IRON(2, 0, 0),
        GOLDEN(2, 0, 0),
        DIAMOND(3, 2, 0),
        NETHERITE(3, 3, 0.1),
        TURTLE(2, 0, 0);

        final double armor;
        final double toughness;
        final double knockback;

        ArmorStats(double armor, double toughness, double knockback) {
            this.armor = armor;
            this.toughness = toughness;
            this.knockback = knockback;
        }

        static ArmorStats fromHelmet(Material helmet) {
            return switch (helmet) {
                case LEATHER_HELMET -> LEATHER;
                case CHAINMAIL_HELMET -> CHAINMAIL;
                case IRON_HELMET -> IRON;
                case GOLDEN_HELMET -> GOLDEN;
                case DIAMOND_HELMET -> DIAMOND;
                case NETHERITE_HELMET -> NETHERITE;
                case TURTLE_HELMET -> TURTLE;
                default -> null;
            };
        }
    }

    private boolean isAllowedHelmetEnchant(Enchantment ench) {
        return ench != null && ALLOWED.contains(ench);
    }

    /**
     * Returns the highest level kept on a pumpkin. Mending and Aqua Affinity are fixed at 1,
     * Unbreaking, Respiration and Thorns stop at 3, and protections stop at 4. Returns 0 for a
     * non-positive level or an enchantment outside these, and callers treat 0 as removed or
     * blocked.
     */
    private int capHelmetEnchantLevel(Enchantment ench, int level) {
        if (ench == null || level <= 0) {
            return 0;
        }

        if (ench == Enchantment.MENDING) {
            return 1;
        }
        if (ench == Enchantment.UNBREAKING) {
            return Math.min(level, 3);
        }
        if (ench == Enchantment.RESPIRATION) {
            return Math.min(level, 3);
        }
        if (ench == Enchantment.AQUA_AFFINITY) {
            return 1;
        }
        if (ench == Enchantment.THORNS) {
            return Math.min(level, 3);
        }

        if (isProtectionGroup(ench)) {
            return Math.min(level, 4);
        }

        return 0;
    }

    private boolean isProtectionGroup(Enchantment ench) {
        return ench != null && PROTECTIONS.contains(ench);
    }

    /**
     * Checks the group in a fixed order, so when several are present the first found wins.
     * Example: Blast and Fire Protection together return Blast Protection.
     */
    private Enchantment getExistingProtection(ItemMeta meta) {
        if (meta == null) {
            return null;
        }

        if (meta.hasEnchant(Enchantment.PROTECTION)) {
            return Enchantment.PROTECTION;
        }
        if (meta.hasEnchant(Enchantment.PROJECTILE_PROTECTION)) {
            return Enchantment.PROJECTILE_PROTECTION;
        }
        if (meta.hasEnchant(Enchantment.BLAST_PROTECTION)) {
            return Enchantment.BLAST_PROTECTION;
        }
        if (meta.hasEnchant(Enchantment.FIRE_PROTECTION)) {
            return Enchantment.FIRE_PROTECTION;
        }

        return null;
    }

    private void removeOtherProtections(ItemMeta meta, Enchantment keep) {
        if (meta == null || keep == null) {
            return;
        }

        if (keep != Enchantment.PROTECTION) {
            meta.removeEnchant(Enchantment.PROTECTION);
        }
        if (keep != Enchantment.PROJECTILE_PROTECTION) {
            meta.removeEnchant(Enchantment.PROJECTILE_PROTECTION);
        }
        if (keep != Enchantment.BLAST_PROTECTION) {
            meta.removeEnchant(Enchantment.BLAST_PROTECTION);
        }
        if (keep != Enchantment.FIRE_PROTECTION) {
            meta.removeEnchant(Enchantment.FIRE_PROTECTION);
        }
    }

    /**
     * Runs the same rules on any meta: drop disallowed enchantments, keep one protection, cap the
     * protection and the three leveled enchantments, and set Mending and Aqua Affinity to 1.
     */
    private void sanitizeHelmetEnchants(ItemMeta meta) {
        if (meta == null) {
            return;
        }

        if (!meta.getEnchants().isEmpty()) {
            // The loop runs over a copied list of keys because it removes enchantments while
            // iterating.
            for (Enchantment ench : new ArrayList<>(meta.getEnchants().keySet())) {
                if (!isAllowedHelmetEnchant(ench)) {
                    meta.removeEnchant(ench);
                }
            }
        }

        Enchantment chosenProt = getExistingProtection(meta);
        if (chosenProt != null) {
            removeOtherProtections(meta, chosenProt);

            int lvl = meta.getEnchantLevel(chosenProt);
            int capped = capHelmetEnchantLevel(chosenProt, lvl);
            if (capped > 0 && capped != lvl) {
                meta.addEnchant(chosenProt, capped, true);
            }
        }

        capIfPresent(meta, Enchantment.UNBREAKING);
        capIfPresent(meta, Enchantment.RESPIRATION);
        capIfPresent(meta, Enchantment.THORNS);
        forceOne(meta, Enchantment.MENDING);
        forceOne(meta, Enchantment.AQUA_AFFINITY);
    }

    private void capIfPresent(ItemMeta meta, Enchantment ench) {
        if (meta == null || ench == null || !meta.hasEnchant(ench)) {
            return;
        }

        int lvl = meta.getEnchantLevel(ench);
        int capped = capHelmetEnchantLevel(ench, lvl);
        if (capped <= 0) {
            meta.removeEnchant(ench);
        } else if (capped != lvl) {
            meta.addEnchant(ench, capped, true);
        }
    }

    private void forceOne(ItemMeta meta, Enchantment ench) {
        if (meta == null || ench == null || !meta.hasEnchant(ench)) {
            return;
        }

        if (meta.getEnchantLevel(ench) != 1) {
            meta.addEnchant(ench, 1, true);
        }
    }

    private String formatEnchantName(Enchantment ench, int lvl) {
        if (ench == null) {
            return "";
        }

        // Built from the key path, with underscores turned into spaces and only the first letter
        // upper-cased. Example: fire_protection at level 4 becomes "Fire protection IV".
        String key = ench.getKey().getKey().replace('_', ' ');
        String name = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        return name + " " + toRoman(lvl);
    }

    /**
     * Covers 1 to 10. Any other number is shown as digits, for example "11".
     */
    private String toRoman(int number) {
        return switch (number) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(number);
        };
    }
}
