/*
 * Runs one race as a fixed-step loop on its own thread. beginSequence reads the level stream into
 * the curve, object, message and racer tables and starts the thread. run waits for phaseStartTime,
 * then calls step and repaints about every 50 ms. step runs drive (player speed and steering from
 * the held keys), road (row projection and per-row object buckets), Actor.updateAll and rules
 * (placing, contact, pickups, attacks, finish); render draws the same state on the paint side.
 * Race data lives largely in statics that the constructor resets and release clears, and init must
 * run before construction because the constructor sizes its arrays from rowCount and tileCount.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The race. GameCanvas makes one when a level is chosen and shows the hint screen while
 * beginSequence loads the level; the race thread then brings up the race view, runs the frames
 * and hands the results to GameCanvas.finishLevel.
 */
public final class GameState implements Runnable {
    // four stats of each choice: time, speed, handling, power; defaults is the fresh run
    public static byte[] values;
    public static byte[] defaults;
    // campaign wins of each choice: a bonus to its speed and power, shown under its preview
    public static byte[] levelSeeds;
    // road half-width of each level
    public static byte[] ranges;
    // race time in hundredths of a second, the cut after each campaign level, rivals in a race
    public static int timeLimit = 3000;
    public static int timeStep = 50;
    public static int spawnRate = 6;
    // a tutorial runs; when it ends the run it came before is restored
    public static boolean pendingRestart;

    /**
     * Shared pickup, marker and effect sprites; the constructor and step use gemSprite,
     * flagSprite, cursorSprite and the others without null checks, so these must be assigned
     * before a race is made.
     */
    public static Entity heartSprite;
    public static Entity coinSprite;
    public static Entity ringSprite;
    public static Entity bellSprite;
    public static Entity flagSprite;
    public static Entity starSprite;
    public static Entity gemSprite;
    public static Entity cursorSprite;
    public static Entity bossSprite;
    public static Entity hitSprite;
    public static Entity guardSprite;

    /**
     * run and release compare against this, so a race thread stops once another GameState has
     * replaced it.
     */
    public static GameState current;
    public static Actor player;
    public static Actor[] actors;
    // nearest rival in chaseRange, and the rival in front
    public static Actor target;
    public static Actor leader;
    /**
     * Steps in which the road and racers moved; a value of 0 lets step place the racers once
     * before the start.
     */
    public static int tickCount;
    // 1 while the fire key is held on a target
    public static int aggroMode;
    // after the finish only the racers in view move on
    public static boolean freezeMovement;
    // the panel at the bottom; the player is drawn above it
    public static boolean hudVisible;
    // the track strip behind the player
    public static boolean showBar;
    public static int bonusOffset;
    // screen x of the road under the player
    public static int playerRoadX;
    /**
     * A 145 by 26 ARGB strip; row 12 and column 144 are the grey track line, the rest a
     * translucent dark fill.
     */
    public static int[] barPixels = new int[145 * 26];
    public static int barX;
    /**
     * Negative while the strip slides in; step raises it by 4 a step until it reaches 0.
     */
    public static int barShift;
    public static int viewportW;
    public static int viewportH;
    /**
     * 22 - 2 * hitAnimTick, so 6 right after a swing (tick 8) and 22 once the swing is over.
     */
    public static int hitOffset;
    public static int hitAnimTick;
    /**
     * Distance along the track within which a rival can become the target.
     */
    public static int chaseRange = 150;

    // distance shown ahead is viewWidth / 2; rowAt gives the row of each distance ahead
    public static int viewWidth = 800;
    public static byte[] rowAt;
    /**
     * rowCount + 6 entries, though road only fills indexes that rowAt gives, at most rowCount - 1.
     */
    public static int tileCount;
    /**
     * Replaced by the level's value from ranges in beginSequence.
     */
    public static int laneLimit = 100;
    public static int rowCount;
    // distance ahead where each row starts
    public static int[] rowStart;
    // row width against the nearest row, in 256ths
    private static int[] rowScale;
    /**
     * Level count given to init; beginSequence divides by it to raise rival pace with progress.
     */
    private static int levels;

    public static int score;
    public static int hits;
    public static int kills;
    public static int keys;
    public static int gems;
    public static int penalty;
    public static int timeBonus;
    public static int moveBonus;
    public static int extraBonus;

    private static final int ROW_H = 5;
    /**
     * Milliseconds per step; timeLeft also counts TICK / 10 = 5 hundredths of a second per step.
     */
    private static final int TICK = 50;
    /**
     * Key bits combined in held; bit maps a key code to one of them.
     */
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int FIRE = 16;

    // camera along the track, and the end of the track
    public int scrollStart;
    public int worldWidth;
    // the pace an ally keeps with no target
    public int defaultSpeed;
    /**
     * Screen y of each row's bottom, the nearest row at viewportH - 1 and each next row 5 pixels
     * higher.
     */
    public int[] groundY;
    /**
     * Screen x of the road centre in each row, refilled by road every step.
     */
    public int[] roadX;
    public int slopeScale = 3;
    // road objects in each row: two slot numbers + 1, at bits 0 and 16
    public int[] tileMask;
    // type of each object kind: 0 coin, 1 heart, 2 key, 3 slope, 4 bell, 5 star
    public byte[] tileType;
    /**
     * Kind of each object slot, an index into tileType.
     */
    public byte[] tileIndex;
    // lateral of a pickup; the inner edge of a slope, its sign the side it covers
    public short[] tileSlope;
    public boolean boosting;
    public int boostTimer;
    public boolean boostLocked;
    // sparks beside the player on a hit, and the banner at the centre
    public Entity hitCounter;
    public Entity scoreCounter;
    public int hintTimer;
    /**
     * run waits while this is 0.
     */
    public long phaseStartTime;
    /**
     * The text of the last track message passed, cleared after 60 steps (3 seconds).
     */
    public String debugMessage;
    /**
     * No driving or race rules run until the first key clears this.
     */
    public boolean awaitingInput = true;

