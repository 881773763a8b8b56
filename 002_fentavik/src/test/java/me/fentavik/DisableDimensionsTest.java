/*
 * Exercises a DisableDimensions plugin driven by /dimensions, which toggles dimension keys, sets
 * per-dimension messages, keeps whitelists of player UUIDs, and unlocks a dimension for a player
 * once that player has met all of its block or entity triggers. Each test starts a StandInServer
 * on a fresh temporary folder, joins Steve, records his UUID, and then sends console lines through
 * run and checks the replies. Persistence is checked through config.yml: config parses it with
 * Bukkit's YamlConfiguration for structured reads, and editConfig rewrites its text before a
 * "dimensions reload". startServer can be called again within a test, so only what was saved to
 * the folder survives into the new server.
 */
package me.fentavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** 002 enabled from its own plugin.yml in the stand-in server and driven by console lines. */
class DisableDimensionsTest {

    @TempDir
    Path dir;

    private StandInServer server;
    private List<String> enableLog;
    /**
     * Steve's UUID as a string, the form in which the saved whitelist stores players.
     */
    private String steve;

    @BeforeEach
    void start() throws Exception {
        startServer();
    }

    /**
     * This is kept apart from start so that a test can call it a second time; the temporary folder
     * and its config stay, so the new server loads what the first one saved.
     */
    private void startServer() throws Exception {
        server = new StandInServer(dir.toFile());
        enableLog = server.load(getClass().getClassLoader());
        run("join Steve");
        // The lookup by name relies on the join line having added Steve to the server's player
        // map.
        steve = server.getPlayers().get("Steve").getUniqueId().toString();
    }

    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    private Path configFile() {
        return dir.resolve("plugins/DisableDimensions/config.yml");
    }

