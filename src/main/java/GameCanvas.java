/*
 * Runs a MIDP game on one canvas. run() is a state machine on startupState: state 1 restarts run()
 * on a new thread, and state 2 loads packaged resources, restores saved progress from the "op"
 * record store and builds the menus. The thread then loops in the menus (3), waits before a level
 * (4) or polls play (5). paint() picks what to draw from the static screenState. Keys go to
 * gameState, are handled on the spot for the choice, level and help screens, or are left in
 * pendingKey for the menu loop. Chosen menu items arrive at setCurrentScreen(MenuItem, Screen),
 * which tells them apart by reference and builds the next Screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Главный класс игры: загрузка ресурсов, меню, сохранения и игровой цикл.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor to the newest canvas, so other classes can reach it statically
     * without a reference being passed.
     */
    public static GameCanvas instance = null;
    // Порядок иконок в разделах помощи
    private static final byte[] stepOrder = {0, 2, 3, 1, 8, 11, 8, 11, 6, 9, 10, 4, 5, 7};
    /**
     * Built by addStatsItemsTo only in campaign mode; it holds the row with the running campaign
     * total.
     */
    private static MenuItem totalScoreItem;
    /**
     * Canvas width taken in start(). paint uses it for the right edge of the best-score text on
     * the level screen, while screenW is the width measured at the first paint.
     */
    public static int canvasWidth;
    /**
     * First of the five string tables read from the language's text file by selectLocaleFont.
     * Entry 37 is overwritten at runtime with either an empty string or hintText, to hide or show
     * the locked-level hint.
     */
    public static String[] texts;
    public static GMIDlet midlet;
    /**
     * Exists only while a level is being set up or played. It is created for proceedItem, and
     * released and nulled when the level finishes, on quit confirmation and when a new run starts;
     * several paths test it for null to tell menus from play.
     */
    public static GameState gameState;
    public final Display display;
    /**
     * Menu item fields act as action keys, because setCurrentScreen compares the chosen item by
     * reference. Items built with the same arguments (nextItem, startItem, levelItem and
     * proceedItem) are still told apart, so each must stay the same instance once run() has built
     * it.
     */
    public MenuItem playItem;
    public MenuItem exitItem;
    public MenuItem campaignItem;
    public MenuItem randomItem;
    public MenuItem nextItem;
    public MenuItem startItem;
    public MenuItem quitItem;
    public MenuItem retryItem;
    public MenuItem helpItem;
    public MenuItem appInfoItem;
    public MenuItem recordsItem;
    public MenuItem mainMenuItem;
    public MenuItem pauseMenuItem;
    public MenuItem continueItem;
    public MenuItem optionsItem;
    public MenuItem hardItem;
    public MenuItem tutorialItem;
    public MenuItem tutorialToggle;
    /**
     * Level and choice in effect when a tutorial detour started; both are reset to -1 when a new
     * run begins from the main menu.
     */
    public static int savedLevel;
    public static int savedChoice;
    /**
     * Tip indices into textsItems, read as option 10. This stays null when the data has no such
     * option, and buildHintScreen then shows no tip.
     */
    private static byte[] levelOrder;
    /**
     * Time until which state 4 of run keeps waiting before play starts. buildHintScreen sets it
     * five seconds ahead when it shows a tutorial note or a tip.
     */
    private long gamePhaseEndTime;
    /**
     * Copies of hardFlag, continueFlag and GameState.values taken just before a tutorial detour.
     * savedSeedBytes is sized to the value count at load time, so the arraycopy into it fits.
     */
    public static boolean savedHardFlag;
    public static boolean savedContinueFlag;
    public static byte[] savedSeedBytes;
    /**
     * When the menu loop passes this time, it starts menu music (state 0) and resets the deadline.
     * hideNotify also resets it, and checkFrameTimer sets it one second after the canvas returns
     * to a menu.
     */
    public long frameDeadline = Long.MAX_VALUE;
    public MenuItem levelItem;
    public MenuItem proceedItem;
    private MenuItem clearRecordsItem;
    private MenuItem clearRecordsConfirmItem;
    private MenuItem quitConfirmItem;
    private MenuItem soundToggle;
    private MenuItem vibrationToggle;
    private MenuItem musicToggle;
    private MenuItem optionsMenuItem;
    private MenuItem languageChoice;
    /**
     * Stays -1 until the language list is read. Afterwards it is the count of listed languages
     * whose text file exists; these are packed at the front of langNames.
     */
    public static int langCount = -1;
    /**
     * -1 means no language is stored yet; run then picks one from the device locale and shows the
     * language screen if there is a choice. Otherwise it is an index into langNames, written to
     * the record as a byte.
     */
    public static int localeIndex = -1;
    public static String[] langNames;
    /**
     * Suffix appended to "/font" when loading. "__ru" and "__el" select dedicated fonts, the empty
     * string selects the default, and the value is null before the first selection.
     */
    public static String fontSuffix;
    public static Thread gameThread;
    /**
     * Key code handed from the event thread to the run loops. The loop reads and clears it once
     * per pass, so only the latest key pressed during a pass is seen; 0 means none.
     */
    public int pendingKey;
    /**
     * shownTime is set on showNotify and cleared on hideNotify. hiddenTime, when non-zero, tells
     * checkFrameTimer that the canvas was hidden and the thread must wait until it is shown again.
     */
    public long shownTime;
    public long hiddenTime;
    /**
     * Monitor the game thread waits on for 100 ms, both between passes of the menu loop and while
     * waiting to be shown again.
     */
    private final Object frameLock;
    /**
     * GameState snapshot written after each won campaign level except the last. It is saved with
     * the records and read back when the campaign is started again, and cleared when a campaign
     * ends or progress is reset.
     */
    private byte[] savedState;
    public MenuItem resetItem;
    public MenuItem resetConfirmItem;
    public Screen mainScreen;
    public Screen pauseScreen;
    public Screen currentScreen;
    private Screen languageScreen;
    /**
     * Drawing mode read by paint: -3 is the title image, -2 the splash art, -1 the loading splash
     * and 1 gameplay. Any other value (2 in menus) draws currentScreen.
     */
    public static int screenState = -1;
    private Screen gameMenuScreen;
    private Screen spareScreen;
    public Screen soundScreen;
    public MenuItem soundOnItem;
    public MenuItem soundOffItem;
    /**
     * Level index for the per-level arrays, 0 to stepCount - 1 for playable levels. A tutorial run
     * sets it past that range, to stepCount plus the level's type.
     */
    public static int currentLevel;
    private Image titleImage;
    /**
     * State of run: 1 before the thread starts, 2 loading, 3 menu loop, 4 waiting before a level,
     * 5 play. -1 ends the loop and destroys the midlet.
     */
    public int startupState;
    /**
     * The five text tables come from one language file, in the order texts, textsPair, textsLocal,
     * textsExtra, textsItems. textsPair holds two entries per level: the name, then the
     * description.
     */
    public static String[] textsLocal;
    public static String[] textsPair;
    public static String[] textsExtra;
    public static String[] textsItems;
    /**
     * Set to 1 during loading. In that mode openLevelStream reads level data from packaged
     * resources; otherwise it reads from the "le" record store.
     */
    public static int runtimeMode;
    public static Random random;
    public static long spareTime;
    /**
     * Starts at 1. At load it is replaced by the level count from the data minus the number of
     * tutorial level types, so it counts playable levels; it also sizes the best-score arrays
     * written to the record.
     */
    public static int stepCount = 1;
    public static byte[][] sprites;
    public static byte[][] animations;
    /**
     * Best level score per playable level, one array for normal and one for hard play.
     * recordScores and recordNames form the five-entry campaign table, kept sorted from highest to
     * lowest, with a score of zero meaning an empty slot.
     */
    private int[] bestScores;
    private int[] hardBestScores;
    private long[] recordScores;
    private String[] recordNames;
    private Screen pendingScreen;
    /**
     * Loading bar value in percent, read by paint. run raises it through the loading stages up to
     * 101, and buildHintScreen resets it to 0 for the bar on the hint screen.
     */
    public static int loadProgress;
    public static Entity logoSprite;
    /**
     * Index of the choice shown on the choice screen, 0 to choiceCount - 1, wrapping in
     * keyPressed. choiceCount is half the byte read from the data.
     */
    public static int selectedChoice = 0;
    public static int choiceCount = 5;
    public Screen choiceScreen;
    public static String[] choiceNames;
    public static byte[] sceneBytes;
    /**
     * Counts paints of the choice screen; every third value hides the blinking speed or power
     * number.
     */
    private int tickCounter;
    /**
     * Choice whose stats get the highlighted bar tail in drawStat. It is set to -1 on returning to
     * the main menu, so no choice matches.
     */
    public static int awardedChoice;
    public static boolean blinkPower;
    public static boolean blinkSpeed;
    /**
     * Number of full campaigns finished with every level completed. It picks the campaign end
     * text, makes hint tips random after two, and removes choice locks outside campaign mode once
     * it is non-zero.
     */
    public static short levelsCompleted;
    /**
     * One bit per playable level won in the current campaign. It is held in a short, so bits exist
     * only for levels 0 to 15. It is cleared when a campaign ends or progress is reset.
     */
    private short completedMask;
    /**
     * Highest level index open for play. Levels 0 to unlockedLevels are playable, and the start
     * value of 1 opens the first two.
     */
    public int unlockedLevels;
    /**
     * Highest choice index usable without the lock; reset to 1 when a campaign ends or progress is
     * reset.
     */
    public static byte maxChoice = 1;
    public Screen levelScreen;
    private String hintText;
    public static boolean continueFlag;
    /**
     * Seed for the selected choice, taken from GameState.levelSeeds in campaign mode and 0
     * otherwise.
     */
    public static int levelSeed;
    public static boolean hardFlag;
    /**
     * Running score over a campaign. addStatsItemsTo adds each won level's score; finishLevel
     * enters the total into the record table when every level was completed, then resets it.
     */
    public static long campaignTotal;
    public boolean lastWon;
    /**
     * levelOrderBytes maps a level index to the map id whose "/bgs" background is loaded.
     * levelBytes is indexed by that map id and passed to loadAsset. levelCodes gives the number
     * substituted into the hard-mode level text.
     */
    public static byte[] levelOrderBytes;
    public static byte[] levelBytes;
    public static byte[] levelCodes;
    /**
     * Tutorial type for each level, -1 when a level has none; stepCount plus the type gives the
     * index of the tutorial level to run first.
     */
    private static byte[] levelTypes;
    private static byte maxLevelType;
    /**
     * Screen size and centre measured on the first paint; a screenW of 0 means not yet measured.
     */
    public static int screenW = 0;
    public static int screenH;
    public static int centerX;
    public static int centerY;
    /**
     * After '#' the next three key codes are collected here as characters; inputCapture marks that
     * collection is under way.
     */
    private StringBuffer inputBuffer;
    private boolean inputCapture;
    /**
     * Toggled by a key sequence. When on, the level screen also shows the level description
     * outside campaigns.
     */
    private static boolean debugMode = false;

    // Секции меню помощи
    private Vector[] menuSections;
    /**
     * Position in menuSections, which holds the help screen's intro followed by its three section
     * lists; keyPressed swaps them in, and 0 is the intro.
     */
    private int sectionIndex;

    /**
     * Taken from the portalURL property in /lang. When it is set, the main menu gets a portal item
     * that opens this address and then exits.
     */
    public static String portalUrl = null;
    private MenuItem portalItem;
    private Screen infoScreen;
    /**
     * Horizontal offset in pixels by which a newly shown screen's bar is still shifted.
     * setCurrentScreen sets it to the canvas width, and paint lowers it by 20 per frame.
     */
    public static int slideOffset;

    // Сдвиг полосы в HUD
    private static int scrollX;

    /**
     * Width already drawn for each of the four stat bars, so the bars grow by 6 pixels per frame.
     * It is allocated in buildChoiceScreen and zeroed whenever the shown choice changes.
     */
    private byte[] barProgress;
    /**
     * Sprite state used on the choice screen, derived from the language by updateLanguageLevel.
     */
    public static int languageLevel;

    // Демо-версия
    public static boolean demoMode;
    /**
     * Demo message and link, read from /lang by readDemoStrings. demoMode is set when /lang has a
     * "demo" property; in that mode no levels unlock, and winning the first campaign level shows
     * this message.
     */
    public static String demoMessage;
    public MenuItem demoItemRef;
    public static String demoUrl;
    /**
     * Read as option 11; -1 when the option is absent.
     */
    public static int specialIndex;
    private String levelInfoText;
    public static Entity bonusSprite;
    /**
     * Levels that skip the choice screen, read as option 13; isSpecialLevel needs it to be
     * present.
     */
    private static byte[] specialLevels;
    public Image splashImage;
    /**
     * Parts of each vector object as short arrays: the type, the colour split across two entries,
     * then coordinates already multiplied by the object's unit.
     */
    public static short[][][] vectorObjects;
    /**
     * Trail parts that had no previous point during the current frame; resetPendingVectors marks
     * them fresh again. The array has 16 slots.
     */
    public static short[][] pendingVectorLines;
    public static short pendingVectorCount;
    /**
     * Fog colour channels mixed into vector object colours by drawVectorObject.
     */
    public static int colorRed = 10;
    public static int colorGreen = 10;
    public static int colorBlue = 10;
    public Image splashBackground;
    public Image splashTile;

    /**
     * Only prepares fields. start() must be called to set canvasWidth and run the startup state
     * machine, and the frame lock must exist before run waits on it.
     */
    public GameCanvas(GMIDlet midlet) {
        this.frameLock = new Object();
        this.startupState = 1;
        this.unlockedLevels = 1;
        this.inputBuffer = new StringBuffer(3);
        this.sectionIndex = 0;

        GameCanvas.midlet = midlet;
        this.display = Display.getDisplay(midlet);

        random = new Random(System.currentTimeMillis());
        instance = this;
    }

    /**
     * Called by the platform to repaint; the game thread requests it with repaint and
     * serviceRepaints in every loop pass.
     */
    public final void paint(Graphics canvasGraphics) {
        // Published so the GMIDlet drawing helpers and GameState draw on this frame's Graphics.
        GMIDlet.graphics = canvasGraphics;

        if (screenW == 0) {
            screenW = this.getWidth();
            screenH = this.getHeight();
            centerX = screenW >> 1;
            centerY = screenH >> 1;
        }

        // The origin is reset at the start and at the end because the menu branch shifts it 5
        // pixels to give Screen.paint a left margin.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, screenW, screenH);

        // Заставка
        if (screenState == -2) {
            this.paintSplash();
        }
        // Игровой процесс
        else if (screenState == 1) {
            gameState.render();
        }
        // Титульная картинка
        else if (screenState == -3) {
            // Drawn on white with anchor 3 (HCENTER|VCENTER) at the canvas centre. If /br was
            // missing, titleImage is null and nothing is drawn in this stage.
            if (this.titleImage != null) {
                GMIDlet.graphics.setColor(16777215);
                GMIDlet.graphics.fillRect(0, 0, screenW, screenH);
                GMIDlet.drawImage(this.titleImage, centerX, centerY, 3);
            }
        }
        // Сплэш
        else if (screenState == -1 && GMIDlet.images != null && GMIDlet.images[1] != null) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, 0, screenW, screenH);
            GMIDlet.drawSprite(1, centerX, centerY, 3);

            if (this.splashImage != null) {
                // splashImage's top-left is placed at the top-left of sprite 1 as drawn centred,
                // so the two overlap exactly when they have the same size.
                int imgW = GMIDlet.images[1].getWidth() / 2;
                int imgH = GMIDlet.images[1].getHeight() / 2;
                GMIDlet.graphics.drawImage(this.splashImage, centerX - imgW, centerY - imgH, 20);
            }
        }
        // Обычные экраны меню
        else if (this.currentScreen != null) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, 0, screenW, screenH);

            // Анимация выезда экрана
            if (slideOffset > 0) {
                // 20 pixels per paint: on a 240-pixel screen, a new screen's bar slides in over 12
                // frames.
                slideOffset -= 20;
                if (slideOffset < 0) {
                    slideOffset = 0;
                }
            }

            int curY = 0;
            int bottomH = GMIDlet.spriteHeight(7);
            GMIDlet.drawSprite(8, screenW, screenH - bottomH, 40);
            int lineH = GMIDlet.spriteHeight(2);
            // The header is four rows of sprite 2 tiled down the left edge. curY ends just below
            // them and is the base line for the strip under the header.
            int headerH = 4 * lineH;
            for (; curY < headerH; curY += lineH) {
                GMIDlet.drawSprite(2, 0, curY, 20);
            }

            GMIDlet.drawSprite(3, 0, curY, 20);
            int tileW = GMIDlet.spriteWidth(3);
            GMIDlet.drawSprite(5, tileW, curY, 20);
            // The moving white dash appears on the upper strip only once scrollX has passed the
            // left tile, but on the bottom strip at every position.
            if (scrollX >= tileW) {
                GMIDlet.graphics.setColor(255, 255, 255);
                GMIDlet.graphics.drawLine(scrollX, curY + 1, scrollX + 3, curY + 1);
            }

            if (this.currentScreen.titleIndex >= 0) {
                GMIDlet.drawSprite(4, screenW, curY + GMIDlet.spriteHeight(5), 24);
            }

            int botY = screenH - bottomH;
            int tileWidth = GMIDlet.spriteWidth(7);
            for (int x = 0; x < screenW + tileWidth; x += tileWidth) {
                GMIDlet.drawSprite(7, x, botY, 20);
            }

            GMIDlet.drawSprite(6, 0, botY, 20);
            GMIDlet.graphics.setColor(255, 255, 255);
            GMIDlet.graphics.drawLine(scrollX, botY, scrollX + 3, botY);
            // scrollX steps 15 pixels per paint and wraps to 0 once past the right edge, so the
            // dash travels across both strips.
            scrollX += 15;
            if (scrollX > screenW) {
                scrollX = 0;
            }

            GMIDlet.drawSprite(0, centerX, 5, 17);
            // The animated logo entity is kept centred on the static logo sprite drawn just above.
            logoSprite.setPosition(centerX, 5 + (GMIDlet.spriteHeight(0) >> 1));
            logoSprite.updateFrame();

            // A negative height means the screen has not been measured yet. Top and height are
            // chosen once from its flags, then layout runs, and later paints skip this block.
            if (this.currentScreen.height < 0) {
                // 0x200 screens start at 60 and others at 80. The branches below then size the
                // list area for 0x400, for 0x1000 (the level screen, below its picture), for
                // 0x4000, or for the general case.
                this.currentScreen.top = (this.currentScreen.flags & 0x200) != 0 ? 60 : 80;

                if ((this.currentScreen.flags & 0x400) != 0) {
                    this.currentScreen.height = screenH - this.currentScreen.top - 20 - 24;
                }
                else if ((this.currentScreen.flags & 0x1000) != 0) {
                    this.currentScreen.top = 60 + GMIDlet.spriteHeight(51);
                    this.currentScreen.top += 15;
                    this.currentScreen.height = botY - this.currentScreen.top - 10;
                }
                else if ((this.currentScreen.flags & 0x4000) != 0) {
                    this.currentScreen.top += 5;
                    this.currentScreen.height = botY - this.currentScreen.top;
                }
                else {
                    if ((this.currentScreen.flags & 0x40) != 0) {
                        this.currentScreen.top -= GMIDlet.fontHeight(0);
                    }
                    // General case: with a 320-pixel screen, top 80 and a font height of 16,
                    // height = 320 - 80 + 16 - 24 = 232. 0x8000 then adds 12 and 0x100 removes 10.
                    this.currentScreen.height = screenH - this.currentScreen.top + GMIDlet.fontHeight(2) - 24;

                    if ((this.currentScreen.flags & 0x8000) != 0) {
                        this.currentScreen.height += 12;
                    }
                    else if ((this.currentScreen.flags & 0x100) != 0) {
                        this.currentScreen.height -= 10;
                    }
                }

                this.currentScreen.layout();
            }

            // 0x100 screens get a bar behind the list, shifted left by slideOffset while sliding
            // in, and 0x10000 adds title text above it. 0x4000 screens get a frame instead.
            if ((this.currentScreen.flags & 0x100) != 0) {
                if ((this.currentScreen.flags & 0x10000) != 0) {
                    GMIDlet.drawText(1, texts[10], centerX, this.currentScreen.top - 10, 33);
                }
                GameState.drawBar(5 - slideOffset, this.currentScreen.top - 10, this.currentScreen.width, this.currentScreen.height);
            }
            else if ((this.currentScreen.flags & 0x4000) != 0) {
                GameState.drawFrame(10, this.currentScreen.top - 15, this.currentScreen.width - 10, this.currentScreen.height + 20, 10);
            }

            // Экран выбора персонажа со шкалами характеристик
            if ((this.currentScreen.flags & 8) != 0) {
                // Flag 8 marks the choice screen. It shows a frame sized from the selected
                // sprite's bounds plus margins, the sprite inside it, browse arrows, a lock and
                // four stat bars.
                int spriteW = -Entity.sprites[selectedChoice].left() + Entity.sprites[selectedChoice].right();
                int spriteH = -Entity.sprites[selectedChoice].top() + Entity.sprites[selectedChoice].bottom();
                // The shift binds after the subtraction, so this centres the box: a 240-pixel
                // screen and a 50-pixel sprite give (240 - 80) >> 1 = 80.
                int boxX = screenW - (spriteW + 30) >> 1;
                int boxY = this.currentScreen.top - 10;
                int boxW = spriteW + 30;
                int boxH = spriteH + 20;

                GameState.drawFrame(boxX, boxY, boxW, boxH, GMIDlet.stringWidth(2, choiceNames[selectedChoice]));
                int nameX = boxX + 9;
                GMIDlet.drawText(2, choiceNames[selectedChoice], nameX, boxY + 2, 20);

                Entity.sprites[selectedChoice].setPosition(boxX + (boxW >> 1), boxY + boxH - 10);
                Entity.sprites[selectedChoice].updateFrame();

                if (this.currentScreen == this.choiceScreen) {
                    // Arrows appear only with more than one choice, and they blink with
                    // Screen.animFrame.
                    if (choiceCount > 1 && Screen.animFrame < 5) {
                        int arrowW = GMIDlet.spriteWidth(9);
                        GMIDlet.drawSprite(9, boxX - arrowW, boxY + (boxH >> 1), 2, 1, 0, 0);
                        GMIDlet.drawSprite(9, boxX + boxW + (arrowW >> 1), boxY + (boxH >> 1), 2, 1, 1, 0);
                    }

                    // The lock icon shows for choices above maxChoice, unless the game is not in
                    // continue mode and at least one full campaign is complete.
                    if (selectedChoice > maxChoice && (continueFlag || levelsCompleted <= 0)) {
                        GMIDlet.drawSprite(15, boxX + boxW, boxY + boxH, 40);
                    }
                }

                // The stat block is 101 pixels of bar plus a 50-pixel value box, 151 in all,
                // centred: (240 - 151) >> 1 = 44 on a 240-pixel screen.
                int statsStartX = screenW - 151 >> 1;
                int currentY = boxY + (boxH + 6);
                this.tickCounter++;

                // When blinkSpeed is set, the speed value is hidden on every third paint; the
                // power row below does the same with blinkPower.
                boolean showSpeed = !blinkSpeed || blinkSpeed && this.tickCounter % 3 != 0;
                // Rows are drawn from the top as speed, stat 0, stat 2 and power, with textsLocal
                // 24 to 27 as labels. Each call returns the y for the next row.
                currentY = drawStat(statsStartX, currentY, 24, 1, "km/h", showSpeed);

                currentY = drawStat(statsStartX, currentY, 25, 0, "s", true);

                currentY = drawStat(statsStartX, currentY, 26, 2, null, true);

                boolean showPower = !blinkPower || blinkPower && this.tickCounter % 3 != 0;
                drawStat(statsStartX, currentY, 27, 3, null, showPower);
            }
            // Экран выбора уровня
            else if ((this.currentScreen.flags & 0x1000) != 0) {
                // 0x1000 marks the level screen. It shows the level's background picture in a
                // frame titled with the 1-based level number, a lock when the level is past
                // unlockedLevels, browse arrows and the best-score text.
                int picW = GMIDlet.spriteWidth(51);
                int picH = GMIDlet.spriteHeight(51);
                int picX = centerX - (picW >> 1) + 2;
                int frameW = this.currentScreen.width - 10;
                int frameH = botY - 60;

                String levelText = texts[36] + " " + (currentLevel + 1);
                GameState.drawFrame(10, 53, frameW, frameH, GMIDlet.stringWidth(2, levelText));
                GMIDlet.drawText(2, levelText, 19, 55, 20);

                GMIDlet.graphics.setColor(598075);
                GMIDlet.graphics.fillRect(15, 63, frameW - 7, picH);

                GMIDlet.drawSprite(51, picX, 63, 20);

                // Levels 0 to unlockedLevels are open; with unlockedLevels 2, level index 3 (shown
                // as 4) gets the lock.
                if (currentLevel > this.unlockedLevels) {
                    GMIDlet.drawSprite(15, centerX, 63 + (picH >> 1) - (GMIDlet.spriteHeight(15) >> 1), 17);
                }

                // Arrows appear only on the screen kept in levelScreen. setCurrentScreen stores
                // that field for play and hard mode only, so campaign and random level screens
                // show no arrows.
                if (this.currentScreen == this.levelScreen && Screen.animFrame < 5) {
                    int arrowW = GMIDlet.spriteWidth(9);
                    int halfArrow = arrowW >> 1;
                    GMIDlet.drawSprite(9, picX - arrowW, 63 + (picH >> 1) - halfArrow, 2, 1, 0, 0);
                    GMIDlet.drawSprite(9, picX + picW + halfArrow, 63 + (picH >> 1) - halfArrow, 2, 1, 1, 0);
                }

                GMIDlet.drawText(2, this.levelInfoText, canvasWidth - 4, this.currentScreen.areaHeight - 35, 24);
            }
            // Полоса загрузки
            else if ((this.currentScreen.flags & 0x40) != 0) {
                // 0x40 marks loading screens such as the hint screen, which get a 4-pixel bar
                // above the bottom strip. Four fraction bits keep precision in the division: with
                // screenW 240, 3840 / 100 = 38, times 50 percent is 1900, and 1900 >> 4 = 118
                // pixels.
                int loadW = (screenW << 4) / 100 * loadProgress >> 4;
                GMIDlet.graphics.setColor(16292914);
                GMIDlet.graphics.fillRect(0, botY - 4, loadW, 4);
            }

            // Screens are built 10 pixels narrower than the canvas, and this 5-pixel shift centres
            // them.
            GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
            this.currentScreen.paint(GMIDlet.graphics);
        }

        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
    }

    /**
     * Draws one stat row and returns the y for the next row. The row has a dark track and value
     * box, a filled bar whose width equals the stat value, the label above the bar's left end, and
     * the value text in the box.
     */
    private final int drawStat(int startX, int curY, int textId, int statIndex, String suffix, boolean canShow) {
        GMIDlet.graphics.setColor(69923);
        GMIDlet.graphics.fillRect(startX, curY, 101, 5);
        GMIDlet.graphics.fillRect(startX + 101, curY - 5, 50, 10);

        GMIDlet.graphics.setColor(5004134);
        GMIDlet.graphics.drawRect(startX, curY, 101, 5);
        GMIDlet.graphics.drawRect(startX + 101, curY - 5, 50, 10);

        int barVal;
        // barVal keeps the raw stat for the bar width, while displayVal becomes the number shown.
        int displayVal = barVal = GameState.getStat(statIndex, false);

        if (statIndex == 1) {
            // Speed is shown converted: a raw 40 gives (40 + 40 / 10 * 12 / 10) * 5 >> 1 = (40 +
            // 4) * 5 / 2 = 110.
            displayVal = (displayVal + displayVal / 10 * 12 / 10) * 5 >> 1;
        }
        else if (statIndex == 0) {
            // Stat 0 is shown inverted on an 11-step scale: a raw 40 shows as 11 - 4 = 7.
            displayVal = 11 - displayVal / 10;
        }

        // Полоса заполняется постепенно
        if (this.barProgress[statIndex] + 6 < barVal) {
            // While the drawn width plus 6 is still below the stat, the old width is drawn and the
            // stored width advances by 6. Once it is within 6, the full stat is drawn.
            barVal = this.barProgress[statIndex];
            this.barProgress[statIndex] += 6;
        }

        GMIDlet.graphics.setColor(16292914);
        // 16 * v >> 4 equals v for non-negative v, so the bar width is the stat value in pixels.
        int barW = 16 * barVal >> 4;
        GMIDlet.graphics.fillRect(startX + 1, curY + 1, barW, 4);

        // For the awarded choice, the power or speed bar gets an 8-pixel tail in a highlight
        // colour when its blink flag is set.
        if (awardedChoice == selectedChoice) {
            if ((statIndex == 3 || statIndex == 1) && canShow) {
                if (statIndex == 3 && blinkPower) {
                    GMIDlet.graphics.setColor(16731170);
                    GMIDlet.graphics.fillRect(startX + 1 + barW - 8, curY + 1, 8, 4);

                    String numStr = suffix != null ? displayVal + " " + suffix : Integer.toString(displayVal);
                    GMIDlet.drawText(2, numStr, startX + 101 + 25, curY - 5 + 2, 17);
                }

                if (statIndex == 1 && blinkSpeed) {
                    GMIDlet.graphics.setColor(16731170);
                    GMIDlet.graphics.fillRect(startX + 1 + barW - 8, curY + 1, 8, 4);

                    String numStr = suffix != null ? displayVal + " " + suffix : Integer.toString(displayVal);
                    GMIDlet.drawText(2, numStr, startX + 101 + 25, curY - 5 + 2, 17);
                }
            }
        }
        else {
            String numStr = suffix != null ? displayVal + " " + suffix : Integer.toString(displayVal);
            GMIDlet.drawText(2, numStr, startX + 101 + 25, curY - 5 + 2, 17);
        }

        // Anchor 36 is BOTTOM|LEFT, so the label sits above the bar's left end.
        GMIDlet.drawText(2, textsLocal[textId], startX, curY, 36);

        if (canShow) {
            String numStr = suffix != null ? displayVal + " " + suffix : Integer.toString(displayVal);
            GMIDlet.drawText(2, numStr, startX + 101 + 25, curY - 5 + 2, 17);
        }

        // The next row starts below the bar, one font height plus margins further down.
        return curY + 5 + GMIDlet.fontHeight(2) + 2;
    }

    /**
     * Entry point from the midlet. startupState is 1 here, so run only makes the canvas current,
     * starts the game thread and returns at once.
     */
    public final void start() {
        canvasWidth = this.getWidth();
        this.getHeight();
        this.run();
    }

    public final void showNotify() {
        this.shownTime = System.currentTimeMillis();
    }

    /**
     * Stops sound and pauses play. Clearing shownTime and setting hiddenTime makes the game
     * thread's next checkFrameTimer call block until showNotify runs again.
     */
    public final void hideNotify() {
        this.hiddenTime = System.currentTimeMillis();
        this.shownTime = 0L;
        this.frameDeadline = Long.MAX_VALUE;
        GMIDlet.stopAll();
        if (gameState != null) {
            gameState.pause();
        }
    }

    /**
     * Builds a scrolling text screen from one section of the current language's text file, with a
     * back key to returnScreen. Section 9 adds the midlet name and version from the application
     * properties. Section 5 is the help screen, whose intro and three sections keyPressed pages
     * through. Any read error leaves the current screen unchanged.
     */
    private final void showTextScreen(int section, Screen returnScreen) {
        try {
            // The help icon image is loaded into slot 46 only once; setCurrentScreen clears it
            // when leaving a help screen.
            if (section == 5 && GMIDlet.images[46] == null) {
                DataInputStream iconReader = new DataInputStream(this.getClass().getResourceAsStream("/hi"));
                GMIDlet.readImage(iconReader, 46);
                iconReader.close();
            }
            DataInputStream textReader = new DataInputStream(this.getClass()
                    .getResourceAsStream("/text__" + langNames[localeIndex] + ".txt"));
            Screen textScreen = new Screen(this.getWidth() - 10, this.getHeight(), -1, section == 5 ? 7 : 8);
            // 8832 is 0x2000 | 0x200 | 0x80. The help screen below switches to 10880, which adds
            // 0x800 so that keyPressed pages sections and setCurrentScreen frees the help data on
            // leaving.
            textScreen.flags = 8832;
            textScreen.anchor = 20;
            textScreen.columnX = 5;
            textScreen.rightKey = new MenuItem(3, 14, returnScreen);
            // Пропускаем предыдущие разделы
            for (int i = 0; i < section; i++) {
                // Each section is a short entry count followed by that many writeUTF strings.
                // readUTF data starts with its own 2-byte length, so reading that length and
                // skipping it steps over one string.
                short count = textReader.readShort();
                for (int j = 0; j < count; j++) {
                    textReader.skipBytes(textReader.readShort());
                }
            }
            int lineCount = textReader.readShort();
            // Section 9 is the about screen: the midlet name comes before the section's lines and
            // the version after them.
            if (section == 9) {
                textScreen.addLine(2, midlet.getAppProperty("MIDlet-Name"));
            }
            while (lineCount-- > 0) {
                textScreen.addLine(2, textReader.readUTF());
            }
            // readHelpSection replaces screen.items with a fresh Vector for each section, so each
            // list is captured after its call. The screen ends on the intro list with paging down
            // enabled.
            if (section == 5) {
                textScreen.flags = 10880;
                textScreen.pageDown = true;
                this.menuSections = new Vector[4];
                this.sectionIndex = 0;
                this.menuSections[0] = textScreen.items;
                byte iconIndex = readHelpSection(textReader, textScreen, (byte) 0);
                this.menuSections[1] = textScreen.items;
                byte nextIconIndex = readHelpSection(textReader, textScreen, iconIndex);
                this.menuSections[2] = textScreen.items;
                readHelpSection(textReader, textScreen, nextIconIndex);
                this.menuSections[3] = textScreen.items;
                textScreen.items = this.menuSections[0];
            }
            textReader.close();
            if (section == 9) {
                textScreen.addLine(2, texts[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            textScreen.layout();
            this.setCurrentScreen(textScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Reads one help section into a new item list: a short count that includes the header, the
     * header line, then pairs of an icon-and-title row with body text, and a blank line after each
     * pair. It returns the next stepOrder position, so icons continue across sections.
     */
    private byte readHelpSection(DataInputStream reader, Screen screen, byte iconIndex) throws IOException {
        screen.items = new Vector();
        int count = reader.readShort();
        screen.addLine(1, reader.readUTF());
        // Each loop pass consumes two entries (title and body), so the count is odd: 5 gives the
        // header and two pairs, while an even count would read one extra string.
        count--;
        for (; count > 0; count--) {
            MenuItem[] row = new MenuItem[2];
            byte[] icon = new byte[5];
            icon[0] = 46;
            icon[1] = 1;
            icon[2] = 12;
            icon[3] = 0;
            // One icon per pair, taken in stepOrder order from the current position. stepOrder has
            // 14 entries, so the three sections together may hold at most 14 pairs.
            icon[4] = stepOrder[iconIndex++];
            row[0] = new MenuItem(4, -1, icon);
            row[1] = new MenuItem(1, -1, reader.readUTF());
            screen.addLine(9, row);
            count--;
            screen.addLine(2, reader.readUTF());
            screen.addText(1, -1, "");
        }
        return iconIndex;
    }

    /**
     * Writes all persistent data to record 1 of the "op" store in the order run reads it back. The
     * order is the flags byte, language, unlocked level, max choice, completed count and mask, the
     * length-prefixed snapshot, five score-name pairs, then normal and hard best scores for each
     * of stepCount levels. A store failure deletes the store, so the next start falls back to
     * defaults.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
            DataOutputStream writer = new DataOutputStream(byteStream);
            writer.writeByte(GMIDlet.runtimeFlags);
            writer.writeByte(localeIndex);
            writer.writeByte(this.unlockedLevels);
            writer.writeByte(maxChoice);
            writer.writeShort(levelsCompleted);
            writer.writeShort(this.completedMask);
            // A zero length stands for no snapshot; the reader only allocates when the length is
            // positive.
            if (this.savedState != null) {
                writer.writeShort(this.savedState.length);
                writer.write(this.savedState);
            } else {
                writer.writeShort(0);
            }
            for (int i = 0; i < 5; i++) {
                writer.writeLong(this.recordScores[i]);
                if (this.recordNames[i] != null) {
                    // writeUTF cannot write null, so empty slots are saved as empty names.
                    writer.writeUTF(this.recordNames[i]);
                } else {
                    writer.writeUTF("");
                }
            }
            for (int i = 0; i < stepCount; i++) {
                writer.writeInt(this.bestScores[i]);
            }
            for (int i = 0; i < stepCount; i++) {
                writer.writeInt(this.hardBestScores[i]);
            }
            byteStream.close();
            writer.close();
            byte[] data = byteStream.toByteArray();
            boolean failed = false;
            RecordStore store = null;
            try {
                // The store holds a single record: the first save adds it as record 1, and later
                // saves overwrite it.
                if ((store = RecordStore.openRecordStore("op", true)).getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
                failed = true;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    // Deleting after a failed write keeps a partly written store from being read
                    // on the next start.
                    if (failed) {
                        RecordStore.deleteRecordStore("op");
                    }
                } catch (RecordStoreException e) {
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Called when a level ends. In campaign mode a win marks the level done, advances
     * currentLevel, snapshots progress, and may unlock the next level and put an extra message
     * screen in front of resultScreen. The final campaign level also chains the records and end
     * screens behind statsScreen. Best scores are updated for the finished level, records saved
     * when anything changed, resultScreen shown, and win or loss music started.
     */
    public final void finishLevel(Screen resultScreen, Screen statsScreen, boolean won, int messageId, int awardId) {
        GMIDlet.stopAll();
        this.lastWon = won;
        boolean needsSave = false;
        // Kept before currentLevel advances, so the best score goes to the level just played.
        int finishedLevel = currentLevel;
        if (continueFlag && won) {
            this.completedMask |= 1 << currentLevel;
            currentLevel++;
            // If more levels remain, statsScreen offers the next level. Otherwise it offers the
            // main menu, or retry when the game has a single level.
            if (currentLevel < stepCount) {
                statsScreen.leftKey = this.nextItem;
                statsScreen.rightKey = null;
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream(byteStream);
                try {
                    // Progress inside a campaign is saved as a GameState snapshot. Selecting the
                    // campaign item later rebuilds the run from it.
                    GameState.writeState(writer);
                    this.savedState = byteStream.toByteArray();
                } catch (IOException e) {
                } finally {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
                needsSave = true;
                statsScreen.rightKey = this.pauseMenuItem;
                statsScreen.owner = this;
            } else {
                statsScreen.leftKey = this.pauseMenuItem;
                if (stepCount == 1) {
                    statsScreen.leftKey = this.retryItem;
                    statsScreen.owner = this;
                }
            }
            Screen messageScreen = null;
            // Unlocks only forward: with unlockedLevels 1, winning level 1 makes currentLevel 2
            // and unlockedLevels 2, while replaying an open level unlocks nothing. Demo mode never
            // unlocks.
            if (currentLevel > this.unlockedLevels && currentLevel < stepCount && !demoMode) {
                this.unlockedLevels = currentLevel;
                needsSave = true;
                messageScreen = new Screen(screenW - 10, screenH, -1, 41);
                messageScreen.addTextAt(texts[48], 5, screenW - 30);
                messageScreen.addTextAt(texts[36] + " " + (currentLevel + 1), 2, screenW - 30);
                // Loads the newly opened level's picture into image slot 51 for the item added
                // next.
                this.loadGemCoinSprite(levelOrderBytes[currentLevel]);
                messageScreen.addItem(new MenuItem(4, null, new byte[]{51, 17}));
            } else if (messageId > -1) {
                messageScreen = new Screen(screenW - 10, screenH, -1, 43);
            }
            if (messageScreen != null) {
                messageScreen.columnX = centerX - 2;
                messageScreen.anchor = 17;
                messageScreen.flags = 57856;
                if (messageId > -1) {
                    messageScreen.addLine(2, " ");
                    messageScreen.addTextAt(textsLocal[messageId], 5, screenW - 30);
                    messageScreen.addTextAt(textsLocal[awardId], 2, screenW - 30);
                    bonusSprite.setState(-1);
                    // Award text ids start at 38, and 55 is shown with the same sprite state as
                    // 38; the item receives the offset from 38.
                    if (awardId == 55) {
                        awardId = 38;
                    }
                    messageScreen.addItem(new MenuItem(6, bonusSprite, awardId - 38));
                }
                // The message screen's left key leads on to the original result screen, so the
                // message is shown first.
                messageScreen.leftKey = new MenuItem(3, 0, resultScreen);
                messageScreen.layout();
                messageScreen.owner = this;
                resultScreen = messageScreen;
            }
        } else {
            statsScreen.leftKey = this.retryItem;
            statsScreen.rightKey = this.pauseMenuItem;
            statsScreen.owner = this;
        }
        // Пройдена вся кампания
        if (continueFlag && won && (currentLevel == stepCount || demoMode && currentLevel == 1)) {
            // Demo mode ends the campaign after its first level, showing the demo message instead
            // of the end screens.
            if (demoMode) {
                this.showDemoMessage();
                return;
            }
            Screen endScreen = new Screen(this.getWidth() - 10, this.getHeight(), -1, -1);
            endScreen.flags = 8832;
            endScreen.anchor = 17;
            endScreen.columnX = screenW - 10 >> 1;
            // The record and the completed count are earned only when every level's bit is set in
            // this campaign's mask.
            boolean allCompleted = true;
            for (int i = 0; i < stepCount; i++) {
                if ((this.completedMask & 1 << i) == 0) {
                    allCompleted = false;
                }
            }
            int recordIndex = -1;
            if (allCompleted) {
                levelsCompleted++;
                // insertRecord returns the place (0 to 4) or -1, and the records screen highlights
                // that row.
                recordIndex = this.insertRecord(campaignTotal);
            }
            maxChoice = 1;
            this.completedMask = 0;
            this.savedState = null;
            campaignTotal = 0L;
            for (int i = 0; i < GameState.levelSeeds.length; i++) {
                GameState.levelSeeds[i] = 0;
            }
            int endTextId;
            // The end text depends on campaigns finished: 1 and 2 have their own texts, and any
            // other count, including 0 when this campaign missed a level, uses 49.
            switch (levelsCompleted) {
                case 1:
                    endTextId = 47;
                    break;
                case 2:
                    endTextId = 48;
                    break;
                default:
                    endTextId = 49;
                    break;
            }
            needsSave = true;
            endScreen.addLine(2, textsLocal[11]);
            endScreen.addLine(2, " ");
            endScreen.addLine(2, textsLocal[endTextId]);
            endScreen.leftKey = new MenuItem(3, 0, this.mainScreen);
            endScreen.layout();
            endScreen.owner = this;
            // Screens chain as statsScreen, then records, then the end screen, then the main menu.
            Screen recordsScreen = this.buildRecordsScreen(recordIndex, -1);
            recordsScreen.leftKey = new MenuItem(3, 6, endScreen);
            recordsScreen.rightKey = null;
            statsScreen.leftKey = new MenuItem(3, 6, recordsScreen);
            statsScreen.layout();
        }
        // Level score, also computed by addStatsItemsTo: move, extra and time bonuses plus kills,
        // minus the penalty.
        int levelScore = GameState.moveBonus + GameState.extraBonus + GameState.timeBonus + GameState.kills - GameState.penalty;
        if (won) {
            // Normal and hard play keep separate best scores, and only a strictly higher won score
            // replaces one.
            if (hardFlag && levelScore > this.hardBestScores[finishedLevel]) {
                this.hardBestScores[finishedLevel] = levelScore;
                needsSave = true;
            } else if (!hardFlag && levelScore > this.bestScores[finishedLevel]) {
                this.bestScores[finishedLevel] = levelScore;
                needsSave = true;
            }
        }
        if (needsSave) {
            this.saveRecords();
        }
        this.setCurrentScreen(resultScreen);
        GMIDlet.setMusicState(won ? 2 : 3);
    }

    // Переключение этапов заставки по времени
    private boolean advanceSplash(long startTime) {
        // Moves the splash forward by time since startTime. The title image (-3) goes after 3 s
        // and the splash art (-2) after 6 s, each step freeing its images. It is called many times
        // during loading, so stages change while data loads. It returns true on leaving the title
        // image and while at -1.
        long elapsed = System.currentTimeMillis() - startTime;
        if (screenState == -3 && elapsed > 3000L) {
            screenState = -2;
            this.repaint();
            this.serviceRepaints();
            this.titleImage = null;
            return true;
        }
        if (screenState == -2 && elapsed > 6000L) {
            screenState = -1;
            this.repaint();
            this.serviceRepaints();
            this.splashBackground = null;
            this.splashTile = null;
            return false;
        }
        if (screenState == -1) {
            return true;
        }
        return false;
    }

    /**
     * Type-6 trail parts keep the screen point where they were last drawn in slots 5 and 6, and
     * 32001 in slot 5 means no previous point. Resetting the parts queued this frame makes their
     * next draw start fresh instead of joining a stale point.
     */
    public static final void resetPendingVectors() {
        for (int i = 0; i < pendingVectorCount; i++) {
            pendingVectorLines[i][5] = 32001;
        }

        pendingVectorCount = 0;
    }

    /**
     * Draws one vector object at x, y with coordinates divided by scale, so larger scales draw it
     * smaller and blend it further toward the fog colour. focusX and focusY are the point toward
     * which type-5 boxes cast their side face.
     */
    public static final void drawVectorObject(Graphics graphics, int objectId, int x, int y, int scale, int focusX, int focusY) {
        short[][] parts = vectorObjects[objectId];
        int partCount = parts.length;
        // Scale 0 is treated as 1 to avoid dividing by zero.
        if (scale == 0) {
            scale = 1;
        }

        int lastColor = -1;
        int color = 4210752;
        // Mix weights: keep = 170 - scale/4, and the fog weight is scale/4, divided by 160. For
        // example, with scale 40, a red of 200 and fog red 10, (200 * 160 + 10 * 10) / 160 = 200.
        // At scale 0, colours are brightened by 170/160, and each channel is clamped at 255.
        int fade = scale >> 2;
        int keep = 170 - fade;

        for (int p = 0; p < partCount; p++) {
            short[] part = parts[p];
            // The colour was split on loading, with entry 1 holding the low 16 bits and entry 2
            // the rest. The blended colour is recomputed only when it differs from the previous
            // part's.
            int rawColor = (part[2] << 16) + (part[1] & 0xffff);
            // Цвет смешивается с цветом тумана в зависимости от масштаба
            if (lastColor != rawColor) {
                color = Math.min(255, (((rawColor & 0xff0000) >> 16) * keep + colorRed * fade) / 160) << 16 & 0xff0000
                        | Math.min(255, (((rawColor & 0xff00) >> 8) * keep + colorGreen * fade) / 160) << 8 & 0xff00
                        | Math.min(255, ((rawColor & 0xff) * keep + colorBlue * fade) / 160) & 0xff;
                graphics.setColor(color);
                lastColor = rawColor;
            }

            short type = part[0];
            switch (type) {
                case 1:
                case 4: {
                    // Types 1 and 4 draw a filled or outlined rectangle from the first corner to
                    // the second. The negated size is kept at most -1, so width and height are at
                    // least 1: corners at x 10 and 30 give width 20, and reversed corners give 1.
                    int left = part[3] / scale;
                    int top = part[4] / scale;
                    int negW = left - part[5] / scale;
                    int negH = top - part[6] / scale;
                    if (negW > -1) {
                        negW = -1;
                    }
                    if (negH > -1) {
                        negH = -1;
                    }
                    if (type == 1) {
                        graphics.fillRect(x + left, y + top, -negW, -negH);
                        break;
                    }
                    graphics.drawRect(x + left, y + top, -negW, -negH);
                    break;
                }
                case 2:
                    graphics.drawLine(x + part[3] / scale, y + part[4] / scale, x + part[5] / scale, y + part[6] / scale);
                    break;
                case 3:
                    graphics.fillTriangle(x + part[3] / scale, y + part[4] / scale, x + part[5] / scale, y + part[6] / scale,
                            x + part[7] / scale, y + part[8] / scale);
                    break;
                // Type 5 draws a box, then a triangle from its near edge toward the focus point in
                // a colour offset from the box's. The triangle is clipped to a strip a quarter of
                // the box's depth wide, on the right side when the box centre is left of focusX
                // and on the left otherwise. The clip is restored afterwards.
                case 5: {
                    int left = part[3] / scale;
                    int top = part[4] / scale;
                    int w = part[5] / scale;
                    int h = part[6] / scale;
                    int depth = part[7] / scale;
                    graphics.fillRect(x + left, y + top, w, h);
                    graphics.setColor(color - 657930);
                    int side = x + left + (w >> 1) - focusX;
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    if (side < 0) {
                        graphics.setClip(x + left + w, y + top, depth >> 2, h);
                        graphics.fillTriangle(x + left + w, y + top, x + left + w, y + top + h, focusX, focusY);
                    } else {
                        graphics.setClip(x + left - (depth >> 2), y + top, depth >> 2, h);
                        graphics.fillTriangle(x + left, y + top, x + left, y + top + h, focusX, focusY);
                    }
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                // Type 6 draws a trail line from this frame's point back to where the part was
                // drawn last time. With no previous point, the part is queued in
                // pendingVectorLines and only its position is recorded. At most 16 parts can be
                // queued between resets.
                case 6: {
                    int px = part[3] / scale;
                    int py = part[4] / scale;
                    short prevX = part[5];
                    if (prevX == 32001) {
                        pendingVectorLines[pendingVectorCount] = part;
                        pendingVectorCount++;
                    } else {
                        graphics.drawLine(x + px, y + py, prevX, part[6]);
                    }
                    part[5] = (short) (x + px);
                    part[6] = (short) (y + py);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reads all vector objects from /vo: a short object count, then per object a part count and a
     * unit, and per part a type byte, a colour int, byte x and y offsets and a short-length run of
     * bytes. Points become (byte + offset) * unit. For types 5 and 6 only the first point is
     * offset and the rest are sizes times unit, and type 6 gets two extra slots for its last drawn
     * point. A read error is printed and leaves the remaining objects unset.
     */
    private void loadVectorGraphics() {
        try {
            // Reused for every part and grown when a longer run appears.
            byte[] buffer = new byte[16];
            DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/vo"));
            short objectCount = reader.readShort();
            pendingVectorLines = new short[16][];
            vectorObjects = new short[objectCount][][];

            for (int i = 0; i < objectCount; i++) {
                short partCount = reader.readShort();
                vectorObjects[i] = new short[partCount][];
                short unit = reader.readShort();

                for (int j = 0; j < partCount; j++) {
                    short type = reader.readByte();
                    int rawColor = reader.readInt();
                    short offsetX = reader.readByte();
                    short offsetY = reader.readByte();
                    short length = reader.readShort();
                    if (length > buffer.length) {
                        buffer = new byte[length];
                    }
                    reader.readFully(buffer, 0, length);
                    int extra = 0;
                    if (type == 6) {
                        extra = 2;
                    }

                    short[] part = new short[length + 3 + extra];
                    part[0] = type;
                    part[1] = (short) (rawColor & 0xffff);
                    part[2] = (short) (rawColor >>> 16);
                    switch (type) {
                        case 5:
                        case 6:
                            for (int k = 0; k < 1; k++) {
                                part[k * 2 + 3] = (short) ((buffer[k * 2] + offsetX) * unit);
                                part[k * 2 + 3 + 1] = (short) ((buffer[k * 2 + 1] + offsetY) * unit);
                            }
                            for (int k = 2; k < length; k++) {
                                part[k + 3] = (short) (buffer[k] * unit);
                            }
                            // Slot length + 3 is the first extra slot (entry 5 for a one-point
                            // trail), and it is set to the no-previous-point marker.
                            if (type == 6) {
                                part[length + 3] = 32001;
                            }
                            break;
                        default: {
                            int pointCount = length / 2;
                            for (int k = 0; k < pointCount; k++) {
                                part[k * 2 + 3] = (short) ((buffer[k * 2] + offsetX) * unit);
                                part[k * 2 + 3 + 1] = (short) ((buffer[k * 2 + 1] + offsetY) * unit);
                            }
                            break;
                        }
                    }

                    // Type 7 with more than four bytes keeps the fifth byte unscaled in entry 7.
                    if (type == 7 && length > 4) {
                        part[7] = (short) buffer[4];
                    }

                    vectorObjects[i][j] = part;
                }
            }

            reader.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer()
                .append("Error: read vector objects:")
                .append(ex)
                .toString());
        }
    }

    /**
     * Startup and main loop of the game thread, driven by startupState. It returns early only from
     * state 1; otherwise it loops until startupState is -1 and then destroys the midlet.
     */
    public final void run() {
        long splashDeadline = 0L;
        long startTime = System.currentTimeMillis();

        while (this.startupState != -1) {
            switch (this.startupState) {
                case 1:
                    // State 1 runs on the caller's thread. It makes the canvas visible and moves
                    // all further work to gameThread, which enters run again in state 2.
                    if (this.display.getCurrent() != this) {
                        this.display.setCurrent(this);
                    }
                    this.startupState = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;

                case 2: {
                    // Load order matters: frames, the /l data file in its fixed field order,
                    // sprites from /spr, then game init and vector art. Each step only reads
                    // forward in its stream.
                    runtimeMode = 1;

                    try {
                        this.loadSplashImages();
                        screenState = -3;
                        this.repaint();
                        this.serviceRepaints();

                        GameState.setScreenSize(this.getWidth(), this.getHeight());

                        // Пробуем загрузить картинку титров
                        try {
                            // The title image is optional; a missing /br only leaves titleImage
                            // null.
                            DataInputStream titleReader = new DataInputStream(this.getClass().getResourceAsStream("/br"));
                            this.titleImage = GMIDlet.readImage(titleReader, -1);
                            titleReader.close();
                        } catch (Exception ex) {
                        }

                        // The splash stays up at least 9 seconds from here, because state 2 sleeps
                        // out any remainder before showing the first menu.
                        splashDeadline = System.currentTimeMillis() + 9000L;
                        Screen.canvas = this;

                        DataInputStream frameReader = new DataInputStream(this.getClass().getResourceAsStream("/fr"));
                        GMIDlet.loadFrames(frameReader);
                        frameReader.close();
                        this.advanceSplash(startTime);

                        DataInputStream langReader = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
                        String localeName = null;

                        try {
                            // The first UTF string after a skipped short in /lang names the
                            // language for the localized splash and title. "it" uses the English
                            // art, and anything other than fr, de or en gets none.
                            langReader.readShort();
                            localeName = langReader.readUTF();
                            langReader.close();
                        } catch (Exception ex) {
                        }

                        if (localeName != null) {
                            if ((localeName = localeName.toLowerCase()).equals("it")) {
                                localeName = "en";
                            }

                            if (!localeName.equals("fr") && !localeName.equals("de") && !localeName.equals("en")) {
                                localeName = null;
                            }
                        }

                        DataInputStream dataReader = new DataInputStream(this.getClass().getResourceAsStream("/l"));
                        dataReader.readShort();
                        // readFully fills the whole keyCodes array, so its length defines how many
                        // key codes the file holds.
                        dataReader.readFully(GMIDlet.keyCodes);

                        byte charset = dataReader.readByte();
                        byte scriptType = dataReader.readByte();
                        GMIDlet.setTheme(scriptType, charset);

                        this.advanceSplash(startTime);
                        this.advanceSplash(startTime);

                        int stageIndex = 0;
                        // Each asset stage moves loadProgress toward 65 percent. After stage 2,
                        // the localized splash and title replace the defaults when found, with the
                        // title going into image slot 0.
                        while (stageIndex < GMIDlet.stageCount) {
                            GMIDlet.loadAsset(dataReader, stageIndex++, -1, false);

                            if (stageIndex == 2 && localeName != null) {
                                try {
                                    DataInputStream splashReader = new DataInputStream(this.getClass()
                                            .getResourceAsStream("/splash__" + localeName));
                                    this.splashImage = GMIDlet.readImage(splashReader, -1);
                                    splashReader.close();
                                } catch (Exception ex) {
                                }

                                try {
                                    DataInputStream localTitleReader = new DataInputStream(this.getClass()
                                            .getResourceAsStream("/title__" + localeName));
                                    Image localTitle = GMIDlet.readImage(localTitleReader, -1);
                                    if (localTitle != null) {
                                        GMIDlet.images[0] = localTitle;
                                    }
                                    localTitleReader.close();
                                } catch (Exception ex) {
                                }
                            }

                            // Example: with 13 stages, stage 5 gives 5 * 65 / 13 = 25 percent.
                            loadProgress = stageIndex * 65 / GMIDlet.stageCount;
                            this.advanceSplash(startTime);
                            this.repaint();
                        }

                        stepCount = dataReader.readByte();
                        // The byte holds twice the number of choices, so 10 gives 5.
                        choiceCount = dataReader.readByte() / 2;
                        byte logoIndex = dataReader.readByte();

                        byte cursorIndex = -1;
                        byte heartIndex = -1;
                        byte coinIndex = -1;
                        byte ringIndex = -1;
                        byte bellIndex = -1;
                        byte flagIndex = -1;
                        byte starIndex = -1;
                        byte gemIndex = -1;
                        byte bonusIndex = -1;

                        // Choice names come as a count followed by that many UTF strings, indexed
                        // like the choice sprites.
                        choiceNames = new String[dataReader.readShort()];
                        for (int i = 0; i < choiceNames.length; i++) {
                            choiceNames[i] = dataReader.readUTF();
                        }

                        short sceneLength = dataReader.readShort();
                        sceneBytes = new byte[sceneLength];
                        dataReader.readFully(sceneBytes);

                        short valueCount = dataReader.readShort();
                        GameState.values = new byte[valueCount];
                        GameState.defaults = new byte[valueCount];
                        GameState.levelSeeds = new byte[choiceCount];
                        dataReader.readFully(GameState.values);
                        // defaults keeps the loaded values, so later runs can restore
                        // GameState.values from it before a new game.
                        System.arraycopy(GameState.values, 0, GameState.defaults, 0, valueCount);
                        savedSeedBytes = new byte[valueCount];

                        // Each block below is a short length or count followed by its data; some
                        // blocks are preceded by an extra short that is skipped.
                        dataReader.readShort();
                        short spriteDataCount = dataReader.readShort();
                        sprites = new byte[spriteDataCount][];
                        for (int i = 0; i < spriteDataCount; i++) {
                            sprites[i] = new byte[dataReader.readShort()];
                            dataReader.readFully(sprites[i]);
                        }
                        this.advanceSplash(startTime);

                        dataReader.readShort();
                        short animationCount = dataReader.readShort();
                        animations = new byte[animationCount][];
                        for (int i = 0; i < animationCount; i++) {
                            animations[i] = new byte[dataReader.readShort()];
                            dataReader.readFully(animations[i]);
                        }

                        levelOrderBytes = new byte[dataReader.readShort()];
                        dataReader.readFully(levelOrderBytes);

                        levelBytes = new byte[dataReader.readShort()];
                        dataReader.readFully(levelBytes);

                        levelCodes = new byte[dataReader.readShort()];
                        dataReader.readFully(levelCodes);

                        Actor.stepTable = new int[dataReader.readShort()];
                        for (int i = 0; i < Actor.stepTable.length; i++) {
                            Actor.stepTable[i] = dataReader.readInt();
                        }

                        Actor.baseTable = new byte[dataReader.readShort()];
                        dataReader.readFully(Actor.baseTable);

                        Actor.defenseTable = new byte[dataReader.readShort()];
                        dataReader.readFully(Actor.defenseTable);

                        Actor.hitPointsTable = new byte[dataReader.readShort()];
                        dataReader.readFully(Actor.hitPointsTable);

                        Actor.sizeTable = new byte[dataReader.readShort()];
                        dataReader.readFully(Actor.sizeTable);

                        Actor.rangeTable = new byte[dataReader.readShort()];
                        dataReader.readFully(Actor.rangeTable);

                        Actor.layerTable = new int[dataReader.readShort()];
                        for (int i = 0; i < Actor.layerTable.length; i++) {
                            Actor.layerTable[i] = dataReader.readInt();
                        }

                        short rangeLength = dataReader.readShort();
                        GameState.ranges = new byte[rangeLength];
                        dataReader.readFully(GameState.ranges, 0, rangeLength);

                        levelTypes = new byte[dataReader.readShort()];
                        dataReader.readFully(levelTypes);

                        maxLevelType = -1;
                        // maxLevelType is the highest tutorial type used by any level, or -1 if
                        // none.
                        for (int i = 0; i < levelTypes.length; i++) {
                            if (levelTypes[i] > maxLevelType) {
                                maxLevelType = levelTypes[i];
                            }
                        }

                        // The data counts tutorial levels as well, and removing maxLevelType + 1
                        // leaves the playable ones. Example: 12 levels with types up to 1 leave 10
                        // playable levels, with the tutorials for types 0 and 1 at indices 10 and
                        // 11.
                        stepCount -= maxLevelType + 1;
                        specialIndex = -1;

                        int optionCount = dataReader.readShort();
                        // Option records are a tag byte followed by its payload: a byte index for
                        // most tags, or a short-length byte array for 10 and 13. An unknown tag
                        // reads nothing more, so every tag in the file must be one of these or
                        // carry no payload.
                        while (--optionCount >= 0) {
                            switch (dataReader.readByte()) {
                                case 0:
                                    cursorIndex = dataReader.readByte();
                                    continue;
                                case 1:
                                    heartIndex = dataReader.readByte();
                                    continue;
                                case 3:
                                    coinIndex = dataReader.readByte();
                                    continue;
                                case 5:
                                    ringIndex = dataReader.readByte();
                                    continue;
                                case 6:
                                    bellIndex = dataReader.readByte();
                                    continue;
                                case 7:
                                    flagIndex = dataReader.readByte();
                                    continue;
                                case 8:
                                    starIndex = dataReader.readByte();
                                    continue;
                                case 9:
                                    gemIndex = dataReader.readByte();
                                    continue;
                                case 10:
                                    levelOrder = new byte[dataReader.readShort()];
                                    dataReader.readFully(levelOrder);
                                    continue;
                                case 11:
                                    specialIndex = dataReader.readByte();
                                    continue;
                                case 12:
                                    bonusIndex = dataReader.readByte();
                                    continue;
                                case 13:
                                    specialLevels = new byte[dataReader.readShort()];
                                    dataReader.readFully(specialLevels);
                                    continue;
                                default:
                                    continue;
                            }
                        }

                        this.advanceSplash(startTime);
                        loadProgress = 66;
                        this.repaint();

                        // The blocks are the last part of /l.
                        GMIDlet.loadBlocks(dataReader);
                        this.advanceSplash(startTime);
                        dataReader.close();

                        DataInputStream spriteReader = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
                        short spriteCount = spriteReader.readShort();
                        Entity.allocate(spriteCount);

                        for (int i = 0; i < spriteCount; i++) {
                            Entity entity = new Entity();
                            entity.load(spriteReader);
                            entity.index = i;
                            Entity.sprites[i] = entity;
                            this.advanceSplash(startTime);
                            // Sprite loading fills 67 to 101 percent: with 35 sprites, sprite 10
                            // gives 67 + 10 = 77.
                            loadProgress = 67 + i * 35 / spriteCount;
                            this.repaint();
                        }

                        spriteReader.close();

                        loadProgress = 101;
                        this.repaint();

                        // Each special sprite gets an Entity copy of the shared sprite data, built
                        // only when its option tag was present.
                        logoSprite = new Entity(Entity.sprites[logoIndex]);
                        logoSprite.setState(-1);
                        logoSprite.init();
                        logoSprite.play(0, false);

                        this.advanceSplash(startTime);
                        this.advanceSplash(startTime);

                        // The heart copy starts active, while the flag, gem and cursor copies
                        // start inactive.
                        if (heartIndex > -1) {
                            GameState.heartSprite = new Entity(Entity.sprites[heartIndex]);
                            GameState.heartSprite.setState(-1);
                            GameState.heartSprite.init();
                            GameState.heartSprite.active = true;
                        }

                        if (coinIndex > -1) {
                            GameState.coinSprite = new Entity(Entity.sprites[coinIndex]);
                            GameState.coinSprite.setState(-1);
                            GameState.coinSprite.init();
                        }

                        if (ringIndex > -1) {
                            GameState.ringSprite = new Entity(Entity.sprites[ringIndex]);
                            GameState.ringSprite.setState(-1);
                            GameState.ringSprite.init();
                            GameState.ringSprite.play(0, false);
                        }

                        if (bellIndex > -1) {
                            GameState.bellSprite = new Entity(Entity.sprites[bellIndex]);
                            GameState.bellSprite.setState(-1);
                            GameState.bellSprite.init();
                            GameState.bellSprite.play(0, false);
                        }

                        if (flagIndex > -1) {
                            GameState.flagSprite = new Entity(Entity.sprites[flagIndex]);
                            GameState.flagSprite.setState(-1);
                            GameState.flagSprite.init();
                            GameState.flagSprite.active = false;
                        }

                        if (starIndex > -1) {
                            GameState.starSprite = new Entity(Entity.sprites[starIndex]);
                            GameState.starSprite.setState(-1);
                            GameState.starSprite.init();
                        }

                        if (gemIndex > -1) {
                            GameState.gemSprite = new Entity(Entity.sprites[gemIndex]);
                            GameState.gemSprite.setState(-1);
                            GameState.gemSprite.init();
                            GameState.gemSprite.active = false;
                            GameState.gemSprite.frames[0][5] = 8;
                            GameState.gemSprite.frames[1][5] = 8;
                        }

                        if (bonusIndex > -1) {
                            bonusSprite = new Entity(Entity.sprites[bonusIndex]);
                        }

                        // The cursor copy has no presence check, so the data must provide option
                        // tag 0.
                        GameState.cursorSprite = new Entity(Entity.sprites[cursorIndex]);
                        GameState.cursorSprite.setState(-1);
                        GameState.cursorSprite.init();
                        GameState.cursorSprite.active = false;
                        GameState.cursorSprite.play(0, false);

                        this.advanceSplash(startTime);

                        // GameState.init needs the final stepCount, so it runs after the tutorial
                        // levels have been removed from the count.
                        GameState.init(this.getWidth(), this.getHeight(), stepCount);

                        Screen.canvas = this;
                        this.loadVectorGraphics();
                    } catch (IOException ioEx) {
                    }

                    // An IOException in any loading step above skipped the rest of loading, but
                    // startup still continues here with the records.
                    DataInputStream recordReader = null;
                    RecordStore recordStore = null;
                    boolean recordError = false;

                    try {
                        // Opening without create fails when no record was ever saved. The store is
                        // then deleted and recordReader stays null.
                        recordStore = RecordStore.openRecordStore("op", false);
                        recordReader = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                    } catch (Exception e1) {
                        recordError = true;
                    } finally {
                        if (recordStore != null) {
                            try {
                                recordStore.closeRecordStore();
                            } catch (RecordStoreException rse) {
                            }
                        }

                        if (recordError) {
                            try {
                                RecordStore.deleteRecordStore("op");
                            } catch (RecordStoreException rse) {
                            }
                        }
                    }

                    // Arrays are sized for stepCount before reading, so the record must have been
                    // written with the same level count.
                    this.recordScores = new long[5];
                    this.recordNames = new String[5];
                    this.bestScores = new int[stepCount];
                    this.hardBestScores = new int[stepCount];

                    try {
                        // Fields are read in the order saveRecords writes them. A null reader or a
                        // short record throws here. The catch resets scores and unlockedLevels,
                        // while fields read before the failure keep their values.
                        GMIDlet.runtimeFlags = recordReader.readByte();
                        localeIndex = recordReader.readByte();
                        this.unlockedLevels = recordReader.readByte();
                        maxChoice = recordReader.readByte();
                        levelsCompleted = recordReader.readShort();
                        this.completedMask = recordReader.readShort();

                        short length = recordReader.readShort();
                        if (length > 0) {
                            this.savedState = new byte[length];
                            recordReader.readFully(this.savedState);
                        }

                        for (int i = 0; i < 5; i++) {
                            this.recordScores[i] = recordReader.readLong();
                            this.recordNames[i] = recordReader.readUTF();
                        }

                        for (int i = 0; i < stepCount; i++) {
                            this.bestScores[i] = recordReader.readInt();
                        }

                        for (int i = 0; i < stepCount; i++) {
                            this.hardBestScores[i] = recordReader.readInt();
                        }
                    } catch (Exception e3) {
                        for (int i = 0; i < 5; i++) {
                            this.recordScores[i] = 0L;
                            this.recordNames[i] = null;
                        }

                        for (int i = 0; i < stepCount; i++) {
                            this.bestScores[i] = 0;
                            this.hardBestScores[i] = 0;
                        }

                        this.unlockedLevels = 1;
                    } finally {
                        if (recordReader != null) {
                            try {
                                recordReader.close();
                            } catch (IOException e2) {
                            }
                        }
                    }

                    DataInputStream langDataReader = new DataInputStream(this.getClass().getResourceAsStream("/lang"));

                    try {
                        // /lang starts with the list of language codes and continues with
                        // key/value string pairs.
                        langNames = GMIDlet.readStrings(langDataReader);
                        langCount = 0;

                        // Оставляем только языки, для которых есть тексты
                        for (int i = 0; i < langNames.length; i++) {
                            // A missing text file yields a null stream, so closing it throws and
                            // that language is dropped. The rest are packed to the front, and
                            // entries from langCount onward are left over from the scan.
                            try {
                                new DataInputStream(this.getClass()
                                        .getResourceAsStream("/text__" + langNames[i] + ".txt")).close();
                                System.gc();
                            } catch (Exception e) {
                                langNames[i] = null;
                                continue;
                            }

                            langNames[langCount++] = langNames[i];
                            this.advanceSplash(startTime);
                        }

                        // Пары ключ-значение читаются до конца файла
                        while (true) {
                            // This loop ends only by an exception at end of file, so all remaining
                            // startup below runs inside the catch block.
                            String propertyName = langDataReader.readUTF();
                            String propertyValue = langDataReader.readUTF();

                            if ("portalURL".equals(propertyName)) {
                                portalUrl = propertyValue;
                            }
                            if ("demo".equals(propertyName)) {
                                demoMode = true;
                            }
                        }
                    } catch (Exception ex) {
                        // the pairs run to the end of the file, so the stream is closed here
                        try {
                            langDataReader.close();
                        } catch (IOException e) {
                        }
                        this.advanceSplash(startTime);

                        boolean needsLocaleReselect = false;

                        // With no stored language, the first language that prefixes
                        // microedition.locale is taken ("de-DE" matches "de"); otherwise the first
                        // language is used. The language screen is then shown before the sound
                        // screen.
                        if (localeIndex < 0) {
                            String locale = System.getProperty("microedition.locale");

                            if (locale == null) {
                                localeIndex = 0;
                            } else {
                                localeIndex = 0;
                                while (localeIndex < langCount && !locale.startsWith(langNames[localeIndex])) {
                                    localeIndex++;
                                }

                                if (localeIndex >= langCount) {
                                    localeIndex = 0;
                                }
                            }

                            needsLocaleReselect = true;
                        }

                        // Loads the font and texts for the chosen language, which the menus built
                        // below read.
                        this.selectLocaleFont();

                        loadProgress = 97;
                        this.repaint();
                        this.getWidth();

                        screenState = -1;
                        this.titleImage = null;
                        this.splashBackground = null;
                        this.splashTile = null;

                        this.repaint();
                        this.serviceRepaints();

                        // The main menu order is random, campaign, play, hard, records, options,
                        // help, about, optional portal, quit. tutorialItem is not in this list;
                        // setCurrentScreen reaches it for tutorial detours.
                        this.mainScreen = new Screen(this.getWidth() - 10, this.getHeight(), -1, -1);
                        this.mainScreen.flags = 1024;

                        // Создаём пункты меню
                        this.tutorialItem = new MenuItem(0, 58, 0);
                        this.playItem = new MenuItem(0, 38, 2);
                        this.campaignItem = new MenuItem(0, 10, 3);
                        this.randomItem = new MenuItem(0, 59, 1);
                        this.optionsItem = new MenuItem(0, 3, 6);
                        this.helpItem = new MenuItem(0, 7, 7);
                        this.appInfoItem = new MenuItem(0, 8, 8);
                        this.quitItem = new MenuItem(0, 1, 10);
                        this.recordsItem = new MenuItem(0, 28, 5);
                        this.hardItem = new MenuItem(0, 46, 14);
                        this.resetItem = new MenuItem(0, 27, 15);
                        this.levelItem = new MenuItem(0, 6);
                        this.proceedItem = new MenuItem(0, 6);
                        this.clearRecordsItem = new MenuItem(0, 29);

                        this.mainScreen.addItem(this.randomItem);
                        this.mainScreen.addItem(this.campaignItem);
                        this.mainScreen.addItem(this.playItem);
                        this.mainScreen.addItem(this.hardItem);
                        this.mainScreen.addItem(this.recordsItem);
                        this.mainScreen.addItem(this.optionsItem);
                        this.mainScreen.addItem(this.helpItem);
                        this.mainScreen.addItem(this.appInfoItem);

                        // Добавляем пункт портала если задан URL
                        if (portalUrl != null) {
                            this.portalItem = new MenuItem(0, 55, 9);
                            this.mainScreen.addItem(this.portalItem);
                        }

                        this.mainScreen.addItem(this.quitItem);
                        this.mainScreen.layout();
                        this.mainScreen.owner = this;

                        this.continueItem = new MenuItem(0, 17, 12);
                        this.retryItem = new MenuItem(0, 5, 13);
                        this.mainMenuItem = new MenuItem(0, 13, 11);
                        this.nextItem = new MenuItem(0, 6);
                        this.startItem = new MenuItem(0, 6);
                        // Item targeting mainScreen, used as the way back to the main menu from
                        // result and choice screens.
                        this.pauseMenuItem = new MenuItem(3, 2, this.mainScreen);

                        // Pause screen offered from play: continue, retry, options, help and main
                        // menu.
                        this.pauseScreen = new Screen(this.getWidth() - 10, this.getHeight(), -1, -1);
                        this.pauseScreen.flags = 1024;
                        this.pauseScreen.addItem(this.continueItem);
                        this.pauseScreen.addItem(this.retryItem);
                        this.pauseScreen.addItem(this.optionsItem);
                        this.pauseScreen.addItem(this.helpItem);
                        this.pauseScreen.addItem(this.mainMenuItem);
                        this.pauseScreen.layout();
                        this.pauseScreen.owner = this;

                        loadProgress = 98;
                        this.repaint();

                        // One array of two text ids is shared by the sound, vibration and tutorial
                        // toggles; music uses its own pair.
                        int[] toggleTextIds = {22, 21};

                        // First screen after loading, unless a language must be picked. Its yes
                        // and no keys set the sound setting and go to the main menu.
                        this.soundScreen = new Screen(this.getWidth() - 10, this.getHeight(), -1, 18);
                        this.soundScreen.flags = 256;
                        this.soundScreen.owner = this;
                        this.soundScreen.anchor = 17;
                        this.soundScreen.columnX = this.soundScreen.width >> 1;
                        this.soundScreen.addLine(2, texts[57]);
                        this.soundOnItem = new MenuItem(0, 23);
                        this.soundOffItem = new MenuItem(0, 24);
                        this.soundScreen.leftKey = this.soundOnItem;
                        this.soundScreen.rightKey = this.soundOffItem;
                        this.soundScreen.layout();

                        this.soundToggle = new MenuItem(0, toggleTextIds, null);
                        this.soundToggle.labelIndex = 18;

                        this.musicToggle = new MenuItem(0, new int[]{44, 45}, null);
                        this.musicToggle.labelIndex = 18;

                        this.vibrationToggle = new MenuItem(0, toggleTextIds, null);
                        this.vibrationToggle.labelIndex = 19;

                        this.tutorialToggle = new MenuItem(0, toggleTextIds, null);
                        this.tutorialToggle.labelIndex = 58;

                        // The language option is built only when more than one language has texts;
                        // every entry uses the same text id.
                        if (langCount > 1) {
                            int[] languageTextIds = new int[langCount];
                            for (int i = 0; i < langCount; i++) {
                                languageTextIds[i] = 12;
                            }

                            this.languageChoice = new MenuItem(0, languageTextIds, null);
                            this.languageChoice.labelIndex = 11;
                        }

                        loadProgress = 99;
                        this.repaint();

                        // Ждём окончания показа заставки
                        long remainingTime;
                        // Sleeps out whatever remains of the minimum splash time set by
                        // splashDeadline.
                        if ((remainingTime = splashDeadline - System.currentTimeMillis()) > 0L) {
                            try {
                                Thread.sleep(remainingTime);
                            } catch (InterruptedException e) {
                            }
                        }

                        screenState = 2;

                        // A language screen is shown only when no language was stored and there is
                        // more than one to choose from; its OK key leads on to the sound screen.
                        if (needsLocaleReselect && langCount > 1) {
                            this.languageScreen = this.buildLanguageScreen();
                            this.languageScreen.layout();
                            this.languageScreen.owner = this;
                            this.setCurrentScreen(this.languageScreen);
                        } else {
                            this.setCurrentScreen(this.soundScreen);
                        }

                        // Splash images are released now, since they will not be drawn again.
                        GMIDlet.images[1] = null;
                        this.splashImage = null;

                        this.startupState = 3;
                        continue;
                    }
                }

                case 3:
                    // Menu loop at about ten passes per second. Each pass handles a return from
                    // being hidden, starts menu music once its deadline passes, hands the pending
                    // key to the current screen, repaints, then waits up to 100 ms.
                    while (this.startupState == 3) {
                        this.checkFrameTimer();

                        if (System.currentTimeMillis() > this.frameDeadline) {
                            this.frameDeadline = Long.MAX_VALUE;
                            GMIDlet.setMusicState(0);
                        }

                        int pendingKeyCode = this.pendingKey;
                        this.pendingKey = 0;

                        if (pendingKeyCode != 0 && this.currentScreen != null) {
                            this.currentScreen.onKey(pendingKeyCode);
                        }

                        this.repaint();
                        this.serviceRepaints();

                        synchronized (this.frameLock) {
                            try {
                                this.frameLock.wait(100L);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                    continue;

                case 4:
                    // State 4 follows proceedItem, which created gameState. The thread waits until
                    // gamePhaseEndTime so a hint can be read, then records the start time and
                    // switches to play with music state 1.
                    gameState.beginSequence();

                    while (this.gamePhaseEndTime > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                    }

                    gameState.phaseStartTime = System.currentTimeMillis();
                    this.startupState = 5;
                    GMIDlet.setMusicState(1);
                    continue;

                case 5:
                    // Play loop. The thread watches for a pause (the canvas was hidden, or the
                    // pause key keyCodes[11] sits in pendingKey) and for the level finishing. On
                    // finish, a pending tutorial restart goes to proceedItem; otherwise the thread
                    // returns to the menu loop.
                    while (this.startupState == 5) {
                        boolean resumed;
                        if (!(resumed = this.checkFrameTimer()) && this.pendingKey != GMIDlet.keyCodes[11]) {
                            if (gameState != null) {
                                if (gameState.isFinished()) {
                                    gameState.release();
                                    gameState = null;

                                    if (GameState.pendingRestart) {
                                        GameState.pendingRestart = false;
                                        this.setCurrentScreen(this.proceedItem, this.mainScreen);
                                        break;
                                    }

                                    this.startupState = 3;
                                    break;
                                }
                                // The game is still running, so poll again.
                                continue;
                            }
                            this.startupState = 3;
                            break;
                        }

                        // Пауза: после сворачивания или по клавише
                        this.pendingKey = 0;
                        // A pause moves to state 3 with the pause screen. Sound is stopped here
                        // only for a key pause, since hideNotify already stopped it after a hide.
                        this.startupState = 3;
                        gameState.pause();
                        this.pauseScreen.layout();
                        this.setCurrentScreen(this.pauseScreen);
                        if (!resumed) {
                            GMIDlet.stopAll();
                        }
                        break;
                    }
                    continue;

                default:
                    continue;
            }
        }

        midlet.notifyDestroyed();
    }

    /**
     * Language picker with one flag image item per language, read from /lp__<code> as a short
     * length plus image bytes. Each item stores its language index, because languages without an
     * image are skipped and positions can differ. The OK key from /lpok targets soundScreen, which
     * setCurrentScreen follows once a flag is chosen.
     */
    public final Screen buildLanguageScreen() {
        Screen screen = new Screen(screenW - 10, screenH, -1, -1);
        screen.anchor = 17;
        screen.columnX = screenW - 10 >> 1;
        this.languageChoice.choice = localeIndex;
        // 0x20 marks this as the language screen for setCurrentScreen; 0x200 starts its list
        // higher and skips the slide-in.
        screen.flags |= 0x220;

        // Флаги всех доступных языков
        for (int i = 0; i < langNames.length; i++) {
            try {
                DataInputStream flagReader = new DataInputStream(this.getClass()
                        .getResourceAsStream("/lp__" + langNames[i]));
                byte[] flagData = new byte[flagReader.readShort()];
                flagReader.readFully(flagData);
                flagReader.close();

                MenuItem flagItem = screen.addLine(0, Image.createImage(flagData, 0, flagData.length));
                flagItem.index = (byte) i;
            } catch (Exception ex) {
            }
        }

        try {
            DataInputStream okReader = new DataInputStream(this.getClass().getResourceAsStream("/lpok"));
            byte[] okData = new byte[okReader.readShort()];
            okReader.readFully(okData);
            okReader.close();

            Image okImage = Image.createImage(okData, 0, okData.length);
            MenuItem okItem = new MenuItem(4, null, okImage);
            okItem.target = this.soundScreen;
            screen.leftKey = okItem;
        } catch (Exception ex) {
        }

        return screen;
    }

    // Ожидание возврата приложения на экран после сворачивания
    public final boolean checkFrameTimer() {
        // Returns true once after each hide. It clears hiddenTime, blocks the game thread in 100
        // ms waits until showNotify sets shownTime, and, when back in a menu with no game,
        // schedules menu music one second after reappearing. Returns false when the canvas was not
        // hidden.
        if (this.hiddenTime > 0L) {
            this.hiddenTime = 0L;

            while (this.shownTime <= 0L) {
                synchronized (this.frameLock) {
                    try {
                        this.frameLock.wait(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (screenState == 2 && gameState == null) {
                this.frameDeadline = this.shownTime + 1000L;
            }

            return true;
        }
        return false;
    }

    /**
     * Loads the background picture of map mapId from /bgs<mapId> into image slot 51, which the
     * level screen and unlock message draw. The slot is cleared first, so a failed load leaves it
     * empty.
     */
    private void loadGemCoinSprite(int mapId) {
        try {
            DataInputStream backgroundReader = new DataInputStream(this.getClass().getResourceAsStream("/bgs" + mapId));

            try {
                GMIDlet.images[51] = null;
                GMIDlet.loadAsset(backgroundReader, 51, levelBytes[mapId], false);
            } catch (IOException ioe) {
            }

            backgroundReader.close();
        } catch (IOException ioe) {
        }
    }

    /**
     * Plain decimal text, used for record scores.
     */
    public static final String formatLong(long timestamp) {
        return Long.toString(timestamp);
    }

    /**
     * Runs on the event thread. '#' starts collecting the next three keys as characters (MIDP
     * digit and star key codes equal their character codes), and a matching sequence runs a debug
     * action. The key is then still handled normally: passed to gameState in play, used directly
     * on the choice, level and help screens, or left in pendingKey.
     */
    public final void keyPressed(int keyCode) {
        if (this.inputCapture) {
            this.inputBuffer.append((char) keyCode);
            if (this.inputBuffer.length() == 3) {
                String inputStr = this.inputBuffer.toString();
                // Sequences: 56* finishes the current level as won, 46* opens all levels and 65*
                // all choices, 61* adds 15000 points, 57* deletes the stored data and 58* also the
                // level store, 66* marks every campaign level done and finishes as won, and 33*
                // toggles debugMode.
                if (inputStr.equals("56*") && gameState != null) {
                    gameState.debugMessage = textsLocal[10];
                    gameState.finish(true);
                }
                else if (inputStr.equals("46*")) {
                    this.unlockedLevels = stepCount - 1;
                }
                else if (inputStr.equals("65*")) {
                    maxChoice = (byte) (choiceCount - 1);
                }
                else if (inputStr.equals("61*")) {
                    GameState.score += 15000;
                }
                else if (inputStr.equals("57*")) {
                    clearLevelRecords(0);
                }
                else if (inputStr.equals("58*")) {
                    clearLevelRecords(1);
                }
                else if (inputStr.equals("66*")) {
                    if (gameState != null && continueFlag) {
                        for (int i = 0; i < stepCount; i++) {
                            this.completedMask |= 1 << i;
                        }

                        // The campaign is moved to stepCount - 3 before finishing.
                        currentLevel = stepCount - 3;
                        gameState.debugMessage = textsLocal[10];
                        gameState.finish(true);
                    }
                }
                else if (inputStr.equals("33*")) {
                    debugMode = !debugMode;
                }

                this.inputBuffer.setLength(0);
                this.inputCapture = false;
            }
        }
        else if (keyCode == KEY_POUND) {
            this.inputCapture = true;
        }
        // In play every key goes to gameState except the pause key, which does so only when
        // gameState awaits input. Otherwise the pause key falls through and normally ends in
        // pendingKey, where the play loop sees it.
        if (screenState == 1 && (keyCode != GMIDlet.keyCodes[11] || gameState.awaitingInput)) {
            gameState.onKey(keyCode);
            return;
        }
        if (this.currentScreen != null) {
            boolean changed = false;
            // On the choice screen, left and right (keyCodes 9 and 10, or keys 4 and 6) browse
            // choices with wrap-around. keyCodes 11, 12 and 3 go to the screen, 5 acts as
            // keyCodes[3], and anything else is ignored.
            if (choiceCount > 1 && this.currentScreen == this.choiceScreen) {
                if (keyCode != GMIDlet.keyCodes[9] && keyCode != GMIDlet.keyCodes[10] && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
                    if (keyCode != GMIDlet.keyCodes[11] && keyCode != GMIDlet.keyCodes[12] && keyCode != GMIDlet.keyCodes[3]) {
                        if (keyCode == KEY_NUM5) {
                            this.currentScreen.onKey(GMIDlet.keyCodes[3]);
                        }
                    } else {
                        this.currentScreen.onKey(keyCode);
                    }
                } else {
                    for (int i = 0; i < this.barProgress.length; i++) {
                        this.barProgress[i] = 0;
                    }

                    Entity.sprites[selectedChoice].release();
                    if (keyCode != GMIDlet.keyCodes[9] && keyCode != KEY_NUM4) {
                        // Wrap-around: with 5 choices, right from 4 gives 0 and left from 0 gives
                        // 4.
                        if (++selectedChoice >= choiceCount) {
                            selectedChoice = 0;
                        }
                    } else if (--selectedChoice < 0) {
                        selectedChoice = choiceCount - 1;
                    }

                    Entity sprite = Entity.sprites[selectedChoice];
                    // A locked choice gets sprite state 3 and loses the start key, so it cannot be
                    // picked. This is the same rule as the lock drawn by paint.
                    if (selectedChoice > maxChoice && (continueFlag || levelsCompleted <= 0)) {
                        sprite.state = 3;
                        this.choiceScreen.leftKey = null;
                    } else {
                        sprite.state = languageLevel;
                        this.choiceScreen.leftKey = this.startItem;
                    }

                    sprite.frame = 1;
                    sprite.setState(sprite.state);
                    sprite.init();
                    sprite.active = true;
                    if (continueFlag) {
                        levelSeed = sprite.seed = GameState.levelSeeds[selectedChoice];
                    } else {
                        sprite.seed = 0;
                    }

                    sprite.play(0, false);
                    this.choiceScreen.layout();
                    changed = true;
                }
            } else if (this.currentScreen == this.levelScreen) {
                // On the level screen (play and hard only), left and right cycle through all
                // playable levels with wrap-around, reloading the picture, texts and best score.
                // Locked levels lose the start key and show the hint through texts[37].
                if (keyCode != GMIDlet.keyCodes[9] && keyCode != GMIDlet.keyCodes[10] && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
                    this.currentScreen.onKey(keyCode);
                } else {
                    if (keyCode != GMIDlet.keyCodes[9] && keyCode != KEY_NUM4) {
                        if (++currentLevel >= stepCount) {
                            currentLevel = 0;
                        }
                    } else if (--currentLevel < 0) {
                        currentLevel = stepCount - 1;
                    }

                    this.loadGemCoinSprite(levelOrderBytes[currentLevel]);
                    this.fillLevelInfo(this.levelScreen);
                    if (currentLevel <= this.unlockedLevels) {
                        texts[37] = "";
                        this.levelScreen.leftKey = this.levelItem;
                    } else {
                        texts[37] = this.hintText;
                        this.levelScreen.leftKey = null;
                    }

                    if (hardFlag) {
                        this.levelInfoText = new StringBuffer()
                            .append(texts[49])
                            .append(": ")
                            .append(this.hardBestScores[currentLevel])
                            .toString();
                    } else {
                        this.levelInfoText = new StringBuffer()
                            .append(texts[49])
                            .append(": ")
                            .append(this.bestScores[currentLevel])
                            .toString();
                    }

                    this.levelScreen.layout();
                    changed = true;
                }
            } else if ((this.currentScreen.flags & 0x800) != 0) {
                // 0x800 marks the help screen, where left and right page through the four item
                // lists. pageUp and pageDown say which way can still move, and other keys go to
                // the menu loop.
                if (keyCode != GMIDlet.keyCodes[10] && keyCode != GMIDlet.keyCodes[9] && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
                    this.pendingKey = keyCode;
                } else {
                    // Листание разделов помощи
                    if (keyCode != GMIDlet.keyCodes[10] && keyCode != KEY_NUM6) {
                        if (this.currentScreen.pageUp) {
                            this.currentScreen.pageDown = true;
                            // Example with four lists: from index 1, left goes to 0 and disables
                            // paging up; from 2, right goes to 3 and disables paging down.
                            if (--this.sectionIndex == 0) {
                                this.currentScreen.pageUp = false;
                            } else {
                                this.currentScreen.pageUp = true;
                            }
                        }
                    } else if (this.currentScreen.pageDown) {
                        this.currentScreen.pageUp = true;
                        if (++this.sectionIndex == this.menuSections.length - 1) {
                            this.currentScreen.pageDown = false;
                        } else {
                            this.currentScreen.pageDown = true;
                        }
                    }

                    this.currentScreen.items = this.menuSections[this.sectionIndex];
                    this.currentScreen.layout();
                    changed = true;
                }
            } else {
                this.pendingKey = keyCode;
            }

            if (changed) {
                this.repaint();
            }
        }
    }

    /**
     * Key releases matter only in play.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 1) {
            gameState.onKeyRelease(keyCode);
        }
    }

    /**
     * Carries out a chosen menu item; target is the item and widget the screen it was chosen on.
     * Items are compared by reference. The main if-chain handles game flow (tutorial, level,
     * start, retry, proceed, continue, help, records clearing and starting a run). The checks
     * after it handle records, quitting, options, reset, sound, toggles and language choice, most
     * of which return.
     */
    public final void setCurrentScreen(MenuItem target, Screen widget) {
        if (target == null) {
            return;
        }

        // Переход на страницу портала
        if (target == this.portalItem) {
            // The portal page is built on first use, and again after a language change because
            // selectLocaleFont drops it.
            if (this.infoScreen == null) {
                this.infoScreen = new Screen(screenW - 10, screenH, -1, 55);
                this.infoScreen.anchor = 17;
                this.infoScreen.flags = 8448;
                this.infoScreen.columnX = centerX - 5;
                this.infoScreen.addLine(2, texts[56]);
                this.infoScreen.leftKey = new MenuItem(0, 23, this.mainScreen);
                this.infoScreen.rightKey = new MenuItem(3, 24, this.mainScreen);
                this.infoScreen.layout();
                this.infoScreen.owner = this;
            }

            this.setCurrentScreen(this.infoScreen);
            return;
        }

        // Confirming on the portal page opens portalUrl through the platform and closes the
        // midlet; platform errors are ignored.
        if (widget == this.infoScreen && target == this.infoScreen.leftKey) {
            try {
                midlet.platformRequest(portalUrl);
            } catch (Exception e) {
            }
            midlet.destroyApp(true);
            return;
        }

        // Ссылка из демо-версии
        if (target == this.demoItemRef) {
            try {
                midlet.platformRequest(demoUrl);
            } catch (Exception e) {
            }
            midlet.destroyApp(true);
            return;
        }

        // Sets up a tutorial run: the index for the saved level's tutorial type, the first choice,
        // normal non-campaign play, default values and fixed timing. pendingRestart tells the play
        // loop and retry that a tutorial is running.
        if (target == this.tutorialItem) {
            GameState.pendingRestart = true;
            currentLevel = stepCount + levelTypes[savedLevel];
            selectedChoice = 0;
            continueFlag = false;
            hardFlag = false;
            System.arraycopy(GameState.defaults, 0, GameState.values, 0, GameState.values.length);
            GameState.timeLimit = 3000;
            GameState.timeStep = 50;
            GameState.spawnRate = 6;
            this.setCurrentScreen(this.proceedItem, widget);
        } else if (target != this.playItem && target != this.randomItem && target != this.campaignItem
                && target != this.nextItem && target != this.hardItem) {
            // Leaving the level screen drops its picture and the bonus sprite. Special levels
            // start at once; others show the choice screen, which restores default values outside
            // campaigns and on the first campaign level.
            if (target == this.levelItem) {
                this.levelScreen = null;
                GMIDlet.images[51] = null;
                bonusSprite.release();
                if (this.isSpecialLevel(currentLevel)) {
                    this.setCurrentScreen(this.startItem, this.currentScreen);
                    return;
                }
                this.choiceScreen = this.buildChoiceScreen(selectedChoice, levelSeed, !continueFlag || continueFlag && currentLevel == 0);
                this.choiceScreen.leftKey = this.startItem;
                this.choiceScreen.rightKey = new MenuItem(3, 2, this.mainScreen);
                this.choiceScreen.layout();
                this.choiceScreen.owner = this;
                this.setCurrentScreen(this.choiceScreen);
            } else if (target != this.startItem && target != this.retryItem) {
                // A new GameState is built here and the hint screen shown; state 4 in run then
                // waits out the hint before play.
                if (target == this.proceedItem) {
                    gameState = new GameState(this);
                    this.setCurrentScreen(this.buildHintScreen(false));
                    this.startupState = 4;
                } else if (target == this.continueItem) {
                    this.setCurrentScreen((Screen) null);
                    this.startupState = 5;
                    GMIDlet.setMusicState(1);
                } else if (target == this.appInfoItem) {
                    this.showTextScreen(9, widget);
                } else if (target == this.helpItem) {
                    this.showTextScreen(5, widget);
                } else if (target == this.clearRecordsItem) {
                    Screen confirmScreen = new Screen(screenW - 10, screenH, -1, 32);
                    confirmScreen.flags = 8448;
                    confirmScreen.columnX = confirmScreen.width >> 1;
                    confirmScreen.anchor = 17;
                    confirmScreen.addText(2, 30, null);
                    if (this.clearRecordsConfirmItem == null) {
                        this.clearRecordsConfirmItem = new MenuItem(0, 23);
                    }
                    confirmScreen.leftKey = this.clearRecordsConfirmItem;
                    confirmScreen.rightKey = new MenuItem(3, 24, widget);
                    confirmScreen.owner = this;
                    confirmScreen.layout();
                    this.setCurrentScreen(confirmScreen);
                } else if (target == this.clearRecordsConfirmItem) {
                    this.recordScores = new long[5];
                    this.recordNames = new String[5];
                    this.bestScores = new int[stepCount];
                    this.hardBestScores = new int[stepCount];
                    this.saveRecords();
                    Screen recordsScreen = this.buildRecordsScreen(-1, -1);
                    recordsScreen.rightKey = new MenuItem(3, 14, this.mainScreen);
                    recordsScreen.leftKey = null;
                    this.setCurrentScreen(recordsScreen);
                }
            } else {
                // For start or retry, the choice screen and sprite are released and sound stopped
                // before the level is built.
                this.choiceScreen = null;
                GMIDlet.stopAll();
                Entity.sprites[selectedChoice].release();
                // Retry during a tutorial replays the tutorial.
                if (target == this.retryItem && GameState.pendingRestart) {
                    this.setCurrentScreen(this.tutorialItem, this.currentScreen);
                    return;
                }
                // Перед уровнем может быть показано обучение
                if (!GameState.pendingRestart && target != this.retryItem && (GMIDlet.runtimeFlags & 0x20) != 0
                        && levelTypes[currentLevel] != -1 && !hardFlag) {
                    // A tutorial detour runs first when one is not already running, the player is
                    // not retrying, the tutorial setting bit 0x20 is on, the level has a tutorial
                    // type and play is not hard.
                    savedLevel = currentLevel;
                    savedChoice = selectedChoice;
                    savedHardFlag = hardFlag;
                    savedContinueFlag = continueFlag;
                    System.arraycopy(GameState.values, 0, savedSeedBytes, 0, savedSeedBytes.length);
                    this.setCurrentScreen(this.tutorialItem, widget);
                    return;
                }
                this.setCurrentScreen(this.proceedItem, widget);
            }
        } else {
            // Starting a run from the menu (random, campaign, play, hard or next level) drops any
            // game in progress, sets the mode flags and shows a level screen.
            if (gameState != null) {
                gameState.release();
                gameState = null;
            }

            GameState.pendingRestart = false;
            savedLevel = -1;
            savedChoice = -1;
            // hardItem selects hard mode, and every other start item clears it.
            hardFlag = target == this.hardItem;
            // The campaign item and next item both run in campaign mode. playItem, hardItem and
            // randomItem do not.
            continueFlag = target == this.campaignItem || target == this.nextItem;

            // Если это не переход к следующему уровню - начинаем сначала
            if (target != this.nextItem) {
                currentLevel = 0;
                selectedChoice = 0;
                levelSeed = 0;
                // A campaign start hands the saved snapshot to GameState.readState and takes the
                // seed for the first choice; a read error is ignored.
                if (continueFlag && this.savedState != null) {
                    DataInputStream stateReader = new DataInputStream(new ByteArrayInputStream(this.savedState));

                    try {
                        GameState.readState(stateReader);
                        levelSeed = GameState.levelSeeds[selectedChoice];
                    } catch (Exception e) {
                    } finally {
                        try {
                            stateReader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            if (target == this.randomItem) {
                // Random play picks any open level: with unlockedLevels 3, nextInt() % 4 lies in
                // -3..3 and its absolute value in 0..3.
                currentLevel = Math.abs(random.nextInt() % (this.unlockedLevels + 1));
            }

            Screen levelScreen = this.buildLevelScreen();
            levelScreen.rightKey = new MenuItem(3, 2, this.mainScreen);

            // Campaign, random and next-level screens always offer the level and are not stored in
            // levelScreen, so keyPressed does not let them browse. Play and hard screens browse,
            // and lock levels past unlockedLevels.
            if (target != this.playItem && target != this.hardItem) {
                // A campaign starting at level 0 restarts the running total.
                if (continueFlag && currentLevel == 0) {
                    campaignTotal = 0L;
                }
                levelScreen.titleIndex = 63;
                levelScreen.leftKey = this.levelItem;
            } else {
                if (currentLevel <= this.unlockedLevels) {
                    texts[37] = "";
                    levelScreen.leftKey = this.levelItem;
                } else {
                    texts[37] = this.hintText;
                    levelScreen.leftKey = null;
                }
                this.levelScreen = levelScreen;
            }

            levelScreen.layout();
            levelScreen.owner = this;
            this.setCurrentScreen(levelScreen);
        }

        // Таблица рекордов
        if (target == this.recordsItem) {
            // The records screen from the menu returns to the main menu.
            Screen recordsScreen = this.buildRecordsScreen(-1, -1);
            recordsScreen.rightKey = new MenuItem(3, 14, this.mainScreen);

            // Clearing is offered only when the table holds at least one score.
            if (this.recordScores[0] == 0L) {
                recordsScreen.leftKey = null;
            } else {
                recordsScreen.leftKey = this.clearRecordsItem;
            }

            this.setCurrentScreen(recordsScreen);
        }

        // Подтверждение выхода
        if (target == this.quitItem) {
            // Quit asks for confirmation first; no returns to the screen the player came from.
            Screen exitScreen = new Screen(screenW - 10, screenH, -1, 1);
            exitScreen.anchor = 17;
            exitScreen.flags = 8448;
            exitScreen.columnX = centerX;
            exitScreen.addLine(2, texts[60]);

            if (this.exitItem == null) {
                this.exitItem = new MenuItem(0, 23);
            }

            exitScreen.leftKey = this.exitItem;
            exitScreen.rightKey = new MenuItem(3, 24, this.currentScreen);
            exitScreen.owner = this;
            exitScreen.layout();
            this.setCurrentScreen(exitScreen);
            return;
        }

        // Выход из игры
        if (target == this.exitItem) {
            midlet.quit();
            return;
        }

        // Подтверждение выхода в главное меню
        if (target == this.mainMenuItem) {
            // Leaving a game for the main menu asks first; no returns to the pause screen.
            Screen quitScreen = new Screen(screenW - 10, screenH, -1, 13);
            quitScreen.anchor = 17;
            quitScreen.flags = 8448;
            quitScreen.columnX = quitScreen.width >> 1;
            quitScreen.addTextAt(texts[54], 2, quitScreen.width);

            if (this.quitConfirmItem == null) {
                this.quitConfirmItem = new MenuItem(0, 23, this.mainScreen);
            }

            quitScreen.leftKey = this.quitConfirmItem;
            quitScreen.rightKey = new MenuItem(3, 24, this.pauseScreen);
            quitScreen.owner = this;
            quitScreen.layout();
            this.setCurrentScreen(quitScreen);
            return;
        }

        if (target == this.quitConfirmItem) {
            if (gameState != null) {
                gameState.release();
                gameState = null;
            }

            this.setCurrentScreen(this.mainScreen);
            return;
        }

        // Options are rebuilt on each visit from the current settings. Reset appears only outside
        // a game, and the language option only outside a game with more than one language.
        if (target == this.optionsItem) {
            Screen optionsScreen = new Screen(screenW - 10, screenH, -1, 3);
            optionsScreen.columnX = optionsScreen.width >> 1;
            optionsScreen.anchor = 17;
            optionsScreen.flags |= 0x2080;
            optionsScreen.height = optionsScreen.computeVisibleCount() - 16;

            this.soundToggle.choice = GMIDlet.getSetting(3);
            optionsScreen.addItem(this.soundToggle);

            this.musicToggle.choice = GMIDlet.getSetting(16);
            optionsScreen.addItem(this.musicToggle);

            this.vibrationToggle.choice = GMIDlet.getSetting(4);
            optionsScreen.addItem(this.vibrationToggle);

            if (gameState == null) {
                optionsScreen.addItem(this.resetItem);
            }

            this.tutorialToggle.choice = GMIDlet.getSetting(32);
            optionsScreen.addItem(this.tutorialToggle);

            if (gameState == null && langCount > 1) {
                this.languageChoice.choice = localeIndex;
                optionsScreen.addItem(this.languageChoice);
            }

            // Built fresh with widget as its target, so back returns to where options were opened,
            // and the stored item lets leaving options be detected below.
            this.optionsMenuItem = new MenuItem(3, 14, widget);
            optionsScreen.rightKey = this.optionsMenuItem;
            optionsScreen.owner = this;
            optionsScreen.layout();
            this.setCurrentScreen(optionsScreen);
            return;
        }

        // Подтверждение сброса прогресса
        if (target == this.resetItem) {
            Screen resetScreen = new Screen(screenW - 10, screenH, -1, -1);
            resetScreen.flags = 8448;
            resetScreen.columnX = resetScreen.width >> 1;
            resetScreen.anchor = 17;
            resetScreen.addLine(2, " ");
            resetScreen.addLine(2, textsLocal[52]);

            this.resetConfirmItem = new MenuItem(0, 23);
            resetScreen.leftKey = this.resetConfirmItem;
            resetScreen.rightKey = new MenuItem(3, 24, widget);
            resetScreen.owner = this;
            resetScreen.layout();
            this.setCurrentScreen(resetScreen);
            return;
        }

        // Reset clears campaign progress, unlocks and seeds but not scores; the options screen is
        // rebuilt with the main menu as its back target.
        if (target == this.resetConfirmItem) {
            this.savedState = null;
            this.unlockedLevels = 1;
            maxChoice = 1;
            levelsCompleted = 0;
            this.completedMask = 0;
            campaignTotal = 0L;
            for (int i = 0; i < GameState.levelSeeds.length; i++) {
                GameState.levelSeeds[i] = 0;
            }
            this.setCurrentScreen(this.optionsItem, this.mainScreen);
            return;
        }

        if (target == this.soundOnItem) {
            GMIDlet.settingsDirty = true;
            // Turning sound on from the start screen sets value 2 when it was off and keeps any
            // other value.
            if (GMIDlet.getSetting(3) == 0) {
                GMIDlet.setSetting(3, 2);
            } else {
                GMIDlet.setSetting(3, GMIDlet.getSetting(3));
            }
            this.setCurrentScreen(this.mainScreen);
            return;
        }

        if (target == this.soundOffItem) {
            GMIDlet.settingsDirty = true;
            GMIDlet.setSetting(3, 0);
            this.setCurrentScreen(this.mainScreen);
            return;
        }

        // Toggles store their current choice straight into the settings; nothing is written to the
        // store until options is left.
        if (target == this.soundToggle) {
            GMIDlet.setSetting(3, this.soundToggle.choice);
            return;
        }
        if (target == this.musicToggle) {
            GMIDlet.setSetting(16, this.musicToggle.choice);
            return;
        }
        if (target == this.vibrationToggle) {
            GMIDlet.setSetting(4, this.vibrationToggle.choice);
            return;
        }
        if (target == this.tutorialToggle) {
            GMIDlet.setSetting(32, this.tutorialToggle.choice);
            return;
        }
        if (langCount > 1 && target == this.languageChoice) {
            // The labels of the open options screen are refreshed so the new language shows at
            // once.
            localeIndex = (byte) this.languageChoice.choice;
            this.selectLocaleFont();
            this.currentScreen.updateLabels();
            return;
        }

        // Leaving options saves the record, which includes the settings byte and the language.
        if (target == this.optionsMenuItem) {
            this.optionsMenuItem = null;
            if (this.languageChoice != null) {
                this.languageChoice.align = 0;
            }
            this.saveRecords();
            return;
        }

        // Выбор языка на стартовом экране
        if ((widget.flags & 0x20) != 0 && langNames.length > 1) {
            // A choice on the language screen (flag 0x20) selects the language from the flag
            // item's index and saves it. The sound screen's text, built earlier, is rebuilt in the
            // new language, and the OK key's target screen follows.
            System.out.println("readLang");
            localeIndex = target.index;
            this.selectLocaleFont();
            this.saveRecords();

            if (this.soundScreen != null) {
                this.soundScreen.items.removeAllElements();
                this.soundScreen.addLine(2, texts[57]);
            }

            this.setCurrentScreen(widget.leftKey.target);
            this.languageScreen = null;
        }
    }

    /**
     * Builds the loading screen shown during state 4. Outside hard mode it shows either the
     * tutorial note (in a tutorial run) or a tip for the level, and sets gamePhaseEndTime five
     * seconds ahead. Otherwise gamePhaseEndTime keeps its last value, and run waits only if that
     * is still in the future.
     */
    public final Screen buildHintScreen(boolean isMusic) {
        Screen hintWidget = new Screen(screenW - 10, screenH, -1, -1);
        // 576 is 0x200 | 0x40: no slide-in, and the loading bar is drawn.
        hintWidget.flags = 576;
        hintWidget.anchor = 17;
        hintWidget.columnX = hintWidget.width >> 1;
        Screen.canvas = this;
        loadProgress = 0;

        if (!hardFlag) {
            if (GameState.pendingRestart) {
                hintWidget.addTextAt(texts[58], 1, screenW - 10);
                hintWidget.addTextAt(textsLocal[30], 0, screenW - 10);
                this.gamePhaseEndTime = System.currentTimeMillis() + 5000L;
            } else if (levelOrder != null) {
                hintWidget.addTextAt(textsLocal[53], 1, screenW - 10);
                int levelOrderIndex = currentLevel;

                // After two completed campaigns the tip is random, picked from the first length -
                // 1 entries by taking the absolute value of nextInt() % (length - 1).
                if (levelsCompleted > 1) {
                    levelOrderIndex = Math.abs(random.nextInt() % (levelOrder.length - 1));
                }

                // The tip is shown only while currentLevel is within levelOrder, even when the
                // index was picked at random.
                if (currentLevel < levelOrder.length) {
                    byte tipIndex = levelOrder[levelOrderIndex];
                    hintWidget.addTextAt(textsItems[tipIndex], 0, screenW - 10);
                    this.gamePhaseEndTime = System.currentTimeMillis() + 5000L;
                }
            }
        }

        hintWidget.owner = this;
        hintWidget.layout();
        return hintWidget;
    }

    /**
     * Makes widget current and updates the paint and music state; null instead switches to
     * gameplay. Leaving the help screen releases its icon image and lists, and a new screen slides
     * in unless it has 0x200. The splash ends when the main or language screen appears, and the
     * main menu releases choice and level data and restarts menu music.
     */
    public final void setCurrentScreen(Screen widget) {
        if (this.currentScreen != null && (this.currentScreen.flags & 0x800) != 0 && (widget.flags & 0x800) == 0) {
            GMIDlet.images[46] = null;
            this.menuSections = null;
        }

        if (this.pendingScreen == widget) {
            this.pendingScreen = null;
        }

        if (widget != null) {
            if ((widget.flags & 0x200) == 0) {
                slideOffset = this.getWidth();
            } else {
                slideOffset = 0;
            }

            this.currentScreen = widget;
            // While screenState is -1, only the main or language screen switches paint to menus;
            // run itself sets 2 before showing the first screen.
            if (screenState == -1 && (widget == this.mainScreen || widget == this.languageScreen)) {
                screenState = 2;
            }

            // Any screen shown from gameplay switches paint back to menus.
            if (screenState == 1) {
                screenState = 2;
            }

            this.currentScreen.updateLabels();
            if (widget != this.gameMenuScreen) {
                this.gameMenuScreen = null;
            } else if (widget != this.spareScreen) {
                this.spareScreen = null;
            }

            if (widget == this.mainScreen) {
                Entity.sprites[selectedChoice].release();
                GMIDlet.images[51] = null;
                this.levelScreen = null;
                blinkPower = false;
                blinkSpeed = false;
                awardedChoice = -1;
                this.tickCounter = 0;
                GMIDlet.setMusicState(0);
            }
        } else {
            // A null screen resumes play, and paint draws gameState from now on.
            Screen.renderThread = null;
            screenState = 1;
            gameState.resume();
        }
    }

    // Вставляет результат в таблицу рекордов и возвращает его место
    public final int insertRecord(long score) {
        // Inserts by carrying the displaced score and name down the table, giving the new entry an
        // empty name, and returns its place 0 to 4 or -1. Example: [500, 300, 200, 0, 0] with 250
        // becomes [500, 300, 250, 200, 0] and returns 2. Ties go below the existing entry, and a
        // score of 0, or one not above the last entry of a full table, is not entered.
        int place = Integer.MAX_VALUE;
        if (score > 0L && (score > this.recordScores[4] || this.recordScores[4] == 0L)) {
            String name = "";

            for (int i = 0; i < 5; i++) {
                if (score > this.recordScores[i]) {
                    long shiftedScore = this.recordScores[i];
                    this.recordScores[i] = score;
                    score = shiftedScore;
                    String shiftedName = this.recordNames[i];
                    this.recordNames[i] = name;
                    name = shiftedName;
                    place = Math.min(i, place);
                }
            }
        }

        if (place == Integer.MAX_VALUE) {
            return -1;
        }

        return place;
    }

    /**
     * Records table screen. An empty table shows a text; otherwise there is one row per non-zero
     * entry with place, name and score, and the row at highlight is marked. Flags 0x10000, 0x2000
     * and 0x100 give the bar with title text.
     */
    public final Screen buildRecordsScreen(int highlight, int ignored) {
        Screen recordsScreen = new Screen(screenW - 10, screenH, -1, 28);
        recordsScreen.flags = 73984;
        if (this.recordScores[0] == 0L) {
            recordsScreen.columnX = recordsScreen.width >> 1;
            recordsScreen.anchor = 17;
            recordsScreen.addText(1, 33, null);
        } else {
            recordsScreen.columnX = centerX - screenW / 3;
            recordsScreen.anchor = 20;

            for (int i = 0; i < 5 && this.recordScores[i] != 0L; i++) {
                String name = this.recordNames[i];
                MenuItem item = new MenuItem(7, new StringBuffer()
                    .append(i + 1)
                    .append(": ")
                    .toString(), new StringBuffer()
                    .append(name != null ? name : "")
                    .append(" ")
                    .append(formatLong(this.recordScores[i]))
                    .toString(), 72);
                if (highlight == i) {
                    item.state = 1;
                } else {
                    item.state = 0;
                }

                recordsScreen.addItem(item);
            }
        }

        recordsScreen.layout();
        recordsScreen.owner = this;
        return recordsScreen;
    }

    /**
     * Deletes the stored data in "op" and, for type above 0, the level store "le". Fields in
     * memory are untouched, so a later saveRecords writes them again.
     */
    public static final void clearLevelRecords(int type) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException e) {
        }

        if (type > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Opens level data. When loading from resources (runtimeMode 1), it returns /l<index>, or for
     * a negative index the language text file positioned after its first section. Otherwise it
     * returns record 3 + index of the "le" store, or record 2 for a negative index; on failure the
     * store is deleted and null returned.
     */
    public static final DataInputStream openLevelStream(int index) throws IOException {
        if (runtimeMode == 1) {
            if (index >= 0) {
                return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + index));
            }
            DataInputStream langReader = new DataInputStream(midlet.getClass()
                    .getResourceAsStream("/text__" + langNames[localeIndex] + ".txt"));

            for (int j = 0; j < 1; j++) {
                short count = langReader.readShort();
                for (int k = 0; k < count; k++) {
                    langReader.skipBytes(langReader.readShort());
                }
            }

            return langReader;
        }

        boolean failed = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("le", false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(index >= 0 ? 3 + index : 2)));
        } catch (Exception e) {
            failed = true;
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    if (failed) {
                        RecordStore.deleteRecordStore("le");
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Returns true when no font needs loading, meaning the language uses the default font and the
     * default (the empty suffix, length at most 3) is already set. Example: going from ru to en
     * finds "__ru" (length 4), so it sets "" and returns false and the default font loads. The
     * first call finds null and loads it too.
     */
    private final boolean selectFontSuffix(String language) {
        if (language.equals("ru")) {
            fontSuffix = "__ru";
            return false;
        } else if (language.equals("el")) {
            fontSuffix = "__el";
            return false;
        } else if (fontSuffix != null && fontSuffix.length() <= 3) {
            return true;
        } else {
            fontSuffix = "";
            return false;
        }
    }

    /**
     * Loads the font if needed and the five string tables of the current language in file order.
     * hintText keeps texts[37] before the level screens overwrite it, and the portal page is
     * dropped so it is rebuilt in the new language. On failure it retries once with language 0,
     * and a failure there may leave tables null.
     */
    private final synchronized void selectLocaleFont() {
        if (!this.selectFontSuffix(langNames[localeIndex])) {
            try {
                GMIDlet.loadFont(new DataInputStream(this.getClass().getResourceAsStream("/font" + fontSuffix)));
            } catch (Exception e) {
            }
        }

        try {
            DataInputStream textReader = new DataInputStream(this.getClass()
                    .getResourceAsStream("/text__" + langNames[localeIndex] + ".txt"));

            texts = null;
            texts = GMIDlet.readStrings(textReader);
            textsPair = null;
            textsPair = GMIDlet.readStrings(textReader);
            textsLocal = null;
            textsLocal = GMIDlet.readStrings(textReader);
            textsExtra = null;
            textsExtra = GMIDlet.readStrings(textReader);
            textsItems = null;
            textsItems = GMIDlet.readStrings(textReader);

            this.hintText = texts[37];
            textReader.close();
            this.infoScreen = null;
        } catch (Exception e) {
            if (localeIndex != 0) {
                localeIndex = 0;
                this.selectLocaleFont();
            }
        }
    }

    /**
     * Shows the demo message read from /lang with yes and no keys: yes opens demoUrl through
     * setCurrentScreen and exits, and no returns to the main menu.
     */
    private final void showDemoMessage() {
        Screen demoScreen = new Screen(screenW - 10, screenH, -1, -1);
        demoScreen.flags = 8448;
        demoScreen.anchor = 17;
        demoScreen.columnX = centerX;
        this.readDemoStrings();
        demoScreen.addLine(2, demoMessage);
        if (this.demoItemRef == null) {
            this.demoItemRef = new MenuItem(0, 23);
        }

        demoScreen.leftKey = this.demoItemRef;
        demoScreen.rightKey = new MenuItem(3, 24, this.mainScreen);
        demoScreen.owner = this;
        demoScreen.layout();
        this.setCurrentScreen(demoScreen);
    }

    /**
     * Skips the language list and three strings in /lang, then scans key/value pairs to the end of
     * the file for the demoMsg__ and demoURL__ keys of the current language. The loop ends at end
     * of file, and a missing key leaves its field null.
     */
    private final void readDemoStrings() {
        InputStream langStream = this.getClass().getResourceAsStream("/lang");

        try {
            DataInputStream reader = new DataInputStream(langStream);
            GMIDlet.readStrings(reader);
            String messageKey = "demoMsg__" + langNames[localeIndex].toLowerCase();
            String urlKey = "demoURL__" + langNames[localeIndex].toLowerCase();
            demoMessage = null;
            demoUrl = null;
            reader.readUTF();
            reader.readUTF();
            reader.readUTF();

            while (true) {
                String key = reader.readUTF();
                String value = reader.readUTF();
                if (messageKey.equals(key)) {
                    demoMessage = value;
                }

                if (urlKey.equals(key)) {
                    demoUrl = value;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (langStream != null) {
                    langStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the splash art on white: the background image centred, and a tile row along the top
     * and bottom edges. Only white is drawn while either image is missing.
     */
    public final void paintSplash() {
        int sw = this.getWidth();
        int sh = this.getHeight();

        // Белый фон
        GMIDlet.graphics.setColor(255, 255, 255);
        GMIDlet.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        if (this.splashBackground == null || this.splashTile == null) {
            return;
        }

        GMIDlet.graphics.setClip(0, 0, sw, sh);

        // Центральная картинка
        int bgWidth = this.splashBackground.getWidth();
        int bgHeight = this.splashBackground.getHeight();
        GMIDlet.graphics.drawImage(this.splashBackground, sw - bgWidth >> 1, sh - bgHeight >> 1, 20);

        // Полосы сверху и снизу
        int tileWidth = this.splashTile.getWidth();
        int tileHeight = this.splashTile.getHeight();

        for (int x = 0; x < sw; x += tileWidth) {
            GMIDlet.graphics.drawImage(this.splashTile, x, 0, 20);
        }

        int bottomY = sh - tileHeight;

        for (int x = 0; x < sw; x += tileWidth) {
            GMIDlet.graphics.drawImage(this.splashTile, x, bottomY, 20);
        }
    }

    /**
     * Reads the splash background and tile from /lm. A failure leaves them null, and paintSplash
     * then draws only white.
     */
    public final void loadSplashImages() {
        try {
            DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream("/lm"));

            this.splashBackground = GMIDlet.readImage(reader, -1);
            this.splashTile = GMIDlet.readImage(reader, -1);
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Adds the end-of-level statistics rows to widget and, for a won campaign level, adds the
     * level score to campaignTotal. It must be called once per finished level, or the total grows
     * twice. Layout runs here only in campaign mode, after the total row.
     */
    public final void addStatsItemsTo(Screen widget) {
        int val = this.getWidth() - 20;
        int levelScore = GameState.moveBonus + GameState.extraBonus + GameState.timeBonus + GameState.kills - GameState.penalty;
        if (continueFlag && this.lastWon) {
            campaignTotal += levelScore;
        }

        MenuItem item = new MenuItem(7, textsLocal[1], Integer.toString(GameState.score), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, textsLocal[2], Integer.toString(GameState.hits), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, textsLocal[3], Integer.toString(GameState.kills), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, textsLocal[4], Integer.toString(GameState.keys), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, textsLocal[5], Integer.toString(GameState.gems), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, textsLocal[6], new StringBuffer()
            .append(GameState.penalty > 0 ? "-" : "")
            .append(Integer.toString(GameState.penalty))
            .toString(), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, textsLocal[7], Integer.toString(GameState.timeBonus), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, texts[65], Integer.toString(GameState.moveBonus), val);
        item.state = 2;
        item.align = 3;
        widget.addItem(item);
        item = new MenuItem(7, texts[39], Integer.toString(levelScore), val);
        item.state = 2;
        item.align = 9;
        widget.addItem(item);
        if (continueFlag) {
            totalScoreItem = new MenuItem(7, texts[40], Integer.toString((int) campaignTotal), val);
            totalScoreItem.state = 2;
            totalScoreItem.align = 3;
            widget.addItem(totalScoreItem);
            widget.layout();
        }
    }

    // Вариант спрайта зависит от языка
    public static final void updateLanguageLevel() {
        // English gives state 1, French 2, and any other language 0.
        languageLevel = 0;
        String language = langNames[localeIndex];
        if (language.equals("en")) {
            languageLevel = 1;
            return;
        }
        if (language.equals("fr")) {
            languageLevel = 2;
        }
    }

    /**
     * Prepares the choice screen for a choice and seed: the sprite starts in the language's state,
     * defaults are restored when asked, and the stat bars restart from zero. Flags 0x2000, 0x200
     * and 8 make paint draw the choice frame and stats.
     */
    public final Screen buildChoiceScreen(int choice, int seed, boolean restoreDefaults) {
        updateLanguageLevel();
        Screen screen = new Screen(screenW - 10, screenH, -1, 61);
        screen.flags = 8712;
        Screen.canvas = this;

        Entity entity = Entity.sprites[choice];
        entity.state = languageLevel;
        entity.frame = 1;
        entity.setState(languageLevel);
        entity.init();
        entity.active = true;
        entity.seed = seed;
        entity.play(0, false);

        if (restoreDefaults) {
            System.arraycopy(GameState.defaults, 0, GameState.values, 0, GameState.values.length);
            GameState.timeLimit = 3000;
            GameState.timeStep = 50;
            GameState.spawnRate = 6;
        }

        if (this.barProgress == null) {
            this.barProgress = new byte[4];
        } else {
            for (int i = 0; i < this.barProgress.length; i++) {
                this.barProgress[i] = 0;
            }
        }

        return screen;
    }

    /**
     * Replaces the level screen text with the level name from textsPair (entry 2 * level), or in
     * hard mode with textsLocal[31] whose '$' is replaced by the level code. The description
     * (entry 2 * level + 1) is added in campaigns or debug mode.
     */
    private final void fillLevelInfo(Screen linesWidget) {
        linesWidget.items.removeAllElements();
        String prefix = textsLocal[50] + " ";
        String line;
        if (hardFlag) {
            // The '$' must be present, since indexOf returns -1 otherwise and substring fails.
            // Example: "Code $!" with code 7 gives "Code 7!".
            int markerIndex = textsLocal[31].indexOf("$");
            int length = textsLocal[31].length();
            line = new StringBuffer()
                    .append(prefix)
                    .append(textsLocal[31].substring(0, markerIndex))
                    .append(levelCodes[currentLevel])
                    .toString();
            if (markerIndex < length - 1) {
                line = new StringBuffer()
                    .append(line)
                    .append(textsLocal[31].substring(markerIndex + 1, length))
                    .toString();
            }
        } else {
            line = prefix + textsPair[currentLevel << 1];
        }

        linesWidget.addTextAt(line, 5, screenW - 30);
        if (continueFlag || debugMode) {
            linesWidget.addTextAt(textsLocal[51] + " " + textsPair[(currentLevel << 1) + 1], 2, screenW - 30);
        }
    }

    /**
     * Builds the level screen for currentLevel: it loads the picture into slot 51, fills the text,
     * and sets the best-score line for the current mode. Flags 0x1000 and 0x2000 make paint draw
     * the level frame and picture.
     */
    private final Screen buildLevelScreen() {
        Screen statusScreen = new Screen(screenW - 10, screenH, -1, 62);
        statusScreen.flags = 12288;
        statusScreen.columnX = 15;
        this.loadGemCoinSprite(levelOrderBytes[currentLevel]);
        this.fillLevelInfo(statusScreen);
        if (hardFlag) {
            this.levelInfoText = new StringBuffer()
                .append(texts[49])
                .append(": ")
                .append(this.hardBestScores[currentLevel])
                .toString();
        } else {
            this.levelInfoText = new StringBuffer()
                .append(texts[49])
                .append(": ")
                .append(this.bestScores[currentLevel])
                .toString();
        }

        return statusScreen;
    }

    /**
     * Linear search of specialLevels. It needs option 13 to have been read, since the array is
     * null otherwise.
     */
    private final boolean isSpecialLevel(int level) {
        boolean found = false;

        for (int i = 0; i < specialLevels.length; i++) {
            if (specialLevels[i] == level) {
                found = true;
                break;
            }
        }

        return found;
    }
}
