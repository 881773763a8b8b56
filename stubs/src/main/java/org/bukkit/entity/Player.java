// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An online player; an op has every permission, any other player none. */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private Location location;
    private String locale = "en_us";
    private boolean op;
    private int level;
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack itemOnCursor;

    /** The id follows from the name, so a player keeps it across restarts. */
    public Player(String name, Location location) {
        super(EntityType.PLAYER);
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void giveExpLevels(int levels) {
        level = Math.max(0, level + levels);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public ItemStack getItemOnCursor() {
        return itemOnCursor;
    }

    public void setItemOnCursor(ItemStack itemOnCursor) {
        this.itemOnCursor = itemOnCursor;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The stand-in has no client view to resync. */
    public void updateInventory() {
    }

    /**
     * Ignores the location, volume and pitch and only prints the sound's name, where Bukkit plays
     * it on the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print(name + " hears " + sound);
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Only moves the player, firing no teleport event and returning nothing, unlike Bukkit's
     * teleport.
     */
    public void teleport(Location location) {
        this.location = location;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.type(), effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }
}
