/*
 * Builds, navigates and draws one scrollable menu page on a J2ME canvas. Items are appended with
 * addItem, addLine, addTextAt or addText, where long strings are split by wrapText into kind-1
 * lines. layout then selects the first selectable visible row and fills the soft-key labels. onKey
 * either moves the selection through moveSelection, which scrolls firstVisible and recounts
 * visibleCount, or hands the selected item or a header item to the owner. paint draws the page
 * and, while animating is set, starts a static thread that keeps repainting. The static canvas
 * must be assigned before onKey, paint or run are used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable menu panel.
 * Maintains a list of {@link MenuItem}s with scrolling, selection and soft-key labels.
 */
public final class Screen implements Runnable {
    /**
     * Shared by every Screen. paint creates it while animating is true and clears it otherwise,
     * and run keeps looping only while this field refers to its own thread.
     */
    public static Thread renderThread;
    public GameCanvas owner;
    /**
     * Passed unchanged to each item's draw call.
     */
    public int anchor = 20;
    /**
     * Horizontal translation applied before the rows are drawn, and the reference x for the
     * highlight bars. The constructor sets it to -6.
     */
    public int columnX = -20;
    /**
     * Vertical offset of the first row. It is subtracted from areaHeight when counting rows and is
     * also the base y of the scroll arrows.
     */
    public int top = 80;

    /**
     * MenuItem objects in display order.
     */
    public Vector items = new Vector();
    public MenuItem selectedItem = null;
    /**
     * -1 means nothing is selected. Each path that changes it also sets selectedItem to the
     * element at that index, except when layout leaves it at -1.
     */
    public int selectedIndex = -1;
    /**
     * Index of the first drawn row. Together with visibleCount it defines the window that
     * moveSelection keeps the selection inside.
     */
    private int firstVisible;
    /**
     * Number of rows from firstVisible that fit. It stays -1 until computeVisibleCount first runs.
     */
    private int visibleCount = -1;

    public static GameCanvas canvas;

    public int width;

    /**
     * Height of the whole page. The constructor reduces it by the height of sprite id when id is
     * not negative.
     */
    public int areaHeight;

    /**
     * When positive, replaces areaHeight - top as the list height in computeVisibleCount. paint
     * also uses it to place the down arrow.
     */
    public int height = -1;
    public boolean animating;

    /**
     * X position of the scrolling extra text. Every selection change resets it to width, so the
     * text re-enters from the right edge.
     */
    private int marqueeX = 0;

    /**
     * Index into GameCanvas.texts for the title; -1 draws no title.
     */
    public int titleIndex = -1;

    /**
     * Header items. They supply the soft-key labels and are the fallback targets of the action
     * keys and keyCodes[12] in onKey.
     */
    public MenuItem leftKey,rightKey;

    /**
     * Bit set tested against 8192 (no wrap-around), SCROLL_NO_SPACES and MULTIPLE_MENUS.
     */
    public int flags;

    /**
     * Filled by updateLabels and drawn at the bottom corners by paint.
     */
    private String leftLabel,rightLabel;
    private Image leftIcon,rightIcon;

    /**
     * When set, paint draws the left or right side arrow even if the list does not scroll.
     */
    public boolean pageUp,pageDown;

    /**
     * While true, onKey ignores up and down, KEY_NUM5 does not fall back to leftKey, and the right
     * soft key does nothing.
     */
    public boolean inputLocked;

    public Screen(int width,  int areaHeight, int id, int id2) {
        this.width = width;
        this.areaHeight = areaHeight;

        if(id>=0)
        {
            // For example, areaHeight 320 with a 20-pixel sprite leaves 300 for the page.
            this.areaHeight -= GMIDlet.spriteHeight(id);
        }
        if(id2 >=0)
            this.titleIndex = id2;

        this.columnX = -6;
        // Starts the marquee at the right edge.
        this.marqueeX = width;

    }

    public final void addItem(MenuItem it) {
        items.addElement(it);
        // Back reference the item can use to reach this screen.
        it.owner=this;
    }