    private final GameCanvas canvas;
    private int scrollFixed;
    private int[] objectX;
    private boolean[] taken;
    /**
     * curveAt stops at the first entry past the asked distance, so these are expected in ascending
     * order.
     */
    private int[] curveX;
    private byte[] curve;
    private int[] messageX;
    private byte[] messageText;
    /**
     * Messages fire one at a time in order, so messageX is expected ascending.
     */
    private int nextMessage;
    private int messageTicks;
    /**
     * Where a beaten rival's gem lies: 30 units ahead of it, at its lateral.
     */
    private int gemX;
    private int gemLateral;
    /**
     * Bit set of the keys down; UP stays latched until DOWN is pressed.
     */
    private int held;
    /**
     * Set by a fire key press and used up by the next drive, one swing a press.
     */
    private boolean fire;
    private int raceTicks;
    /**
     * Hundredths added by bells, 300 each.
     */
    private int bonusTime;
    /**
     * Steps left in the run-out after finish, from 40 (2 seconds); results runs when it reaches 0.
     */
    private int endTicks;
    private int stunTicks;
    /**
     * 1 plus the rivals further along than the player.
     */
    private int place = 1;
    private boolean won;
    /**
     * Written from the key and lifecycle thread and read by the race thread.
     */
    private volatile boolean paused;
    private volatile boolean ended;

    public static void setScreenSize(int w, int h) {
        viewportW = w;
        viewportH = h;
    }

    /**
     * The road's rows: 5 pixels apart from the bottom up to 20 pixels below the horizon, their
     * distance growing as 1 / height above the horizon up to viewWidth / 2.
     */
    public static void init(int w, int h, int stepCount) {
        // Horizon at 3/8 of the height; rows of 5 pixels fill down from 20 pixels below it. For h
        // 320: horizon 120, rowCount 36, tileCount 42, near 199, far 24.
        levels = stepCount;
        int horizon = h * 3 / 8;
        rowCount = (h - horizon - 20) / ROW_H;
        tileCount = rowCount + 6;
        rowStart = new int[rowCount];
        rowScale = new int[rowCount];
        int near = h - 1 - horizon;
        int far = near - (rowCount - 1) * ROW_H;
        // rowStart rises from 0 at the nearest row to viewWidth / 2 at the farthest: for h 320,
        // row 35 has d 24 and 400 * 24 * 175 / (24 * 175) = 400; rowScale goes from 256 to 24 *
        // 256 / 199 = 30. near - far must be non-zero, which needs rowCount of at least 2.
        for (int r = 0; r < rowCount; r++) {
            int d = near - r * ROW_H;
            rowStart[r] = (viewWidth >> 1) * far * (near - d) / (d * (near - far));
            rowScale[r] = (d << 8) / near;
        }
        // One entry per distance 0 to viewWidth / 2, each the last row whose start is at or before
        // it.
        rowAt = new byte[(viewWidth >> 1) + 1];
        for (int k = 0, r = 0; k < rowAt.length; k++) {
            while (r + 1 < rowCount && rowStart[r + 1] <= k) {
                r++;
            }
            rowAt[k] = (byte) r;
        }
    }

    /**
     * Stat 0 time, 1 speed, 2 handling, 3 power of the selected choice; withSeed adds its campaign
     * bonus.
     */
    public static int getStat(int stat, boolean withSeed) {
        // values holds four bytes per choice, so choice 2, stat 3 reads index 11.
        return values[(GameCanvas.selectedChoice << 2) + stat] + (withSeed ? GameCanvas.levelSeed : 0);
    }

    /**
     * The order of fields here is the order readState reads them back.
     */
    public static void writeState(DataOutputStream out) throws IOException {
        out.writeByte(GameCanvas.currentLevel);
        out.writeByte(GameCanvas.selectedChoice);
        out.writeLong(GameCanvas.campaignTotal);
        out.writeShort(timeLimit);
        out.writeShort(timeStep);
        out.writeByte(spawnRate);
        out.write(values);
        out.write(levelSeeds);
    }

    /**
     * values and levelSeeds must already be allocated at the saved lengths, since readFully fills
     * them in place.
     */
    public static void readState(DataInputStream in) throws IOException {
        GameCanvas.currentLevel = in.readByte();
        GameCanvas.selectedChoice = in.readByte();
        GameCanvas.campaignTotal = in.readLong();
        timeLimit = in.readShort();
        timeStep = in.readShort();
        spawnRate = in.readByte();
        in.readFully(values);
        in.readFully(levelSeeds);
    }

