import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game with a /lang that holds a portal address and the "demo" key (src/test/demo/lang).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoIT extends Emulator {

    @BeforeClass
    public static void startGame() {
        start();
        // FIRE takes the first language and SOFT_LEFT answers the sound question, so the texts
        // checked below are English.
        key(FIRE, SOFT_LEFT);
        // With the tutorial off, the campaign leads straight into the race.
        setOption(canvas.tutorialToggle, 0);
    }

    /** The first campaign level won ends on the demo message; no levels are unlocked. */
    @Test
    public void a_demoEnding() {
        assertTrue(GameCanvas.demoMode);
        choose(canvas.campaignItem);
        key(SOFT_LEFT, SOFT_LEFT);
        waitForRace();
        winWithCode();
        // The first item holds only the start of the message, so a prefix is checked.
        assertTrue("The demo ends here. Get the full game?".startsWith((String) ((MenuItem) screen().items.elementAt(0)).value));
        assertEquals("http://localhost/full", GameCanvas.demoUrl);
        assertTrue(screen().leftKey == canvas.demoItemRef);
        assertEquals(1, canvas.unlockedLevels);
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
    }

    /** The portal entry asks first, then opens the address and ends the game. */
    @Test
    public void b_portal() {
        assertEquals("http://localhost/portal", GameCanvas.portalUrl);
        // The portal entry sits second from last.
        MenuItem portal = (MenuItem) screen().items.elementAt(screen().items.size() - 2);
        assertEquals("More games", GameCanvas.texts[portal.textIndices[0]]);
        choose(portal);
        assertEquals("More games", title());
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
        choose(portal);
        key(SOFT_LEFT);
        // This ends the game, so the test must come last; the name order sees to that.
        waitFor("the end of the game loop", () -> canvas.startupState == -1);
    }
}
