/*
 * Exercises the ReinforcedPumpkin plugin, which on an anvil turns a helmet plus a carved pumpkin
 * into a reinforced pumpkin and then lets it be upgraded, repaired and enchanted; the tests also
 * cover how it wears out on the head, mending, turtle water breathing and texts in the player's
 * language. Each test starts a fresh server in a temporary folder and joins Steve at level 100.
 * craft runs the whole anvil flow, and inv picks one line out of the inventory dump. Item state is
 * read from its description line: name, lore, enchantments, attribute modifiers and the
 * reinforcedpumpkin: data keys.
 */
package me.fentavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The plug-in enabled from its own plugin.yml in the stand-in server and driven by console lines. */
class ReinforcedPumpkinPluginTest {

    /**
     * The closing bracket is left off so that tests can match either a durability line that
     * follows or the end of the lore list.
     */
    private static final String DIAMOND_LORE = "lore=[§7Made from: §bDiamond Helmet";

    @TempDir
    Path dir;

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir.toFile());
        server.load(getClass().getClassLoader());
        // Level 100 keeps anvil costs from blocking crafts unless a test lowers the level.
        run("join Steve", "level Steve 100");
    }

    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    /** Crafts a reinforced pumpkin from the helmet into the slot, the first free one. */
    private void craft(String helmet, int slot) {
        // The helmet and then the pumpkin fill the first free slots, so the pumpkin lands at slot
        // + 1; after take and close the reinforced pumpkin occupies the given slot, where the
        // later anvil calls expect it.
        run("give Steve " + helmet, "give Steve carved_pumpkin", "anvil Steve " + slot + " " + (slot + 1), "take Steve",
                "close Steve");
    }

    /** The line of `inv` that starts with the prefix, e.g. "head: " or "slot 0: ". */
    private String inv(String prefix) {
        // A missing line is reported as prefix + "nothing", the same format the dump uses for an
        // empty slot, so both can be compared alike.
        return run("inv Steve").stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(prefix + "nothing");
    }

    @Test
    void enableCopiesBothMessageFiles() throws Exception {
        // Both language files are copied byte for byte into the plugin's data folder.
        for (String name : List.of("messages_en.yml", "messages_ru.yml")) {
            try (InputStream bundled = getClass().getClassLoader().getResourceAsStream(name)) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dir.resolve("plugins/ReinforcedPumpkin/" + name)));
            }
        }
    }

    @Test
    void craftPreviewsAndChargesThreeLevels() {
        // The helmet has 100 damage and enchantments that are over their maximum level or unfit
        // for a helmet, and level 2 is below the cost of 3.
        run("locale Steve ru_ru", "give Steve diamond_helmet 1 damage=100 protection=5 sharpness=5 thorns=5 aqua_affinity=2",
                "give Steve carved_pumpkin 2", "level Steve 2");
        String preview = run("anvil Steve 0 1").get(0);
        // The Russian texts are used, durability is 263 = 363 − 100 because the helmet's damage is
        // carried over, protection 5 is capped at 4, thorns at 3 and aqua affinity at 1, and
        // sharpness is dropped.
        assertTrue(preview.startsWith("Result: CARVED_PUMPKIN x1 name=§6Укреплённая тыква "
                + "lore=[§7Сделана из: §bалмазного шлема, §7Прочность: §f263§7/§f363] "
                + "enchants={PROTECTION=4, THORNS=3, AQUA_AFFINITY=1}"), preview);
        // The pumpkin gets the diamond helmet's armour and toughness in the head slot.
        assertTrue(preview.contains(" ARMOR+3.0@HEAD ARMOR_TOUGHNESS+2.0@HEAD data="), preview);
        assertTrue(preview.endsWith(", cost 3"), preview);

        // Level 2 cannot pay the cost of 3, so the take is refused and the cursor stays empty.
        assertEquals(List.of("InventoryClickEvent not cancelled", "Cursor: nothing, level 2"), run("take Steve"));

        run("level Steve 5");
        // At level 5 the take succeeds and charges 3, leaving level 2.
        assertTrue(run("take Steve").get(1).matches("Cursor: CARVED_PUMPKIN x1 name=§6Укреплённая тыква .*, level 2"));
        run("close Steve");
        // Closing returns the items to the inventory: one plain pumpkin is left of the two given,
        // and slot 2 stays empty.
        assertTrue(inv("slot 0: ").startsWith("slot 0: CARVED_PUMPKIN x1"));
        assertTrue(inv("slot 1: ").startsWith("slot 1: CARVED_PUMPKIN x1 name=§6Укреплённая тыква"));
        assertEquals("slot 2: nothing", inv("slot 2: "));

        // In creative nothing is charged, and with the cursor taken the result goes to the inventory.
        run("gamemode Steve creative", "give Steve iron_helmet", "anvil Steve 0 2");
        // In creative mode level 2 is not charged; the data stores the repair material, the helmet
        // type, a maximum of 165 and zero damage, and the lore has no durability line because the
        // item is undamaged.
        assertEquals("Cursor: CARVED_PUMPKIN x1 name=§6Укреплённая тыква lore=[§7Сделана из: §fжелезного шлема] "
                + "damage=0/165 ARMOR+2.0@HEAD data={reinforcedpumpkin:reinforced=1, reinforcedpumpkin:repair_mat=IRON_INGOT, "
                + "reinforcedpumpkin:helmet_type=IRON_HELMET, reinforcedpumpkin:max_damage=165, reinforcedpumpkin:damage=0}, level 2",
                run("take Steve").get(1));
        // The cursor still holds the iron pumpkin, so this result goes to slot 0 while the cursor
        // keeps the iron one.
        run("give Steve golden_helmet", "give Steve carved_pumpkin", "anvil Steve 0 2", "take Steve");
        assertTrue(inv("slot 0: ").startsWith("slot 0: CARVED_PUMPKIN x1 name=§6Укреплённая тыква lore=[§7Сделана из: §eзолотого"));
        assertTrue(inv("cursor: ").contains("железного"));

        // With the cursor taken and no free slot left, the result is dropped.
        run("give Steve chainmail_helmet", "give Steve carved_pumpkin", "anvil Steve 2 3");
        // Dirt fills slots 2 to 35, leaving no free slot for the result.
        for (int i = 2; i < 36; i++) {
            run("give Steve dirt");
        }
        assertTrue(run("take Steve").get(0).matches("Dropped CARVED_PUMPKIN x1 .*helmet_type=CHAINMAIL_HELMET.* in minecraft:overworld"));
    }

    @Test
    void aHelmetOfTheStoredTypeUpgradesThePumpkin() {
        // The stored type is a diamond helmet, with 100 damage carried over.
        craft("diamond_helmet 1 damage=100", 0);
        run("give Steve iron_helmet");
        // An iron helmet does not match the stored type, so the anvil offers nothing.
        assertEquals("Result: nothing, cost 0", run("anvil Steve 0 1").get(0));
        run("close Steve", "give Steve diamond_helmet 1 damage=10 mending=1");

        // A diamond helmet with 10 damage replaces the stored one: durability becomes 353 = 363 −
        // 10, only the new helmet's enchantments remain, and the cost is 3.
        String preview = run("anvil Steve 0 2").get(0);
        assertTrue(preview.contains(DIAMOND_LORE + ", §7Durability: §f353§7/§f363] enchants={MENDING=1}"), preview);
        assertTrue(preview.endsWith("reinforcedpumpkin:damage=10}, cost 3"), preview);
    }

    @Test
    void theRepairMaterialRepairsAQuarterPerItemAndIsUsedWhole() {
        // 300 damage leaves 63 of 363.
        craft("diamond_helmet 1 damage=300", 0);
        run("give Steve dirt 3");
        // Dirt is not the stored repair material.
        assertEquals("Result: nothing, cost 0", run("anvil Steve 0 1").get(0));
        run("close Steve", "give Steve diamond 3");

        // Each diamond repairs a quarter of 363, rounded down to 90, so three repair 270: 300 −
        // 270 = 30 damage, or 333 durability, at a cost of 1.
        String preview = run("anvil Steve 0 2").get(0);
        assertTrue(preview.contains(DIAMOND_LORE + ", §7Durability: §f333§7/§f363]"), preview);
        assertTrue(preview.endsWith("reinforcedpumpkin:damage=30}, cost 1"), preview);
        run("take Steve", "close Steve");
        // All three diamonds are consumed, leaving slot 2 empty.
        assertEquals("slot 2: nothing", inv("slot 2: "));

        // A fresh pumpkin has no damage, so a diamond has nothing to repair and the anvil offers
        // no result.
        craft("diamond_helmet", 2);
        run("give Steve diamond");
        assertEquals("Result: nothing, cost 0", run("anvil Steve 2 3").get(0));
    }

    @Test
    void aBookAddsItsAllowedEnchantsAndListsTheRefusedOnes() {
        // The pumpkin starts with unbreaking 3 and projectile protection 2.
        craft("diamond_helmet 1 unbreaking=3 projectile_protection=2", 0);
        // The book holds protection, unbreaking lower than the pumpkin's, mending, respiration
        // above its maximum, and sharpness, which a helmet cannot take.
        run("give Steve enchanted_book 1 protection=4 unbreaking=1 mending=1 respiration=5 sharpness=2");

        // Refused enchantments are listed with a cross, respiration is capped at 3, the higher
        // unbreaking is kept, and the cost is 36.
        String preview = run("anvil Steve 0 1").get(0);
        for (String part : List.of("§c✘ Protection IV", "§c✘ Sharpness II", "UNBREAKING=3", "PROJECTILE_PROTECTION=2",
                "MENDING=1", "RESPIRATION=3", ", cost 36")) {
            assertTrue(preview.contains(part), part + " in " + preview);
        }
        // Protection is refused while projectile protection is present.
        assertFalse(preview.contains(" PROTECTION=4"), preview);

        run("take Steve", "close Steve");
        assertTrue(inv("slot 0: ").contains(DIAMOND_LORE + "] enchants="));
        // The craft cost 3 and the book 36, so 100 − 3 − 36 = 61.
        assertEquals("level: 61, effects: []", inv("level: "));
    }

    @Test
    void aReinforcedPumpkinIsNeitherPlacedNorUsedOnABlock() {
        // The reinforced pumpkin is in slot 0 and a plain one in slot 1; the tests expect the held
        // slot to start at 0.
        craft("golden_helmet", 0);
        run("give Steve carved_pumpkin");
        assertEquals(List.of("BlockPlaceEvent cancelled"), run("place Steve"));
        assertEquals(List.of("PlayerInteractEvent cancelled"), run("click Steve minecraft:stone"));
        // Switching to the plain pumpkin shows that only the reinforced one is blocked.
        run("hold Steve 1");
        assertEquals(List.of("BlockPlaceEvent not cancelled"), run("place Steve"));
    }

    @Test
    void wornItWearsOutAndBreaksAtItsMax() {
        // A leather helmet's maximum is 55, so damage 53 leaves 2, and one hit brings it to 1.
        craft("leather_helmet 1 damage=53", 0);
        run("wear Steve 0", "hurt Steve");
        assertTrue(inv("head: ").contains("lore=[§7Made from: §fLeather Helmet, §7Durability: §f1§7/§f55]"));

        // The next hit reaches the maximum, which plays the break sound and empties the head slot.
        assertEquals(List.of("Steve hears ENTITY_ITEM_BREAK", "EntityDamageEvent not cancelled"), run("hurt Steve"));
        assertEquals("head: nothing", inv("head: "));
    }

    @Test
    void unbreakingSparesSomeHits() {
        craft("diamond_helmet 1 unbreaking=3", 0);
        run("wear Steve 0");
        // Unbreaking skips some hits at random, so the bounds below are loose rather than an exact
        // count.
        for (int i = 0; i < 40; i++) {
            run("hurt Steve");
        }
        // The damage is read from the stored data key instead of the lore.
        int damage = Integer.parseInt(inv("head: ").replaceAll(".*reinforcedpumpkin:damage=(\\d+).*", "$1"));
        assertTrue(damage > 0 && damage < 40, "damage " + damage);
    }

    @Test
    void mendingRepairsTwoPointsAnXpPointAndHandsOnTheRest() {
        // The pumpkin starts with 5 damage and mending.
        craft("diamond_helmet 1 damage=5 mending=1", 0);
        run("wear Steve 0");

        // Mending repairs 2 points per XP point, so 3 of the 10 points fix the 5 damage and the
        // remaining 7 go to the player.
        assertEquals(List.of("Steve gets 7 xp"), run("xp Steve 10"));
        // Once fully repaired, the lore has no durability line.
        assertTrue(inv("head: ").contains(DIAMOND_LORE + "] enchants={MENDING=1}"));
        // With nothing to repair, all 10 points go to the player.
        assertEquals(List.of("Steve gets 10 xp"), run("xp Steve 10"));
    }

    @Test
    void aTurtlePumpkinGivesWaterBreathingUntilItIsTakenOff() {
        // Level 97 is 100 less the craft cost; the effect lasts 200 ticks and is ambient, with
        // particles and icon hidden.
        String breathing = "level: 97, effects: [PotionEffect[type=WATER_BREATHING, duration=200, amplifier=0, "
                + "ambient=true, particles=false, icon=false]]";
        craft("turtle_helmet", 0);
        // Once worn, the effect appears within 20 ticks.
        run("wear Steve 0", "tick 20");
        assertEquals(breathing, inv("level: "));

        // Taking the pumpkin off the head ends the effect immediately.
        run("wear Steve none");
        assertEquals("level: 97, effects: []", inv("level: "));

        // Another helmet does not end the effect at once; the timer does.
        run("wear Steve 0", "tick 20", "give Steve iron_helmet", "wear Steve 0");
        // The swap does not end the effect at once.
        assertEquals(breathing, inv("level: "));
        // After the next 20 ticks the effect is gone.
        run("tick 20");
        assertEquals("level: 97, effects: []", inv("level: "));

        // Water breathing from another source, such as a potion, is kept.
        run("effect Steve water_breathing 3600", "wear Steve none", "tick 20");
        // The player's own longer water breathing remains after the pumpkin is taken off.
        assertTrue(inv("level: ").contains("[PotionEffect[type=WATER_BREATHING, duration=3600"));
    }

    @Test
    void textsFollowThePlayersLanguageOnJoinAndLocaleChange() {
        // A damaged pumpkin sits in slot 0 and an undamaged one in slot 1.
        craft("iron_helmet 1 damage=5", 0);
        craft("iron_helmet", 1);
        // Steve wears the second pumpkin and rejoins with a Russian locale.
        run("wear Steve 1", "join Steve ru_RU");
        // Durability reads 160/165 because of the 5 damage.
        assertTrue(inv("slot 0: ").contains("name=§6Укреплённая тыква lore=[§7Сделана из: §fжелезного шлема, §7Прочность: §f160§7/§f165]"));
        // The worn pumpkin is undamaged, so it has no durability line.
        assertTrue(inv("head: ").contains("name=§6Укреплённая тыква lore=[§7Сделана из: §fжелезного шлема]"));

        // German has no message file, so the texts fall back to English.
        run("locale Steve de_de");
        assertTrue(inv("slot 0: ").contains("name=§6Reinforced Pumpkin lore=[§7Made from: §fIron Helmet, §7Durability: §f160§7/§f165]"));
    }
}
