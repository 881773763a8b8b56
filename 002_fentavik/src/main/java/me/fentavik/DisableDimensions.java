/*
 * Stops players from teleporting into disabled worlds unless that world's whitelist lists them,
 * and lets them earn a whitelist entry by breaking or clicking matching blocks or killing matching
 * entities. All state lives in in-memory maps. reloadAll fills them from the config, and saveAll
 * writes them all back after each change. Block and kill events go through handleProgress, which
 * advances a per-rule counter and whitelists the player once every rule for that dimension is met.
 * The dimensions command edits the same maps, and tab completion offers subcommands, loaded world
 * ids and online player names.
 */
package me.fentavik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as plugin, event listener, command executor and tab completer at once; onEnable registers
 * this one instance for each role, so all handlers share the cached maps below.
 */
public class DisableDimensions extends JavaPlugin implements Listener, TabExecutor {

    private FileConfiguration config;

    // Trigger types
    enum TriggerType {
        /**
         * NONE is only the default of a fresh UnlockRule; both parsers set BLOCK or ENTITY before
         * returning a rule, saveTriggers writes NONE rules to neither list, and formatRuleKey maps
         * them to "none".
         */
        NONE,
        BLOCK,
        ENTITY
    }

    /**
     * One requirement for unlocking a dimension: a namespaced block or entity id, for blocks
     * optional state pairs that must all be present, and a repeat count. The string that
     * formatRuleKey builds from it doubles as the key of its progress counter, so rules that
     * format the same share one count.
     */
    static class UnlockRule {
        TriggerType type = TriggerType.NONE;
        String id;
        /**
         * Block state pairs such as age -> 7; entity rules leave this empty because
         * parseEntityRule keeps no key but count.
         */
        Map<String, String> states = new HashMap<>();
        // How many times the player must complete this rule before it is satisfied.
        int requiredCount = 1;
    }

    // Cached config states
    private final Set<String> disabledDims = new HashSet<>();
    /**
     * Dimension id, for example "minecraft:the_nether", to its rules; loadTriggers and trigger
     * remove drop a key rather than keep an empty list, and after a load block rules precede
     * entity rules.
     */
    private final Map<String, List<UnlockRule>> unlockRules = new HashMap<>();
    // Unlocks are stored as per-player whitelist entries per dimension.
    private final Map<String, Set<UUID>> whitelist = new HashMap<>();
    /**
     * Denial texts keyed by dimension id, plus the key "generic" used for dimensions without their
     * own text; "%dim%" in any of them becomes the pretty dimension name.
     */
    private final Map<String, String> messages = new HashMap<>();
    // Stores partial trigger progress per dimension, per player, per rule.
    private final Map<String, Map<UUID, Map<String, Integer>>> progress = new HashMap<>();

    /**
     * Gates the denial text in onTeleport and the unlock and progress texts in handleProgress;
     * command replies are sent regardless.
     */
    private boolean showMessages = true;
    /**
     * When false the break, interact and kill handlers return at once, so no progress is counted,
     * while teleport blocking still applies.
     */
    private boolean enableEventUnlocks = true;
    private String unlockMessage = "§aYou unlocked access to %dim%!";
    /**
     * These two flags disable every world of the NETHER or THE_END environment whatever its id, in
     * addition to the ids in disabledDims.
     */
    private boolean disableNether = false;
    private boolean disableEnd = false;

    /**
     * saveDefaultConfig writes the bundled config only if none exists on disk; reloadAll then
     * fills the caches before the listener is registered, so the first event already sees loaded
     * state. requireNonNull makes enabling fail with an exception if the "dimensions" command is
     * not declared in plugin.yml.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadAll();
        Bukkit.getPluginManager().registerEvents(this, this);
        Objects.requireNonNull(getCommand("dimensions")).setExecutor(this);
        Objects.requireNonNull(getCommand("dimensions")).setTabCompleter(this);
        getLogger().info("DisableDimensions plugin enabled.");
    }

    // ----- Config management -----

    private void reloadAll() {
        // Re-reads the file from disk and rebuilds every cache from it, so hand edits to the file
        // take effect and any cached value not yet saved is replaced.
        reloadConfig();
        config = getConfig();

        // These defaults match the field initialisers, so a missing key behaves like a fresh
        // install.
        showMessages = config.getBoolean("show-messages", true);
        enableEventUnlocks = config.getBoolean("enable-event-unlocks", true);
        unlockMessage = config.getString("unlock-message", "§aYou unlocked access to %dim%!");
        disableNether = config.getBoolean("disable-nether", false);
        disableEnd = config.getBoolean("disable-end", false);

        loadDisabledDimensions();
        loadMessages();

        loadTriggers();
        loadWhitelist();
        loadProgress();
    }

    /**
     * Writes every cached value back into the config object and then to disk; each mutating path
     * calls it after a single change, so each change rewrites the whole file. Lists and keys are
     * sorted so repeated saves produce the same order.
     */
    private void saveAll() {
        config.set("show-messages", showMessages);
        config.set("enable-event-unlocks", enableEventUnlocks);
        config.set("unlock-message", unlockMessage);
        config.set("disable-nether", disableNether);
        config.set("disable-end", disableEnd);

        saveDisabledDimensions();
        saveMessages();

        saveTriggers();
        saveWhitelist();
        saveProgress();
        // Only this call touches the disk; the set calls above change the in-memory configuration
        // alone.
        saveConfig();
    }

    private void loadDisabledDimensions() {
        disabledDims.clear();
        // Duplicate ids collapse in the set. Ids are kept as written, so they must equal
        // world.getKey().toString(), for example "minecraft:the_end", to have any effect.
        disabledDims.addAll(config.getStringList("disabled-dimensions"));
    }

    private void saveDisabledDimensions() {
        List<String> ids = new ArrayList<>(disabledDims);
        // HashSet has no stable order, so sorting makes repeated saves write the same list.
        Collections.sort(ids);
        config.set("disabled-dimensions", ids);
    }