    /**
     * For kind 2, the text is split at line breaks and wrapped to width-10 in font 2. It becomes
     * kind-1 lines with spacing 1 and no owner, and null is returned. Every other kind adds one
     * owned item and returns it.
     */
    public final MenuItem addLine(final int kind, final Object value) {
        if(kind == 2 && value != null)
        {
            if(value instanceof String)
            {
                String s = (String)value;
                int ep=0,sp;
                // sp ends the current segment: the first newline, or the end of the string when
                // there is none. An empty string adds nothing.
                if((sp = s.indexOf("\n")) < 0)sp=s.length();
                while(ep<sp)
                {
                    // Each segment is wrapped separately, so a newline always starts a new row.
                    String[] lines= wrapText(s.substring(ep,sp),width-10,2);
                    for(int tt=0;tt<lines.length;tt++)
                    {
                        MenuItem w = new MenuItem(1,null,lines[tt]);
                        w.spacing = 1;
                        items.addElement(w);
                    }
                    ep = sp+1;
                    if((sp = s.indexOf("\n",ep)) < 0)sp=s.length();
                }
            }else{
                // Each array element is handled as a separate kind-2 string. A value that is
                // neither a String nor a String[] throws ClassCastException.
                int i=0,ee=((String[])value).length;
                while(i<ee)
                {
                    addLine(2,((String[])value)[i++]);
                }
            }
        }else{
            // Also reached for kind 2 with a null value, which adds a single owned item.
            final MenuItem item = new MenuItem(kind, null, value);
            items.addElement(item);
            item.owner=this;

            return item;
        }
        return null;
    }

    /**
     * Works like addLine kind 2, but the caller picks the font and the wrap width. Null text adds
     * nothing.
     */
    public final void addTextAt(Object text,int font,int lineWidth) {
        if(text != null)
        {
            if(text instanceof String)
            {
                String s = (String)text;
                int ep=0,sp;
                if((sp = s.indexOf("\n")) < 0)sp=s.length();
                while(ep<sp)
                {
                    String[] lines= wrapText(s.substring(ep,sp),lineWidth,font);
                    for(int tt=0;tt<lines.length;tt++)
                    {
                        MenuItem w = new MenuItem(1,null,lines[tt]);
                        w.spacing = 1;
                        // The font index is kept in state. paint only rewrites state for kind-0
                        // items, so this value survives.
                        w.state = font;
                        items.addElement(w);
                    }
                    ep = sp+1;
                    if((sp = s.indexOf("\n",ep)) < 0)sp=s.length();
                }
            }else{
                // Array elements go through addLine, so they use font 2 and width-10, not font
                // and lineWidth.
                int i=0,ee=((String[])text).length;
                while(i<ee)
                {
                    addLine(2,((String[])text)[i++]);
                }
            }
        }

    }

    /**
     * For kind 2, both text and texts[id] are added when both are given, wrapped to the full width
     * without spacing. When neither is given, an "Error!" line is added instead.
     */
    public final MenuItem addText(final int kind, final int id, Object text) {
        if(kind == 2)
        {
            if(text != null)
            {
                if(text instanceof String)
                {
                    String s = (String)text;
                    int ep=0,sp;
                    if((sp = s.indexOf("\n")) < 0)sp=s.length();
                    while(ep<sp)
                    {
                        // Wrapped to the full width with font 2. No spacing is set, so these rows
                        // sit tighter than addLine rows.
                        String[] lines= wrapText(s.substring(ep,sp),width,2);
                        for(int tt=0;tt<lines.length;tt++)
                        {
                            items.addElement(new MenuItem(1,null,lines[tt]));
                        }
                        ep = sp+1;
                        if((sp = s.indexOf("\n",ep)) < 0)sp=s.length();
                    }
                }else{
                    int i=0,ee=((String[])text).length;
                    while(i<ee)
                    {
                        // id -1 makes each element add only its own lines, with no extra text
                        // lookup.
                        addText(2,-1,((String[])text)[i++]);
                    }
                }
            }
            if(id >=0)
            {
                // Added after the wrapped text, so a call with both arguments shows text first and
                // then texts[id].
                String s = GameCanvas.texts[id];
                int ep=0,sp;
                if((sp = s.indexOf("\n")) < 0)sp=s.length();
                while(ep<sp)
                {
                    String[] lines= wrapText(s.substring(ep,sp),width,2);
                    for(int tt=0;tt<lines.length;tt++)
                    {
                        items.addElement(new MenuItem(1,null,lines[tt]));
                    }
                    ep = sp+1;
                    if((sp = s.indexOf("\n",ep)) < 0)sp=s.length();
                }
            }else if(text == null){
                // neither a text nor a text index was given
                addText(2,-1,"Error!");
            }
        }else{
            // Only -1 selects the constructor that takes a null id. Any other negative id is
            // passed through.
            final MenuItem item = id != -1 ? new MenuItem(kind, id, text) : new MenuItem(kind, null, text);
            items.addElement(item);
            item.owner=this;

            return item;
        }
        return null;
    }
    
