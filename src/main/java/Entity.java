import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite with animations. A definition from /spr names, for each state, an entry of
 * GameCanvas.sprites: the animations of that state, each a row of GameCanvas.animations with the
 * first frame (in GMIDlet.frames), the frame count, the anchor's x and y inside the frame, the
 * frame a finished animation goes back to and the ticks a frame stays.
 */
public class Entity {
    public static Entity[] sprites;

    public int index;
    public boolean active;
    public boolean visible;
    public int screenX;
    public int screenY;
    public int animIndex;
    // 3 is drawn mirrored
    public int facing;
    // an entity drawn at the feet of this one
    public Entity attachment;
    public int[][] frames;
    public int state = -1;
    public int frame;
    // shown as a number under a placed sprite
    public int seed;

    // GameCanvas.sprites entry of each state: plain first, then the language variants, then locked
    private byte[] variants;
    private int tick;
    // set by setPosition: updateFrame draws the sprite too
    private boolean placed;

    public static void allocate(int n) {
        sprites = new Entity[n];
    }

    public Entity() {
    }

    /**
     * An instance of a loaded definition.
     */
    public Entity(Entity definition) {
        share(definition);
    }

    private void share(Entity definition) {
        variants = definition.variants;
        index = definition.index;
    }

    public void load(DataInputStream in) throws IOException {
        variants = new byte[in.readByte()];
        in.readFully(variants);
    }

    /**
     * Reads the sprite (-1: the racer chosen for the race), the state, facing and the sprite it
     * carries (-1: none).
     */
    public void readFromStream(DataInputStream in) throws IOException {
        int sprite = in.readByte();
        // A negative sprite number takes the definition of the racer picked in
        // GameCanvas.selectedChoice.
        share(sprites[sprite >= 0 ? sprite : GameCanvas.selectedChoice]);
        setState(in.readByte());
        init();
        facing = in.readByte();
        sprite = in.readByte();
        if (sprite >= 0) {
            attachment = new Entity(sprites[sprite]);
            attachment.setState(-1);
            attachment.init();
        }
    }

    /**
     * -1 plain, 0 to 2 the language variants, 3 locked; a state the definition lacks is drawn
     * plain. Takes the animation rows of that state.
     */
    public void setState(int s) {
        state = s;
        // Entry s + 1, so state -1 reads entry 0. A state past the end of variants also falls back
        // to entry 0: with two entries, state 3 looks for entry 4 and gets the plain one.
        byte[] anims = GameCanvas.sprites[variants[s + 1 < variants.length ? s + 1 : 0]];
        frames = new int[anims.length][];
        for (int a = 0; a < anims.length; a++) {
            byte[] row = GameCanvas.animations[anims[a]];
            frames[a] = new int[row.length];
            for (int i = 0; i < row.length; i++) {
                // Table bytes are taken unsigned, so a stored 200 stays 200 instead of becoming
                // -56.
                frames[a][i] = row[i] & 0xff;
            }
        }
    }

    public void init() {
        tick = 0;
        active = true;
        visible = true;
    }

    /**
     * Starts animation anim, from its first frame when restart is set, else from the frame shown.
     */
    public void play(int anim, boolean restart) {
        animIndex = anim;
        // A frame beyond the new animation's count would index past its images, so it starts over
        // at 0.
        if (restart || frame >= frames[anim][1]) {
            frame = 0;
        }
        tick = 0;
    }

    public void setSequence(int anim, int f) {
        animIndex = anim;
        frame = f;
        tick = 0;
    }

    /**
     * Advances the animation; a finished one goes back to its loop frame. A sprite placed with
     * setPosition is drawn here as well.
     */
    public void updateFrame() {
        if (!active) {
            return;
        }
        int[] row = frames[animIndex];
        // row[5] is the number of ticks each frame stays. After the last frame the animation
        // resumes at frame row[4], not at 0.
        if (++tick >= row[5]) {
            tick = 0;
            if (++frame >= row[1]) {
                frame = row[4];
            }
        }
        if (placed) {
            draw(0, 0);
        }
    }

    public void draw(int dx, int dy) {
        if (!visible) {
            return;
        }
        Image img = image();
        int x = dx + left();
        int y = dy + top();
        // Mirroring is done by drawRegion. left() has already moved the anchor to the other side
        // to match.
        GMIDlet.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                facing == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        if (placed && seed > 0) {
            // The number is centred on the anchor's x, 2 pixels below the frame.
            GMIDlet.drawNumber(11, seed, 4, dx + screenX, y + img.getHeight() + 2, 1, true);
        }
    }

    public void release() {
        // After release, updateFrame and draw return early. setState must run again before any
        // position query.
        frames = null;
        active = false;
        visible = false;
        placed = false;
    }

    public void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
        placed = true;
    }

    private Image image() {
        return GMIDlet.frames[frames[animIndex][0] + frame];
    }

    public int left() {
        int ax = frames[animIndex][2];
        // Mirrored, the anchor is measured from the right edge. With width 20 and ax 5, left is
        // screenX - 5 plain and screenX - 15 mirrored.
        return screenX - (facing == 3 ? image().getWidth() - ax : ax);
    }

    public int right() {
        return left() + image().getWidth();
    }

    public int top() {
        return screenY - frames[animIndex][3];
    }

    public int bottom() {
        return top() + image().getHeight();
    }

    /**
     * How far the frame reaches below the anchor.
     */
    public int spriteHeight() {
        return bottom() - screenY;
    }

    /**
     * True when the frames overlap across the screen; depth is the caller's to compare.
     */
    public boolean collidesWith(Entity other) {
        // Only x ranges are compared; frames at different heights still count as overlapping.
        return left() < other.right() && other.left() < right();
    }
}
