/*
 * Start the game once in the headless emulator and walk through start-up and each menu in name
 * order (a_ to i_), each test picking up where the last left the game, mostly on the main menu.
 * State carries over through the shared canvas and GMIDlet settings: a_startUp picks German,
 * c_options switches to English, so later tests expect English texts. i_quit ends the game loop,
 * so it has to stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up and the menus around the race, one feature a test, in the order a user meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT extends Emulator {

    @BeforeClass
    public static void startGame() {
        start();
    }

    /**
     * The text a toggle currently shows: choice picks the entry of textIndices, so choice 1 of {5,
     * 9} gives texts[9].
     */
    private static String text(MenuItem item) {
        return GameCanvas.texts[item.textIndices[item.choice]];
    }

    /** Title, then the loading splash while loading runs; on a first run the language choice, then sound yes/no. */
    @Test
    public void a_startUp() {
        // startStates holds each change of screenState seen while starting; the pattern also
        // accepts a leading -1 and a -2 between -3 and the final -1.
        assertTrue(startStates.toString(), startStates.toString().matches("(-1 )?-3 (-2 )?-1 "));
        // loadProgress is polled every 20 ms, so the last values may be missed; 97 leaves room for
        // that.
        assertTrue(maxProgress >= 97);
        assertTrue((screen().flags & 0x20) != 0);
        assertEquals(2, screen().items.size());
        assertTrue(((MenuItem) screen().items.elementAt(1)).value instanceof Image);

        // DOWN then FIRE picks the second language, which sets localeIndex 1 and reloads every
        // text in German.
        key(DOWN, FIRE);
        assertEquals(1, GameCanvas.localeIndex);
        assertEquals("Deutsch", GameCanvas.texts[12]);
        assertTrue(screen() == canvas.soundScreen);
        assertEquals("Mit Ton spielen?", ((MenuItem) screen().items.elementAt(0)).value);

        // SOFT_LEFT answers yes: setting 3 becomes 1, and settingsDirty stays true until the
        // settings are saved.
        key(SOFT_LEFT);
        assertTrue(screen() == canvas.mainScreen);
        assertEquals(1, GMIDlet.getSetting(3));
        assertTrue(GMIDlet.settingsDirty);
    }

    /** The selection moves and wraps; the selected item's description scrolls at the bottom. */
    @Test
    public void b_mainMenu() {
        // Trace: the selection starts on randomItem, and UP wraps to quitItem. DOWN, DOWN passes
        // randomItem and lands on campaignItem. Three more DOWN then four UP end on randomItem
        // again.
        Screen main = screen();
        assertTrue(main.selectedItem == canvas.randomItem);
        key(UP);
        assertTrue(main.selectedItem == canvas.quitItem);
        key(DOWN, DOWN);
        assertTrue(main.selectedItem == canvas.campaignItem);
        assertEquals("Die Level der Reihe nach", GameCanvas.textsExtra[main.selectedItem.extraIndex]);
        key(DOWN, DOWN, DOWN);
        // Either flag is enough, since the test does not fix how many items fit on the screen.
        assertTrue(main.hasItemsAbove() || main.hasItemsBelow());
        key(UP, UP, UP, UP);
        assertTrue(main.selectedItem == canvas.randomItem);
    }

    /** Each toggle changes with left/right, language switches every text; saved on leaving. */
    @Test
    public void c_options() throws Exception {
        choose(canvas.optionsItem);
        assertEquals("Optionen", title());
        // The sound toggle is selected first; choice 1 matches setting 3 from a_startUp, and RIGHT
        // flips it off.
        MenuItem sound = screen().selectedItem;
        assertEquals(18, sound.labelIndex);
        assertEquals(1, sound.choice);
        key(RIGHT);
        assertEquals(0, GMIDlet.getSetting(3));
        MenuItem music = (MenuItem) screen().items.elementAt(1);
        // Each toggle writes its setting at once, so the flags change before the screen is left.
        key(DOWN, LEFT);
        assertEquals(0, GMIDlet.getSetting(16));
        assertEquals("Musik aus", text(music));
        key(DOWN, FIRE);
        assertEquals(0, GMIDlet.getSetting(4));
        key(DOWN, DOWN, RIGHT);
        assertEquals(0, GMIDlet.getSetting(32));

        // RIGHT on the language toggle steps from German to English, and the texts change at once.
        key(DOWN);
        assertEquals(11, screen().selectedItem.labelIndex);
        key(RIGHT);
        assertEquals(0, GameCanvas.localeIndex);
        assertEquals("Options", GameCanvas.texts[3]);
        assertEquals("English", text(screen().selectedItem));

        // Leaving saves to record 1 of store "op": first the runtimeFlags byte, then a byte that
        // is 0 here. The four cleared options are the bits 3, 4, 16 and 32 of runtimeFlags.
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
        RecordStore store = RecordStore.openRecordStore("op", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(GMIDlet.runtimeFlags, saved.readByte());
        assertEquals(0, saved.readByte());
        assertEquals(0, GMIDlet.runtimeFlags & (3 | 4 | 16 | 32));

        // Reopening shows the saved state: the sound toggle is selected and shows choice 0.
        choose(canvas.optionsItem);
        assertEquals(0, screen().selectedItem.choice);
        key(SOFT_RIGHT);
    }

    /** Reset progress asks first, then locks the levels again. */
    @Test
    public void d_resetProgress() {
        // Levels are unlocked directly so the reset has something to undo: SOFT_RIGHT declines and
        // keeps 3, SOFT_LEFT confirms and restores 1.
        canvas.unlockedLevels = 3;
        choose(canvas.optionsItem);
        choose(canvas.resetItem);
        assertEquals("Reset all progress?", ((MenuItem) screen().items.elementAt(1)).value);
        key(SOFT_RIGHT);
        assertEquals(3, canvas.unlockedLevels);
        choose(canvas.resetItem);
        key(SOFT_LEFT);
        assertEquals(1, canvas.unlockedLevels);
        assertEquals("Options", title());
        key(SOFT_RIGHT);
    }

    /** Four help pages, paged with left and right, arrows shown while there is more. */
    @Test
    public void e_help() {
        choose(canvas.helpItem);
        Screen help = screen();
        assertEquals("Help", title());
        assertTrue(help.pageDown);
        assertFalse(help.pageUp);
        Object first = help.items;
        // Three RIGHTs reach the fourth and last page. Its image 46 is loaded while help is shown
        // and released on leaving. Paging back gives the same Vector as the first page.
        key(RIGHT, RIGHT, RIGHT);
        assertFalse(help.pageDown);
        assertTrue(help.pageUp);
        MenuItem row = (MenuItem) help.items.elementAt(1);
        assertEquals(9, row.kind);
        assertEquals(46, ((byte[]) ((MenuItem[]) row.value)[0].value)[0]);
        assertNotNull(GMIDlet.images[46]);
        key(LEFT, LEFT, LEFT);
        assertTrue(help.items == first);
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
        assertNull(GMIDlet.images[46]);
    }

    /** App info shows the suite's name and version. */
    @Test
    public void f_appInfo() {
        choose(canvas.appInfoItem);
        assertEquals("About", title());
        assertEquals("Racer", ((MenuItem) screen().items.elementAt(0)).value);
        assertEquals("Version: 1.0.0", ((MenuItem) screen().items.lastElement()).value);
        key(SOFT_RIGHT);
    }

    /** No records yet: nothing to clear. */
    @Test
    public void g_records() {
        choose(canvas.recordsItem);
        assertEquals("Records", title());
        // With no records the one item is text 33, and no left soft key is offered.
        assertEquals(33, ((MenuItem) screen().items.elementAt(0)).textIndices[0]);
        assertNull(screen().leftKey);
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
    }

    /**
     * In the menus: #46* opens every level, #33* shows level descriptions, #65* every racer, #57*
     * clears the save. The 5 of a code also selects, as key 5 does in every menu.
     */
    @Test
    public void h_codes() throws Exception {
        // #46* unlocks up to stepCount - 1, and #33* adds descriptions, which makes two items.
        // Each code's 5 reopens the selected play screen, so a SOFT_RIGHT follows it.
        code(52, 54);
        assertEquals(GameCanvas.stepCount - 1, canvas.unlockedLevels);
        code(51, 51);
        choose(canvas.playItem);
        key(LEFT);
        assertEquals(GameCanvas.stepCount - 1, GameCanvas.currentLevel);
        assertTrue(screen().leftKey == canvas.levelItem);
        assertEquals(2, screen().items.size());
        key(SOFT_RIGHT);
        code(54, 53);
        assertEquals(GameCanvas.choiceCount - 1, GameCanvas.maxChoice);
        key(SOFT_RIGHT);
        choose(canvas.playItem);
        key(SOFT_LEFT);
        // choiceCount - 1 RIGHTs reach the last racer; startItem as the left key shows #65* opened
        // it.
        for (int i = 0; i < GameCanvas.choiceCount - 1; i++) {
            key(RIGHT);
        }
        assertTrue(screen().leftKey == canvas.startItem);
        key(SOFT_RIGHT);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("op"));
        // #57* deletes store "op"; listRecordStores may return null when no store is left.
        code(53, 55);
        key(SOFT_RIGHT);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("op"));
        assertTrue(screen() == canvas.mainScreen);
    }

    /** Quit asks first; no stays, yes ends the game loop with the settings saved. */
    @Test
    public void i_quit() throws Exception {
        choose(canvas.quitItem);
        assertEquals("Quit the game?", ((MenuItem) screen().items.elementAt(0)).value);
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
        // settingsDirty is forced true so the check after quitting shows that yes saved the
        // settings before the loop ended.
        GMIDlet.settingsDirty = true;
        choose(canvas.quitItem);
        key(SOFT_LEFT);
        waitFor("the end of the game loop", () -> canvas.startupState == -1);
        assertFalse(GMIDlet.settingsDirty);
    }
}