    /**
     * Scrolls back to the top, recounts the visible rows and selects the first selectable one
     * among them.
     */
    public final void layout() {
        firstVisible = 0;
        selectedIndex = -1;

        computeVisibleCount();

        final int n = Math.min(visibleCount, items.size());

        // The empty body is intentional. The pre-increment starts at index 0 and stops at the
        // first selectable row or at n.
        do {

        } while (++selectedIndex < n && !((MenuItem)items.elementAt(selectedIndex)).isSelectable());

        // If no visible row is selectable, the last visible one is chosen, for example index 2
        // when n is 3. With an empty list, n is 0 and the index returns to -1.
        if (selectedIndex == n)
            selectedIndex = n - 1;


        if(selectedIndex>=0)
        {
            selectedItem = (MenuItem)items.elementAt(selectedIndex);
            marqueeX = width;
        }


        // The labels depend on selectedItem, so they are refreshed after the selection is set.
        updateLabels();
    }

    /**
     * Counts how many items, starting at firstVisible, fit in the list area. Returns the usable
     * height. For example, with areaHeight 300, top 80 and a font height of 15, h is 300 - 80
     * - 14 = 206. Items 20 high with spacing 1 take 21 each, so 9 fit (189) and the 10th (210)
     * does not.
     */
    public final int computeVisibleCount(){
        // This local hides the height field and accumulates row heights.
        int height = 0;
        final int n = items.size();
        int h = areaHeight;
        h -= top;
        // A positive height replaces areaHeight - top entirely; it is not reduced by
        // top.
        if(this.height >0)
            h = this.height;
        h -= ( GMIDlet.fontHeight(2) - 1);
        int i = firstVisible;
        if (!items.isEmpty()) {
            MenuItem item;
            while (i < n) {
                item = (MenuItem)items.elementAt(i);
                height += item.getHeight() + item.spacing;
                // The row that would overflow h is not counted, and the scan stops there.
                if (height > h)
                    break;
                ++i;
            }
        }
        // 0 for an empty list, or when even the first row does not fit.
        visibleCount = i - firstVisible;
        return h;
    }

    


    /**
     * true moves up, false moves down. Both directions may step one row beyond the visible window
     * and then scroll so that row comes into view.
     */
    private void moveSelection(final boolean flag) {
        if (items.isEmpty()) {
            return;
        }
        final MenuItem oldItem = selectedItem;
        // Set to 4 by both stepping branches. Wrap-arounds return before it is used.
        int menusound = 0;

        if(flag) {
        	// One row above the window, clamped at 0, so the selection can step just outside the
        	// view.
        	int min = Math.max(0, firstVisible - 1);
            // wrap around to the last item
            if (selectedIndex == min && (flags & 8192) == 0) {
                selectedIndex = items.size() - 1;
        		selectedItem = (MenuItem)items.elementAt(selectedIndex);
                // Shows the last visibleCount rows. With 12 items and 5 visible, firstVisible
                // becomes 7. This is never negative, because visibleCount never exceeds the rows
                // left after firstVisible.
                firstVisible = items.size() - visibleCount;
                computeVisibleCount();

                marqueeX = width;
                updateLabels();
        		// This early return skips the sound command.
        		return;
            }else{
                menusound = 4;
                // Skips non-selectable rows. If none is found, the selection stops on min, even
                // when that row is not selectable.
                while(selectedIndex > min) 
                {
                    --selectedIndex;
                    final MenuItem item;
                    if ((item = (MenuItem)items.elementAt(selectedIndex)).isSelectable()) {
                        break;
                    }
                }
                // Scrolls one row at a time and recounts after each step, because row heights can
                // differ.
                while(selectedIndex < firstVisible) 
                {
                    --firstVisible;
                    computeVisibleCount();
                }
            }
        }else {
            // One row past the window, clamped to the last item.
            int max = Math.min(items.size() - 1, firstVisible + visibleCount);
            // wrap around to the first item
            if (selectedIndex == max && (flags & 8192) == 0) {
                selectedIndex = 0;
            	selectedItem = (MenuItem)items.elementAt(selectedIndex);
                firstVisible = 0;
                computeVisibleCount();

                marqueeX = width;
                updateLabels();
            	return;
            }else{
            	menusound = 4;
	            while(selectedIndex < max) {
	                ++selectedIndex;
	
	                final MenuItem item2;
	                if ((item2 = (MenuItem)items.elementAt(selectedIndex)).isSelectable()) {
	                    break;
	                }
	            }
	 
	            // Scrolls down until the selected row lies inside firstVisible to firstVisible +
	            // visibleCount - 1.
	            while(selectedIndex >= firstVisible + visibleCount) {
	                ++firstVisible;
	                computeVisibleCount();
	            }            	
            }

        }

        selectedItem = (MenuItem)items.elementAt(selectedIndex);

        marqueeX = width;

        updateLabels();

        // Sound 4 plays only when the move went from one selectable item to a different selectable
        // item.
        if (oldItem != null && oldItem.isSelectable() && selectedItem != oldItem && selectedItem.isSelectable()) {
                GMIDlet.playSound(menusound);
        }
    }

