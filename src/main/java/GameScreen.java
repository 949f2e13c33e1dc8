/*
 * Drives a single race screen as a small state machine: intro banner (0), starting lights drop
 * (1), the race (2), an idle end state (3) and a three-page result tally (4). update and render
 * are called each frame, and the pause screen and the pause/options menu take input and painting
 * first. Otherwise stepState runs any pending state's init and then its update, and render paints
 * the same state. setState only records nextState, so a new state's init runs at the start of the
 * next stepState call. Stage data, target score, series stage and accumulated score live in static
 * fields shared by enter, startGame and the tally. In mode 0, a series of up to three stages
 * re-enters the screen between races.
 */
import javax.microedition.lcdui.Graphics;

/**
 * update returns this or GameLogic.gameScreen to stay on this screen, and GameLogic.menuScreen to
 * leave it.
 */
public final class GameScreen extends GameLogic {
    
    // ----------------------------------------------------------------
    //  Constants
    // ----------------------------------------------------------------

    /** Translation key tables: group A (default) and group B (alternate set) */
    static final int[] textIdsA = { 0xaa, 0xc3, 0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xab, 0xf9, 0xac, 0xcd, 0xc9, 0xca, 0xcb, 0xcc, 0x10, 0x11, 0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0x54, 0xbb, 0xbc, 0xbd, 0xbe, 0xbf, 0xc0, 0xc1, 0xc2, 0x02, 0x010a };
    /**
     * Alternate table chosen per intro in initIntro; only its entries 1 to 6 are read.
     */
    static final int[] textIdsB = { 0xaa, 0xfd, 0xfe, 0xff, 0x0100, 0x0101, 0x0102, 0xab, 0xf9, 0xac, 0x0107, 0x0103, 0x0104, 0x0105, 0x0106, 0x10, 0x11, 0xad, 0xae, 0xaf, 0xb0, 0xb1, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0x54, 0xbb, 0xbc, 0xbd, 0xbe, 0xbf, 0xc0, 0xc1, 0x00fc, 0x02 };

    /**
     * Read from the sixth-last and fourth-last bytes of the stage data. dataKeyA is the base
     * passed to TrackRace.selectTrack and TrackRace.setup; dataKeyB is passed on to setup.
     */
    static byte dataKeyA, dataKeyB;

    /**
     * Stage data from Overlay.getStageData, kept across the stages of a mode 0 series and reloaded
     * only while seriesRunning is false; it must hold at least 6 bytes.
     */
    static byte[] dataBytes;

    /** Score needed to pass the stage */
    static int targetScore;

    /**
     * Accumulates bonus points added by handleScoring across races; nothing in this class resets
     * it.
     */
    public static int score = 0;
    

    
    
    
    // ----------------------------------------------------------------
    //  State
    // ----------------------------------------------------------------

    /** True while the pause screen is shown */
    static boolean paused = false;

    /** Pause menu entries (indices into textIdsA) and which of them are toggles */
    static final int[] menuIds = { 0x07, 0x29, 0x11, 0x28, 0x08 };
    static final boolean[] menuFlags = { false, false, true, false, false };

    /** Start key offset per stage when the mode is 0 */
    static final byte[] offsets = { 0, -1, -2 };

    /**
     * Index of the current stage in a mode 0 series, 0 to 2 while racing, so it can index offsets;
     * it reaches 3 only in the last tally.
     */
    static int stage;
    /**
     * Set when a mode 0 game starts, and cleared on quit or when the series ends in updateTally.
     * While it is set, enter keeps the loaded data, stage and race instead of resetting them.
     */
    static boolean seriesRunning = false;

    /**
     * State now being updated and painted: 0 intro, 1 lights drop, 2 race, 3 idle end, 4 tally, -1
     * none.
     */
    static int currentState;
    /**
     * State requested by setState, or -1 when none is pending; runPendingState consumes it.
     */
    static int nextState;

    /**
     * Read by paintState during the race: while it is set, every even frame draws a filled
     * rectangle instead of the race.
     */
    public static boolean flashing = false;

    /**
     * Amount the intro camera buffer moves per update while it is still short of the player.
     */
    static final int scrollStep = Util.ticksPerUpdate;

    /**
     * Indices into textIdsA of the five possible bonus messages; pick selects one of them.
     */
    static final int[] choiceRange = { 0xa, 0xb, 0xc, 0xd, 0xe };

    /**
     * Camera position buffer filled by TrackRace.getCameraPosition in initIntro; index 1 is the
     * vertical coordinate that the intro moves.
     */
    static int[] position = new int[2];

    /**
     * Number of characters of the intro message revealed so far; it grows by 2 per update and is
     * passed to the banner as its character count.
     */
    static int textPos;
    /**
     * Intro message built from the chosen id table around targetScore.
     */
    static String textStr;
    /**
     * Text id of the chosen bonus message, shown after the fixed prefix at textIdsA[0x27].
     */
    static int bonusTextId;
    static boolean bonusRound;
    /**
     * 0 while the main intro message is shown, 1 once the bonus message replaces it.
     */
    static byte tapState;
    
    static byte pick;
    /**
     * Previous index into choiceRange; it starts at -1, so the first pick is never shifted.
     */
    static byte lastPick = -1;

    /**
     * Taken from entries 3 and 4 of Draw.frames[0x149]; paintDrop spaces the three lights
     * lightWidth apart.
     */
    static final int lightWidth = Draw.frames[0x149][3];
    
    static final int lightHeight = Draw.frames[0x149][4];
    
    /**
     * Left edge of the light row, which spans from centerX - lightWidth to centerX + 2 *
     * lightWidth.
     */
    static final int lightsX = (Layout.getCenterX() - lightWidth);

    /**
     * Row position fully above the screen, where the drop starts and ends.
     */
    static final int hiddenY = -lightHeight;

    /**
     * Resting y of the light row, a quarter of the centre y.
     */
    static final int shownY = Layout.getCenterY() / 4;

    /**
     * Per-light offset added to sprite 0x149: 0 while unlit, 1 once lit.
     */
    static byte[] lightFrame = new byte[3];
    
    /**
     * Number of lights lit so far, 0 to 3.
     */
    static byte litCount;
    /**
     * Tally page: 0 is the title over the track, 1 the totals, 2 the stats; a press on page 2 ends
     * the tally.
     */
    static int tallyPage;

    /**
     * Countdown before the next light comes on, decremented by GameLogic.getDelta.
     */
    static int timer;

    /**
     * Remaining time, in Util.scaleTime units, before another boost or side step is accepted; 0
     * means ready.
     */
    public static int cooldown = 0;
    /**
     * Set when a boost or side step starts and cleared in initIntro; updateRace counts cooldown
     * down only while this is false.
     */
    public static boolean scrolling = false;
    /**
     * Set on the tick cooldown expires, with scrollStart holding the time it did.
     */
    public static boolean scrollDone = false;
    public static long scrollStart;

    /**
     * Bonus added to score by the current race, 0, 500 or 750; it is reset every race tick and
     * shown on the totals page.
     */
    static int bonusPoints;

    /**
     * Screen height and its half and quarter, used as easing targets for the tally band.
     */
    static final int screenHeight = Layout.getHeight() - 0;
    static final int halfHeight = screenHeight / 2;
    static final int quarterHeight = screenHeight / 4;
    /**
     * Current y of the light row during the drop.
     */
    static int lightsY;
    /**
     * Half the height of the band drawn on the stats page, eased toward quarterHeight or
     * halfHeight.
     */
    static int bandHalfHeight;

