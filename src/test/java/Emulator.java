import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the packaged suite in MicroEmulator's headless mode on the 240x320 device, and drives it as
 * a user does: keys in, screens out.
 */
abstract class Emulator {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameCanvas canvas;
    // the splash states and loading progress seen while the game started
    static final StringBuilder startStates = new StringBuilder();
    static int maxProgress;


    static void start() {
        // The emulator runs on its own thread, so this one can poll the game's static state while
        // it starts.
        new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", "target/racer.jad",
                "--device", "org/microemu/device/large/device.xml", "--quiet", "GMIDlet"})).start();
        int last = 0;
        long end = System.currentTimeMillis() + 40000;
        // Each change of screenState is logged until the menu state 2 appears. This loop gives up
        // after 40 s without failing, and waitFor then fails if no screen shows.
        while (GameCanvas.screenState != 2 && System.currentTimeMillis() < end) {
            if (GameCanvas.instance != null && GameCanvas.screenState != last) {
                last = GameCanvas.screenState;
                startStates.append(last).append(' ');
            }
            maxProgress = Math.max(maxProgress, GameCanvas.loadProgress);
            sleep(20);
        }
        waitFor("the first menu", () -> GameCanvas.instance != null && GameCanvas.instance.currentScreen != null);
        canvas = GameCanvas.instance;
        sleep(300);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, done, 20000);
    }

    static void waitFor(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Presses and releases a key, waits (up to ten seconds) until the game loop has taken it from
     * pendingKey, then gives the loop time to act on it. Keys that never reach pendingKey pass
     * straight through.
     */
    static void key(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            long end = System.currentTimeMillis() + 10000;
            // The wait ends silently after ten seconds. A key still pending then is not reported.
            while (canvas.pendingKey == code && System.currentTimeMillis() < end) {
                sleep(20);
            }
            sleep(250);
        }
    }

    static Screen screen() {
        return canvas.currentScreen;
    }

    static String title() {
        return GameCanvas.texts[screen().titleIndex];
    }

    /**
     * Moves the selection down to item, then selects it.
     */
    static void choose(MenuItem item) {
        // Only DOWN is pressed, so items above are reached by the selection wrapping round. Twenty
        // presses bound the search.
        for (int i = 0; i < 20 && screen().selectedItem != item; i++) {
            key(DOWN);
        }
        if (screen().selectedItem != item) {
            fail("no such item on the screen");
        }
        key(FIRE);
    }

    /**
     * From the main menu with the tutorial option off, into a quick race on its starting line.
     */
    static void quickRace() {
        choose(canvas.randomItem);
        key(SOFT_LEFT);
        waitFor("the choice screen", () -> screen() == canvas.choiceScreen);
        key(SOFT_LEFT);
        waitForRace();
    }

    static void waitForRace() {
        waitFor("the race", () -> GameCanvas.screenState == 1 && GameCanvas.gameState != null, 30000);
        sleep(200);
    }

    /**
     * Holds UP until the race ends.
     */
    static void driveToFinish() {
        // The key is pressed and not released, so UP stays held for the whole race; key() would
        // release it at once.
        canvas.keyPressed(UP);
        waitFor("the end of the race", () -> GameCanvas.screenState == 2 && GameCanvas.gameState == null, 60000);
        canvas.keyReleased(UP);
        sleep(200);
    }

    /** Keys '#', a, b, '*'. */
    static void code(int a, int b) {
        // Key codes are the characters' codes: 35 is '#', 42 is '*'.
        key(35, a, b, 42);
    }

    /** Starts the race and wins it with the code #56*. */
    static void winWithCode() {
        key(UP);
        code(53, 54);
        waitFor("the results", () -> GameCanvas.gameState == null && GameCanvas.screenState == 2);
    }

    static void setOption(MenuItem toggle, int choice) {
        choose(canvas.optionsItem);
        // Unlike choose, this does not fail when the toggle is never reached.
        for (int i = 0; i < 10 && screen().selectedItem != toggle; i++) {
            key(DOWN);
        }
        // No limit: choice must be a value the toggle cycles to, or this never ends.
        while (toggle.choice != choice) {
            key(RIGHT);
        }
        // SOFT_RIGHT leaves the options and saves them.
        key(SOFT_RIGHT);
    }
}
