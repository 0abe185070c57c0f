import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 
 * This is the main game class.
 */
public class TwistMain extends GameMidlet implements Screen {
    // ---------------- Constants -------------------------------

    /** Object used for synchronized sections in RMS access utility methods. */
    private static final Object lock = new Object();

    // The states used by this game.
    protected static final int INIT       = 0; // Main menu, no round running
    protected static final int PLAYING    = 1; // Round in progress
    protected static final int ROUND_WON  = 2; // Longest word found, round over
    protected static final int GAME_OVER  = 3; // Time ran out
    protected static final int NEW_GAME   = 4; // Starting a new game
    protected static final int NEXT_ROUND = 5; // Starting the next round
    protected static final int QUIT       = 6; // Leaving the game

    // Key codes and game actions.
    private static final int KEY_SOFT_LEFT  = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int ACTION_UP      = 1;
    private static final int ACTION_LEFT    = 2;
    private static final int ACTION_RIGHT   = 5;
    private static final int ACTION_DOWN    = 6;
    private static final int ACTION_FIRE    = 8;

    /** Letters indexed by ball frame minus one. */
    private static final String CHAR_TABLE = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Label strings for the soft buttons.
     */
    public static final String buttonLabels[] = {
        "OK", "Yes", "No", "Back", "Menu", "Clear",
    };

    /**
     * Indexes into the screen items array.
     */
    private static final int ITEM_BACKGROUND       =  0; // Background
    private static final int ITEM_SCORE            =  1; // Round score
    private static final int ITEM_WORDS            =  2; // Words guessed count
    private static final int ITEM_TARGET           =  3; // Words to guess count
    private static final int ITEM_BTN_ENTER        =  4; // Enter word button
    private static final int ITEM_BTN_TWIST        =  5; // Twist letters button
    private static final int ITEM_BTN_CLEAR_GUESS  =  6; // Clear last letter button
    private static final int ITEM_BTN_SPELL_LAST   =  7; // Last word button
    private static final int ITEM_BTN_LIST         =  8; // See word list
    private static final int ITEM_WORD_LIST        =  9; // Correctly guessed words
    private static final int ITEM_TITLE_SCORE      = 10; // Score label
    private static final int ITEM_TITLE_TIME       = 11; // Time label
    private static final int ITEM_LETTER_BOXES     = 12; // Letter boxes
    private static final int ITEM_MINUTES          = 13; // Remaining round time minutes
    private static final int ITEM_SECONDS          = 14; // Remaining round time seconds
    /**
     * The letter slots must stay consecutive from ITEM_LETTER0 to ITEM_LETTER5. Range checks and
     * arithmetic such as focusIndex - ITEM_LETTER0 depend on that.
     */
    private static final int ITEM_LETTER0          = 33; // First letter slot
    private static final int ITEM_LETTER1          = 34; // Second letter slot
    private static final int ITEM_LETTER2          = 35; // Third letter slot
    private static final int ITEM_LETTER3          = 36; // Fourth letter slot
    private static final int ITEM_LETTER4          = 37; // Fifth letter slot
    private static final int ITEM_LETTER5          = 38; // Last letter slot
    private static final int ITEM_SCOREBOARD       = 28; // Game scoreboard
    private static final int ITEM_POPUP            = 29; // Popup messages
    private static final int ITEM_SOFT_RIGHT       = 31; // Right soft button
    private static final int ITEM_SOFT_LEFT        = 30; // Left soft button
    private static final int ITEM_STATIC_LOADING   = 32; // Loading message
    private static final int ITEM_MENU_RESUME      = 15; // Resume game
    private static final int ITEM_MENU_NEW         = 16; // New game
    private static final int ITEM_MENU_SCORES      = 19; // High scores
    private static final int ITEM_MENU_OPTIONS     = 20; // Options menu
    private static final int ITEM_MENU_HELP        = 17; // Show help
    private static final int ITEM_MENU_ABOUT       = 18; // Show about
    private static final int ITEM_MENU_EXIT        = 21; // Exit game
    private static final int ITEM_OPTION_SOUND     = 22; // Enable sound
    private static final int ITEM_OPTION_VIBRA     = 23; // Enable vibration
    private static final int ITEM_OPTION_BACK      = 25; // Back to main menu
    private static final int ITEM_MENU_ARROW_LEFT  = 26; // Selection arrow left
    private static final int ITEM_MENU_ARROW_RIGHT = 27; // Selection arrow right
    /**
     * This index is checked in handleOptionsKey and showMainMenu, but buildMenuItems never fills it,
     * so its slot stays null.
     */
    private static final int ITEM_OPTION_RESERVED  = 24; // Options item slot that is never created

    /** 
     * The focus navigation table. Each row holds an item followed by
     * the items reached from it by moving left, right, up and down.
     */
    private static final int navigationTable[][] = new int[11][5];
    static {
        // Each row is { item, left, right, up, down }. From the Twist button, left reaches Last
        // word, right reaches Enter, up reaches the first letter slot and down reaches the word
        // list button.
        navigationTable[0] = new int[] { ITEM_BTN_TWIST, ITEM_BTN_SPELL_LAST, ITEM_BTN_ENTER, ITEM_LETTER0, ITEM_BTN_LIST };
        navigationTable[1] = new int[] { ITEM_BTN_ENTER, ITEM_BTN_TWIST, ITEM_BTN_CLEAR_GUESS, ITEM_LETTER0, ITEM_BTN_LIST };
        navigationTable[2] = new int[] { ITEM_BTN_CLEAR_GUESS, ITEM_BTN_ENTER, ITEM_BTN_SPELL_LAST, ITEM_LETTER0, ITEM_BTN_LIST };
        navigationTable[3] = new int[] { ITEM_BTN_SPELL_LAST, ITEM_BTN_CLEAR_GUESS, ITEM_BTN_TWIST, ITEM_LETTER0, ITEM_BTN_LIST };
        navigationTable[4] = new int[] { ITEM_BTN_LIST, ITEM_BTN_LIST, ITEM_BTN_LIST, ITEM_BTN_ENTER, ITEM_BTN_LIST };
        // Rows 5 to 10 cover the six letter slots. Left and right wrap around, so left from the
        // first slot goes to the last and right from the last goes to the first.
        for (int i=0; i<6; i++) {
            int t = ITEM_LETTER0+i+1;
            navigationTable[5+i][0] = ITEM_LETTER0+i;     // The letter itself
            navigationTable[5+i][1] = i == 0 ? ITEM_LETTER5 : ITEM_LETTER0+i-1; // Left neighbour, wrapping
            navigationTable[5+i][2] = t <= ITEM_LETTER5 ? t : ITEM_LETTER0; // Right neighbour, wrapping
            // Up on a letter row names the letter itself, and handleGameKey treats that as "move
            // this letter to the word row" rather than as a focus move.
            navigationTable[5+i][3] = ITEM_LETTER0+i;     // Up picks the letter
            navigationTable[5+i][4] = ITEM_BTN_TWIST;     // Twist button
        }
    }

    // ---------------- Attributes ------------------------------

    /** The current state of the game. */
	private int state;

    /** The word list to query against. */
    private WordTree wordList;
    
    /** The letter slots array (each holds a ball). */
    private Widget letterSlots[];

    /** The round timer minutes display. */
    private NumberText timerMinutes;
        
    /** The round timer seconds display. */
    private NumberText timerSeconds;
    
    /** The score of this game. */
    private int score;
    
    /** The picked balls. */
    private Widget pickedTiles[];
    
    /** The number of picked balls. */
    private int pickedCount;
    
    /** The "currently" focused item. */
    private int focusIndex;

    /** The current word being guessed. */
    private String currentWord;
    
    /** The number of words guessed. */
    private int wordsFound;
    
    /** The total number of words to guess. */
    private int targetCount;

    /** The number of letters in the current word. */
    private int letterCount;
    
    /** Whether the round was won. */
    private boolean roundWon;

    /** The limit in seconds for this round. */
    private int timeLimit;

    /** Milliseconds played in this round. */
    private long elapsedMillis;
    
    //---------------- State Data -------------------------------
    
    /** The word that was submitted last. */
    private String typedWord;

    /** Ticks left before the shown popup closes. */
    private int pauseTicks;
    
    /** The animation tick. */
    private int animTick;
    
    /** The selected widget. */
    private Widget focusedItem;
        
    /** Items display on the screen. */
    private Widget screenItems[];

    /** The frame counter. */
    private int frameCount;

    /** The dirty region on this screen. */
    private Rect scratchRegion = new Rect();
    
    /** Time accumulated towards the next 25ms tick. */
    private long roundTimer;
    
    /** Exit flag. */
    private boolean quitRequested;
    
    /** Flag to prevent multiple initializations. */
    private boolean initialized;
        
    /** The frame of the left soft key icon, -1 when hidden. */
    private int leftSoftFrame;
    
    /** The frame of the right soft key icon, -1 when hidden. */
    private int rightSoftFrame;
    
    /** Flag to redraw the command bar. */
    private boolean menuDirty;

    /** The action performed by the currently open dialog. */
    private int pendingAction;

    /** Flag telling the canvas to show the help screen. */
    private boolean helpRequested;
    
    /** Flag telling the canvas to show the about screen. */
    private boolean aboutRequested;
    
    /** Whether a dialog box is shown. */
    private boolean dialogOpen;

    /** Widgets dirty area. */
    private Rect clipRegion = new Rect();

    /** 
     * Returns the first screen instance for this game.
     * @return The screen that will be the first one displayed.
     * @See Screen
     */
    public Screen createFirstScreen() {
        // The splash screen runs first. nextScreen hands control back to this screen once the
        // splash is left.
        return new SplashScreen(this);
    }

