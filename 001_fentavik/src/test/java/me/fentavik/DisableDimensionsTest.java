/*
 * Exercises the DisableDimensions plugin end to end. Each test builds a fresh StandInServer on a
 * JUnit temporary folder, loads the plugin through the test class loader, joins a player named
 * Steve, and then feeds console lines through run, asserting on the reply lines. The plugin's
 * config.yml in that folder is the shared state: commands write it, tests edit it as text, and a
 * reload makes the plugin read it again. Where assertEquals compares whole reply lists, the order
 * of the server's lines matters, for example the message to the player before the cancelled event.
 */
package me.fentavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** 001 enabled from its own plugin.yml in the stand-in server and driven by console lines. */
class DisableDimensionsTest {

    /**
     * JUnit gives each test method its own empty folder, so every test starts with no config and
     * the plugin writes its bundled default on enable.
     */
    @TempDir
    Path dir;

    private StandInServer server;
    private List<String> enableLog;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir.toFile());
        // The enable output is captured before anyone joins, so it holds only what the plugin
        // logged while starting.
        enableLog = server.load(getClass().getClassLoader());
        // Every test assumes that Steve is online and starts in minecraft:overworld, as the "Steve
        // is in minecraft:overworld" replies show.
        run("join Steve");
    }

    /**
     * The replies of all lines are concatenated in order into one list, so a multi-line call
     * returns them flattened; tests that only set things up ignore the result.
     */
    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    /**
     * The file is read as raw text here, so assertions depend on the exact YAML layout the plugin
     * saves.
     */
    private Path config() {
        return dir.resolve("plugins/DisableDimensions/config.yml");
    }

    @Test
    void enableWritesTheBundledConfigAndLogsTheDisabledDimensions() throws Exception {
        // Comparing the resource's bytes, read as a string, with the file's text shows that the
        // first enable copies the bundled config unchanged.
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(config()));
        }
        // The empty list shows that the bundled config lists no custom dimension.
        assertTrue(enableLog.contains("[DisableDimensions] [DisableDimensions] Loaded. Disabled custom dimensions: []"));
    }

    @Test
    void portalIntoADisabledDimensionIsCancelledWithTheMessageOfItsEnvironment() {
        // Creates a NORMAL-environment world with a custom key and disables it, so the three
        // portals below cover the nether, the end and a custom key.
        run("world myplugin:caves NORMAL", "dimensiontoggle myplugin:caves off");

        // Nether and end are refused without any toggle, so the default config disables both; the
        // player gets the message first and stays in the overworld.
        assertEquals(List.of("[Steve] §cNether is disabled.", "PlayerPortalEvent cancelled", "Steve is in minecraft:overworld"),
                run("portal Steve minecraft:the_nether"));
        assertTrue(run("portal Steve minecraft:the_end").contains("[Steve] §cThe End is disabled."));
        // A custom world with no message of its own gets the generic text.
        assertTrue(run("portal Steve myplugin:caves").contains("[Steve] §cThis dimension is disabled."));

        // "nether" is the short name for the vanilla nether flag, and turning it on lets the same
        // portal through.
        run("dimensiontoggle nether on");
        assertEquals(List.of("PlayerPortalEvent not cancelled", "Steve is in minecraft:the_nether"),
                run("portal Steve minecraft:the_nether"));
    }

    @Test
    void teleportIntoADisabledDimensionIsCancelled() {
        // Teleports are checked the same way as portals, and the end is blocked by default.
        assertEquals(List.of("[Steve] §cThe End is disabled.", "PlayerTeleportEvent cancelled", "Steve is in minecraft:overworld"),
                run("tp Steve minecraft:the_end"));
        run("dimensiontoggle end on");
        assertTrue(run("tp Steve minecraft:the_end").contains("Steve is in minecraft:the_end"));
    }

    @Test
    void toggleSavesTheChangeAndLowercasesAWorldKey() throws Exception {
        run("world myplugin:caves NORMAL");

        // The key is given in mixed case but reported and stored in lowercase.
        assertEquals(List.of("§aUpdated: §emyplugin:caves§a is now §cDISABLED"), run("dimensiontoggle MyPlugin:Caves off"));
        // The change is saved at once, written as a YAML block list.
        assertTrue(Files.readString(config()).contains("disabled-dimensions:\n- myplugin:caves"));
        assertTrue(run("tp Steve myplugin:caves").contains("PlayerTeleportEvent cancelled"));

        // Any second argument but "off" lifts the block.
        assertEquals(List.of("§aUpdated: §enether§a is now §aENABLED"), run("dimensiontoggle nether maybe"));
        // The short name nether is saved as the disable-nether flag.
        assertTrue(Files.readString(config()).contains("disable-nether: false"));
        assertTrue(run("tp Steve minecraft:the_nether").contains("Steve is in minecraft:the_nether"));

        run("dimensiontoggle myplugin:caves on");
        // Removing the last entry leaves an empty flow list rather than dropping the key.
        assertTrue(Files.readString(config()).contains("disabled-dimensions: []"));
        assertTrue(run("tp Steve myplugin:caves").contains("Steve is in myplugin:caves"));
    }

    @Test
    void reloadAppliesHandEditsIncludingARemovedEntry() throws Exception {
        run("world myplugin:caves NORMAL", "dimensiontoggle myplugin:caves off");
        // The hand-written file drops the caves entry, enables the nether and sets a short-name
        // end message, and reload must apply all three without a restart.
        Files.writeString(config(), "disable-nether: false\ndisable-end: true\ndisabled-dimensions: []\n"
                + "messages:\n  end: Closed\n");

        assertEquals(List.of("§aConfig reloaded!"), run("dimensiontoggle reload"));

        assertTrue(run("tp Steve myplugin:caves").contains("Steve is in myplugin:caves"));
        assertTrue(run("tp Steve minecraft:the_nether").contains("Steve is in minecraft:the_nether"));
        // The custom end message is used verbatim, with no colour code added.
        assertTrue(run("tp Steve minecraft:the_end").contains("[Steve] Closed"));
    }

    @Test
    void aMissingKeyDisablesItsDimension() throws Exception {
        // The file lacks disable-nether and disable-end, and the nether is then treated as
        // disabled.
        Files.writeString(config(), "disabled-dimensions: []\n");
        run("dimensiontoggle reload");

        assertTrue(run("tp Steve minecraft:the_nether").contains("[Steve] §cNether is disabled."));
    }

    @Test
    void aListedNetherWorldIsBlockedWithTheNetherMessageWhileItsFlagIsOff() {
        // A NETHER-environment world under a custom key is listed as disabled while the vanilla
        // nether flag is on.
        run("world myplugin:deep NETHER", "dimensiontoggle nether on", "dimensiontoggle myplugin:deep off");

        // The listed world gets the nether message, chosen by its environment rather than its key,
        // while the vanilla nether passes because its flag is on.
        assertTrue(run("portal Steve myplugin:deep").contains("[Steve] §cNether is disabled."));
        assertTrue(run("portal Steve minecraft:the_nether").contains("Steve is in minecraft:the_nether"));
    }

    @Test
    void errorsAnswerWithoutChangingAnything() throws Exception {
        // This snapshot proves below that refused and malformed commands leave the file unchanged.
        String before = Files.readString(config());

        // "as Steve" runs the command as the player, and a non-op lacks permission, so the refusal
        // goes to Steve's chat.
        assertEquals(List.of("[Steve] §cYou don't have permission."), run("as Steve dimensiontoggle nether on"));
        assertEquals(List.of("[Steve] §cYou don't have permission."), run("as Steve dimensiontoggle reload"));
        // A toggle with no on or off argument answers with the usage lines only.
        assertEquals(List.of("§eUsage:", "§e/dimensiontoggle <nether/end/custom> <on/off>", "§e/dimensiontoggle reload"),
                run("dimensiontoggle nether"));
        assertEquals(before, Files.readString(config()));

        // Once Steve is op, the same command succeeds and the confirmation goes to his chat.
        run("op Steve");
        assertTrue(run("as Steve dimensiontoggle nether on").contains("[Steve] §aUpdated: §enether§a is now §aENABLED"));
    }
}
