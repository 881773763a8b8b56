// Stand-in for the Paper server (no registry here serves it): loads plug-in jars, enables them and plays
// the host's part from typed console lines. It does not rebuild the game.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.destroystokyo.paper.event.player.PlayerArmorChangeEvent;

import io.papermc.paper.datacomponent.DataComponentTypes;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLocaleChangeEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer {
    private final File directory;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Player, AnvilInventory> anvils = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private List<String> output = new ArrayList<>();

    /** A server whose plug-ins keep their data in plugins/NAME/ under the directory. */
    public StandInServer(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
        addWorld("minecraft:overworld", World.Environment.NORMAL);
        addWorld("minecraft:the_nether", World.Environment.NETHER);
        addWorld("minecraft:the_end", World.Environment.THE_END);
    }

    /** Started with plug-in jars as arguments; then runs console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()},
                    StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // "stop" only ends this loop, so no plug-in is disabled, unlike Paper's stop, which
        // disables each plug-in before shutting down.
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
    }

    /** Reads the plugin.yml that the loader holds, creates its main class and enables it; returns what it printed. */
    public List<String> load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        output = new ArrayList<>();
        YamlConfiguration description;
        try (InputStream in = Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "no plugin.yml")) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = description.getString("name");
        ConfigurationSection commands = description.getConfigurationSection("commands");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(directory, "plugins/" + name), loader,
                commands == null ? List.of() : commands.getKeys(false));
        plugins.add(plugin);
        print("Enabling " + name + " v" + description.getString("version"));
        // Only onEnable runs, in the order the jars were given; Paper calls onLoad first and
        // orders plug-ins by their declared dependencies.
        plugin.onEnable();
        return output;
    }

    /** Runs one console line, then lets one tick pass (n for "tick n"); returns what it printed. */
    public List<String> run(String line) {
        output = new ArrayList<>();
        String[] a = line.trim().split("\\s+");
        try {
            int ticks = a[0].equals("tick") ? (a.length > 1 ? Integer.parseInt(a[1]) : 1) : 1;
            if (!a[0].isEmpty() && !a[0].equals("tick")) {
                execute(a, line.endsWith(" "));
            }
            // Time passes only here, one tick per console line unless "tick n" asks for more,
            // instead of twenty ticks a second as on a running server.
            for (int i = 0; i < ticks; i++) {
                scheduler.tick();
            }
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
        return output;
    }

    public void print(String text) {
        System.out.println(text);
        output.add(text);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Map<String, Player> getPlayers() {
        return players;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    private void execute(String[] a, boolean trailingSpace) {
        switch (a[0]) {
            case "as" -> dispatch(player(a[1]), Arrays.copyOfRange(a, 2, a.length), trailingSpace);
            case "join" -> {
                Player p = players.computeIfAbsent(a[1], n -> new Player(n, new Location(world("minecraft:overworld"))));
                p.setLocale(a.length > 2 ? a[2] : "en_us");
                print(p.getName() + " joined with locale " + p.getLocale());
                call(new PlayerJoinEvent(p));
            }
            case "locale" -> {
                player(a[1]).setLocale(a[2]);
                call(new PlayerLocaleChangeEvent(player(a[1])));
                print(a[1] + " now uses locale " + a[2]);
            }
            case "op" -> {
                player(a[1]).setOp(true);
                print(a[1] + " is now an operator");
            }
            case "level" -> {
                player(a[1]).setLevel(Integer.parseInt(a[2]));
                print(a[1] + " is at level " + a[2]);
            }
            case "gamemode" -> {
                player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                print(a[1] + " is in " + player(a[1]).getGameMode());
            }
            case "world" -> {
                addWorld(a[1], World.Environment.valueOf(a[2].toUpperCase(Locale.ROOT)));
                print("Added world " + a[1]);
            }
            case "tp", "portal" -> {
                Player p = player(a[1]);
                Location to = new Location(world(a[2]));
                if (!call(a[0].equals("tp") ? new PlayerTeleportEvent(p, p.getLocation(), to)
                        : new PlayerPortalEvent(p, p.getLocation(), to))) {
                    p.teleport(to);
                }
                print(p.getName() + " is in " + p.getLocation().getWorld().getKey());
            }
            case "break" -> call(new BlockBreakEvent(block(a[2]), player(a[1])));
            // One event for the main hand only; the game can also fire a second, off-hand event
            // for the same right click.
            case "click" -> call(new PlayerInteractEvent(player(a[1]), Action.RIGHT_CLICK_BLOCK,
                    player(a[1]).getInventory().getItemInMainHand(), block(a[2]), EquipmentSlot.HAND));
            case "place" -> call(new BlockPlaceEvent(player(a[1]), player(a[1]).getInventory().getItemInMainHand()));
            case "kill" -> {
                call(new EntityDeathEvent(new LivingEntity(constant(EntityType.class, a[2]), player(a[1]))));
                print(a[1] + " killed " + a[2]);
            }
            case "give" -> give(player(a[1]), a);
            case "hold" -> {
                player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
                print(a[1] + " holds " + describe(player(a[1]).getInventory().getItemInMainHand()));
            }
            case "wear" -> wear(player(a[1]), a[2]);
            case "anvil" -> anvil(player(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            case "take" -> {
                Player p = player(a[1]);
                AnvilInventory anvil = Objects.requireNonNull(anvils.get(p), "no anvil open");
                // Only the event fires here: this line neither uses up the inputs nor charges
                // levels, both of which the game does when the result is taken.
                call(new InventoryClickEvent(p, anvil, 2, anvil.getResult()));
                print("Cursor: " + describe(p.getItemOnCursor()) + ", level " + p.getLevel());
            }
            case "close" -> {
                Player p = player(a[1]);
                AnvilInventory anvil = anvils.remove(p);
                // Whatever finds no empty slot, the cursor's item included, is lost here; the game
                // drops what does not fit at the player.
                if (anvil != null) {
                    p.getInventory().addItem(anvil.getFirstItem(), anvil.getSecondItem());
                }
                p.getInventory().addItem(p.getItemOnCursor());
                p.setItemOnCursor(null);
                print(a[1] + " closed the inventory");
            }
            case "hurt" -> call(new EntityDamageEvent(player(a[1])));
            case "xp" -> {
                PlayerExpChangeEvent event = new PlayerExpChangeEvent(player(a[1]), Integer.parseInt(a[2]));
                call(event);
                print(a[1] + " gets " + event.getAmount() + " xp");
            }
            case "inv" -> inv(player(a[1]));
            case "effect" -> {
                player(a[1]).addPotionEffect(new PotionEffect(constant(PotionEffectType.class, a[2]),
                        Integer.parseInt(a[3]), 0, false, true, true));
                print(a[1] + " has " + a[2] + " for " + a[3] + " ticks");
            }
            default -> dispatch(console, a, trailingSpace);
        }
    }

    /** Runs a plug-in command, or with "tab" first prints its completions; a trailing space completes a new argument. */
    private void dispatch(CommandSender sender, String[] a, boolean trailingSpace) {
        boolean tab = a[0].equals("tab");
        String name = a[tab ? 1 : 0];
        PluginCommand command = plugins.stream().map(p -> p.getCommand(name)).filter(Objects::nonNull).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown command: " + name));
        String[] args = Arrays.copyOfRange(a, tab ? 2 : 1, a.length + (tab && trailingSpace ? 1 : 0));
        if (!tab) {
            command.execute(sender, args);
            return;
        }
        if (trailingSpace) {
            args[args.length - 1] = "";
        }
        print("Completions: " + command.tabComplete(sender, args));
    }

    private void addWorld(String key, World.Environment environment) {
        NamespacedKey id = NamespacedKey.fromString(key);
        worlds.put(id.toString(), new World(id, environment));
    }

    private World world(String key) {
        return Objects.requireNonNull(worlds.get(NamespacedKey.fromString(key).toString()), "no world " + key);
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), name + " is not online");
    }

    /** The constant for an id such as "minecraft:zombie" or "zombie". */
    private static <E extends Enum<E>> E constant(Class<E> type, String id) {
        return Enum.valueOf(type, id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT));
    }

    /** "minecraft:wheat[age=7]": the block's data string is its id with the states as written. */
    private static Block block(String text) {
        int bracket = text.indexOf('[');
        Material type = constant(Material.class, bracket < 0 ? text : text.substring(0, bracket));
        return new Block(type, new BlockData(type.getKey() + (bracket < 0 ? "" : text.substring(bracket))));
    }

    /** Calls the event; prints and returns whether it was cancelled, for events that can be. */
    private boolean call(Event event) {
        pluginManager.callEvent(event);
        if (event instanceof Cancellable c) {
            print(event.getClass().getSimpleName() + (c.isCancelled() ? " cancelled" : " not cancelled"));
        }
        return event.isCancelled();
    }

    /** give PLAYER MATERIAL [AMOUNT] [damage=N] [ENCHANTMENT=LEVEL ...] */
    private void give(Player p, String[] a) {
        int i = 3;
        int amount = a.length > i && a[i].matches("\\d+") ? Integer.parseInt(a[i++]) : 1;
        ItemStack item = new ItemStack(constant(Material.class, a[2]), amount);
        ItemMeta meta = item.getItemMeta();
        for (; i < a.length; i++) {
            String[] pair = a[i].split("=", 2);
            int value = Integer.parseInt(pair[1]);
            if (pair[0].equals("damage")) {
                meta.setDamage(value);
            } else if (meta instanceof EnchantmentStorageMeta book) {
                book.addStoredEnchant(constant(Enchantment.class, pair[0]), value, true);
            } else {
                meta.addEnchant(constant(Enchantment.class, pair[0]), value, true);
            }
        }
        item.setItemMeta(meta);
        // What finds no empty slot is lost yet still reported as given, whereas the game's give
        // command drops the rest at the player.
        p.getInventory().addItem(item);
        print("Gave " + describe(item) + " to " + p.getName());
    }

    /** Moves the slot's item to the head (the old one to that slot), or with "none" the head's item to the inventory; an emptied head is AIR in the event. */
    private void wear(Player p, String slot) {
        PlayerInventory inv = p.getInventory();
        ItemStack old = inv.getHelmet();
        ItemStack worn = null;
        if (slot.equals("none")) {
            inv.addItem(old);
        } else {
            worn = inv.getItem(Integer.parseInt(slot));
            inv.setItem(Integer.parseInt(slot), old);
        }
        inv.setHelmet(worn);
        call(new PlayerArmorChangeEvent(p, PlayerArmorChangeEvent.SlotType.HEAD,
                worn == null ? new ItemStack(Material.AIR) : worn));
        print(p.getName() + " wears " + describe(worn));
    }

    /** Moves the two slots' items into an anvil that the player views and prepares its result; an anvil still open hands its items back. */
    private void anvil(Player p, int first, int second) {
        AnvilInventory anvil = new AnvilInventory();
        anvil.getViewers().add(p);
        anvil.setFirstItem(p.getInventory().getItem(first));
        anvil.setSecondItem(p.getInventory().getItem(second));
        p.getInventory().setItem(first, null);
        p.getInventory().setItem(second, null);
        AnvilInventory previous = anvils.put(p, anvil);
        if (previous != null) {
            p.getInventory().addItem(previous.getFirstItem(), previous.getSecondItem());
        }
        // The result stays empty unless a handler sets it, since no vanilla repair or enchantment
        // merge is worked out first; the game fires this event with its own result already in
        // place.
        call(new PrepareAnvilEvent(anvil));
        print("Result: " + describe(anvil.getResult()) + ", cost " + anvil.getRepairCost());
    }

    private void inv(Player p) {
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                print("slot " + i + ": " + describe(contents[i]));
            }
        }
        print("head: " + describe(p.getInventory().getHelmet()));
        print("cursor: " + describe(p.getItemOnCursor()));
        print("level: " + p.getLevel() + ", effects: " + p.getActivePotionEffects());
    }

    /** Type, amount, name, lore, enchants, damage and max damage, attribute modifiers and persistent data. */
    public static String describe(ItemStack item) {
        if (item == null) {
            return "nothing";
        }
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return s.toString();
        }
        if (meta.hasDisplayName()) {
            s.append(" name=").append(meta.getDisplayName());
        }
        if (meta.getLore() != null) {
            s.append(" lore=").append(meta.getLore());
        }
        if (!meta.getEnchants().isEmpty()) {
            s.append(" enchants=").append(meta.getEnchants());
        }
        if (meta instanceof EnchantmentStorageMeta book) {
            s.append(" stored=").append(book.getStoredEnchants());
        }
        if (item.getData(DataComponentTypes.MAX_DAMAGE) > 0) {
            s.append(" damage=").append(meta.getDamage()).append('/').append(item.getData(DataComponentTypes.MAX_DAMAGE));
        }
        meta.getAttributeModifiers().forEach((attribute, modifiers) -> modifiers.forEach(m ->
                s.append(' ').append(attribute).append('+').append(m.amount()).append('@').append(m.slot())));
        if (!meta.getPersistentDataContainer().isEmpty()) {
            s.append(" data=").append(meta.getPersistentDataContainer());
        }
        return s.toString();
    }
}