    public final void updateLabels()
    {
        this.leftLabel = null;
        // Always null here, so the later check on rightLabel only depends on the lock.
        this.rightLabel = null;
        
        if(selectedItem != null)
        {
            // A kind-4 leftKey overrides the selected item: its value is used as an Image and the
            // label is texts[0].
            if(leftKey != null && leftKey.kind == 4)
            {
                leftLabel = GameCanvas.texts[0];
                leftIcon = (Image) leftKey.value;
            }else{
                if(selectedItem.kind == 0)
                {
                    // Plain action items with no labelIndex get the "select" text. Other kind-0
                    // items, such as those with an option value, get the "change" text.
                    if((selectedItem.value instanceof String || selectedItem.value instanceof MenuItem ||
                        selectedItem.textIndices != null) && selectedItem.labelIndex == -1)
                    {
                        leftLabel = GameCanvas.texts[TX_SELECT];
                    }else{
                        leftLabel = GameCanvas.texts[TX_CHANGE];
                    }
                }else{
                    if(selectedItem.kind == 8)
                    {
                        leftLabel = GameCanvas.texts[TX_SELECT];
                    }
                }
                

                
            }
        }

        // If the selected item gives no left label, the leftKey header supplies it.
        if(leftLabel == null)
            leftLabel = labelFor(leftKey);
        if(rightLabel == null && (selectedItem == null || !selectedItem.locked))
            rightLabel = labelFor(rightKey);
        
    }

    /**
     * Kind 0 uses a String value, or else the first text index. Kind 3 uses the first text index.
     * Any other kind, or null, gives null. For those cases textIndices must be non-null.
     */
    private static String labelFor(MenuItem it)
    {
        if(it != null)
        {
            if(it.kind == 0)
            {
                if((it.value instanceof String))return (String)it.value;
                else{
                    return GameCanvas.texts[it.textIndices[0]];
                }
            }else{
                if(it.kind == 3)
                    return GameCanvas.texts[it.textIndices[0]];
            }
        }
        return null;
    }

