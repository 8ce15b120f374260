import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a {@link Screen}. Kinds: 0 selectable text, toggle or image; 1 text line; 3 soft-key
 * link to the Screen in value; 4 image (an Image, byte[]{image, anchor} or byte[]{image, cols,
 * rows, col, row}); 6 a frame of a sprite; 7 two columns; 8 selectable; 9 a row of items.
 */
public final class MenuItem {
    public int kind;
    public Object value;
    public int[] textIndices;
    // the text of textIndices a toggle shows
    public int choice;
    // the text index of a toggle's label above it (-1 none)
    public int labelIndex = -1;
    // kind 7: the width of the row
    public int width;
    // textsExtra index scrolled at the bottom while the item is selected (-1 none)
    public int extraIndex = -1;
    public int spacing;
    // the font: 0/1 for a kind-0 item not selected/selected, the font of kinds 1 and 7
    public int state = 2;
    // kind 7: 1 right column to the right edge, 2 dotted leader, 8 rule above
    public int align;
    public boolean locked;
    public byte index;
    public Screen target;
    public Screen owner;

    public MenuItem(int kind, int textId) {
        this(kind, new int[]{textId}, null);
    }

    public MenuItem(int kind, int textId, int extra) {
        this(kind, textId);
        this.extraIndex = extra;
    }

    public MenuItem(int kind, int textId, Object value) {
        this(kind, textId >= 0 ? new int[]{textId} : null, value);
    }

    public MenuItem(int kind, int[] textIndices, Object value) {
        this.kind = kind;
        this.textIndices = textIndices;
        this.value = value;
    }

    /**
     * Kind 6: frame number frame of the sprite's first animation.
     */
    public MenuItem(int kind, Entity sprite, int frame) {
        this(kind, null, sprite);
        this.choice = frame;
        sprite.init();
    }

    public MenuItem(int kind, String left, String right, int width) {
        this(kind, null, new String[]{left, right});
        this.width = width;
    }

    public boolean isSelectable() {
        return kind == 0 || kind == 8;
    }

    private String text() {
        if (value instanceof String) {
            return (String) value;
        }
        // A toggle's choice indexes textIndices, so choice must stay below its length. With no
        // textIndices and no String value the item has no text and measures 0 wide.
        return textIndices != null ? GameCanvas.texts[textIndices[choice]] : null;
    }

    public int getWidth() {
        if (kind == 7) {
            return width;
        }
        if (kind == 9) {
            MenuItem[] row = (MenuItem[]) value;
            int w = 0;
            for (int i = 0; i < row.length; i++) {
                // Each entry adds a 4 px gap, the last one too: entries 10 and 20 wide give 38.
                // draw steps x by the same amount, so centring matches.
                w += row[i].getWidth() + 4;
            }
            return w;
        }
        if (kind == 6) {
            Entity sprite = (Entity) value;
            return sprite.right() - sprite.left();
        }
        if (value instanceof Image) {
            return ((Image) value).getWidth();
        }
        if (value instanceof byte[]) {
            byte[] spec = (byte[]) value;
            // A five-byte spec is a sheet of cols by rows frames, so one frame is the sheet width
            // over cols: 60 wide with 3 cols gives 20. A two-byte spec measures the whole image.
            return GMIDlet.spriteWidth(spec[0]) / (spec.length > 2 ? spec[1] : 1);
        }
        String s = text();
        return s != null ? GMIDlet.stringWidth(state, s) : 0;
    }

    public int getHeight() {
        if (kind == 9) {
            MenuItem[] row = (MenuItem[]) value;
            int h = 0;
            for (int i = 0; i < row.length; i++) {
                h = Math.max(h, row[i].getHeight());
            }
            return h;
        }
        if (kind == 6) {
            Entity sprite = (Entity) value;
            // Bounds depend on the frame, so it is selected before measuring, as draw does.
            sprite.setSequence(0, choice);
            return sprite.bottom() - sprite.top();
        }
        if (value instanceof Image) {
            return ((Image) value).getHeight();
        }
        if (value instanceof byte[]) {
            byte[] spec = (byte[]) value;
            return GMIDlet.spriteHeight(spec[0]) / (spec.length > 2 ? spec[2] : 1);
        }
        int h = GMIDlet.fontHeight(state);
        if (kind == 0 && labelIndex >= 0) {
            // Room for the label drawn above, matching the y offset draw uses for the text.
            h += GMIDlet.fontHeight(2) - 1;
        }
        // The two extra pixels leave row 0 for the rule, as the columns are drawn from y 1.
        return kind == 7 ? h + 2 : h;
    }

    /**
     * Draws the item with its top at 0; anchor tells whether x 0 is its left edge or its centre.
     */
    public void draw(Graphics g, int anchor) {
        boolean centred = (anchor & Graphics.HCENTER) != 0;
        // Centring shifts the left edge by half the width: 50 wide starts at -25. Text is not
        // moved this way; its anchor goes to drawText instead.
        int x = centred ? -(getWidth() >> 1) : 0;
        if (kind == 9) {
            MenuItem[] row = (MenuItem[]) value;
            for (int i = 0; i < row.length; i++) {
                g.translate(x, 0);
                row[i].draw(g, Graphics.TOP | Graphics.LEFT);
                g.translate(-x, 0);
                x += row[i].getWidth() + 4;
            }
        } else if (kind == 7) {
            String[] cols = (String[]) value;
            // rx is the right column's left edge. With bit 1 it ends flush at x + width, otherwise
            // it starts 4 px after the left text.
            int rx = (align & 1) != 0 ? x + width - GMIDlet.stringWidth(state, cols[1])
                    : x + GMIDlet.stringWidth(state, cols[0]) + 4;
            int h = GMIDlet.fontHeight(state);
            g.setColor(0x4c5c66);
            if ((align & 8) != 0) {
                g.drawLine(x, 0, x + width, 0);
            }
            if ((align & 2) != 0) {
                // Dots fall every 4 px, from 2 px past the left text to 2 px short of the right
                // column.
                for (int dx = x + GMIDlet.stringWidth(state, cols[0]) + 2; dx < rx - 2; dx += 4) {
                    g.drawLine(dx, h - 3, dx, h - 3);
                }
            }
            GMIDlet.drawText(state, cols[0], x, 1, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawText(state, cols[1], rx, 1, Graphics.TOP | Graphics.LEFT);
        } else if (kind == 6) {
            Entity sprite = (Entity) value;
            sprite.setSequence(0, choice);
            // With these zeroed, the offsets given to draw alone place the frame: its left bound
            // lands on x and its top on 0.
            sprite.screenX = 0;
            sprite.screenY = 0;
            sprite.draw(x - sprite.left(), -sprite.top());
        } else if (value instanceof Image) {
            g.drawImage((Image) value, x, 0, Graphics.TOP | Graphics.LEFT);
        } else if (value instanceof byte[]) {
            byte[] spec = (byte[]) value;
            if (spec.length > 2) {
                GMIDlet.drawSprite(spec[0], x, 0, spec[1], spec[2], spec[3], spec[4]);
            } else {
                // In a two-byte spec, spec[1] is the anchor.
                GMIDlet.drawSprite(spec[0], 0, 0, spec[1]);
            }
        } else {
            int y = 0;
            if (kind == 0 && labelIndex >= 0) {
                GMIDlet.drawText(2, GameCanvas.texts[labelIndex], 0, 0, anchor);
                y = GMIDlet.fontHeight(2) - 1;
            }
            String s = text();
            if (s != null) {
                GMIDlet.drawText(state, s, 0, y, anchor);
            }
        }
    }
}
