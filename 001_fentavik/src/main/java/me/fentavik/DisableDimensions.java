/*
 * Blocks players from entering the Nether, the End, or any world whose namespaced key is listed in
 * config, by cancelling portal and cross-world teleport events and telling the player why. On
 * enable, the default config is saved, its values are copied into fields, and this object
 * registers itself for events. Both handlers read only those fields. The toggle command writes
 * config, saves it and then reloads the fields, so the fields follow the saved file rather than
 * being edited on their own.
 */
package me.fentavik;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DisableDimensions extends JavaPlugin implements Listener {

    private boolean disableNether;
    private boolean disableEnd;
    /**
     * Holds lowercased namespaced keys such as "myplugin:skylands". It is cleared and refilled on
     * each load so that removed entries do not linger.
     */
    private Set<String> disabledCustom = new HashSet<>();
    private String msgNether;
    private String msgEnd;
    private String msgBlocked;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfigValues();
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("[DisableDimensions] Loaded. Disabled custom dimensions: " + disabledCustom);
    }

    /**
     * Missing keys fall back to both dimensions being disabled and to the built-in messages.
     */
    private void loadConfigValues() {
        disableNether = getConfig().getBoolean("disable-nether", true);
        disableEnd = getConfig().getBoolean("disable-end", true);

        msgNether = getConfig().getString("messages.nether", "§cNether is disabled.");
        msgEnd = getConfig().getString("messages.end", "§cThe End is disabled.");
        msgBlocked = getConfig().getString("messages.blocked", "§cThis dimension is disabled.");

        disabledCustom.clear();
        List<String> list = getConfig().getStringList("disabled-dimensions");
        for (String s : list) disabledCustom.add(s.toLowerCase());
    }

    /**
     * Environment flags are checked first, but a Nether or End world whose flag is off can still
     * be blocked through its lowercased key in the custom list.
     */
    private boolean isWorldBlocked(World world) {
        World.Environment env = world.getEnvironment();

        if (env == World.Environment.NETHER && disableNether) return true;
        if (env == World.Environment.THE_END && disableEnd) return true;

        // custom dimension check
        String key = world.getKey().toString().toLowerCase();
        return disabledCustom.contains(key);
    }

    @EventHandler
    public void onPortal(PlayerPortalEvent e) {
        // Either the destination or its world may be null, and in that case the portal is left
        // alone.
        if (e.getTo() == null) return;
        World to = e.getTo().getWorld();
        if (to == null) return;

        if (isWorldBlocked(to)) {
            e.setCancelled(true);
            // The message follows the environment, not the reason for the block, so a Nether-type
            // world blocked only by its key still gets the Nether message.
            if (to.getEnvironment() == World.Environment.NETHER) {
                e.getPlayer().sendMessage(msgNether);
            } else if (to.getEnvironment() == World.Environment.THE_END) {
                e.getPlayer().sendMessage(msgEnd);
            } else {
                e.getPlayer().sendMessage(msgBlocked);
            }
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        if (e.getTo() == null) return;
        World to = e.getTo().getWorld();
        // A teleport within the world the player is already in, such as an ender pearl, is not
        // travel into it.
        if (to == null || to.equals(e.getFrom().getWorld())) return;

        // This uses the same check and message choice as portals, so a world blocked for portals
        // is also blocked for commands or plugin teleports into it.
        if (isWorldBlocked(to)) {
            e.setCancelled(true);

            if (to.getEnvironment() == World.Environment.NETHER) {
                e.getPlayer().sendMessage(msgNether);
            } else if (to.getEnvironment() == World.Environment.THE_END) {
                e.getPlayer().sendMessage(msgEnd);
            } else {
                e.getPlayer().sendMessage(msgBlocked);
            }
        }
    }

    // ---------------------
    // Command: /dimensiontoggle
    // ---------------------
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Permission is checked before any argument, so even reload needs dimensions.toggle.
        if (!sender.hasPermission("dimensions.toggle")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            loadConfigValues();
            sender.sendMessage("§aConfig reloaded!");
            return true;
        }

        // Anything but one "reload" argument or exactly two arguments only prints usage and
        // changes nothing.
        if (args.length != 2) {
            sender.sendMessage("§eUsage:");
            sender.sendMessage("§e/dimensiontoggle <nether/end/custom> <on/off>");
            sender.sendMessage("§e/dimensiontoggle reload");
            return true;
        }

        String dim = args[0].toLowerCase();
        String state = args[1].toLowerCase();
        // True here means the dimension becomes disabled. Only "off" disables, and any other word,
        // such as "on", enables.
        boolean enable = state.equals("off");

        switch (dim) {
            case "nether" -> getConfig().set("disable-nether", enable);
            case "end" -> getConfig().set("disable-end", enable);
            // Any name other than nether or end is taken as a world key, so "/dimensiontoggle
            // myplugin:skylands off" adds "myplugin:skylands" to the list written back to config.
            default -> {
                if (enable) disabledCustom.add(dim);
                else disabledCustom.remove(dim);
                getConfig().set("disabled-dimensions", disabledCustom.stream().toList());
            }
        }

        // Saving and then reloading refreshes every field from the file just written, including
        // the custom set edited above.
        saveConfig();
        loadConfigValues();

        sender.sendMessage("§aUpdated: §e" + dim + "§a is now " +
                (enable ? "§cDISABLED" : "§aENABLED"));

        return true;
    }
}