    /**
     * This method is called when control is being passed from one screen to another.
     * @param previous the screen that is being left.
     * @return The screen to be activated next, or null if the game will be terminated.
     * @See GameMidlet
     */
    public Screen nextScreen(Screen previous) {
        // Leaving the splash always lands on the game screen.
        if (previous instanceof SplashScreen) {
            return this;
        }
        // Help and about are one-shot requests. The flag is cleared before the text screen is
        // built, so coming back to this screen does not reopen it.
        if (previous == this && helpRequested) {
            helpRequested = false;
            return new TextScreen("Help",
                "THE GAME\nCreate words of at least " +
                "three letters by selecting the letter balls in order.\n" +
                "\n" +
                "You must guess one of the longest words to move " +
                "to the next round, before the time runs out.\n" +
                "\n" +
                "CONTROLS\n" +
                "Select letters with the arrow keys or the digits " +
                "'1' through '6' on the keypad.\n" +
                "\n" +
                "Enter (try a word):\n" +
                "'#' key\n" +
                "\n" +
                "Twist (scramble):\n" +
                "'*' key\n" +
                "\n" +
                "Clear last letter:\n" +
                "'7' key\n" +
                "\n" +
                "Last word:\n" +
                "'9' key\n" +
                "\n" +
                "See word list:\n" +
                "'0' key\n" +
                "\n" +
                "Pressing the 'OK' key performs the action of the " +
                "highlighted button.\n" +
                "\n" +
                "Pressing the up-arrow key moves the selected " +
                "letter to the word row.\n" +
                "\n" +
                "SUPPORT\n" +
                "Customer Service: help@acmesoft.example\n" +
                "\n"
            );
        }
        if (previous == this && aboutRequested) {
            aboutRequested = false;
            return new TextScreen("About",
                "TextTwist " + GameMidlet.version + "\n" +
                "\n" +
                "CREDITS\n" +
                "TextTwist copyright (c) Sample Puzzle Co. 2004\n" +
                "\n" +
                "J2ME version developed by Demo Works Ltd.\n" +
                "\n" +
                "Published by Acmesoft Apps Corp.\n" +
                "(c) Acmesoft Apps Corp. 2004.\n" +
                "All Rights Reserved.\n" +
                "Acmesoft, Acmesoft Apps and the bubbles logo are " +
                "registered trademarks of Acmesoft Apps Corp."
            );
        }
        // Returning null ends the game, and it happens only after update has run the QUIT state
        // through its second pass.
        if (quitRequested) {
            return null;
        }
        return this;
    }
    
    /**
     * Saves the persistent data of this screen.
     */
    public void cleanup() {
        // Settings and high scores are written whenever this screen is cleaned up, replacing the
        // whole record store.
        saveRecord();
    }

    /**
     * Updates this screen.
     * @param delta The time increment.
     * @See Screen
     * @See GameMidlet#gameLoop
     */
    public void update(long delta) {
        // Starting a game takes two or more updates. The first hides everything except the
        // background, the letter boxes and the loading message, and repaints that. Only once
        // nothing else is enabled does startRound run its blocking word list load, so the loading
        // message is already on screen while it loads.
        if (state == NEW_GAME || state == NEXT_ROUND) {
            if (anyOtherItemEnabled()) {
                showBaseItems();
                refreshItems();
            }
            else {
                startRound(state == NEW_GAME);
            }
            updateSoftKeys();
            return;
        }

        // Exiting is handled here.
        if (state == QUIT) {
            // Quitting also takes two passes. The first pass, seen while the menu Exit item is
            // still enabled, leaves only the background visible and repaints. The next pass sets
            // quitRequested, which nextScreen turns into termination.
            if (screenItems[ITEM_MENU_EXIT].isEnabled()) {
                for (int i=0; i<screenItems.length; i++) {
                    Widget item = screenItems[i];
                    if (item != null) {
                        item.setEnabled(i == ITEM_BACKGROUND);
                    }
                }
                refreshItems();
                updateSoftKeys();
            }
            else {
                quitRequested = true;
            }
            return;
        }

        // Accumulate the time for the timer.
        if (state == PLAYING && !screenItems[ITEM_MENU_EXIT].isEnabled()
            && !screenItems[ITEM_OPTION_BACK].isEnabled()
            && !screenItems[ITEM_SCOREBOARD].isEnabled()) {
            // Only advance the total time if the game is really "running".
            elapsedMillis += delta;
        }

        // Each tick is 25ms.
        roundTimer += delta;
        // At most one 25ms tick runs per update. The leftover is capped at 25, so after a long
        // stall only one extra tick is pending instead of a burst. For example, a 200ms delta runs
        // one tick and leaves 25 carried over.
        if (roundTimer >= 25) {
            roundTimer = Math.min(roundTimer - 25, 25);
            onRoundTick();
            refreshItems();        
            updateSoftKeys();
        }
    }

    /**
     * This method is called when the update method indicated that 
     * the screens needs to change if needs to change.
     * @return true when this screen needs to change.
     * @see #update
     */
    public boolean hasPendingTransition() {
        // Any of these flags makes the screen manager call nextScreen. dialogOpen is part of the
        // check, but nothing in this class sets it.
        return quitRequested || helpRequested || aboutRequested || dialogOpen;
    }

    /**
     * Performs one tick of changes on this screen.
     */
    private void refreshItems() {
        // The idea is that each item updates itself.
        for (int i=0; i<screenItems.length; i++) {
            // Slots that were never created, such as the options items on devices without sound or
            // vibration, are null and are skipped.
            Widget item = screenItems[i];
            if (item == null) {
                continue;
            }
            // The scratch rect is cleared before each item so that an item with no pending change
            // adds nothing. A width of 0 is ignored by addDirtyRegion.
            scratchRegion.setBounds(0, 0, 0, 0);            
            if (item.consumePending(frameCount, scratchRegion)) {
                addDirtyRegion(scratchRegion);
            }
        }
        // The frame counter goes up once per refresh and is passed to every item as its animation
        // time.
        frameCount++;
    }

