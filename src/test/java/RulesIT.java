import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, on its own loaded data: sprite animation, bounds and
 * collision, the settings bits, the campaign snapshot and the records table.
 */
public class RulesIT extends Emulator {

    /**
     * No keys: these tests call the game code directly on its loaded data.
     */
    @BeforeClass
    public static void startGame() {
        start();
    }

    private static Entity sprite(Entity definition) {
        Entity e = new Entity(definition);
        e.setState(-1);
        e.init();
        return e;
    }

    /** Frames advance after their ticks and a finished animation goes back to its loop frame. */
    @Test
    public void animationStepsAndLoops() {
        Entity coin = sprite(GameState.coinSprite);
        // Ticks per frame of sequence 0; with 4, three updates stay on frame 0 and the fourth
        // moves to 1.
        int ticks = coin.frames[0][5];
        for (int i = 1; i < ticks; i++) {
            coin.updateFrame();
        }
        assertEquals(0, coin.frame);
        coin.updateFrame();
        assertEquals(1, coin.frame);
        for (int i = 0; i < ticks; i++) {
            coin.updateFrame();
        }
        // After the last frame the animation returns to the loop frame, frames[0][4].
        assertEquals(coin.frames[0][4], coin.frame);

        // the gem's animations were slowed to 8 ticks a frame at loading
        assertEquals(8, GameState.gemSprite.frames[1][5]);
        coin.setSequence(0, 1);
        coin.active = false;
        // An inactive sprite does not advance its frame.
        for (int i = 0; i < ticks; i++) {
            coin.updateFrame();
        }
        assertEquals(1, coin.frame);
        // play without restart keeps the current frame; with restart it goes back to 0.
        coin.play(0, false);
        assertEquals(1, coin.frame);
        coin.play(0, true);
        assertEquals(0, coin.frame);
    }

    /** Bounds follow the anchor inside the frame, mirrored ones too; collision is overlap across. */
    @Test
    public void boundsAndCollision() {
        Entity racer = sprite(Entity.sprites[0]);
        racer.screenX = 100;
        racer.screenY = 200;
        int w = racer.right() - racer.left();
        // left() is screenX less the anchor x, frames[0][2]; bottom() is screenY itself.
        assertEquals(100 - racer.frames[0][2], racer.left());
        assertEquals(200, racer.bottom());
        assertEquals(0, racer.spriteHeight());
        // Mirrored, the bounds keep the same width.
        racer.facing = 3;
        assertEquals(w, racer.right() - racer.left());

        Entity other = sprite(Entity.sprites[1]);
        other.screenY = 50;
        other.screenX = 100 + w - 1;
        // The rows differ by 150 and the two still collide, so only the horizontal overlap decides
        // here; one pixel of overlap is enough.
        assertTrue(racer.collidesWith(other));
        assertTrue(other.collidesWith(racer));
        other.screenX = 100 + w + 1;
        assertFalse(racer.collidesWith(other));

        // a locked choice is drawn with its locked frames
        racer.setState(3);
        assertFalse(racer.frames[0][0] == other.frames[0][0]);
    }

    /** Each setting is its own bit group; toggles see a choice of two. */
    @Test
    public void settingsBits() {
        GMIDlet.runtimeFlags = 0x34;
        GMIDlet.setSetting(3, 2);
        // The first argument acts as the bit mask: 2 in mask 3 on 0x34 gives 0x36, and the group
        // then reads 1.
        assertEquals(0x36, GMIDlet.runtimeFlags);
        assertEquals(1, GMIDlet.getSetting(3));
        GMIDlet.setSetting(32, 0);
        // Mask 32 with 0 clears bit 0x20: 0x36 becomes 0x16, and bit 0x10 still reads 1.
        assertEquals(0x16, GMIDlet.runtimeFlags);
        assertEquals(0, GMIDlet.getSetting(32));
        assertEquals(1, GMIDlet.getSetting(16));
        GMIDlet.setSetting(3, 0);
        assertEquals(0, GMIDlet.getSetting(3));
        // Clearing mask 3 leaves bit 0x04 set.
        assertEquals(1, GMIDlet.getSetting(4));
    }

    /** The campaign snapshot brings back the level, the choice, the total, the limits and the stats. */
    @Test
    public void snapshotRoundTrip() throws Exception {
        GameCanvas.currentLevel = 2;
        GameCanvas.selectedChoice = 1;
        GameCanvas.campaignTotal = 1234;
        GameState.timeLimit = 2900;
        GameState.spawnRate = 7;
        GameState.values[5] = 77;
        GameState.levelSeeds[1] = 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameState.writeState(new DataOutputStream(bytes));

        GameCanvas.currentLevel = GameCanvas.selectedChoice = 0;
        GameCanvas.campaignTotal = 0;
        GameState.timeLimit = 3000;
        GameState.spawnRate = 6;
        // Everything is reset to other values first, so the asserts below can only pass through
        // readState.
        System.arraycopy(GameState.defaults, 0, GameState.values, 0, GameState.values.length);
        GameState.levelSeeds[1] = 0;
        GameState.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(1, GameCanvas.selectedChoice);
        assertEquals(1234, GameCanvas.campaignTotal);
        assertEquals(2900, GameState.timeLimit);
        assertEquals(7, GameState.spawnRate);
        assertEquals(77, GameState.values[5]);
        assertEquals(3, GameState.levelSeeds[1]);
        assertEquals(77, GameState.getStat(1, false));
        GameCanvas.levelSeed = 3;
        // With level seed 3 the stat reads 80, three above the raw 77.
        assertEquals(80, GameState.getStat(1, true));
        // Put back because this class runs its tests in no fixed order.
        GameCanvas.levelSeed = 0;
    }

    /** Near the camera a road-side object is brightened, each channel stopping at 255. */
    @Test
    public void vectorColoursClamp() {
        Image image = Image.createImage(40, 60);
        // object 2 is the sign, a white pole up from its base; scale 16 is the nearest row's
        GameCanvas.drawVectorObject(image.getGraphics(), 2, 20, 50, 16, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 20, 40, 1, 1);
        // Alpha masked off; white means every brightened channel stopped at 255.
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    /** Totals enter the table in order and push the lower ones down; a low one gets no place. */
    @Test
    public void recordsOrdering() {
        // The returned place counts from 0, top of the table; -1 means no place.
        assertEquals(0, canvas.insertRecord(500));
        assertEquals(0, canvas.insertRecord(900));
        assertEquals(1, canvas.insertRecord(700));
        assertEquals(-1, canvas.insertRecord(0));
        canvas.insertRecord(100);
        canvas.insertRecord(200);
        assertEquals(-1, canvas.insertRecord(50));
        // The table is full at five, so 150 takes the last place and pushes 100 out.
        assertEquals(4, canvas.insertRecord(150));
        Screen table = canvas.buildRecordsScreen(4, -1);
        assertEquals(5, table.items.size());
        assertEquals(" 900", ((String[]) ((MenuItem) table.items.elementAt(0)).value)[1]);
        assertEquals(" 150", ((String[]) ((MenuItem) table.items.elementAt(4)).value)[1]);
        // The row passed to buildRecordsScreen is marked with state 1; totals are shown with a
        // leading space.
        assertEquals(1, ((MenuItem) table.items.elementAt(4)).state);
    }
}
