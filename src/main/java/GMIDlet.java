import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the drawing, loading, settings and sound helpers every class calls.
 */
public final class GMIDlet extends MIDlet {
    public static Graphics graphics;
    public static Image[] images = new Image[52];
    // frame images from /fr, numbered as the animation tables of /l number them
    public static Image[] frames;
    // key map from /l: 3, 4 fire; 7 up; 8 down; 9 left; 10 right; 11 left soft; 12 right soft
    public static byte[] keyCodes = new byte[13];
    // one bit group a setting: 3 sound level, 4 vibration, 16 music, 32 tutorial
    public static int runtimeFlags = 0x34;
    // image stages at the head of /l
    public static int stageCount = 3;
    public static boolean settingsDirty;
    // road colours from the tail of /l
    public static int[] roadColors;

    private static Font[] fonts;
    private static int[] fontColors;
    private static int fontFace = Font.FACE_PROPORTIONAL;
    private static int fontSize = Font.SIZE_MEDIUM;
    private static Player music;
    private static int musicState = -1;
    // tone of each sound command: 0 back, 1 hit, 2 pickup, 3 crash, 4 move, 5 select
    private static final byte[] TONES = {60, 72, 84, 40, 67, 79};

    private GameCanvas canvas;

    protected void startApp() {
        // The platform calls startApp again after a pause, so the existing canvas is shown again
        // rather than rebuilt.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        stopAll();
    }

    public void destroyApp(boolean unconditional) {
        quit();
    }

    /**
     * Saves changed settings and ends the game loop, which then notifies the platform.
     */
    public void quit() {
        // Settings are written before the loop is told to stop, while the canvas can still save
        // them.
        if (settingsDirty) {
            settingsDirty = false;
            canvas.saveRecords();
        }
        stopAll();
        canvas.startupState = -1;
    }

    public static void drawText(int font, String s, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.setColor(fontColors[font]);
        graphics.drawString(s, x, y, anchor);
    }

    public static int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static void drawSprite(int id, int x, int y, int anchor) {
        graphics.drawImage(images[id], x, y, anchor);
    }

    /**
     * Draws cell (col, row) of image id cut into cols x rows cells, its top left at x, y.
     */
    public static void drawSprite(int id, int x, int y, int cols, int rows, int col, int row) {
        Image img = images[id];
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        graphics.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int spriteWidth(int id) {
        return images[id].getWidth();
    }

    public static int spriteHeight(int id) {
        return images[id].getHeight();
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * Draws value with the digits of image id (ten columns, rows rows), from row row, its top at y
     * and starting at x, or centred on x.
     */
    public static void drawNumber(int id, int value, int rows, int x, int y, int row, boolean centred) {
        String digits = Integer.toString(value);
        int w = images[id].getWidth() / 10;
        if (centred) {
            // This shifts by half the total width, because shift binds looser than multiply. Value
            // 125 with 8-pixel digits is 24 wide, so x moves left by 12.
            x -= digits.length() * w >> 1;
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // A minus sign sorts below '0' and is not drawn, but its width is still stepped over.
            if (c >= '0') {
                drawSprite(id, x, y, 10, rows, c - '0', row);
            }
            x += w;
        }
    }

    /**
     * Reads a short length and that many bytes of PNG. A non-negative slot keeps the image there.
     */
    public static Image readImage(DataInputStream in, int slot) throws IOException {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        Image img = Image.createImage(data, 0, data.length);
        if (slot >= 0) {
            images[slot] = img;
        }
        return img;
    }

    public static void loadFrames(DataInputStream in) throws IOException {
        frames = new Image[in.readShort()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = readImage(in, -1);
        }
    }

    /**
     * Reads a block of images, each with the index it goes to. With variant -1 every image goes to
     * its own index; otherwise only entry variant is kept, in slot. With keep set, images already
     * loaded stay.
     */
    public static void loadAsset(DataInputStream in, int slot, int variant, boolean keep) throws IOException {
        // With variant set, the stored index of each entry is read but ignored.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            int index = in.readUnsignedByte();
            if (variant >= 0) {
                index = i == variant ? slot : -1;
            }
            // Skipping reads the entry's length first, so the stream stays at the start of the
            // next entry either way.
            if (index < 0 || keep && images[index] != null) {
                in.skipBytes(in.readShort());
            } else {
                readImage(in, index);
            }
        }
    }

    public static void loadBlocks(DataInputStream in) throws IOException {
        roadColors = new int[in.readShort()];
        for (int i = 0; i < roadColors.length; i++) {
            roadColors[i] = in.readInt();
        }
    }

    /**
     * A font file lists the fonts by number: style and colour. The face and size come from
     * setTheme.
     */
    public static void loadFont(DataInputStream in) throws IOException {
        int count = in.readByte();
        fonts = new Font[count];
        fontColors = new int[count];
        for (int i = 0; i < count; i++) {
            fonts[i] = Font.getFont(fontFace, in.readByte(), fontSize);
            fontColors[i] = in.readInt();
        }
        // The stream is closed here; callers must not read from it afterwards.
        in.close();
    }

    public static String[] readStrings(DataInputStream in) throws IOException {
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    /**
     * The text of /l is drawn with the device's fonts: its script type picks the font face and its
     * charset the size.
     */
    public static void setTheme(int scriptType, int charset) {
        fontFace = scriptType;
        fontSize = charset;
    }

    /**
     * 1 when any bit of the group is set, else 0: the choice of two a toggle shows.
     */
    public static int getSetting(int mask) {
        // The result is 0 or 1 even for the 2-bit sound group, so levels 1 to 3 all read as 1.
        return (runtimeFlags & mask) != 0 ? 1 : 0;
    }

    /**
     * Stores v in the bit group of mask. Turning music on or off starts or stops it at once.
     */
    public static void setSetting(int mask, int v) {
        // mask & -mask is the lowest bit of the group, which shifts v into place. For mask 3 and v
        // 2 this stores 2; for mask 16 and v 1 it stores 16. Bits outside mask are kept.
        runtimeFlags = runtimeFlags & ~mask | v * (mask & -mask) & mask;
        if (mask == 16) {
            // The track remembered in musicState is restarted, or only stopped if music is now
            // off.
            setMusicState(musicState);
        }
    }

    public static void playSound(int n) {
        // Sound level 0 plays nothing. The volume grows by 40 per level.
        if ((runtimeFlags & 3) != 0) {
            try {
                Manager.playTone(TONES[n], 120, (runtimeFlags & 3) * 40);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 0 menu and 1 race loop; 2 won and 3 lost play once.
     */
    public static void setMusicState(int s) {
        stopAll();
        musicState = s;
        // musicState is kept even when music is off, so turning music on later can start the right
        // track.
        if ((runtimeFlags & 16) != 0 && s >= 0) {
            try {
                music = Manager.createPlayer(GMIDlet.class.getResourceAsStream("/m" + s + ".mid"), "audio/midi");
                // A loop count of -1 repeats the menu and race tracks until stopped.
                music.setLoopCount(s < 2 ? -1 : 1);
                music.start();
            } catch (Exception e) {
                // Any failure to create or start the player just leaves the game silent.
                music = null;
            }
        }
    }

    public static void stopAll() {
        if (music != null) {
            music.close();
            music = null;
        }
    }
}