    /**
     * Runs the timed events of the current state.
     */
    private void onRoundTick() {
        // Here all the timed events for states are run.
        int elapsed = (int)elapsedMillis;
        // The remaining time is whole seconds left. With timeLimit 180 and 65,400ms elapsed, it is
        // 180 - 65 = 115, shown as 1:55.
        int remainSeconds = timeLimit - (elapsed /1000);
        // pauseTicks counts popup ticks. 80 ticks of 25ms keep a popup up for about 2 seconds.
        // Dialogs set it to -1, so they never time out here and close only on a key press.
        if (pauseTicks > 0 && --pauseTicks == 0) {
            HighScores scoreBoard = (HighScores)screenItems[ITEM_SCOREBOARD];
            screenItems[ITEM_POPUP].setEnabled(false);
            // When the game over popup ends, a qualifying score moves straight to initials entry.
            // Otherwise the word list with every answer is shown.
            if (state == GAME_OVER) {
                // Game over.
                if (scoreBoard.qualifies(score)) {
                    // Initials entry.
                    for (int i=ITEM_LETTER0; i<=ITEM_LETTER5; i++) {
                        // The balls are hidden so that they do not paint over the full-screen
                        // scoreboard.
                        screenItems[i].setEnabled(false);
                    }
                    scoreBoard.setEnabled(true);
                    scoreBoard.startEntry(score);
                    setSoftKeys(0, 3);
                    // The score is cleared only after startEntry has been given it.
                    score = 0;
                }
                else {
                    showWordList(true);
                }
            }
        }
        if (state == PLAYING) {
            // Update the timer.
            if (remainSeconds >= 0) {
                int newMinutes = remainSeconds / 60;
                int newSeconds = remainSeconds % 60;
                // The display and the warning sound update only when the shown value changes, so
                // the warning plays once per second in the last 10 seconds rather than on every
                // tick.
                if (newSeconds != timerSeconds.getValue() || newMinutes != timerMinutes.getValue()) {
                    timerSeconds.setValue(newSeconds);
                    timerMinutes.setValue(newMinutes);
                    if (remainSeconds <= 10) {
                        GameCanvas.playSound(GameCanvas.SOUND_TIME_WARNING);
                    }
                }
            }
            else {
                // Once the limit is passed, the display is pinned at 0:00 before the round ends.
                timerSeconds.setValue(0);
                timerMinutes.setValue(0);
                endRound(false);
            }
            // Make the focused letter bounce.
            if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5
                && ++animTick % 3 == 0) {
                int letterIdx = focusIndex-ITEM_LETTER0;
                animTick = animTick % 24;               
                if (!((AnimatedSprite)letterSlots[letterIdx]).isMoving()) {
                    // tickZig goes 0,1,2,3,4,3,2,1 over the cycle, so y = 41 - (tickZig - 2) moves
                    // between 43 and 39 around the rack line at 41. A ball that is still sliding
                    // is left alone so the bounce does not cut its slide short.
                    int tickZig = animTick / 3 > 4 ? 8-(animTick/3) : (animTick/3);
                    // Rack x is 6 + 17 * slot. The slots sit at x = 6, 23, 40, 57, 74 and 91.
                    letterSlots[letterIdx].setPosition(6+17*letterIdx, 41-(tickZig-2));
                }
            }
        }
    }
    
    /**
     * Renders this screen contents onto the provided graphics context.
     * @param g The graphics context to render to.
     * @param renderAll Whether all elements should be rendered.
     * @See #addDirtyRegion
     */
    public void render(Graphics g, boolean renderAll) {
        // A full repaint marks the whole 128x128 screen dirty and tells every item it has changed.
        if (renderAll) {
            addDirtyRegion(null);
            // This is a full repaint.
            for (int i=0; i<screenItems.length; i++) {
                if (screenItems[i] != null) {
                    screenItems[i].onChanged();
                }
            }
        }
        else if (clipRegion.width <= 0) {
            // Nothing needs to be drawn.
            return;
        }
        
        // Clip the drawing to the dirty region.
        g.setClip(0, 0, 128, 128);
        // The base clip is the 128x128 screen. A partial repaint narrows it further to the dirty
        // rect.
        if (!renderAll) {
            g.clipRect(clipRegion.x, clipRegion.y, clipRegion.width, clipRegion.height);
        }
        
        // Paint all the items if they fit.
        for (int i=0; i<screenItems.length; i++) {
            Widget item = screenItems[i];
            if (item == null) {
                continue;
            }
            Rect r = item.getBounds();
            // Only items that overlap the dirty area are painted. Array order is the paint order,
            // so higher indexes are drawn on top; the popup, soft keys and loading message sit
            // above the background and buttons.
            if (clipRegion.intersects(r)) {
                item.paint(g);
            }
        }
        // The dirty area is emptied once it has been painted, so the next frame starts with
        // nothing to draw.
        clipRegion.setBounds(0, 0, 0, 0);
    }
    
    /**
     * Adds a dirty region on this screen.
     */
    public void addDirtyRegion(Rect area) {
        // A null area means the whole screen. A zero-width area means nothing and is ignored.
        if (area == null) {
            // Full repaint requested.
            clipRegion.setBounds(0, 0, 128, 128);
        }
        else if (area.width == 0) {
            return;
        }
        else {
            // A width of 0 marks the dirty region as empty, so the first rect is copied in rather
            // than united with a stale region.
            if (clipRegion.width == 0) {
                clipRegion.copyFrom(area);
            }
            else {
                clipRegion.union(area);
            }
        }
    }

    /**
     * Returns the region that needs to be drawn in this render cycle.
     */
    public boolean drawRegion(Rect rect) {
        // This reports false when nothing is dirty. The rect is copied either way.
        rect.copyFrom(clipRegion);
        return clipRegion.width > 0;
    }

    /**
     * Sets the frames of the soft key icons.
     */
    private void setSoftKeys(int left, int right) {
        // The command bar is flagged for a redraw only when a frame actually changes. A value of
        // -1 hides that soft key.
        if (leftSoftFrame != left) {
            leftSoftFrame = left;
            menuDirty = true;
        }
        if (rightSoftFrame != right) {
            rightSoftFrame = right;
            menuDirty = true;
        }
    }

    /**
     * Applies the pending soft key frames. It is a no-op unless setSoftKeys changed something
     * since the last call.
     */
    private void updateSoftKeys() {
        if (!menuDirty) {
            return;
        }
        menuDirty = false;
        if (leftSoftFrame == -1) {
            screenItems[ITEM_SOFT_LEFT].setEnabled(false);
        }
        else {
            ((AnimatedSprite)screenItems[ITEM_SOFT_LEFT]).setFrame(leftSoftFrame);
            screenItems[ITEM_SOFT_LEFT].setEnabled(true);
        }
        if (rightSoftFrame == -1) {
            screenItems[ITEM_SOFT_RIGHT].setEnabled(false);
        }
        else {
            ((AnimatedSprite)screenItems[ITEM_SOFT_RIGHT]).setFrame(rightSoftFrame);
            screenItems[ITEM_SOFT_RIGHT].setEnabled(true);
        }
    }

    /**
     * Shows only the background, the letter boxes and the loading message.
     */
    private void showBaseItems() {
        // Used while a new round is being prepared: everything except the background, letter boxes
        // and loading message is hidden.
        for (int i=0; i<screenItems.length; ++i) {
            Widget item = screenItems[i];
            if (item != null) {
                item.setEnabled(i == ITEM_BACKGROUND
                    || i == ITEM_LETTER_BOXES || i == ITEM_STATIC_LOADING);
            }
        }
    }

    /**
     * Determines whether any item besides the background, the letter
     * boxes and the loading message is still enabled.
     */
    private boolean anyOtherItemEnabled() {
        // This returns false only once everything showBaseItems hides is really disabled. update
        // waits for that before it loads the round.
        for (int i=0; i<screenItems.length; ++i) {
            Widget item = screenItems[i];
            if (item != null && i != ITEM_BACKGROUND && i != ITEM_LETTER_BOXES
                && i != ITEM_STATIC_LOADING && item.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the displayable used by this screen.
     */
    public Displayable getDisplayable() {
        return GameCanvas.getDisplayable();
    }

    /**
     * Initialize this screen.
     * This is meant to be called when the screen is set as current.
     */
    public void init() throws Exception {
        // The command bar is always redrawn when this screen becomes current again, for example
        // after returning from help or about.
        menuDirty = true;
        if (!initialized) {
            initialized = true;

            // One-time setup runs only on the first activation. Later activations keep the game
            // state and just run one tick and refresh.
            state = INIT;
            frameCount = 0;
            roundTimer = 0;
            leftSoftFrame = -1;
            rightSoftFrame = -1;
            wordList = new WordTree();  
            pickedTiles = new Widget[6];
            letterSlots = new Widget[6];            

            // The items must exist before loadRecord, which writes the saved sound and vibration
            // labels and the high scores into them.
            buildScreenItems();
            loadRecord();
            GameCanvas.onExit();
            showMainMenu(true);
        }
        else {
            // On return from help or about, one tick is run and the display refreshed without a
            // full reset.
            onRoundTick();
            refreshItems();
            updateSoftKeys();
        }
    }

    /**
     * Called when this screen stops being current; nothing to do.
     */
    public void hide() {
    }

    // Loads the settings and high scores from the first record
    // of the "TextTwist" record store.
    private void loadRecord() {
        // The lock keeps a load from running at the same time as a save on the same record store.
        synchronized (lock) {
            byte recordData[] = null;
            try {
                // If the store does not exist yet, opening it without create throws. The exception
                // is swallowed and recordData stays null.
                RecordStore store = RecordStore.openRecordStore("TextTwist", false);
                // If store fails to open (no data) do nothing.
                if (store.getNumRecords() > 0) {
                    // Only record 1 is read. saveRecord deletes and recreates the store so that
                    // its single record is always the first one.
                    recordData = store.getRecord(1);
                }
                store.closeRecordStore();
            }
            catch (Exception exc) {  }
            if (recordData == null) {
                // Recordstore empty or not found, so no data to load
                return;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(recordData));
            try {
                // Format 2 is a version int, the sound flag, the vibration flag, and then the high
                // score data. A record with any other version is ignored and the defaults are
                // kept.
                int storeVersion = stream.readInt();
                if (storeVersion == 2) {
                    boolean soundEnabled = stream.readBoolean();
                    boolean vibraEnabled = stream.readBoolean();
                    GameCanvas.setSoundEnabled(soundEnabled);
                    GameCanvas.setVibraEnabled(vibraEnabled);
                    HighScores scoreBoard;
                    // The option labels exist only on devices that support that feature, so they
                    // are null-checked before being updated.
                    if (screenItems[ITEM_OPTION_SOUND] != null) {
                        ((AlignedText)screenItems[ITEM_OPTION_SOUND]).setText(
                            soundEnabled ? "Sound: On" : "Sound: Off");
                    }
                    if (screenItems[ITEM_OPTION_VIBRA] != null) {
                        ((AlignedText)screenItems[ITEM_OPTION_VIBRA]).setText(
                            vibraEnabled ? "Vibration: On" : "Vibration: Off");
                    }
                    scoreBoard = (HighScores)screenItems[ITEM_SCOREBOARD];
                    scoreBoard.read(stream);
                }
                stream.close();
            }
            catch (Exception exc) {  }
        }
    }
    
    // Stores the settings and high scores, replacing the record store.
    private void saveRecord() {
        // The record is built fully in memory first, so a failure while writing leaves the
        // existing store untouched.
        synchronized (lock) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(os);
            
            // Create a buffer of data with all we want to save.
            try {
                // The field order here must match what loadRecord reads, and the version must
                // match the value loadRecord checks.
                stream.writeInt(2); // Version of the storage format.
                stream.writeBoolean(GameCanvas.isSoundEnabled());
                stream.writeBoolean(GameCanvas.isVibraEnabled());
                ((HighScores)screenItems[ITEM_SCOREBOARD]).write(stream);
                stream.close();
            }
            catch (Exception exc) {
                return; // Fails here, data cannot go in the store.
            }
            byte data[] = os.toByteArray();
    
            // Be sure we delete the actual game data to overwrite with new data.
            try {
                // The store is dropped and recreated so the new data goes into record 1, which is
                // the record loadRecord reads.
                RecordStore.deleteRecordStore("TextTwist");
            }
            catch (Exception exc) {
                // Exceptions here (i.e. record does not exist) can be ignored.
            }

            // Store the data in the new storage.
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("TextTwist", true);
                store.addRecord(data, 0, data.length);
            }
            catch (Exception exc) {  }
            try {
                store.closeRecordStore();
            }
            catch (Exception exc) {  }
        }
    }
    
    /**
     * Constructs all of the screen items.
     */
    private void buildScreenItems() throws Exception {
        // 39 slots cover indexes 0 to 38. Unused option indexes stay null, and every loop over
        // screenItems must skip nulls.
        screenItems = new Widget[39];
        Widget temp;
        
        // The background.
        temp = new Widget();
        temp.setImage(GameMidlet.loadImage("/Bgnd.png"));
        screenItems[ITEM_BACKGROUND] = temp;

        // The popup text.
        AnimatedSprite popup = new AnimatedSprite(new GlyphImage("/Dialog.raw"), 1, 7);
        popup.setPosition(9, 58);
        popup.setEnabled(false);
        screenItems[ITEM_POPUP] = popup;
        
        // The words list area.
        WordListPanel wordList = new WordListPanel(
            GameMidlet.loadImage("/LettersGuessed.png"),
            GameMidlet.loadImage("/LettersNotGuessed.png"),
            2, 21, 124, 74);
        wordList.setEnabled(false);
        screenItems[ITEM_WORD_LIST] = wordList;

        // The balls.
        AnimatedSprite ball = new AnimatedSprite(GameMidlet.loadImage("/Balls.png"), 9, 3);
        ball.setEnabled(false);
        for (int i=ITEM_LETTER0; i<=ITEM_LETTER5; ++i) {
            // All six letter slots are copies of one ball sprite. Their frame is set per letter
            // when a round starts.
            screenItems[i] = ball.copy();
        }

        // The score and time labels.
        Image image = GameMidlet.loadImage("/Labels.png");
        AnimatedSprite label = new AnimatedSprite(image, 1, 2);
        label.setEnabled(false);
        label.setFrame(0);
        label.setPosition(1, 96);
        screenItems[ITEM_TITLE_SCORE] = label;
        label = new AnimatedSprite(image, 1, 2);
        label.setEnabled(false);
        label.setFrame(1);
        label.setPosition(1, 108);
        screenItems[ITEM_TITLE_TIME] = label;
        
        // The letter boxes.
        AnimatedSprite box = new AnimatedSprite(GameMidlet.loadImage("/Boxes.png"), 1, 1);
        box.setEnabled(false);
        box.setPosition(0, 22);
        screenItems[ITEM_LETTER_BOXES] = box;

        Image img;
        img = GameMidlet.loadImage("/GameButtons.png");
        
        // The play buttons.
        ToggleWidget button;
        // All four game buttons share one image. The last three arguments choose the same frame
        // for each of the button's states.
        button = new ToggleWidget(img, 1, 4, 2, 2, 2);
        button.setOn(true);
        button.setEnabled(false);
        button.setPosition(66, 58);
        screenItems[ITEM_BTN_CLEAR_GUESS] = button;
        button = new ToggleWidget(img, 1, 4, 1, 1, 1);
        button.setOn(true);
        button.setEnabled(false);
        button.setPosition(34, 58);
        screenItems[ITEM_BTN_ENTER] = button;
        button = new ToggleWidget(img, 1, 4, 3, 3, 3);
        button.setOn(true);
        button.setEnabled(false);
        button.setPosition(98, 58);
        screenItems[ITEM_BTN_SPELL_LAST] = button;
        button = new ToggleWidget(img, 1, 4, 0, 0, 0);
        button.setOn(true);
        button.setEnabled(false);
        button.setPosition(2, 58);
        screenItems[ITEM_BTN_TWIST] = button;
        button = new ToggleWidget(GameMidlet.loadImage("/ButtonList.png"), 1, 1, 1, 1, 1);
        button.setOn(true);
        button.setEnabled(false);
        button.setPosition(24, 81);
        screenItems[ITEM_BTN_LIST] = button;
        
        // Action menu items.
        buildMenuItems();

        // The score readings.
        img = GameMidlet.loadImage("/Numbers.png");
        NumberText number;
        // The score counter is shown with its own image.
        number = new NumberText(false, false);
        number.setImage(img);
        number.setPosition(48, 98);
        number.setAlign(0);
        number.setValue(0);
        number.setEnabled(false);
        screenItems[ITEM_SCORE] = number;
        number = new NumberText(false, false);
        number.setImage(img);
        number.setPosition(48, 110);
        number.setAlign(0);
        number.setValue(0);
        // This re-disables ITEM_SCORE. The minutes counter built just above keeps whatever enabled
        // state NumberText starts with.
        screenItems[ITEM_SCORE].setEnabled(false);
        timerMinutes = number;
        screenItems[ITEM_MINUTES] = timerMinutes;
        number = new NumberText(false, false);
        number.setImage(img);
        number.setPosition(61, 110);
        number.setAlign(0);
        // Two minimum digits keep the seconds zero-padded, so 65 seconds left shows as 1:05.
        number.setMinDigits(2);
        number.setValue(0);
        // This again re-disables ITEM_SCORE, not the seconds counter.
        screenItems[ITEM_SCORE].setEnabled(false);
        timerSeconds = number;
        screenItems[ITEM_SECONDS] = timerSeconds;

        // The counters.
        number = new NumberText(false, false);
        number.setImage(img);
        number.setPosition(118, 25);
        // The word counters are drawn with alignment 1 from x 118.
        number.setAlign(1);
        number.setValue(0);
        number.setEnabled(false);
        screenItems[ITEM_WORDS] = number;
        number = new NumberText(false, false);
        number.setImage(img);
        number.setPosition(118, 44);
        number.setAlign(1);
        number.setValue(0);
        number.setEnabled(false);
        screenItems[ITEM_TARGET] = number;

        // Soft labels.
        img = GameMidlet.loadImage("/Soft.png");
        // The soft key sheet has 6 frames. Frame numbers passed to setSoftKeys pick one of them,
        // and -1 hides the key.
        AnimatedSprite softEndButton = new AnimatedSprite(img, 1, 6);
        softEndButton.setFrame(0);
        softEndButton.setPosition(101, 121);
        softEndButton.setEnabled(false);
        screenItems[ITEM_SOFT_RIGHT] = softEndButton;
        AnimatedSprite softStartButton = new AnimatedSprite(img, 1, 6);
        softStartButton.setFrame(0);
        softStartButton.setPosition(2, 121);
        softStartButton.setEnabled(false);
        screenItems[ITEM_SOFT_LEFT] = softStartButton;

        // Loading static.
        AnimatedSprite loading = new AnimatedSprite(GameMidlet.loadImage("/Loading.png"), 1, 1);
        loading.setFrame(0);
        loading.setPosition(22, 70);
        loading.setEnabled(false);
        screenItems[ITEM_STATIC_LOADING] = loading;
        
        // The initials scoreboard area.
        HighScores scoreBoard = new HighScores(128, 121);
        scoreBoard.setPosition(0, 0);
        scoreBoard.setEnabled(false);
        screenItems[ITEM_SCOREBOARD] = scoreBoard;
    }

    /**
     * The Options entry and its submenu exist only when the device supports sound or vibration.
     */
    private boolean hasOptionsMenu() {
        return GameCanvas.isSoundSupported() || GameCanvas.isVibraSupported();
    }
    
    private void buildMenuItems() throws Exception {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        AlignedText button;
        // Menu items are anchored on x 64, the screen centre, with one item every 12 pixels
        // starting at y 23.
        int buttonX = 64;
        int buttonY = 11;
        int buttonStep = 12;
        
        button = new AlignedText("Resume Game", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_MENU_RESUME] = button;
        button = new AlignedText("New Game", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_MENU_NEW] = button;
        button = new AlignedText("High Scores", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_MENU_SCORES] = button;
        // Without an options menu the items below move up one row, and the key handlers use a
        // shorter item list to match.
        if (hasOptionsMenu()) {
            button = new AlignedText("Options", f, 0xFFFFFF, 0, true, false);
            buttonY += buttonStep;
            button.setAnchor(buttonX, buttonY);
            button.setEnabled(false);
            screenItems[ITEM_MENU_OPTIONS] = button;
        }
        button = new AlignedText("Help", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_MENU_HELP] = button;
        button = new AlignedText("About", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_MENU_ABOUT] = button;
        button = new AlignedText("Exit", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_MENU_EXIT] = button;
    
        Image menuImg = GameMidlet.loadImage("/Menu.png");
        AnimatedSprite arrow = new AnimatedSprite(menuImg, 1, 1);
        arrow.setEnabled(false);
        arrow.setFrame(0);
        screenItems[ITEM_MENU_ARROW_LEFT] = arrow;
        // The right arrow is a copy of the left one, so both can be positioned on their own.
        screenItems[ITEM_MENU_ARROW_RIGHT] = arrow.copy();
        
        // From here on every item is an options item. On devices with neither feature their slots
        // stay null.
        if (!hasOptionsMenu()) {
            return;
        }
        
        // The options items start at y 47 and step down 12 pixels per item.
        buttonY = 35;
        if (GameCanvas.isSoundSupported()) {
            button = new AlignedText(
                GameCanvas.isSoundEnabled() ? "Sound: On" : "Sound: Off",
                f, 0xFFFFFF, 0, true, false);
            buttonY += buttonStep;
            button.setAnchor(buttonX, buttonY);
            button.setEnabled(false);
            screenItems[ITEM_OPTION_SOUND] = button;
        }
        if (GameCanvas.isVibraSupported()) {
            button = new AlignedText(
                GameCanvas.isVibraEnabled() ? "Vibration: On" : "Vibration: Off",
                f, 0xFFFFFF, 0, true, false);
            buttonY += buttonStep;
            button.setAnchor(buttonX, buttonY);
            button.setEnabled(false);
            screenItems[ITEM_OPTION_VIBRA] = button;
        }
        button = new AlignedText("Back", f, 0xFFFFFF, 0, true, false);
        buttonY += buttonStep;
        button.setAnchor(buttonX, buttonY);
        button.setEnabled(false);
        screenItems[ITEM_OPTION_BACK] = button;
    }

    /**
     * Changes the focused items for the menu.
     * Disables any previously selected item.
     * @param item The new selected item.
     */
    public void setFocus(Widget item) {
        // Remove focus from the selected item.
        if (focusedItem != null) {
            // The enabled flag is saved before the highlight is removed and restored after, so
            // changing focus never shows or hides an item.
            boolean enabled = focusedItem.isEnabled();
            if (focusedItem instanceof ToggleWidget) {
                ((ToggleWidget)focusedItem).setState(1);
            }
            else if (focusedItem instanceof AlignedText) {
                ((AlignedText)focusedItem).setState(1);
                screenItems[ITEM_MENU_ARROW_LEFT].setEnabled(false);
                screenItems[ITEM_MENU_ARROW_RIGHT].setEnabled(false);
            }
            focusedItem.setEnabled(enabled);
        }
        
        // Move the focus to the new item.
        focusedItem = item;
        if (focusedItem != null) {
            if (focusedItem instanceof ToggleWidget) {
                ToggleWidget button = (ToggleWidget)focusedItem;
                // Toggle buttons that are switched off are not highlighted.
                if (button.isOn()) {
                    button.setState(2);
                }
            }
            else if (focusedItem instanceof AlignedText) {
                AlignedText button = (AlignedText)focusedItem;
                // Only menu text with isOn set is highlighted and gets the arrows, 3 pixels
                // to each side.
                if (button.isOn()) {
                    button.setState(2);
                    int gap = screenItems[ITEM_MENU_ARROW_LEFT].getWidth();
                    screenItems[ITEM_MENU_ARROW_LEFT].setPosition(
                        button.getX() - gap - 3, button.getY());
                    screenItems[ITEM_MENU_ARROW_LEFT].setEnabled(true);
                    screenItems[ITEM_MENU_ARROW_RIGHT].setPosition(
                        button.getX() + button.getWidth() + 3, button.getY());
                    screenItems[ITEM_MENU_ARROW_RIGHT].setEnabled(true);
                }
            }
        }
    }

    /**
     * Determines whether the specified item is currently focused in this menu.
     */
    public boolean isFocused(Widget item) {
        return item != null && item == focusedItem;
    }

    /**
     * Indicates a key has been pressed.
     * @param keyCode The keyboard code.
     * @param keyAction The keyboard action.
     */
    public void keyPressed(int keyCode, int keyAction) {
        // An open popup is handled first, and the dialog frames keep every key for themselves.
        AnimatedSprite popup = (AnimatedSprite)screenItems[ITEM_POPUP];
        if (popup.isEnabled()) {
            // Frame 5 confirms New Game or Exit during a running game. Left soft or fire carries
            // out pendingAction, and right soft cancels back to the menu.
            if (popup.getFrame() == 5) {
                // The confirmation dialog.
                if (keyCode == KEY_SOFT_LEFT || keyAction == ACTION_FIRE) {
                    if (pendingAction == ITEM_MENU_EXIT) {
                        state = QUIT;
                        setSoftKeys(-1, -1);
                    }
                    else {
                        // Else it's just a new game dialog.
                        setPlayState(true);
                    }
                    // The popup closes in either case. A new game only sets the state here; update
                    // then starts the round.
                    popup.setEnabled(false);
                }
                else if (keyCode == KEY_SOFT_RIGHT) {
                    setSoftKeys(0, 3);
                    popup.setEnabled(false);
                }
                return;
            }
            else if (popup.getFrame() == 6) {
                // The high score reset dialog.
                HighScores board = (HighScores)screenItems[ITEM_SCOREBOARD];
                if (keyCode == KEY_SOFT_LEFT || keyAction == ACTION_FIRE) {
                    board.reset();
                    popup.setEnabled(false);
                    setSoftKeys(0, -1);
                }
                else if (keyCode == KEY_SOFT_RIGHT) {
                    board.markDirty();
                    if (board.getCount() > 0) {
                        setSoftKeys(0, 5);
                    }
                    else {
                        setSoftKeys(0, -1);
                    }
                    popup.setEnabled(false);
                }
                return;
            }
            else if (popup.getFrame() == 4) {
                // The game over message ignores keys.
                return;
            }
        }
        // Any other popup closes on a key press.
        popup.setEnabled(false);
        
        // Keys go to the topmost layer in this order: scoreboard, options menu, main menu, word
        // list, game board. The menu Exit item and the options Back item are always enabled
        // together with their menus, so they are used as visibility markers.
        if (screenItems[ITEM_SCOREBOARD].isEnabled()) {
            HighScores board = (HighScores)screenItems[ITEM_SCOREBOARD];
            // handleScoreBoardKey returns false when the board is closed with left soft. After game
            // over, the answers are then revealed.
            if (!handleScoreBoardKey(board, keyCode, keyAction)) {
                board.setEnabled(false);
                if (state == GAME_OVER) {
                    showWordList(true);
                }
                else {
                    setSoftKeys(0, state == PLAYING || state == ROUND_WON ? 3 : -1);
                }
            }
        }
        else if (screenItems[ITEM_OPTION_BACK].isEnabled()) {
            handleOptionsKey(keyCode, keyAction);
        }
        else if (screenItems[ITEM_MENU_EXIT].isEnabled()) {
            handleStartMenuKey(keyCode, keyAction);
        }
        else if (screenItems[ITEM_WORD_LIST].isEnabled()) {
            handleWordListKey(keyCode, keyAction);
        }
        else {
            handleGameKey(keyCode, keyAction);
        }
    }

    /**
     * Handles the keys on the options menu.
     */
    private boolean handleOptionsKey(int keyCode, int keyAction) {
        // Indexes of the options items shown.
        int itemRefs[] = new int[4];
        
        int itemCount = 0;
        if (GameCanvas.isSoundSupported()) {
            itemRefs[itemCount++] = ITEM_OPTION_SOUND;
        }
        if (GameCanvas.isVibraSupported()) {
            itemRefs[itemCount++] = ITEM_OPTION_VIBRA;
        }
        itemRefs[itemCount++] = ITEM_OPTION_BACK;

        // If nothing in the list has focus, the first entry is treated as focused.
        int focused = 0;
        for (int i=0; i<itemCount; i++) {
            if (isFocused(screenItems[itemRefs[i]])) {
                focused = i;
                break;
            }
        }

        // Right soft always returns from options to the main menu.
        if (keyCode == KEY_SOFT_RIGHT) {
            // Always fire this one.
            showOptionsMenu(false);
            return true;
        }
        else if (keyCode == KEY_SOFT_LEFT || keyAction == ACTION_FIRE) {
            switch (itemRefs[focused]) {
                case ITEM_OPTION_SOUND: {
                    if (GameCanvas.isSoundSupported()) {
                        boolean enable = !GameCanvas.isSoundEnabled();
                        GameCanvas.setSoundEnabled(enable);
                        ((AlignedText)screenItems[ITEM_OPTION_SOUND]).setText(enable ? "Sound: On" : "Sound: Off");
                        setFocus(screenItems[ITEM_OPTION_SOUND]);
                        GameCanvas.playSound(GameCanvas.SOUND_CONFIRM);
                    }
                    return true;
                }
                case ITEM_OPTION_VIBRA: {
                    if (GameCanvas.isVibraSupported()) {
                        boolean enable = !GameCanvas.isVibraEnabled();
                        GameCanvas.setVibraEnabled(enable);
                        ((AlignedText)screenItems[ITEM_OPTION_VIBRA]).setText(enable ? "Vibration: On" : "Vibration: Off");
                        setFocus(screenItems[ITEM_OPTION_VIBRA]);
                        GameCanvas.vibrate(500);
                    }
                    return true;
                }
                case ITEM_OPTION_RESERVED: {
                    return true;
                }
                case ITEM_OPTION_BACK: {
                    showOptionsMenu(false);
                    break;
                }
            }
        }
        else if (keyAction == ACTION_UP) {
            // Up and down wrap around the visible options.
            if (--focused < 0) {
                focused = itemCount - 1;
            }
            setFocus(screenItems[itemRefs[focused]]);
            return true;
        }
        else if (keyAction == ACTION_DOWN) {
            if (++focused >= itemCount) {
                focused = 0;
            }
            setFocus(screenItems[itemRefs[focused]]);
            return true;
        }
        return false;
    }

    /**
     * This method handles the key event on the start menu.
     */
    private boolean handleStartMenuKey(int keyCode, int keyAction) {
        // The array which has references to all screen items.
        int itemRefs[];

        if (hasOptionsMenu()) {
            itemRefs = new int[7];
            itemRefs[0] = ITEM_MENU_RESUME;
            itemRefs[1] = ITEM_MENU_NEW;
            itemRefs[2] = ITEM_MENU_SCORES;
            itemRefs[3] = ITEM_MENU_OPTIONS;
            itemRefs[4] = ITEM_MENU_HELP;
            itemRefs[5] = ITEM_MENU_ABOUT;
            itemRefs[6] = ITEM_MENU_EXIT;
        }
        else {
            itemRefs = new int[6];
            itemRefs[0] = ITEM_MENU_RESUME;
            itemRefs[1] = ITEM_MENU_NEW;
            itemRefs[2] = ITEM_MENU_SCORES;
            itemRefs[3] = ITEM_MENU_HELP;
            itemRefs[4] = ITEM_MENU_ABOUT;
            itemRefs[5] = ITEM_MENU_EXIT;
        }
        
        // Establish what items show on the menu.
        int startIndex = screenItems[itemRefs[0]].isEnabled() ? 0 : 1;
        
        // Establish what item is focused.
        int focused = 0;
        for (int i=0; i<itemRefs.length; i++) {
            if (isFocused(screenItems[itemRefs[i]])) {
                focused = i;
                break;
            }
        }
        
        AnimatedSprite popup = (AnimatedSprite)screenItems[ITEM_POPUP];
        // Right soft resumes only a game in progress. After a won round, Resume is used to go on
        // to the next round.
        if (keyCode == KEY_SOFT_RIGHT) {
            // Always fire this one.
            if (state == PLAYING) {
                showMainMenu(false);
            }
            return true;
        }
        else if (keyCode == KEY_SOFT_LEFT || keyAction == ACTION_FIRE) {
            switch (itemRefs[focused]) {
                case ITEM_MENU_RESUME: {
                    if (state == PLAYING) {
                        showMainMenu(false);
                    }
                    else if (state == ROUND_WON) {
                        setPlayState(false);
                    }
                    return true;
                }
                case ITEM_MENU_NEW: {
                    // Starting over or exiting while a game can be resumed first asks for
                    // confirmation through popup frame 5. pauseTicks of -1 keeps the dialog up
                    // until a key answers it.
                    if (screenItems[ITEM_MENU_RESUME].isEnabled()) {
                        popup.setFrame(5);
                        popup.setEnabled(true);
                        pauseTicks = -1;
                        pendingAction = ITEM_MENU_NEW;
                        setSoftKeys(1, 2);
                    }
                    else {
                        setPlayState(true);
                    }
                    return true;
                }
                case ITEM_MENU_OPTIONS: {
                    showOptionsMenu(true);
                    break;
                }
                case ITEM_MENU_SCORES: {
                    HighScores scoreBoard = (HighScores)screenItems[ITEM_SCOREBOARD];
                    scoreBoard.setEnabled(true);
                    // Opening the scores from the menu shows the list without starting initials
                    // entry. The clear key (frame 5) is offered only when there are scores.
                    scoreBoard.cancelEntry();
                    if (scoreBoard.getCount() > 0) {
                        setSoftKeys(0, 5);
                    }
                    else {
                        setSoftKeys(0, -1);
                    }
                    return true;
                }
                case ITEM_MENU_HELP: {
                    // These flags are picked up by hasPendingTransition and nextScreen.
                    helpRequested = true;
                    return true;
                }
                case ITEM_MENU_ABOUT: {
                    aboutRequested = true;
                    return true;
                }
                case ITEM_MENU_EXIT: {
                    if (screenItems[ITEM_MENU_RESUME].isEnabled()) {
                        popup.setFrame(5);
                        popup.setEnabled(true);
                        pauseTicks = -1;
                        pendingAction = ITEM_MENU_EXIT;
                        setSoftKeys(1, 2);
                    }
                    else {
                        state = QUIT;
                        setSoftKeys(-1, -1);
                    }
                    return true;
                }
            }
        }
        else if (keyAction == ACTION_UP) {
            // Wrapping up from the first visible entry goes to Exit.
            if (--focused < startIndex) {
                focused = itemRefs.length - 1;
            }
            setFocus(screenItems[itemRefs[focused]]);
            return true;
        }
        else if (keyAction == ACTION_DOWN) {
            if (++focused >= itemRefs.length) {
                focused = startIndex;
            }
            setFocus(screenItems[itemRefs[focused]]);
            return true;
        }
        return false;
    }

    /**
     * This method handles the keys on the word guessing list.
     */
    private boolean handleWordListKey(int keyCode, int keyAction) {
        switch (state) {
            case GAME_OVER: {
                // After game over, the word list closes only once the popup has finished counting
                // down.
                if (pauseTicks <= 0 && (keyCode == KEY_SOFT_LEFT || keyAction == ACTION_FIRE)) {
                    // Game over message is shown.
                    state = INIT;
                    showWordList(false);
                    showMainMenu(true);
                    return true;
                }
                break;
            }
            case ROUND_WON: {
                if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT || keyAction == ACTION_FIRE) {
                    setPlayState(false);
                    return true;
                }
                break;
            }
            case PLAYING: {
                // While playing, the word list is a view that any of these keys closes, going back
                // to the board.
                if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT || keyAction == ACTION_FIRE || keyCode == '0') {
                    showWordList(false);
                    return true;
                }
                break;
            }
        }
        // Keys not consumed above scroll the list.
        WordListPanel wordList = (WordListPanel)screenItems[ITEM_WORD_LIST];
        if (keyAction == ACTION_UP) {
            wordList.scrollUp();
        }
        else if (keyAction == ACTION_DOWN) {
            wordList.scrollDown();
        }
        return false;        
    }
    
    /**
     * Looks up the item to focus when navigating from a row of the table.
     * @param row The navigation table row of the focused item.
     * @param dir the column of the navigation direction.
     * @return the item to focus.
     */
    public int nextNavTarget(int row, int dir) {
        // Layout links.
        if (row < 0) {
            // A focus that is not in the table, such as an item off the navigation grid, starts
            // over at the Twist button.
            return ITEM_BTN_TWIST;
        }
        // Switched-off toggle buttons are skipped by following the same direction from them. A
        // link to an item without a row ends the walk at once, and so does a widget that is not a
        // toggle.
        while (true) {
            int link = navigationTable[row][dir];
            row = findNavRow(link);
            Widget item = screenItems[link];
            // Skip buttons that are turned off.
            if (row == -1 || !(item instanceof ToggleWidget)
                || ((ToggleWidget)item).isOn()) {
                return link;
            }
        }
    }
    
    /**
     * This method handles the key events when in the "game" state.
     */
    private boolean handleGameKey(int keyCode, int keyAction) {
        // This also takes the highlight off the old focus, so refreshFocus at the end can
        // highlight the new one.
        int row = clearFocusHighlight();
        // Digits 1 to 6 pick the ball in that rack position directly. A position that is already
        // empty is ignored.
        if (keyCode == '1') {
            moveTileToWord(0);
        }
        else if (keyCode == '2') {
            moveTileToWord(1);
        }
        else if (keyCode == '3') {
            moveTileToWord(2);
        }
        else if (keyCode == '4') {
            moveTileToWord(3);
        }
        else if (keyCode == '5') {
            moveTileToWord(4);
        }
        else if (keyCode == '6') {
            moveTileToWord(5);
        }
        else if (keyCode == '7') {
            returnTilesToRack(false);
        }
        else if (keyCode == '8') {
            // The '8' key has no action.
        }
        else if (keyCode == '9') {
            autoSpellWord(typedWord);
        }
        else if (keyCode == '0') {
            // 0 opens the word list view, and focus returns to the first letter for when the list
            // closes.
            showWordList(true);
            focusIndex = ITEM_LETTER0;
        }
        else if (keyCode == '*') {
            twistTiles();
        }
        else if (keyCode == '#') {
            // A true result means the round ended. The board is not touched then, since the
            // round-end layout is already in place.
            if (submitWord()) {
                // Transitions to next game, no need to refresh focus.
                return true;
            }
        }
        else if (keyCode == KEY_SOFT_LEFT || keyAction == ACTION_FIRE) {
            // These keys perform the selected action. So they
            // depend on the current selection.
            switch (focusIndex) {
                case ITEM_BTN_ENTER: {
                    if (submitWord()) {
                        // Transitions to next game, no need to refresh focus.
                        return true;
                    }
                    focusIndex = ITEM_LETTER0;
                    break;
                }
                case ITEM_BTN_SPELL_LAST: {
                    focusIndex = autoSpellWord(typedWord);
                    break;
                }
                case ITEM_BTN_CLEAR_GUESS: {
                    focusIndex = returnTilesToRack(false);
                    break;
                }
                case ITEM_BTN_TWIST: {
                    focusIndex = twistTiles();
                    break;
                }
                case ITEM_BTN_LIST: {
                    showWordList(true);
                    focusIndex = ITEM_LETTER0;
                    break;
                }
                default: {
                    // If on a letter tile then you can just use your finger
                    // to put it into the word row.
                    focusIndex = moveTileToWord(focusIndex - ITEM_LETTER0);                    
                    break;
                }
            }
        }
        else if (keyCode == KEY_SOFT_RIGHT) {
            showMainMenu(true);
            return true;
        }
        else if (keyAction == ACTION_UP) {
            // Up on a letter moves that letter into the word row. From a button it moves focus up.
            if (row != -1) {
                int target = navigationTable[row][0];
                if (target >= ITEM_LETTER0 && target <= ITEM_LETTER5) {
                    focusIndex = moveTileToWord(target - ITEM_LETTER0);
                }
                else {
                    focusIndex = nextNavTarget(row, 3);
                }
            }
            else {
                focusIndex = nextNavTarget(row, 3);
            }
            // After any focus move into the rack, focus skips empty slots. If no letters are left
            // it goes to Enter.
            if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5) {
                // Go to the nearest available letter.
                int lt = nextFilledSlot(focusIndex);
                focusIndex = lt >= 0 ? lt : ITEM_BTN_ENTER;
            }
        }
        else if (keyAction == ACTION_DOWN) {
            focusIndex = nextNavTarget(row, 4);
            if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5) {
                // Go to the nearest available letter tile.
                int lt = nextFilledSlot(focusIndex);
                focusIndex = lt >= 0 ? lt : ITEM_BTN_ENTER;
            }
        }
        else if (keyAction == ACTION_LEFT) {
            focusIndex = nextNavTarget(row, 1);
            if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5) {
                // Go to the nearest available letter.
                int lt = prevFilledSlot(focusIndex);
                focusIndex = lt >= 0 ? lt : ITEM_BTN_ENTER;
            }
        }
        else if (keyAction == ACTION_RIGHT) {
            focusIndex = nextNavTarget(row, 2);
            if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5) {
                // Go to the nearest available letter.
                int lt = nextFilledSlot(focusIndex);
                focusIndex = lt >= 0 ? lt : ITEM_BTN_ENTER;
            }
        }
        else {
            return false;
        }
        refreshFocus();
        return true;
    }
    
    /**
     * Handles the keys for the high score board.
     */
    public boolean handleScoreBoardKey(HighScores box, int keyCode, int keyAction) {
        // Scoreboard state 1 is initials entry and state 0 is the plain list. The cursor runs over
        // 3 positions, 0 to 2.
        int scoreboardState = box.getState();
        if (scoreboardState == 1) {
            // Initials use a blank and then A to Z, 27 characters in all. New positions start
            // blank.
            String KEYS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuffer letters = new StringBuffer(box.getInitials());
            int cursor = box.getCursor();

            if (keyAction == ACTION_FIRE || keyCode == KEY_SOFT_LEFT) {
                // Confirming on the last position stores the score. On earlier positions it moves
                // to the next one, growing the initials as needed.
                if (cursor == 2) {
                    box.insertScore();
                    setSoftKeys(0, 5);
                }
                else {
                    // Go next letter.
                    cursor++;
                    box.setCursor(cursor);
                    if (letters.length() < cursor+1) { 
                        // Letter container needs to grow.
                        letters.append(KEYS.charAt(0));
                        box.setInitials(letters.toString());
                    }
                }
            }
            else if (keyCode == KEY_SOFT_RIGHT) {
                // Back button.
                letters.setCharAt(cursor, KEYS.charAt(0));
                box.setInitials(letters.toString());
                if (cursor > 0) {
                    box.setCursor(cursor - 1);
                }
            }
            else if (keyAction == ACTION_LEFT) {
                letters.setCharAt(cursor, KEYS.charAt(0));
                box.setInitials(letters.toString());
                if (cursor > 0) {
                    box.setCursor(cursor - 1);
                }
            }
            else if (keyAction == ACTION_RIGHT) {
                if (cursor < 2) {
                    cursor++;
                    box.setCursor(cursor);
                }
                if (letters.length() < cursor+1) { 
                    // Letter container needs to grow.
                    letters.append(KEYS.charAt(0));
                    box.setInitials(letters.toString());
                }
            }
            else if (keyAction == ACTION_DOWN) {
                // Next letter.
                letters.setCharAt(cursor, KEYS.charAt((KEYS.indexOf(letters.charAt(cursor))+1)%KEYS.length()));
                box.setInitials(letters.toString());
            }
            else if (keyAction == ACTION_UP) {
                // Previous letter.
                letters.setCharAt(cursor, KEYS.charAt((KEYS.indexOf(letters.charAt(cursor))+KEYS.length()-1)%KEYS.length()));
                box.setInitials(letters.toString());
            }
        }
        else if (scoreboardState == 0) {
            // In list mode, right soft asks to clear the scores when there are any. pauseTicks of
            // -1 keeps that dialog up until answered.
            if (keyCode == KEY_SOFT_RIGHT && box.getCount() > 0) {
                AnimatedSprite popup = (AnimatedSprite)screenItems[ITEM_POPUP];
                popup.setFrame(6);
                popup.setEnabled(true);
                pauseTicks = -1;
                box.markDirty();
                setSoftKeys(1, 2);
                return true;
            }
            // Left soft closes the list. The caller hides the board on false.
            if (keyCode == KEY_SOFT_LEFT) {
                return false;
            }
        }
        // All other keys are used up by the board.
        return true;
    }

    /**
     * Method used to indicate to show a "gameplay" layout.
     */
    private void setPlayState(boolean fresh) {
        // Only the state changes here. update sees it on the next frame and prepares the round
        // over several frames.
        state = fresh ? NEW_GAME : NEXT_ROUND; 
    }

    /**
     * Starts a new round of Twist.
     * @param resetCounters Indicates that the game's counters should be reset.
     * @return always true.
     */
    private boolean startRound(boolean resetCounters) {
        WordListPanel words = (WordListPanel)screenItems[ITEM_WORD_LIST];
        // The state is set to PLAYING before the layout calls so that they show the game board and
        // enable the timer.
        state = PLAYING;
        showWordList(false);
        showMainMenu(false);

        typedWord = "";
        wordsFound = 0;
        pickedCount = 0;
        focusIndex = ITEM_LETTER0;
        roundWon = false;
        if (resetCounters) {
            score = 0;
        }
        // Free the bigger images while the word list loads.
        screenItems[ITEM_POPUP].clearContent();
        screenItems[ITEM_BACKGROUND].clearContent();
        try {
            // A failed load is swallowed, and nextWord is still asked for a word.
            wordList.load();
        } catch (Exception ex) { }
        currentWord = wordList.nextWord().toLowerCase();
        // The answers are every anagram of the chosen word. The word list data is released once
        // they are copied into the panel.
        words.setWords(wordList.findAnagrams(currentWord));
        wordList.release();
        
        // Reload the bigger images.
        try {
            screenItems[ITEM_POPUP].assignSprite(new GlyphImage("/Dialog.raw"));
            screenItems[ITEM_BACKGROUND].assignImage(GameMidlet.loadImage("/Bgnd.png"));
        }
        catch (Exception f) {
        }                
        
        // Position the balls.
        letterCount = currentWord.length();
        // Only the first letterCount slots show a ball. The balls start in word order, with frame
        // = CHAR_TABLE index + 1.
        for (int i=0; i<6; i++) {
            // No picked tiles yet.
            pickedTiles[i] = null;
            letterSlots[i] = i < letterCount ? screenItems[ITEM_LETTER0+i] : null;
            screenItems[ITEM_LETTER0+i].setEnabled(i < letterCount);
            if (i < letterCount) {
                int index = CHAR_TABLE.indexOf(currentWord.charAt(i));
                ((AnimatedSprite)letterSlots[i]).setFrame(index+1);
            }
        }
        // Randomly shuffle the characters, so a round never starts in dictionary order.
        shuffleUntilChanged();
                
        // Place the balls in the rack.
        for (int i=0; i<letterCount; i++) {
            letterSlots[i].setPosition(6+17*i, 41);
        }
        
        targetCount = words.getWordCount();
        // The time limit is 60 seconds plus 10 seconds per answer. For example, 12 answers give
        // 180 seconds, shown as 3:00.
        timeLimit = targetCount * 10 + 60;

        elapsedMillis = 0;

        screenItems[ITEM_STATIC_LOADING].setEnabled(false);
        timerMinutes.setEnabled(true);
        timerSeconds.setEnabled(true);
        
        refreshCounters();

        setSoftKeys(0, 4);
        focusIndex = ITEM_LETTER0;
        refreshFocus();

        return true;
    }
    
    /**
     * Shows the main menu item list.
     */
    public void showMainMenu(boolean show) {
        // Resume is offered only while a round is running or has just been won.
        boolean enableResume = state == PLAYING || state == ROUND_WON;
        screenItems[ITEM_POPUP].setEnabled(false);
        // The clock stays visible behind the menu during play and after game over.
        screenItems[ITEM_TITLE_TIME].setEnabled(state == PLAYING || state == GAME_OVER);
        screenItems[ITEM_MINUTES].setEnabled(state == PLAYING || state == GAME_OVER);
        screenItems[ITEM_SECONDS].setEnabled(state == PLAYING || state == GAME_OVER);
        screenItems[ITEM_MENU_RESUME].setEnabled(show && enableResume);
        screenItems[ITEM_MENU_NEW].setEnabled(show);
        screenItems[ITEM_MENU_HELP].setEnabled(show);
        screenItems[ITEM_MENU_ABOUT].setEnabled(show);
        screenItems[ITEM_MENU_SCORES].setEnabled(show);
        screenItems[ITEM_MENU_ARROW_LEFT].setEnabled(show);
        screenItems[ITEM_MENU_ARROW_RIGHT].setEnabled(show);
        if (hasOptionsMenu()) {
            screenItems[ITEM_MENU_OPTIONS].setEnabled(show);
        }
        screenItems[ITEM_MENU_EXIT].setEnabled(show);
        screenItems[ITEM_SCORE].setEnabled(!show);
        screenItems[ITEM_WORDS].setEnabled(!show);
        screenItems[ITEM_TARGET].setEnabled(!show);
        screenItems[ITEM_BTN_ENTER].setEnabled(!show);
        screenItems[ITEM_BTN_SPELL_LAST].setEnabled(!show);
        screenItems[ITEM_BTN_CLEAR_GUESS].setEnabled(!show);
        screenItems[ITEM_BTN_TWIST].setEnabled(!show);
        screenItems[ITEM_BTN_LIST].setEnabled(!show);
        screenItems[ITEM_TITLE_SCORE].setEnabled(!show);
        screenItems[ITEM_LETTER_BOXES].setEnabled(!show);

        // Show or hide the balls.
        for (int i=ITEM_LETTER0; i<=ITEM_LETTER5; i++) {
            screenItems[i].setEnabled(!show);
        }
            
        // Focus goes to Resume when it is offered, otherwise to New Game.
        if (show) {
            setFocus(screenItems[enableResume ? ITEM_MENU_RESUME : ITEM_MENU_NEW]);
            setSoftKeys(0, enableResume ? 3 : -1);
        }
        else {
            // Options items may be null on devices without those features.
            if (screenItems[ITEM_OPTION_BACK] != null) {
                screenItems[ITEM_OPTION_BACK].setEnabled(false);
            }
            if (screenItems[ITEM_OPTION_SOUND] != null) {
                screenItems[ITEM_OPTION_SOUND].setEnabled(false);
            }
            if (screenItems[ITEM_OPTION_VIBRA] != null) {
                screenItems[ITEM_OPTION_VIBRA].setEnabled(false);
            }
            if (screenItems[ITEM_OPTION_RESERVED] != null) {
                screenItems[ITEM_OPTION_RESERVED].setEnabled(false);
            }
            setSoftKeys(0, 4);
        }
    }
    
    /** 
     * Shows or hides the options menu.
     */
    public void showOptionsMenu(boolean show) {
        // The options menu and the main menu are shown in turn, never both. Hiding options puts
        // focus back on Options.
        boolean enableResume = state == PLAYING || state == ROUND_WON;
        screenItems[ITEM_MENU_RESUME].setEnabled(!show && enableResume);
        screenItems[ITEM_MENU_NEW].setEnabled(!show);
        screenItems[ITEM_MENU_HELP].setEnabled(!show);
        screenItems[ITEM_MENU_ABOUT].setEnabled(!show);
        screenItems[ITEM_MENU_SCORES].setEnabled(!show);
        screenItems[ITEM_MENU_OPTIONS].setEnabled(!show);
        screenItems[ITEM_MENU_EXIT].setEnabled(!show);
        screenItems[ITEM_OPTION_BACK].setEnabled(show);
        // Focus goes to the topmost option present: sound, then vibration, then Back.
        int item = ITEM_OPTION_BACK;
        if (GameCanvas.isVibraSupported()) {
            screenItems[ITEM_OPTION_VIBRA].setEnabled(show);
            item = ITEM_OPTION_VIBRA;
        }
        if (GameCanvas.isSoundSupported()) {
            screenItems[ITEM_OPTION_SOUND].setEnabled(show);
            item = ITEM_OPTION_SOUND;
        }
        if (show) {
            setFocus(screenItems[item]);
            setSoftKeys(0, 3);
        }
        else {
            setFocus(screenItems[ITEM_MENU_OPTIONS]);
            setSoftKeys(0, enableResume ? 3 : -1);
        }
    }

    /**
     * Shows either the word list or the game buttons and balls.
     */
    public void showWordList(boolean show) {
        // With true, the answer list replaces the board. With false, the board replaces the list.
        // The score and clock show either way.
        WordListPanel list = (WordListPanel)screenItems[ITEM_WORD_LIST];
        
        // These always show.
        screenItems[ITEM_TITLE_TIME].setEnabled(true);
        screenItems[ITEM_MINUTES].setEnabled(true);
        screenItems[ITEM_SECONDS].setEnabled(true);
        screenItems[ITEM_TITLE_SCORE].setEnabled(true);
        screenItems[ITEM_SCORE].setEnabled(true);
        screenItems[ITEM_LETTER_BOXES].setEnabled(!show);
        for (int i=ITEM_LETTER0; i<=ITEM_LETTER5; i++) {
            screenItems[i].setEnabled(!show);
        }
        screenItems[ITEM_BTN_ENTER].setEnabled(!show);
        screenItems[ITEM_BTN_TWIST].setEnabled(!show);
        screenItems[ITEM_BTN_CLEAR_GUESS].setEnabled(!show);
        screenItems[ITEM_BTN_SPELL_LAST].setEnabled(!show);
        screenItems[ITEM_BTN_LIST].setEnabled(!show);
        screenItems[ITEM_WORDS].setEnabled(!show);
        screenItems[ITEM_TARGET].setEnabled(!show);

        if (!show) {
            setSoftKeys(0, 4);
        }

        list.setEnabled(show);
                
        // The answers are revealed only once the game is over or the round was won. During play
        // the list shows only what has been guessed.
        switch (state) {
        case INIT:
        case GAME_OVER:
            list.revealAllLetters();
            if (show) {
                setSoftKeys(0, -1);
            }
            break;
        case PLAYING:
            if (show) {
                setSoftKeys(-1, 3);
            }
            break;
        case ROUND_WON:
            list.revealAllLetters();
            if (show) {
                setSoftKeys(0, -1);
            }
            break;
        }
    }
            
    /**
     * Refreshes the scoring counters on the game UI.
     */
    public void refreshCounters() {
        ((NumberText)screenItems[ITEM_SCORE]).setValue(score);
        ((NumberText)screenItems[ITEM_WORDS]).setValue(wordsFound);
        ((NumberText)screenItems[ITEM_TARGET]).setValue(targetCount);
    }
    
    /**
     * Ends the round of Twist.
     * @param won whether all words were found.
     */
    public void endRound(boolean won) {
        AnimatedSprite messages = (AnimatedSprite)screenItems[ITEM_POPUP];

        // Clearing the word ends the round.
        currentWord = "";
        
        if (won) {
            GameCanvas.playSound(GameCanvas.SOUND_CONFIRM);
        }
        else {
            GameCanvas.playSound(GameCanvas.SOUND_TIME_UP);
        }            

        // Called to take the highlight and bounce off the focused item before the layout changes.
        // The returned row is not used.
        clearFocusHighlight();
        showMainMenu(false);
        // The game goes on if any longest word was found, even when time ran out. Only the won
        // flag chooses the message frame.
        if (roundWon) {
            // A longest word was found, the game goes on.
            state = ROUND_WON;
            showWordList(true);
            messages.setFrame(won ? 1 : 2);
        }
        else {
            // Game over.
            state = GAME_OVER;
            // After game over the board stays in view under the popup. onRoundTick then opens
            // initials entry or the answer list.
            showWordList(false);
            messages.setFrame(4);
            screenItems[ITEM_SCOREBOARD].setEnabled(false);
        }
        setSoftKeys(0, -1);
        // 80 ticks of 25ms keep the message up for about 2 seconds.
        pauseTicks = 80;
        messages.setEnabled(true);
    }

    /**
     * Places the indicated letter on the current word.
     * @param n the index of the letter to pick. This is
     * a 0-based index starting from left to right.
     * @return the index of the next letter to pick in mandatory
     * item edit mode.
     */
    public int moveTileToWord(int n) {
        // An empty slot (already picked) is ignored, but focus still moves on.
        if (letterSlots[n] != null) {
            GameCanvas.playSound(GameCanvas.SOUND_TILE_MOVE);
            // Slide the selected ball into place in the word.
            ((AnimatedSprite)letterSlots[n]).slideTo(
                6+17*pickedCount, 23, 5);
            pickedTiles[pickedCount++] = letterSlots[n];
            letterSlots[n] = null;
        }
        // Returns the next rack slot to the right, wrapping from the sixth back to the first.
        return n < 5 ? n+ITEM_LETTER0+1 : ITEM_LETTER0;
    }

    /**
     * Puts the picked tiles back in their place, only the last one
     * unless batch is set.
     * @return the item to focus next.
     */
    public int returnTilesToRack(boolean batch) {
        // Slots are scanned right to left, and the most recently picked ball goes into the
        // rightmost empty slot. Without batch only one ball goes back; with batch every empty slot
        // is refilled.
        for (int i=letterCount-1; i>=0; i--) {
            if (letterSlots[i] == null) {
                letterSlots[i] = pickedTiles[--pickedCount];
                pickedTiles[pickedCount] = null;
                // Animate the ball sliding.
                ((AnimatedSprite)letterSlots[i]).slideTo(6+17*i, 41, 5);
                if (!batch) {
                    GameCanvas.playSound(GameCanvas.SOUND_TILE_MOVE);
                    break;
                }
            }
        }
        // Focus stays on Clear while letters remain picked.
        return pickedCount != 0 ? ITEM_BTN_CLEAR_GUESS : ITEM_LETTER0;
    }
    
    /**
     * Shuffles the tiles left in the rack.
     * @return the item to focus next.
     */
    public int twistTiles() {
        // The twist sound plays only when the order really changed.
        if (shuffleUntilChanged()) {
            GameCanvas.playSound(GameCanvas.SOUND_TWIST);
        }

        // Picked balls (null slots) stay where they are. Rack balls slide with a longer time for
        // each slot to the right, so they arrive one after another.
        for (int i=0; i<letterCount; i++) {
            // Animate the ball sliding.
            if (letterSlots[i] != null) {
                ((AnimatedSprite)letterSlots[i]).slideTo(
                    6+17*i, 41, 10+2*i);
            }
        }
        return ITEM_BTN_TWIST;
    }

    /**
     * Spells the given word with the letters in the rack.
     * @param word The word to spell.
     * @return the index of the next letter to pick in mandatory
     * item edit mode.
     */
    public int autoSpellWord(String word) {
        // All picked balls are returned first. Each letter of the word then takes the leftmost
        // matching rack ball. Letters with no match are skipped, and an empty word only clears the
        // row.
        returnTilesToRack(true);
        for (int i=0; i<word.length(); ++i) {
            char nth = word.charAt(i);
            for (int k=0; k<letterCount; ++k) {
                if (letterSlots[k] != null
                    && nth == CHAR_TABLE.charAt(((AnimatedSprite)letterSlots[k]).getFrame()-1)) {
                    moveTileToWord(k);
                    break;
                }
            }
        }
        return ITEM_LETTER0;
    }
    
    /**
     * Attempts to guess the word composed of the balls selected so far.
     * @return whether the round ended.
     */
    public boolean submitWord() {
        // Submitting with no letters picked does nothing.
        if (pickedCount == 0) {
            return false;
        }
        // Keep this button locked on.
        ToggleWidget button = (ToggleWidget)screenItems[ITEM_BTN_SPELL_LAST];
        // The Last word button is switched on after the first submit, so there is a word for it to
        // spell.
        if (!button.isOn()) {
            button.setOn(true);
        }
        AnimatedSprite popup = (AnimatedSprite)screenItems[ITEM_POPUP];
        WordListPanel list = (WordListPanel)screenItems[ITEM_WORD_LIST];

        // Assemble the word out of the picked letters.
        typedWord = "";
        for (int i=0; i<pickedCount; ++i) {
            int id = ((AnimatedSprite)pickedTiles[i]).getFrame()-1;
            typedWord += CHAR_TABLE.charAt(id);
        }
        
        // The result codes are: 1 correct new word, 0 not an answer, -1 already found.
        int code = list.submitGuess(typedWord);
        switch (code) {
            // Illegal word.
            case 0: {
                GameCanvas.playSound(GameCanvas.SOUND_WRONG_WORD);
                popup.setFrame(0);
                pauseTicks = 80;
                popup.setEnabled(true);
                addDirtyRegion(null);
                break;
            }
            // Already used.
            case -1: {
                GameCanvas.playSound(GameCanvas.SOUND_WRONG_WORD);
                popup.setFrame(3);
                pauseTicks = 80;
                popup.setEnabled(true);
                addDirtyRegion(null);
                break;
            }
            // Correct word.
            case 1: {
                wordsFound++;
                // A word scores 10 times its length squared. For example, a 4-letter word gives
                // 160 and a 6-letter word gives 360.
                score += (typedWord.length()*typedWord.length()) * 10;
                // Finding a full-length word wins the round. The bonus is 2000 for a 6-letter
                // word, otherwise 1000.
                if (typedWord.length() >= letterCount) {
                    roundWon = true;
                    score += letterCount == 6 ? 2000 : 1000;
                    if (list.isSolved()) {
                        // All words found.
                        score += targetCount*(letterCount == 6 ? 150 : 100);
                        endRound(true);                      
                        return true;
                    }
                    else {
                        GameCanvas.playSound(GameCanvas.SOUND_ROUND_WON);
                        popup.setFrame(2);
                        pauseTicks = 80;
                        popup.setEnabled(true);
                        addDirtyRegion(null);
                    }
                }
                else {
                    GameCanvas.playSound(GameCanvas.SOUND_WORD_FOUND);
                    popup.setEnabled(false);
                }
                refreshCounters();
                break;
            }
        }
        // The picked balls always go back to the rack after a guess that did not end the round.
        returnTilesToRack(true);
        return false;
    }
    
    /**
     * Randomly shuffles the current set of tiles with at least 13 swaps,
     * going on until the order has changed.
     * @return false if all letters are the same and nothing was shuffled.
     */
    public boolean shuffleUntilChanged() {
        String oldOrder = currentLetters();

        // Determine if the step is worthwhile.
        boolean trivial = true;
        for (int i=1; i<oldOrder.length(); ++i) {
            if (oldOrder.charAt(i) != oldOrder.charAt(0)) {
                trivial = false;
                break;
            }
        }

        // Randomly shuffle the letters.
        if (!trivial) {
            // At least 13 random swaps are made. Swapping goes on past that for as long as the
            // letters read the same as before.
            for (int iter=0; iter<13 || oldOrder.equals(currentLetters()); iter++) {
                int[] ndx = { GameMidlet.randomInt(letterCount-1),
                    GameMidlet.randomInt(letterCount-1), };
                Widget temp = letterSlots[ndx[1]];
                letterSlots[ndx[1]] = letterSlots[ndx[0]];
                letterSlots[ndx[0]] = temp;
            }
            return true;
        }
        return false;
    }

    /**
     * Return the whole current letter set.
     */
    public String currentLetters() {
        // Picked (null) slots are left out, so this is the order of the balls still in the rack.
        String word = "";
        for (int i=0; i<letterCount; ++i) {
            if (letterSlots[i] != null) {
                int id = ((AnimatedSprite)letterSlots[i]).getFrame()-1;
                word += CHAR_TABLE.charAt(id);
            }
        }
        return word;
    }
    
    /**
     * Removes the highlight from the focused item.
     * @return the navigation table row of the focused item, or -1 if not found.
     */
    public int clearFocusHighlight() {
        // A focused letter loses its bounce offset and goes back to y 41, unless it is sliding.
        if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5) {
            int n = focusIndex-ITEM_LETTER0;
            if (!((AnimatedSprite)letterSlots[n]).isMoving()) {
                letterSlots[n].setPosition(6+17*n, 41);
            }
        }
        else {
            // Highlighted buttons and menu text (state 2) go back to their normal look.
            Widget item = screenItems[focusIndex];
            if (item instanceof ToggleWidget) {
                if (((ToggleWidget)item).getState() == 2) {
                    ((ToggleWidget)item).setState(1);
                }
            }
            else if (item instanceof AlignedText) {
                if (((AlignedText)item).getState() == 2) {
                    ((AlignedText)item).setState(1);
                }
            }
        }
        return findNavRow(focusIndex);
    }
    
    /** 
     * Finds the row index of the provided item inside the 
     * navigation table.
     */
    private int findNavRow(int index) {
        for (int i=0; i<navigationTable.length; i++) {
            if (navigationTable[i][0] == index) {
                return i;
            }
        }
        return -1;
    }
    
    /** 
     * Highlights the focused item.
     */
    public void refreshFocus() {
        // A focus on an emptied slot moves to the next filled slot. If the rack is empty it goes
        // to Enter.
        if (focusIndex >= ITEM_LETTER0 && focusIndex <= ITEM_LETTER5) {
            focusIndex = nextFilledSlot(focusIndex);
            if (focusIndex < 0) {
                focusIndex = ITEM_BTN_ENTER;
            }
        }
        Widget item = screenItems[focusIndex];
        if (item == null) {
            return;
        }
        // The enabled flag is kept across the highlight change, so highlighting never changes
        // visibility.
        boolean enabled = item.isEnabled();
        if (item instanceof ToggleWidget) {
            ToggleWidget button = (ToggleWidget)item;
            if (button.getState() == 1) {
                button.setState(2);
            }
        }
        else if (item instanceof AlignedText) {
            AlignedText button = (AlignedText)item;
            if (button.getState() == 1) {
                button.setState(2);
            }
        }
        item.setEnabled(enabled);
    }
    
    /**
     * Searches the rack forward from n, wrapping. For example, with n = 36 the order is 36, 37,
     * 38, 33, 34, 35. Returns an item index, or -1 when the rack is empty.
     */
    public int nextFilledSlot(int n) {
        for (int i=0; i<6; ++i) {
            int ti = ((n - ITEM_LETTER0) + i)%6;
            if (letterSlots[ti] != null) {
                return ti+ITEM_LETTER0;
            }
        }
        return -1;
    }

    /**
     * Same search as nextFilledSlot, but backwards. For example, with n = 34 the order is 34, 33,
     * 38, 37, 36, 35.
     */
    public int prevFilledSlot(int n) {
        for (int i=0; i<6; ++i) {
            int ti = ((n - ITEM_LETTER0) + 6 - i)%6;
            if (letterSlots[ti] != null) {
                return ti+ITEM_LETTER0;
            }
        }
        return -1;
    }
}
