/*
 * Plays the game end to end as JUnit tests run in name order, j01 through j13 and then j99, and
 * each test starts from the screen and profiles the one before it left. The helpers send key codes
 * through Phone, read values with Phone.stat, Phone.get and Phone.integer, and poll conditions
 * with Phone.waitFor. After each step a test asserts the screen number it expects. Options, the
 * five profiles in AppState and the record store carry over from test to test. Races are ended by
 * writing distances into the player and the rivals rather than by driving them out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs, played in order through one running phone: each starts where a user would be.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * UP, LEFT, DOWN, RIGHT and FIVE are the character codes of the digits 2, 4, 8, 6 and 5, which
     * serve as the keypad's directions and select. SOFT, OK and FIRE are the negative codes the
     * canvas gets for its other keys.
     */
    static final int SOFT = -6, OK = -7, FIRE = -5, UP = 50, LEFT = 52, DOWN = 56, RIGHT = 54, FIVE = 53;

    /**
     * The value is cast to Number, so a short, byte or int field all compare as int. A non-numeric
     * field throws ClassCastException.
     */
    static int num(String type, String name) throws Exception {
        return ((Number) Phone.stat(type, name)).intValue();
    }

    /**
     * The value is unboxed, so a field that reads null throws NullPointerException rather than
     * counting as false.
     */
    static boolean flag(String type, String name) throws Exception {
        return (Boolean) Phone.stat(type, name);
    }

    /**
     * This is the profile in use. Tests compare it by identity with the array entries that slot
     * returns.
     */
    static Object profile() throws Exception {
        return Phone.stat("AppState", "current");
    }

    /**
     * Sends one key press per code, in the order given.
     */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Phone.key(code);
        }
    }

    /**
     * selectedRow is an array indexed by screen number, so each screen keeps its own highlighted
     * row. Indexing it with the screen on display gives the row now highlighted.
     */
    static int row() throws Exception {
        return Array.getInt(Phone.get(Phone.menu(), "selectedRow"), Phone.screen());
    }

    /** Moves to a row of the menu on display with the up and down keys. */
    static void select(int target) throws Exception {
        // At most 8 steps: DOWN while the row is below the target, UP while above. For example,
        // going from row 0 to row 3 sends DOWN three times. A target that is never reached ends
        // the loop, and the assertion below then fails instead of the test hanging.
        for (int i = 0; i < 8 && row() != target; i++) {
            Phone.key(row() < target ? DOWN : UP);
        }
        assertEquals(target, row());
    }

    /** Goes back with the left soft key to the main menu. */
    static void home() throws Exception {
        // At most four soft-key presses, stopping as soon as screen 27, the main menu, is shown.
        for (int i = 0; i < 4 && Phone.screen() != 27; i++) {
            keys(SOFT);
        }
        assertEquals(27, Phone.screen());
    }

    /** From the logo, through the sound prompt's "yes" and the title, to the main menu. */
    static void toMenu() throws Exception {
        // The canvas states are checked in the order they come: 0 at start, then -1 within 10 s,
        // then 1 after the soft key, then 2 with loadState 0 within 5 s after the five key.
        assertEquals(0, Phone.integer(Phone.canvas(), "screenState"));
        assertTrue(Phone.waitFor(() -> Phone.integer(Phone.canvas(), "screenState") == -1, 10000));
        Phone.key(SOFT);
        assertEquals(1, Phone.integer(Phone.canvas(), "screenState"));
        Phone.key(FIVE);
        assertTrue(Phone.waitFor(() -> Phone.integer(Phone.canvas(), "loadState") == 0
                && Phone.integer(Phone.canvas(), "screenState") == 2, 5000));
        assertEquals(27, Phone.screen());
    }

    /** The phone is switched off and on: only what the game wrote to the record store is back. */
    static void nextStart() throws Exception {
        // Callers follow this with toMenu, because the restarted game begins again at screenState
        // 0.
        Phone.switchOff();
        Phone.restart();
    }

    /**
     * Array.get works whatever the element type of AppState.states is.
     */
    static Object slot(int i) throws Exception {
        return Array.get(Phone.stat("AppState", "states"), i);
    }

    /**
     * Joins the fields that a save must keep into one string, so that two profiles are compared
     * with a single assertEquals. upgrades is printed with Arrays.toString so that its contents
     * are compared, not its identity.
     */
    static String describe(Object state) throws Exception {
        return Phone.get(state, "name") + " car " + Phone.get(state, "car") + " level " + Phone.get(state, "level") + " money "
                + Phone.get(state, "money") + " upgrades " + java.util.Arrays.toString((int[]) Phone.get(state, "upgrades")) + " games " + Phone.get(state, "games");
    }

    /**
     * 400 is Player.STARTED in the Mobile Media API. A media time above zero shows that playback
     * has actually advanced. A null player counts as not playing.
     */
    static boolean playing(Object player) throws Exception {
        return player != null && (Integer) Phone.call(player, "getState") == 400 && (Long) Phone.call(player, "getMediaTime") > 0;
    }

    /**
     * The race car is the player field of the canvas's current screen.
     */
    static Object player() throws Exception {
        return Phone.get(Phone.get(Phone.canvas(), "screen"), "player");
    }

    /**
     * The same shared scene that Track reads through TrackScene.instance.
     */
    static Object world() throws Exception {
        return Phone.stat("TrackScene", "instance");
    }

    /** Waits for the race to load and its countdown to end. */
    static void raceStarts() throws Exception {
        // The race has loaded once mode turns 1 (up to 15 s), and its countdown has ended once
        // raceStarted turns true (up to 10 s more).
        assertTrue(Phone.waitFor(() -> num("GameState", "mode") == 1, 15000));
        assertTrue(Phone.waitFor(() -> flag("GameState", "raceStarted"), 10000));
    }

    /** Brings the last lap to its end with the player ahead of every rival or behind them. */
    static void finish(boolean first) throws Exception {
        // The player is set to exactly laps times lap length. Each rival is set to 0 to let the
        // player win, or to ten times that distance to make him lose. For example, with 4 laps of
        // 8000 the player gets 32000 and the rivals get 0 or 320000.
        Object[] rivals = (Object[]) Phone.get(world(), "rivals");
        Object car = player();
        int laps = num("GameState", "totalLaps");
        int lap = num("GameState", "trackLength");
        for (Object rival : rivals) {
            Phone.set(rival, "distance", first ? 0 : 10 * laps * lap);
        }
        Phone.set(car, "distance", laps * lap);
        // The race is over once mode is back to 0 and the canvas shows a menu in screenState 2.
        // The 200 ms sleep then gives that screen time before the caller's next key.
        assertTrue(Phone.waitFor(() -> num("GameState", "mode") == 0 && Phone.integer(Phone.canvas(), "screenState") == 2
                && Phone.menu() != null, 6000));
        Thread.sleep(200);
    }

    /**
     * Runs after every test. The buffer is cleared before the assertion, so text from one failing
     * test is not reported again by the tests after it.
     */
    @After
    public void nothingThrew() {
        String errors = Phone.ERRORS.toString();
        Phone.ERRORS.setLength(0);
        assertEquals("", errors);
    }

    /**
     * A fresh start has sound and vibration on, and the menu song is playing by the time the main
     * menu shows.
     */
    @Test
    public void j01_startShowsLogoPromptTitleThenMenu() throws Exception {
        Phone.start();
        toMenu();
        assertTrue(flag("GameState", "soundOn"));
        assertTrue(flag("GameState", "vibration"));
        assertTrue("the menu song plays", playing(Phone.get(Phone.get(Phone.canvas(), "music"), "player")));
    }

    /**
     * Row 4 opens help page 49. FIVE then SOFT leaves page 49 on display, five more FIVEs reach
     * page 54, and one more returns to the main menu.
     */
    @Test
    public void j02_helpPagesAndBack() throws Exception {
        select(4);
        keys(FIVE);
        assertEquals(49, Phone.screen());
        keys(FIVE, SOFT);
        assertEquals(49, Phone.screen());
        keys(FIVE, FIVE, FIVE, FIVE, FIVE);
        assertEquals(54, Phone.screen());
        keys(FIVE);
        assertEquals(27, Phone.screen());
    }

    @Test
    public void j03_optionsConfirmAppliesAndSoftKeyDiscards() throws Exception {
        // LEFT and FIVE turn setting 0 off and confirm it, which also clears soundOn. In the
        // second visit RIGHT would turn it back on and LEFT would change setting 1, but the soft
        // key leaves without applying either, so both settings stay as they were.
        select(3);
        keys(FIVE);
        assertEquals(4, Phone.screen());
        keys(LEFT, FIVE);
        assertEquals(27, Phone.screen());
        assertEquals(0, Array.getInt(Phone.stat("AppState", "settings"), 0));
        assertFalse(flag("GameState", "soundOn"));
        keys(FIVE);
        assertEquals(4, Phone.screen());
        keys(RIGHT, DOWN, LEFT, SOFT);
        assertEquals(27, Phone.screen());
        assertEquals(0, Array.getInt(Phone.stat("AppState", "settings"), 0));
        assertEquals(1, Array.getInt(Phone.stat("AppState", "settings"), 1));
        assertFalse(flag("GameState", "soundOn"));
    }

    static void newProfile() throws Exception {
        home();
        select(1);
        keys(FIVE);
    }

    @Test
    public void j04_newProfileBuysFirstCarThenOverwritesWhenFull() throws Exception {
        // Screen 7 takes the name. Of the keys sent, the soft key removes one letter, so the name
        // ends up two letters long. OK moves on to screen 43, and FIVE there takes the first car,
        // car 0, which leaves money at 0.
        newProfile();
        assertEquals(7, Phone.screen());
        keys(FIVE, RIGHT, FIVE, FIVE, SOFT, OK);
        assertEquals(43, Phone.screen());
        assertEquals("the soft key deletes a letter", 2, ((String) Phone.get(profile(), "name")).length());
        keys(FIVE);
        assertEquals(26, Phone.screen());
        assertEquals(0, Phone.integer(profile(), "car"));
        assertEquals(0, Phone.integer(profile(), "money"));
        String bought = describe(profile());
        nextStart();
        assertEquals("the profile is in the record store", 1, num("AppState", "count"));
        assertEquals("the car bought is in the record store", bought, describe(slot(0)));
        toMenu();
        // Four more profiles fill slots 1 to 4, so AppState.count reaches 5.
        for (int i = 1; i < 5; i++) {
            newProfile();
            keys(FIVE, OK, FIVE, SOFT);
        }
        assertEquals(5, num("AppState", "count"));
        // With five profiles, a new one opens screen 23 first. DOWN and FIVE there choose slot 1,
        // which is then replaced by a profile that has no car yet, car -1.
        newProfile();
        assertEquals(23, Phone.screen());
        keys(DOWN, FIVE);
        assertEquals(7, Phone.screen());
        keys(DOWN, FIVE, OK);
        assertEquals(43, Phone.screen());
        assertEquals(5, num("AppState", "count"));
        assertEquals(profile(), slot(1));
        assertEquals(-1, Phone.integer(profile(), "car"));
        String overwritten = describe(profile());
        // pauseApp is called on the menu, and the store it writes is what the restart reads back
        // into slot 1.
        Phone.access().pauseApp();
        nextStart();
        assertEquals("a suspend in the menu writes the store", overwritten, describe(slot(1)));
        toMenu();
    }

    /**
     * Main menu row 2 opens the saved-game list, screen 3, and the row chosen there is the slot
     * loaded.
     */
    static void load(int slot) throws Exception {
        home();
        select(2);
        keys(FIVE);
        assertEquals(3, Phone.screen());
        select(slot);
        keys(FIVE);
    }

    @Test
    public void j05_loadOpensCampaignOrFirstCar() throws Exception {
        // Slot 1 has car -1 and opens the car screen 43. Slot 0 owns car 0 and goes straight to
        // the campaign menu 26. AppState.index follows the slot in both cases.
        load(1);
        assertEquals(43, Phone.screen());
        assertEquals(1, num("AppState", "index"));
        keys(FIVE, SOFT);
        load(0);
        assertEquals(26, Phone.screen());
        assertEquals(0, num("AppState", "index"));
    }

    @Test
    public void j06_garageUpgradeTradeAndStatistics() throws Exception {
        // The 5000 is written straight into the profile so that the purchases below can be
        // afforded.
        Phone.set(profile(), "money", 5000);
        select(1);
        keys(FIVE);
        assertEquals(45, Phone.screen());
        keys(FIVE);
        assertEquals(39, Phone.screen());
        keys(FIVE);
        assertEquals(40, Phone.screen());
        keys(FIVE);
        assertEquals("speed opens after level 2", 40, Phone.screen());
        keys(SOFT);
        // Level 1 unlocks the upgrade. Buying it takes money from 5000 to 4000, with upgrades[1]
        // reading 0 afterwards.
        Phone.set(profile(), "level", 1);
        keys(RIGHT, FIVE);
        assertEquals(41, Phone.screen());
        keys(FIVE);
        assertEquals(39, Phone.screen());
        assertEquals(0, Array.getInt(Phone.get(profile(), "upgrades"), 1));
        assertEquals(4000, Phone.integer(profile(), "money"));
        Phone.set(profile(), "level", 0);
        keys(SOFT);
        assertEquals(45, Phone.screen());
        select(1);
        keys(FIVE, RIGHT, FIVE);
        assertEquals("car 1 needs level 3", 44, Phone.screen());
        assertEquals(0, Phone.integer(profile(), "car"));
        // With level 3, car 1 can be bought, and money drops 1000 more to 3000. Going back to car
        // 0 at level 0 raises money to 4000 again.
        Phone.set(profile(), "level", 3);
        keys(LEFT, RIGHT, FIVE);
        assertEquals(45, Phone.screen());
        assertEquals(1, Phone.integer(profile(), "car"));
        assertEquals("car 1 costs 1000 more", 3000, Phone.integer(profile(), "money"));
        Phone.set(profile(), "level", 0);
        keys(FIVE, LEFT, FIVE);
        assertEquals(0, Phone.integer(profile(), "car"));
        assertEquals(4000, Phone.integer(profile(), "money"));
        keys(SOFT);
        assertEquals(26, Phone.screen());
        // Row 2 of the campaign menu opens the statistics screen 46.
        select(2);
        keys(FIVE);
        assertEquals(46, Phone.screen());
        keys(SOFT);
    }

    /**
     * Must start from campaign menu 26. Row 0 leads to the pre-race screen 47, and FIVE there
     * starts the race.
     */
    static void campaignRace() throws Exception {
        assertEquals(26, Phone.screen());
        select(0);
        keys(FIVE);
        assertEquals(47, Phone.screen());
        keys(FIVE);
        raceStarts();
    }

    @Test
    public void j07_campaignWinPaysAndLossOffersRetry() throws Exception {
        // Level 0 races on road type 1. A win raises the level to 1, adds 1000 to money, counts
        // one game and shows screen 38. FIVE then returns to the campaign menu.
        campaignRace();
        assertEquals(1, num("GameState", "roadType"));
        finish(true);
        assertEquals(38, Phone.screen());
        assertEquals(1, Phone.integer(profile(), "level"));
        assertEquals(4000 + 1000, Phone.integer(profile(), "money"));
        assertEquals(1, Phone.integer(profile(), "games"));
        keys(FIVE);
        campaignRace();
        assertEquals(2, num("GameState", "roadType"));
        // Level 1 races on road type 2. A loss shows screen 28 and keeps the level. FIVE on that
        // screen restarts the race at once, which is why raceStarts is called without
        // campaignRace.
        finish(false);
        assertEquals(28, Phone.screen());
        assertEquals(1, Phone.integer(profile(), "level"));
        keys(FIVE);
        raceStarts();
        finish(false);
        assertEquals(28, Phone.screen());
        // With level 3 but car 0 still owned, starting the next race is refused with screen 48.
        Phone.set(profile(), "level", 3);
        select(1);
        keys(FIVE);
        assertEquals(26, Phone.screen());
        keys(FIVE, FIVE);
        assertEquals("level 3 needs car 1", 48, Phone.screen());
    }

    @Test
    public void j08_quickGameCarAndTrackLimitedByBestLevel() throws Exception {
        home();
        select(0);
        keys(FIVE);
        assertEquals(18, Phone.screen());
        // The quick game runs with AppState.index at -1.
        assertEquals(-1, num("AppState", "index"));
        // Car 2 and track 12 stay locked, so the screen stays where it is. Moving back one choice
        // gives car 1 and track 11.
        keys(RIGHT, RIGHT, FIVE);
        assertEquals("car 2 needs level 6", 18, Phone.screen());
        keys(LEFT, FIVE);
        assertEquals(19, Phone.screen());
        keys(RIGHT, RIGHT, RIGHT, FIVE);
        assertEquals("track 12 needs level 12", 19, Phone.screen());
        keys(LEFT, FIVE);
        raceStarts();
        // The quick race sets the profile's level to 11 and runs four laps on road type 3. Its win
        // leads back to main menu 27 rather than to a result screen.
        assertEquals(11, Phone.integer(profile(), "level"));
        assertEquals(3, num("GameState", "roadType"));
        assertEquals(4, num("GameState", "totalLaps"));
        finish(true);
        assertEquals(27, Phone.screen());
    }

    static void quickRace() throws Exception {
        home();
        select(0);
        keys(FIVE, FIVE, FIVE);
        raceStarts();
    }

    /**
     * SOFT pauses the race. After 600 ms, UP and SOFT choose to leave it, and the game returns to
     * main menu 27.
     */
    static void quitRace() throws Exception {
        keys(SOFT);
        assertTrue(flag("GameState", "paused"));
        Thread.sleep(600);
        keys(UP, SOFT);
        assertTrue(Phone.waitFor(() -> num("GameState", "mode") == 0 && Phone.menu() != null, 2000));
        assertTrue(Phone.waitFor(() -> Phone.screen() == 27, 1000));
    }

    @Test
    public void j09_drivingNitroBrakeLanesTrafficRivalsPlace() throws Exception {
        quickRace();
        Object car = player();
        // The car gains gauge, speed, trip and distance with no key held, within 12 s.
        assertTrue("the car speeds up by itself", Phone.waitFor(() -> Phone.integer(car, "gauge") >= 100
                && Phone.integer(car, "speed") > 0 && Phone.integer(car, "trip") > 0 && Phone.integer(car, "distance") > 0, 12000));
        int nitro = Phone.integer(car, "nitro");
        keys(UP);
        assertTrue("nitro is spent", Phone.integer(car, "nitro") < nitro);
        // LEFT adds laneStep to targetPosition and RIGHT subtracts it. Two RIGHTs after one LEFT
        // therefore end one step right of the start.
        int target = Phone.integer(car, "targetPosition");
        keys(LEFT);
        assertEquals(target + Phone.integer(car, "laneStep"), Phone.integer(car, "targetPosition"));
        keys(RIGHT, RIGHT);
        assertEquals(target - Phone.integer(car, "laneStep"), Phone.integer(car, "targetPosition"));
        int speed = Phone.integer(car, "speed");
        // keyPressed is sent straight to gameScreen so that the brake stays held for 300 ms, until
        // keyReleased.
        Phone.call(Phone.get(Phone.canvas(), "gameScreen"), "keyPressed", DOWN);
        Thread.sleep(300);
        assertTrue("the brake slows the car", Phone.integer(car, "speed") < speed);
        Phone.call(Phone.get(Phone.canvas(), "gameScreen"), "keyReleased", DOWN);
        Object[] rivals = (Object[]) Phone.get(world(), "rivals");
        int[] before = new int[3];
        for (int i = 0; i < 3; i++) {
            before[i] = Phone.integer(rivals[i], "distance");
        }
        Object[] traffic = (Object[]) Phone.get(world(), "traffic");
        int damage = Phone.integer(car, "damage");
        // Traffic car 0 of track 0 is put at half the player's position and given lane code 1. Up
        // to 10 times, 60 ms apart, it is moved 10 ahead of the player's trip until the damage
        // rises.
        int x = (Integer) Phone.call(car, "getPosition") / 2;
        Phone.call(traffic[0], "setX", 0, x);
        Phone.call(traffic[0], "setOffset", 0, 1);
        for (int i = 0; i < 10 && Phone.integer(car, "damage") == damage; i++) {
            Phone.call(traffic[0], "setPosition", 0, 0, Phone.integer(car, "trip") + 10);
            Thread.sleep(60);
        }
        assertTrue("hitting a car from behind adds damage", Phone.integer(car, "damage") > damage);
        for (int i = 0; i < 3; i++) {
            assertTrue("rival " + i + " drives", Phone.integer(rivals[i], "distance") > before[i]);
        }
        // Each try stops the player 5 behind rival 2's cell. Rival 2 is placed with the highest
        // speed, so standing just behind it must give second place.
        assertTrue("just behind the leader on the road is second", Phone.waitFor(() -> {
            int lead = (Integer) Phone.call(rivals[2], "getPosition", 0, 0) - 5;
            Phone.set(car, "speed", 0);
            Phone.set(car, "trip", lead);
            Phone.set(car, "distance", lead);
            Thread.sleep(100);
            return num("GameState", "place") == 2;
        }, 2000));
        int cell = (Integer) Phone.call(traffic[1], "getPosition", 0, 0);
        assertTrue("traffic drives", Phone.waitFor(() -> (Integer) Phone.call(traffic[1], "getPosition", 0, 0) != cell, 1000));
        // Rival 1 settles in lane code 2. Each check puts it 50 ahead of the player's trip and
        // traffic car 1 100 ahead. The rival stays put for 600 ms while that car is in lane 1, and
        // changes its lateral value within 2 s once the car is moved into lane 2.
        int lateral = (Integer) Phone.call(rivals[1], "getX", 0);
        Phone.Check moved = () -> {
            int trip = Phone.integer(car, "trip");
            Phone.call(rivals[1], "setPosition", 0, 0, trip + 50);
            Phone.call(traffic[1], "setPosition", 0, 0, trip + 100);
            return (Integer) Phone.call(rivals[1], "getX", 0) != lateral;
        };
        Phone.call(traffic[1], "setOffset", 0, 1);
        assertFalse("a rival settled in lane 2 stays behind a car of lane 1", Phone.waitFor(moved, 600));
        Phone.call(traffic[1], "setOffset", 0, 2);
        assertTrue("a rival leaves a lane with a car close ahead", Phone.waitFor(moved, 2000));
        // Damage set to 201 ends the race within 4 s and leads to main menu 27.
        Phone.set(car, "damage", 201);
        assertTrue("too much damage ends the race", Phone.waitFor(() -> num("GameState", "mode") == 0, 4000));
        assertTrue(Phone.waitFor(() -> Phone.menu() != null && Phone.screen() == 27, 2000));
    }

    @Test
    public void j10_pauseResumeAndQuit() throws Exception {
        quickRace();
        Thread.sleep(600);
        // While the game is paused, trip must not change over 300 ms. FIRE resumes the race.
        // Pausing again and pressing the soft key on "no" resumes it too.
        keys(SOFT);
        assertTrue(flag("GameState", "paused"));
        int trip = Phone.integer(player(), "trip");
        Thread.sleep(300);
        assertEquals("the race stands while paused", trip, Phone.integer(player(), "trip"));
        Thread.sleep(400);
        keys(FIRE);
        assertFalse(flag("GameState", "paused"));
        Thread.sleep(600);
        keys(SOFT);
        Thread.sleep(600);
        keys(SOFT);
        assertFalse("the soft key on \"no\" resumes", flag("GameState", "paused"));
        Thread.sleep(600);
        quitRace();
    }

    @Test
    public void j11_suspendInARaceThenTheNextStartReadsTheStore() throws Exception {
        quickRace();
        // pauseApp during a race sets resumed. After startApp the race goes on unpaused, with trip
        // still growing.
        Phone.access().pauseApp();
        assertTrue(flag("GameState", "resumed"));
        Phone.access().startApp();
        int trip = Phone.integer(player(), "trip");
        assertTrue("the race goes on", Phone.waitFor(() -> Phone.integer(player(), "trip") > trip, 2000));
        assertFalse(flag("GameState", "paused"));
        quitRace();
        // Five slots are read before the restart. Afterwards as many are read as AppState.count
        // gives, so a lost or extra profile makes the strings differ.
        StringBuilder saved = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            saved.append(describe(slot(i))).append('\n');
        }
        int[] settings = ((int[]) Phone.stat("AppState", "settings")).clone();
        nextStart();
        StringBuilder loaded = new StringBuilder();
        for (int i = 0; i < num("AppState", "count"); i++) {
            loaded.append(describe(slot(i))).append('\n');
        }
        assertEquals(saved.toString(), loaded.toString());
        assertEquals(java.util.Arrays.toString(settings), java.util.Arrays.toString((int[]) Phone.stat("AppState", "settings")));
        toMenu();
    }

    @Test
    public void j12_everyRoadTypeRacesOnItsPlan() throws Exception {
        load(0);
        // For each road type 1 to 4, the profile level and car that lead to it: levels 0, 1 and 2
        // with car 0 give types 1 to 3, and level 12 with car 3 gives type 4.
        int[][] levels = {{0, 0}, {1, 0}, {2, 0}, {12, 3}};
        for (int type = 1; type <= 4; type++) {
            Phone.set(profile(), "level", levels[type - 1][0]);
            Phone.set(profile(), "car", levels[type - 1][1]);
            campaignRace();
            assertEquals(type, num("GameState", "roadType"));
            Object world = world();
            Object[] segments = (Object[]) Phone.get(world, "segments");
            int sum = 0;
            StringBuilder curves = new StringBuilder();
            // Every segment is at least 400 long. Straights have curve 0 and bends have curve 1 or
            // 2, the road starts and ends straight, and the lengths add up to trackLength. curves
            // collects the distance at which each bend starts.
            for (int i = 0; i < segments.length; i++) {
                char direction = (Character) Phone.get(segments[i], "direction");
                int curve = Phone.integer(segments[i], "curve");
                assertTrue(Phone.integer(segments[i], "length") >= 400);
                assertTrue(direction == '|' ? curve == 0 : curve == 1 || curve == 2);
                if (direction != '|') {
                    curves.append(sum).append(' ');
                }
                sum += Phone.integer(segments[i], "length");
            }
            assertEquals('|', Phone.get(segments[0], "direction"));
            assertEquals('|', Phone.get(segments[segments.length - 1], "direction"));
            assertEquals(sum, num("GameState", "trackLength"));
            if (type == 4) {
                assertEquals("2000 3600 6200 7800 ", curves.toString());
            }
            Object[] rivals = (Object[]) Phone.get(world, "rivals");
            // Rival speeds must not fall from rival 0 to rival 2.
            for (int i = 1; i < rivals.length; i++) {
                assertTrue((Integer) Phone.call(rivals[i - 1], "getSpeed", 0) <= (Integer) Phone.call(rivals[i], "getSpeed", 0));
            }
            Object[] traffic = (Object[]) Phone.get(world, "traffic");
            for (Object[] tracks : new Object[][] {rivals, traffic, (Object[]) Phone.get(world, "lanes")}) {
                for (Object track : tracks) {
                    nearerIsNeverSmaller(track);
                }
            }
            // A negative lane code must come with a negative speed. On road types 1 and 2 exactly
            // tracks 3 and 4 are oncoming, which matches the {2, 1, 2, -2, -1} codes.
            for (int i = 0; i < traffic.length; i++) {
                int offset = (Integer) Phone.call(traffic[i], "getOffset", 0);
                int speed = (Integer) Phone.call(traffic[i], "getSpeed", 0);
                assertTrue("oncoming cars drive the other way", offset < 0 ? speed < 0 : speed >= 0);
                assertEquals(type <= 2 && i >= 3, offset < 0);
            }
            Object car = player();
            int trip = Phone.integer(car, "trip");
            Object[] lanes = (Object[]) Phone.get(world, "lanes");
            // Passes once any roadside item of any lane lies more than 10 and at most 190 ahead,
            // within 3 s.
            assertTrue("roadside objects come up ahead", Phone.waitFor(() -> {
                for (Object lane : lanes) {
                    for (int j = 0; j < Phone.integer(lane, "count"); j++) {
                        int d = (Integer) Phone.call(lane, "getDistance", j);
                        if (d > 10 && d <= 190) {
                            return true;
                        }
                    }
                }
                return false;
            }, 3000));
            assertTrue(Phone.integer(car, "trip") > trip);
            if (type == 4) {
                // Trip 2050 is 50 past the first bend at 2000. There sideOffset must turn negative
                // and the car's position must fall.
                Phone.set(car, "trip", 2050);
                assertTrue("the road bends in the first curve", Phone.waitFor(() -> Phone.integer(world, "sideOffset") < 0, 1000));
                int x = Phone.integer(car, "position");
                assertTrue("the curve pushes the car out", Phone.waitFor(() -> Phone.integer(car, "position") < x, 1000));
            }
            if (type == 2) {
                // While the race is paused, lanes[4] (the finish line) is checked twice. With
                // distance 15 at trip 100 it must not be drawn, and with distance 100 at 100
                // before the lap's end it must be. FIRE then resumes the race.
                Thread.sleep(600);
                keys(SOFT);
                Object line = lanes[4];
                Phone.call(line, "setDistance", 0, 15);
                Phone.set(car, "trip", 100);
                assertFalse("the finish line passed is gone", drawn(line));
                Phone.set(car, "trip", num("GameState", "trackLength") - 100);
                Phone.call(line, "setDistance", 0, 100);
                assertTrue("the finish line comes up at the lap's end", drawn(line));
                Thread.sleep(600);
                keys(FIRE);
            }
            // Each race is lost, and row 1 of result screen 28 returns to the campaign menu for
            // the next road type.
            finish(false);
            assertEquals(28, Phone.screen());
            select(1);
            keys(FIVE);
        }
    }

    /** Whether the roadside objects' drawing shows any of the lane's sprites, given a sheet of a colour of its own. */
    static boolean drawn(Object lane) throws Exception {
        // The lane's sheet is swapped for a same-size image filled with 0xFF00FF. Objects are
        // drawn onto a 176 by 208 offscreen image, and then the sheet is put back.
        Image sheet = (Image) Phone.get(lane, "image");
        Image mark = Image.createImage(sheet.getWidth(), sheet.getHeight());
        javax.microedition.lcdui.Graphics paint = mark.getGraphics();
        paint.setColor(0xFF00FF);
        paint.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        Image screen = Image.createImage(176, 208);
        Phone.set(lane, "image", mark);
        Phone.call(world(), "drawObjects", screen.getGraphics(), player());
        Phone.set(lane, "image", sheet);
        int[] pixels = new int[176 * 208];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        // The alpha byte is masked off, so any pixel whose colour is exactly 0xFF00FF means one of
        // this lane's sprites was drawn.
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == 0xFF00FF) {
                return true;
            }
        }
        return false;
    }

    /** Frames are drawn from the far end of each view to its near end, as TrackScene picks them. */
    static void nearerIsNeverSmaller(Object track) throws Exception {
        // Compares column 2 of the frame rows, or the image widths for a track that has images.
        short[][] frames = (short[][]) Phone.get(track, "frames");
        short[][] views = (short[][]) Phone.get(track, "sourceFrames");
        Object[] images = (Object[]) Phone.get(track, "images");
        String name = "type " + Phone.get(track, "type");
        // Each group lists four sourceFrames indexes from far to near. For the first group the
        // check is views[3][2] >= views[2][2] >= views[1][2] >= views[0][2] >= frames[1][2]. Each
        // group's last index is compared with frames[1].
        for (int[] view : views == null ? new int[0][] : new int[][] {{3, 2, 1, 0}, {4, 5, 6, 7}, {8, 9, 10, 11}}) {
            for (int k = 0; k < 4; k++) {
                assertTrue(name, views[view[k]][2] >= (k < 3 ? views[view[k + 1]] : frames[1])[2]);
            }
        }
        // Without sourceFrames, column 2 must not fall from one frame to the next, though a zero
        // row passes. Track type 7 leaves frames 0 and 7 all zero.
        for (int k = 1; views == null && frames != null && k < frames.length; k++) {
            assertTrue(name + " frame " + k, frames[k][2] >= frames[k - 1][2] || frames[k][2] == 0);
        }
        // For a track with images, such as type 5, each image must be at least as wide as the one
        // before it.
        for (int k = 1; images != null && k < images.length; k++) {
            assertTrue(name, (Integer) Phone.call(images[k], "getWidth") >= (Integer) Phone.call(images[k - 1], "getWidth"));
        }
    }

    @Test
    public void j13_musicAndVibrationFollowTheOptions() throws Exception {
        // On options row 0, LEFT and FIVE turn music off, which drops the player. FIVE reopens the
        // options, and RIGHT turns music back on. On row 1, LEFT turns vibration off, and FIVE
        // confirms both.
        home();
        select(3);
        keys(FIVE);
        select(0);
        keys(LEFT, FIVE);
        Object music = Phone.get(Phone.canvas(), "music");
        assertNull("music off drops the player", Phone.get(music, "player"));
        keys(FIVE, RIGHT);
        select(1);
        keys(LEFT, FIVE);
        Object menuSong = Phone.get(music, "player");
        assertTrue("music on plays the menu song", Phone.waitFor(() -> playing(menuSong), 5000));
        assertFalse(flag("GameState", "vibration"));
        // Reopening the options and turning vibration on replaces the menu song with a new player.
        // The old one must be in state 0, Player.CLOSED.
        keys(FIVE, RIGHT, FIVE);
        assertTrue(flag("GameState", "vibration"));
        Object song = Phone.get(music, "player");
        assertEquals("confirming with music on leaves one song", 0, Phone.call(menuSong, "getState"));
        assertTrue(Phone.waitFor(() -> playing(song), 5000));
        // A race starts a different player, and the menu song then also reads Player.CLOSED.
        quickRace();
        assertTrue("a race plays a race song", Phone.waitFor(() -> Phone.get(music, "player") != song && playing(Phone.get(music, "player")), 5000));
        assertEquals("the menu song is released", 0, Phone.call(song, "getState"));
        quitRace();
    }

    @Test
    public void j99_exitSavesAndEnds() throws Exception {
        // The 777 is set only in memory. Reading it after the restart shows that exiting wrote the
        // store.
        Phone.set(slot(0), "money", 777);
        select(5);
        keys(FIVE);
        assertEquals(6, Phone.screen());
        // FIRE on the exit screen 6 goes back to the main menu. The soft key on it ends the game.
        keys(FIRE);
        assertEquals("fire goes back", 27, Phone.screen());
        keys(FIVE);
        assertEquals(6, Phone.screen());
        Object menu = Phone.menu();
        // The soft key is sent through the display access. The test then waits until the menu's
        // softKeyDown clears and MIDletBridge has no context left for the MIDlet.
        Phone.access().getDisplayAccess().keyPressed(SOFT);
        assertTrue("the game ends and the phone's launcher is up", Phone.waitFor(() -> !(Boolean) Phone.get(menu, "softKeyDown")
                && org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) Phone.midlet) == null, 3000));
        Phone.restart();
        assertEquals(777, Phone.integer(slot(0), "money"));
    }
}
