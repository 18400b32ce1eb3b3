/*
 * Drives the whole game flow on a 176x208 screen as one static state machine keyed by screenId.
 * Each frame, paintScreen handles race input, then either draws only the loading bar or advances
 * the current transition and calls the draw routine for screenId; menu items and the black column
 * wipe are drawn on top. Screens change through requestScreen, which either calls enterScreen at
 * once or starts a slide-out or column transition whose end calls enterScreen with
 * requestedScreen. Slow work such as asset loading, race building and track loading is queued in
 * pendingAction and run by processPendingAction. Sprite.valueTable is the shared store for key
 * bindings, points per driver slot, race counters and stored team choices, saved as 3-byte
 * integers in a record store. The class also supplies a 48-bit random generator and fixed-point
 * angle helpers for other game code.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All fields and methods that carry the game flow are static, so there is one shared game state
 * and an instance holds nothing. The remaining fields are lazily loaded images, menu cursors and
 * race bookkeeping that several screens read and write.
 */
public final class CarRacingGame extends PngCanvas {
    /**
     * System small font used by the screens that draw with drawString: help, about, options,
     * records and the pause menu.
     */
    public static Font font;
    /**
     * Bit mask of keys that the draw code and handleInput test, using bits such as 1, 2, 4, 8,
     * 0x10, 0x200000 and 0x400000. Handlers call clearKeys after acting, so one press triggers one
     * action even though the screen is drawn again on the next frame.
     */
    public static int keyState;
    /**
     * Race control bits built by mapControls and rewritten by handleInput on every frame of screen
     * 70. It is 0 while RaceScene.countdown is nonzero.
     */
    public static int keyMask;
    public static int pressedKeys;
    public static ImageBank splashSprite;
    public static ImageBank menuBackdrop;
    public static ImageBank overlaySprite;
    public static ImageBank buttonSprite;
    public static Image offscreenImage;
    public static ImageBank loadingSprite;
    public static ImageBank titleSprite;
    public static ImageBank playerCarSprite;
    /**
     * Glyph widths in pixels for the score TextLayout, one for each character of the "0123456789"
     * string it is built with in loadGameAssets.
     */
    private static final byte[] scoreFontWidths = {15, 5, 15, 15, 16, 15, 16, 15, 15, 15};
    /**
     * Eleven widths for the HUD font, matching the eleven characters of "0123456789:".
     */
    private static final byte[] hudFontWidths = {9, 4, 9, 9, 9, 9, 9, 9, 9, 9, 7};
    /**
     * Widths for the title TextLayout. loadGameAssets pairs this table with its glyph string and
     * with the glyph bank from /menu2.png.
     */
    private static final byte[] titleFontWidths = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 8, 8, 8, 8, 8, 8, 8,
            8, 8, 8, 8, 8, 9, 8, 8, 8, 8, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6};
    /**
     * Widths for the menu TextLayout, whose glyphs come from /menu1.png.
     */
    private static final byte[] menuFontWidths = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6,
            6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 2, 2, 2, 6, 3, 3, 4, 4, 3, 6, 6, 5, 3, 6, 2,
            4};
    public static TextLayout menuFont;
    public static TextLayout titleFont;
    public static TextLayout hudFont;
    public static TextLayout scoreFont;
    /**
     * Screen that paintScreen currently draws. It is -1 before startUp, and requestScreen treats
     * -1 as a case for calling enterScreen directly with no transition.
     */
    public static int screenId;
    /**
     * Screen that was current before the last full enterScreen. Screens 50 and 54 return to it,
     * and screen 52 restores it once five keys are recorded.
     */
    public static int previousScreen;
    /**
     * Target of the latest requestScreen call. A slide-out or a column cover enters it when its
     * time budget runs out.
     */
    public static int requestedScreen;
    public static Sprite currentData;
    /**
     * Number of keys stored so far on screen 52, used as the next offset after valueTable[11].
     * paintScreen leaves that screen once it reaches 5.
     */
    public static int recordCount;
    /**
     * Index of the item that drawMenuItems draws with frame 1. enterScreen resets it to 0.
     */
    public static int selectedIndex;
    /**
     * Number of driver slots, two per team. Screen 8 sets it to twice vehicleTable.length, and
     * race setup caps it at 20. Half of it is the team count used by the ranking and opponent
     * code.
     */
    public static int slotCount;
    /**
     * Team read from valueTable[5] on screen 8. Screen 74 places a single player car with it.
     */
    public static int selectedTeam;
    /**
     * 0 on entering screen 8, 1 on screen 6 and 2 on screen 2. It steers nextScreenAfterRace, the
     * pause key in handleInput and whether layoutRace adds points.
     */
    public static int gameMode;
    public static boolean rivalMode;
    /**
     * Menu sprites of the current screen, taken from itemSets for screens below 18 and null
     * otherwise. Its length also sets how many panels a slide transition moves.
     */
    public static Sprite[] currentItems;
    /**
     * Item lists per screen id, loaded by Sprite.loadSprites in loadGameAssets and indexed
     * directly by screenId.
     */
    public static Sprite[][] itemSets;
    /**
     * Horizontal offset of each menu item during a slide, with 17 entries indexed by item
     * position.
     */
    private static int[] tweenValues;
    /**
     * Current widths of the eight black columns that drawColumns paints, each starting 26 px after
     * the previous one.
     */
    private static int[] columnWidths;
    /**
     * 0 idle, 1 panels sliding in, 2 panels sliding out, 3 columns widening to cover the screen, 4
     * columns narrowing to uncover it. handleInput ignores keys in every nonzero state.
     */
    private static int transitionState;
    /**
     * In states 1 and 2 the bound of the item range that moves; in states 3 and 4 the number of
     * columns that move.
     */
    private static int transitionStep;
    private static int transitionCount;
    /**
     * Milliseconds built up since the last slide step; states 1 and 2 take a step once it passes
     * 100.
     */
    private static int transitionTick;
    /**
     * Milliseconds left before updateTransition ends the transition: 500 for a slide-in, 200 for a
     * slide-out, 1000 for either column phase.
     */
    private static int transitionRemaining;
    /**
     * Set when no settings record could be read. It is only read when loadGameAssets passes it to
     * Sprite.loadSprites.
     */
    private static boolean usingDefaults;
    /**
     * Y of the first ranking row on screen 77. layoutRace starts it at 208, just below the bottom
     * edge, and drawRanking lowers it as the list scrolls up.
     */
    public static int scrollY;
    /**
     * Season points by 0-based finish place, used by layoutRace.
     */
    public static final byte[] placementPoints;
    /**
     * 0-based ranks that setupResults computes for drawResults; -1 when the player's slot or team
     * is not found.
     */
    public static int teamRank;
    public static int playerRank;
    /**
     * Ranking layout from layoutRace: rowHeight sizes the player's highlight bar, rowSpacing is
     * the distance between rows, and visibleRows caps how many rows one frame draws.
     */
    private static int rowHeight;
    private static int rowSpacing;
    private static int visibleRows;
    /**
     * Lap times that drawRanking appends on every frame a row is drawn. drawRecords shows
     * 9-character slices of it, and drawLoading empties it while a race loads.
     */
    public static StringBuffer scoreText;
    /**
     * Player's best lap, formatted when the ranking ends. Its first 9 characters are searched for
     * in summaryString to choose the screen that follows.
     */
    public static StringBuffer summaryText;
    public static String summaryString;
    public static Image gameOverImage;
    /**
     * Countdown in milliseconds for the splash screens and the logo screen, lowered by
     * frameDuration on each frame.
     */
    public static int splashTimer;
    public static Image speedImage;
    /**
     * Team ids in race order, with the player's team at index 0; one entry per team in
     * vehicleTable.
     */
    private static int[] teamOrder;
    /**
     * Driver slot ids for the race grid, two per team. Index 0 holds the player's slot, and
     * enterScreen reads this array when it places cars.
     */
    private static int[] slotMap;
    /**
     * Working copy of teamOrder that findTeamRank sorts by combined team points.
     */
    private static int[] rankOrder;
    /**
     * Driver slots sorted by points, highest first. findPlayerRank fills it and drawStandings
     * reads it.
     */
    private static int[] sortedSlots;
    /**
     * Frames counted by drawLoading while a load runs. The load ends when it equals the loading
     * bar frame's width; on screen 81 it is also the filled width of the bar in pixels.
     */
    public static int loadProgress;
    public static Image logoImage;
    /**
     * Deferred work for processPendingAction: 0 none, 1 load game assets, 2 build the race, 5 load
     * the track. processPendingAction sets it back to 0 after one run.
     */
    public static int pendingAction;
    public static int helpScrollBase;
    public static int helpScrollDelta;
    public static int helpScrollTemp;
    public static int helpScrollIndex;
    /**
     * Help text, one string per drawn line; drawHelpText shows a window of nine.
     */
    public static String[] helpTextLines;
    public static int aboutScrollBase;
    public static int aboutScrollDelta;
    public static int aboutScrollTemp;
    public static int aboutScrollIndex;
    /**
     * About text, shown with the same nine-line window as the help text.
     */
    public static String[] aboutLines;
    public static String rankHeader;
    public static String scoreHeader;
    public static Image mainLogo;
    public static Image mainLogo2;
    public static Image menuArrow;
    public static Image helpButton;
    public static Image menuRow;
    public static Image startButton;
    public static Image gameChoiceButton;
    public static Image quitButton;
    public static Image backdropImage;
    /**
     * Main menu intro counters. introOffset grows by 10 and introSlide by 8 per frame, and menuY
     * falls by 6 from 208. None of them is reset when the menu is entered again, so later visits
     * show the menu already at rest.
     */
    public static int introOffset;
    public static int introSlide;
    public static int menuY;
    /**
     * Highlighted main menu row, 1 to 5. It stays 0 until the buttons come to rest, and no key is
     * handled while it is 0.
     */
    public static int menuSelection;
    public static Image smallLogo;
    /**
     * java.util.Random instance used only by randomRange; every other random helper works from
     * randomSeed.
     */
    private static Random random;
    /**
     * 48-bit state of the generator in nextBits.
     */
    public static long randomSeed;
    /**
     * Tables read from resource /s by loadLookupTables. angleOf indexes angleTable by |dx| * 256 /
     * length, which runs from 0 to 256.
     */
    public static short[] trigTable;
    public static short[] angleTable;
    public static Image panelImage;
    public static Image startImage;
    public static Image startImageAlt;
    public static Image personImage1;
    public static Image personImage2;
    public static Image carFrame;
    public static Image headImage1;
    public static Image headImage2;
    public static Image plateFrame1;
    public static Image plateFrame2;
    public static Image performanceImage;
    public static Image numberImage;
    public static Image numberImage1;
    public static Image frameImage;
    public static Image characterImage;
    public static Image helpImage;
    public static Image aboutIcon;
    public static Image colorBall;
    public static Image ballFrame;
    public static Image startPanel;
    public static Image buttonSheet;
    public static Image buttonNormal;
    public static Image buttonHighlight;
    /**
     * Page of the character screens, 1 or 2. The colour and start screens pick the head image and
     * the set of car cells from it.
     */
    public static int carPage;
    public static Image pickBackground;
    public static Image pictureBackground;
    public static Image pickIcon;
    public static Image passImage1;
    public static Image passImage2;
    public static Image passImage3;
    public static Image passImage4;
    public static Image passImage5;
    public static Image passImage6;
    public static Image passImage7;
    public static Image passImage8;
    public static Image fontFalao;
    public static Image fontDreamCity;
    public static Image fontTower;
    public static Image fontForest;
    public static Image penColorImage;
    public static Image carImage;
    /**
     * Track page, 1 to 4. isTrackLoaded and processPendingAction add trackPage - 1 to
     * valueTable[6] to get the track, and nextScreenAfterRace moves it on after a single race.
     */
    public static int trackPage;
    /**
     * Set by each track page draw to its own page number.
     */
    public static int currentPageId;
    /**
     * Colour page, 1 to 4. It picks which car cell and which ball marker are shown.
     */
    public static int colorPage;
    /**
     * startPage and confirmPage select one of two button states: page 1 draws buttonHighlight at x
     * 98, page 2 draws buttonNormal at x 58.
     */
    public static int startPage;
    public static int confirmPage;
    public static Image functionImage;
    public static Image rightArrow;
    public static Image leftArrow;
    /**
     * Option row with arrows, 7, 8 or 9; drawOptions mirrors it into optionRow.
     */
    public static int optionSelection;
    /**
     * 1 or 2; drawOptions copies it into soundOn on each frame it draws.
     */
    public static int soundSetting;
    /**
     * Lap count shown on the options screen, one of 2, 3, 5 or 7. It is copied into
     * RaceScene.raceLaps on the back key.
     */
    public static int lapSetting;
    /**
     * Weather value shown on the options screen, 60, 61 or 62.
     */
    public static int weatherType;
    /**
     * 50, 51 or 52, matching optionSelection 7, 8 or 9. The value keys act only on the row equal
     * to it.
     */
    public static int optionRow;
    public static boolean soundOn;
    public static Image rankTitleImage;
    public static boolean drawDetails;
    public static Image pauseImage;
    /**
     * 1 while help or about was opened from the pause menu, so their back key returns to screen
     * 10. The main menu sets it back to 0 on every frame.
     */
    public static int helpFromPause;
    public static String[] pauseMenuLabels;
    /**
     * Cursor of the pause menu, 0 to 2. It is reset to 0 on every race frame, so each pause opens
     * on the first entry.
     */
    public static int pauseSelection;

    /**
     * Stops any transition at once: all item offsets go back to 0, and state 0 makes getTweenValue
     * return 0. enterScreen calls it first, so a new screen starts from a clean state before any
     * slide-in is set up.
     */
    private static void resetTransition() {
        for (int i = 0; i < tweenValues.length; ++i) {
            tweenValues[i] = 0;
        }
        transitionState = 0;
        transitionRemaining = 0;
    }

    /**
     * Starts state 3 with every column at width 0. updateTransition widens the columns for 1000
     * ms, then enters requestedScreen and starts closeColumns. requestScreen uses it when leaving
     * screens 9, 11, 59, 77, 78 and 81, and when leaving 70 after a race message.
     */
    private static void openColumns() {
        transitionState = 3;
        transitionRemaining = 1000;
        transitionStep = 0;
        transitionTick = 0;
        for (int i = 0; i < 8; ++i) {
            columnWidths[i] = 0;
        }
    }

    /**
     * Starts state 4 with every column at the full 26 px, so the screen entered behind them begins
     * hidden and is uncovered as updateTransition halves the widths.
     */
    private static void closeColumns() {
        transitionState = 4;
        transitionRemaining = 1000;
        transitionStep = 0;
        transitionTick = 0;
        for (int i = 0; i < 8; ++i) {
            columnWidths[i] = 26;
        }
    }

    /**
     * Starts state 1 with every offset at -176, one full screen width to the left, and only item 0
     * moving; one more item joins every 100 ms. With no items the count is 6, so the steps still
     * have a bound.
     */
    private static void slideInPanels() {
        transitionState = 1;
        transitionRemaining = 500;
        transitionStep = 0;
        transitionTick = 0;
        transitionCount = (currentItems == null) ? 6 : currentItems.length;
        for (int i = 0; i < tweenValues.length; ++i) {
            tweenValues[i] = -176;
        }
    }

    /**
     * Starts state 2 from rest with only the highest index moving; transitionStep then walks down
     * to 0, so items leave in reverse order. After 200 ms updateTransition enters requestedScreen
     * and starts slideInPanels. With no items the count is 10.
     */
    private static void slideOutPanels() {
        transitionState = 2;
        transitionRemaining = 200;
        transitionCount = (currentItems == null) ? 10 : currentItems.length;
        transitionStep = transitionCount - 1;
        transitionTick = 0;
        for (int i = 0; i < tweenValues.length; ++i) {
            tweenValues[i] = 0;
        }
    }

    /**
     * Paints the wipe last in the frame, over everything else, and only in states 3 and 4. Each
     * column is filled 2 px wider than its width, so a column that stops at 25 px still meets the
     * next one 26 px away.
     */
    private static void drawColumns(final Graphics graphics) {
        switch (transitionState) {
            case 3:
            case 4: {
                // A screen may end its frame with a zero clip, such as the start screen.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                int x = 0;
                for (int i = 0; i < 8; ++i) {
                    final int width;
                    if ((width = columnWidths[i]) > 0) {
                        graphics.fillRect(x, 0, width + 2, 208);
                    }
                    x += 26;
                }
                break;
            }
        }
    }

    /**
     * Advances the running transition by elapsed milliseconds of frame time and returns true while
     * it is still running. States 1 and 2 add one more item each time over 100 ms has built up.
     * States 3 and 4 add one more column on every call, whatever the elapsed time, until all 8 move.
     */
    private static boolean updateTransition(final int elapsed) {
        // Idle: there is nothing to advance, and callers read false as no transition running.
        if (transitionState == 0) {
            return false;
        }
        transitionTick += elapsed;
        switch (transitionState) {
            case 1: {
                if (transitionTick > 100) {
                    transitionTick = 0;
                    ++transitionStep;
                    // The step stops at the last item, so later ticks keep easing the items
                    // already moving instead of reaching past transitionCount.
                    transitionStep = Math.min(transitionCount - 1, transitionStep);
                }
                for (int i = 0; i <= transitionStep; ++i) {
                    // Integer halving rounds toward zero, so -176 comes to rest in eight calls:
                    // -88, -44, -22, -11, -5, -2, -1, 0. Items that joined later are still further
                    // out, which gives the staggered entry.
                    tweenValues[i] /= 2;
                }
                break;
            }
            case 2: {
                if (transitionTick > 100) {
                    transitionTick = 0;
                    --transitionStep;
                    transitionStep = Math.max(0, transitionStep);
                }
                for (int j = transitionCount - 1; j >= transitionStep; --j) {
                    // Each call closes half the gap to 176 with integer division, so an offset
                    // goes 0, 88, 132, 154, 165, 170, 173, 174, 175 and then stays at 175, because
                    // (176 - 175) / 2 is 0.
                    tweenValues[j] += (176 - tweenValues[j]) / 2;
                }
                break;
            }
            case 3: {
                ++transitionStep;
                transitionStep = Math.min(8, transitionStep);
                for (int k = 0; k < transitionStep; ++k) {
                    // Widths grow 0, 13, 19, 22, 24, 25 and stop at 25, because (26 - 25) / 2 is
                    // 0; the extra 2 px in drawColumns closes the gap.
                    columnWidths[k] += (26 - columnWidths[k]) / 2;
                }
                break;
            }
            case 4: {
                ++transitionStep;
                transitionStep = Math.min(8, transitionStep);
                for (int l = 0; l < transitionStep; ++l) {
                    // Widths shrink 26, 13, 6, 3, 1, 0, so a column is gone five calls after it
                    // starts moving.
                    columnWidths[l] /= 2;
                }
                break;
            }
        }
        // The time budget, not the easing, ends a transition. A slide-out with 50 ms frames has
        // 150, 100, 50 and 0 left after four calls; 0 is not below 0, so it ends on the fifth.
        transitionRemaining-=(elapsed);
        if (transitionRemaining < 0) {
            transitionRemaining = 0;
            // End of a slide-out: the screen changes here, and the new screen's panels then slide
            // in from the left.
            if (transitionState == 2) {
                transitionState = 0;
                enterScreen(requestedScreen);
                slideInPanels();
                return false;
            }
            // End of the cover phase: the screen is swapped while the columns hide it, then
            // closeColumns uncovers it. States 1 and 4 simply end below.
            if (transitionState == 3) {
                transitionState = 0;
                enterScreen(requestedScreen);
                closeColumns();
                return false;
            }
            transitionState = 0;
            return false;
        }
        return true;
    }

    /**
     * Offset of one item while a transition runs. When idle it returns 0, whatever tweenValues
     * still holds.
     */
    private static int getTweenValue(final int item) {
        if (transitionState == 0) {
            return 0;
        }
        return tweenValues[item];
    }

    /**
     * drawRanking waits for this to be false before it leaves the ranking screen.
     */
    public static final boolean isTransitioning() {
        if (transitionState != 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads the menu banks only while loadingSprite is null and creates the 180x160 offscreen
     * image only while it is null, so later calls load nothing; collectGarbage still runs on every
     * call.
     */
    private static void loadMenuAssets() {
        ImageBank.collectGarbage();
        if (CarRacingGame.loadingSprite == null) {
            ImageBank.setPixelBudget(0);
            // The loadSingle and loadSheet calls up to releaseBuffer read from the /menu resource
            // opened here, in index order 0 to 5.
            PngCanvas.loadResource("/menu");
            CarRacingGame.menuBackdrop = ImageBank.loadSingle(0, 0);
            CarRacingGame.buttonSprite = ImageBank.loadSheet(1, 2, 1, 0);
            ImageBank.loadSheet(2, 2, 1, 0);
            ImageBank.loadSheet(3, 2, 1, 0);
            CarRacingGame.loadingSprite = ImageBank.loadSheet(4, 1, 2, 0);
            CarRacingGame.titleSprite = ImageBank.loadSingle(5, 0);
            PngCanvas.releaseBuffer();
        }
        if (CarRacingGame.offscreenImage != null) {
            return;
        }
        ImageBank.setPixelBudget(0);
        // drawLogoScreen waits for this image to exist before it moves on to the main menu, and
        // layoutRace takes the ranking row sizes from its height.
        CarRacingGame.offscreenImage=Image.createImage(180,160);
        CarRacingGame.offscreenImage.getWidth();
        CarRacingGame.offscreenImage.getHeight();
        ImageBank.resetPixelBudget();
    }

    /**
     * Default bindings in valueTable[11] to [15]. mapControls turns [12] into control bit 1, [13]
     * into 2, [11] into 4, [15] into 8 and [14] into 0x10. Key recording on screen 52 overwrites
     * the same five entries in order from [11].
     */
    private static void initDefaultKeys() {
        Sprite.valueTable[11] = 20;
        Sprite.valueTable[15] = 8;
        Sprite.valueTable[12] = 1;
        Sprite.valueTable[13] = 2;
        Sprite.valueTable[14] = 262144;
    }

    /**
     * Falls back to the default key bindings only when no record can be read. usingDefaults is
     * later passed to Sprite.loadSprites.
     */
    private static void loadSettings() {
        // When the record exists, readInts fills all of valueTable; entries beyond the stored
        // bytes read as 0.
        if (!CarRacingGame.readInts("fastest1_120", Sprite.valueTable)) {
            CarRacingGame.usingDefaults = true;
            initDefaultKeys();
        }
    }

    /**
     * Writes the whole valueTable as one record, so bindings, slot points, the race count in [9]
     * and the team choices at [40] onward are saved together.
     */
    private static void saveSettings() {
            CarRacingGame.writeInts("fastest1_120", Sprite.valueTable);
    }

    /**
     * The lookup tables come first because angleOf reads angleTable, and the settings must be in
     * valueTable before any screen reads a binding. With screenId still -1, requestScreen(80)
     * enters the first splash at once.
     */
    public static final void startUp() {
        loadLookupTables();
        loadSettings();
        requestScreen(80);
    }

    /**
     * Fills the whole 176x208 screen white. The clip is reset first because a smaller clip set
     * earlier would limit the fill; fillBlack does the same in black.
     */
    private static void fillWhite(final Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void fillBlack(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Ranks the season before the results screen: playerRank is the player's place among all
     * drivers, and teamRank is the player's team's place among the teams.
     */
    private static void setupResults() {
        loadMenuAssets();
        CarRacingGame.currentItems = null;
        playerRank = findPlayerRank();
        teamRank = findTeamRank();
        Sprite.valueTable[9] = 100;
    }

    /**
     * Shows the player's place and the team's place with a suffix string from altNameTable 19 to
     * 22, chosen by the place modulo 10. Place 1 uses entry 19, 12 uses 20, 23 uses 21, and 4 or
     * 10 use 22. Any key returns to the main menu.
     */
    private static void drawResults(final Graphics graphics) {
        fillWhite(graphics);
        final int tweenValue = getTweenValue(0);
        TextLayout.drawText(graphics, Sprite.altNameTable[18], tweenValue + 88, 20);
        switch ((CarRacingGame.playerRank + 1) % 10) {
            case 1: {
                TextLayout.setText(Sprite.altNameTable[19]);
                break;
            }
            case 2: {
                TextLayout.setText(Sprite.altNameTable[20]);
                break;
            }
            case 3: {
                TextLayout.setText(Sprite.altNameTable[21]);
                break;
            }
            default: {
                TextLayout.setText(Sprite.altNameTable[22]);
                break;
            }
        }
        int numberX = tweenValue + 52;
        // The suffix is copied out of the shared text buffer before setText reuses that buffer for
        // the number.
        final String suffix = TextLayout.textBuffer.toString();
        TextLayout.setText("").append(CarRacingGame.playerRank + 1);
        TextLayout.drawBuffer(graphics, numberX, 114);
        // drawText draws 6 px above its y, so 120 puts the suffix on the number's row.
        TextLayout.drawText(graphics, suffix, numberX + (CarRacingGame.scoreFont.measureBuffer() + 3), 120);
        TextLayout.drawBuffer(graphics, 88, 149);
        // The team line builds number and suffix in one buffer and draws it once, while the player
        // line draws them as two separate texts.
        TextLayout.setText("").append(CarRacingGame.teamRank + 1);
        switch ((CarRacingGame.teamRank + 1) % 10) {
            case 1: {
                TextLayout.appendText(Sprite.altNameTable[19]);
                break;
            }
            case 2: {
                TextLayout.appendText(Sprite.altNameTable[20]);
                break;
            }
            case 3: {
                TextLayout.appendText(Sprite.altNameTable[21]);
                break;
            }
            default: {
                TextLayout.appendText(Sprite.altNameTable[22]);
                break;
            }
        }
        TextLayout.drawBuffer(graphics, 88, 166);
        if (CarRacingGame.keyState != 0) {
            requestScreen(0);
            CarRacingGame.keyState = 0;
        }
    }

    /**
     * Runs on entering screen 77, before drawRanking scrolls the list. It gives unfinished cars
     * the places after the finishers, adds season points, sizes the rows and fills in missing lap
     * times.
     */
    private static void layoutRace() {
        loadMenuAssets();
        CarRacingGame.currentItems = null;
        CarRacingGame.scrollY = 208;
        // Unfinished cars take the next places in cars order; with 3 finishers, unfinished cars at
        // cars[1] and cars[4] get places 3 and 4.
        int finishCount = RaceScene.finishCount;
        for (int i = 0; i < RaceScene.carCount; ++i) {
            final Car car;
            if ((car = RaceScene.cars[i]).finishPlace < 0) {
                car.finishPlace = finishCount++;
            }
        }
        // Points, the race count in valueTable[9] and the summed best lap in [55] change only when
        // gameMode is 1 and gameState is 0.
        if (CarRacingGame.gameMode == 1 && RaceScene.gameState == 0) {
            for (int j = 0; j < RaceScene.carCount; ++j) {
                final Car car = RaceScene.cars[j];
                // Points are chosen by the car's finishPlace; places past the table's end get its
                // last entry, 0. They accumulate per driver slot in valueTable[20 + gridSlot].
                Sprite.valueTable[20 + car.gridSlot]+=(placementPoints[Math.min(car.finishPlace, CarRacingGame.placementPoints.length - 1)]);
            }
            
        	Sprite.valueTable[9]++;
        	Sprite.valueTable[55]+=(RaceScene.player.bestLapTime);
        }
        // With the 160 px tall offscreen image, rowHeight is 40, rowSpacing 53 and visibleRows 208
        // / 53 + 2 = 5.
        rowHeight = offscreenImage.getHeight() / 4;
        rowSpacing = offscreenImage.getHeight() / 3;
        visibleRows = 208 / rowSpacing + 2;
        // Cars out of fuel show 0. A car with no time gets one behind the player's that grows with
        // its index: the car at index 3 gets the player's time plus 1500 to 1999.
        for (int k = 0; k < RaceScene.carCount; ++k) {
            final Car car;
            if ((car = RaceScene.cars[k]).outOfFuel) {
                car.bestLapTime = 0;
            }
            else if (car.bestLapTime == 0) {
                car.bestLapTime = RaceScene.player.bestLapTime + 500 * k
                        + randomBelow(500);
            }
        }
    }
    
    static {
    	// Points for 0-based finish places: 10 for first down to 1 for eighth.
    	placementPoints=new byte[]{10,8,6,5,4,3,2,1,0};
    	CarRacingGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // -1 means no screen yet, which requestScreen handles by entering the requested screen
        // directly.
        CarRacingGame.screenId = -1;
        CarRacingGame.previousScreen = -1;
        CarRacingGame.requestedScreen = -1;
        CarRacingGame.currentData = null;
        CarRacingGame.selectedIndex = 0;
        tweenValues = new int[17];
        columnWidths = new int[8];
        CarRacingGame.usingDefaults = false;
        CarRacingGame.scoreText = new StringBuffer();
        CarRacingGame.summaryText = new StringBuffer();
        // teamOrder and rankOrder hold one entry per team, slotMap and sortedSlots two. Reading
        // vehicleTable here runs RaceScene's own static setup first.
        teamOrder = new int[RaceScene.vehicleTable.length];
        slotMap = new int[RaceScene.vehicleTable.length*2];
        rankOrder = new int[RaceScene.vehicleTable.length];
        sortedSlots = new int[RaceScene.vehicleTable.length*2];
        CarRacingGame.loadProgress = 0;
        CarRacingGame.pendingAction = 0;
        CarRacingGame.helpScrollBase = 0;
        CarRacingGame.helpScrollDelta = 0;
        CarRacingGame.helpScrollTemp = 0;
        CarRacingGame.helpScrollIndex = 0;
        CarRacingGame.helpTextLines=new String[]{"卡丁赛车","卡丁赛车无论是大","人还是小孩都是深","受喜爱的一种体育","活动，可爱的大头","娃娃赛车手，在你","游戏的同时也找到","你久违的孩提时代,","从梦幻城市、","法老之都、","夜歌森林到","塔字环梦。","释放你的梦想，展","开你的思维，开着","心爱的卡丁车仿佛","来了一次世界旅游.","还等什么加大油门","冲向远方梦一样的","地方！","你可以按以下按键","进行游戏操作：","4键或左键:方向左","6键或右键:方向右","8键或下键:刹车","2键或上键:加速","按左软键:","确定/选择","游戏中暂停游戏,","返回主菜单","按右软键:返回"                 
        };
        CarRacingGame.aboutScrollBase = 0;
        CarRacingGame.aboutScrollDelta = 0;
        CarRacingGame.aboutScrollTemp = 0;
        CarRacingGame.aboutScrollIndex = 0;
        CarRacingGame.aboutLines = new String[] { "游戏名称：", "卡丁赛车", "版本号：", "Version 1.0.0", "应用大小：159K", "内容提供商：", "示例工作室", "发行商：", "示例发行商", "渠道商：", "示例发行商", "客服Mail：", "support@mail.example", "", "" };
        CarRacingGame.rankHeader = "\u6392\u540d";
        CarRacingGame.scoreHeader = "\u5206\u6570";
        CarRacingGame.introOffset = 0;
        CarRacingGame.introSlide = 0;
        CarRacingGame.menuY = 208;
        CarRacingGame.menuSelection = 0;
        CarRacingGame.random = new Random();
        // Scrambles the time the same way java.util.Random's constructor treats a seed: XOR with
        // its multiplier, then keep 48 bits.
        CarRacingGame.randomSeed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
        CarRacingGame.carPage = 1;
        CarRacingGame.trackPage = 1;
        CarRacingGame.currentPageId = 0;
        CarRacingGame.colorPage = 1;
        CarRacingGame.startPage = 1;
        CarRacingGame.confirmPage = 1;
        // Option defaults: first row selected, sound on, 2 laps, weather value 60.
        CarRacingGame.optionSelection = 7;
        CarRacingGame.soundSetting = 1;
        CarRacingGame.lapSetting = 2;
        CarRacingGame.weatherType = 60;
        CarRacingGame.optionRow = 50;
        CarRacingGame.soundOn = true;
        CarRacingGame.drawDetails = false;
        CarRacingGame.helpFromPause = 0;
        CarRacingGame.pauseMenuLabels = new String[3];
        CarRacingGame.pauseMenuLabels[0] = "\u7ee7\u7eed\u6e38\u620f";
        CarRacingGame.pauseMenuLabels[1] = "\u5e2e  \u52a9";
        CarRacingGame.pauseMenuLabels[2] = "\u9000\u51fa\u6e38\u620f";
        CarRacingGame.pauseSelection = 0;
    }

    /**
     * Scrolls the race results upward over backdropImage. firstRow skips rows already above the
     * top: scrollY -120 with 53 px spacing gives firstRow 2 and rowY -14. Each visible place is
     * matched by a linear search to the car with that finishPlace.
     */
    private static void drawRanking(Graphics graphics) {
        drawDetails = true;
        int firstRow = Math.max(0, -scrollY / rowSpacing);
        int rowY = scrollY + firstRow * rowSpacing;
        int rowsShown = Math.min(RaceScene.carCount - firstRow, visibleRows);
        fillWhite(graphics);
        graphics.drawImage(backdropImage, 0, 0, 20);
        for (int place = firstRow; place < firstRow + rowsShown; place++, rowY += rowSpacing) {
            Car car = null;
            for (int i = 0; i < RaceScene.carCount; i++) {
                if (RaceScene.cars[i].finishPlace == place) {
                    car = RaceScene.cars[i];
                    break;
                }
            }
            if (car != null) {
                if (car == RaceScene.player) {
                    graphics.setColor(64, 64, 255);
                    graphics.fillRect(0, rowY + 12, 176, rowHeight - 2);
                }
                if (drawDetails) {
                    TextLayout.setText("").append(place + 1);
                    TextLayout.drawBuffer(graphics, 9, rowY + 22);
                    TextLayout.setText("");
                    RaceScene.formatLapTime(titleFont, null, car.bestLapTime);
                    graphics.setFont(TextLayout.font);
                    graphics.setColor(255);
                    graphics.drawString("time:", 20, rowY + 22, 20);
                    TextLayout.drawBuffer(graphics, 112, rowY + 22);
                    // The time is appended again on every frame its row is drawn, so scoreText
                    // keeps growing while this screen shows.
                    scoreText.append(TextLayout.textBuffer.toString());
                }
            }
        }
        // Bit 4 pushes the list down, capped at its start of 208; bit 0x10 scrolls it up by
        // frameDuration / 2 px. Otherwise it drifts up by frameDuration / 32 px, which is 1 px on
        // a 32 ms frame.
        if ((keyState & 4) != 0) {
            scrollY = Math.min(208, scrollY + (PngCanvas.frameDuration >> 1));
        } else if ((keyState & 0x10) != 0) {
            scrollY = scrollY - (PngCanvas.frameDuration >> 1);
        } else {
            scrollY = scrollY - (PngCanvas.frameDuration >> 5);
        }
        // The screen ends when rowsShown is 0 because every row has scrolled off the top, or when
        // a 0x600000 key is held, but only while no transition is running.
        if (!isTransitioning() && (rowsShown == 0 || (keyState & 0x600000) != 0)) {
            // summaryText gets the player's best time; its first 9 characters are then searched
            // for in the first 30 characters of scoreText.
            summaryText = RaceScene.formatLapTimeBuffered(titleFont, null, RaceScene.player.bestLapTime);
            summaryString = scoreText.toString().substring(0, 30);
            keyState = 0;
            // a best time outside the stored list leads to the game-over screen
            requestScreen(summaryString.indexOf(summaryText.toString().substring(0, 9)) == -1 ? 1001 : 59);
        }
    }

    /**
     * Loads /gameover.png on first use and draws it at the top-left; a 0x600000 key returns to the
     * main menu.
     */
    private static void drawGameOver(Graphics graphics) {
        try {
            if (gameOverImage == null) {
                gameOverImage = Image.createImage("/gameover.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        graphics.drawImage(gameOverImage, 0, 0, 20);
        if ((keyState & 0x600000) != 0) {
            requestScreen(0);
            clearKeys();
        }
    }

    /**
     * Loads the first splash image and gives it 1500 ms. pendingAction is cleared so no earlier
     * queued work runs during the splash.
     */
    private static void initFirstSplash() {
        splashSprite = ImageBank.loadFromResource("/first.png");
        splashTimer = 1500;
        pendingAction = 0;
    }

    /**
     * Counts the splash down by frame time and, once the timer is below 0, releases the image and
     * asks for the logo screen 81. Screen 80 is one that requestScreen enters directly, without a
     * transition.
     */
    private static void drawFirstSplash(Graphics graphics) {
        fillWhite(graphics);
        if (splashSprite == null) {
            return;
        }
        splashSprite.drawCentered(graphics);
        splashTimer -= PngCanvas.frameDuration;
        if (splashTimer < 0) {
            splashSprite.release();
            splashSprite = null;
            requestScreen(81);
        }
    }

    /**
     * Draws straight onto PngCanvas.graphics rather than onto a passed Graphics.
     */
    public static void drawSpeedometer() {
        // Loaded on first use; the image is drawn at 110, 178 on every call.
        if (speedImage == null) {
            try {
                speedImage = Image.createImage("/speed.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PngCanvas.graphics.drawImage(speedImage, 110, 178, 20);
    }

    /**
     * The two clock reads come back to back, so splashTimer ends up close to 2000 ms and never
     * below 1. slideInPanels with no items uses a count of 6.
     */
    private static void initLogoScreen() {
        int startTime = (int) System.currentTimeMillis();
        splashTimer = Math.max(1, 2000 - (int) System.currentTimeMillis() + startTime);
        currentItems = null;
        slideInPanels();
    }

    /**
     * Shows the small logo while game assets load. When splashTimer runs out it queues
     * pendingAction 1. Once loadGameAssets has created offscreenImage and no transition runs, it
     * asks for the main menu, which from screen 81 starts the column wipe.
     */
    private static void drawLogoScreen(Graphics graphics) {
        try {
            if (smallLogo == null) {
                smallLogo = Image.createImage("/smalllogo.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.drawImage(smallLogo, 25, 50, 20);
        if (offscreenImage != null && transitionState == 0) {
            requestScreen(0);
            return;
        }
        if (transitionState != 0) {
            for (int i = 0; i < 6; i++) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            }
        } else {
            graphics.setClip(0, 0, 176, 208);
        }
        // With 50 ms frames, a 2000 ms timer expires on the 40th frame. Setting it to 0 makes the
        // queueing happen only once.
        if (splashTimer > 0) {
            splashTimer -= PngCanvas.frameDuration;
            if (splashTimer <= 0) {
                splashTimer = 0;
                pendingAction = 1;
            }
        }
    }

    /**
     * Runs from processPendingAction. beginProgress sets the state that paintScreen checks through
     * progressActive, and drawLoading normally ends it when its bar is full; only on screen 70 is
     * endProgress called here directly.
     */
    private static void loadGameAssets() {
        ImageBank.setPixelBudget(0);
        ImageBank.beginProgress(35);
        ImageBank.collectGarbage();
        MusicPlayer.loadTrack();
        // Each TextLayout pairs a width table with its glyph string and a third argument, and
        // setBank gives it the glyph bank loaded from a PNG.
        titleFont = new TextLayout(titleFontWidths, "ABC?EFGHI?KLMNO?QRS?U?WXYZ0123456789/.", -1);
        menuFont = new TextLayout(menuFontWidths, "ABC?EFG?I?KLMNO?QRS?U?WXYZ0123456789.,:;!?()<>/*-&\\_'\"", 0);
        ImageBank menuGlyphs = ImageBank.loadFromResource("/menu1.png");
        menuFont.setBank(menuGlyphs);
        ImageBank hudGlyphs = ImageBank.loadFromResource("/hud1.png");
        hudFont = new TextLayout(hudFontWidths, "0123456789:", -2);
        ImageBank titleGlyphs = ImageBank.loadFromResource("/menu2.png");
        titleFont.setBank(titleGlyphs);
        hudFont.setBank(hudGlyphs);
        scoreFont = new TextLayout(scoreFontWidths, "0123456789", -1);
        ImageBank scoreGlyphs = ImageBank.loadFromResource("/hud2.png");
        scoreFont.setBank(scoreGlyphs);
        // Strings load before the item sets, and loadMenuAssets runs last, so offscreenImage
        // exists once this returns and drawLogoScreen can move on.
        Sprite.loadStrings("/text");
        itemSets = Sprite.loadSprites("/menus", usingDefaults);
        loadMenuAssets();
        if (screenId == 70) {
            ImageBank.endProgress();
        }
    }

    /**
     * Team t owns slots 2t and 2t + 1, so team 3 scores valueTable[26] + valueTable[27].
     */
    private static int teamScore(int team) {
        int slot = team * 2;
        return Sprite.valueTable[20 + slot] + Sprite.valueTable[20 + slot + 1];
    }

    /**
     * Fills sortedSlots with the two slots of each team in teamOrder, sorts them by points,
     * highest first, with an exchange sort, and returns the 0-based index of the player's slot
     * valueTable[51], or -1. Only the first slotCount entries take part.
     */
    private static int findPlayerRank() {
        for (int i = 0; i < slotCount; i++) {
            // Slot i belongs to team teamOrder[i / 2]; e.g. teamOrder[1] = 3 gives slots 6 and 7
            // at i = 2 and 3.
            int base = teamOrder[i / 2] * 2;
            sortedSlots[i] = base + (i & 1);
        }
        // sort slots by score, highest first
        for (int i = 0; i < slotCount - 1; i++) {
            for (int j = i + 1; j < slotCount; j++) {
                int first = sortedSlots[i];
                int second = sortedSlots[j];
                if (Sprite.valueTable[20 + first] < Sprite.valueTable[20 + second]) {
                    sortedSlots[i] = second;
                    sortedSlots[j] = first;
                }
            }
        }
        for (int i = slotCount - 1; i >= 0; i--) {
            if (sortedSlots[i] == Sprite.valueTable[51]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ranks the first slotCount / 2 teams by combined points and returns the 0-based rank of
     * teamOrder[0], which pickOpponents fills with the player's team. Returns -1 if it is absent.
     */
    private static int findTeamRank() {
        // Every team is copied, but only the first slotCount / 2 are sorted and searched.
        for (int i = 0; i < teamOrder.length; i++) {
            rankOrder[i] = teamOrder[i];
        }
        // sort teams by combined score, highest first
        for (int i = 0; i < slotCount / 2 - 1; i++) {
            for (int j = i + 1; j < slotCount / 2; j++) {
                int first = rankOrder[i];
                int second = rankOrder[j];
                if (teamScore(first) < teamScore(second)) {
                    rankOrder[i] = second;
                    rankOrder[j] = first;
                }
            }
        }
        for (int i = slotCount / 2 - 1; i >= 0; i--) {
            if (rankOrder[i] == teamOrder[0]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Letterboxes a centred bank. Each bar is (208 - height) >> 1, since the shift applies after
     * the subtraction, plus 1 px against rounding: a 160 px tall image gives 25 px bars at top and
     * bottom. A null or freed bank paints the whole screen black.
     */
    private static void drawCentered(Graphics graphics, ImageBank bank) {
        if (bank != null && !bank.isFree()) {
            int barHeight;
            if ((barHeight = 208 - bank.getImageHeight() >> 1) > 0) {
                barHeight++;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, barHeight);
                graphics.fillRect(0, 208 - barHeight, 176, barHeight);
            }
            int barWidth;
            if ((barWidth = 176 - bank.getImageWidth() >> 1) > 0) {
                barWidth++;
                graphics.setColor(0);
                graphics.fillRect(0, 0, barWidth, 208);
                graphics.fillRect(176 - barWidth, 0, barWidth, 208);
            }
            bank.drawCentered(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    private static void drawMenuBackdrop(Graphics graphics) {
        if (menuBackdrop != null) {
            menuBackdrop.getImageHeight();
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawOverlay(Graphics graphics) {
        drawCentered(graphics, overlaySprite);
    }

    /**
     * Sets Sprite.offsetX before drawing: 0 at rest, and item i's tween offset during a
     * transition. The selected item is drawn with frame 1 and the others with frame 0.
     */
    private static void drawMenuItems(Graphics graphics) {
        if (currentItems == null) {
            return;
        }
        if (transitionState == 0) {
            Sprite.offsetX = 0;
        }
        if (currentItems == null) {
            return;
        }
        for (int i = 0; i < currentItems.length; i++) {
            if (transitionState != 0) {
                Sprite.offsetX = getTweenValue(i);
            }
            currentItems[i].draw(graphics, i == selectedIndex ? 1 : 0);
        }
    }

    /**
     * Draws one frame of the loading screen and counts loadProgress. When the count equals the bar
     * frame's width, endProgress ends loading mode and the counter resets. On screen 70 only the
     * logo and label are drawn; on screen 81 the bar is blue up to loadProgress and yellow after
     * it; on any other screen nothing is drawn or counted.
     */
    private static void drawLoading(Graphics graphics) {
        if (screenId == 70) {
            ImageBank bar = loadingSprite;
            // While a race loads, the stored lap-time texts are emptied on each frame, before the
            // bar check.
            scoreText.delete(0, scoreText.length());
            summaryText.delete(0, summaryText.length());
            summaryString = "";
            if (bar == null || bar.isFree() || graphics == null) {
                return;
            }
            try {
                if (logoImage == null) {
                    logoImage = Image.createImage("/logo.png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String label = "\u52a0\u8f7d\u6e38\u620f\u4e2d";
            int barWidth = bar.frameWidth(0);
            int barHeight = bar.frameHeight(0);
            int barY = 208 - barHeight - 3;
            graphics.drawImage(logoImage, 39, 50, 20);
            TextLayout.drawText(graphics, label, 88, barY - 2 - 4);
            loadProgress++;
            if (loadProgress != barWidth) {
                return;
            }
        } else {
            ImageBank bar;
            if (screenId != 81 || (bar = loadingSprite) == null || bar.isFree() || graphics == null) {
                return;
            }
            String label = "\u6b63\u5728\u52a0\u8f7d\u6e38\u620f";
            int barWidth = bar.frameWidth(0);
            int barHeight = bar.frameHeight(0);
            int barX = (176 - barWidth) / 2;
            int barY = 208 - barHeight - 3;
            // Each part is clipped so the blue fill, drawn 5 px wider, cannot cover the yellow
            // part. A 100 px bar at progress 40 shows 40 px of blue and 60 px of yellow.
            graphics.setClip(barX, barY - 90, loadProgress, barHeight);
            graphics.setColor(0, 0, 255);
            graphics.fillRect(barX, barY - 90, loadProgress + 5, barHeight + 2);
            graphics.setClip(barX + loadProgress, barY - 90, barWidth - loadProgress, barHeight);
            graphics.setColor(255, 255, 0);
            graphics.fillRect(barX + loadProgress, barY - 90, barWidth - loadProgress, barHeight);
            graphics.setClip(0, 0, 176, 208);
            TextLayout.drawText(graphics, label, 88, barY - 60);
            loadProgress++;
            if (loadProgress != barWidth) {
                return;
            }
        }
        ImageBank.endProgress();
        loadProgress = 0;
    }

    /**
     * Runs the queued action and then clears pendingAction, so each queued action runs once; with
     * nothing queued it returns straight away.
     */
    public static final void processPendingAction() {
        switch (pendingAction) {
            case 0:
                return;
            case 1:
                loadGameAssets();
                break;
            case 2:
                RaceScene.buildRace();
                break;
            case 5:
                // Track pages 1..4 add 0..3 to the stored track. Any other page keeps the previous
                // trackId, which is then loaded again.
                if (trackPage == 2) {
                    RaceScene.trackId = Sprite.valueTable[6] + 1;
                }
                if (trackPage == 1) {
                    RaceScene.trackId = Sprite.valueTable[6];
                }
                if (trackPage == 3) {
                    RaceScene.trackId = Sprite.valueTable[6] + 2;
                }
                if (trackPage == 4) {
                    RaceScene.trackId = Sprite.valueTable[6] + 3;
                }
                RaceScene.loadTrack(RaceScene.trackId);
                RaceScene.buildTrackData();
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    /**
     * Race logic runs only while screen 70 is current; the menus change only inside paintScreen.
     */
    public static final void updateGame() {
        if (screenId == 70) {
            RaceScene.update();
        }
    }

    /**
     * One frame: input first, then either the loading screen alone or the transition step followed
     * by the screen's draw. Menu items are drawn on top for every screen except 51, 52, 70 and 77,
     * and the column wipe is drawn last so it covers everything.
     */
    public static final void paintScreen(Graphics graphics) {
        handleInput();
        if (ImageBank.progressActive) {
            drawLoading(graphics);
            return;
        }
        // Transition steps use the measured frame time, so their speed follows real time rather
        // than the number of frames.
        updateTransition(PngCanvas.frameDuration);
        switch (screenId) {
            case 0:
                helpFromPause = 0;
                drawMainMenu(graphics);
                break;
            case 1:
                drawCharacterSelect(graphics);
                break;
            case 2:
                drawMenuBackdrop(graphics);
                break;
            case 3:
                drawOverlay(graphics);
                break;
            case 4:
                drawOverlay(graphics);
                // Opponents are drawn again on every frame of screen 4 and stored at
                // valueTable[40] onward; screen 6 rebuilds teamOrder and slotMap from them. The
                // player's team is read from valueTable[40] and written back there as
                // teamOrder[0].
                pickOpponents(Sprite.valueTable[40]);
                for (int i = 0; i < slotCount / 2; i++) {
                    Sprite.valueTable[40 + i] = teamOrder[i];
                }
                break;
            case 5:
                drawOverlay(graphics);
                break;
            case 6: {
                drawMenuBackdrop(graphics);
                int offset = transitionState == 0 ? 0 : getTweenValue(0);
                int slot = Sprite.valueTable[51];
                // The car shown belongs to the team of the player's slot, slot / 2: slot 7 uses
                // carSprites[3].
                playerCarSprite = RaceScene.carSprites[slot / 2];
                if (playerCarSprite != null) {
                    playerCarSprite.drawFrameAt(graphics, 0, offset + 132, 41);
                }
                break;
            }
            case 7:
                drawOverlay(graphics);
                break;
            case 8: {
                // Screen 8 resets slotCount to two slots per team and, through isTrackLoaded,
                // queues a track load whenever the loaded track does not match.
                slotCount = RaceScene.vehicleTable.length * 2;
                selectedTeam = Sprite.valueTable[5];
                isTrackLoaded();
                drawColorSelect(graphics);
                break;
            }
            case 9:
                RaceScene.animFrame = 0;
                drawStartScreen(graphics);
                break;
            case 10:
                MusicPlayer.stop(0);
                drawPauseMenu(graphics);
                break;
            case 12:
            case 13:
                drawOverlay(graphics);
                drawStandings(graphics, screenId - 12);
                break;
            case 14:
                drawOverlay(graphics);
                break;
            case 15:
                drawOverlay(graphics);
                drawTrackSelect(graphics);
                break;
            case 22:
                drawMenuBackdrop(graphics);
                break;
            case 51:
                // Screen 51 saves the settings and stops the main loop through PngCanvas.running.
                saveSettings();
                PngCanvas.running = false;
                break;
            case 52:
                drawOverlay(graphics);
                // Key recording ends after five keys: the settings are saved, screenId goes back
                // to the screen that opened recording, and enterScreen(3) is entered from there.
                if (recordCount == 5) {
                    saveSettings();
                    screenId = previousScreen;
                    enterScreen(3);
                }
                break;
            case 64:
                drawOverlay(graphics);
                break;
            case 65:
                drawOverlay(graphics);
                break;
            case 66:
                drawHelp(graphics);
                break;
            case 67:
                drawAbout(graphics);
                break;
            case 68:
                drawOptions(graphics);
                break;
            case 69:
                drawRecords(graphics);
                break;
            case 70:
                RaceScene.render(graphics);
                pauseSelection = 0;
                break;
            case 72:
                drawCharacterPage2(graphics);
                break;
            case 77:
                RaceScene.playRaceMusic = false;
                MusicPlayer.stop(0);
                drawRanking(graphics);
                break;
            case 78:
                drawResults(graphics);
                break;
            case 80:
                drawFirstSplash(graphics);
                break;
            case 81:
                drawLogoScreen(graphics);
                break;
            case 90:
                drawSecondSplash(graphics);
                break;
            case 101:
                drawCharacterPage2(graphics);
                break;
            case 102:
                drawTrackPage2(graphics);
                break;
            case 103:
                drawTrackPage3(graphics);
                break;
            case 104:
                drawTrackPage4(graphics);
                break;
            case 105:
                drawColorPage2(graphics);
                break;
            case 106:
                drawColorPage3(graphics);
                break;
            case 107:
                drawColorPage4(graphics);
                break;
            case 165:
                drawConfirmScreen(graphics);
                break;
            case 1001:
                drawGameOver(graphics);
                break;
            default:
                break;
        }
        switch (screenId) {
            case 51:
            case 52:
            case 70:
            case 77:
                break;
            default:
                drawMenuItems(graphics);
                break;
        }
        drawColumns(graphics);
    }

    /**
     * Keeps no reference to the MIDlet; all game state lives in static fields.
     */
    public CarRacingGame(MIDlet midlet) {}

    /**
     * Loads the images that help and about share; drawAbout does not load them itself. Bit 2 opens
     * about. The back key returns to the pause menu when help was opened from it (helpFromPause
     * 1), and to the main menu otherwise.
     */
    private static void drawHelp(Graphics graphics) {
        try {
            if (backdropImage == null) {
                backdropImage = Image.createImage("/backphoto.png");
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/panel.png");
            }
            if (helpImage == null) {
                helpImage = Image.createImage("/help1.png");
            }
            if (aboutIcon == null) {
                aboutIcon = Image.createImage("/abouticon.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        // Each setClip and drawImage pair shows one cropped part of an image in the panel's title
        // area.
        graphics.setClip(8, 8, 38, 32);
        graphics.drawImage(helpImage, 8, 8, 20);
        graphics.setClip(30, 8, 38, 32);
        graphics.drawImage(aboutIcon, 8, 8, 20);
        if ((keyState & 2) != 0) {
            requestScreen(67);
            clearKeys();
        }
        if ((keyState & 0x400000) != 0) {
            if (helpFromPause == 1) {
                requestScreen(10);
                helpFromPause = 0;
            } else {
                requestScreen(0);
            }
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 220);
        scrollHelp(graphics);
    }

    /**
     * The index change is drawn and clamped on the next frame.
     */
    private static void scrollHelp(Graphics graphics) {
        // Bit 4 moves the window up one line and bit 8 down one; any other key is left in
        // keyState.
        if (helpScrollBase == 0) {
            helpScrollBase = helpScrollDelta;
        }
        helpScrollDelta = 0;
        helpScrollTemp = 0;
        drawHelpText(graphics);
        if ((keyState & 4) != 0) {
            helpScrollIndex = helpScrollIndex - 1;
        } else {
            if ((keyState & 8) == 0) {
                return;
            }
            helpScrollIndex = helpScrollIndex + 1;
        }
        clearKeys();
    }

    /**
     * Shows nine lines from helpScrollIndex. The index is clamped so the window stays inside the
     * text: with the 30 help lines it stops at 21, and with fewer than 9 lines it becomes negative
     * and is raised to 0. Lines start at y 53, 15 px apart, centred on x 88 by anchor 17, which is
     * HCENTER | TOP.
     */
    private static void drawHelpText(Graphics graphics) {
        graphics.setColor(0, 0, 255);
        graphics.setFont(font);
        if (helpScrollIndex + 9 > helpTextLines.length) {
            helpScrollIndex = helpTextLines.length - 9;
        }
        if (helpScrollIndex < 0) {
            helpScrollIndex = 0;
        }
        for (int i = 0; i < 9; i++) {
            if (helpScrollIndex + i > helpTextLines.length - 1) {
                return;
            }
            graphics.drawString(helpTextLines[helpScrollIndex + i], 88, 23 + i * 15 + 30, 17);
        }
    }

    /**
     * Bit 1 goes back to help, mirroring bit 2 on the help screen.
     */
    private static void drawAbout(Graphics graphics) {
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 55, 32);
        graphics.drawImage(helpImage, -25, 8, 20);
        graphics.setClip(38, 8, 30, 32);
        graphics.drawImage(aboutIcon, 38, 8, 20);
        graphics.setClip(0, 0, 176, 220);
        if ((keyState & 1) != 0) {
            requestScreen(66);
            clearKeys();
        }
        if ((keyState & 0x400000) != 0) {
            requestScreen(helpFromPause == 1 ? 10 : 0);
            clearKeys();
        }
        scrollAbout(graphics);
    }

    /**
     * Bit 4 moves the window up one line and bit 8 down one; drawAboutText clamps the index on the
     * next frame.
     */
    private static void scrollAbout(Graphics graphics) {
        if (aboutScrollBase == 0) {
            aboutScrollBase = aboutScrollDelta;
        }
        aboutScrollDelta = 0;
        aboutScrollTemp = 0;
        drawAboutText(graphics);
        if ((keyState & 4) != 0) {
            aboutScrollIndex = aboutScrollIndex - 1;
        } else {
            if ((keyState & 8) == 0) {
                return;
            }
            aboutScrollIndex = aboutScrollIndex + 1;
        }
        clearKeys();
    }

    /**
     * Same nine-line window as the help text; the 15 about lines let the index reach 6.
     */
    private static void drawAboutText(Graphics graphics) {
        graphics.setColor(0, 0, 255);
        graphics.setFont(font);
        if (aboutScrollIndex + 9 > aboutLines.length) {
            aboutScrollIndex = aboutLines.length - 9;
        }
        if (aboutScrollIndex < 0) {
            aboutScrollIndex = 0;
        }
        for (int i = 0; i < 9; i++) {
            if (aboutScrollIndex + i > aboutLines.length - 1) {
                return;
            }
            graphics.drawString(aboutLines[aboutScrollIndex + i], 88, 23 + i * 15 + 30, 17);
        }
    }

    /**
     * Queues a track load only when nothing else is pending and the loaded track differs from the
     * stored one plus the track page's offset, as processPendingAction loads it. Returns false when
     * it queued a load.
     */
    private static boolean isTrackLoaded() {
        if (pendingAction == 0 && Sprite.valueTable[6] + trackPage - 1 != RaceScene.trackId) {
            pendingAction = 5;
            return false;
        }
        return true;
    }

    /**
     * Fills teamOrder with the player's team first, then slotCount / 2 - 1 distinct random other
     * teams. slotMap gets each team's two adjacent slots, with the player's own two taken from
     * valueTable[51] and [52]. The bit mask limits teams to 32, and the draw loop only ends while
     * enough unused teams remain.
     */
    private static void pickOpponents(int playerTeam) {
        teamOrder[0] = (byte) playerTeam;
        slotMap[0] = Sprite.valueTable[51];
        slotMap[1] = Sprite.valueTable[52];
        int used = 1 << playerTeam;
        for (int i = 1; i < slotCount / 2; i++) {
            int team;
            do {
                team = randomBelow(RaceScene.vehicleTable.length);
            } while ((used & 1 << team) != 0);
            teamOrder[i] = team;
            slotMap[2 * i + 0] = team * 2 + 0;
            slotMap[2 * i + 1] = team * 2 + 1;
            used |= 1 << team;
        }
    }

    /**
     * Page 0 shows ranks 1..10 and page 1 ranks 11..20 from sortedSlots, which findPlayerRank
     * fills on entering screens 12 and 13. Rows are 13 px apart from y 31, and the player's row is
     * highlighted.
     */
    private static void drawStandings(Graphics graphics, int page) {
        int offset = getTweenValue(0);
        String nameHeader = "\u8d5b\u624b\u540d\u79f0";
        TextLayout.drawText(graphics, rankHeader, offset + 10 + 2, 10);
        TextLayout.drawText(graphics, nameHeader, offset + 39 + 20, 10);
        TextLayout.drawText(graphics, scoreHeader, offset + 158, 10);
        // Page 1 with 14 slots shows ranks 11 to 14; the entry at index i is labelled i + 1.
        int end = Math.min(10 * (page + 1), slotCount);
        int rowY = 31;
        for (int i = 10 * page; i < end; i++, rowY += 13) {
            int slot;
            if ((slot = sortedSlots[i]) == Sprite.valueTable[51]) {
                graphics.setColor(64, 64, 255);
                graphics.fillRect(offset, rowY, 176, 10);
            }
            TextLayout.setText("").append(i + 1);
            TextLayout.drawBuffer(graphics, offset + 10, rowY);
            int score = Sprite.valueTable[20 + slot];
            TextLayout.setText("").append(score);
            TextLayout.drawBuffer(graphics, offset + 158, rowY);
        }
    }

    /**
     * Reads record 1 of the named store. Any exception, such as a store that does not exist, gives
     * null, which readInts takes as no settings.
     */
    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites record 1 when the store opens and the set succeeds. If either step fails, it
     * opens the store with create set to true and adds the data as a new record. It returns false
     * only if that path fails too.
     */
    private static boolean writeRecord(String name, byte[] data) {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore(name, false);
                store.setRecord(1, data, 0, data.length);
            } catch (Exception e) {
                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // each value is stored as 3 little-endian bytes
    private static boolean readInts(String name, int[] values) {
        byte[] data;
        if ((data = readRecord(name)) != null) {
            // Values are unsigned 24-bit, 0 to 16777215: the bytes 00 00 04 read as 262144, the
            // default in valueTable[14]. Entries past the stored data become 0, so a record
            // shorter than the table still loads.
            for (int i = 0, pos = 0; i < values.length; i++, pos += 3) {
                int value = 0;
                if (pos + 3 <= data.length) {
                    value = (data[pos + 0] & 0xff) << 0 | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
                }
                values[i] = value;
            }
            return true;
        }
        return false;
    }

    /**
     * Only the low 24 bits of each value are kept, so -1 comes back from readInts as 16777215.
     */
    private static void writeInts(String name, int[] values) {
        byte[] data = new byte[values.length * 3];
        for (int pos = 0; pos < data.length; pos += 3) {
            int value = values[pos / 3];
            data[pos + 0] = (byte) (value & 0xff);
            data[pos + 1] = (byte) (value >> 8 & 0xff);
            data[pos + 2] = (byte) (value >> 16 & 0xff);
        }
        writeRecord(name, data);
    }

    /**
     * Index of the lowest set bit; a value of 0 also gives 0.
     */
    private static int lowestBit(int value) {
        for (int bit = 0; bit < 32; bit++) {
            if ((value & (1 << bit)) != 0) {
                return bit;
            }
        }
        return 0;
    }

    /**
     * Picks one key from a mask for binding. A set bit among bits 0 to 4 wins over bits 9 to 18,
     * and bits 5 to 8 and those above 18 are never picked. For 0x0206 the low group is 0x6, so the
     * result is 2.
     */
    private static int firstKey(int keys) {
        int low;
        if ((low = keys & 0x1f) != 0) {
            return 1 << lowestBit(low);
        }
        int high;
        if ((high = keys & 0x7fe00) != 0) {
            return 1 << lowestBit(high);
        }
        return 0;
    }

    /**
     * Turns raw keys into race control bits through the bindings in valueTable[11] to [15]. A raw
     * key that matches several bindings sets each of their control bits.
     */
    private static int mapControls(int keys) {
        int controls = 0;
        if ((keys & Sprite.valueTable[12]) != 0) {
            controls = 1;
        }
        if ((keys & Sprite.valueTable[13]) != 0) {
            controls |= 2;
        }
        if ((keys & Sprite.valueTable[11]) != 0) {
            controls |= 4;
        }
        if ((keys & Sprite.valueTable[15]) != 0) {
            controls |= 8;
        }
        if ((keys & Sprite.valueTable[14]) != 0) {
            controls |= 0x10;
        }
        // When valueTable[1] is 0, control bit 4 is always set. A nonzero RaceScene.countdown
        // blocks every control.
        int result = controls | (Sprite.valueTable[1] == 0 ? 4 : 0);
        return RaceScene.countdown == 0 ? result : 0;
    }

    /**
     * Checked in order: a season race past seasonLength leads to results 78, gameState 1 to 75, a
     * single race to track select 15 with the next track page (4 wraps to 1), a season race to
     * screen 6 after saving, mode 2 to 20, and anything else to the main menu.
     */
    private static int nextScreenAfterRace() {
        int next;
        if (Sprite.valueTable[9] > RaceScene.seasonLength && gameMode == 1) {
            next = 78;
        } else if (RaceScene.gameState == 1) {
            next = 75;
        } else if (gameMode == 0) {
            trackPage++;
            if (trackPage == 5) {
                trackPage = 1;
            }
            next = 15;
        } else if (gameMode == 1) {
            saveSettings();
            next = 6;
        } else {
            next = gameMode == 2 ? 20 : 0;
        }
        return next;
    }

    /**
     * Only screens 52 and 70 react here; the other screens read keyState in their draw code.
     */
    private static void handleInput() {
        if (transitionState != 0) {
            return;
        }
        switch (screenId) {
            case 52: {
                int key;
                // A key that is already recorded is dropped, so the five bindings stay distinct;
                // keyState is cleared either way.
                if ((key = firstKey(keyState)) != 0) {
                    keyState = 0;
                    for (int i = 0; i < recordCount; i++) {
                        if (Sprite.valueTable[11 + i] == key) {
                            return;
                        }
                    }
                    Sprite.valueTable[11 + recordCount] = key;
                    recordCount++;
                }
                return;
            }
            case 70:
                // The pause key leaves the race for screen 22 in mode 2 and for the pause menu 10
                // otherwise. keyState is cleared first, so mapControls then sees no keys.
                if ((keyState & 0x200000) != 0) {
                    keyState = 0;
                    requestScreen(gameMode == 2 ? 22 : 10);
                    clearKeys();
                }
                keyMask = mapControls(keyState);
                return;
            default:
                return;
        }
    }

    /**
     * Records the target and picks how to leave the current screen: the listed screens switch at
     * once; screens 9, 11, 59, 77, 78 and 81, and 70 after a race message, use the column wipe;
     * every other screen slides its panels out. A negative id is ignored.
     */
    public static final void requestScreen(int screen) {
        if (screen < 0) {
            return;
        }
        requestedScreen = screen;
        switch (screenId) {
            case -1:
            case 2:
            case 19:
            case 52:
            case 55:
            case 56:
            case 57:
            case 76:
            case 80:
                enterScreen(screen);
                return;
            case 9:
            case 11:
            case 59:
            case 77:
            case 78:
            case 81:
                openColumns();
                return;
            case 70:
                if (RaceScene.messageShown) {
                    openColumns();
                    return;
                }
                enterScreen(screen);
                return;
            default:
                slideOutPanels();
                return;
        }
    }

    /**
     * Switches to a screen and sets up its state. Some ids are redirected first (6 to 4 when no
     * race has been run, 59 to the post-race screen), 50 and 54 restore the previous screen, and
     * the race ids 71 to 75 place the cars and end on screen 70 with pendingAction 2 queued.
     */
    private static void enterScreen(int screen) {
        if (screen < 0) {
            return;
        }
        resetTransition();
        try {
            switch (screen) {
                case 6:
                    // A race count of 0 in valueTable[9] sends the request to screen 4, which
                    // clears points and sets the count to 1.
                    if (Sprite.valueTable[9] == 0) {
                        screen = 4;
                    }
                    break;
                case 50:
                case 54:
                    // Screens 50 and 54 never become current: they restore previousScreen and its
                    // items, with 50 saving first, and leave previousScreen itself unchanged.
                    if (screen == 50) {
                        saveSettings();
                    }
                    screenId = previousScreen;
                    currentItems = itemSets[screenId];
                    selectedIndex = 0;
                    return;
                // Key recording keeps previousScreen, so paintScreen can go back to it after five
                // keys.
                case 52:
                    screenId = screen;
                    recordCount = 0;
                    return;
                case 59:
                    screenId = nextScreenAfterRace();
                    screen = screenId;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // errors here are ignored; the screen switch below still runs
        }
        previousScreen = screenId;
        screenId = screen;
        selectedIndex = 0;
        Sprite[] items;
        // Only ids below 18 have item sets; screens 3, 10 and 22 skip loadMenuAssets.
        if (screenId < 18) {
            if (screenId != 3 && screenId != 10 && screenId != 22) {
                loadMenuAssets();
            }
            items = itemSets[screenId];
        } else {
            items = null;
        }
        currentItems = items;
        if (screenId == 10) {
            MusicPlayer.stop(0);
        }
        switch (screenId) {
            case 0:
                loadMainMenuImages();
                return;
            case 2:
                gameMode = 2;
                return;
            // All slot points are cleared, raceStage is reset, the race count is set to 1 and [55]
            // is cleared.
            case 4:
                RaceScene.raceStage = 0;
                for (int i = 0; i < RaceScene.vehicleTable.length * 2; i++) {
                    Sprite.valueTable[20 + i] = 0;
                }
                Sprite.valueTable[9] = 1;
                Sprite.valueTable[55] = 0;
                return;
            // Rebuilds teamOrder and the adjacent slot pairs from the teams that screen 4 stored
            // at valueTable[40], then puts the player's own two slots first.
            case 6:
                gameMode = 1;
                for (int i = 0; i < slotCount / 2; i++) {
                    teamOrder[i] = Sprite.valueTable[40 + i];
                    slotMap[2 * i + 0] = teamOrder[i] * 2 + 0;
                    slotMap[2 * i + 1] = teamOrder[i] * 2 + 1;
                }
                slotMap[0] = Sprite.valueTable[51];
                slotMap[1] = Sprite.valueTable[52];
                return;
            case 7:
                findTeamRank();
                return;
            case 8:
                // A single race uses track 0. Setting trackId to -1 makes isTrackLoaded queue
                // a load.
                RaceScene.raceStage = 0;
                Sprite.valueTable[6] = 0;
                RaceScene.trackId = -1;
                gameMode = 0;
                return;
            // Screen 9 lays slotMap out differently from screen 6: the player team's two slots go
            // to 0 and half, and each random other team puts its first slot at i and its second at
            // i + half. With 4 slots and team 1 this gives slotMap = 2, t*2, 3, t*2+1.
            case 9: {
                int team = Sprite.valueTable[5];
                int half = slotCount / 2;
                slotMap[0] = team * 2;
                slotMap[half] = team * 2 + 1;
                int used = 1 << team;
                for (int i = 1; i < half; i++) {
                    int other;
                    do {
                        other = randomBelow(RaceScene.vehicleTable.length);
                    } while ((used & 1 << other) != 0);
                    slotMap[i] = other * 2 + 0;
                    slotMap[i + half] = other * 2 + 1;
                    used |= 1 << other;
                }
                return;
            }
            case 10:
                currentItems = itemSets[10];
                return;
            case 11:
                // The track follows the race number, so race 1 uses track 0. Setting trackId
                // to -1 forces the load.
                Sprite.valueTable[6] = Sprite.valueTable[9] - 1;
                RaceScene.trackId = -1;
                return;
            case 12:
            case 13:
                findPlayerRank();
                return;
            case 14:
                Sprite.valueTable[54] = 0;
                return;
            case 15:
                RaceScene.raceStage = 0;
                return;
            case 64:
                titleFont.setLayout(26, 41, 140, 124, 0);
                titleFont.wrapAll(Sprite.nameTable);
                return;
            case 70:
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                RaceScene.clearCars();
                if (screenId != 74) {
                    // Grids are capped at 20 cars. The player's position is random on 72, the
                    // player's previous carIndex on 75, and last otherwise.
                    slotCount = Math.min(20, slotCount);
                    int playerPosition = screenId == 72 ? randomBelow(slotCount)
                            : screenId == 75 ? RaceScene.player.carIndex : slotCount - 1;
                    // Bit 0 starts set because slotMap[0] is the player's slot, so the first try
                    // at pick 0 always fails and random picks follow until an unused entry turns
                    // up. With 4 slots and the player last, positions 0 to 2 get slotMap entries 1
                    // to 3 in random order.
                    int used = 1;
                    for (int position = 0; position < slotCount; position++) {
                        if (position != playerPosition) {
                            int pick = 0;
                            while (true) {
                                if ((used & 1 << pick) == 0) {
                                    used |= 1 << pick;
                                    RaceScene.addCar(slotMap[pick]);
                                    break;
                                }
                                pick = randomBelow(slotCount);
                            }
                        } else {
                            RaceScene.addPlayerCar(slotMap[0]);
                        }
                    }
                    if (Sprite.valueTable[7] == 0) {
                        nextRandom();
                    }
                } else {
                    RaceScene.addPlayerCar(selectedTeam);
                    RaceScene.raceLaps = 1;
                    RaceScene.lightning = (nextRandom() & 1) != 0;
                }
                // gameState is 2 for 74, 1 for 71 and 0 for the other race ids.
                RaceScene.gameState = screenId == 74 ? 2 : screenId == 71 ? 1 : 0;
                if (RaceScene.raceStage == 0 && gameMode == 1 && screenId != 71 && screenId != 74) {
                    RaceScene.raceStage = 1;
                }
                // Every race id ends on screen 70 and falls through to queue pendingAction 2,
                // which builds the race; case 70 itself reaches the same line.
                screenId = 70;
                break;
            case 76:
                screenId = 70;
                return;
            case 77:
                layoutRace();
                return;
            case 78:
                setupResults();
                return;
            case 80:
                initFirstSplash();
                return;
            case 81:
                initLogoScreen();
                return;
            case 90:
                initSecondSplash();
                return;
            default:
                return;
        }
        // Reached only from case 70 and the race cases; every other case returns earlier.
        pendingAction = 2;
    }

    private static void initSecondSplash() {
        splashSprite = ImageBank.loadFromResource("/second.png");
        splashTimer = 1500;
        pendingAction = 0;
    }

    /**
     * Each image is loaded only while its field is null; one failed load skips the rest of the
     * block.
     */
    private static void loadMainMenuImages() {
        try {
            if (mainLogo == null) {
                mainLogo = Image.createImage("/mainphoto/smalllogo.png");
            }
            if (mainLogo2 == null) {
                mainLogo2 = Image.createImage("/mainphoto/smalllogo1.png");
            }
            if (menuArrow == null) {
                menuArrow = Image.createImage("/mainphoto/choiceicon.png");
            }
            if (gameChoiceButton == null) {
                gameChoiceButton = Image.createImage("/mainphoto/gamechoice.png");
            }
            if (helpButton == null) {
                helpButton = Image.createImage("/mainphoto/help.png");
            }
            if (menuRow == null) {
                menuRow = Image.createImage("/mainphoto/row.png");
            }
            if (startButton == null) {
                startButton = Image.createImage("/mainphoto/startgame.png");
            }
            if (quitButton == null) {
                quitButton = Image.createImage("/mainphoto/quit.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the intro, then runs the menu. introOffset slides both logos from x -150 to 20 at 10
     * px a frame. introSlide then lifts the first logo from y 80 to 30, and once it is there menuY
     * drops the buttons into rows 18 px apart, from y 90 to 162.
     */
    private static void drawMainMenu(Graphics graphics) {
        introOffset += 10;
        if (introOffset - 150 < 20) {
            graphics.drawImage(mainLogo, -150 + introOffset > 20 ? 20 : -150 + introOffset, 80, 20);
            graphics.drawImage(mainLogo2, -150 + introOffset > 20 ? 20 : -150 + introOffset, 120, 20);
            return;
        }
        if (introOffset - 150 > 20) {
            introSlide += 8;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(mainLogo, -150 + introOffset > 20 ? 20 : -150 + introOffset,
                    80 - introSlide < 30 ? 30 : 80 - introSlide, 20);
            graphics.setClip(0, 0, 176, 208);
            // 80 - introSlide < 30 needs introSlide above 50, which is reached on the seventh
            // frame at 8 px a frame.
            if (80 - introSlide < 30) {
                menuY -= 6;
                graphics.drawImage(startButton, 60, menuY - 1 < 90 ? 90 : menuY - 1, 20);
                graphics.drawImage(gameChoiceButton, 60, menuY + 17 < 108 ? 108 : menuY + 17, 20);
                graphics.drawImage(menuRow, 60, menuY + 35 < 126 ? 126 : menuY + 35, 20);
                graphics.drawImage(helpButton, 60, menuY + 53 < 144 ? 144 : menuY + 53, 20);
                graphics.drawImage(quitButton, 60, menuY + 71 < 162 ? 162 : menuY + 71, 20);
                // menuY reaches exactly 40 after 28 steps of 6 px from 208, and only then does the
                // cursor start working. The arrow is drawn only once menuY + 71 is below 162.
                if (menuY == 40) {
                    menuSelection = 1;
                }
                // Bit 8 moves down and bit 4 up, wrapping between rows 1 and 5. Bit 0x10 or
                // 0x200000 opens row 1 character select 1, row 2 options 68, row 3 records 69, row
                // 4 help 66, and row 5 screen 51, which saves and stops the loop.
                switch (menuSelection) {
                    case 1:
                        if (menuY + 71 < 162) {
                            graphics.drawImage(menuArrow, 40, 90, 20);
                        }
                        if ((keyState & 8) != 0) {
                            menuSelection = 2;
                            clearKeys();
                        }
                        if ((keyState & 0x10) != 0) {
                            requestScreen(1);
                            clearKeys();
                        }
                        if ((keyState & 0x200000) != 0) {
                            requestScreen(1);
                            clearKeys();
                        }
                        if ((keyState & 4) != 0) {
                            menuSelection = 5;
                            clearKeys();
                        }
                        return;
                    case 2:
                        if (menuY + 71 < 162) {
                            graphics.drawImage(menuArrow, 40, 108, 20);
                        }
                        if ((keyState & 8) != 0) {
                            menuSelection = 3;
                            clearKeys();
                        }
                        if ((keyState & 4) != 0) {
                            menuSelection = 1;
                            clearKeys();
                        }
                        if ((keyState & 0x10) != 0) {
                            requestScreen(68);
                            clearKeys();
                        }
                        if ((keyState & 0x200000) != 0) {
                            requestScreen(68);
                            clearKeys();
                        }
                        return;
                    case 3:
                        if (menuY + 71 < 162) {
                            graphics.drawImage(menuArrow, 40, 126, 20);
                        }
                        if ((keyState & 8) != 0) {
                            menuSelection = 4;
                            clearKeys();
                        }
                        if ((keyState & 4) != 0) {
                            menuSelection = 2;
                            clearKeys();
                        }
                        if ((keyState & 0x10) != 0) {
                            requestScreen(69);
                            clearKeys();
                        }
                        if ((keyState & 0x200000) != 0) {
                            requestScreen(69);
                            clearKeys();
                        }
                        return;
                    case 4:
                        if (menuY + 71 < 162) {
                            graphics.drawImage(menuArrow, 40, 144, 20);
                        }
                        if ((keyState & 8) != 0) {
                            menuSelection = 5;
                            clearKeys();
                        }
                        if ((keyState & 4) != 0) {
                            menuSelection = 3;
                            clearKeys();
                        }
                        if ((keyState & 0x10) != 0) {
                            requestScreen(66);
                            clearKeys();
                        }
                        if ((keyState & 0x200000) != 0) {
                            requestScreen(66);
                            clearKeys();
                        }
                        return;
                    case 5:
                        if (menuY + 71 < 162) {
                            graphics.drawImage(menuArrow, 40, 162, 20);
                        }
                        if ((keyState & 8) != 0) {
                            menuSelection = 1;
                            clearKeys();
                        }
                        if ((keyState & 4) != 0) {
                            menuSelection = 4;
                            clearKeys();
                        }
                        if ((keyState & 0x10) != 0) {
                            requestScreen(51);
                            clearKeys();
                        }
                        if ((keyState & 0x200000) != 0) {
                            requestScreen(51);
                            clearKeys();
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private static void clearKeys() {
        keyState = 0;
    }

    /**
     * Same as the first splash on a black background. Its timer also leads to the logo screen 81.
     */
    private static void drawSecondSplash(Graphics graphics) {
        fillBlack(graphics);
        if (splashSprite == null) {
            return;
        }
        splashSprite.drawCentered(graphics);
        splashTimer -= PngCanvas.frameDuration;
        if (splashTimer < 0) {
            splashSprite.release();
            splashSprite = null;
            requestScreen(81);
        }
    }

    /**
     * Inclusive range built from the low 16 bits of java.util.Random: randomRange(3, 5) takes the
     * value modulo 3 and returns 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return min + (random.nextInt() & 0xffff) % (max + 1 - min);
    }

    // 48-bit linear congruential generator
    private static int nextBits(int bits) {
        // Same multiplier, increment and mask as java.util.Random. The result is the top bits of
        // the 48-bit state, so nextBits(31) is never negative.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 48 - bits);
    }

    /**
     * Uniform value from 0 to bound - 1. A power of two takes the top bits by scaling: bound 8
     * gives (8 * r) >> 31, the top three of 31 bits. Otherwise a draw is retried when bits - value
     * + bound - 1 overflows, which happens only for draws in the incomplete last block.
     */
    private static int nextBelow(int bound) {
        if ((bound & -bound) == bound) {
            return (int) ((long) bound * nextBits(31) >> 31);
        }
        int bits;
        int value;
        do {
            value = (bits = nextBits(31)) % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    public static int nextRandom() {
        return nextBits(31);
    }

    public static int randomBelow(int bound) {
        return nextBelow(bound);
    }

    /**
     * Inclusive at both ends: randomBetween(2, 4) draws from 3 values.
     */
    public static int randomBetween(int min, int max) {
        return min + nextBelow(max + 1 - min);
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // angle of (dx, dy) on a 256-step circle
    public static int angleOf(int dx, int dy) {
        int length;
        // sqrtFixed returns about 16 times the square root, which undoes the >> 8, so length is
        // close to the true vector length: (0, 100) gives 10000 >> 8 = 39 and a length of 99. A
        // vector with dx² + dy² below 256 gives length 0 and angle 0.
        if ((length = sqrtFixed(dx * dx + dy * dy >> 8)) == 0) {
            return 0;
        }
        // |dx| * 256 / length runs from 0 to 256, so angleTable is read at up to 257 positions.
        // The sign tests below mirror the table angle into the right quadrant of the 256-step
        // circle.
        int index = Math.abs((dx << 8) / length);
        int angle = angleTable[index] >> 2;
        if (dy >= 0) {
            if (dx >= 0) {
                return angle;
            }
            return 128 - angle;
        }
        if (dx >= 0) {
            return 256 - angle;
        }
        return 128 + angle;
    }

    // square root in 8-bit fixed point, six Newton steps
    private static int sqrtFixed(int value) {
        long start = value;
        long scaled = start << 8;
        if (start == 0L) {
            return 0;
        }
        // Starts from the value itself. For 39 the estimates run 147, 107, 100, 99, 99, 99 toward
        // sqrt(39 * 256), about 99.9.
        long estimate = start;
        for (int step = 0; step < 6; step++) {
            estimate = estimate + scaled / estimate >> 1;
        }
        return (int) estimate;
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    // shortest signed difference between two angles on a 256-step circle
    public static int angleDiff(int from, int to) {
        int high;
        int low;
        if (from > to) {
            high = from;
            low = to;
        } else {
            high = to;
            low = from;
        }
        int diff;
        // Within half a turn the plain difference is used; otherwise the way round through 0 is
        // shorter. From 250 to 10 the gap 240 becomes 16, positive because that way goes up
        // through 255, and from 10 to 250 it is -16. A gap of exactly 128 keeps the plain sign.
        if ((diff = high - low) <= 128) {
            if (to > from) {
                return diff;
            }
            return -diff;
        }
        int wrapped = 256 - diff;
        if (to > from) {
            return -wrapped;
        }
        return wrapped;
    }

    /**
     * Reads resource /s in a fixed order: one int that is skipped, a count and that many shorts
     * for trigTable, then a count and that many ints for angleTable, each cut to a short.
     */
    private static void loadLookupTables() {
        PngCanvas.openResource("/s");
        PngCanvas.readInt();
        int count;
        trigTable = new short[count = PngCanvas.readInt()];
        for (int i = 0; i < count; i++) {
            trigTable[i] = PngCanvas.readShort();
        }
        int angleCount;
        angleTable = new short[angleCount = PngCanvas.readInt()];
        for (int i = 0; i < angleCount; i++) {
            angleTable[i] = (short) PngCanvas.readInt();
        }
        PngCanvas.closeResource();
    }

    /**
     * Loads on first use the images that the character, colour, start and confirm screens draw,
     * then draws page carPage. The two button states are 19x11 cells cut from /button.png at x 19
     * and x 0.
     */
    private static void drawCharacterSelect(Graphics graphics) {
        try {
            if (backdropImage == null) {
                backdropImage = Image.createImage("/backphoto.png");
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/panel.png");
            }
            if (startImage == null) {
                startImage = Image.createImage("/kaishi.png");
            }
            if (startImageAlt == null) {
                startImageAlt = Image.createImage("/kaishi1.png");
            }
            if (personImage1 == null) {
                personImage1 = Image.createImage("/people1.png");
            }
            if (personImage2 == null) {
                personImage2 = Image.createImage("/people2.png");
            }
            if (carFrame == null) {
                carFrame = Image.createImage("/carkuang.png");
            }
            if (headImage1 == null) {
                headImage1 = Image.createImage("/head1.png");
            }
            if (headImage2 == null) {
                headImage2 = Image.createImage("/head2.png");
            }
            if (plateFrame1 == null) {
                plateFrame1 = Image.createImage("/plekuang1.png");
            }
            if (plateFrame2 == null) {
                plateFrame2 = Image.createImage("/plekuang2.png");
            }
            if (performanceImage == null) {
                performanceImage = Image.createImage("/xingneng.png");
            }
            if (numberImage == null) {
                numberImage = Image.createImage("/number.png");
            }
            if (numberImage1 == null) {
                numberImage1 = Image.createImage("/number1.png");
            }
            if (characterImage == null) {
                characterImage = Image.createImage("/renwu.png");
            }
            if (penColorImage == null) {
                penColorImage = Image.createImage("/pencolor.png");
            }
            if (frameImage == null) {
                frameImage = Image.createImage("/kuang1.png");
            }
            if (colorBall == null) {
                colorBall = Image.createImage("/colorball.png");
            }
            if (ballFrame == null) {
                ballFrame = Image.createImage("/ballkuang.png");
            }
            if (startPanel == null) {
                startPanel = Image.createImage("/startpanel.png");
            }
            if (buttonSheet == null) {
                buttonSheet = Image.createImage("/button.png");
            }
            if (pickBackground == null) {
                pickBackground = Image.createImage("/backpick.png");
            }
            if (pictureBackground == null) {
                pictureBackground = Image.createImage("/backpicture.png");
            }
            if (pickIcon == null) {
                pickIcon = Image.createImage("/backpick1.png");
            }
            if (buttonHighlight == null) {
                buttonHighlight = Image.createImage(buttonSheet, 19, 0, 19, 11, 0);
            }
            if (buttonNormal == null) {
                buttonNormal = Image.createImage(buttonSheet, 0, 0, 19, 11, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (carPage) {
            case 1:
                graphics.drawImage(backdropImage, 0, 0, 20);
                graphics.drawImage(panelImage, 4, 1, 20);
                // Each setClip and drawImage pair shows one part of a strip image; the image's x
                // offset decides which part falls inside the clip.
                graphics.setClip(8, 8, 38, 32);
                graphics.drawImage(characterImage, 8, 8, 20);
                graphics.setClip(30, 8, 38, 32);
                graphics.drawImage(startImageAlt, 8, 8, 20);
                graphics.setClip(100, 8, 38, 32);
                graphics.drawImage(startImage, 68, 8, 20);
                graphics.setClip(70, 8, 38, 32);
                graphics.drawImage(penColorImage, 38, 8, 20);
                graphics.setClip(130, 13, 32, 32);
                graphics.drawImage(pickIcon, 130, 13, 20);
                // Bit 2 goes to track select 15 and bit 8 to page 2; bit 4 and 0x400000 are
                // consumed with no effect on this page.
                if ((keyState & 2) != 0) {
                    requestScreen(15);
                    clearKeys();
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(carFrame, 15, 125, 20);
                graphics.drawImage(personImage1, 25, 135, 20);
                graphics.drawImage(plateFrame1, 20, 52, 20);
                graphics.drawImage(plateFrame2, 95, 52, 20);
                if ((keyState & 8) != 0) {
                    carPage = 2;
                    clearKeys();
                }
                if ((keyState & 4) != 0) {
                    clearKeys();
                }
                if ((keyState & 0x400000) != 0) {
                    clearKeys();
                }
                graphics.drawImage(headImage1, 28, 62, 20);
                graphics.drawImage(headImage2, 103, 62, 20);
                graphics.drawImage(performanceImage, 88, 140, 20);
                graphics.setColor(255, 100, 167);
                graphics.fillRect(113, 147, 30, 3);
                graphics.setColor(255, 167, 205);
                graphics.fillRect(113, 163, 18, 3);
                graphics.setColor(255, 79, 126);
                graphics.fillRect(112, 181, 24, 3);
                graphics.setClip(43, 106, 12, 12);
                graphics.drawImage(numberImage1, 43, 106, 20);
                graphics.setClip(118, 106, 12, 12);
                graphics.drawImage(numberImage, 106, 106, 20);
                // A zero-size clip ends the frame, so drawMenuItems, which runs next, shows
                // nothing over this screen; drawColumns sets its own clip.
                graphics.setClip(0, 0, 0, 0);
                return;
            case 2:
                drawCharacterPage2(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Page 2 swaps the plate frames and the number images, shows personImage2 and other bar
     * lengths, and bit 4 goes back to page 1. It loads no images, so it needs drawCharacterSelect
     * to have run first.
     */
    private static void drawCharacterPage2(Graphics graphics) {
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(8, 8, 38, 32);
        graphics.drawImage(characterImage, 8, 8, 20);
        graphics.setClip(30, 8, 38, 32);
        graphics.drawImage(startImageAlt, 8, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(70, 8, 38, 32);
        graphics.drawImage(penColorImage, 38, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        if ((keyState & 2) != 0) {
            requestScreen(15);
            clearKeys();
        }
        if ((keyState & 1) != 0) {
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(carFrame, 15, 125, 20);
        graphics.drawImage(personImage2, 25, 135, 20);
        graphics.drawImage(plateFrame1, 95, 52, 20);
        graphics.drawImage(plateFrame2, 20, 52, 20);
        if ((keyState & 4) != 0) {
            carPage = 1;
            clearKeys();
        }
        if ((keyState & 8) != 0) {
            clearKeys();
        }
        graphics.drawImage(headImage1, 28, 62, 20);
        graphics.drawImage(headImage2, 103, 62, 20);
        graphics.drawImage(performanceImage, 88, 140, 20);
        graphics.setColor(255, 100, 167);
        graphics.fillRect(113, 147, 20, 3);
        graphics.setColor(255, 167, 205);
        graphics.fillRect(113, 163, 25, 3);
        graphics.setColor(255, 79, 126);
        graphics.fillRect(112, 181, 30, 3);
        graphics.setClip(44, 107, 10, 10);
        graphics.drawImage(numberImage, 43, 106, 20);
        graphics.setClip(118, 106, 12, 12);
        graphics.drawImage(numberImage1, 106, 106, 20);
        graphics.setClip(0, 0, 0, 0);
    }

    /**
     * Loads the track images on top of the shared ones and draws page trackPage. Bits 8 and 4 step
     * through pages 1 to 4 in a cycle, bit 1 goes back to character select, and bit 2, checked
     * after the page is drawn, moves on to colour select 8, where the track for this page is
     * loaded.
     */
    private static void drawTrackSelect(Graphics graphics) {
        try {
            if (backdropImage == null) {
                backdropImage = Image.createImage("/backphoto.png");
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/panel.png");
            }
            if (startImage == null) {
                startImage = Image.createImage("/kaishi.png");
            }
            if (startImageAlt == null) {
                startImageAlt = Image.createImage("/kaishi1.png");
            }
            if (personImage1 == null) {
                personImage1 = Image.createImage("/people1.png");
            }
            if (personImage2 == null) {
                personImage2 = Image.createImage("/people2.png");
            }
            if (carFrame == null) {
                carFrame = Image.createImage("/carkuang.png");
            }
            if (headImage1 == null) {
                headImage1 = Image.createImage("/head1.png");
            }
            if (headImage2 == null) {
                headImage2 = Image.createImage("/head2.png");
            }
            if (plateFrame1 == null) {
                plateFrame1 = Image.createImage("/plekuang1.png");
            }
            if (plateFrame2 == null) {
                plateFrame2 = Image.createImage("/plekuang2.png");
            }
            if (performanceImage == null) {
                performanceImage = Image.createImage("/xingneng.png");
            }
            if (numberImage == null) {
                numberImage = Image.createImage("/number.png");
            }
            if (numberImage1 == null) {
                numberImage1 = Image.createImage("/number1.png");
            }
            if (characterImage == null) {
                characterImage = Image.createImage("/renwu.png");
            }
            if (penColorImage == null) {
                penColorImage = Image.createImage("/pencolor.png");
            }
            if (frameImage == null) {
                frameImage = Image.createImage("/kuang1.png");
            }
            if (colorBall == null) {
                colorBall = Image.createImage("/colorball.png");
            }
            if (ballFrame == null) {
                ballFrame = Image.createImage("/ballkuang.png");
            }
            if (startPanel == null) {
                startPanel = Image.createImage("/startpanel.png");
            }
            if (buttonSheet == null) {
                buttonSheet = Image.createImage("/button.png");
            }
            if (pickBackground == null) {
                pickBackground = Image.createImage("/backpick.png");
            }
            if (pictureBackground == null) {
                pictureBackground = Image.createImage("/backpicture.png");
            }
            if (pickIcon == null) {
                pickIcon = Image.createImage("/backpick1.png");
            }
            if (buttonHighlight == null) {
                buttonHighlight = Image.createImage(buttonSheet, 19, 0, 19, 11, 0);
            }
            if (buttonNormal == null) {
                buttonNormal = Image.createImage(buttonSheet, 0, 0, 19, 11, 0);
            }
            if (passImage1 == null) {
                passImage1 = Image.createImage("/pass/pass1_1.png");
            }
            if (passImage2 == null) {
                passImage2 = Image.createImage("/pass/pass1_2.png");
            }
            if (passImage3 == null) {
                passImage3 = Image.createImage("/pass/pass2_1.png");
            }
            if (passImage4 == null) {
                passImage4 = Image.createImage("/pass/pass2_2.png");
            }
            if (passImage5 == null) {
                passImage5 = Image.createImage("/pass/pass3_1.png");
            }
            if (passImage6 == null) {
                passImage6 = Image.createImage("/pass/pass3_2.png");
            }
            if (passImage7 == null) {
                passImage7 = Image.createImage("/pass/pass4_1.png");
            }
            if (passImage8 == null) {
                passImage8 = Image.createImage("/pass/pass4_2.png");
            }
            if (fontFalao == null) {
                fontFalao = Image.createImage("/font/falao.png");
            }
            if (fontDreamCity == null) {
                fontDreamCity = Image.createImage("/font/dreamcity.png");
            }
            if (fontTower == null) {
                fontTower = Image.createImage("/font/towerfont.png");
            }
            if (fontForest == null) {
                fontForest = Image.createImage("/font/forest.png");
            }
            if (carImage == null) {
                carImage = Image.createImage("/carphoto/car.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (trackPage) {
            case 1:
                currentPageId = 1;
                graphics.drawImage(backdropImage, 0, 0, 20);
                graphics.drawImage(panelImage, 4, 1, 20);
                graphics.setClip(5, 8, 55, 32);
                graphics.drawImage(characterImage, -25, 8, 20);
                graphics.setClip(38, 8, 30, 32);
                graphics.drawImage(startImageAlt, 38, 8, 20);
                graphics.setClip(100, 8, 38, 32);
                graphics.drawImage(startImage, 68, 8, 20);
                graphics.setClip(65, 8, 38, 32);
                graphics.drawImage(penColorImage, 37, 8, 20);
                graphics.setClip(130, 13, 32, 32);
                graphics.drawImage(pickIcon, 130, 13, 20);
                if ((keyState & 1) != 0) {
                    requestScreen(1);
                    clearKeys();
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(frameImage, 25, 52, 20);
                graphics.drawImage(frameImage, 100, 52, 20);
                graphics.drawImage(frameImage, 25, 130, 20);
                graphics.drawImage(frameImage, 100, 130, 20);
                // Each page shows the _2 picture and numberImage1 on its own tile and the _1
                // picture and numberImage on the other three; page 1 highlights the top-left tile.
                // The label strips also shift: fontDreamCity is drawn at -10 here instead of 30,
                // which shows another part inside the same clip.
                graphics.drawImage(passImage2, 33, 60, 20);
                graphics.drawImage(passImage3, 108, 60, 20);
                graphics.drawImage(passImage5, 33, 138, 20);
                graphics.drawImage(passImage7, 108, 138, 20);
                graphics.setClip(30, 100, 38, 20);
                graphics.drawImage(fontDreamCity, -10, 100, 20);
                graphics.setClip(105, 100, 38, 20);
                graphics.drawImage(fontForest, 105, 100, 20);
                graphics.setClip(30, 177, 38, 20);
                graphics.drawImage(fontFalao, 30, 177, 20);
                graphics.setClip(105, 177, 38, 20);
                graphics.drawImage(fontTower, 105, 177, 20);
                graphics.setClip(45, 115, 12, 12);
                graphics.drawImage(numberImage1, 45, 115, 20);
                graphics.setClip(120, 115, 10, 10);
                graphics.drawImage(numberImage, 108, 115, 20);
                graphics.setClip(45, 192, 10, 10);
                graphics.drawImage(numberImage, 19, 192, 20);
                graphics.setClip(118, 192, 10, 10);
                graphics.drawImage(numberImage, 80, 192, 20);
                graphics.setClip(0, 0, 0, 0);
                if ((keyState & 8) != 0) {
                    trackPage = 2;
                    clearKeys();
                }
                if ((keyState & 4) != 0) {
                    trackPage = 4;
                    clearKeys();
                }
                break;
            case 2:
                drawTrackPage2(graphics);
                break;
            case 3:
                drawTrackPage3(graphics);
                break;
            case 4:
                drawTrackPage4(graphics);
                break;
            default:
                break;
        }
        if ((keyState & 2) != 0) {
            requestScreen(8);
            clearKeys();
        }
    }

    /**
     * Page 2 highlights the top-right tile; bit 8 goes to page 3, bit 4 to page 1.
     */
    private static void drawTrackPage2(Graphics graphics) {
        currentPageId = 2;
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 55, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(38, 8, 30, 32);
        graphics.drawImage(startImageAlt, 38, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(65, 8, 38, 32);
        graphics.drawImage(penColorImage, 37, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        if ((keyState & 1) != 0) {
            requestScreen(1);
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(frameImage, 25, 52, 20);
        graphics.drawImage(frameImage, 100, 52, 20);
        graphics.drawImage(frameImage, 25, 130, 20);
        graphics.drawImage(frameImage, 100, 130, 20);
        graphics.drawImage(passImage1, 33, 60, 20);
        graphics.drawImage(passImage4, 108, 60, 20);
        graphics.drawImage(passImage5, 33, 138, 20);
        graphics.drawImage(passImage7, 108, 138, 20);
        graphics.setClip(30, 100, 38, 20);
        graphics.drawImage(fontDreamCity, 30, 100, 20);
        graphics.setClip(105, 100, 38, 20);
        graphics.drawImage(fontForest, 65, 100, 20);
        graphics.setClip(30, 177, 38, 20);
        graphics.drawImage(fontFalao, 30, 177, 20);
        graphics.setClip(105, 177, 38, 20);
        graphics.drawImage(fontTower, 105, 177, 20);
        graphics.setClip(45, 115, 10, 10);
        graphics.drawImage(numberImage, 45, 115, 20);
        graphics.setClip(120, 115, 12, 12);
        graphics.drawImage(numberImage1, 108, 115, 20);
        graphics.setClip(45, 192, 10, 10);
        graphics.drawImage(numberImage, 19, 192, 20);
        graphics.setClip(118, 192, 10, 10);
        graphics.drawImage(numberImage, 80, 192, 20);
        graphics.setClip(0, 0, 0, 0);
        if ((keyState & 8) != 0) {
            trackPage = 3;
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            trackPage = 1;
            clearKeys();
        }
    }

    /**
     * Page 3 highlights the bottom-left tile; bit 8 goes to page 4, bit 4 to page 2.
     */
    private static void drawTrackPage3(Graphics graphics) {
        currentPageId = 3;
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 55, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(38, 8, 30, 32);
        graphics.drawImage(startImageAlt, 38, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(65, 8, 38, 32);
        graphics.drawImage(penColorImage, 37, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        if ((keyState & 1) != 0) {
            requestScreen(1);
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(frameImage, 25, 52, 20);
        graphics.drawImage(frameImage, 100, 52, 20);
        graphics.drawImage(frameImage, 25, 130, 20);
        graphics.drawImage(frameImage, 100, 130, 20);
        graphics.drawImage(passImage1, 33, 60, 20);
        graphics.drawImage(passImage3, 108, 60, 20);
        graphics.drawImage(passImage6, 33, 138, 20);
        graphics.drawImage(passImage7, 108, 138, 20);
        graphics.setClip(30, 100, 38, 20);
        graphics.drawImage(fontDreamCity, 30, 100, 20);
        graphics.setClip(105, 100, 38, 20);
        graphics.drawImage(fontForest, 105, 100, 20);
        graphics.setClip(30, 177, 38, 20);
        graphics.drawImage(fontFalao, -10, 177, 20);
        graphics.setClip(105, 177, 38, 20);
        graphics.drawImage(fontTower, 105, 177, 20);
        graphics.setClip(45, 115, 12, 12);
        graphics.drawImage(numberImage, 45, 115, 20);
        graphics.setClip(120, 115, 10, 10);
        graphics.drawImage(numberImage, 108, 115, 20);
        graphics.setClip(43, 192, 12, 12);
        graphics.drawImage(numberImage1, 19, 192, 20);
        graphics.setClip(118, 192, 10, 10);
        graphics.drawImage(numberImage, 80, 192, 20);
        graphics.setClip(0, 0, 0, 0);
        if ((keyState & 8) != 0) {
            trackPage = 4;
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            trackPage = 2;
            clearKeys();
        }
    }

    /**
     * Page 4 highlights the bottom-right tile; bit 8 wraps to page 1, bit 4 goes to page 3.
     */
    private static void drawTrackPage4(Graphics graphics) {
        currentPageId = 4;
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 55, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(38, 8, 30, 32);
        graphics.drawImage(startImageAlt, 38, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(65, 8, 38, 32);
        graphics.drawImage(penColorImage, 37, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        if ((keyState & 1) != 0) {
            requestScreen(1);
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(frameImage, 25, 52, 20);
        graphics.drawImage(frameImage, 100, 52, 20);
        graphics.drawImage(frameImage, 25, 130, 20);
        graphics.drawImage(frameImage, 100, 130, 20);
        graphics.drawImage(passImage1, 33, 60, 20);
        graphics.drawImage(passImage3, 108, 60, 20);
        graphics.drawImage(passImage5, 33, 138, 20);
        graphics.drawImage(passImage8, 108, 138, 20);
        graphics.setClip(30, 100, 38, 20);
        graphics.drawImage(fontDreamCity, 30, 100, 20);
        graphics.setClip(105, 100, 38, 20);
        graphics.drawImage(fontForest, 105, 100, 20);
        graphics.setClip(30, 177, 38, 20);
        graphics.drawImage(fontFalao, 30, 177, 20);
        graphics.setClip(105, 177, 38, 20);
        graphics.drawImage(fontTower, 65, 177, 20);
        graphics.setClip(45, 115, 10, 10);
        graphics.drawImage(numberImage, 45, 115, 20);
        graphics.setClip(120, 115, 10, 10);
        graphics.drawImage(numberImage, 108, 115, 20);
        graphics.setClip(45, 192, 10, 10);
        graphics.drawImage(numberImage, 19, 192, 20);
        graphics.setClip(116, 192, 12, 12);
        graphics.drawImage(numberImage1, 80, 192, 20);
        graphics.setClip(0, 0, 0, 0);
        if ((keyState & 4) != 0) {
            trackPage = 3;
            clearKeys();
        }
        if ((keyState & 8) != 0) {
            trackPage = 1;
            clearKeys();
        }
    }

    /**
     * colorPage picks which 50 px cell of carImage appears in the 50x50 clip at x 25. The cell is
     * (25 - x) / 50, so page 1 shows cell 0 for carPage 1 and cell 6 (x -275) for carPage 2. Bit 1
     * goes back to track select 15, bit 2 on to the start screen 9.
     */
    private static void drawColorSelect(Graphics graphics) {
        switch (colorPage) {
            case 1:
                if ((keyState & 1) != 0) {
                    requestScreen(15);
                    clearKeys();
                }
                if ((keyState & 2) != 0) {
                    requestScreen(9);
                    clearKeys();
                }
                graphics.drawImage(backdropImage, 0, 0, 20);
                graphics.drawImage(panelImage, 4, 1, 20);
                graphics.setClip(5, 8, 64, 32);
                graphics.drawImage(characterImage, -25, 8, 20);
                graphics.setClip(36, 8, 38, 32);
                graphics.drawImage(startImageAlt, 6, 8, 20);
                graphics.setClip(100, 8, 38, 32);
                graphics.drawImage(startImage, 68, 8, 20);
                graphics.setClip(69, 8, 32, 32);
                graphics.drawImage(penColorImage, 69, 8, 20);
                graphics.setClip(130, 13, 32, 32);
                graphics.drawImage(pickIcon, 130, 13, 20);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(ballFrame, 22, 65, 20);
                graphics.drawImage(ballFrame, 57, 80, 20);
                graphics.drawImage(ballFrame, 93, 65, 20);
                graphics.drawImage(ballFrame, 128, 80, 20);
                graphics.drawImage(carFrame, 15, 125, 20);
                // carPage picks the head image and the set of cells: page 1 uses cells 0 to 3,
                // page 2 cells 4 to 7.
                if (carPage == 1) {
                    graphics.drawImage(headImage1, 29, 135, 20);
                    graphics.setClip(25, 163, 50, 50);
                    graphics.drawImage(carImage, 25, 163, 20);
                }
                if (carPage == 2) {
                    graphics.drawImage(headImage2, 29, 135, 20);
                    graphics.setClip(25, 163, 50, 50);
                    graphics.drawImage(carImage, -275, 163, 20);
                }
                graphics.setClip(30, 72, 10, 10);
                graphics.drawImage(colorBall, 30, 72, 20);
                graphics.setClip(65, 87, 10, 12);
                graphics.drawImage(colorBall, 55, 87, 20);
                graphics.setClip(100, 72, 10, 10);
                graphics.drawImage(colorBall, 80, 72, 20);
                graphics.setClip(135, 87, 10, 10);
                graphics.drawImage(colorBall, 105, 87, 20);
                graphics.setClip(30, 95, 12, 12);
                graphics.drawImage(numberImage1, 30, 95, 20);
                graphics.setClip(62, 110, 12, 12);
                graphics.drawImage(numberImage, 50, 110, 20);
                graphics.setClip(99, 95, 12, 12);
                graphics.drawImage(numberImage, 75, 95, 20);
                graphics.setClip(133, 110, 12, 12);
                graphics.drawImage(numberImage, 97, 110, 20);
                graphics.setClip(0, 0, 0, 0);
                if ((keyState & 8) != 0) {
                    colorPage = 2;
                    clearKeys();
                }
                if ((keyState & 4) != 0) {
                    colorPage = 4;
                    clearKeys();
                }
                break;
            case 2:
                drawColorPage2(graphics);
                break;
            case 3:
                drawColorPage3(graphics);
                break;
            case 4:
                drawColorPage4(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Colour page 2 shows cell 3 or 4 and marks the second ball; bit 8 goes to page 3, bit 4 to
     * page 1.
     */
    private static void drawColorPage2(Graphics graphics) {
        if ((keyState & 1) != 0) {
            requestScreen(15);
            clearKeys();
        }
        if ((keyState & 2) != 0) {
            requestScreen(9);
            clearKeys();
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 64, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(36, 8, 38, 32);
        graphics.drawImage(startImageAlt, 6, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(69, 8, 32, 32);
        graphics.drawImage(penColorImage, 69, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ballFrame, 22, 65, 20);
        graphics.drawImage(ballFrame, 57, 80, 20);
        graphics.drawImage(ballFrame, 93, 65, 20);
        graphics.drawImage(ballFrame, 128, 80, 20);
        graphics.drawImage(carFrame, 15, 125, 20);
        if (carPage == 1) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -125, 163, 20);
        }
        if (carPage == 2) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -175, 163, 20);
        }
        graphics.setClip(30, 72, 10, 10);
        graphics.drawImage(colorBall, 30, 72, 20);
        graphics.setClip(65, 87, 10, 12);
        graphics.drawImage(colorBall, 55, 87, 20);
        graphics.setClip(100, 72, 10, 10);
        graphics.drawImage(colorBall, 80, 72, 20);
        graphics.setClip(135, 87, 10, 10);
        graphics.drawImage(colorBall, 105, 87, 20);
        graphics.setClip(30, 95, 12, 12);
        graphics.drawImage(numberImage, 30, 95, 20);
        graphics.setClip(62, 110, 12, 12);
        graphics.drawImage(numberImage1, 50, 110, 20);
        graphics.setClip(99, 95, 12, 12);
        graphics.drawImage(numberImage, 75, 95, 20);
        graphics.setClip(133, 110, 12, 12);
        graphics.drawImage(numberImage, 97, 110, 20);
        graphics.setClip(0, 0, 0, 0);
        if ((keyState & 8) != 0) {
            colorPage = 3;
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            colorPage = 1;
            clearKeys();
        }
    }

    /**
     * Colour page 3 shows cell 2 or 5 and marks the third ball; bit 8 goes to page 4, bit 4 to
     * page 2.
     */
    private static void drawColorPage3(Graphics graphics) {
        if ((keyState & 1) != 0) {
            requestScreen(15);
            clearKeys();
        }
        if ((keyState & 2) != 0) {
            requestScreen(9);
            clearKeys();
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 64, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(36, 8, 38, 32);
        graphics.drawImage(startImageAlt, 6, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(69, 8, 32, 32);
        graphics.drawImage(penColorImage, 69, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ballFrame, 22, 65, 20);
        graphics.drawImage(ballFrame, 57, 80, 20);
        graphics.drawImage(ballFrame, 93, 65, 20);
        graphics.drawImage(ballFrame, 128, 80, 20);
        graphics.drawImage(carFrame, 15, 125, 20);
        if (carPage == 1) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -75, 163, 20);
        }
        if (carPage == 2) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -225, 163, 20);
        }
        graphics.setClip(30, 72, 10, 10);
        graphics.drawImage(colorBall, 30, 72, 20);
        graphics.setClip(65, 87, 10, 12);
        graphics.drawImage(colorBall, 55, 87, 20);
        graphics.setClip(100, 72, 10, 10);
        graphics.drawImage(colorBall, 80, 72, 20);
        graphics.setClip(135, 87, 10, 10);
        graphics.drawImage(colorBall, 105, 87, 20);
        graphics.setClip(30, 95, 12, 12);
        graphics.drawImage(numberImage, 30, 95, 20);
        graphics.setClip(62, 110, 12, 12);
        graphics.drawImage(numberImage, 50, 110, 20);
        graphics.setClip(99, 95, 12, 12);
        graphics.drawImage(numberImage1, 75, 95, 20);
        graphics.setClip(133, 110, 12, 12);
        graphics.drawImage(numberImage, 97, 110, 20);
        graphics.setClip(0, 0, 0, 0);
        if ((keyState & 8) != 0) {
            colorPage = 4;
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            colorPage = 2;
            clearKeys();
        }
    }

    /**
     * Colour page 4 shows cell 1 or 7 and marks the fourth ball; bit 8 wraps to page 1, bit 4 goes
     * to page 3.
     */
    private static void drawColorPage4(Graphics graphics) {
        if ((keyState & 1) != 0) {
            requestScreen(15);
            clearKeys();
        }
        if ((keyState & 2) != 0) {
            requestScreen(9);
            clearKeys();
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 64, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(36, 8, 38, 32);
        graphics.drawImage(startImageAlt, 6, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(69, 8, 32, 32);
        graphics.drawImage(penColorImage, 69, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ballFrame, 22, 65, 20);
        graphics.drawImage(ballFrame, 57, 80, 20);
        graphics.drawImage(ballFrame, 93, 65, 20);
        graphics.drawImage(ballFrame, 128, 80, 20);
        graphics.drawImage(carFrame, 15, 125, 20);
        if (carPage == 1) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -25, 163, 20);
        }
        if (carPage == 2) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -325, 163, 20);
        }
        graphics.setClip(30, 72, 10, 10);
        graphics.drawImage(colorBall, 30, 72, 20);
        graphics.setClip(65, 87, 10, 12);
        graphics.drawImage(colorBall, 55, 87, 20);
        graphics.setClip(100, 72, 10, 10);
        graphics.drawImage(colorBall, 80, 72, 20);
        graphics.setClip(135, 87, 10, 10);
        graphics.drawImage(colorBall, 105, 87, 20);
        graphics.setClip(30, 95, 12, 12);
        graphics.drawImage(numberImage, 30, 95, 20);
        graphics.setClip(62, 110, 12, 12);
        graphics.drawImage(numberImage, 50, 110, 20);
        graphics.setClip(99, 95, 12, 12);
        graphics.drawImage(numberImage, 75, 95, 20);
        graphics.setClip(133, 110, 12, 12);
        graphics.drawImage(numberImage1, 97, 110, 20);
        graphics.setClip(0, 0, 0, 0);
        if ((keyState & 8) != 0) {
            colorPage = 1;
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            colorPage = 3;
            clearKeys();
        }
    }

    /**
     * Repeats the colour pages' cell choice for the start and confirm screens: each carPage and
     * colorPage pair gives the same x offset as the matching colour page, and other values draw
     * nothing.
     */
    private static void drawSelectedCar(Graphics graphics) {
        if (colorPage == 1 && carPage == 1) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, 25, 163, 20);
        }
        if (carPage == 2 && colorPage == 1) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -275, 163, 20);
        }
        if (carPage == 1 && colorPage == 2) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -125, 163, 20);
        }
        if (carPage == 2 && colorPage == 2) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -175, 163, 20);
        }
        if (carPage == 1 && colorPage == 3) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -75, 163, 20);
        }
        if (carPage == 2 && colorPage == 3) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -225, 163, 20);
        }
        if (carPage == 1 && colorPage == 4) {
            graphics.drawImage(headImage1, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -25, 163, 20);
        }
        if (carPage == 2 && colorPage == 4) {
            graphics.drawImage(headImage2, 29, 135, 20);
            graphics.setClip(25, 163, 50, 50);
            graphics.drawImage(carImage, -325, 163, 20);
        }
    }

    /**
     * Page 1 confirms with 0x10 or 0x200000 and starts the race through 73; page 2 returns to
     * colour selection. Screen 77 sets playRaceMusic back to false.
     */
    private static void drawStartScreen(Graphics graphics) {
        RaceScene.playRaceMusic = true;
        switch (startPage) {
            case 1:
                graphics.drawImage(backdropImage, 0, 0, 20);
                graphics.drawImage(panelImage, 4, 1, 20);
                graphics.setClip(5, 8, 64, 32);
                graphics.drawImage(characterImage, -25, 8, 20);
                graphics.setClip(36, 8, 38, 32);
                graphics.drawImage(startImageAlt, 6, 8, 20);
                graphics.setClip(100, 8, 38, 32);
                graphics.drawImage(startImage, 68, 8, 20);
                graphics.setClip(69, 8, 32, 32);
                graphics.drawImage(penColorImage, 38, 8, 20);
                graphics.setClip(100, 8, 32, 32);
                graphics.drawImage(startImage, 100, 8, 20);
                graphics.setClip(130, 13, 32, 32);
                graphics.drawImage(pickIcon, 130, 13, 20);
                if ((keyState & 1) != 0) {
                    requestScreen(8);
                    clearKeys();
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(ballFrame, 22, 65, 20);
                graphics.drawImage(ballFrame, 57, 80, 20);
                graphics.drawImage(ballFrame, 93, 65, 20);
                graphics.drawImage(ballFrame, 128, 80, 20);
                graphics.drawImage(carFrame, 15, 125, 20);
                // The car comes from drawSelectedCar, so it matches the last colour page viewed.
                drawSelectedCar(graphics);
                graphics.setClip(30, 72, 10, 10);
                graphics.drawImage(colorBall, 30, 72, 20);
                graphics.setClip(65, 87, 10, 12);
                graphics.drawImage(colorBall, 55, 87, 20);
                graphics.setClip(100, 72, 10, 10);
                graphics.drawImage(colorBall, 80, 72, 20);
                graphics.setClip(135, 87, 10, 10);
                graphics.drawImage(colorBall, 105, 87, 20);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(startPanel, 22, 65, 20);
                if ((keyState & 8) != 0) {
                    startPage = 2;
                    clearKeys();
                }
                if ((keyState & 2) != 0) {
                    requestScreen(165);
                    clearKeys();
                }
                if ((keyState & 4) != 0) {
                    clearKeys();
                }
                if ((keyState & 0x10) != 0) {
                    requestScreen(73);
                    clearKeys();
                }
                if ((keyState & 0x200000) != 0) {
                    requestScreen(73);
                    clearKeys();
                }
                graphics.drawImage(buttonHighlight, 98, 110, 20);
                graphics.setClip(0, 0, 0, 0);
                return;
            case 2:
                drawStartScreenNo(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Second state of the start screen: confirm returns to colour select 8 instead of starting,
     * bit 4 goes back to page 1, and bit 8 is consumed.
     */
    private static void drawStartScreenNo(Graphics graphics) {
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 64, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(36, 8, 38, 32);
        graphics.drawImage(startImageAlt, 6, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(69, 8, 32, 32);
        graphics.drawImage(penColorImage, 38, 8, 20);
        graphics.setClip(100, 8, 32, 32);
        graphics.drawImage(startImage, 100, 8, 20);
        graphics.setClip(130, 13, 32, 32);
        graphics.drawImage(pickIcon, 130, 13, 20);
        if ((keyState & 1) != 0) {
            requestScreen(8);
            clearKeys();
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(ballFrame, 22, 65, 20);
        graphics.drawImage(ballFrame, 57, 80, 20);
        graphics.drawImage(ballFrame, 93, 65, 20);
        graphics.drawImage(ballFrame, 128, 80, 20);
        graphics.drawImage(carFrame, 15, 125, 20);
        drawSelectedCar(graphics);
        graphics.setClip(30, 72, 10, 10);
        graphics.drawImage(colorBall, 30, 72, 20);
        graphics.setClip(65, 87, 10, 12);
        graphics.drawImage(colorBall, 55, 87, 20);
        graphics.setClip(100, 72, 10, 10);
        graphics.drawImage(colorBall, 80, 72, 20);
        graphics.setClip(135, 87, 10, 10);
        graphics.drawImage(colorBall, 105, 87, 20);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(startPanel, 22, 65, 20);
        if ((keyState & 8) != 0) {
            clearKeys();
        }
        if ((keyState & 2) != 0) {
            requestScreen(165);
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            startPage = 1;
            clearKeys();
        }
        if ((keyState & 0x10) != 0) {
            requestScreen(8);
            clearKeys();
        }
        if ((keyState & 0x200000) != 0) {
            requestScreen(8);
            clearKeys();
        }
        graphics.drawImage(buttonNormal, 58, 110, 20);
        graphics.setClip(0, 0, 0, 0);
    }

    /**
     * Two states like the start screen. On page 1 confirm goes to the main menu and bit 8 switches
     * to page 2; page 2 returns to the start screen 9 on confirm. Bit 1 goes back to 9 on both.
     */
    private static void drawConfirmScreen(Graphics graphics) {
        switch (confirmPage) {
            case 1:
                graphics.drawImage(backdropImage, 0, 0, 20);
                graphics.drawImage(panelImage, 4, 1, 20);
                graphics.setClip(5, 8, 64, 32);
                graphics.drawImage(characterImage, -25, 8, 20);
                graphics.setClip(36, 8, 38, 32);
                graphics.drawImage(startImageAlt, 6, 8, 20);
                graphics.setClip(100, 8, 38, 32);
                graphics.drawImage(startImage, 68, 8, 20);
                graphics.setClip(69, 8, 32, 32);
                graphics.drawImage(penColorImage, 38, 8, 20);
                graphics.setClip(130, 8, 32, 32);
                graphics.drawImage(pickBackground, 130, 8, 20);
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(pictureBackground, 22, 65, 20);
                graphics.drawImage(buttonHighlight, 98, 110, 20);
                if ((keyState & 0x10) != 0) {
                    requestScreen(0);
                    clearKeys();
                }
                if ((keyState & 0x200000) != 0) {
                    requestScreen(0);
                    clearKeys();
                }
                if ((keyState & 1) != 0) {
                    requestScreen(9);
                    clearKeys();
                }
                if ((keyState & 8) != 0) {
                    confirmPage = 2;
                    clearKeys();
                }
                break;
            case 2:
                drawConfirmScreenNo(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawConfirmScreenNo(Graphics graphics) {
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.setClip(5, 8, 64, 32);
        graphics.drawImage(characterImage, -25, 8, 20);
        graphics.setClip(36, 8, 38, 32);
        graphics.drawImage(startImageAlt, 6, 8, 20);
        graphics.setClip(100, 8, 38, 32);
        graphics.drawImage(startImage, 68, 8, 20);
        graphics.setClip(69, 8, 32, 32);
        graphics.drawImage(penColorImage, 38, 8, 20);
        graphics.setClip(130, 8, 32, 32);
        graphics.drawImage(pickBackground, 130, 8, 20);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(pictureBackground, 22, 65, 20);
        graphics.drawImage(buttonNormal, 58, 110, 20);
        if ((keyState & 1) != 0) {
            requestScreen(9);
            clearKeys();
        }
        if ((keyState & 0x10) != 0) {
            requestScreen(9);
            clearKeys();
        }
        if ((keyState & 0x200000) != 0) {
            requestScreen(9);
            clearKeys();
        }
        if ((keyState & 4) != 0) {
            confirmPage = 1;
            clearKeys();
        }
    }

    /**
     * optionSelection 7, 8 and 9 select the row and set optionRow to 50, 51 and 52. Bits 1 and 2
     * change only the value on that row. lapSetting steps through 2, 3, 5, 7 and wraps;
     * weatherType stops at 60 and 62.
     */
    private static void drawOptions(Graphics graphics) {
        try {
            if (backdropImage == null) {
                backdropImage = Image.createImage("/backphoto.png");
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/panel.png");
            }
            if (functionImage == null) {
                functionImage = Image.createImage("/function.png");
            }
            if (rightArrow == null) {
                rightArrow = Image.createImage("/right.png");
            }
            if (leftArrow == null) {
                leftArrow = Image.createImage("/left.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.drawImage(functionImage, 8, 8, 20);
        graphics.setFont(font);
        graphics.setColor(255);
        graphics.drawString("\u58f0\u97f3\u63a7\u5236", 20, 60, 20);
        graphics.drawString("\u5708      \u6570", 20, 80, 20);
        graphics.drawString("\u5929      \u6c14", 20, 100, 20);
        // The row switch runs before the value switches, and moving rows clears keyState, so a
        // value key pressed in the same frame is dropped.
        switch (optionSelection) {
            case 7:
                optionRow = 50;
                graphics.drawImage(leftArrow, 90, 60, 20);
                graphics.drawImage(rightArrow, 140, 60, 20);
                if ((keyState & 8) != 0) {
                    optionSelection = 8;
                    clearKeys();
                }
                break;
            case 8:
                optionRow = 51;
                graphics.drawImage(leftArrow, 90, 80, 20);
                graphics.drawImage(rightArrow, 140, 80, 20);
                if ((keyState & 8) != 0) {
                    optionSelection = 9;
                    clearKeys();
                }
                if ((keyState & 4) != 0) {
                    optionSelection = 7;
                    clearKeys();
                }
                break;
            case 9:
                optionRow = 52;
                graphics.drawImage(leftArrow, 90, 100, 20);
                graphics.drawImage(rightArrow, 140, 100, 20);
                if ((keyState & 4) != 0) {
                    optionSelection = 8;
                    clearKeys();
                }
                break;
            default:
                break;
        }
        // soundOn follows soundSetting on every frame this screen is drawn.
        switch (soundSetting) {
            case 1:
                soundOn = true;
                graphics.drawString("\u5f00", 115, 60, 20);
                if ((keyState & 2) != 0 && optionRow == 50) {
                    soundSetting = 2;
                    clearKeys();
                }
                break;
            case 2:
                soundOn = false;
                graphics.drawString("\u5173", 115, 60, 20);
                if ((keyState & 1) != 0 && optionRow == 50) {
                    soundSetting = 1;
                    clearKeys();
                }
                break;
            default:
                break;
        }
        // Bit 2 steps 2, 3, 5, 7 and back to 2; bit 1 steps the other way.
        switch (lapSetting) {
            case 2:
                graphics.drawString("2", 116, 80, 20);
                if ((keyState & 2) != 0 && optionRow == 51) {
                    lapSetting = 3;
                    clearKeys();
                }
                if ((keyState & 1) != 0 && optionRow == 51) {
                    lapSetting = 7;
                    clearKeys();
                }
                break;
            case 3:
                graphics.drawString("3", 116, 80, 20);
                if ((keyState & 1) != 0 && optionRow == 51) {
                    lapSetting = 2;
                    clearKeys();
                }
                if ((keyState & 2) != 0 && optionRow == 51) {
                    lapSetting = 5;
                    clearKeys();
                }
                break;
            case 5:
                graphics.drawString("5", 116, 80, 20);
                if ((keyState & 1) != 0 && optionRow == 51) {
                    lapSetting = 3;
                    clearKeys();
                }
                if ((keyState & 2) != 0 && optionRow == 51) {
                    lapSetting = 7;
                    clearKeys();
                }
                break;
            case 7:
                graphics.drawString("7", 116, 80, 20);
                if ((keyState & 1) != 0 && optionRow == 51) {
                    lapSetting = 5;
                    clearKeys();
                }
                if ((keyState & 2) != 0 && optionRow == 51) {
                    lapSetting = 2;
                    clearKeys();
                }
                break;
            default:
                break;
        }
        switch (weatherType) {
            case 60:
                graphics.drawString("\u6674\u5929", 108, 100, 20);
                if ((keyState & 2) != 0 && optionRow == 52) {
                    weatherType = 61;
                    clearKeys();
                }
                break;
            case 61:
                graphics.drawString("\u96e8\u5929", 108, 100, 20);
                if ((keyState & 1) != 0 && optionRow == 52) {
                    weatherType = 60;
                    clearKeys();
                }
                if ((keyState & 2) != 0 && optionRow == 52) {
                    weatherType = 62;
                    clearKeys();
                }
                break;
            case 62:
                graphics.drawString("\u4efb\u610f", 108, 100, 20);
                if ((keyState & 1) != 0 && optionRow == 52) {
                    weatherType = 61;
                    clearKeys();
                }
                break;
            default:
                break;
        }
        // Values apply only on the back key. raceLaps takes lapSetting, and both 61 and 62 set
        // lightning.
        if ((keyState & 0x400000) != 0) {
            RaceScene.raceLaps = lapSetting;
            RaceScene.lightning = weatherType > 60;
            requestScreen(0);
            clearKeys();
        }
    }

    /**
     * Shows up to three times as 9-character slices of scoreText at y 80, 110 and 140; when
     * scoreText is empty the rows stay blank. The back key 0x400000 returns to the main menu.
     */
    private static void drawRecords(Graphics graphics) {
        try {
            if (backdropImage == null) {
                backdropImage = Image.createImage("/backphoto.png");
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/panel.png");
            }
            if (rankTitleImage == null) {
                rankTitleImage = Image.createImage("/rortitle.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.drawImage(backdropImage, 0, 0, 20);
        graphics.drawImage(panelImage, 4, 1, 20);
        graphics.drawImage(rankTitleImage, 50, 20, 20);
        if ((keyState & 0x400000) != 0) {
            requestScreen(0);
            clearKeys();
        }
        graphics.setColor(255);
        graphics.setFont(font);
        graphics.drawString("\u6392\u540d", 25, 50, 20);
        graphics.drawString("\u65f6\u95f4", 115, 50, 20);
        graphics.setColor(255);
        graphics.drawString("1", 30, 80, 20);
        if (scoreText.toString().equals("")) {
            graphics.drawString("", 110, 80, 20);
        } else {
            graphics.drawString(scoreText.toString().substring(0, 9), 90, 80, 20);
        }
        graphics.drawString("2", 30, 110, 20);
        if (scoreText.toString().equals("")) {
            graphics.drawString("", 110, 110, 20);
        } else {
            graphics.drawString(scoreText.toString().substring(9, 18), 90, 110, 20);
        }
        graphics.drawString("3", 30, 140, 20);
        if (scoreText.toString().equals("")) {
            graphics.drawString("", 110, 140, 20);
        } else {
            graphics.drawString(scoreText.toString().substring(18, 27), 90, 140, 20);
        }
    }

    /**
     * Setting helpFromPause to 1 lets help and about return here. Up, down and select are
     * exclusive, so one action runs per frame, and the cursor stops at 0 and 2. Select resumes
     * through 76, opens help, or returns to the main menu.
     */
    private static void drawPauseMenu(Graphics graphics) {
        try {
            if (pauseImage == null) {
                pauseImage = Image.createImage("/pausephto.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        helpFromPause = 1;
        if ((keyState & 8) != 0 && pauseSelection < 2) {
            pauseSelection++;
            clearKeys();
        } else if ((keyState & 4) != 0 && pauseSelection > 0) {
            pauseSelection--;
            clearKeys();
        } else if ((keyState & 0x200000) != 0 || (keyState & 0x10) != 0) {
            switch (pauseSelection) {
                case 0:
                    requestScreen(76);
                    break;
                case 1:
                    requestScreen(66);
                    break;
                case 2:
                    requestScreen(0);
                    break;
                default:
                    break;
            }
            clearKeys();
        }
        graphics.drawImage(pauseImage, 50, 65, 20);
        // The selected label is blue and the others black, 17 px apart from y 85.
        for (int i = 0; i < 3; i++) {
            if (i == pauseSelection) {
                graphics.setColor(0, 0, 255);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(pauseMenuLabels[i], 64, 85 + i * 17, 20);
        }
    }
}