    /**
     * The file is parsed afresh on each call, so every read reflects the latest save rather than a
     * cached copy.
     */
    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(configFile().toFile());
    }

    /**
     * The test fails at once if the expected text is absent, instead of silently leaving the file
     * unchanged when the bundled wording differs; String.replace changes every occurrence.
     */
    private void editConfig(String from, String to) throws Exception {
        String text = Files.readString(configFile());
        assertTrue(text.contains(from));
        Files.writeString(configFile(), text.replace(from, to));
    }

    @Test
    void enableWritesTheBundledConfigAndRegistersTheCommand() throws Exception {
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(configFile()));
        }
        // The exact log line the plugin writes when it is enabled.
        assertTrue(enableLog.contains("[DisableDimensions] DisableDimensions plugin enabled."));
        // The nether starts enabled under the bundled config, and the list reports it under its
        // display name and key.
        assertTrue(run("dimensions list").contains("§eNether §8(minecraft:the_nether) §7= §aENABLED"));
        // Only subcommands that start with the typed prefix "re" are offered.
        assertEquals(List.of("Completions: [reload, reset]"), run("tab dimensions re"));
    }

    @Test
    void teleportsIntoDisabledDimensionsAreRefusedUnlessWhitelisted() throws Exception {
        // toggle flips a key's listed state, and since the end starts enabled, one toggle disables
        // it.
        run("dimensions toggle minecraft:the_end");
        assertEquals(List.of("[Steve] §cThe End is disabled on this server.", "PlayerTeleportEvent cancelled",
                "Steve is in minecraft:overworld"), run("tp Steve minecraft:the_end"));

        // A NETHER world is disabled by the flag whatever its id, with the generic message.
        editConfig("disable-nether: false", "disable-nether: true");
        // The order matters: reload applies the nether flag first, and the generic message then
        // names the world as "Deep Caves", built from the part of the key after the colon with
        // underscores turned into spaces and words capitalised.
        run("dimensions reload", "world myplugin:deep_caves NETHER", "dimensions messages set generic %dim% is closed");
        assertTrue(run("tp Steve myplugin:deep_caves").contains("[Steve] Deep Caves is closed"));

        // A whitelisted player passes even though the NETHER flag disables the world.
        run("dimensions whitelist add myplugin:deep_caves Steve");
        assertTrue(run("tp Steve myplugin:deep_caves").contains("Steve is in myplugin:deep_caves"));

        // With messages off the end stays blocked but sends no chat line, and Steve remains in
        // deep_caves from the previous teleport.
        run("dimensions messages off");
        assertEquals(List.of("PlayerTeleportEvent cancelled", "Steve is in myplugin:deep_caves"),
                run("tp Steve minecraft:the_end"));
    }

    @Test
    void triggersAdvanceProgressAndUnlockEveryDimensionThatHasThem() {
        // The nether is disabled and needs two wheat at age=7 plus one zombie, while the end needs
        // one wheat at age=7; count=2 is the required amount, not a block state.
        run("dimensions toggle minecraft:the_nether",
                "dimensions trigger add minecraft:the_nether block minecraft:wheat[age=7,count=2]",
                "dimensions trigger add minecraft:the_nether entity minecraft:zombie",
                "dimensions trigger add minecraft:the_end block minecraft:wheat[age=7]");

        // Wheat at age=3 matches no trigger, so the break yields no progress line.
        assertEquals(List.of("BlockBreakEvent not cancelled"), run("break Steve minecraft:wheat[age=3]"));
        // One break counts toward every dimension with a matching trigger: the nether reaches 1 of
        // 2, and the end, needing only one, is unlocked.
        List<String> out = run("break Steve minecraft:wheat[age=7]");
        assertTrue(out.contains("[Steve] §7Nether requires Wheat (1/2)"));
        assertTrue(out.contains("[Steve] §aYou unlocked access to The End!"));
        // A click counts toward block triggers just as a break does, bringing the nether's wheat
        // to 2 of 2.
        assertTrue(run("click Steve minecraft:wheat[age=7]").contains("[Steve] §7Nether requires Wheat (2/2)"));
        // A skeleton matches no trigger, so only the kill itself is reported.
        assertEquals(List.of("Steve killed minecraft:skeleton"), run("kill Steve minecraft:skeleton"));
        // The zombie meets the nether's last trigger, and the unlock message comes before the kill
        // line.
        assertEquals(List.of("[Steve] §aYou unlocked access to Nether!", "Steve killed minecraft:zombie"),
                run("kill Steve minecraft:zombie"));
        assertTrue(run("tp Steve minecraft:the_nether").contains("Steve is in minecraft:the_nether"));
        // Unlocking adds the UUID to the dimension's saved whitelist and removes its progress
        // section.
        assertEquals(List.of(steve), config().getStringList("whitelist.minecraft:the_nether.players"));
        assertNull(config().getConfigurationSection("progress.minecraft:the_nether"));

        // A state matches only its whole value.
        run("dimensions trigger add minecraft:overworld block minecraft:redstone_wire[power=1]");
        // power=12 does not match power=1 even though it starts with "1", while the extra
        // east=none property does not prevent a match.
        assertEquals(List.of("PlayerInteractEvent not cancelled"), run("click Steve minecraft:redstone_wire[east=none,power=12]"));
        // Meeting the trigger reports an unlock even for the overworld, which was never disabled.
        assertEquals(List.of("[Steve] §aYou unlocked access to Overworld!", "PlayerInteractEvent not cancelled"),
                run("click Steve minecraft:redstone_wire[east=none,power=1]"));

        // With event unlocks off, a matching break records nothing, and the setting is saved as
        // enable-event-unlocks: false.
        run("dimensions events off", "dimensions trigger add minecraft:overworld block minecraft:stone");
        assertEquals(List.of("BlockBreakEvent not cancelled"), run("break Steve minecraft:stone"));
        // The default passed is the opposite of the expected value, so a missing key would fail
        // the assertion.
        assertFalse(config().getBoolean("enable-event-unlocks", true));
    }

    @Test
    void listToggleMessagesAndEventsAreSavedAtOnce() {
        // The toggle reply uses the arrow form, and the list in the file changes immediately.
        assertEquals(List.of("§fNether §8(minecraft:the_nether) §7→ §cDISABLED"), run("dimensions toggle minecraft:the_nether"));
        assertEquals(List.of("minecraft:the_nether"), config().getStringList("disabled-dimensions"));
        assertTrue(run("dimensions list").contains("§eNether §8(minecraft:the_nether) §7= §cDISABLED"));
        run("dimensions toggle minecraft:the_nether");
        assertEquals(List.of(), config().getStringList("disabled-dimensions"));

        // The message is stored raw, with %dim% left unreplaced for use when it is sent.
        assertEquals(List.of("§aMessage set for The End §8(minecraft:the_end)"),
                run("dimensions messages set minecraft:the_end Gone for %dim%"));
        assertEquals("Gone for %dim%", config().getString("messages.minecraft:the_end"));
        assertTrue(run("dimensions messages list").contains("§eThe End §8(minecraft:the_end) §8= §fGone for %dim%"));
        // clear deletes the key rather than storing an empty string.
        run("dimensions messages clear minecraft:the_end");
        assertNull(config().getString("messages.minecraft:the_end"));

        run("dimensions messages off", "dimensions events off");
        // Each default is the opposite of the expected value, so these reads fail if the key is
        // absent.
        assertFalse(config().getBoolean("show-messages", true));
        run("dimensions messages on", "dimensions events on");
        assertTrue(config().getBoolean("show-messages", false));
        assertTrue(config().getBoolean("enable-event-unlocks", false));
    }

    @Test
    void triggersAreAddedListedAndRemovedByEitherForm() {
        // "; " separates several specs in one add; each is echoed in display form, with a titled
        // name such as Wheat and its properties in brackets.
        assertEquals(List.of("§aAdded 2 block trigger(s) to The End §8(minecraft:the_end)", "§7- block:Wheat[age=7]",
                        "§7- block:Stone[count=3]"),
                run("dimensions trigger add minecraft:the_end block minecraft:wheat[age=7]; minecraft:stone[count=3]"));
        run("dimensions trigger add minecraft:the_end entity minecraft:zombie[count=3]");
        // The saved list holds the full lowercase key with a "block:" prefix, and stone comes
        // before wheat although wheat was added first, so the stored order is not the order of
        // adding.
        assertEquals(List.of("block:minecraft:stone[count=3]", "block:minecraft:wheat[age=7]"),
                config().getStringList("triggers.minecraft:the_end.block"));

        // Listing can be filtered by type, and entity specs show a space before the bracket,
        // unlike block specs.
        assertEquals(List.of("§6Triggers for The End §8(minecraft:the_end)§6:", "§7entity:Zombie [count=3]"),
                run("dimensions trigger list minecraft:the_end entity"));

        // remove accepts either the display form (block:Wheat[age=7]) or the stored form
        // (entity:minecraft:zombie[count=3]).
        run("dimensions trigger remove minecraft:the_end block:Wheat[age=7]",
                "dimensions trigger remove minecraft:the_end entity:minecraft:zombie[count=3]");
        assertEquals(List.of("§6Triggers for The End §8(minecraft:the_end)§6:", "§7block:Stone[count=3]"),
                run("dimensions trigger list minecraft:the_end"));
        // Once its last trigger is removed, the entity list reads back empty.
        assertEquals(List.of(), config().getStringList("triggers.minecraft:the_end.entity"));
    }

    @Test
    void whitelistAndResetAreSavedAtOnce() {
        // Whitelists work for any world key, here a custom world disabled by toggle.
        run("world myplugin:caves NORMAL", "dimensions toggle myplugin:caves");
        assertEquals(List.of("§aWhitelisted: Steve -> Caves §8(myplugin:caves)"),
                run("dimensions whitelist add myplugin:caves Steve"));
        // A duplicate add is reported and not stored twice.
        assertEquals(List.of("§eAlready whitelisted: Steve -> Caves §8(myplugin:caves)"),
                run("dimensions whitelist add myplugin:caves Steve"));
        // Each whitelist entry is listed with the player's name and UUID.
        assertEquals(List.of("§6Whitelist for Caves §8(myplugin:caves)§6:", "§7Steve §8(" + steve + ")"),
                run("dimensions whitelist list myplugin:caves"));
        assertEquals(List.of(steve), config().getStringList("whitelist.myplugin:caves.players"));

        run("dimensions whitelist remove myplugin:caves Steve");
        // Removing the last player removes the dimension's whole whitelist section.
        assertNull(config().getConfigurationSection("whitelist.myplugin:caves"));
        run("dimensions whitelist add myplugin:caves Steve", "dimensions whitelist clear myplugin:caves");
        // clear empties the whitelist, so the disabled world refuses Steve again.
        assertTrue(run("tp Steve myplugin:caves").contains("PlayerTeleportEvent cancelled"));

        run("dimensions trigger add myplugin:caves block minecraft:stone", "dimensions messages set generic Nope");
        // reset empties the disabled list, drops all triggers and restores the default generic
        // message.
        assertEquals(List.of("§aAll settings reset to default."), run("dimensions reset"));
        YamlConfiguration config = config();
        assertEquals(List.of(), config.getStringList("disabled-dimensions"));
        assertNull(config.getConfigurationSection("triggers"));
        assertEquals("§cThis dimension is disabled.", config.getString("messages.generic"));
    }

    @Test
    void tabCompletesEachArgumentPosition() {
        // First-argument completions are filtered by the prefix "t".
        assertEquals(List.of("Completions: [toggle, trigger]"), run("tab dimensions t"));
        // A trailing space means the current argument is empty, so every option is offered.
        assertEquals(List.of("Completions: [clear, list, off, on, set]"), run("tab dimensions messages "));
        // Dimension keys are filtered by prefix, so minecraft:overworld is left out.
        assertEquals(List.of("Completions: [minecraft:the_end, minecraft:the_nether]"),
                run("tab dimensions toggle minecraft:the_"));
        // myplugin:caves is never created as a world, yet it is offered after a message is set for
        // it, so completions also draw on keys that have messages.
        run("dimensions messages set myplugin:caves Closed");
        assertEquals(List.of("Completions: [minecraft:the_end, minecraft:the_nether, myplugin:caves]"),
                run("tab dimensions messages clear "));
        // Completions for whitelist add are world keys.
        assertEquals(List.of("Completions: [minecraft:overworld]"), run("tab dimensions whitelist add minecraft:o"));
        assertEquals(List.of("Completions: [block, entity]"), run("tab dimensions trigger add minecraft:the_end "));
        // Player names match regardless of case, so "s" completes to Steve.
        assertEquals(List.of("Completions: [Steve]"), run("tab dimensions whitelist remove minecraft:the_end s"));
        // Nothing is offered past the last argument.
        assertEquals(List.of("Completions: []"), run("tab dimensions whitelist remove minecraft:the_end Steve "));
    }

    @Test
    void everythingSavedComesBackAfterReloadAndRestart() throws Exception {
        // Sets up a disabled nether with its own message, triggers of three wheat plus a zombie,
        // Steve on the end whitelist, and one wheat break, so progress stands at 1 of 3.
        run("dimensions toggle minecraft:the_nether", "dimensions messages set minecraft:the_nether Shut",
                "dimensions trigger add minecraft:the_nether block minecraft:wheat[age=7,count=3]",
                "dimensions trigger add minecraft:the_nether entity minecraft:zombie",
                "dimensions whitelist add minecraft:the_end Steve", "break Steve minecraft:wheat[age=7]");
        List<String> triggers = List.of("§6Triggers for Nether §8(minecraft:the_nether)§6:",
                "§7block:Wheat[age=7,count=3]", "§7entity:Zombie");

        // After a reload both the triggers and the progress remain, so the next break reports 2 of
        // 3.
        run("dimensions reload");
        assertEquals(triggers, run("dimensions trigger list minecraft:the_nether"));
        assertTrue(run("break Steve minecraft:wheat[age=7]").contains("[Steve] §7Nether requires Wheat (2/3)"));

        // This is a new server over the same folder, so everything checked below must have come
        // from the file.
        startServer();
        assertEquals(triggers, run("dimensions trigger list minecraft:the_nether"));
        assertTrue(run("dimensions whitelist list minecraft:the_end").contains("§7Steve §8(" + steve + ")"));
        assertTrue(run("tp Steve minecraft:the_nether").contains("[Steve] Shut"));
        // Progress survived the restart, and the zombie then meets the last trigger.
        assertTrue(run("break Steve minecraft:wheat[age=7]").contains("[Steve] §7Nether requires Wheat (3/3)"));
        assertTrue(run("kill Steve minecraft:zombie").contains("[Steve] §aYou unlocked access to Nether!"));
    }

    @Test
    void errorsAnswerWithTheirOwnLine() {
        // A non-op is refused before any argument is looked at.
        assertEquals(List.of("[Steve] §cNo permission."), run("as Steve dimensions list"));
        // A non-op also gets no completions.
        assertEquals(List.of("Completions: []"), run("as Steve tab dimensions "));
        assertEquals(List.of("§cUsage: /dimensions messages <on|off|list|set|clear>"), run("dimensions messages"));
        assertEquals(List.of("§cUsage: /dimensions trigger add <dimension> <block|entity> <spec>"),
                run("dimensions trigger add minecraft:the_end block"));
        // A spec with an upper-case namespace is rejected as invalid.
        assertEquals(List.of("§cInvalid block spec."), run("dimensions trigger add minecraft:the_end block Minecraft:Stone"));
        // A count that is not a number makes the entity spec invalid.
        assertEquals(List.of("§cInvalid entity spec."),
                run("dimensions trigger add minecraft:the_end entity minecraft:zombie[count=many]"));
        run("dimensions trigger add minecraft:the_end block minecraft:stone");
        // Removing a trigger that was never added is reported; only stone exists.
        assertEquals(List.of("§cTrigger not found."), run("dimensions trigger remove minecraft:the_end block:Dirt"));
        // Alex never joined, so he cannot be whitelisted.
        assertEquals(List.of("§cPlayer must be online."), run("dimensions whitelist add minecraft:the_end Alex"));
        // toggle without a key falls through to the unknown-subcommand reply rather than a usage
        // line.
        assertEquals(List.of("§cUnknown subcommand."), run("dimensions toggle"));
    }

    @Test
    void specsKeepTheirRulesAndOneBadSpecRejectsTheList() {
        // A count below 1 becomes 1, malformed pairs are skipped, and text after the last ']' is ignored.
        assertTrue(run("dimensions trigger add minecraft:the_end block minecraft:wheat[count=0, age=, =7, age=7]x")
                .contains("§7- block:Wheat[age=7]"));
        // An unclosed bracket in the second spec rejects the whole line, so the valid stone spec
        // is not added either.
        assertEquals(List.of("§cInvalid block spec."),
                run("dimensions trigger add minecraft:the_end block minecraft:stone; minecraft:dirt[age=1"));
        // Only the wheat trigger from the first add was saved.
        assertEquals(List.of("block:minecraft:wheat[age=7]"), config().getStringList("triggers.minecraft:the_end.block"));
    }

    @Test
    void handEditedFileKeepsOnlyValidProgressAndWhitelistEntries() throws Exception {
        // By hand, the end gets a single trigger needing three stone.
        editConfig("triggers: {}", "triggers:\n  minecraft:the_end:\n    block:\n    - block:minecraft:stone[count=3]");
        // Of the progress entries in spec->count form, only the first is well formed; the others
        // lack a spec or an arrow, have a zero count or have a non-numeric count, and the reload
        // must not fail on them.
        editConfig("progress: {}", "progress:\n  minecraft:the_end:\n    " + steve + ":\n      entries:\n"
                + "      - block:minecraft:stone[count=3]->2\n      - ->4\n      - block:minecraft:dirt->0\n"
                + "      - junk\n      - block:minecraft:dirt->x");
        // A whitelist entry that is not a UUID is skipped when the file is loaded.
        editConfig("whitelist: {}", "whitelist:\n  minecraft:the_nether:\n    players:\n    - not-a-uuid");
        run("dimensions reload");

        assertEquals(List.of("§eWhitelist is empty for Nether §8(minecraft:the_nether)"),
                run("dimensions whitelist list minecraft:the_nether"));
        // The kept count of 2 plus this break reaches 3 and unlocks the end.
        assertTrue(run("break Steve minecraft:stone").contains("[Steve] §aYou unlocked access to The End!"));
    }

    @Test
    void aBlankDimensionMessageFallsBackToTheGenericOne() throws Exception {
        // The end's message is set to a single space.
        editConfig("minecraft:the_end: \"§cThe End is disabled on this server.\"", "minecraft:the_end: ' '");
        run("dimensions reload", "dimensions toggle minecraft:the_end");

        // A blank dimension message falls back to the generic one.
        assertTrue(run("tp Steve minecraft:the_end").contains("[Steve] §cThis dimension is disabled."));
    }

    @Test
    void toggleReportsTheListWhileTheFlagKeepsTheWorldDisabled() throws Exception {
        // With disable-nether true, the first toggle also puts the nether on the list.
        editConfig("disable-nether: false", "disable-nether: true");
        run("dimensions reload", "dimensions toggle minecraft:the_nether");

        // The second toggle takes it off the list and reports ENABLED.
        assertEquals(List.of("§fNether §8(minecraft:the_nether) §7→ §aENABLED"), run("dimensions toggle minecraft:the_nether"));
        // The list still shows DISABLED, because the flag alone keeps the world blocked.
        assertTrue(run("dimensions list").contains("§eNether §8(minecraft:the_nether) §7= §cDISABLED"));
    }
}
