/*
 * Drives the game's menus and races from the main screen through its static GameCanvas and
 * GameState fields and the helpers inherited from Emulator, checking each run's screens and
 * results. The tests run in name order and depend on one another: each starts on the screen and
 * level the one before left, and the tutorial stays on until e_campaign turns it off. Best scores
 * and the campaign snapshot are checked against the "op" record store, which saved decodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The runs around the race: single race, choice screen, tutorial, hard mode, campaign, records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunsIT extends Emulator {

    @BeforeClass
    public static void startGame() {
        // The two key presses get past the opening screens; unlike RaceIT, the tutorial option is
        // left as it is, which c_tutorialThenLevel needs.
        start();
        key(FIRE, SOFT_LEFT);
    }

    private static Object line(int i) {
        // Returns the raw item value: a String for a header line such as "Level: Green Valley", a
        // String[] for a table row.
        return ((MenuItem) screen().items.elementAt(i)).value;
    }

    private static int levelScore() {
        // The level's score as the results and saved bests count it; for example moveBonus 100,
        // extraBonus 0, timeBonus 50, kills 2 and penalty 10 give 142.
        return GameState.moveBonus + GameState.extraBonus + GameState.timeBonus + GameState.kills - GameState.penalty;
    }

    /** The "op" record as saveRecords wrote it: the snapshot's length, then the best scores. */
    private static int[] saved(boolean hard) throws Exception {
        // Passing false opens the store without creating it, so this fails if no save has been
        // written yet.
        RecordStore store = RecordStore.openRecordStore("op", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(8);
        // Slot 0 holds the snapshot's length and slot i + 1 the best score of level i, so
        // saved(false)[1] is level 0's normal best.
        int[] out = new int[1 + GameCanvas.stepCount];
        // The length is kept as well as skipped; e_campaign reads 0 there as no campaign saved.
        in.skipBytes(out[0] = in.readShort());
        for (int i = 0; i < 5; i++) {
            // Each of the five records entries is a long total and a UTF name, read only to reach
            // the bests.
            in.readLong();
            in.readUTF();
        }
        // The normal bests come first, then the hard ones; the other pass is still read so the
        // stream stays aligned.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i < out.length; i++) {
                int v = in.readInt();
                if (pass == (hard ? 1 : 0)) {
                    out[i] = v;
                }
            }
        }
        return out;
    }

    /** Levels browsed with left/right, the locked ones without a key to choose them. */
    @Test
    public void a_singleRace() {
        choose(canvas.playItem);
        assertEquals("Select level", title());
        assertTrue(screen() == canvas.levelScreen);
        assertEquals("Level: Green Valley", line(0));
        key(RIGHT);
        assertEquals(1, GameCanvas.currentLevel);
        assertTrue(screen().leftKey == canvas.levelItem);
        key(RIGHT);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(null, screen().leftKey);
        assertEquals("Locked", GameCanvas.texts[37]);
        // Two more steps pass level 3 and wrap to 0, and LEFT from 0 wraps to 3, so the list holds
        // four levels.
        key(RIGHT, RIGHT);
        assertEquals(0, GameCanvas.currentLevel);
        key(LEFT);
        assertEquals(3, GameCanvas.currentLevel);
        key(RIGHT);
        // Back on an unlocked level the locked text is emptied again.
        assertEquals("", GameCanvas.texts[37]);
    }

    /** Choices change with left/right, with their stats; those above maxChoice are locked. */
    @Test
    public void b_choiceScreen() {
        // The previous test ended on level 0, the level this choice screen is opened for.
        key(SOFT_LEFT);
        assertTrue(screen() == canvas.choiceScreen);
        assertEquals("Choose racer", title());
        assertEquals(40, GameState.getStat(1, false));
        key(RIGHT);
        assertEquals(1, GameCanvas.selectedChoice);
        assertEquals(44, GameState.getStat(1, false));
        assertTrue(screen().leftKey == canvas.startItem);
        // Choice 2 lies above maxChoice at first, so its sprite takes state 3, its locked frames,
        // and start gets no key.
        key(RIGHT);
        assertEquals(3, Entity.sprites[2].state);
        assertEquals(null, screen().leftKey);
        key(LEFT, LEFT);
        assertEquals(0, GameCanvas.selectedChoice);
        assertEquals(GameCanvas.languageLevel, Entity.sprites[0].state);
    }

    /** With the tutorial on, its level runs first, then the chosen level; the best score is kept. */
    @Test
    public void c_tutorialThenLevel() throws Exception {
        key(SOFT_LEFT);
        waitForRace();
        // With the tutorial on, its level runs first, numbered stepCount, and pendingRestart marks
        // the chosen level as still to come.
        assertTrue(GameState.pendingRestart);
        assertEquals(GameCanvas.stepCount, GameCanvas.currentLevel);
        GameState.timeLimit = 9000;
        canvas.keyPressed(UP);
        waitFor("the level itself", () -> GameCanvas.screenState == 1 && GameCanvas.currentLevel == 0
                && GameCanvas.gameState != null && GameCanvas.gameState.awaitingInput, 60000);
        canvas.keyReleased(UP);
        assertFalse(GameState.pendingRestart);
        assertEquals(0, GameCanvas.selectedChoice);
        // The limit is raised again for the level itself, so driveToFinish ends in a win rather
        // than Time out.
        GameState.timeLimit = 9000;
        driveToFinish();
        assertEquals("You win!", title());
        assertEquals(levelScore(), saved(false)[1]);
        key(SOFT_RIGHT);
    }

    /** Hard mode: the level code shown, no tutorial, a best score of its own. */
    @Test
    public void d_hardMode() throws Exception {
        int normal = saved(false)[1];
        choose(canvas.hardItem);
        // In hard mode the level line shows a level code in place of the level name.
        assertEquals("Level: Level code: 17", line(0));
        key(SOFT_LEFT, SOFT_LEFT);
        waitForRace();
        assertFalse(GameState.pendingRestart);
        assertTrue(GameCanvas.hardFlag);
        // The kills lift the hard score well above the normal best, yet the normal slot keeps its
        // own value.
        GameState.kills = normal + 10000;
        winWithCode();
        int hard = levelScore();
        assertEquals(hard, saved(true)[1]);
        assertEquals(normal, saved(false)[1]);
        key(SOFT_RIGHT);

        // a hard win below the hard best leaves the normal best alone
        choose(canvas.hardItem);
        key(SOFT_LEFT, SOFT_LEFT);
        waitForRace();
        assertEquals(0, GameCanvas.currentLevel);
        // This win scores below the first hard one, so neither best changes.
        GameState.kills = normal + 1;
        winWithCode();
        assertEquals(hard, saved(true)[1]);
        assertEquals(normal, saved(false)[1]);
        key(SOFT_RIGHT);
    }

    /** Two levels won in a row with an award, left, continued from the save, then to its end. */
    @Test
    public void e_campaign() throws Exception {
        // The tutorial is turned off so the campaign starts on level 0 itself.
        setOption(canvas.tutorialToggle, 0);
        choose(canvas.campaignItem);
        assertEquals(0, GameCanvas.currentLevel);
        key(SOFT_LEFT, SOFT_LEFT);
        waitForRace();
        assertTrue(GameCanvas.continueFlag);
        int power = GameState.getStat(3, false);
        GameState.kills = 2;
        // Winning level 0 gives an award: stat 3 rises by 10, a second choice unlocks, the
        // campaign moves to level 1 and its snapshot is saved.
        winWithCode();
        assertEquals("Award", title());
        assertEquals(power + 10, GameState.getStat(3, false));
        assertEquals(2, GameCanvas.maxChoice);
        assertEquals(1, GameCanvas.currentLevel);
        assertTrue(saved(false)[0] > 0);
        key(SOFT_LEFT);
        assertTrue(screen().leftKey == canvas.nextItem);
        assertTrue(((MenuItem) screen().items.lastElement()).value instanceof String[]);

        key(SOFT_LEFT, SOFT_LEFT);
        assertTrue(screen() == canvas.choiceScreen);
        assertTrue(GameCanvas.blinkPower);
        assertEquals(GameCanvas.selectedChoice, GameCanvas.awardedChoice);
        key(SOFT_LEFT);
        waitForRace();
        assertEquals(1, GameCanvas.currentLevel);
        winWithCode();
        assertEquals("New level", title());
        assertEquals(2, canvas.unlockedLevels);

        key(SOFT_LEFT, SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
        // Resetting the level shows that resuming takes level 2 from the saved snapshot.
        GameCanvas.currentLevel = 0;
        choose(canvas.campaignItem);
        assertEquals(2, GameCanvas.currentLevel);
        key(SOFT_LEFT, SOFT_LEFT);
        waitForRace();
        key(UP);
        code(54, 54);
        waitFor("the results", () -> GameCanvas.gameState == null && GameCanvas.screenState == 2);
        assertEquals(GameCanvas.stepCount - 2, GameCanvas.currentLevel);
        // The results screens are stepped through until the one whose left key leads on to the
        // next level.
        while (screen().leftKey != canvas.nextItem) {
            key(SOFT_LEFT);
        }
        key(SOFT_LEFT, SOFT_LEFT);
        assertTrue(screen() == canvas.choiceScreen);
        key(SOFT_LEFT);
        waitForRace();
        winWithCode();
        while (screen().leftKey != canvas.nextItem) {
            key(SOFT_LEFT);
        }
        // the last level is raced without choosing
        key(SOFT_LEFT, SOFT_LEFT);
        waitForRace();
        assertEquals(GameCanvas.stepCount - 1, GameCanvas.currentLevel);
        // The campaign total before the last level; the records row must add that level's score to
        // it.
        long total = GameCanvas.campaignTotal;
        winWithCode();
        assertEquals(1, GameCanvas.levelsCompleted);
        assertEquals(1, GameCanvas.maxChoice);
        key(SOFT_LEFT);
        assertEquals("Records", title());
        MenuItem first = (MenuItem) screen().items.elementAt(0);
        assertEquals(1, first.state);
        assertEquals(" " + (total + levelScore()), ((String[]) first.value)[1]);
        key(SOFT_LEFT);
        assertTrue(GameCanvas.textsLocal[47].startsWith((String) line(2)));
        key(SOFT_LEFT);
        assertTrue(screen() == canvas.mainScreen);
        // Once the campaign has ended the saved snapshot's length is 0 again.
        assertEquals(0, saved(false)[0]);
    }

    /** The records table, and clearing it after a confirmation. */
    @Test
    public void f_records() {
        choose(canvas.recordsItem);
        // The records screen is opened, then clearing asks for a confirmation before the table is
        // emptied.
        assertEquals(7, ((MenuItem) screen().items.elementAt(0)).kind);
        key(SOFT_LEFT);
        assertEquals("Clear records", title());
        key(SOFT_LEFT);
        assertEquals(33, ((MenuItem) screen().items.elementAt(0)).textIndices[0]);
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
    }
}
