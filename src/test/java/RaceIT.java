import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race itself from the main menu: won, lost, paused, the codes, and the rules it rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceIT extends Emulator {

    /**
     * Runs once for the class, so every test shares one started game and the screens the test
     * before it left.
     */
    @BeforeClass
    public static void startGame() {
        start();
        // Gets the tests to the main menu.
        key(FIRE, SOFT_LEFT);
        // Tutorial off, so a quick race goes straight to its level rather than running the
        // tutorial first.
        setOption(canvas.tutorialToggle, 0);
    }

    private static String row(int i) {
        // Each results row holds a String[] pair whose second element is the shown value; row 8 is
        // the level score.
        return ((String[]) ((MenuItem) screen().items.elementAt(i)).value)[1];
    }

    /** A quick race driven over the line: won, with the results and retry/menu keys. */
    @Test
    public void a_quickRaceWon() {
        quickRace();
        GameState race = GameCanvas.gameState;
        assertTrue(race.awaitingInput);
        // A race begins with spawnRate rivals.
        assertEquals(GameState.spawnRate, GameState.actors.length);
        // time enough whatever the rivals do
        GameState.timeLimit = 9000;
        driveToFinish();
        assertEquals("You win!", title());
        // Won means the view has scrolled to the end of the world.
        assertTrue(race.scrollStart + 1 >= race.worldWidth);
        assertTrue(GameState.timeBonus > 0);
        // The level score is the move, extra and time bonuses plus kills, less the penalty.
        assertEquals(GameState.moveBonus + GameState.extraBonus + GameState.timeBonus + GameState.kills
                - GameState.penalty, Integer.parseInt(row(8)));
        // Compared by identity: the soft keys hold the same item objects the canvas owns.
        assertTrue(screen().leftKey == canvas.retryItem);
        assertTrue(screen().rightKey == canvas.pauseMenuItem);
    }

    /** Retry races the level again; with the clock run out the race is lost. */
    @Test
    public void b_timeOut() {
        // Relies on a_quickRaceWon leaving the results screen, where the left soft key is retry.
        int level = GameCanvas.currentLevel;
        key(SOFT_LEFT);
        waitForRace();
        assertEquals(level, GameCanvas.currentLevel);
        // With 100 on the clock the race runs out shortly after UP starts it.
        GameState.timeLimit = 100;
        key(UP);
        // The results show once the race state is dropped and screenState is 2.
        waitFor("the results", () -> GameCanvas.gameState == null && GameCanvas.screenState == 2);
        assertEquals("Time out", title());
        // A lost race earns neither the time bonus nor the move bonus.
        assertEquals(0, GameState.timeBonus);
        assertEquals(0, GameState.moveBonus);
        assertTrue(screen().leftKey == canvas.retryItem);
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.mainScreen);
    }

    /** Pause: continue, options, help, retry, and quit to the menu after a confirmation. */
    @Test
    public void c_pauseMenu() {
        quickRace();
        key(UP);
        key(SOFT_LEFT);
        assertTrue(screen() == canvas.pauseScreen);
        int ticks = GameState.tickCount;
        // Paused, the tick counter must not move during the sleep.
        sleep(300);
        assertEquals(ticks, GameState.tickCount);
        choose(canvas.continueItem);
        assertEquals(1, GameCanvas.screenState);
        // Ticks come from the game thread, so this waits rather than checking at once.
        waitFor("the race to go on", () -> GameState.tickCount > ticks);

        key(SOFT_LEFT);
        choose(canvas.optionsItem);
        assertEquals("Options", title());
        assertEquals(4, screen().items.size());
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.pauseScreen);
        choose(canvas.helpItem);
        assertEquals("Help", title());
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.pauseScreen);

        GameState old = GameCanvas.gameState;
        choose(canvas.retryItem);
        waitForRace();
        // Retry builds a new race state instead of resetting the old one.
        assertFalse(old == GameCanvas.gameState);
        assertTrue(GameCanvas.gameState.awaitingInput);

        // while the race waits for its start, the pause key starts it
        key(SOFT_LEFT);
        assertFalse(GameCanvas.gameState.awaitingInput);
        key(SOFT_LEFT);
        // Quitting asks first; the right soft key cancels back to the pause screen, the left
        // confirms.
        choose(canvas.mainMenuItem);
        assertEquals("Main menu", title());
        key(SOFT_RIGHT);
        assertTrue(screen() == canvas.pauseScreen);
        choose(canvas.mainMenuItem);
        key(SOFT_LEFT);
        assertTrue(screen() == canvas.mainScreen);
        // Back at the menu no race state is kept.
        assertNull(GameCanvas.gameState);
    }

    /** #61* adds 15000 points, #56* wins the race at once. */
    @Test
    public void d_codes() {
        quickRace();
        key(UP);
        // MIDP key codes for '#', '6', '1', '*'.
        key(35, 54, 49, 42);
        assertEquals(15000, GameState.score);
        key(35, 53, 54, 42);
        assertEquals(GameCanvas.textsLocal[10], GameCanvas.gameState.debugMessage);
        waitFor("the results", () -> GameCanvas.gameState == null && GameCanvas.screenState == 2);
        assertEquals("You win!", title());
        // The 15000 from the first code counts in the extra bonus.
        assertTrue(GameState.extraBonus >= 15000);
        key(SOFT_RIGHT);
    }

    /** Places a stopped rival beside the player, near enough to hit, not so near that they bump. */
    private static void beside(Actor rival) {
        // Stopped and at no target speed, the rival stays where it is put.
        rival.hitPoints = 0;
        rival.targetSpeed = 0;
        rival.velocity = 0;
        // + binds tighter than <<, so this is (posX + 4) << 4, four fraction bits: posX 100 gives
        // 1664.
        rival.fixedPosX = GameState.player.posX + 4 << 4;
        // targetLateral matches posY so the rival does not steer out of reach.
        rival.posY = rival.targetLateral = GameState.player.posY + 36;
        waitFor("the rival marked in reach", () -> GameState.target == rival && GameState.cursorSprite.active);
    }

    /** A rival in reach is the target: a hit takes its health and pushes it off; beaten, it drops a gem. */
    @Test
    public void e_combat() {
        quickRace();
        key(DOWN);
        Actor rival = GameState.actors[0];
        beside(rival);
        int health = rival.health;
        key(FIRE);
        assertEquals(1, GameState.hits);
        assertTrue(rival.health < health);
        // The effect timer is set to the health the hit took.
        assertEquals(health - rival.health, Actor.effectTimer);
        // A hit pushes the rival further out than where it was placed.
        assertTrue(rival.targetLateral > GameState.player.posY + 36);
        // Each hit pushes the rival away, so it is put back beside the player before every one; at
        // most 10 tries.
        for (int i = 0; i < 10 && rival.health > 0; i++) {
            beside(rival);
            key(FIRE);
            sleep(200);
        }
        // A beaten rival is stunned, drops the gem and stops being the target.
        assertEquals(1, GameState.kills);
        assertTrue(rival.stunned);
        assertTrue(GameState.gemSprite.active);
        assertFalse(GameState.target == rival);
        canvas.keyPressed(SOFT_LEFT);
        // Gives the pause screen time to come up before choosing from it.
        sleep(300);
        choose(canvas.mainMenuItem);
        key(SOFT_LEFT);
    }

    /** Driving into a rival pushes both apart; coins on the line add to the score. */
    @Test
    public void f_bumpsAndPickups() {
        quickRace();
        key(UP);
        Actor rival = GameState.actors[0];
        rival.hitPoints = 0;
        rival.targetSpeed = 0;
        rival.velocity = 0;
        // One step nearer than beside() uses, close enough to bump.
        rival.fixedPosX = GameState.player.posX + 3 << 4;
        rival.posY = rival.targetLateral = GameState.player.targetLateral + 4;
        int lateral = GameState.player.targetLateral;
        waitFor("the push", () -> GameState.player.targetLateral != lateral);
        // A bump pushes the player to a smaller lateral and the rival past its own.
        assertTrue(GameState.player.targetLateral < lateral);
        assertTrue(rival.targetLateral > lateral + 4);
        // A bump scores nothing.
        assertEquals(0, GameState.score);

        for (int i = 0; i < GameState.actors.length; i++) {
            // 5000 << 4 moves every rival to 80000 fixed, out of the way of the coin run.
            GameState.actors[i].fixedPosX = 5000 << 4;
        }
        GameState.player.targetLateral = GameCanvas.currentLevel == 0 ? -30 : 20;
        // Held down without release until the coins are reached, for up to 30 seconds.
        canvas.keyPressed(UP);
        waitFor("the coins", () -> GameState.score >= 20, 30000);
        canvas.keyReleased(UP);
        // Coins add to the score in tens.
        assertEquals(0, GameState.score % 10);
    }
}