    /**
     * Horizontal offset of each stats row: negative while the row slides in from the left, 0 once
     * it is in place.
     */
    static int[] rowOffsets = new int[11];
    /**
     * Slide offset of the tally heading, counting down from 155 to 0; later text waits until it
     * reaches 0.
     */
    static int headingOffset;
    /**
     * Result kept for the tally: the rank, 0 for outcome 2, or -1 after a mode 1 finish.
     */
    static int finalRank;

    /**
     * Set by the last press in the tally, after which updateTally leaves the screen or starts the
     * next stage.
     */
    static boolean gameOver;

    /**
     * Preformatted stats values: a number when positive, "-" otherwise.
     */
    static String[] rowValues = new String[11];

    /**
     * Layout width plus entry 3 of Draw.frames[0x15e], so the banner slide starts that far right
     * of titleBase.
     */
    public static final int titleStartX = Layout.getWidth() + Draw.frames[0x15e][3];

    /**
     * x where the banner slide stops; the sprite is drawn 45 pixels left of titleSlide.
     */
    public static final int titleBase = Layout.getWidth();
    static int titleSlide = 0;

    /**
     * Banner animation timer in scaled time, its phase 0 to 2, and the frame used in phases 1 and
     * 2; setState resets the timer and the phase.
     */
    static int titleTimer;
    static int titlePhase = 0;
    static int titleFrame;

    static final int centerY = Layout.getCenterY();

    /**
     * 0 is the main list, 1 the retry confirmation, 3 the help pages, 4 the quit confirmation;
     * updateMenu sets no other value.
     */
    static int menuMode = 0;
    /**
     * In the main list, the highlighted item index; in the confirmation modes, 1 or 2 for the two
     * choices.
     */
    static int menuCursor = 0;

    static boolean menuOpen = false;

    /**
     * Last selection reported to update: -1 none, 0 resume, 1 retry, 3 help, 4 quit, 5 and 6 on
     * opening a confirmation; update acts only on 0, 1 and 4.
     */
    static int menuResult = -1;

    /**
     * Item text indices and toggle flags of the open menu, as passed to openMenu.
     */
    static int[] menuItems;
    static boolean[] menuToggleable;

    /**
     * y of the first menu item.
     */
    static int menuY;
    static int menuTitleId;

    /**
     * On/off flags of toggle items, indexed by menu position; in the pause menu only position 2 is
     * a toggle.
     */
    public static boolean[] toggles = new boolean[8];

    /**
     * menuHeight is the span from the first to the last item; menuAnim grows toward it while the
     * menu opens, and both input and item drawing wait until it gets there.
     */
    static int menuHeight = 0;
    static int menuAnim = 0;
    
    
    
    
            
    
    // ----------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------
    
    private static void startGame() {
        
        // Used for retry. Unlike enter, it always resets the race and, in mode 0, restarts the
        // series at stage 0; it does not reload images or force a redraw.
        Engine.reset();

        GameLogic.resetClock();

        // During a mode 0 retry the series is still running, so the loaded data and target score
        // are kept.
        if (!seriesRunning) {
                dataBytes = Overlay.getStageData();
                dataKeyA = dataBytes[dataBytes.length - 6];
                dataKeyB = dataBytes[dataBytes.length - 4];

                targetScore = Overlay.getTargetScore();
        }

        // A mode 0 retry always restarts from stage 0.
        if( TrackRace.mode == 0 ) {
            stage = 0;
            seriesRunning = true;
        }

        TrackRace.resetRace();

        int trackStart;

        int phaseOffset;

        // Mode 1 starts from dataKeyA with setup argument 0 and start phase 4. Other modes pass 5
        // and phase 0, and mode 0 shifts the start by offsets[stage]; for example, dataKeyA 10 on
        // stage 2 starts at 8.
        if( TrackRace.mode == 1 ) {
            TrackRace.setup(dataKeyA, dataKeyB, dataBytes, dataBytes, 0);
            phaseOffset = 4;
        } else {
            if (TrackRace.mode == 0) {
                trackStart = dataKeyA + offsets[stage];
            } else {
                trackStart = dataKeyA;
            }

            TrackRace.setup(trackStart, dataKeyB, dataBytes, dataBytes, 5);
            phaseOffset = 0;
        }

        TrackRace.setStartPhase(phaseOffset);

        // startState clears currentState, so nothing is painted until the next update runs the
        // intro init.
        startState(0);
        
    }

    // ----------------------------------------------------------------
    //  Overlay callbacks
    // ----------------------------------------------------------------
    
    @Override
    public final void enter() {

        // Runs when the screen starts, and again from updateTally for the next stage of a mode 0
        // series.
        Overlay.init();
        Overlay.suspended = false;

        paused = false;

        // Drops any keys held from the previous screen so they do not act at once.
        GameLogic.release(GameLogic.KEYS_ALL);
        GameLogic.configure(4);

        Engine.reset();

        GameLogic.resetClock();
        
        // Loads the image groups this screen draws before the track is set up.
        Draw.loadImages(new short[]{7, 11, 15, 55, 59, 76});

        if (!seriesRunning) {
                dataBytes = Overlay.getStageData();
                dataKeyA = dataBytes[dataBytes.length - 6];
                dataKeyB = dataBytes[dataBytes.length - 4];

                targetScore = Overlay.getTargetScore();
        }

        // The track is selected by dataKeyA before any race reset.
        TrackRace.selectTrack(dataKeyA);

        // Inside a running series the race and stage are kept, so the next stage continues from
        // the state left by updateTally.
        if (!seriesRunning) {
                if( TrackRace.mode == 0 ) {
                    stage = 0;
                    seriesRunning = true;
                }

                TrackRace.resetRace();
        }

        int trackStart;

        int phaseOffset;

        if( TrackRace.mode == 1 ) {
            TrackRace.setup(dataKeyA, dataKeyB, dataBytes, dataBytes, 0);
            phaseOffset = 4;
        } else {
            if (TrackRace.mode == 0) {
                trackStart = dataKeyA + offsets[stage];
            } else {
                trackStart = dataKeyA;
            }

            TrackRace.setup(trackStart, dataKeyB, dataBytes, dataBytes, 5);
            phaseOffset = 0;
        }

        TrackRace.setStartPhase(phaseOffset);

        // Forces a full redraw so nothing from the previous screen remains.
        Draw.setFullRedraw(true);
        Draw.refresh();

        startState(0);

    }