    /**
     * KEY_NUM8 moves down and KEY_NUM2 moves up, unless input is locked. KEY_NUM5 works like the
     * action keys.
     */
    public final void onKey(final int keyCode) {
        MenuItem triggerItem = null;
        // Down: keyCodes[8] or KEY_NUM8.
        if ((keyCode == GMIDlet.keyCodes[8] || keyCode == Canvas.KEY_NUM8) && !inputLocked) {
            this.moveSelection(false);
            canvas.repaint();
        } else if ((keyCode == GMIDlet.keyCodes[7] || keyCode == Canvas.KEY_NUM2) && !inputLocked) {
            this.moveSelection(true);
            canvas.repaint();
        } else if (selectedItem != null && (selectedItem.kind == 0 ||
                selectedItem.kind == 8)) {
            if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10] || keyCode == GMIDlet.keyCodes[4]
                        || keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == Canvas.KEY_NUM5) {
                    triggerItem = selectedItem;

                    // For an item with an Object[] value, keyCodes[9] steps the choice back and
                    // every other action key steps it forward, wrapping at both ends. With 3
                    // entries, stepping back from 0 gives 2.
                    if(selectedItem.value instanceof Object[] && selectedItem.kind == 0)
                    {
                        if(keyCode == GMIDlet.keyCodes[9])
                        {
                            selectedItem.choice--;
                            if(selectedItem.choice < 0)selectedItem.choice = ((Object[])selectedItem.value).length-1;
                        }else{
                            selectedItem.choice++;
                            if(selectedItem.choice == ((Object[])selectedItem.value).length)selectedItem.choice = 0;
                        }
                    }else{
                        // Items with more than one text index cycle the same way through
                        // textIndices.
                        if(selectedItem.textIndices != null && selectedItem.textIndices.length > 1 &&
                                selectedItem.kind == 0)
                        {
                            if(keyCode == GMIDlet.keyCodes[9])
                            {
                                selectedItem.choice--;
                                if(selectedItem.choice < 0)selectedItem.choice = selectedItem.textIndices.length-1;
                            }else{
                                selectedItem.choice++;
                                if(selectedItem.choice >= selectedItem.textIndices.length)selectedItem.choice = 0;
                            }

                        }else if(keyCode == GMIDlet.keyCodes[9]|| keyCode == GMIDlet.keyCodes[10])
                        {
                            // On other items keyCodes[9] and keyCodes[10] do nothing. The
                            // remaining action keys still trigger the item.
                            triggerItem = null;
                        }
                    }
                }


                canvas.repaint();
        }

        // When nothing is selected, or the key did not trigger the selected item, action keys fall
        // back to the header item. KEY_NUM5 does this only while input is unlocked.
        if (triggerItem == null && (keyCode == GMIDlet.keyCodes[11] ||
                keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4] || (!inputLocked && keyCode == Canvas.KEY_NUM5)) && leftKey != null)
            triggerItem = leftKey;

        if (triggerItem == null && keyCode == GMIDlet.keyCodes[12] &&
            rightKey != null && !inputLocked && (selectedItem == null || !selectedItem.locked))
                triggerItem = rightKey;

        // A kind-3 item holds a Screen in its value. The owner is told first, then the canvas
        // switches to that screen. triggerItem is cleared so the later branch does not also play
        // sound 5.
        if (triggerItem != null && triggerItem.kind == 3) {
            if (owner != null) {
                owner.setCurrentScreen(triggerItem,this);
            }
            canvas.setCurrentScreen((Screen)triggerItem.value);

            if (triggerItem == canvas.pauseMenuItem) {
                GMIDlet.playSound(0);
            }

            triggerItem = null;
        }

        // Anything else that was triggered, including a choice change, is passed to the owner with
        // sound 5.
        if (triggerItem != null) {
            if (owner != null) {
                owner.setCurrentScreen(triggerItem,this);
            }
            GMIDlet.playSound(5);
        }
    }

    /**
     * Indices into GameCanvas.texts for the two left-label texts chosen by updateLabels.
     */
    private static final int TX_SELECT = 15;
    private static final int TX_CHANGE = 16;