    /**
     * Dark fill, grey one-pixel border and a 2-pixel orange top edge.
     */
    public static void drawBar(int x, int y, int w, int h) {
        Graphics g = GMIDlet.graphics;
        g.setColor(0x10222c);
        g.fillRect(x, y, w, h);
        g.setColor(0x4c5c66);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xf89c32);
        g.fillRect(x, y, w, 2);
    }

    /**
     * A frame with a title tab titleWidth wide at its top left.
     */
    public static void drawFrame(int x, int y, int w, int h, int titleWidth) {
        // A double grey outline; the orange tab is 14 pixels wider than titleWidth and one font-2
        // line high.
        Graphics g = GMIDlet.graphics;
        g.setColor(0x4c5c66);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xf89c32);
        g.fillRect(x + 2, y + 2, titleWidth + 14, GMIDlet.fontHeight(2));
    }

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        current = this;
        groundY = new int[rowCount];
        roadX = new int[rowCount];
        tileMask = new int[tileCount];
        for (int r = 0; r < rowCount; r++) {
            groundY[r] = viewportH - 1 - r * ROW_H;
        }
        // Scores, counters and shared Actor effect values are static, so each new race zeroes them
        // here.
        score = hits = kills = keys = gems = penalty = timeBonus = moveBonus = extraBonus = 0;
        tickCount = aggroMode = bonusOffset = hitAnimTick = barX = 0;
        freezeMovement = showBar = gemSprite.active = false;
        target = leader = null;
        Actor.hitFlashTicks = Actor.effectTimer = 0;
        Actor.pendingHitDir = 0;
    }

    /**
     * Reads level GameCanvas.currentLevel while the hint screen shows the progress, then starts the
     * race thread.
     */
    public void beginSequence() {
        try {
            // The reads below follow the level format in order; moving one shifts every field
            // after it.
            DataInputStream in = GameCanvas.openLevelStream(GameCanvas.currentLevel);
            // Header: track length, fog colour, ally pace and five sprite definition indexes.
            worldWidth = in.readShort();
            GameCanvas.colorRed = in.readUnsignedByte();
            GameCanvas.colorGreen = in.readUnsignedByte();
            GameCanvas.colorBlue = in.readUnsignedByte();
            defaultSpeed = in.readByte();
            bossSprite = sprite(in.readByte());
            hitSprite = sprite(in.readByte());
            guardSprite = sprite(in.readByte());
            hitCounter = sprite(in.readByte());
            scoreCounter = sprite(in.readByte());
            // Effect sprites stay hidden until a hit or a guard flash shows them.
            hitSprite.visible = guardSprite.visible = hitCounter.visible = false;
            progress(20);

            int n = in.readShort();
            curveX = new int[n];
            curve = new byte[n];
            for (int i = 0; i < n; i++) {
                curveX[i] = in.readShort();
                curve[i] = in.readByte();
            }
            tileType = new byte[in.readByte()];
            in.readFully(tileType);
            n = in.readShort();
            objectX = new int[n];
            tileIndex = new byte[n];
            tileSlope = new short[n];
            taken = new boolean[n];
            for (int i = 0; i < n; i++) {
                objectX[i] = in.readShort();
                tileIndex[i] = in.readByte();
                tileSlope[i] = in.readShort();
            }
            n = in.readShort();
            messageX = new int[n];
            messageText = new byte[n];
            for (int i = 0; i < n; i++) {
                messageX[i] = in.readShort();
                messageText[i] = in.readByte();
            }
            progress(40);

            // the player's record first, then the rivals, spawnRate of them at most
            n = in.readShort() - 1;
            player = new Actor();
            player.readFromStream(in);
            player.maxHealth = player.health = Actor.sizeTable[0];
            // Only the first min(n, spawnRate) rivals are read; the stream is closed with the rest
            // unread.
            actors = new Actor[Math.min(n, spawnRate)];
            // Rivals grow faster with level: level 5 of 10 gives 3, and hard mode adds 4 to make
            // 7; a tutorial drops the level part.
            int faster = (pendingRestart ? 0 : GameCanvas.currentLevel * 6 / levels) + (GameCanvas.hardFlag ? 4 : 0);
            for (int i = 0; i < actors.length; i++) {
                Actor a = actors[i] = new Actor();
                a.readFromStream(in);
                a.type = Actor.layerTable[a.kind];
                a.health = a.maxHealth;
                a.initAttackTable((byte) (Actor.baseTable[a.kind] + faster));
                // Loading the rivals carries the progress from 40 towards 100.
                progress(40 + 60 * i / actors.length);
            }
            in.close();
        } catch (IOException e) {
        }
        // On a read error the fields read so far stay, and the lane width, progress and thread
        // still follow.
        laneLimit = ranges[GameCanvas.currentLevel];
        progress(100);
        new Thread(this).start();
    }

    /**
     * A fresh instance of a definition in its plain state.
     */
    private static Entity sprite(int index) {
        Entity e = new Entity(Entity.sprites[index]);
        e.setState(-1);
        e.init();
        return e;
    }

    /**
     * Repaints so the hint screen shows the percentage.
     */
    private void progress(int percent) {
        GameCanvas.loadProgress = percent;
        canvas.repaint();
    }

    /**
     * Waits until the hint has been shown, brings up the race view, then runs a frame every TICK
     * milliseconds until the race is released or over.
     */
    public void run() {
        while (phaseStartTime == 0 && current == this) {
            sleep(TICK);
        }
        if (current == this) {
            // Clearing the screen hands the canvas over to the race view.
            canvas.setCurrentScreen((Screen) null);
        }
        while (current == this && !ended) {
            long start = System.currentTimeMillis();
            if (!paused) {
                step();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Waiters in isFinished wake every frame, also while paused.
            synchronized (this) {
                notifyAll();
            }
            // Sleeps the rest of the 50 ms: a 30 ms frame sleeps 20; an overrun frame still sleeps
            // 1.
            sleep(Math.max(1, TICK - (System.currentTimeMillis() - start)));
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Waits for the next frame of the race thread before it answers.
     */
    public synchronized boolean isFinished() {
        if (!ended) {
            try {
                wait(TICK);
            } catch (InterruptedException e) {
            }
        }
        return ended;
    }

    public void pause() {
        paused = true;
        // Held keys are dropped so a key released during the pause does not stay down.
        held = 0;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Only the current race clears the shared statics, so releasing an older race leaves a newer
     * one intact; ended stops run's loop either way.
     */
    public synchronized void release() {
        if (current == this) {
            current = null;
            player = null;
            actors = null;
            target = leader = null;
        }
        ended = true;
        notifyAll();
    }

    private void step() {
        // Racing means started and not in the run-out.
        boolean racing = !awaitingInput && endTicks == 0;
        if (racing) {
            drive();
        }
        // before the start the racers are only placed
        if (racing || endTicks > 0 || tickCount == 0) {
            tickCount++;
            road();
            Actor.updateAll(actors);
            rules(racing);
        }
        // The hit banner hides when the swing countdown reaches 0.
        if (hitAnimTick > 0 && --hitAnimTick == 0) {
            hitCounter.visible = false;
        }
        hitOffset = 22 - (hitAnimTick << 1);
        // The banner shows before the start, for the first 20 steps (1 second) and through the
        // run-out.
        scoreCounter.visible = awaitingInput || raceTicks < 20 || endTicks > 0;
        guardSprite.visible = Actor.hitFlashTicks > 0;
        // The finish flag animates once the finish is within the visible distance.
        flagSprite.active = worldWidth - scrollStart < viewWidth >> 1;
        coinSprite.updateFrame();
        heartSprite.updateFrame();
        ringSprite.updateFrame();
        bellSprite.updateFrame();
        starSprite.updateFrame();
        gemSprite.updateFrame();
        flagSprite.updateFrame();
        cursorSprite.updateFrame();
        guardSprite.updateFrame();
        // For a 240-pixel screen the strip starts at -47 and is in place after 12 steps.
        if (barShift < 0) {
            barShift = Math.min(0, barShift + 4);
        }
        // During a hit flash the strip jitters between 0 and 2 every two steps.
        barX = Actor.hitFlashTicks > 0 ? tickCount & 2 : 0;
        if (debugMessage != null && ++messageTicks > 60) {
            debugMessage = null;
            messageTicks = 0;
        }
        if (endTicks > 0 && --endTicks == 0) {
            results();
        }
    }

    private int timeLeft() {
        // Hundredths of a second left. With timeLimit 3000 in hard mode, 2250; after 100 steps and
        // one bell, 2250 + 300 - 500 = 2050, shown as 20.5.
        return (GameCanvas.hardFlag ? timeLimit * 3 / 4 : timeLimit) + bonusTime - raceTicks * (TICK / 10);
    }

    /**
     * The curve of the last entry starting at or before d, and 0 before the first.
     */
    private int curveAt(int d) {
        int c = 0;
        for (int i = 0; i < curveX.length && curveX[i] <= d; i++) {
            c = curve[i];
        }
        return c;
    }

    /**
     * Speed from the choice's time and speed stats, steering from its handling; curves push the
     * player outwards.
     */
    private void drive() {
        Actor p = player;
        raceTicks++;
        // a push changed the speed
        if (p.velocity != p.verticalSpeed >> 4) {
            p.verticalSpeed = p.velocity << 4;
        }
        // Speed stat plus campaign bonus, in sixteenths: 40 + 2 gives 672, and a boost raises it
        // by half to 1008.
        int top = getStat(1, true) << 4;
        if (boosting) {
            top += top >> 1;
            p.verticalSpeed += 16;
        }
        // Beyond the road edge the top speed halves.
        if (Math.abs(p.targetLateral) > laneLimit) {
            top >>= 1;
        }
        // A stunned player cannot move; when the stun ends health comes back at half.
        if (stunTicks > 0) {
            top = 0;
            if (--stunTicks == 0) {
                p.stunned = false;
                p.health = (byte) (p.maxHealth >> 1);
            }
        }
        // UP gains time stat / 10 + 1 per step, DOWN brakes by 24, no key coasts down by 2.
        if ((held & UP) != 0) {
            p.verticalSpeed += getStat(0, false) / 10 + 1;
        } else if ((held & DOWN) != 0) {
            p.verticalSpeed -= 24;
        } else {
            p.verticalSpeed -= 2;
        }
        // Speed above the top drains 24 a step rather than dropping at once, so leaving the road
        // or a boost slows the player gradually.
        if (p.verticalSpeed > top) {
            p.verticalSpeed = Math.max(top, p.verticalSpeed - 24);
        }
        if (p.verticalSpeed < 0) {
            p.verticalSpeed = 0;
        }
        p.velocity = p.verticalSpeed >> 4;

        if (p.velocity > 0) {
            // Handling 60 steers 5 lateral units a step; steering needs speed.
            int steer = getStat(2, false) / 20 + 2;
            if ((held & LEFT) != 0) {
                p.targetLateral -= steer;
            }
            if ((held & RIGHT) != 0) {
                p.targetLateral += steer;
            }
            // Curves push outwards: curve 10 at velocity 20 moves the player 200 >> 7 = 1 unit a
            // step.
            p.targetLateral -= curveAt(scrollStart) * p.velocity >> 7;
        }
        // The player may go 40 units past the road edge on either side.
        p.targetLateral = Math.max(-laneLimit - 40, Math.min(laneLimit + 40, p.targetLateral));
        scrollFixed += p.velocity;
        scrollStart = scrollFixed >> 4;

        // Aggro holds only while fire is held on a target.
        aggroMode = (held & FIRE) != 0 && target != null ? 1 : 0;
        if (fire) {
            fire = false;
            attack();
        }
        --boostTimer;
    }

    /**
     * Road centre of each row from the curves ahead, the camera half-following the player; then
     * the objects in each row.
     */
    private void road() {
        // The camera follows half the player's lateral, so the road shifts under a steering
        // player.
        int camera = player.targetLateral >> 1;
        int dir = 0;
        int x = 0;
        int prev = 0;
        for (int r = 0; r < rowCount; r++) {
            int d = rowStart[r];
            // The curves are summed twice, the slope dir and then the offset x in 256ths, over the
            // gaps between row distances, so the road bends more the further ahead it is.
            dir += curveAt(scrollStart + d) * (d - prev);
            x += dir * (d - prev);
            prev = d;
            roadX[r] = GameCanvas.centerX + offsetAt((x >> 8) - camera, r);
        }
        // The player rides on row 1.
        playerRoadX = roadX[1];
        player.screenX = playerRoadX + offsetAt(player.targetLateral, 1);

        for (int r = 0; r < tileCount; r++) {
            tileMask[r] = 0;
        }
        for (int s = 0; s < objectX.length; s++) {
            int k = objectX[s] - scrollStart;
            // Only objects not taken and within the visible distance go into a row.
            if (!taken[s] && k >= 0 && k <= viewWidth >> 1) {
                int r = rowAt[k];
                // Slot s is stored as s + 1 so 0 means empty; slots 0 and 3 in one row give 1 | 4
                // << 16, and a third object in that row is left out.
                if ((tileMask[r] & 0xffff) == 0) {
                    tileMask[r] |= s + 1;
                } else if (tileMask[r] >>> 16 == 0) {
                    tileMask[r] |= s + 1 << 16;
                }
            }
        }
    }

    /**
     * Lateral offset on screen at a row; rows behind the camera (negative) are wider still.
     */
    public int offsetAt(int lateral, int row) {
        // Nearest row keeps the lateral (256/256); for h 320, lateral 100 at row 35 becomes 100 *
        // 30 >> 8 = 11. Row -1 scales by 272.
        return lateral * (row >= 0 ? rowScale[row] : 256 - (row << 4)) >> 8;
    }

    private void rules(boolean racing) {
        Actor p = player;
        Actor nearest = null;
        place = 1;
        leader = null;
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            if (a.posX > p.posX) {
                place++;
            }
            // The leader is the rival furthest along.
            if (leader == null || a.posX > leader.posX) {
                leader = a;
            }
            int far = a.posX - p.posX;
            // Contact needs racing, less than 8 units apart along the track and overlapping
            // frames; both are pushed apart with 3 plus the other's velocity / 16.
            if (racing && Math.abs(far) < 8 && p.collidesWith(a)) {
                p.knockback(a.posY - p.posY, far, 3 + (a.velocity >> 4));
                a.knockback(p.posY - a.posY, -far, 3 + (p.velocity >> 4));
                GMIDlet.playSound(3);
            }
            // Kind 10 and stunned rivals are never targeted; the nearest other within chaseRange
            // is.
            if (a.kind != 10 && !a.stunned && Math.abs(far) < chaseRange
                    && (nearest == null || Math.abs(far) < Math.abs(nearest.posX - p.posX))) {
                nearest = a;
            }
        }
        // Before the start and in the run-out only placing and the leader update.
        if (!racing) {
            return;
        }
        for (int s = 0; s < objectX.length; s++) {
            int k = objectX[s] - p.posX;
            // Pickups count within 2 units along the track.
            if (!taken[s] && k >= -2 && k <= 2) {
                int type = tileType[tileIndex[s]];
                int lateral = tileSlope[s];
                // A slope covers from its edge to the side its sign names: lateral 30 is hit above
                // 30, lateral -30 below -30; other objects need the player within 24 laterally.
                if (type == 3 ? (lateral > 0 ? p.targetLateral > lateral : p.targetLateral < lateral)
                        : Math.abs(p.targetLateral - lateral) < 24) {
                    taken[s] = true;
                    collect(type);
                }
            }
        }
        if (gemSprite.active && Math.abs(gemX - p.posX) <= 3 && Math.abs(gemLateral - p.targetLateral) < 24) {
            gemSprite.active = false;
            gems++;
            score += 50;
            GMIDlet.playSound(2);
        }
        if (nearest != target) {
            target = nearest;
            // A new target resets hintTimer to 1; losing it sets 0.
            hintTimer = nearest != null ? 1 : 0;
        }
        if (hintTimer > 20) {
            hintTimer = 0;
        }
        cursorSprite.active = target != null && inReach(target);
        // A type-2 target within 12 units hurts the player every 20 steps (1 second) unless the
        // guard flash shows, for hitPoints / 20 + 1.
        if (target != null && target.type == 2 && Math.abs(target.posX - p.posX) < 12
                && tickCount % 20 == 0 && !guardSprite.visible) {
            hurt(target.hitPoints / 20 + 1);
        }

        // At most one message fires per step.
        if (nextMessage < messageX.length && scrollStart >= messageX[nextMessage]) {
            debugMessage = GameCanvas.textsLocal[messageText[nextMessage++]];
            messageTicks = 0;
        }
        track();
        // Reaching the end is checked before the clock, so arriving on the last hundredth still
        // wins.
        if (p.posX >= worldWidth) {
            finish(true);
        } else if (timeLeft() <= 0) {
            finish(false);
        }
    }

    private void collect(int type) {
        Actor p = player;
        switch (type) {
            case 0:
                score += 10;
                break;
            case 1:
                // A heart restores a quarter of the maximum health, capped at the maximum.
                p.health = (byte) Math.min(p.maxHealth, p.health + (p.maxHealth >> 2));
                break;
            case 2:
                keys++;
                score += 25;
                break;
            case 3:
                // a slope throws the player off pace
                p.velocity >>= 1;
                penalty += 20;
                Actor.hitFlashTicks = 10;
                vibrate(150);
                GMIDlet.playSound(3);
                // Returns so the crash sound replaces the pickup sound.
                return;
            case 4:
                bonusTime += 300;
                break;
            // Type 5 and any other unlisted type start a 60-step boost.
            default:
                boosting = true;
                boostTimer = 60;
                break;
        }
        GMIDlet.playSound(2);
    }

    private boolean inReach(Actor a) {
        // Within 16 units along the track and 48 laterally.
        return Math.abs(a.posX - player.posX) < 16 && Math.abs(a.posY - player.posY) < 48;
    }

    private void attack() {
        // A swing lasts 8 steps; presses during it are ignored, and a swing with nothing in reach
        // still starts the countdown.
        if (hitAnimTick > 0) {
            return;
        }
        hitAnimTick = 8;
        Actor t = target;
        if (t != null && inReach(t)) {
            // Power stat plus bonus / 8 minus defense / 4, at least 1: power 50, bonus 2 and
            // defense 8 give 6 - 2 = 4; an invincible rival takes 0 but the hit still counts.
            int damage = t.invincible ? 0 : Math.max(1, getStat(3, true) / 8 - t.defense / 4);
            t.health -= damage;
            hits++;
            score += damage * 5;
            Actor.setEffect(damage);
            // Sign of the side the target sits on, for the hit effect.
            Actor.pendingHitDir = (byte) (t.posY > player.posY ? -16 : 16);
            t.knockback(player.posY - t.posY, player.posX - t.posX, 6);
            hitCounter.visible = true;
            vibrate(100);
            GMIDlet.playSound(1);
            if (t.health <= 0) {
                // beaten: it rolls to a stop and drops a gem
                kills++;
                score += 100;
                t.health = 0;
                t.stunned = true;
                t.hitPoints = 0;
                t.targetSpeed = 0;
                gemX = t.posX + 30;
                gemLateral = t.posY;
                gemSprite.active = true;
                target = null;
                cursorSprite.active = false;
            }
        }
    }

    private void hurt(int damage) {
        Actor p = player;
        p.health -= damage;
        penalty += 10;
        Actor.hitFlashTicks = 20;
        vibrate(200);
        GMIDlet.playSound(3);
        // At 0 health the player is stunned for 40 steps (2 seconds); drive then restores half
        // health.
        if (p.health <= 0) {
            p.health = 0;
            p.stunned = true;
            stunTicks = 40;
        }
    }

    private void vibrate(int ms) {
        // Only when the vibration setting (bit 4) is on.
        if (GMIDlet.getSetting(4) != 0) {
            canvas.display.vibrate(ms);
        }
    }

    /**
     * The strip behind the player: the track, the rivals red, the player green.
     */
    private void track() {
        for (int i = 0; i < barPixels.length; i++) {
            // Row 12 and the last column are the grey track line.
            barPixels[i] = (i / 145 == 12 || i % 145 == 144) ? 0xff909090 : 0xa0102030;
        }
        for (int i = 0; i < actors.length; i++) {
            dot(actors[i].posX, 0xffff4040);
        }
        dot(player.posX, 0xff40ff40);
    }

    private void dot(int posX, int color) {
        // Maps 0 to worldWidth onto columns 0 to 141; each dot is 3 pixels wide and rows 10 to 15,
        // so at most column 143 is written. worldWidth 5000 and posX 2500 give column 70.
        int x = Math.max(0, Math.min(141, posX * 141 / worldWidth));
        for (int y = 10; y < 16; y++) {
            for (int i = 0; i < 3; i++) {
                barPixels[y * 145 + x + i] = color;
            }
        }
    }

    /**
     * Ends the race: after a short run-out the results are shown.
     */
    public void finish(boolean won) {
        // Only the first finish counts; later calls in the run-out or after the end are ignored.
        if (endTicks > 0 || ended) {
            return;
        }
        this.won = won;
        awaitingInput = false;
        endTicks = 40;
        freezeMovement = true;
        boostLocked = true;
        // Banner animation 2 on a win, 3 on a loss.
        scoreCounter.play(won ? 2 : 3, true);
    }

    /**
     * Results and awards into finishLevel; a tutorial instead restores the run it came before.
     */
    private void results() {
        // A tutorial puts the saved level, choice, flags and stats back and skips the results.
        if (pendingRestart) {
            GameCanvas.currentLevel = GameCanvas.savedLevel;
            GameCanvas.selectedChoice = GameCanvas.savedChoice;
            GameCanvas.hardFlag = GameCanvas.savedHardFlag;
            GameCanvas.continueFlag = GameCanvas.savedContinueFlag;
            System.arraycopy(GameCanvas.savedSeedBytes, 0, values, 0, values.length);
            ended = true;
            return;
        }
        int left = timeLeft();
        // A tenth of the hundredths left: 1500 left gives 150.
        timeBonus = won && left > 0 ? left / 10 : 0;
        // Places past the table's length take its last entry.
        moveBonus = won ? Actor.stepTable[Math.min(place, Actor.stepTable.length) - 1] : 0;
        extraBonus = score;
        int messageId = -1;
        int awardId = -1;
        // Awards and progression come only from a campaign win.
        if (won && GameCanvas.continueFlag) {
            int choice = GameCanvas.selectedChoice;
            int power = (choice << 2) + 3;
            if (kills >= 2) {
                // Two kills raise power by 10 up to 100; once power is at 100 award 55 is given
                // instead.
                awardId = values[power] < 100 ? 38 : 55;
                if (awardId == 38) {
                    values[power] = (byte) Math.min(100, values[power] + 10);
                    GameCanvas.blinkPower = true;
                }
            } else if (place == 1) {
                awardId = 39;
                // power - 2 is the speed stat of the same choice; first place raises it by 5,
                // capped at 100.
                values[power - 2] = (byte) Math.min(100, values[power - 2] + 5);
                GameCanvas.blinkSpeed = true;
            }
            if (awardId > 0) {
                messageId = 12;
                GameCanvas.awardedChoice = choice;
            }
            if (levelSeeds[choice] < 99) {
                levelSeeds[choice]++;
            }
            if (GameCanvas.maxChoice < GameCanvas.choiceCount - 1) {
                GameCanvas.maxChoice++;
            }
            // Each campaign win makes the next race 50 hundredths shorter and adds one rival.
            timeLimit -= timeStep;
            spawnRate++;
        }
        Screen stats = new Screen(viewportW - 10, viewportH, -1, won ? 34 : 35);
        stats.flags = 0x2100;
        stats.anchor = Graphics.TOP | Graphics.LEFT;
        stats.columnX = 5;
        canvas.lastWon = won;
        canvas.addStatsItemsTo(stats);
        canvas.finishLevel(stats, stats, won, messageId, awardId);
        ended = true;
    }

    /**
     * UP opens the throttle until DOWN brakes, so steering and hitting need no second key held.
     */
    public void onKey(int keyCode) {
        if (awaitingInput) {
            // The first key starts the race and slides the track strip in from the left.
            awaitingInput = false;
            showBar = true;
            barShift = -(viewportW - 145 >> 1);
            scoreCounter.play(1, true);
        }
        // The right soft key shows or hides the bottom panel.
        if (keyCode == GMIDlet.keyCodes[12]) {
            hudVisible = !hudVisible;
        }
        int bit = bit(keyCode);
        if (bit == FIRE) {
            fire = true;
        } else if (bit == DOWN) {
            held &= ~UP;
        }
        held |= bit;
    }

    public void onKeyRelease(int keyCode) {
        // UP is never cleared on release: releasing UP masks with all ones. Other keys clear their
        // bit.
        held &= ~bit(keyCode) | UP;
    }

    private static int bit(int keyCode) {
        byte[] k = GMIDlet.keyCodes;
        // The numeric keys 2, 8, 4 and 6 steer alongside the mapped keys; fire only comes from the
        // two mapped fire keys.
        if (keyCode == k[7] || keyCode == Canvas.KEY_NUM2) {
            return UP;
        }
        if (keyCode == k[8] || keyCode == Canvas.KEY_NUM8) {
            return DOWN;
        }
        if (keyCode == k[9] || keyCode == Canvas.KEY_NUM4) {
            return LEFT;
        }
        if (keyCode == k[10] || keyCode == Canvas.KEY_NUM6) {
            return RIGHT;
        }
        return keyCode == k[3] || keyCode == k[4] ? FIRE : 0;
    }

    /**
     * Sky in the fog colour, the road rows far to near, scenery and objects, the racers, the HUD.
     */
    public void render() {
        Graphics g = GMIDlet.graphics;
        int[] c = GMIDlet.roadColors;
        int w = viewportW;
        // The sky fills down to the top of the farthest row.
        int skyline = groundY[rowCount - 1] - ROW_H + 1;
        g.setColor(GameCanvas.colorRed, GameCanvas.colorGreen, GameCanvas.colorBlue);
        g.fillRect(0, 0, w, skyline);
        for (int r = rowCount - 1; r >= 0; r--) {
            int y = groundY[r] - ROW_H + 1;
            // Stripes alternate every 8 units of distance, so they scroll with the camera.
            int stripe = scrollStart + rowStart[r] >> 3 & 1;
            int half = offsetAt(laneLimit, r);
            int x = roadX[r];
            g.setColor(c[stripe]);
            g.fillRect(0, y, w, ROW_H);
            g.setColor(c[4 + stripe]);
            // The kerb reaches an eighth of the half-width beyond each edge.
            g.fillRect(x - half - (half >> 3) - 1, y, half + (half >> 3) + 1 << 1, ROW_H);
            g.setColor(c[2 + stripe]);
            g.fillRect(x - half, y, half << 1, ROW_H);
            // Centre line only on one stripe colour, giving a dashed line.
            if (stripe == 0) {
                g.setColor(c[6]);
                g.fillRect(x - (half >> 5) - 1, y, (half >> 4) + 2, ROW_H);
            }
        }

        int view = viewWidth >> 1;
        byte[] scene = GameCanvas.sceneBytes;
        // Scenery stands every 40 units, drawn far to near on alternating sides, 50 units beyond
        // the road, picked by d / 40 from sceneBytes; the scale passed is 16 at the nearest row
        // and grows with distance.
        for (int d = (scrollStart + view) / 40 * 40; d > scrollStart; d -= 40) {
            int r = rowAt[d - scrollStart];
            int side = (d / 40 & 1) == 0 ? 1 : -1;
            GameCanvas.drawVectorObject(g, scene[d / 40 % scene.length], roadX[r] + offsetAt(side * (laneLimit + 50), r),
                    groundY[r], (16 << 8) / rowScale[r], GameCanvas.centerX, skyline);
        }
        GameCanvas.resetPendingVectors();

        int finish = worldWidth - scrollStart;
        if (finish >= 0 && finish <= view) {
            int r = rowAt[finish];
            int half = offsetAt(laneLimit, r);
            // A checked line of 8-pixel squares, white and black, across the road, flags 10 units
            // beyond each edge.
            for (int x = -half, i = 0; x < half; x += 8, i++) {
                g.setColor((i & 1) == 0 ? 0xffffff : 0);
                g.fillRect(roadX[r] + x, groundY[r] - ROW_H, 8, ROW_H);
            }
            placeAt(flagSprite, -laneLimit - 10, r);
            placeAt(flagSprite, laneLimit + 10, r);
        }
        for (int s = objectX.length - 1; s >= 0; s--) {
            int k = objectX[s] - scrollStart;
            if (!taken[s] && k >= 0 && k < view) {
                int r = rowAt[k];
                int type = tileType[tileIndex[s]];
                // Slopes are yellow bars from their edge to the road side; other objects show only
                // in the nearest two thirds of the rows.
                if (type == 3) {
                    int edge = roadX[r] + offsetAt(tileSlope[s], r);
                    int end = roadX[r] + offsetAt(tileSlope[s] > 0 ? laneLimit : -laneLimit, r);
                    g.setColor(0xe0c020);
                    g.fillRect(Math.min(edge, end), groundY[r] - 2 * ROW_H, Math.abs(end - edge), 2 * ROW_H);
                } else if (r < rowCount * 2 / 3) {
                    placeAt(type == 0 ? coinSprite : type == 1 ? heartSprite : type == 2 ? ringSprite
                            : type == 4 ? bellSprite : starSprite, tileSlope[s], r);
                }
            }
        }
        int gem = gemX - scrollStart;
        if (gemSprite.active && gem >= 0 && gem < view) {
            placeAt(gemSprite, gemLateral, rowAt[gem]);
        }

        // Racers first, then the guard flash over the player and the cursor over the target's top.
        Actor.drawAll(actors, 0, 0);
        if (guardSprite.visible) {
            guardSprite.screenX = player.screenX;
            guardSprite.screenY = player.screenY;
            guardSprite.draw(0, 0);
        }
        if (cursorSprite.active) {
            cursorSprite.screenX = target.screenX;
            cursorSprite.screenY = target.top();
            cursorSprite.draw(0, 0);
        }
        hud(g);
    }

    private void placeAt(Entity e, int lateral, int row) {
        e.screenX = roadX[row] + offsetAt(lateral, row);
        e.screenY = groundY[row];
        e.draw(0, 0);
    }

    private void hud(Graphics g) {
        String[] t = GameCanvas.textsLocal;
        int w = viewportW;
        int fh = GMIDlet.fontHeight(2);
        int left = Math.max(0, timeLeft());
        int v = player.velocity;
        // Hundredths as seconds and tenths: 2050 shows 20.0.
        GMIDlet.drawText(2, t[14] + " " + left / 100 + "." + left / 10 % 10, 4, 2, Graphics.TOP | Graphics.LEFT);
        GMIDlet.drawText(2, t[15] + " " + place + "/" + (actors.length + 1), w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        // Velocity 20 shows (20 + 2) * 5 >> 1 = 55 km/h.
        GMIDlet.drawText(2, ((v + v / 10 * 12 / 10) * 5 >> 1) + " km/h", 4, 2 + fh, Graphics.TOP | Graphics.LEFT);
        GMIDlet.drawText(2, Integer.toString(score), w - 4, 2 + fh, Graphics.TOP | Graphics.RIGHT);
        int y = 4 + 2 * fh;
        g.setColor(0x404040);
        g.fillRect(4, y, 52, 6);
        g.setColor(Actor.hitFlashTicks > 0 ? 0xff4040 : 0x40d040);
        // A full bar is 50 pixels wide; red during a hit flash.
        g.fillRect(5, y + 1, 50 * player.health / player.maxHealth, 4);
        if (hudVisible) {
            // The panel takes the bottom 70 pixels.
            y = viewportH - 70;
            g.setColor(GMIDlet.roadColors[7]);
            g.fillRect(0, y, w, 70);
            GMIDlet.drawText(2, t[18] + " " + player.health + "/" + player.maxHealth, 6, y + 4, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawText(2, t[4] + " " + keys + "   " + t[5] + " " + gems, 6, y + 6 + fh, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawText(2, t[2] + " " + hits + "   " + t[3] + " " + kills, 6, y + 8 + 2 * fh, Graphics.TOP | Graphics.LEFT);
        }
        int cx = GameCanvas.centerX;
        if (debugMessage != null) {
            GMIDlet.drawText(1, debugMessage, cx, viewportH / 3, Graphics.TOP | Graphics.HCENTER);
        }
        if (awaitingInput) {
            GMIDlet.drawText(1, t[13], cx, viewportH / 2 + 20, Graphics.TOP | Graphics.HCENTER);
        } else if (endTicks > 0) {
            GMIDlet.drawText(1, t[won ? 16 : 17], cx, viewportH / 2 + 20, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