    public final GameLogic update() throws Exception {

        // While paused, only the fire key is handled, through unpause, and the state machine
        // stands still.
        if (paused) {
                unpause();
                return this;
        }

        // While the menu is open, it takes all input and the state machine does not run.
        if (isMenuOpen()) {
                updateMenu();
                if (GameLogic.isPressed(GameLogic.KEY_MENU)) {
                        // The menu key closes the menu from the main list; from a confirmation or
                        // the help pages it only returns to the main list.
                        if (menuMode != 4 && menuMode != 3 && menuMode != 1) {
                                closeMenu();
                                GameLogic.release(GameLogic.KEY_MENU);

                                // Music is restarted only when returning to the race state,
                                // because openMenu stopped it.
                                if (currentState == 2) {
                                        Manager.getInstance().play(0, true);
                                }
                            } else {
                                menuCursor = 0;
                                menuMode = 0;

                                GameLogic.release(GameLogic.KEY_MENU);
                            }
                    } else if (getMenuResult() == 0) {
                            // Resume
                            closeMenu();

                            if (currentState == 2) {
                                    Manager.getInstance().play(0, true);
                                }
                    } else if (getMenuResult() == 4) {
                            // Quit; clearing seriesRunning ends any mode 0 series so the next game reloads
                            // its data and resets the race.
                            closeMenu();

                            // Clearing seriesRunning ends any mode 0 series, so the next entry
                            // reloads data and resets the race.
                            seriesRunning = false;
                            Overlay.quit();
                            return GameLogic.menuScreen;
                    } else if (getMenuResult() == 1) {
                            // Retry
                            startGame();
                            // startGame leaves the intro pending for the next update; the menu is
                            // closed after the reset, so closeMenu resumes the newly set up race.
                            Draw.setFullRedraw(false);

                            closeMenu();
                    }

                return this;
        }

        // The menu key opens the pause menu with its opening animation in every state except the
        // tally.
        if (GameLogic.isPressed(GameLogic.KEY_MENU)
                    && currentState != 4) {
                openMenuDefault(true);
                GameLogic.release(GameLogic.KEY_MENU);

                return this;
        }

        return stepState();
    }

    public final void render(Graphics g) throws Exception {

        // The pause screen and the menu are painted alone, without the state beneath them.
        if (paused) {
                paintPause(g);
                return;
        }

        if (isMenuOpen()) {
                paintMenu(g);
                return;
            }

        // Nothing is painted while Overlay.suspended is set.
        if (!Overlay.suspended) {
                paintState(g);
        }

    }

    /**
     * Opens the pause menu at once, without animation, and pauses the race; menuOpen stays set for
     * the next update and render.
     */
    public final void close() {
        openMenuDefault(false);
    }

    public final void reset() {
    }

    // ----------------------------------------------------------------
    //  Pause
    // ----------------------------------------------------------------

    private static void unpause() {

        // Only a fire press leaves the pause; it is released so it does not also act in the game.
        if (GameLogic.isPressed(
                GameLogic.KEY_FIRE)) {
                    GameLogic.release(
                            GameLogic.KEY_FIRE);

                TrackRace.resume();

                paused = false;
        }

    }
    
    private static void paintPause(Graphics g) {
        // Covers the whole screen with Draw.fillAlphaRect, then centres text textIdsA[0] on it.
        Draw.fillAlphaRect(g, 0, 0, Layout.getWidth(), Layout.getHeight(), -1610604480);
        Draw.drawText(g, 1, Main.texts[textIdsA[0]], Layout.getCenterX(), Layout.getCenterY(), 3);
    }
    
    // ----------------------------------------------------------------
    //  State transitions
    // ----------------------------------------------------------------
    
    private static void startState(int state) {
        // With -1, no state is updated or painted until runPendingState runs the init.
        currentState = -1;
        setState(state);
    }

    private static void setState(int state) {
        // Only records the request; the switch happens at the start of the next stepState. It also
        // restarts the banner animation.
        nextState = state;
        titleTimer = 0;
        titlePhase = 0;
    }

    private static void runPendingState() throws Exception {

        // Runs the init of the pending state; -1 and 3 have none.
        switch (nextState) {
    
            case -1:

            case 3:

                break;

            case 0:

                initIntro();
                break;

            case 1:

                initDrop();
                break;

            case 2:

                initRace();
                break;

            case 4:

                initTally();
                break;

            default:

                throw new Exception("Next state is not valid: " + nextState);

            }

        // currentState changes only after the init has run; an invalid id throws before it
        // changes.
        currentState = nextState;
        nextState = -1;
        
    }

    private static GameLogic stepState() throws Exception {

        // The pending state is applied first, so the new state's first update runs in the same
        // call as its init.
        if (nextState != -1) {
                runPendingState();
        }

        switch (currentState) {

            case -1:

                return GameLogic.gameScreen;

            case 0:

                return updateIntro();

            case 1:

                return updateDrop();

            case 2:

                return updateRace();

            case 3:

                return updateEnd();

            case 4:

                GameLogic next = updateTally();
                // Overlay.refresh is called after every tally update.
                Overlay.refresh();

                return next;

            default:

                throw new Exception("Current state is not valid: " + currentState);

        }
        
    }

    private static void paintState(Graphics g) throws Exception {

        switch (currentState) {

            case -1:
                
            case 3:

                break;

            case 0:

                paintIntro(g);

                break;

            case 1:

                paintDrop(g);

                break;

            case 2:

                // Race flashing: on even frames the race is replaced by a filled 240 by 260
                // rectangle, so the screen alternates while flashing is set.
                if (flashing && Main.frameCount % 2 == 0) {

                    g.setClip(0, 0, 240, 260);
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 260);
                    
                } else {
                    paintRace(g);
                }

                break;

            case 4:

                paintTally(g);

                break;

            default:

                throw new Exception("Current state is not valid: " + currentState);

            }