/**
 * Draws this screen to the provided Graphics.
 *
 * <p>
 * Renders the title, the soft-key labels, the scroll arrows and the scrolling extra text,
 * then all visible menu items with highlight bars around the selected one.
 * </p>
 *
 * @param graphics The graphics context to render to
 */
    public final void paint(final Graphics graphics) {
    	int i,j;
    	
        // Only one thread is started while animating. Setting the field to null ends its run loop.
        if (this.animating) 
        {
	        if (Screen.renderThread == null) 
	        {
	            Screen.renderThread = new Thread(this);
	            Screen.renderThread.start();
	        }
	    } else 
	    {
	        Screen.renderThread = null;
	    }
        if(titleIndex>=0)
        {
            GMIDlet.drawText(2, GameCanvas.texts[titleIndex].toUpperCase(),width,
                    (GMIDlet.spriteHeight(4))+40, 40);
        }

        if(this.leftLabel != null || this.rightLabel != null)
        {
            final int TRANS_X = graphics.getTranslateX();

            // Offsets the current translation so the left label lands at screen x 1.
            final int TRANS_LEFT = -TRANS_X+1;
            final int TRANS_LEFT_ALIGN = Graphics.BOTTOM | Graphics.LEFT;
            final int TRANS_RIGHT = (width+TRANS_X-1);
            final int TRANS_RIGHT_ALIGN = Graphics.BOTTOM | Graphics.RIGHT;

            // Centres font 2 in a 24-pixel bar at the bottom. With a 14-pixel font, labelY is
            // areaHeight - 5.
            final int labelY = areaHeight-(24-GMIDlet.fontHeight(2) >> 1);

            int leftX = TRANS_LEFT;
            int rightX = TRANS_RIGHT;
            int leftAnchor = TRANS_LEFT_ALIGN;
            int rightAnchor = TRANS_RIGHT_ALIGN;
            // When these two key codes match, the left and right labels swap sides.
            if(GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) 
            {
                leftX = TRANS_RIGHT;
                rightX = TRANS_LEFT;
                leftAnchor = TRANS_RIGHT_ALIGN;
                rightAnchor = TRANS_LEFT_ALIGN;
            }

            // animFrame cycles 0 to 9, once per paint. Frames 0 to 4 draw a 4-pixel marker and
            // frames 5 to 9 a 5-pixel one, and the highlight bars below pulse on the same counter.
            if(++animFrame >= 10)animFrame = 0;
            if(leftIcon != null)
            {
                graphics.drawImage(leftIcon,leftX,areaHeight-3-leftIcon.getHeight(),leftAnchor);
            }else{
                if(leftLabel != null)
                {
                    graphics.setColor(0xf89c32);
                    // The marker sits 3 pixels in from the edge, and the label starts 8 pixels
                    // after it.
                    leftX += 3;
                    graphics.drawRect(leftX,labelY-5-3,
                            animFrame < 5 ? 4 : 5,
                            animFrame < 5 ? 4 : 5);
                    leftX += 8;

                    GMIDlet.drawText(2,leftLabel,
                    leftX,labelY-1,leftAnchor);
                }

            }

            if(rightIcon != null)
            {
                graphics.drawImage(rightIcon,rightX,areaHeight-3-rightIcon.getHeight(),rightAnchor);
            }else{
                if(rightLabel != null)
                {
                    graphics.setColor(0xf89c32);
                    rightX -= 3;
                    graphics.drawRect(rightX-5,labelY-5-3,
                            animFrame < 5 ? 4 : 5,
                            animFrame < 5 ? 4 : 5);

                    rightX -= 8;

                    GMIDlet.drawText(2,rightLabel,
                    rightX,labelY-1,rightAnchor);
                }
                
            }
        }

        final boolean below = hasItemsBelow();
        final boolean above = hasItemsAbove();
        if ((below || above || pageUp || pageDown)) {
            final int w = GMIDlet.spriteWidth(9);
            final int xx = this.width
			- (w >> 1);
            // Without SCROLL_NO_SPACES, the up arrow sits half a sprite above top. With the flag
            // set, it sits a full sprite above.
            final int shift = (flags & SCROLL_NO_SPACES) != 0 ? 0
			: 1;
            final int yy = this.top - (GMIDlet.spriteHeight(9) >> shift);
            if (below)
                GMIDlet.drawSprite(9, xx, yy + this.height - GMIDlet.spriteHeight(9),
                        1, 2, 0, 1);
            if (above)
                GMIDlet.drawSprite(9, xx, yy + (this.titleIndex != -1 ? w >> 1 : 0),
                        1, 2, 0, 0);
			// The side arrows are centred near half the page height. pageUp is drawn half a sprite
			// off the left edge, and pageDown a full sprite width right of xx - w/2.
			final int yy2 = (this.areaHeight >> 1) - w;
			final int xx2 = xx + (w >> 1);

			if(pageUp)
			GMIDlet.drawSprite(9,  - (w >> 1), yy2,
                       2, 1, 0, 0);

			if(pageDown)
			GMIDlet.drawSprite(9, xx2, yy2,
                       2, 1, 1, 0);
        }

        if(selectedItem != null && selectedItem.extraIndex != -1)
        {
            // The extra text moves 4 pixels left per paint and restarts at width once its whole
            // width has left the screen.
            marqueeX-=4;
            if(marqueeX+GMIDlet.stringWidth(2,GameCanvas.textsExtra[selectedItem.extraIndex])<=0)marqueeX = width;
            GMIDlet.drawText(2,
            GameCanvas.textsExtra[selectedItem.extraIndex],marqueeX,areaHeight-35,20);
        }

        // From here on, the origin is the top-left corner of the current row.
        graphics.translate(columnX, top);
        // Counts down the visible rows so the loop ends once visibleCount rows are drawn.
        int dd = visibleCount;

        for (i=firstVisible; i < items.size(); ++i) {
            final MenuItem item = (MenuItem)items.elementAt(i);
            // Only kind-0 and kind-8 selections get highlight bars.
            final boolean highlighted = selectedItem != null && item == selectedItem && (selectedItem.kind == 0
            || selectedItem.kind == 8);
            
            
            if (highlighted)
            {
            	int mult = 6;
                final int mX = graphics.getTranslateX();
                final int ex = mX + mult + item.getWidth();
                final int mY = graphics.getTranslateY();
            	// The bars are drawn in screen coordinates. The translation is restored before the
            	// row itself is drawn.
            	graphics.translate(-mX, -mY);
            	            
                int k = 0, ex2 = 0;
                // Bars start one pixel below the row spacing, and one font line lower when the
                // item has a label line.
                int mY2 = mY + selectedItem.spacing + 1;
                if(selectedItem.labelIndex != -1)mY2 += (GMIDlet.fontHeight(2)-1);

                graphics.setColor(0xf89c32);
                // Four bars of widths 1 to 4. Left bars sit at x = 4j - slideOffset, and right
                // bars at screenW - 5j + slideOffset. For j = 4 that gives 16 and screenW - 20.
                // With MULTIPLE_MENUS set, each side is drawn only when the row is more than 16
                // pixels from that edge.
                for(j=1;j<5;j++)
                {
                    if(mX >16 || (flags & MULTIPLE_MENUS) == 0)
                    {
                        //left
                        k = (j << 2) - GameCanvas.slideOffset;
                        graphics.fillRect(k, mY2, j, 10);
                    }
                    if(ex < (GameCanvas.screenW - 16) || (flags & MULTIPLE_MENUS) == 0)
                    {
                        //right
                        ex2 = GameCanvas.screenW  - ((j << 2) + j) + GameCanvas.slideOffset;
                        graphics.fillRect(ex2, mY2, j, 10);
                    }
                }
                int k2 = 0, ex3 = 0;

                if((flags & MULTIPLE_MENUS) != 0)
                {
                    // Staircase rows move 6 pixels right per row, matching the shift applied at
                    // the row translate below. The connector pulses 4 pixels wider on frames 0 to
                    // 4.
                    int start = k2 = columnX + mult*(i - firstVisible) - GameCanvas.slideOffset - 10;
                    if(animFrame < 5)
                    {
                        k2 -= 4;
                        start += 4;
                    }

                    ex3 = start + (22 + item.getWidth() + (GameCanvas.slideOffset << 1) + 2);

                }else{
                    //middle
                    k2 = columnX - GameCanvas.slideOffset - (item.getWidth() >> 1) - k;
                    ex3 = columnX + (item.getWidth() >> 1) + 6 + GameCanvas.slideOffset + 2;

                    if(animFrame < 5)
                    {
                        k2 -= 4;
                        ex3+=4;
                    }
                }

                if(mX >16 || (flags & MULTIPLE_MENUS) == 0)
                    graphics.fillRect(k, mY2, k2, 10);

                if(ex < (GameCanvas.screenW - 16) || (flags & MULTIPLE_MENUS) == 0)
                    graphics.fillRect(ex3, mY2, ex2 - ex3, 10);

                graphics.translate(mX-graphics.getTranslateX(),mY-graphics.getTranslateY());
            }

            
            // Rewritten on every paint. Only kind-0 items are touched, so the font stored in state
            // by addTextAt for kind-1 lines is preserved.
            if (item.kind == 0) 
            {
                // Selected kind-0 rows get state 1 and the others 0, so each row knows whether to
                // draw itself as selected.
                if (i == selectedIndex) {
                    item.state = 1;
                } else {
                    item.state = 0;
                }
            }
            
            // Only when flags is exactly MULTIPLE_MENUS. itemX is read after this shift, so it
            // accumulates and each row sits 6 pixels right of the one above.
            if (flags == MULTIPLE_MENUS) {

                graphics.translate(6, 0);
            }

            final int itemX = graphics.getTranslateX();
            
            // Even rows slide right and odd rows slide left by slideOffset.
            if(GameCanvas.slideOffset != 0)
                graphics.translate(((i & 1) == 0 ? GameCanvas.slideOffset : -GameCanvas.slideOffset),0);
            
            // Resets the clip to the full screen, expressed in the current coordinates.
            graphics.setClip(-graphics.getTranslateX(),-graphics.getTranslateY(),
			GameCanvas.screenW,
			GameCanvas.screenH);

            item.draw(graphics, anchor);


            // Undoes the slide and moves down by the row height plus its spacing.
            graphics.translate(itemX - graphics.getTranslateX(),  item.spacing + item.getHeight());

        	if(--dd == 0)
        	{
        		break;
        	}
        }
    }

    /**
     * Splits text into lines, each narrower than width in the given font. Text whose width does
     * not exceed width is returned as one line.
     */
    public static final String[] wrapText(String text,
			int width, int fontIndex) {
		String strings[] = null;

		int strWidth = GMIDlet.stringWidth(fontIndex,text);

		if (strWidth > width) {

			// partEnd moves from space to space. spaceIndex1 holds the previous boundary, which is
			// the fallback break point.
			int partStart = 0;
			int partEnd = 1;
			int partW;
			int spaceIndex1 = 1;

			Vector lst = new Vector();

			while (partStart < partEnd) {

				partW = GMIDlet.stringWidth(fontIndex,
						text.substring(partStart, partEnd));
				// A line may not reach width, so a fragment exactly width wide is broken.
				if (partW >= width) {

					// Trims one character at a time, so a single word wider than the line is split
					// inside the word.
					while (GMIDlet.stringWidth(fontIndex,
							text.substring(partStart, spaceIndex1)) >= width)
						--spaceIndex1;

					int spaceIndex2 = text.indexOf(' ', spaceIndex1 + 1);
					// When no space follows the break point, the code searches back for a space to
					// break on. Otherwise the line ends at spaceIndex1, and a space there is
					// dropped.
					if (spaceIndex2 == -1) {
						int k = spaceIndex1 - 1;
						while (k > partStart) {
							if (text.charAt(k) == ' ')
								break;
							k--;
						}
						// A space is used as the break only if it leaves at least three characters
						// on the line. The space stays at the end of that line.
						if (k > partStart + 1)
							spaceIndex1 = k + 1;


						String sss = text.substring(partStart, spaceIndex1);

						lst.addElement(sss);
						partStart = spaceIndex1;
					} else {
						lst.addElement(text.substring(partStart, spaceIndex1));
						partStart = text.charAt(spaceIndex1) == ' ' ? spaceIndex1 + 1 : spaceIndex1;
					}

				} else {
					// The rest fits, and the scan has reached the end of the string, so the
					// remaining text becomes the last line.
					if (partEnd == text.length()) {
						lst.addElement(text.substring(partStart, partEnd));
						break;
					}
				}

				spaceIndex1 = partEnd;
				// With no further space, both markers jump to the end of the string so the final
				// fragment is measured next.
				partEnd = text.indexOf(' ', partEnd + 1);
				if (partEnd == -1)
					spaceIndex1 = partEnd = text.length();
			}

			strings = new String[lst.size()];
			lst.copyInto(strings);
		} else {
			strings = new String[]{text};
		}

		return strings;
	}


    
    /**
     * Flag bit that changes the vertical offset of the up arrow.
     */
    static final private int SCROLL_NO_SPACES = 0x80;
    /**
     * Flag bit for the staircase layout and the edge-limited highlight bars.
     */
    static final public int MULTIPLE_MENUS = 0x400;

    /**
     * Shared by all screens, so every paint of any screen advances the pulse.
     */
    public static int animFrame;
    public final boolean hasItemsAbove()
	{
		// True once the list has scrolled down from the first row.
		if(firstVisible > 0)return true;
		return false;
	}

	public final boolean hasItemsBelow()
	{
		// True while rows after the visible window remain.
		if((firstVisible + visibleCount) < items.size())return true;
		return false;
	}

    /**
     * Repaints roughly every 100 ms until renderThread no longer holds this thread. Interrupts are
     * ignored, and the check after sleeping ends the loop without one last repaint.
     */
    public final void run() {
		while (Screen.renderThread == Thread.currentThread()) 
		{
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException ex) {}
            if (Screen.renderThread != Thread.currentThread()) {
                return;
            }
            canvas.repaint();
		}
    }    
}