    private void loadMessages() {
        messages.clear();
        ConfigurationSection sec = config.getConfigurationSection("messages");
        // Without a messages section only the built-in texts below are present.
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String value = sec.getString(key);
                if (value != null) {
                    messages.put(key, value);
                }
            }
        }
        // Built-in texts fill only missing keys, so a built-in text removed with messages clear is
        // absent from the saved file and comes back on the next reload.
        messages.putIfAbsent("generic", "§cThis dimension is disabled.");
        messages.putIfAbsent("minecraft:the_nether", "§cNether is disabled on this server.");
        messages.putIfAbsent("minecraft:the_end", "§cThe End is disabled on this server.");
    }

    private void saveMessages() {
        // Setting the section to null deletes it first, so keys removed from the map since the
        // last save do not linger in the file.
        config.set("messages", null);
        List<String> keys = new ArrayList<>(messages.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            config.set("messages." + key, messages.get(key));
        }
    }

    /**
     * Reads "triggers.<dim>.block" and "triggers.<dim>.entity", each spec in the saved prefixed form
     * ("block:minecraft:wheat[age=7]") or the bare one. Unparseable specs are dropped
     * silently, and block rules always come before entity rules whatever the file order.
     */
    private void loadTriggers() {
        unlockRules.clear();

        ConfigurationSection sec = config.getConfigurationSection("triggers");
        if (sec == null) {
            return;
        }

        // Each child key of the triggers section is taken as a dimension id.
        for (String dim : sec.getKeys(false)) {
            List<UnlockRule> list = new ArrayList<>();

            for (String s : sec.getStringList(dim + ".block")) {
                // The prefix has to go before parsing because isValidNamespacedId accepts exactly
                // one colon, so "block:minecraft:wheat" would be rejected as it stands.
                UnlockRule r = parseBlockRule(s.replaceFirst("^block:", ""));
                if (r != null) {
                    list.add(r);
                }
            }
            for (String s : sec.getStringList(dim + ".entity")) {
                UnlockRule r = parseEntityRule(s.replaceFirst("^entity:", ""));
                if (r != null) {
                    list.add(r);
                }
            }

            // A dimension whose specs were all dropped gets no entry, so areAllRulesSatisfied
            // returns false for it and events cannot unlock it.
            if (!list.isEmpty()) {
                unlockRules.put(dim, list);
            }
        }
    }

    private void saveTriggers() {
        // Cleared first so dimensions whose rules were all removed disappear from the file.
        config.set("triggers", null);

        List<String> dims = new ArrayList<>(unlockRules.keySet());
        Collections.sort(dims);

        for (String dim : dims) {
            List<String> blocks = new ArrayList<>();
            List<String> entities = new ArrayList<>();

            for (UnlockRule r : unlockRules.get(dim)) {
                if (r.type == TriggerType.BLOCK) {
                    blocks.add(blockRuleToString(r));
                } else if (r.type == TriggerType.ENTITY) {
                    entities.add(entityRuleToString(r));
                }
            }

            // Sorting changes the file order relative to the in-memory order; on reload block
            // rules still come first.
            Collections.sort(blocks);
            Collections.sort(entities);

            // Empty lists are left out, so a dimension with only one kind of rule gets only that
            // key.
            if (!blocks.isEmpty()) {
                config.set("triggers." + dim + ".block", blocks);
            }
            if (!entities.isEmpty()) {
                config.set("triggers." + dim + ".entity", entities);
            }
        }
    }

    private void loadWhitelist() {
        whitelist.clear();

        ConfigurationSection sec = config.getConfigurationSection("whitelist");
        if (sec == null) {
            return;
        }

        for (String dim : sec.getKeys(false)) {
            // Strings that are not UUIDs map to null and are filtered out, so one bad entry does
            // not drop the rest of the list.
            Set<UUID> set = sec.getStringList(dim + ".players").stream()
                    .map(u -> {
                        try {
                            return UUID.fromString(u);
                        } catch (Exception ex) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(HashSet::new));

            // An empty or wholly invalid list creates no key, matching removeWhitelist, which
            // drops a dimension once its set empties.
            if (!set.isEmpty()) {
                whitelist.put(dim, set);
            }
        }
    }

    private void saveWhitelist() {
        config.set("whitelist", null);

        List<String> dims = new ArrayList<>(whitelist.keySet());
        Collections.sort(dims);

        for (String dim : dims) {
            List<String> players = whitelist.get(dim).stream()
                    .map(UUID::toString)
                    .sorted()
                    .toList();

            // Written under "whitelist.<dim>.players", the same path loadWhitelist reads back.
            config.set("whitelist." + dim + ".players", players);
        }
    }

    private void loadProgress() {
        progress.clear();

        ConfigurationSection sec = config.getConfigurationSection("progress");
        if (sec == null) {
            return;
        }

        // Layout is progress.<dim>.<uuid>.entries, a list of strings such as
        // "block:minecraft:wheat[age=7]->2".
        for (String dim : sec.getKeys(false)) {
            ConfigurationSection dimSec = sec.getConfigurationSection(dim);
            if (dimSec == null) {
                continue;
            }

            Map<UUID, Map<String, Integer>> perPlayer = new HashMap<>();
            for (String playerIdString : dimSec.getKeys(false)) {
                final UUID playerId;
                // Player keys that are not UUIDs are skipped along with their entries.
                try {
                    playerId = UUID.fromString(playerIdString);
                } catch (Exception ex) {
                    continue;
                }

                // Read through the root config by full path; this is the entries node under the
                // current player key of dimSec.
                List<String> entries = config.getStringList("progress." + dim + "." + playerIdString + ".entries");
                Map<String, Integer> ruleProgress = new HashMap<>();

                for (String line : entries) {
                    // lastIndexOf takes the final arrow, so the number is whatever follows it. No
                    // arrow (-1), an arrow at index 0 (empty key) or nothing after the arrow skips
                    // the line. Example: "entity:minecraft:zombie[count=5]->3" gives key
                    // "entity:minecraft:zombie[count=5]" and value 3.
                    int sep = line.lastIndexOf("->");
                    if (sep <= 0 || sep >= line.length() - 2) {
                        continue;
                    }

                    String key = line.substring(0, sep);
                    try {
                        int value = Integer.parseInt(line.substring(sep + 2));
                        // Zero or negative counts carry no progress and are not kept; non-numeric
                        // values fall into the empty catch below.
                        if (value > 0) {
                            ruleProgress.put(key, value);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                // Players and dimensions left with nothing get no map, so the cache holds no empty
                // levels.
                if (!ruleProgress.isEmpty()) {
                    perPlayer.put(playerId, ruleProgress);
                }
            }

            if (!perPlayer.isEmpty()) {
                progress.put(dim, perPlayer);
            }
        }
    }

    private void saveProgress() {
        config.set("progress", null);

        List<String> dims = new ArrayList<>(progress.keySet());
        Collections.sort(dims);

        for (String dim : dims) {
            Map<UUID, Map<String, Integer>> perPlayer = progress.get(dim);
            List<UUID> players = new ArrayList<>(perPlayer.keySet());
            // UUIDs are sorted by their string form so the file order is stable between saves.
            players.sort(Comparator.comparing(UUID::toString));

            for (UUID playerId : players) {
                Map<String, Integer> entriesMap = perPlayer.get(playerId);
                List<String> entries = entriesMap.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(e -> e.getKey() + "->" + e.getValue())
                        .toList();

                // A player whose counter map is empty writes nothing and so is not recreated by
                // loadProgress.
                if (!entries.isEmpty()) {
                    config.set("progress." + dim + "." + playerId + ".entries", entries);
                }
            }
        }
    }

    // ----- Core logic -----

    private boolean isDisabled(World world) {
        // Key form such as "minecraft:the_nether". The environment flags are checked first, so a
        // world covered by disable-nether or disable-end is disabled whether or not its id is in
        // the list.
        String id = world.getKey().toString();

        if (world.getEnvironment() == World.Environment.NETHER && disableNether) {
            return true;
        }
        if (world.getEnvironment() == World.Environment.THE_END && disableEnd) {
            return true;
        }

        return disabledDims.contains(id);
    }

    private boolean isWhitelisted(String dim, UUID playerId) {
        Set<UUID> wl = whitelist.get(dim);
        // A dimension with no set means nobody is whitelisted for it.
        return wl != null && wl.contains(playerId);
    }

    private boolean addWhitelist(String dim, UUID playerId) {
        // Adds the player, then drops all their counters for this dimension, as unlocked players
        // no longer track progress. Saves only when the set changed; from handleProgress the
        // player was not yet listed, so the set changes and the cleared progress is saved with it.
        // Returns true for a new entry, false if already listed.
        boolean changed = whitelist.computeIfAbsent(dim, k -> new HashSet<>()).add(playerId);
        clearProgress(dim, playerId);
        if (changed) {
            saveAll();
        }

        return changed;
    }

    private boolean removeWhitelist(String dim, UUID playerId) {
        Set<UUID> wl = whitelist.get(dim);
        if (wl == null) {
            return false;
        }

        boolean changed = wl.remove(playerId);
        // An emptied set is removed so the file keeps no empty players list. Progress is not
        // touched; since addWhitelist cleared it, a removed player restarts every rule from zero.
        if (wl.isEmpty()) {
            whitelist.remove(dim);
        }

        if (changed) {
            saveAll();
        }

        return changed;
    }

    private void clearWhitelist(String dim) {
        // Saves only if the dimension had an entry; the players' progress for it is left as it is.
        if (whitelist.remove(dim) != null) {
            saveAll();
        }
    }

    private int incrementProgress(String dim, UUID playerId, UnlockRule rule) {
        // Raises the player's counter for this rule by one, capped at the required count, and
        // returns the new value. Example with count 3: 0 becomes 1, 1 becomes 2, 2 becomes 3, then
        // 3 stays 3 and nothing is saved. The nested maps are created on first use.
        String key = formatRuleKey(rule);
        Map<UUID, Map<String, Integer>> perPlayer = progress.computeIfAbsent(dim, d -> new HashMap<>());
        Map<String, Integer> ruleProgress = perPlayer.computeIfAbsent(playerId, p -> new HashMap<>());

        int current = ruleProgress.getOrDefault(key, 0);
        // max(1, ...) keeps a requiredCount below 1 behaving like 1, so the cap is at least one.
        int next = Math.min(Math.max(1, rule.requiredCount), current + 1);
        if (next != current) {
            ruleProgress.put(key, next);
            saveAll();
        }

        return next;
    }

    private int getProgress(String dim, UUID playerId, UnlockRule rule) {
        // Read-only, unlike incrementProgress it creates no map entries, so looking up an unknown
        // player leaves progress unchanged.
        Map<UUID, Map<String, Integer>> perPlayer = progress.get(dim);
        if (perPlayer == null) {
            return 0;
        }

        Map<String, Integer> ruleProgress = perPlayer.get(playerId);
        if (ruleProgress == null) {
            return 0;
        }

        return ruleProgress.getOrDefault(formatRuleKey(rule), 0);
    }

    private boolean isRuleSatisfied(String dim, UUID playerId, UnlockRule rule) {
        // Uses the same floor of 1 as incrementProgress, so a counter that reached its cap
        // satisfies the rule.
        return getProgress(dim, playerId, rule) >= Math.max(1, rule.requiredCount);
    }

    private boolean areAllRulesSatisfied(String dim, UUID playerId) {
        List<UnlockRule> rules = unlockRules.get(dim);
        // A dimension with no rules is never satisfied, so event unlocks only work for dimensions
        // that have triggers.
        if (rules == null || rules.isEmpty()) {
            return false;
        }

        // Every rule must be met; one block rule at 2/3 holds back the unlock even when all others
        // are complete.
        for (UnlockRule rule : rules) {
            if (!isRuleSatisfied(dim, playerId, rule)) {
                return false;
            }
        }

        return true;
    }

    private void clearProgress(String dim, UUID playerId) {
        Map<UUID, Map<String, Integer>> perPlayer = progress.get(dim);
        if (perPlayer == null) {
            return;
        }

        // Drops the dimension key once its last player is gone, so saveProgress writes no empty
        // section; nothing is saved here.
        if (perPlayer.remove(playerId) != null && perPlayer.isEmpty()) {
            progress.remove(dim);
        }
    }

    private String getDisabledMessage(String dim) {
        // A blank per-dimension text falls through to generic, and if generic is missing too the
        // literal default is used. Example: "§cNo %dim% here" stored for minecraft:the_end yields
        // "§cNo The End here".
        String byId = messages.get(dim);
        if (byId != null && !byId.isBlank()) {
            return byId.replace("%dim%", prettyDimensionName(dim));
        }

        String generic = messages.getOrDefault("generic", "§cThis dimension is disabled.");
        return generic.replace("%dim%", prettyDimensionName(dim));
    }

    private void setMessage(String dim, String message) {
        // Null or blank removes the custom text, so getDisabledMessage falls back to generic;
        // removing "generic" itself makes the literal default apply. Saves in both cases.
        if (message == null || message.isBlank()) {
            messages.remove(dim);
        } else {
            messages.put(dim, message);
        }

        saveAll();
    }

    private void resetAll() {
        // Clears every cache and restores the same defaults reloadAll would use, then saves, so
        // every section this plugin writes is replaced, including emptied whitelist and progress.
        disabledDims.clear();
        unlockRules.clear();
        whitelist.clear();
        progress.clear();

        disableNether = false;
        disableEnd = false;
        enableEventUnlocks = true;
        showMessages = true;
        unlockMessage = "§aYou unlocked access to %dim%!";

        messages.clear();
        messages.put("generic", "§cThis dimension is disabled.");
        messages.put("minecraft:the_nether", "§cNether is disabled on this server.");
        messages.put("minecraft:the_end", "§cThe End is disabled on this server.");

        saveAll();
    }

    // ----- Listeners -----

    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        // Only teleports into a dimension are blocked, not those within the world the player is
        // already in. Whitelisted players pass, and everyone else is cancelled with the
        // per-dimension or generic message.
        if (e.getTo() == null) {
            return;
        }

        World to = e.getTo().getWorld();
        if (to == null || to.equals(e.getFrom().getWorld())) {
            return;
        }

        // Only the destination is checked, so leaving a disabled world is never blocked.
        if (!isDisabled(to)) {
            return;
        }

        Player p = e.getPlayer();
        String dim = to.getKey().toString();

        // The whitelist is looked up by the destination key, so entries must use the same
        // "namespace:path" form.
        if (isWhitelisted(dim, p.getUniqueId())) {
            return;
        }

        e.setCancelled(true);

        if (showMessages) {
            p.sendMessage(getDisabledMessage(dim));
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (!enableEventUnlocks) {
            return;
        }

        // The block is still in place when this handler runs, so the type and state read are those
        // of the block being broken.
        handleBlockCheck(e.getPlayer(), e.getBlock());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (!enableEventUnlocks) {
            return;
        }
        // Skips the off-hand call that Bukkit makes for the same click and calls with no hand,
        // such as physical actions, so one click counts once.
        if (e.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // Clicks on air have no block and count nothing.
        if (e.getClickedBlock() == null) {
            return;
        }

        handleBlockCheck(e.getPlayer(), e.getClickedBlock());
    }

    /**
     * Tests the block against the block rules of every dimension, so one action can advance rules
     * in several dimensions, and several rules in one dimension, in a single call. Dimensions the
     * player already unlocked are skipped.
     */
    private void handleBlockCheck(Player player, Block block) {
        // Namespaced key such as "minecraft:wheat", the same form parseBlockRule stores in
        // rule.id.
        String blockId = block.getType().getKey().toString();
        BlockData data = block.getBlockData();

        for (Map.Entry<String, List<UnlockRule>> entry : unlockRules.entrySet()) {
            String dim = entry.getKey();

            if (isWhitelisted(dim, player.getUniqueId())) {
                continue;
            }

            for (UnlockRule rule : entry.getValue()) {
                if (rule.type != TriggerType.BLOCK) {
                    continue;
                }
                if (!blockId.equals(rule.id)) {
                    continue;
                }
                if (!blockStateMatches(data, rule)) {
                    continue;
                }

                handleProgress(dim, player, rule);
            }
        }
    }

    /**
     * Each required "key=value" pair must be one of the states in the block data string, e.g.
     * "age=7" in "minecraft:wheat[age=7]"; "power=1" is not "power=12". A rule with no states
     * matches any data of that block type.
     */
    private boolean blockStateMatches(BlockData data, UnlockRule rule) {
        // getAsString gives for example "minecraft:wheat[age=7]"; for a block with no states it is
        // the bare id, which holds no comma-enclosed pair, so only rules without states match it.
        String dataString = data.getAsString();
        // The states between the brackets, each closed by a comma: "[age=7]" gives ",age=7,".
        String states = "," + dataString.substring(dataString.indexOf('[') + 1).replace(']', ',');
        for (Map.Entry<String, String> st : rule.states.entrySet()) {
            // Text is compared exactly, so values must be written as getAsString prints them, for
            // example "true" and not "True".
            String pair = st.getKey() + "=" + st.getValue();
            if (!states.contains("," + pair + ",")) {
                return false;
            }
        }
        return true;
    }

    @EventHandler
    public void onKill(EntityDeathEvent e) {
        if (!enableEventUnlocks) {
            return;
        }

        // getKiller is the player credited with the kill; deaths with no player killer count
        // nothing.
        if (e.getEntity().getKiller() == null) {
            return;
        }

        Player player = e.getEntity().getKiller();
        // Entity type key such as "minecraft:zombie", compared to rule.id as written.
        String killed = e.getEntityType().getKey().toString();

        // Same dimension walk as handleBlockCheck but for entity rules, which carry no state
        // filter.
        for (Map.Entry<String, List<UnlockRule>> entry : unlockRules.entrySet()) {
            String dim = entry.getKey();

            if (isWhitelisted(dim, player.getUniqueId())) {
                continue;
            }

            for (UnlockRule rule : entry.getValue()) {
                if (rule.type != TriggerType.ENTITY) {
                    continue;
                }
                if (!killed.equals(rule.id)) {
                    continue;
                }

                handleProgress(dim, player, rule);
            }
        }
    }

    /**
     * Counts one completion, then either unlocks the dimension or reports progress. If the counter
     * was already at its cap, after equals before and the method returns silently, so repeating a
     * finished rule sends nothing. Example: count 3 with another rule unmet, before 1, after 2,
     * the player sees "Nether requires Wheat (2/3)".
     */
    private void handleProgress(String dim, Player player, UnlockRule rule) {
        UUID playerId = player.getUniqueId();

        int before = getProgress(dim, playerId, rule);
        int after = incrementProgress(dim, playerId, rule);
        if (after <= before) {
            return;
        }

        // Checked after each increment, so whichever rule finishes last triggers the unlock, in
        // any completion order.
        if (areAllRulesSatisfied(dim, playerId)) {
            // The event handlers skip whitelisted dimensions, so here the player is not yet listed
            // and changed comes back true.
            boolean changed = addWhitelist(dim, playerId);
            if (changed && showMessages) {
                player.sendMessage(unlockMessage.replace("%dim%", prettyDimensionName(dim)));
            }
        } else if (showMessages) {
            player.sendMessage("§7" + formatRequirementLine(dim, rule, after));
        }
    }

    // ----- Parsing and formatting -----

    private UnlockRule parseEntityRule(String spec) {
        // Accepts "minecraft:zombie" or "minecraft:zombie[count=5]"; returns null for null, blank
        // or non-namespaced ids and for a '[' with no later ']'.
        if (spec == null) {
            return null;
        }

        String s = spec.trim();
        if (s.isEmpty()) {
            return null;
        }

        int lb = s.indexOf('[');
        // The id ends at the first '[', with whitespace before the bracket trimmed away.
        String idPart = (lb < 0) ? s : s.substring(0, lb).trim();
        if (!isValidNamespacedId(idPart)) {
            return null;
        }

        UnlockRule r = new UnlockRule();
        r.type = TriggerType.ENTITY;
        r.id = idPart;

        if (lb < 0) {
            return r;
        }

        // lastIndexOf means text after the final ']' is ignored, so "minecraft:zombie[count=2]x"
        // parses as count 2.
        int rb = s.lastIndexOf(']');
        if (rb < lb) {
            return null;
        }

        String inside = s.substring(lb + 1, rb).trim();
        if (inside.isEmpty()) {
            return r;
        }

        for (String part : inside.split(",")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            // Parts without '=', or with nothing before or after it, are skipped rather than
            // rejected.
            if (eq <= 0 || eq >= t.length() - 1) {
                continue;
            }

            String key = t.substring(0, eq).trim();
            String value = t.substring(eq + 1).trim();

            // Only count matters for entities; other pairs are read and not kept. A non-numeric
            // count rejects the whole spec, and zero or negative counts become 1.
            if ("count".equalsIgnoreCase(key)) {
                try {
                    r.requiredCount = Math.max(1, Integer.parseInt(value));
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }

        return r;
    }

    /**
     * Same grammar as parseEntityRule, except that keys other than count become required block
     * states. Example: "minecraft:wheat[age=7,count=3]" gives id "minecraft:wheat", states {age=7}
     * and requiredCount 3.
     */
    private UnlockRule parseBlockRule(String spec) {
        if (spec == null) {
            return null;
        }

        String s = spec.trim();
        if (s.isEmpty()) {
            return null;
        }

        int lb = s.indexOf('[');
        String idPart = (lb < 0) ? s : s.substring(0, lb).trim();
        if (!isValidNamespacedId(idPart)) {
            return null;
        }

        UnlockRule r = new UnlockRule();
        r.type = TriggerType.BLOCK;
        r.id = idPart;

        if (lb < 0) {
            return r;
        }

        int rb = s.lastIndexOf(']');
        if (rb < lb) {
            return null;
        }

        String inside = s.substring(lb + 1, rb).trim();
        if (inside.isEmpty()) {
            return r;
        }

        for (String p : inside.split(",")) {
            String t = p.trim();
            int eq = t.indexOf('=');
            if (eq <= 0 || eq >= t.length() - 1) {
                continue;
            }

            String key = t.substring(0, eq).trim();
            String value = t.substring(eq + 1).trim();

            if ("count".equalsIgnoreCase(key)) {
                try {
                    r.requiredCount = Math.max(1, Integer.parseInt(value));
                } catch (NumberFormatException ignored) {
                    return null;
                }
            } else {
                // A repeated key keeps its last value.
                r.states.put(key, value);
            }
        }

        return r;
    }

    /**
     * Parses ';'-separated specs all or nothing: one invalid spec returns an empty list, which the
     * command reports as an invalid spec, so no partial set is added. Input with no non-blank spec
     * also yields an empty list.
     */
    private List<UnlockRule> parseBlockRuleList(String spec) {
        List<UnlockRule> out = new ArrayList<>();
        if (spec == null) {
            return out;
        }

        for (String raw : splitSpecs(spec)) {
            UnlockRule r = parseBlockRule(raw);
            if (r == null) {
                return List.of();
            }
            out.add(r);
        }

        return out;
    }

    private List<UnlockRule> parseEntityRuleList(String spec) {
        List<UnlockRule> out = new ArrayList<>();
        if (spec == null) {
            return out;
        }

        for (String raw : splitSpecs(spec)) {
            UnlockRule r = parseEntityRule(raw);
            if (r == null) {
                return List.of();
            }
            out.add(r);
        }

        return out;
    }

    /**
     * Example: "minecraft:wheat[age=7]; ;minecraft:carrots" gives two specs, since blank pieces
     * are dropped after trimming.
     */
    private List<String> splitSpecs(String input) {
        if (input == null) {
            return List.of();
        }

        return Arrays.stream(input.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /**
     * Saved and key form; count 1 is left out, so "entity:minecraft:zombie" parses back to the
     * same rule once loadTriggers strips the prefix.
     */
    private String entityRuleToString(UnlockRule r) {
        if (r.requiredCount <= 1) {
            return "entity:" + r.id;
        }
        return "entity:" + r.id + "[count=" + r.requiredCount + "]";
    }

    /**
     * States are sorted by key and count goes last, so one rule yields one string whatever the map
     * order, which matters because the string is the progress key. Example: states {age=7}, count
     * 3 gives "block:minecraft:wheat[age=7,count=3]".
     */
    private String blockRuleToString(UnlockRule r) {
        List<String> entries = new ArrayList<>();
        if (r.states != null && !r.states.isEmpty()) {
            List<String> keys = new ArrayList<>(r.states.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                entries.add(key + "=" + r.states.get(key));
            }
        }
        if (r.requiredCount > 1) {
            entries.add("count=" + r.requiredCount);
        }
        if (entries.isEmpty()) {
            return "block:" + r.id;
        }
        return "block:" + r.id + "[" + String.join(",", entries) + "]";
    }

    /**
     * Key for the progress maps and one form accepted by trigger remove; changing either ToString
     * format would leave saved progress under keys that no rule produces.
     */
    private String formatRuleKey(UnlockRule r) {
        if (r == null || r.type == null || r.id == null) {
            return "none";
        }
        if (r.type == TriggerType.ENTITY) {
            return entityRuleToString(r);
        }
        if (r.type == TriggerType.BLOCK) {
            return blockRuleToString(r);
        }
        return "none";
    }

    /**
     * Like the key but with a pretty name, for example "block:Wheat[age=7]", and for entities with
     * a space before the bracket, "entity:Zombie [count=5]"; trigger remove accepts this form too.
     */
    private String formatRuleDisplay(UnlockRule r) {
        if (r.type == TriggerType.ENTITY) {
            return (r.requiredCount > 1)
                    ? "entity:" + prettyNameFromId(r.id) + " [count=" + r.requiredCount + "]"
                    : "entity:" + prettyNameFromId(r.id);
        }
        if (r.type == TriggerType.BLOCK) {
            List<String> extras = new ArrayList<>();
            if (r.states != null && !r.states.isEmpty()) {
                List<String> keys = new ArrayList<>(r.states.keySet());
                Collections.sort(keys);
                for (String key : keys) {
                    extras.add(key + "=" + r.states.get(key));
                }
            }
            if (r.requiredCount > 1) {
                extras.add("count=" + r.requiredCount);
            }
            return extras.isEmpty()
                    ? "block:" + prettyNameFromId(r.id)
                    : "block:" + prettyNameFromId(r.id) + "[" + String.join(",", extras) + "]";
        }
        // Reached only for NONE, which formatRuleKey turns into "none".
        return formatRuleKey(r);
    }

    /**
     * Drops the namespace up to the first colon, turns underscores into spaces and capitalises
     * each word: "minecraft:zombie_villager" gives "Zombie Villager". Null or blank gives
     * "Unknown".
     */
    private String prettyNameFromId(String id) {
        if (id == null || id.isBlank()) {
            return "Unknown";
        }

        int sep = id.indexOf(':');
        String path = (sep >= 0) ? id.substring(sep + 1) : id;
        return Arrays.stream(path.replace('_', ' ').split(" "))
                .filter(part -> !part.isBlank())
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Fixed names for the three vanilla dimensions; any other id goes through prettyNameFromId, so
     * "custom:mining_world" gives "Mining World".
     */
    private String prettyDimensionName(String dim) {
        if (dim == null) {
            return "Unknown Dimension";
        }
        if (dim.equals("minecraft:overworld")) {
            return "Overworld";
        }
        if (dim.equals("minecraft:the_nether")) {
            return "Nether";
        }
        if (dim.equals("minecraft:the_end")) {
            return "The End";
        }
        return prettyNameFromId(dim);
    }

    private String formatRequirementLine(String dim, UnlockRule rule, int current) {
        // The shown count is clamped to the requirement. Block states are not part of the name, so
        // two wheat rules with different ages print alike.
        int required = Math.max(1, rule.requiredCount);
        int shown = Math.min(current, required);
        return prettyDimensionName(dim) + " requires " + prettyNameFromId(rule.id) + " (" + shown + "/" + required + ")";
    }

    private boolean isValidNamespacedId(String id) {
        // Lowercase letters, digits, '_', '.' and '-' in the namespace, '/' also allowed in the
        // path, and exactly one colon; "wheat" without a namespace or "Minecraft:Wheat" fail.
        return id != null && id.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    }

    /**
     * Offline players are shown by their UUID string, as only online players are looked up by
     * name.
     */
    private String findPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            return online.getName();
        }

        return uuid.toString();
    }

    private List<String> onlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted()
                .toList();
    }

    private List<String> loadedWorldIds() {
        return Bukkit.getWorlds().stream()
                .map(w -> w.getKey().toString())
                .sorted()
                .toList();
    }

    /**
     * Exact name match among online players, else null, which the whitelist add and remove
     * commands reject.
     */
    private Player getOnlinePlayerExactOrNull(String name) {
        return Bukkit.getPlayerExact(name);
    }

    // ----- Commands -----

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true, so Bukkit never prints the plugin.yml usage text; errors are
        // reported through the messages here instead.
        if (!sender.hasPermission("dimensions.admin")) {
            sender.sendMessage("§cNo permission.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§e/dimensions list");
            sender.sendMessage("§e/dimensions toggle <dimension>");
            sender.sendMessage("§e/dimensions messages <on|off|list|set|clear>");
            sender.sendMessage("§e/dimensions events <on|off>");
            sender.sendMessage("§e/dimensions trigger <list|add|remove> ...");
            sender.sendMessage("§e/dimensions whitelist <add|remove|list|clear> ...");
            sender.sendMessage("§e/dimensions reload");
            sender.sendMessage("§e/dimensions reset");
            return true;
        }

        // Only the subcommand and action words are lowercased; dimension ids keep their case and
        // must match the world key exactly.
        String sub = args[0].toLowerCase(Locale.ROOT);

        if (sub.equals("reload")) {
            reloadAll();
            sender.sendMessage("§aConfig reloaded.");
            return true;
        }

        if (sub.equals("list")) {
            sender.sendMessage("§6--- Loaded Dimensions ---");
            for (World world : Bukkit.getWorlds()) {
                String id = world.getKey().toString();
                sender.sendMessage("§e" + prettyDimensionName(id) + " §8(" + id + ") §7= " + (isDisabled(world) ? "§cDISABLED" : "§aENABLED"));
            }
            return true;
        }

        // Without an id argument this falls through to "Unknown subcommand". Toggling edits only
        // the id list: a world covered by disable-nether or disable-end stays disabled, and any
        // string is accepted, even one naming no loaded world.
        if (sub.equals("toggle") && args.length >= 2) {
            String id = args[1];

            if (disabledDims.contains(id)) {
                disabledDims.remove(id);
            } else {
                disabledDims.add(id);
            }

            saveAll();
            // Read after saving to report the state the toggle left.
            boolean state = disabledDims.contains(id);
            sender.sendMessage("§f" + prettyDimensionName(id) + " §8(" + id + ") §7→ " + (state ? "§cDISABLED" : "§aENABLED"));
            return true;
        }

        if (sub.equals("messages")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /dimensions messages <on|off|list|set|clear>");
                return true;
            }

            String action = args[1].toLowerCase(Locale.ROOT);

            if (action.equals("on")) {
                showMessages = true;
                saveAll();
                sender.sendMessage("§aMessages enabled.");
                return true;
            }

            if (action.equals("off")) {
                showMessages = false;
                saveAll();
                sender.sendMessage("§cMessages disabled.");
                return true;
            }

            if (action.equals("list")) {
                sender.sendMessage("§6--- Dimension Messages ---");
                sender.sendMessage("§7generic §8= §f" + messages.getOrDefault("generic", "§cThis dimension is disabled."));

                // generic is printed first on its own line, so it is filtered out of this sorted
                // list.
                List<String> keys = messages.keySet().stream()
                        .filter(k -> !"generic".equals(k))
                        .sorted()
                        .toList();

                if (keys.isEmpty()) {
                    sender.sendMessage("§8(no custom messages)");
                    return true;
                }

                for (String key : keys) {
                    sender.sendMessage("§e" + prettyDimensionName(key) + " §8(" + key + ") §8= §f" + messages.get(key));
                }
                return true;
            }

            if (action.equals("set") && args.length >= 4) {
                String dim = args[2];
                // Everything after the dimension id is joined with single spaces, so the message
                // may contain spaces.
                String message = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                setMessage(dim, message);
                sender.sendMessage("§aMessage set for " + prettyDimensionName(dim) + " §8(" + dim + ")");
                return true;
            }

            if (action.equals("clear") && args.length >= 3) {
                String dim = args[2];
                // Clearing "generic" or a vanilla id only lasts until reload, since loadMessages
                // restores the built-in text for those keys.
                setMessage(dim, null);
                sender.sendMessage("§aCustom message removed for " + prettyDimensionName(dim) + " §8(" + dim + ")");
                return true;
            }

            sender.sendMessage("§cUsage: /dimensions messages <on|off|list|set|clear>");
            return true;
        }

        if (sub.equals("events")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /dimensions events <on|off>");
                return true;
            }

            String action = args[1].toLowerCase(Locale.ROOT);
            if (action.equals("on")) {
                enableEventUnlocks = true;
                saveAll();
                sender.sendMessage("§aEvent unlocks enabled.");
                return true;
            }

            if (action.equals("off")) {
                enableEventUnlocks = false;
                saveAll();
                sender.sendMessage("§cEvent unlocks disabled.");
                return true;
            }

            sender.sendMessage("§cUsage: /dimensions events <on|off>");
            return true;
        }

        if (sub.equals("trigger")) {
            // Every trigger action needs at least a dimension id, so fewer than three args shows
            // usage.
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /dimensions trigger <list|add|remove> ...");
                return true;
            }

            String action = args[1].toLowerCase(Locale.ROOT);

            if (action.equals("list")) {
                String dim = args[2];
                List<UnlockRule> rules = unlockRules.get(dim);
                if (rules == null || rules.isEmpty()) {
                    sender.sendMessage("§eNo triggers for " + prettyDimensionName(dim) + " §8(" + dim + ")");
                    return true;
                }

                // An unrecognised fourth word leaves the filter null, which lists all rules.
                TriggerType filterType = null;
                if (args.length >= 4) {
                    if (args[3].equalsIgnoreCase("block")) {
                        filterType = TriggerType.BLOCK;
                    } else if (args[3].equalsIgnoreCase("entity")) {
                        filterType = TriggerType.ENTITY;
                    }
                }

                TriggerType finalFilterType = filterType;
                List<UnlockRule> filtered = rules.stream()
                        .filter(r -> finalFilterType == null || r.type == finalFilterType)
                        .toList();

                if (filtered.isEmpty()) {
                    sender.sendMessage("§eNo matching triggers for " + prettyDimensionName(dim) + " §8(" + dim + ")");
                    return true;
                }

                sender.sendMessage("§6Triggers for " + prettyDimensionName(dim) + " §8(" + dim + ")§6:");
                for (UnlockRule r : filtered) {
                    sender.sendMessage("§7" + formatRuleDisplay(r));
                }
                return true;
            }

            if (action.equals("add")) {
                if (args.length < 5) {
                    sender.sendMessage("§cUsage: /dimensions trigger add <dimension> <block|entity> <spec>");
                    return true;
                }

                String dim = args[2];
                String type = args[3].toLowerCase(Locale.ROOT);
                // Spec words are joined with spaces and only then split on ';'.
                String spec = String.join(" ", Arrays.copyOfRange(args, 4, args.length));

                if (type.equals("block")) {
                    // Specs here must be bare ids; a "block:" prefix fails isValidNamespacedId.
                    List<UnlockRule> parsed = parseBlockRuleList(spec);
                    if (parsed.isEmpty()) {
                        sender.sendMessage("§cInvalid block spec.");
                        return true;
                    }

                    // Appended as given; a rule equal to one already present formats to the same
                    // key and so shares its progress counter.
                    unlockRules.computeIfAbsent(dim, k -> new ArrayList<>()).addAll(parsed);
                    saveAll();
                    sender.sendMessage("§aAdded " + parsed.size() + " block trigger(s) to " + prettyDimensionName(dim) + " §8(" + dim + ")");
                    for (UnlockRule r : parsed) {
                        sender.sendMessage("§7- " + formatRuleDisplay(r));
                    }
                    return true;
                }

                if (type.equals("entity")) {
                    List<UnlockRule> parsed = parseEntityRuleList(spec);
                    if (parsed.isEmpty()) {
                        sender.sendMessage("§cInvalid entity spec.");
                        return true;
                    }

                    unlockRules.computeIfAbsent(dim, k -> new ArrayList<>()).addAll(parsed);
                    saveAll();
                    sender.sendMessage("§aAdded " + parsed.size() + " entity trigger(s) to " + prettyDimensionName(dim) + " §8(" + dim + ")");
                    for (UnlockRule r : parsed) {
                        sender.sendMessage("§7- " + formatRuleDisplay(r));
                    }
                    return true;
                }

                sender.sendMessage("§cUsage: /dimensions trigger add <dimension> <block|entity> <spec>");
                return true;
            }

            if (action.equals("remove")) {
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /dimensions trigger remove <dimension> <trigger>");
                    return true;
                }

                String dim = args[2];
                // Compared with both the display and key forms of each rule, and the first match
                // is removed. Progress stored under its key stays in the file.
                String target = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();
                List<UnlockRule> rules = unlockRules.get(dim);
                if (rules == null || rules.isEmpty()) {
                    sender.sendMessage("§cNo triggers for this dimension.");
                    return true;
                }

                int idx = -1;
                for (int i = 0; i < rules.size(); i++) {
                    if (formatRuleDisplay(rules.get(i)).equals(target) || formatRuleKey(rules.get(i)).equals(target)) {
                        idx = i;
                        break;
                    }
                }

                if (idx < 0) {
                    sender.sendMessage("§cTrigger not found.");
                    return true;
                }

                UnlockRule removed = rules.remove(idx);
                // Removing the last rule drops the dimension, leaving no event path to unlock it;
                // players already whitelisted keep access.
                if (rules.isEmpty()) {
                    unlockRules.remove(dim);
                }
                saveAll();
                sender.sendMessage("§aRemoved trigger from " + prettyDimensionName(dim) + " §8(" + dim + ") §7= §f" + formatRuleDisplay(removed));
                return true;
            }

            sender.sendMessage("§cUsage: /dimensions trigger <list|add|remove> ...");
            return true;
        }

        if (sub.equals("whitelist")) {
            if (args.length < 3) {
                sender.sendMessage("§cUsage: /dimensions whitelist <add|remove|list|clear> ...");
                return true;
            }

            String action = args[1].toLowerCase(Locale.ROOT);
            // args[2] is the dimension for all four actions, so it is read before the action is
            // checked.
            String dim = args[2];

            if (action.equals("add")) {
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /dimensions whitelist add <dimension> <player>");
                    return true;
                }

                Player target = getOnlinePlayerExactOrNull(args[3]);
                if (target == null) {
                    sender.sendMessage("§cPlayer must be online.");
                    return true;
                }

                // addWhitelist also clears the player's progress for this dimension.
                boolean changed = addWhitelist(dim, target.getUniqueId());
                sender.sendMessage(changed
                        ? "§aWhitelisted: " + target.getName() + " -> " + prettyDimensionName(dim) + " §8(" + dim + ")"
                        : "§eAlready whitelisted: " + target.getName() + " -> " + prettyDimensionName(dim) + " §8(" + dim + ")"
                );
                return true;
            }

            if (action.equals("remove")) {
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: /dimensions whitelist remove <dimension> <player>");
                    return true;
                }

                Player target = getOnlinePlayerExactOrNull(args[3]);
                if (target == null) {
                    sender.sendMessage("§cPlayer must be online.");
                    return true;
                }

                boolean changed = removeWhitelist(dim, target.getUniqueId());
                sender.sendMessage(changed
                        ? "§aRemoved from whitelist: " + target.getName() + " -> " + prettyDimensionName(dim) + " §8(" + dim + ")"
                        : "§ePlayer was not whitelisted: " + target.getName() + " -> " + prettyDimensionName(dim) + " §8(" + dim + ")"
                );
                return true;
            }

            if (action.equals("list")) {
                Set<UUID> wl = whitelist.get(dim);
                if (wl == null || wl.isEmpty()) {
                    sender.sendMessage("§eWhitelist is empty for " + prettyDimensionName(dim) + " §8(" + dim + ")");
                    return true;
                }

                sender.sendMessage("§6Whitelist for " + prettyDimensionName(dim) + " §8(" + dim + ")§6:");
                // Ordered by UUID string, not by name.
                wl.stream()
                        .sorted(Comparator.comparing(UUID::toString))
                        .forEach(uuid -> sender.sendMessage("§7" + findPlayerName(uuid) + " §8(" + uuid + ")"));
                return true;
            }

            if (action.equals("clear")) {
                clearWhitelist(dim);
                sender.sendMessage("§aWhitelist cleared for " + prettyDimensionName(dim) + " §8(" + dim + ")");
                return true;
            }

            sender.sendMessage("§cUsage: /dimensions whitelist <add|remove|list|clear> ...");
            return true;
        }

        if (sub.equals("reset")) {
            // Wipes triggers, whitelists and progress as well as settings, and saves at once.
            resetAll();
            sender.sendMessage("§aAll settings reset to default.");
            return true;
        }

        sender.sendMessage("§cUnknown subcommand.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A sender without permission gets no suggestions, matching onCommand's refusal.
        if (!sender.hasPermission("dimensions.admin")) {
            return List.of();
        }

        if (args.length == 1) {
            return partial(args[0], List.of("list", "toggle", "messages", "events", "trigger", "whitelist", "reload", "reset"));
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("messages")) {
                return partial(args[1], List.of("on", "off", "list", "set", "clear"));
            }
            if (args[0].equalsIgnoreCase("events")) {
                return partial(args[1], List.of("on", "off"));
            }
            if (args[0].equalsIgnoreCase("trigger")) {
                return partial(args[1], List.of("list", "add", "remove"));
            }
            if (args[0].equalsIgnoreCase("whitelist")) {
                return partial(args[1], List.of("add", "remove", "list", "clear"));
            }
            if (args[0].equalsIgnoreCase("toggle")) {
                // Suggests loaded worlds only, though toggle accepts any id.
                return partial(args[1], loadedWorldIds());
            }
        }

        if (args.length == 3) {
            if (args[0].equalsIgnoreCase("messages") && args[1].equalsIgnoreCase("set")) {
                return partial(args[2], loadedWorldIds());
            }
            if (args[0].equalsIgnoreCase("messages") && args[1].equalsIgnoreCase("clear")) {
                // Offers only ids that currently have a message, without generic.
                return partial(args[2], messages.keySet().stream()
                        .filter(k -> !"generic".equals(k))
                        .sorted()
                        .toList());
            }
            // Dimension ids come from loaded worlds, not from ids that already have triggers or
            // whitelist entries.
            if (args[0].equalsIgnoreCase("trigger")) {
                return partial(args[2], loadedWorldIds());
            }
            if (args[0].equalsIgnoreCase("whitelist")) {
                return partial(args[2], loadedWorldIds());
            }
        }

        if (args.length == 4) {
            if (args[0].equalsIgnoreCase("trigger") && args[1].equalsIgnoreCase("list")) {
                return partial(args[3], List.of("block", "entity"));
            }
            if (args[0].equalsIgnoreCase("trigger") && args[1].equalsIgnoreCase("add")) {
                return partial(args[3], List.of("block", "entity"));
            }
            if (args[0].equalsIgnoreCase("whitelist") && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
                return partial(args[3], onlinePlayerNames());
            }
        }

        return List.of();
    }

    private List<String> partial(String token, List<String> options) {
        // Case-insensitive prefix filter, sorted; an empty token matches every option, and "wh"
        // among the first-level words gives only "whitelist".
        String lower = token.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted()
                .toList();
    }
}