        // Draws a small marker in the bottom right corner over every state except the tally; it is
        // left out while the menu is open.
        if (!isMenuOpen() && currentState != 4) {
            
            g.setColor(0);
            
            // Outer triangle: row i spans from width - 16 + i to width - 3 - i, so it narrows from
            // 14 pixels to 2 over 7 rows; row 0 is also drawn one pixel higher.
            for (int i = 0; i < 7; i++) {
                
                if (i == 0) {
                    g.drawLine(Layout.getWidth() - 16 + i, Layout.getHeight() - 9 + i,
                        Layout.getWidth() - 16 + 13 - i, Layout.getHeight() - 9 + i);
                }
                
                g.drawLine(Layout.getWidth() - 16 + i, Layout.getHeight() - 8 + i,
                    Layout.getWidth() - 16 + 13 - i, Layout.getHeight() - 8 + i);
                
            }
            
            g.setColor(16711680);
            
            // Inner triangle of 4 rows in a second colour, narrowing from 8 pixels to 2, drawn
            // over the outer one.
            for (int i = 0; i < 4; i++) {
                g.drawLine(Layout.getWidth() - 13 + i, Layout.getHeight() - 7 + i,
                    Layout.getWidth() - 13 + 7 - i, Layout.getHeight() - 7 + i);
            }
            
        }

    }
            
    // ----------------------------------------------------------------
    //  Intro state: message banner before the race
    // ----------------------------------------------------------------

    private static void initIntro() {

        // Points the camera at the player, then shifts its y by Util.randomRange(400) and snaps it
        // there, so updateIntro starts the intro away from the player.
        TrackRace.follow(TrackRace.getPlayer(TrackRace.getPlayerIndex()));

        TrackRace.getCameraPosition(position);

        position[1] -= Util.randomRange(400);

        TrackRace.setCameraPosition(position);

        TrackRace.snapCamera();

        // Puts the banner sprite back at its off-screen start.
        resetTitleSlide();

        textPos = 0;
        tapState = 0;

        // A new message and bonus decision are made outside a series or on stage 0; later stages
        // of a series always go straight to a bonus message.
        if (!seriesRunning || stage <= 0) {
        
            // This is a bonus round when GameCanvas.randomBelow(3) returns 0.
            bonusRound = GameCanvas.randomBelow(3) == 0;

            // Each mode uses two adjacent entries around the target score: mode 0 uses indices 1
            // and 2, mode 1 uses 3 and 4, mode 2 uses 5 and 6.
            int msgBase = 1 + TrackRace.mode * 2;

            int[] idTable = textIdsA;

            // textIdsA is kept only in career mode when a further stage exists and is still
            // locked; otherwise textIdsB is used.
            if (!Overlay.careerMode || Overlay.currentStage == Overlay.stageCount - 1 || Overlay.isStageUnlocked((byte) (Overlay.currentStage + 1))) {
                idTable = textIdsB;
            }

            textStr = Main.texts[idTable[msgBase]] + targetScore + Main.texts[idTable[msgBase + 1]];
            
        } else {

            // Repeated stage: go straight to the bonus message

            bonusRound = true;
            // With tapState 1 the bonus message is shown first, and textStr keeps its previous
            // value.
            tapState = 1;
            
        }

        if (bonusRound) {
            
            // Picks one of the five choices and moves on by one if it matches the last, so the
            // same message never comes twice in a row; for example, lastPick 4 with pick 4 gives
            // 0.
            pick = (byte) GameCanvas.randomBelow(choiceRange.length);

            if (pick == lastPick) {
                pick = (byte) ((pick + 1) % choiceRange.length);
            }

            lastPick = pick;
            bonusTextId = textIdsA[choiceRange[pick]];
        }

        // Clears the boost cooldown state before the coming race.
        cooldown = 0;
        scrolling = false;
        scrollDone = false;
        
    }

    private static GameLogic updateIntro() {

        Player player = TrackRace.getPlayer(TrackRace.getPlayerIndex());

        // While the vertical component returned by Util.approach between the player's position and
        // the camera buffer is positive, the buffer's y moves by scrollStep.
        if (Util.approach(player.position, position, Engine.getStep())[1] > 0) {
            position[1] += scrollStep;
        }

        // Two more characters are revealed each update.
        textPos += 2;

        // The first press reveals the whole text; the next switches to the bonus message if there
        // is one; the one after starts the light drop. The length check always uses textStr, also
        // while the bonus message is shown.
        if (GameLogic.isPressed(GameLogic.KEY_FIRE | GameLogic.KEY_SELECT)) {
        
            if (textPos < textStr.length()) {
                textPos = textStr.length() + 1;
                
            } else if (tapState == 0 && bonusRound) {
                tapState = 1;
                textPos = 0;
                
            } else {
                
                setState(1);
                
            }

            // Released so that one press advances only one step.
            GameLogic.release(GameLogic.KEY_FIRE | GameLogic.KEY_SELECT);
            
        }

        TrackRace.updateCamera();

        Engine.update();
        return GameLogic.gameScreen;
        
    }

    private static void paintIntro(Graphics g) {

        TrackRace.drawTrack(g);

        String message;
        
        if (tapState == 0) {
                message = textStr;
        } else {
            // Bonus message: the fixed prefix textIdsA[0x27] followed by the chosen bonus text.
            message = Main.texts[textIdsA[0x27]] + Main.texts[bonusTextId];
        }

        paintTitleBanner(g, message, textPos);

        if (!isMenuOpen()) {
            Overlay.drawSoftKey(g, 23, Overlay.rightSoftKey);
        }
        
    }

    // ----------------------------------------------------------------
    //  Drop state: indicator row drops in, lights up one by one, then rises
    // ----------------------------------------------------------------

    private static void initDrop() {

        TrackRace.follow(TrackRace.getPlayer(TrackRace.getPlayerIndex()));

        // The row starts hidden above the screen, with all lights off and the first wait loaded.
        lightsY = hiddenY;
        timer = 180000;
        litCount = 0;

        for (int i = 0; i < 3; i++) {
            lightFrame[i] = 0;
        }

        // Music stays stopped until initRace starts it.
        Manager.getInstance().stop();
        
    }

    private static GameLogic updateDrop() {

        int delta = GameLogic.getDelta();

        // The row drops to shownY in 24-pixel steps only before any light is lit, then each of the
        // 3 lights waits out a 180000 timer before it lights; after that the row rises back to
        // hiddenY and the race state starts.
        if (lightsY < shownY && litCount == 0) {
                // Example: with lightHeight 30 and shownY 60, the row goes -30, -6, 18, 42, 66, so
                // it can stop up to 23 pixels past shownY. On the way back it goes 42, 18, -6,
                // -30, and then the race starts.
                lightsY += 24;

        } else if (timer > 0) {
                // The timer can go below 0; the next light comes on in the following tick.
                timer -= delta;

        } else if (litCount < 3) {
                lightFrame[litCount++] = 0x01;
                timer = 180000;

        } else if (lightsY > hiddenY) {
                lightsY -= 24;

        } else {
                setState(2);
        }

        // Racers, camera and opponents keep updating during the drop, before initRace starts the
        // clock.
        TrackRace.updateRacers(delta);

        TrackRace.updateCamera();

        TrackRace.updateOpponents();
        TrackRace.updateCollisions();
        return GameLogic.gameScreen;

        
    }

    private static void paintDrop(Graphics g) {

        TrackRace.drawTrack(g);

        // Lights are drawn side by side, each using frame 0x149 plus its lit offset.
        int drawX = lightsX;

        for (int i = 0; i < 3; i++) {
                Draw.drawSprite(0x0149 + lightFrame[i], drawX, lightsY, 0, 0);
                drawX += lightWidth;
        }

    }

    // ----------------------------------------------------------------
    //  Race state: during-race gameplay (dispatches to TrackRace)
    // ----------------------------------------------------------------

    private static void initRace() {
        
        TrackRace.follow(TrackRace.getPlayer(TrackRace.getPlayerIndex()));

        TrackRace.prepareStart();

        boolean timed;
        long timeLimit;

        // Mode 0 races are untimed; the other modes get a limit of 60000.
        if (TrackRace.mode == 0) {
                timed = false;
                timeLimit = 0L;
        } else {
            timed = true;
            timeLimit = 60000L;
        }

        TrackRace.setTimeLimit(timed, timeLimit);

        // This music is stopped again by openMenu and initTally.
        Manager.getInstance().play(0, true);

        TrackRace.startClock();
        
    }

    private static GameLogic updateRace() {
        
        int delta = GameLogic.getDelta();

        if (!scrolling) {
        
            // Converts the frame delta from ticks to delta * 1000 / ticks per second, then passes
            // it through Util.scaleTime.
            int adjusted = Util.scaleTime(delta * 1000
                                                                                                    / GameLogic.getTicksPerSecond());

            cooldown -= adjusted;

            if (cooldown < 0) {
                
                // Only the tick on which cooldown goes from positive to below 0 raises scrollDone.
                // For example, cooldown 30 minus 50 gives -20, and -20 + 50 = 30 > 0, so it fires;
                // from 0 it would be -50 + 50 = 0, which does not fire.
                if (cooldown + adjusted > 0) {
                        scrollDone = true;
                        scrollStart = System.currentTimeMillis();
                }

                cooldown = 0;
                
            }
            
        }

        // Input is handled before time advances and the racers move in this tick.
        handleInput();

        TrackRace.advanceTime((long) Util.scaleTime(delta
                                                                                                * 1000 / GameLogic.getTicksPerSecond()));

        TrackRace.updateRacers(delta);

        // Extra rule updates run only in mode 1.
        if (TrackRace.mode == 1) {
                TrackRace.updateModeRules(delta);
        }

        TrackRace.updateCamera();

        TrackRace.updateAnimations(delta);
        TrackRace.updateOpponents();
        TrackRace.updateCollisions();
        TrackRace.updateItems(delta);
        TrackRace.updateProjectiles(delta);

        TrackRace.updateLaps(delta);

        // Scoring is checked after laps are updated in the same tick, so a state change it
        // requests takes effect on the next update.
        handleScoring();

        TrackRace.updateEffects(delta);
        TrackRace.updateSounds(delta);
        return GameLogic.gameScreen;
        
    }
    
    private static void paintRace(Graphics g) {

        // Layers in order: track, racers, effects, HUD; the indicators are left out while the menu
        // is open.
        TrackRace.drawTrack(g);

        TrackRace.drawRacers(g);
        TrackRace.drawEffects(g);
        TrackRace.drawHud(g);

        if (!isMenuOpen()) {
            TrackRace.drawIndicators(g);
        }
        
    }

    // ----------------------------------------------------------------
    //  Race state helpers: input and scoring
    // ----------------------------------------------------------------
    
    private static void handleInput() {

        // The up key triggers action 2 only when no cooldown is running, then starts a 5000
        // cooldown.
        if (GameLogic.isPressed(GameLogic.KEY_UP) && cooldown == 0) {

                TrackRace.triggerAction(2);
                GameLogic.release(
                        GameLogic.KEY_UP);

                scrolling = true;
                cooldown = 5000;
                
        }

        // Braking follows the down key on every tick.
        TrackRace.setBraking(GameLogic.isPressed(GameLogic.KEY_DOWN));

        // Left wins over right when both are held: 1 for left, 2 for right, 0 for neither.
        if (GameLogic.isPressed(GameLogic.KEY_LEFT)) {
                TrackRace.setSteering(0x01);
        } else if (GameLogic.isPressed(GameLogic.KEY_RIGHT)) {
                TrackRace.setSteering(0x02);
        } else {
            TrackRace.setSteering(0);
        }

        // Fire is released after each shot, so holding the key fires only once.
        if (GameLogic.isPressed(GameLogic.KEY_FIRE)) {
                TrackRace.getPlayer(TrackRace.getPlayerIndex()).fire();

                GameLogic.release(
                        GameLogic.KEY_FIRE);
        }

        // A side step is accepted when no cooldown is running or when repeating the side already
        // stepped to; each accepted step restarts the 5000 cooldown.
        if (GameLogic.isPressed(GameLogic.KEY_ALT_LEFT)

                    && (cooldown == 0 || Player.sideStep < 0)) {
                    Player.sideStep = -1;

                    GameLogic.release(
                            GameLogic.KEY_ALT_LEFT);

                scrolling = true;
                cooldown = 5000;
        }

        if (GameLogic.isPressed(GameLogic.KEY_ALT_RIGHT)

                    && (cooldown == 0 || Player.sideStep > 0)) {
                    Player.sideStep = 1;

                    GameLogic.release(
                            GameLogic.KEY_ALT_RIGHT);

                scrolling = true;
                cooldown = 5000;
        }

    }

    private static void handleScoring() {

        // bonusPoints is cleared every race tick, so it keeps a value only from the tick that
        // moves to the tally.
        bonusPoints = 0;

        // In modes 1 and 2 the race end alone moves to the tally; mode 1 stores -1 and mode 2
        // stores the rank as finalRank.
        if (TrackRace.mode == 1 && TrackRace.isFinished()) {
        
                        // The career-mode bonus needs at least targetScore and an outcome other
                        // than 2.
                        if (Overlay.careerMode
                                    && TrackRace.raceScore >= targetScore
                                    && TrackRace.getOutcome() != 2) {

                            score += 500;
                            bonusPoints = 500;
                    }

                finalRank = -1;

                setState(4);

                return;
                
            } else if (TrackRace.mode == 2 && TrackRace.isFinished()) {
            
                        // In mode 2 the bonus depends on this race's rank, which is then stored
                        // as finalRank below.
                        if (Overlay.careerMode
                                    && TrackRace.raceScore >= targetScore
                                    && TrackRace.getRank() != 0) {

                            score += 500;
                            bonusPoints = 500;
                    }

                finalRank = (byte) TrackRace.getRank();

                setState(4);

                return;
                
            }

        // When neither finish branch applies, the outcome decides: 1 may add a bonus and stores
        // the rank, 2 stores rank 0, and anything else keeps the race going.
        int result = TrackRace.getOutcome();

        byte value;

        if (result == 1) {
                if (TrackRace.mode == 0) {
                    
                                // In mode 0 the bonus is 750 and is given only from stage 2 on;
                                // other modes give 500.
                                if (Overlay.careerMode && stage >= 2) {
                                    score += 750;
                                    bonusPoints = 750;
                            }
                } else if (Overlay.careerMode) {
                
                        score += 500;
                        bonusPoints = 500;
                        
                }

                // The rank is narrowed to a byte.
                value = (byte) TrackRace.getRank();
        } else {
                if (result != 2) {
                return;
            }

            value = 0;
        }

        finalRank = value;

        setState(4);
        
    }
    
    // ----------------------------------------------------------------
    //  End state: idle
    // ----------------------------------------------------------------

    private static GameLogic updateEnd() {
        return GameLogic.gameScreen;
    }

    // ----------------------------------------------------------------
    //  Tally state: title, total, then detailed stats
    // ----------------------------------------------------------------

    private static void initTally() {

        tallyPage = 0;
        bandHalfHeight = 0;

        for (int i = 0; i < 11; i++) {
            rowOffsets[i] = -120 - 50 * i;
        }

        headingOffset = 155;
        gameOver = false;

        for (int i = 0; i < 11; i++) {

                    if (TrackRace.stats[i] > 0) {
                        rowValues[i] = "" + TrackRace.stats[i];
                    } else {
                    rowValues[i] = "-";
                }
                    
            }

        Manager.getInstance().stop();
        
    }

    private static GameLogic updateTally() {
        
        if (GameLogic.isPressed(GameLogic.KEY_FIRE)
                    || GameLogic.isPressed(GameLogic.KEY_SELECT)) {
                    
                    // All keys are released, so one press turns one page.
                    GameLogic.release(GameLogic.KEYS_ALL);

            tallyPage++;

            // Pages 1 and 2 restart the band and heading animations. A press on page 2 sets
            // gameOver, and tallyPage becomes 3, which no layout case handles.
            if (tallyPage == 1) {

                                bandHalfHeight = 0;
                                headingOffset = 155;
                                
                    } else if (tallyPage == 2) {
                    
                                bandHalfHeight = 0;
                                headingOffset = 155;
                                
                    } else {
                    gameOver = true;
                            }
                    
            }

        // tallyPage 0 and 1 share the total-screen easing; a third press sets gameOver instead of
        // changing the layout.
        switch (tallyPage) {

            case 0:

            case 1:

                    // Eases toward the target by a quarter of the gap plus 1 per tick, so it
                    // reaches it in finite steps. Example: quarterHeight 80 from 0 goes to 21, then 36.
                    bandHalfHeight = Math.min(quarterHeight, bandHalfHeight + (quarterHeight - bandHalfHeight) / 4 + 1);

                    // The heading slides in by a quarter plus 1 per tick: 155, 116, 86, 64, 47 and
                    // on down to 0.
                    headingOffset = Math.max(0, headingOffset - headingOffset / 4 - 1);

                    break;

            case 2:

                    bandHalfHeight = Math.min(halfHeight, bandHalfHeight + (halfHeight - bandHalfHeight) / 4 + 1);

                    headingOffset = Math.max(0, headingOffset - headingOffset / 4 - 1);

                    for (int i = 0; i < 11; i++) {
                        // Rows ease right toward 0 and are capped there; -120 becomes -120 + 24 +
                        // 1 = -95, since Java division rounds toward zero.
                        rowOffsets[i] = Math.min(0, rowOffsets[i] - rowOffsets[i] / 5 + 1);
                    }

                    break;
            }

        int delta;

        // Racers and animations keep updating behind the tally.
        TrackRace.updateRacers(delta = GameLogic.getDelta());
        TrackRace.updateAnimations(delta);

        if (gameOver) {
        
                    // While seriesRunning is set (mode 0 series), finishing in ranks 1 to 3 on stages 0
                    // and 1 re-enters this screen for the next stage instead of returning to the
                    // menu; otherwise the series ends and seriesRunning is cleared.
                    if (seriesRunning) {
                        // stage is incremented before the check, so the winnings test below sees
                        // the next stage number. Example: mode 0, stage 0, finalRank 5 moves to
                        // stage 1 and ends the series, and 5 > 3 pays 0.
                        stage++;
                        if (stage <= 2) {
                        
                                        if (finalRank > 0
                                                        && finalRank <= 3) {
                                                        
                                    // enter reloads images and sets up the next stage; the data,
                                    // stage and score are kept because seriesRunning is still set.
                                    GameLogic.gameScreen.enter();
                        
                                    return GameLogic.gameScreen;
                                }
                            
                        }

                        seriesRunning = false;
                        
                    }

            int won;

                    // Winnings are 0 when finalRank is 0, and in mode 0 also when the final rank
                    // is above 3 on stages 0 to 2. Example: mode 0, stage 3, finalRank 5 pays
                    // raceScore.
                    if (finalRank != 0 && (TrackRace.mode != 0 || stage > 2
                                                    || finalRank <= 3)) {
                        won = TrackRace.raceScore;
                    } else {
                        won = 0;
                    }

                    // Reports the winnings, stops the music and returns to the menu screen.
                    Overlay.submitResult(won);

                    Manager.getInstance().stop();

                    return GameLogic.menuScreen;
                } else {
                    
                    return GameLogic.gameScreen;
                    
                }
            
    }

    private static void paintTally(Graphics g) {

        // Page 0 draws the track behind its title; pages 1 and 2 fill the whole screen themselves.
        if (tallyPage == 0) {
            TrackRace.drawTrack(g);
        }

        if (isMenuOpen()) {
            return;
        }

        switch (tallyPage) {
        
            case 0:

                paintTallyTitle(g);

                break;

            case 1:

                    paintTallyTotal(g);

                break;

            case 2:

                    paintTallyRows(g);
                    
                break;
                
        }
        
    }
    
    private static void paintTallyTitle(Graphics g) {
        
        String msg;

        // The success text needs at least targetScore and a non-zero rank; in mode 0 before stage
        // 2 the rank must also be 3 or lower.
        if (TrackRace.raceScore >= targetScore && finalRank != 0
                                    && (TrackRace.mode != 0 || stage >= 2 || finalRank <= 3)) {
            msg = Main.texts[0x0ee];
            } else {
            msg = Main.texts[0x0ef];
            }

        // A continuing mode 0 series (stage 0 or 1 with rank 1 to 3) replaces either text.
        if (TrackRace.mode == 0 && stage < 2 && finalRank > 0 && finalRank <= 3) {
            msg = Main.texts[0x0f0];
        }

        Draw.drawWrapped(g, msg, 0, 0, Layout.getWidth(), 0x01, 0, 3, 0);
        Overlay.drawSoftKey(g, 2, Overlay.rightSoftKey);
        
    }
    
    private static void paintTallyTotal(Graphics g) {
        
        g.setColor(0);
        g.fillRect(0, 0, Layout.getWidth(), Layout.getHeight());

        // Example: with a bonus outside mode 1, the layout moves to baseY -4 and ruleGap 125,
        // putting the bonus line at 121; in mode 1 it stays at 26 + 90 = 116.
        int baseY = 26;

        int ruleGap = 90;

        if (bonusPoints != 0 && TrackRace.mode != 0x01) {
            baseY -= 30;
            ruleGap += 35;
        }

        // Modes 1 and 2 choose the heading by TrackRace.isFinished; mode 0 always uses
        // textIdsA[35].
        if (TrackRace.mode == 2 || TrackRace.mode == 0x01) {

                if (TrackRace.isFinished()) {

                    Draw.drawTextSliding(g, 0x01, Main.texts[textIdsA[34]], Layout.getCenterX(), baseY - headingOffset, 3, headingOffset);
                } else {
                    Draw.drawTextSliding(g, 0x01, Main.texts[textIdsA[35]], Layout.getCenterX(), baseY - headingOffset, 3, headingOffset);
                    }
            } else {
            Draw.drawTextSliding(g, 0x01, Main.texts[textIdsA[35]], Layout.getCenterX(),
                            baseY - headingOffset, 3, headingOffset);
        }

        // The score and rank lines appear only once the heading has slid fully in.
        if (headingOffset == 0) {
            Draw.drawTextSliding(g, 0x02, Main.texts[textIdsA[36]], Layout.getCenterX(),
                            baseY + 50, 3, 0);

            Draw.drawTextSliding(g, 0x01, "" + TrackRace.raceScore, Layout.getCenterX(),
                            baseY + 50 + 0, 3, 0);

                    // finalRank 0 shows textIdsA[37] instead of a rank. Mode 1 shows no rank line,
                    // so its -1 is never printed; other ranks are shown as rank/6.
                    if (finalRank == 0) {

                        Draw.drawTextSliding(g, 0x01, Main.texts[textIdsA[37]], Layout.getCenterX(), baseY + 90, 3, 0);

                    } else if (TrackRace.mode != 0x01) {

                        Draw.drawTextSliding(g, 0x02, Main.texts[textIdsA[38]], Layout.getCenterX(),
                                        baseY + 90 + 5, 3, 0);

                        Draw.drawTextSliding(g, 0x01, "" + finalRank + "/6", Layout.getCenterX(),
                                        baseY + 90 + 5, 3, 0);
                    }
            }

        if (bonusPoints != 0) {

            // A bonus of 500 and a bonus of 750 pick different texts.
            Draw.drawTextSliding(g, 0x01, Main.texts[bonusPoints == 500 ? 0x0f1 : 0x0f2], Layout.getCenterX(), baseY + ruleGap, 3, headingOffset);
        }

        Overlay.drawSoftKey(g, 2, Overlay.rightSoftKey);
        
    }

    private static void paintTallyRows(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, Layout.getWidth(), Layout.getHeight());

        // Height bandHalfHeight*2 around the centre, eased in updateTally to halfHeight on the stats page.
        Draw.fillAlphaRect(g, 0, Layout.getCenterY() - bandHalfHeight, Layout.getWidth(), bandHalfHeight * 2, Integer.MIN_VALUE);

        // The heading y works out to -headingOffset, so it slides down from above the screen.
        Draw.drawTextSliding(g, 0x01, Main.texts[textIdsA[31]], Layout.getCenterX(), 20 - headingOffset - 20, 0x03, headingOffset);

        // Only rows 2 to 10 are drawn, 13 pixels apart from y 80 to 184, with labels textIdsA[21]
        // to textIdsA[29]; each value appears once its row reaches 0.
        for (int i = 2; i < 11; i++) {
            Draw.drawTextSliding(g, 0x02, Main.texts[textIdsA[19 + i]], 30 + rowOffsets[i], 80 + 13 * (i - 2), 0x44, rowOffsets[i]);

                    if (rowOffsets[i] == 0) {
                        Draw.drawTextSliding(g, 0x02, rowValues[i], 200, 80 + 13 * (i - 2), 0x48, 0);

                        }
                }

        // The footer waits for row 10, which starts furthest left at -620 and settles last.
        if (rowOffsets[10] == 0) {

            Draw.drawTextSliding(g, 0x02, Main.texts[textIdsA[30]], 30, 230, 0x44, 0);

            Draw.drawTextSliding(g, 0x01, "" + TrackRace.raceScore, 200, 210, 0x48, 0);
            Draw.drawTextSliding(g, 0x02, Main.texts[textIdsA[32]], 30, 40, 0x44, 0);
            Draw.drawTextSliding(g, 0x02, Main.texts[textIdsA[33]], 200, 40, 0x48, 0);
        }

        Overlay.drawSoftKey(g, 2, Overlay.rightSoftKey);
        
    }

    // ----------------------------------------------------------------
    //  Title / banner drawing
    // ----------------------------------------------------------------

    private static void resetTitleSlide() {
        // Sends the banner sprite back to titleStartX, from where paintTitleBanner slides it in
        // again.
        titleSlide = titleStartX;
    }

    private static void paintTitleBanner(Graphics g, String text, int charCount) {
        
        // The panel grows 14 pixels per wrapped line beyond the first, with its bottom at y 247;
        // for example, Draw.wrappedLineCount 3 gives a panel 56 high at y 191.
        int panelH = (Draw.wrappedLineCount - 1) * 14 + 28;
        
        int panelY = 247 - panelH;

        if (text != null) {
            Draw.fillAlphaRect(g, 0, panelY, Layout.getWidth(), panelH, Integer.MIN_VALUE);
        } else {
            // Without text, the panel is not drawn and gets height 0 at y 260.
            panelY = 260;
            panelH = 0;
        }
        
        // Slides the banner sprite in from titleStartX to titleBase by a third of the gap plus 1 per
        // frame.
        if (titleSlide > titleBase) {
                // Example: if titleStartX were 330 and titleBase 240, titleSlide would go 330,
                // 299, 279, 265 and so on down to 240.
                titleSlide -= (titleSlide - titleBase) / 3 + 1;
        }

        // The slide and the timer advance on each paint, so the animation runs at the paint rate.
        int delta = Util.scaleTime(GameLogic.getDelta() * 1000 / GameLogic.getTicksPerSecond());

        titleTimer += delta;

        // Phase 0 loops frame 0 for 4000; phase 1 then plays frame 1 or 3 once, until drawFrame
        // returns -1; phase 2 loops the next frame, 2 or 4.
        if (titlePhase == 0) {

                if (titleTimer > 4000) {
                    titlePhase++;
                        titleTimer = 0;
                        titleFrame = GameCanvas.randomBelow(2) * 2 + 1;
                }

            TrackRace.tallySprite.drawFrame(g, 0, titleTimer, titleSlide - 45, Layout.getHeight(), 0, true);
                
        } else if (titlePhase == 1) {
                
                        if (TrackRace.tallySprite.drawFrame(g, titleFrame, titleTimer, titleSlide - 45, Layout.getHeight(), 0,
                                false) == -1) {
                            
                            titlePhase++;
                                titleTimer = 0;
                                titleFrame++;
                            
                }
                
        } else {
            
            TrackRace.tallySprite.drawFrame(g, titleFrame, titleTimer, titleSlide - 45, Layout.getHeight(), 0, true);
                    
                }

        // Centres the text block vertically in the panel, 7 pixels higher for each extra line.
        int textY = panelY + panelH / 2 - (Draw.wrappedLineCount - 1) * 14 / 2;

        if (text != null) {
            Draw.drawWrapped(g, text, 12, textY, 0x90, 2, Draw.fontHeights[2] - 3, 4, charCount);
        }
            
    }

    // ----------------------------------------------------------------
    //  Overlay dialog menu
    // ----------------------------------------------------------------

    private static void openMenu(int titleId, int[] items, boolean[] toggleable, boolean animate) {

        // The refresh runs even when the menu is already open; the call then returns without
        // changing anything else.
        Overlay.refresh();

        if (isMenuOpen()) {
                return;
        }

        menuCursor = 0;
        menuOpen = true;
        // menuResult is reset to -1 so an old choice cannot act after reopening.
        menuResult = -1;

        menuItems = items;
        menuToggleable = toggleable;

        // Items are 30 pixels apart; the list is centred on centerY and pushed 20 down.
        menuHeight = (items.length - 1) * 0x1e;

            // Example: five items give menuHeight 120, with the first item at centerY - 40 and the
            // last at centerY + 80.
            menuY = centerY - menuHeight / 2 + 20;
                // Without animation, the menu is fully open at once.
                menuAnim = animate ? 0 : menuHeight;
                
        menuTitleId = titleId;
        menuMode = 0;
        Overlay.helpPage = 0;
        
        // Music is stopped here; update restarts it when the menu closes in the race state.
        Manager.getInstance().stop();
    }

    private static void openMenuDefault(boolean animate) {
        // Pause menu: title index 0x09 with the five pause entries. The race is paused even if the
        // menu was already open.
        openMenu(0x09, menuIds, menuFlags, animate);
        TrackRace.pause();
    }

    private static void closeMenu() {
        // Keys are released so the closing press does not act in the game; the race then resumes.
        GameLogic.release(GameLogic.KEYS_ALL);
        closeMenuNow();
        TrackRace.resume();
    }

    private static void closeMenuNow() {
        menuOpen = false;
    }

    static final boolean isMenuOpen() {
        return menuOpen;
    }

    private static int getMenuResult() {
        return menuResult;
    }

    private static void updateMenu() {

        // Opening animation: menuAnim grows by two thirds of the gap plus 1 while input waits;
        // with menuHeight 120 it goes 81, 108, 117, 120.
        if (menuAnim < menuHeight) {
                menuAnim = Math.min(menuHeight, menuAnim
                                                    + (menuHeight - menuAnim) * 0x02 / 0x03 + 1);

            return;
                }

        // Help pages turn with left and right at most once per 500, with Overlay.score holding the
        // earliest time of the next turn; keys are not released, so holding one keeps turning
        // pages.
        if (menuMode == 3) {
        
                    if (System.currentTimeMillis() > Overlay.score) {
                        if (GameLogic.isPressed(GameLogic.KEY_LEFT)) {
                            if (Overlay.helpPage > 0) {
                                Overlay.helpPage--;
                            }

                        Overlay.score = System.currentTimeMillis() + 500L;
                            
                        } else {
                        
                            if (!GameLogic.isPressed(GameLogic.KEY_RIGHT)) {
                                return;
                            }
                            if (Overlay.helpPage < Overlay.helpPageCount - 1) {
                                Overlay.helpPage++;
                            }

                    Overlay.score = System.currentTimeMillis() + 500L;
                    }
                    
            }

            return;
        }

        // Quit confirmation: up and down switch between choices 1 and 2; confirming 2 reports
        // result 4, and choice 1 returns to the main list.
        if (menuMode == 4) {
            
            if (GameLogic.isPressed(GameLogic.KEY_UP) || GameLogic.isPressed(GameLogic.KEY_DOWN)) {
                menuCursor = menuCursor == 1 ? 2 : 1;

                GameLogic.release(GameLogic.KEY_UP | GameLogic.KEY_DOWN);

            } else if (GameLogic.isPressed(
                    GameLogic.KEY_SELECT) || GameLogic.isPressed(
                            GameLogic.KEY_FIRE)) {
                                if (menuCursor == 2) {
                                    menuResult = 4;
                                        } else {
                                            menuCursor = 0;
                    menuMode = 0;
                            }

                GameLogic.release(GameLogic.KEY_SELECT | GameLogic.KEY_FIRE);
                
        }
        
            return;
        }

        // Retry confirmation, handled the same way except that choice 2 reports result 1.
        if (menuMode == 1) {
            
                    if (GameLogic.isPressed(GameLogic.KEY_UP) || GameLogic.isPressed(GameLogic.KEY_DOWN)) {
                menuCursor = menuCursor == 1 ? 2 : 1;

                    GameLogic.release(GameLogic.KEY_UP | GameLogic.KEY_DOWN);

            } else if (GameLogic.isPressed(
                    GameLogic.KEY_SELECT) || GameLogic.isPressed(
                            GameLogic.KEY_FIRE)) {
                                if (menuCursor == 2) {
                                    menuResult = 1;
                                        } else {
                                            menuCursor = 0;
                    menuMode = 0;
                            }

                GameLogic.release(GameLogic.KEY_SELECT | GameLogic.KEY_FIRE);
                
        }
        
            return;
        }

        if (GameLogic.isPressed(GameLogic.KEY_UP)) {

                    // Cursor wraps: adding the length first keeps the operand non-negative, so up
                    // from 0 goes to the last item.
                    menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;

                    GameLogic.release(GameLogic.KEY_UP);

        } else if (GameLogic.isPressed(GameLogic.KEY_DOWN)) {

                    menuCursor = (menuCursor + 1) % menuItems.length;

                    GameLogic.release(GameLogic.KEY_DOWN);

        } else if (GameLogic.isPressed(GameLogic.KEY_SELECT) || GameLogic.isPressed(GameLogic.KEY_FIRE)) {
            
            // Toggle items flip their flag and stay in the list; position 4 opens the quit
            // confirmation and position 1 the retry one, both starting on choice 1. Any other
            // position reports its index and becomes the mode, so position 3 opens the help pages
            // and position 0 resumes.
            if (menuToggleable[menuCursor]) {
                toggles[menuCursor] = !toggles[menuCursor];

            } else if (menuCursor == 4) {
                
                menuCursor = 1;
                menuMode = 4;

                menuResult = 5;
                
            } else if (menuCursor == 1) {
                
                    menuCursor = 1;
                    menuMode = 1;

                menuResult = 6;
                
            } else {
                
                menuResult = menuCursor;
                menuMode = menuCursor;
                Overlay.helpPage = 0;
                
            }

            // Settings are applied after the toggle at position 2 changes.
            if (menuCursor == 2 && menuMode == 0) {
                Overlay.applySettings();
            }

                    GameLogic.release(GameLogic.KEY_SELECT | GameLogic.KEY_FIRE);
            
        }
        
    }
    
    private static void paintMenu(Graphics g) {

        int itemY = menuY;

        // The full-screen fill is drawn on every frame; items, title and soft keys wait until the
        // opening animation ends.
        Draw.fillAlphaRect(g, 0, 0, Layout.getWidth(), Layout.getHeight(), -1073741824);

        if (menuAnim < menuHeight) {
            return;
            }

            // Confirmation modes show prompt 250 for quit or 267 for retry, then two choices 30
            // pixels apart; the highlighted choice gets a 24-pixel bar centred on its y.
            if (menuMode == 4 || menuMode == 1) {

                if (menuMode == 4) {
                    Draw.drawWrapped(g, Main.texts[250], 5, itemY - Layout.getCenterY(),
                                                    Layout.getWidth() - 10, 2, Overlay.lineSpacing, 3,
                                                    Main.texts[250].length());

                } else {
                    Draw.drawWrapped(g, Main.texts[267], 5, itemY - Layout.getCenterY(),
                                                    Layout.getWidth() - 10, 2, Overlay.lineSpacing, 3,
                                                    Main.texts[267].length());
                    }

            itemY += 0x1e;

            if (menuCursor == 1) {

                g.setColor(6303744);
                g.fillRect(0, itemY - 12,
                                                Layout.getWidth(), 0x18);
            }

            Draw.drawText(g, 0x02, Main.texts[207], Layout.getCenterX(), itemY, 0x03);
            itemY += 0x1e;

            if (menuCursor == 2) {
            
                g.setColor(6303744);
                g.fillRect(0, itemY - 12,
                                                Layout.getWidth(), 0x18);
                    }

            Draw.drawText(g, 0x02, Main.texts[0x00ce], Layout.getCenterX(), itemY, 0x03);
            
            } else if (menuMode == 3) {

                int menuW = Layout.getWidth();
                int menuH = Layout.getHeight();

                // Help mode shows page Overlay.helpPage of Overlay.textIdsA with a page counter;
                // an arrow is drawn only where a previous or next page exists.
                Draw.drawWrapped(g, Main.texts[Overlay.textIdsA[Overlay.helpPage]], 5, 0, menuW - 10, 2,
                                                Overlay.lineSpacing, 0x02,
                                                Main.texts[Overlay.textIdsA[Overlay.helpPage]].length());

                Draw.drawText(g, 0x02, (Overlay.helpPage + 1) + "/" + Overlay.helpPageCount, menuW - (menuW >> 2),
                                                menuH - (menuH >> 2) + (menuH >> 5), 0x01);

                if (Overlay.helpPage > 0) {
                Draw.drawSprite(0x186, menuW - (menuW >> 2) - (menuW >> 3),
                                                    menuH - (menuH >> 2) + (menuH >> 5), 0, 0);
            }

                if (Overlay.helpPage < Overlay.helpPageCount - 1) {
                Draw.drawSprite(0x187, menuW - (menuW >> 2) + (menuW >> 3),
                                                    menuH - (menuH >> 2) + (menuH >> 5), 0, 0);
            }
                
            } else {

            // Main list: each item is textIdsA[menuItems[i]], and toggle items are followed by
            // textIdsA[0x0f] when on or textIdsA[0x10] when off.
            for (int i = 0; i < menuItems.length; i++) {

                    if (menuCursor == i) {

                    g.setColor(6303744);
                    g.fillRect(0, itemY - 12, Layout.getWidth(), 0x18);

                    }

                    String itemText = Main.texts[textIdsA[menuItems[i]]];

                    if (menuToggleable[i]) {
                    
                                if (toggles[i]) {
                            itemText += Main.texts[textIdsA[0x0f]];
                        } else {
                            itemText += Main.texts[textIdsA[0x10]];
                        }
                }

                    Draw.drawText(g, 0x02, itemText, Layout.getCenterX(), itemY, 0x03);
                    itemY += 0x1e;
                
            }
                
        }

        // menuTitleId holds the title index passed to openMenu, looked up in textIdsA.
        int headerId = textIdsA[menuTitleId];

        // The quit confirmation and the help pages replace the title with textIdsA[0x08] and
        // textIdsA[0x28]; the retry confirmation keeps the menu title.
        if (menuMode == 4) {
        
            headerId = textIdsA[0x08];
        
            } else if (menuMode == 3) {
                headerId = textIdsA[0x28];
            }

        Draw.drawText(g, 0x01, Main.texts[headerId], Layout.getCenterX(), Overlay.titleY, 0x41);

        Overlay.drawSoftKey(g, 0, Overlay.leftSoftKey);

        // The help pages show only the left soft key.
        if (menuMode != 3) {
            Overlay.drawSoftKey(g, 2, Overlay.rightSoftKey);
        }
        
    }
    
}
