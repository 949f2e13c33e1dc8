/*
 * Runs one race stage as a state machine that update() and paint() drive each frame. currentState
 * picks which enter, update and paint methods run, and setNextState only records a request that
 * updateState applies at the start of the next update, calling the matching enter method first. A
 * stage goes from the show-level message to the three-light countdown, then the race, then a
 * three-phase result sequence that records the score through DerbyScreen.recordScore and returns
 * CURRENT_SCREEN. The pause menu lies over any state and pauses Race while it is open. In
 * Race.mode 0, firstPass and stageIndex carry a run across repeated enter() calls, and each stage
 * loads levelCodeA shifted by stepOffsets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scene for one stage: level intro, countdown, the race, the result screens and the in-game pause
 * menu. Almost all state is static, so it lives on across enter() calls, and the multi-stage run in
 * Race.mode 0 depends on that.
 */
public final class StageScreen extends ScreenBase {
    /**
     * Read from a fixed position near the end of levelData. It goes to Race.setLevel as is, and to
     * Race.load shifted by stepOffsets[stageIndex] in mode 0.
     */
    static byte levelCodeA;
    static byte levelCodeB;
    /**
     * Taken from DerbyScreen.getTargetTime. It is shown inside the goal sentence, and Race.score
     * is compared with it to decide bonuses and the result title.
     */
    static int scoreGoal;
    static byte[] levelData;

    /**
     * Maps entry positions to indices into Main.texts. The code reads entries by position: 1..6
     * for the goal sentence, 10..14 for presenter lines, 15 and 16 as toggle suffixes, 21..38 for
     * result labels, 39 as the presenter prefix, and 40 as the help title.
     */
    static final int[] stringIndexTable = new int[]{
        170,195,196,197,198,199,200,
        171,249,
        172,205,201,202,203,204,
        16,17,173,
        174,175,176,177,178,179,180,181,182,183,184,185,186,84,187,188,189,190,191,192,193,194,
        2,
        266};

    /**
     * Same layout as stringIndexTable for the positions read from it. enterShowLevel uses it for
     * the goal sentence unless a save exists, the selected level is not the last, and the next
     * level is still locked. Only positions 1..6 are ever read from it, so its missing last entry
     * is never reached.
     */
    static final int[] altStringIndexTable = new int[]{
        170,253,254,255,256,257,258,
        171,249,
        172,263,259,260,261,262,
        16,17,173,
        174,175,176,177,178,179,180,181,182,183,184,185,186,84,187,188,189,190,191,192,193,252,
        2};
    /**
     * When set, update and paint show only a press-fire overlay. enter() clears it, and so does
     * updateFinishing once fire is pressed.
     */
    static boolean finishing;
    /**
     * Entry positions in stringIndexTable used as pause-menu labels. An item's array position is
     * the cursor value that updateMenu acts on: 0 resumes, 1 opens the restart prompt, 2 flips
     * sound, 3 opens the help pages and 4 opens the quit prompt.
     */
    static final int[] menuOptionIds = new int[]{7, 41, 17, 40, 8};
    /**
     * Parallel to menuOptionIds. True marks an item that flips toggleStates at the same position
     * instead of acting.
     */
    static final boolean[] menuOptionToggles = new boolean[]{false, false, true, false, false};

    /**
     * Bonus points add up here across races. Nothing in this class resets it.
     */
    public static int totalScore = 0;

    /**
     * Position within a mode-0 run. It indexes stepOffsets, so it must stay at 0..2 while a run
     * loads a stage; updateResult ends the run once it passes 2.
     */
    static int stageIndex;
    /**
     * Stage 0 loads levelCodeA, stage 1 loads levelCodeA - 1 and stage 2 loads levelCodeA - 2. For
     * example, levelCodeA 7 loads levels 7, 6 and 5.
     */
    static final byte[] stepOffsets = new byte[]{
        0, -1, -2};
    /**
     * True while a mode-0 run is in progress. While it is set, enter() and restartLevel skip
     * reloading the save data, and enter() also skips Race.reset.
     */
    static boolean firstPass = false;
    /**
     * Is -1 from resetState until the next update applies the pending state. During that gap
     * paintState draws no scene.
     */
    static int currentState;
    static int nextState;
    public static boolean flashing = false;

    /**
     * -1 also marks "nothing pending" in nextState, so a STATE_CONTINUE request through
     * setNextState is never applied. currentState only reaches -1 through resetState.
     */
    static final int STATE_CONTINUE = -1;
    static final int STATE_SHOW_LEVEL = 0;
    static final int STATE_INGAME = 2;
    static final int STATE_RESULT = 4;
    static final int STATE_DEAD = 3;
    static final int STATE_INTRO = 1;
    
    /**
     * One fixed-point unit, added to tempCoords[1] on each show-level frame while the projected y
     * is positive.
     */
    static final int scrollStep = MathUtil.UNIT;

    /**
     * Does the same loading as enter() without sprite loading, fade-in, menu rebuild or
     * Race.setLevel, and it always calls Race.reset. During a mode-0 run it keeps the loaded data
     * but sends stageIndex back to 0, so a restart from stage 2 begins again at levelCodeA itself.
     */
    private static void restartLevel() {
        Camera.reset();
        ScreenBase.resetKeys();
        if (!firstPass) {
            // levelData must hold at least 6 bytes, since both codes are read at offsets counted
            // back from its end.
            levelData = DerbyScreen.buildSaveData();
            levelCodeA = levelData[levelData.length - 6];
            levelCodeB = levelData[levelData.length - 4];
            scoreGoal = DerbyScreen.getTargetTime();
        }
        // Sets stageIndex back to 0 in mode 0 even when a run is already in progress.
        if (Race.mode == 0) {
            stageIndex = 0;
            firstPass = true;
        }
        Race.reset();
        int startMode;
        // Mode 1 loads the unshifted level with a final argument of 0 and starts Race with 4. The
        // other modes pass 5 and start with 0.
        if (Race.mode == 1) {
            Race.load(levelCodeA, levelCodeB, levelData, levelData, 0);
            startMode = 4;
        } else {
            Race.load(Race.mode == 0 ? levelCodeA + stepOffsets[stageIndex] : levelCodeA, levelCodeB, levelData, levelData, 5);
            startMode = 0;
        }
        Race.start(startMode);
        // The show-level state is entered on the next update, not here.
        resetState(STATE_SHOW_LEVEL);
    }

    /**
     * Called by the screen system and also by updateResult to move on to the next stage of a
     * mode-0 run. In that second case firstPass is still set, so the data loaded for stage 0 is
     * reused.
     */
    public final void enter() {
        DerbyScreen.clearSprites();
        Main.suspended = false;
        finishing = false;
        // Clears keys held over from the previous screen so they do not act on the first frame.
        ScreenBase.consumeKeys(ScreenBase.KEY_ALL);
        ScreenBase.setInputMode(4);
        Camera.reset();
        ScreenBase.resetKeys();
        SpriteDrawer.loadSprites(new short[]{7, 11, 15, 55, 59, 76});

        if (!firstPass) {
            levelData = DerbyScreen.buildSaveData();
            levelCodeA = levelData[levelData.length - 6];
            levelCodeB = levelData[levelData.length - 4];
            scoreGoal = DerbyScreen.getTargetTime();
        }

        // Race.setLevel always gets the unshifted levelCodeA, while Race.load below gets the
        // stage-shifted value in mode 0.
        Race.setLevel(levelCodeA);
        // Stages after the first in a mode-0 run skip Race.reset.
        if (!firstPass) {
            if (Race.mode == 0) {
                stageIndex = 0;
                firstPass = true;
            }
            Race.reset();
        }
        int startMode;
        if (Race.mode == 1) {
            Race.load(levelCodeA, levelCodeB, levelData, levelData, 0);
            startMode = 4;
        } else {
            Race.load(Race.mode == 0 ? levelCodeA + stepOffsets[stageIndex] : levelCodeA, levelCodeB, levelData, levelData, 5);
            startMode = 0;
        }
        Race.start(startMode);
        // The fade-in is requested and flushed before the first show-level frame is painted.
        SpriteDrawer.setFadeIn(true);
        SpriteDrawer.flush();
        resetState(STATE_SHOW_LEVEL);

        // Rebuilds the touch buttons for play, since a previous pause menu may have replaced them.
        GameCanvas.buildMainMenu();
    }

    /**
     * Checks in priority order: the finishing overlay, then the open pause menu, then the state
     * machine. It returns this to stay on this screen, CURRENT_SCREEN after a confirmed quit, or
     * the scene chosen by updateState.
     */
    public final ScreenBase update() throws Exception {
        if (finishing) {
            updateFinishing();
            return this;
        }
        if (isMenuActive()) {
            updateMenu();
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK)) {
                // Back inside a sub-mode (restart prompt 1, help pages 3, quit prompt 4) returns
                // to the main item list instead of closing the menu. Leaving help rebuilds the two
                // pause-menu buttons, which opening help had replaced.
                if (menuMode == 4 || menuMode == 3 || menuMode == 1) {
                    if (menuMode == 3) {
                        GameCanvas.clearButtons();
                        GameCanvas.buildMenu(true, false, true);
                        GameCanvas.addButton(80, 0, 80, 174, 5, 1, -1, -1, -1, -1, 2);
                        GameCanvas.addButton(80, 174, 80, 174, 6, 1, -1, -1, -1, -1, 2);
                    }
                    cursor = 0;
                    menuMode = 0;
                    ScreenBase.consumeKeys(ScreenBase.KEY_BACK);
                } else {
                    // Back on the main list closes the menu. Music restarts only if the race
                    // itself was running.
                    closeMenu();
                    GameCanvas.buildMainMenu();
                    ScreenBase.consumeKeys(ScreenBase.KEY_BACK);
                    if (currentState == STATE_INGAME) {
                        SoundPlayer.getInstance().play(0, true);
                    }
                }
            } else if (getMenuResult() == 0) {
                closeMenu();
                GameCanvas.clearButtons();
                GameCanvas.buildMainMenu();
                if (currentState == STATE_INGAME) {
                    SoundPlayer.getInstance().play(0, true);
                }
            } else if (getMenuResult() == 4) {
                closeMenu();
                DerbyScreen.requestResume();
                return ScreenBase.CURRENT_SCREEN;
            } else if (getMenuResult() == 1) {
                // Restart runs before closeMenu, so the Race.resume inside closeMenu acts on the
                // freshly restarted race.
                restartLevel();
                SpriteDrawer.setFadeIn(false);
                closeMenu();
                GameCanvas.buildMainMenu();
            }
        } else {
            // Back is ignored on the result screens. Elsewhere the pause-menu buttons are built
            // before the menu opens with its slide animation.
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_BACK) && currentState != STATE_RESULT) {
                GameCanvas.clearButtons();
                GameCanvas.buildMenu(true, false, true);
                GameCanvas.addButton(80, 0, 80, 174, 5, 1, -1, -1, -1, -1, 2);
                GameCanvas.addButton(80, 174, 80, 174, 6, 1, -1, -1, -1, -1, 2);
                openPauseMenu(true);
                ScreenBase.consumeKeys(ScreenBase.KEY_BACK);
                return this;
            }
            return updateState();
        }
        return this;
    }

    /**
     * While Main.suspended is set and neither the overlay nor the menu is showing, nothing is
     * painted.
     */
    public final void paint(Graphics g) throws Exception {
        if (finishing) {
            paintFinishing(g);
        } else if (isMenuActive()) {
            paintMenu(g);
        } else if (!Main.suspended) {
            paintState(g);
        }
    }

    /**
     * An external interruption opens the menu already fully shown. resume() does nothing, so the
     * menu stays until the player leaves it.
     */
    public final void pause() {
        openPauseMenu(false);
    }

    public final void resume() {
    }

    /**
     * Race stays paused until fire is pressed, and the key is consumed so the race does not also
     * use it.
     */
    private static void updateFinishing() {
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
            ScreenBase.consumeKeys(ScreenBase.KEY_FIRE);
            Race.resume();
            finishing = false;
        }
    }

    private static void openPauseMenu(boolean openNow) {
        // The sound toggle starts from the menu's sound setting, which toggleSound flips with it.
        toggleStates[2] = DerbyScreen.soundOn;
        openMenu(9, menuOptionIds, menuOptionToggles, openNow);
        // Runs even when openMenu returned early because the menu was already open.
        Race.pause();
    }

    /**
     * Consumes every key so the key that closed the menu does not also act in the race on the same
     * frame.
     */
    private static void closeMenu() {
        ScreenBase.consumeKeys(ScreenBase.KEY_ALL);
        hideMenu();
        Race.resume();
    }

    private static void paintFinishing(Graphics graphics) {
        SpriteDrawer.fillTranslucentRect(graphics, 0, 0, ScreenInfo.width(), ScreenInfo.height(), -1610604480);
        // Draws text entry 0 centred horizontally at the layout unit height.
        SpriteDrawer.drawText(graphics, 1, Main.texts[stringIndexTable[0]], ScreenInfo.centerX(), ScreenInfo.layoutUnit(), 3);
    }

    /**
     * Lets any state be re-entered, its enter method included, even when it is the current one.
     */
    private static void resetState(int state) {
        currentState = -1;
        setNextState(state);
    }

    /**
     * Also zeroes the presenter animation counters that drawMessage advances, so each state starts
     * the presenter from phase 0.
     */
    private static void setNextState(int state) {
        nextState = state;
        animTicks = 0;
        animPhase = 0;
    }

    /**
     * STATE_CONTINUE and STATE_DEAD have no entry work. Any other unknown value throws, which
     * stops the frame.
     */
    private static void enterNextState() throws Exception {
        switch (nextState) {
            case STATE_CONTINUE:
                break;
            case STATE_SHOW_LEVEL:
                enterShowLevel();
                break;
            case STATE_INTRO:
                enterIntro();
                break;
            case STATE_INGAME:
                enterInGame();
                break;
            case STATE_RESULT:
                enterResult();
                break;
            case STATE_DEAD:
                break;
            default:
                throw new Exception(new StringBuffer().append("Next state is not valid: ").append(nextState).toString());
        }
        // currentState changes only after the enter method has run, so enter methods still see the
        // previous state.
        currentState = nextState;
        nextState = -1;
    }

    /**
     * Applies a pending state first, so the update of a newly requested state runs on the same
     * frame as its enter method.
     */
    private static ScreenBase updateState() throws Exception {
        ScreenBase nextScene;
        if (nextState != -1) {
            enterNextState();
        }
        switch (currentState) {
            case STATE_CONTINUE:
                // STATE_CONTINUE just keeps the game scene without updating anything.
                nextScene = ScreenBase.gameScene;
                break;
            case STATE_SHOW_LEVEL:
                nextScene = updateShowLevel();
                break;
            case STATE_INTRO:
                nextScene = updateIntro();
                break;
            case STATE_INGAME:
                nextScene = updateInGame();
                break;
            case STATE_RESULT:
                nextScene = updateResult();
                // The result screens also call DerbyScreen.resetInputs every frame.
                DerbyScreen.resetInputs();
                break;
            case STATE_DEAD:
                nextScene = updateDead();
                break;
            default:
                throw new Exception(new StringBuffer().append("Current state is not valid: ").append(currentState).toString());
        }
        return nextScene;
    }

    private static void paintState(Graphics graphics) throws Exception {
        switch (currentState) {
            case STATE_CONTINUE:
                break;
            case STATE_SHOW_LEVEL:
                paintShowLevel(graphics);
                break;
            case STATE_INTRO:
                paintIntro(graphics);
                break;
            case STATE_INGAME:
                // While flashing is set, every other frame is painted plain white, which makes the
                // race view flash.
                if (flashing == true && Main.frameCount % 2 == 0) {
                    // The white frame uses a fixed 240 by 348 area, not ScreenInfo's size.
                    graphics.setClip(0, 0, 240, 348);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 348);
                } else {
                    paintInGame(graphics);
                }
                break;
            case STATE_RESULT:
                paintResult(graphics);
                break;
            case STATE_DEAD:
                break;
            default:
                throw new Exception(new StringBuffer().append("Current state is not valid: ").append(currentState).toString());
        }
        // The corner marker is skipped while the menu is open and on the result screens.
        if (!isMenuActive() && currentState != STATE_RESULT) {
            // black triangle with a red inner triangle in the bottom-right corner
            graphics.setColor(0x000000);
            // Row 0 is drawn twice, one pixel apart. Each row narrows by two pixels: row 0 spans x
            // from width-16 to width-3 and row 6 from width-10 to width-9, giving a 14-pixel-wide
            // base.
            for (int row = 0; row < 7; ++row) {
                if (row == 0) {
                    graphics.drawLine(ScreenInfo.width() - 16 + row, ScreenInfo.height() - 9 + row, ScreenInfo.width() - 16 + 13 - row, ScreenInfo.height() - 9 + row);
                }
                graphics.drawLine(ScreenInfo.width() - 16 + row, ScreenInfo.height() - 8 + row, ScreenInfo.width() - 16 + 13 - row, ScreenInfo.height() - 8 + row);
            }
            graphics.setColor(0xFF0000);
            for (int row = 0; row < 4; ++row) {
                graphics.drawLine(ScreenInfo.width() - 13 + row, ScreenInfo.height() - 7 + row, ScreenInfo.width() - 13 + 7 - row, ScreenInfo.height() - 7 + row);
            }
        }
    }

    /**
     * Points the camera at the player, moves it up by 400 world units in fixed point and snaps it
     * there, then prepares the text shown while the show-level state runs.
     */
    private static void enterShowLevel() {
        Racer view = Race.getRacer(Race.getPlayerIndex());
        Race.follow(view);
        Race.getCameraPosition(tempCoords);
        tempCoords[1] -= MathUtil.toFixed(400);
        Race.setCameraPosition(tempCoords);
        Race.snapCamera();
        resetPresenter();
        textCharIndex = 0;
        messageMode = 0;
        // Later stages of a mode-0 run skip the goal sentence and go straight to a presenter line.
        if (firstPass && stageIndex > 0) {
            showMessage = true;
            messageMode = 1;
        } else {
            // Otherwise a presenter line follows the goal sentence in about one stage out of
            // three.
            showMessage = GameCanvas.randomInt(3) == 0;

            // Picks the entry pair for this mode: mode 0 reads entries 1 and 2, mode 1 reads 3 and
            // 4, and mode 2 reads 5 and 6. The sentence is the first text, then scoreGoal, then
            // the second text.
            int skip = 1 + Race.mode * 2;
            int[] scoreCheckTable = stringIndexTable;
            boolean check = DerbyScreen.hasSave == true && DerbyScreen.selectedLevel != DerbyScreen.totalLevels - 1 && !DerbyScreen.isUnlocked((byte) (DerbyScreen.selectedLevel + 1));
            scoreCheckTable = check ? stringIndexTable : altStringIndexTable;

            messageText = new StringBuffer().append(Main.texts[scoreCheckTable[skip]]).append(scoreGoal).append(Main.texts[scoreCheckTable[skip + 1]]).toString();
        }

        if (showMessage) {
            // Avoids showing the same line twice in a row. For example, if the last index was 4
            // and the draw gives 4 again, (4 + 1) % 5 picks 0. lastRandomIndex lives on across
            // stages.
            randomIndex = (byte) GameCanvas.randomInt(rowIndices.length);
            if (randomIndex == lastRandomIndex) {
                randomIndex = (byte) ((randomIndex + 1) % rowIndices.length);
            }
            lastRandomIndex = randomIndex;
            messageStringIndex = stringIndexTable[rowIndices[randomIndex]];
        }
        // Clears the boost and lane-change cooldown that handleInput and updateInGame use.
        holdTimer = 0;
        sliding = false;
        timerExpired = false;
    }
    
    /**
     * Entry positions in stringIndexTable of the presenter lines, picked at random in
     * enterShowLevel.
     */
    static final int[] rowIndices = new int[]{10,11,12,13,14};
    /**
     * Two-element scratch array shared by enterShowLevel and updateShowLevel.
     */
    static int[] tempCoords = new int[2];
    /**
     * Number of message characters revealed so far. It grows by two each show-level frame.
     */
    static int textCharIndex;
    static String messageText;
    static int messageStringIndex;
    static boolean showMessage;
    /**
     * 0 while the goal sentence shows, 1 while the presenter line shows.
     */
    static byte messageMode;
    static byte randomIndex;
    static byte lastRandomIndex = -1;

    /**
     * Cooldown set to 5000 by handleInput. updateInGame counts it down only while sliding is
     * false, and timerExpired is set with a timestamp on the frame it reaches zero from a positive
     * value.
     */
    public static int holdTimer = 0;
    public static boolean sliding = false;
    public static boolean timerExpired = false;
    public static long lastTimeMillis;

    private static ScreenBase updateShowLevel() {
        Racer view = Race.getRacer(Race.getPlayerIndex());

        int[] coords = MathUtil.project(view.position, tempCoords, Camera.getBounds());
        if (coords[1] > 0) {
            tempCoords[1] += scrollStep;
        }

        // Two characters are revealed per frame.
        textCharIndex += 2;
        // The first press reveals the whole text. The next press moves from the goal sentence to
        // the presenter line if one was chosen, or else asks for the countdown. In mode 1 the
        // length counted is prefix entry 39 plus the presenter line, which matches what
        // paintShowLevel draws.
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT)) {
            int shownLength = messageMode == 0 ? messageText.length() : Main.texts[stringIndexTable[39]].length() + Main.texts[messageStringIndex].length();
            if (textCharIndex < shownLength) {
                textCharIndex = shownLength + 1;
            } else if (messageMode == 0 && showMessage) {
                messageMode = 1;
                textCharIndex = 0;
            } else {
                setNextState(STATE_INTRO);
            }
            ScreenBase.consumeKeys(ScreenBase.KEY_FIRE | ScreenBase.KEY_SELECT);
        }

        // The camera keeps following during the message.
        Race.updateCamera();
        Camera.update();
        return ScreenBase.gameScene;
    }

    private static void paintShowLevel(Graphics graphics) {
        Race.paintScene(graphics);
        if (messageMode == 0) {
            drawMessage(graphics, messageText, textCharIndex);
        } else {
            drawMessage(graphics, new StringBuffer().append(Main.texts[stringIndexTable[39]]).append(Main.texts[messageStringIndex]).toString(), textCharIndex);
        }
        if (!isMenuActive()) {
            // The label is hidden while the pause menu is open.
            DerbyScreen.drawMenuLabel(graphics, 23, DerbyScreen.leftLabelX);
        }
    }
    
    /**
     * Size of sprite 329, the unlit light; its lit form is sprite 330. The three lights start one
     * light-width left of the centre.
     */
    static final int itemWidth = SpriteDrawer.spriteMap[329 + 0][3];
    static final int itemHeight = SpriteDrawer.spriteMap[329 + 0][4];
    static final int startX = ScreenInfo.centerX() - itemWidth;
    /**
     * A slider position that puts the lights fully above the top edge.
     */
    static final int hiddenOffsetY = -itemHeight;
    static final int quarterHeight = ScreenInfo.layoutUnit() / 4;
    
    /**
     * 0 or 1 per light, added to sprite 329 so that a lit light draws the next sprite.
     */
    static byte[] filledFlags = new byte[3];
    static byte filledSlots;
    static int timeLeft;
    static int sliderPos;

    private static void enterIntro() {
        Race.follow(Race.getRacer(Race.getPlayerIndex()));
        sliderPos = hiddenOffsetY;
        // Each light waits three seconds, 3 * getTimeScale() units of ScreenBase.getFrameTime.
        timeLeft = 3 * ScreenBase.getTimeScale();
        filledSlots = 0;
        for (int i = 0; i < 3; i++) {
            filledFlags[i] = 0;
        }
        // Stops the music for the countdown; enterInGame starts it again.
        SoundPlayer.getInstance().stop();
    }

    /**
     * Runs one step per frame. First the lights slide in by 24 pixels a frame, then comes a wait,
     * then a light is lit with a new wait, three times over. After the fourth wait the lights
     * slide back out and the race begins. The filledSlots == 0 test keeps the slide-in step from
     * firing again while the lights slide back out above quarterHeight. The race world keeps
     * advancing meanwhile, but without input or physics.
     */
    private static ScreenBase updateIntro() {
        int elapsedMs = ScreenBase.getFrameTime();
        if (sliderPos < quarterHeight && filledSlots == 0) {
            sliderPos += 24;
        } else if (timeLeft > 0) {
            timeLeft -= elapsedMs;
        } else if (filledSlots < 3) {
            filledFlags[filledSlots++] = 1;
            timeLeft = 3 * ScreenBase.getTimeScale();
        } else if (sliderPos > hiddenOffsetY) {
            sliderPos -= 24;
        } else {
            setNextState(STATE_INGAME);
        }
        Race.advance(elapsedMs);
        Race.updateCamera();
        Race.updateTrack();
        Race.updateSprites();
        return ScreenBase.gameScene;
    }

    private static void paintIntro(Graphics graphics) {
        Race.paintScene(graphics);
        int x = startX;
        for (int i = 0; i < 3; i++) {
            SpriteDrawer.drawSprite(329 + filledFlags[i], x, sliderPos, 0, 0);
            x += itemWidth;
        }
    }
    
    /**
     * Mode 0 runs untimed. The other modes get a 60000 limit, though only mode 1 advances the
     * timer in updateInGame.
     */
    private static void enterInGame() {
        Race.follow(Race.getRacer(Race.getPlayerIndex()));
        Race.startRace();
        boolean timedMode;
        long timeLimit;
        if (Race.mode == 0) {
            timedMode = false;
            timeLimit = 0L;
        } else {
            timedMode = true;
            timeLimit = 60000L;
        }
        Race.setTimer(timedMode, timeLimit);
        SoundPlayer.getInstance().play(0, true);
        Race.begin();
    }

    /**
     * Counts down the cooldown, reads input, then runs the Race update steps in a fixed order.
     * checkRaceEnd comes after items, so a finish on this frame is seen at once. The result state
     * only applies on the next update, so effects and sounds still update once more.
     */
    private static ScreenBase updateInGame() {
        int elapsedMs = ScreenBase.getFrameTime();
        if (!sliding) {
            // Crossing detection: with holdTimer 30 and a decrement of 50, the value becomes -20,
            // and -20 + 50 = 30 > 0 sets timerExpired. On the next frame 0 - 50 + 50 is not above
            // 0, so it does not fire again.
            int holdDecrement = MathUtil.fromFixed((elapsedMs * 1000) / ScreenBase.getTimeScale());
            holdTimer -= holdDecrement;
            if (holdTimer < 0) {
                if (holdTimer + holdDecrement > 0) {
                    timerExpired = true;
                    lastTimeMillis = System.currentTimeMillis();
                }
                holdTimer = 0;
            }
        }

        handleInput();
        Race.tick(MathUtil.fromFixed((elapsedMs * 1000) / ScreenBase.getTimeScale()));
        Race.advance(elapsedMs);
        if (Race.mode == 1) {
            Race.updateTimer(elapsedMs);
        }
        Race.updateCamera();
        Race.updateRacers(elapsedMs);
        Race.updateTrack();
        Race.updateSprites();
        Race.updatePhysics(elapsedMs);
        Race.updateCollisions(elapsedMs);
        Race.updateItems(elapsedMs);
        checkRaceEnd();
        Race.updateEffects(elapsedMs);
        Race.updateSounds(elapsedMs);
        return ScreenBase.gameScene;
    }

    private static void paintInGame(Graphics graphics) {
        Race.paintScene(graphics);
        Race.paintRacers(graphics);
        Race.paintEffects(graphics);
        Race.paintForeground(graphics);
        if (!isMenuActive()) {
            Race.paintHud(graphics);
        }
    }

    static int menuMode = 0;
    static int cursor = 0;
   
    /**
     * Up boosts only when the cooldown is zero. Star and pound set the lane direction and are also
     * allowed while the cooldown runs if it is the same direction, which resets the cooldown to
     * 5000; the opposite direction waits until it ends. If left and right are both held, steering
     * takes left.
     */
    private static void handleInput() {
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP) && holdTimer == 0) {
            Race.useBoost(2);
            ScreenBase.consumeKeys(ScreenBase.KEY_UP);
            sliding = true;
            holdTimer = 5000;
        }
        Race.setBraking(ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN));
        Race.setSteering(ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT) ? 0x1 : (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT) ? 0x2 : 0));

        if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
            Racer view = Race.getRacer(Race.getPlayerIndex());
            view.useItem();
            ScreenBase.consumeKeys(ScreenBase.KEY_FIRE);
        }
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_STAR) && (holdTimer == 0 || Racer.laneDirection < 0)) {
            Racer.laneDirection = -1;
            ScreenBase.consumeKeys(ScreenBase.KEY_STAR);
            sliding = true;
            holdTimer = 5000;
        }
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_POUND) && (holdTimer == 0 || Racer.laneDirection > 0)) {
            Racer.laneDirection = 1;
            ScreenBase.consumeKeys(ScreenBase.KEY_POUND);
            sliding = true;
            holdTimer = 5000;
        }
    }
    
    /**
     * Set by checkRaceEnd and read by the summary: 500 picks text 241 and 750 picks text 242.
     */
    static int bonusPoints;
    /**
     * Runs every race frame and zeroes bonusPoints first. Once it requests the result state,
     * updateInGame no longer runs, so a bonus is added to totalScore once.
     */
    private static void checkRaceEnd() {
        bonusPoints = 0;
        if (Race.mode == 1 && Race.isFinished()) {
            // In mode 1 a finish with race state 2 earns no bonus. finishPlace -1 marks "no place",
            // so the result screens skip the place line.
            if (DerbyScreen.hasSave == true && Race.score >= scoreGoal && Race.getRaceState() != 2) {
                totalScore += 500;
                bonusPoints = 500;
            }
            finishPlace = -1;
            setNextState(STATE_RESULT);
        } else if (Race.mode == 2 && Race.isFinished()) {
            // The test reads this race's place, which is then stored in finishPlace.
            if (DerbyScreen.hasSave == true && Race.score >= scoreGoal && Race.getPlace() != 0) {
                totalScore += 500;
                bonusPoints = 500;
            }
            finishPlace = (byte) Race.getPlace();
            setNextState(STATE_RESULT);
        } else {
            int raceState;
            int place;
            switch (raceState = Race.getRaceState()) {
                case 1:
                    // In mode 0 the 750 bonus needs a save and stageIndex of at least 2, and it
                    // does not depend on the place.
                    if (Race.mode == 0) {
                        if (DerbyScreen.hasSave == true && stageIndex >= 2) {
                            bonusPoints = 750;
                            totalScore += bonusPoints;
                        }
                    } else if (DerbyScreen.hasSave == true) {
                        bonusPoints = 500;                        
                        totalScore += 500;
                    }
                    // The place (1..6) is stored in finishPlace, which the result screens and the
                    // stage progression read.
                    place = Race.getPlace();
                    finishPlace = (byte) place;
                    setNextState(STATE_RESULT);
                    break;
                case 2:
                    // Race state 2 counts as a failed race. A finishPlace of 0 makes the summary
                    // show the failure line and a score of 0 get submitted.
                    finishPlace = 0;
                    setNextState(STATE_RESULT);
                    break;
                // The race is still running, so nothing changes.
                default:
                    return;
            }
        }
    }

    /**
     * Nothing leads out of this state; the game scene is simply kept.
     */
    private static ScreenBase updateDead() {
        return ScreenBase.gameScene;
    }

    /**
     * Rows start off screen to the left in steps of 50 (row 0 at -120, row 10 at -620), so they
     * arrive one after another. Race.statistics must hold at least 11 values; values that are zero
     * or below show as a dash.
     */
    private static void enterResult() {
        resultPhase = 0;
        scrollOffset = 0;

        for (int i = 0; i < 11; ++i) {
            rowOffsets[i] = -(120 + (50 * i));
        }

        titleOffset = 155;
        finished = false;

        for (int i = 0; i < 11; ++i) {
            rowValues[i] = Race.statistics[i] > 0 ? new StringBuffer().append("").append(Race.statistics[i]).toString() : "-";
        }
        SoundPlayer.getInstance().stop();
    }

    /**
     * Fire or select moves through the phases: 0 title, 1 summary, 2 stats, and a fourth press
     * sets finished. Phases 1 and 2 restart the slide-in of the title and the band.
     */
    private static ScreenBase updateResult() {
        if (ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE) || ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT)) {
            ScreenBase.consumeKeys(ScreenBase.KEY_ALL);
            
            switch (++resultPhase) {
                case 1:
                    scrollOffset = 0;
                    titleOffset = 155;
                    break;
                case 2:
                    scrollOffset = 0;
                    titleOffset = 155;
                    break;
                default:
                    finished = true;
                    break;
            }
        }

        switch (resultPhase) {
            case 0:
            case 1:
                // Each frame closes a quarter of the remaining distance plus one. For titleOffset
                // 155 that gives 116, then 86, and so on down to 0, clamped by max.
                scrollOffset = Math.min(quarterScreenHeight, scrollOffset + (quarterScreenHeight - scrollOffset) / 4 + 1);
                titleOffset = Math.max(0, titleOffset - titleOffset / 4 - 1);
                break;

            case 2:
                scrollOffset = Math.min(halfScreenHeight, scrollOffset + (halfScreenHeight - scrollOffset) / 4 + 1);
                titleOffset = Math.max(0, titleOffset - titleOffset / 4 - 1);

                for (int i = 0; i < 11; ++i) {
                    // Offsets are negative, so subtracting a fifth moves them toward 0. For
                    // example, -120 becomes -95, then -75, until min clamps them at 0.
                    rowOffsets[i] = Math.min(0, rowOffsets[i] - rowOffsets[i] / 5 + 1);
                }
                break;
        }

        // The racers keep animating behind the result screens.
        int elapsedMs = ScreenBase.getFrameTime();
        Race.advance(elapsedMs);
        Race.updateRacers(elapsedMs);

        if (finished) {
            if (firstPass) {
                ++stageIndex;
                // A mode-0 run goes on to the next stage only for stages 0..2 and a place from 1
                // to 3. Any other result ends the run, and the next enter() loads fresh data.
                if (stageIndex > 2 || finishPlace <= 0 || finishPlace > 3) {
                    firstPass = false;
                } else {
                    // enter() is run again without clearing firstPass, so the run goes on with the
                    // next step offset.
                    ScreenBase.gameScene.enter();
                    return ScreenBase.gameScene;
                }
            }
            // Submits 0 for a failure, or when a mode-0 run ended early with a place worse than 3.
            // For example, stage 1 in place 4 raises stageIndex to 2, and 2 <= 2 gives 0, while
            // stage 2 in place 5 raises it to 3 and Race.score is submitted.
            DerbyScreen.recordScore(finishPlace == 0 || (Race.mode == 0 && stageIndex <= 2 && finishPlace > 3) ? 0 : Race.score);
            SoundPlayer.getInstance().stop();
            return ScreenBase.CURRENT_SCREEN;
        }
        return ScreenBase.gameScene;
    }

    /**
     * Only phase 0 draws the race behind it; the later phases fill the screen black themselves.
     */
    private static void paintResult(Graphics graphics) {
        if (resultPhase == 0) {
            Race.paintScene(graphics);
        }

        if (isMenuActive()) {
            return;
        }

        switch (resultPhase) {
            case 0:
                paintResultTitle(graphics);
                break;
            case 1:
                paintResultSummary(graphics);
                break;
            case 2:
                paintResultStats(graphics);
                break;
        }
    }

    static int resultPhase;
    static int scrollOffset;
    static int[] rowOffsets = new int[11];
    static int titleOffset;
    /**
     * -1 in mode 1 (no place line), 0 for a failed race, otherwise the place from 1 to 6.
     */
    static int finishPlace;
    static boolean finished;
    static String[] rowValues = new String[11];

    /**
     * Text 238 marks a race that met the goal without failing, as long as a mode-0 run was not cut
     * short. In mode 0, stages 0 and 1 with a place from 1 to 3 always show text 240, whatever the
     * score.
     */
    private static void paintResultTitle(Graphics graphics) {
        String title = Race.score >= scoreGoal && finishPlace != 0 && (Race.mode != 0 || stageIndex >= 2 || finishPlace <= 3)
                            ? Main.texts[238]
                            : Main.texts[239];
        if (Race.mode == 0 && stageIndex < 2 && finishPlace > 0 && finishPlace <= 3) {
            title = Main.texts[240];
        }
        SpriteDrawer.drawWrappedText(graphics, title, 0, 0, ScreenInfo.width(), 1, 0, 3, 0);  
        DerbyScreen.drawMenuLabel(graphics, 2, DerbyScreen.leftLabelX);
    }          
    
    private static void paintResultSummary(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());

        // With a bonus outside mode 1, the title moves up 30 and the bonus label goes to 75 + 125
        // = 200. In mode 1 the bonus label is drawn at 105 + 90 = 195.
        int titleY = 105;
        int labelY = 90;

        if (bonusPoints != 0 && Race.mode != 1) {
            titleY -= 30;
            labelY += 35;
        }
        // Entry 34 is the title when a mode 1 or 2 race finished, and entry 35 otherwise.
        SpriteDrawer.drawTextOffset(graphics, 1, (Race.mode == 2 || Race.mode == 1) && Race.isFinished()
                        ? Main.texts[stringIndexTable[34]]
                        : Main.texts[stringIndexTable[35]], ScreenInfo.centerX(), titleY - titleOffset, 3, titleOffset);

        // Score and place are drawn only after the title has finished sliding in, each under its
        // label.
        if (titleOffset == 0) {
            SpriteDrawer.drawTextOffset(graphics, 2, Main.texts[stringIndexTable[36]], ScreenInfo.centerX(), titleY + 25, 3, 0);
            SpriteDrawer.drawTextOffset(graphics, 1, new StringBuffer().append("").append(Race.score).toString(), ScreenInfo.centerX(), titleY + 50, 3, 0);

            if (finishPlace == 0) {
                SpriteDrawer.drawTextOffset(graphics, 1, Main.texts[stringIndexTable[37]], ScreenInfo.centerX(), titleY + 90, 3, 0);
            } else if (Race.mode != 1) {
                SpriteDrawer.drawTextOffset(graphics, 2, Main.texts[stringIndexTable[38]], ScreenInfo.centerX(), titleY + 70, 3, 0);
                // The place is drawn out of six, for example "3/6".
                SpriteDrawer.drawTextOffset(graphics, 1, new StringBuffer().append("").append(finishPlace).append("/6").toString(), ScreenInfo.centerX(), titleY + 90 + (5), 3, 0);
            }
        }
         
        // The bonus line slides in together with the title.
        if(bonusPoints != 0){
            SpriteDrawer.drawTextOffset(graphics, 1, Main.texts[bonusPoints == 500 ? 241 : 242], ScreenInfo.centerX(), titleY + labelY, 3, titleOffset);
        }
 
        DerbyScreen.drawMenuLabel(graphics, 2, DerbyScreen.leftLabelX);
    }           

    /**
     * Only statistic rows 2 to 10 are listed, with labels from entries 21 to 29. Row 2 sits at y
     * 80 and row 10 at y 240. Each value appears once its label has slid fully in, and the closing
     * lines and totals appear once the last row has arrived.
     */
    private static void paintResultStats(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, ScreenInfo.width(), ScreenInfo.height());
        // A translucent band centred on the layout unit, growing as scrollOffset eases toward
        // halfScreenHeight.
        SpriteDrawer.fillTranslucentRect(graphics, 0, ScreenInfo.layoutUnit() - scrollOffset, ScreenInfo.width(), scrollOffset * 2, Integer.MIN_VALUE);
        SpriteDrawer.drawTextOffset(graphics, 1, Main.texts[stringIndexTable[31]], ScreenInfo.centerX(), 20 - titleOffset, 3, titleOffset);

        for (int row = 2; row < 11; ++row) {
            SpriteDrawer.drawTextOffset(graphics, 2, Main.texts[stringIndexTable[19 + row]], 30 + rowOffsets[row], 80 + 20 * (row - 2), 68, rowOffsets[row]);
            if (rowOffsets[row] == 0) {
                SpriteDrawer.drawTextOffset(graphics, 2, rowValues[row], 200, 80 + 20 * (row - 2), 72, 0);
            }
        }

        if (rowOffsets[10] == 0) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(30, 245, 176, 3);
            graphics.fillRect(30, 58, 180, 3);

            graphics.setColor(0x000000);
            graphics.drawRect(30, 286, 176, 3);
            graphics.drawRect(30, 58, 180, 3);

            SpriteDrawer.drawTextOffset(graphics, 2, Main.texts[stringIndexTable[30]], 30, 270, 68, 0);
            SpriteDrawer.drawTextOffset(graphics, 1, new StringBuffer().append("").append(Race.score).toString(), 200, 270, 72, 0);
            SpriteDrawer.drawTextOffset(graphics, 2, Main.texts[stringIndexTable[32]], 30, 53, 68, 0);
            SpriteDrawer.drawTextOffset(graphics, 2, Main.texts[stringIndexTable[33]], 200, 53, 72, 0);

        }

        DerbyScreen.drawMenuLabel(graphics, 2, DerbyScreen.leftLabelX);
    }
    
    /**
     * Starts the presenter at titleTop so that drawMessage eases it toward titleBase.
     */
    private static void resetPresenter() {
        titleY = titleTop;
    }

    /**
     * Draws the presenter and, unless the string is null, a translucent panel with up to
     * shownChars characters of the text. The panel is (lineCount + 1) line heights tall and ends
     * at y 331; for example, 3 lines of height 14 give a 56-pixel panel from y 275. The presenter
     * animation moves forward here in paint.
     */
    private static void drawMessage(Graphics graphics, String string, int shownChars) {
        int textLineHeight = SpriteDrawer.metrics[1] - 6;
        int panelHeight = (SpriteDrawer.lineCount - 1) * textLineHeight + textLineHeight * 2;
        int panelY = 331 - panelHeight;

        if (string != null) {
            SpriteDrawer.fillTranslucentRect(graphics, 0, panelY, ScreenInfo.width(), panelHeight, Integer.MIN_VALUE);
        } else {
            panelY = 348;
            panelHeight = 0;
        }

        if (titleY > titleBase) {
            // Each frame closes a third of the remaining distance plus one.
            titleY -= (titleY - titleBase) / 3 + 1;
        }
        int elapsedMs = MathUtil.fromFixed((ScreenBase.getFrameTime() * 1000) / ScreenBase.getTimeScale());
        animTicks += elapsedMs;
        // Phase 0 loops animation 0 for 4000 units and then picks animation 1 or 3. Phase 1 plays
        // it until drawAnimated returns -1, and phase 2 then loops the next animation, 2 or 4.
        if (animPhase == 0) {
            if (animTicks > 4000) {
                ++animPhase;
                animTicks = 0;
                animFrame = 2 * GameCanvas.randomInt(2) + 1;
            }
            Race.presenterAnimation.drawAnimated(graphics, 0, animTicks, titleY - 45, ScreenInfo.height(), 0, true);
        } else if (animPhase == 1) {
            if (Race.presenterAnimation.drawAnimated(graphics, animFrame, animTicks, titleY - 45, ScreenInfo.height(), 0, false) == -1) {
                ++animPhase;
                animTicks = 0;
                ++animFrame;
            }
        } else {
            Race.presenterAnimation.drawAnimated(graphics, animFrame, animTicks, titleY - 45, ScreenInfo.height(), 0, true);
        }

        int textX = 12;
        // Centres the text lines vertically inside the panel.
        int textY = panelY + panelHeight / 2 - (SpriteDrawer.lineCount - 1) * textLineHeight / 2;
        if (string != null) {
            SpriteDrawer.drawWrappedText(graphics, string, textX, textY, 144, 2, SpriteDrawer.metrics[2] - 3, 4, shownChars);
        }
    }

    public static final int titleBase = ScreenInfo.width();
    public static final int titleTop = ScreenInfo.width() + SpriteDrawer.spriteMap[350 + 0][3];
    static int titleY = 0;
    
    static int animTicks;
    static int animPhase = 0;
    static int animFrame;
    
    static boolean menuActive = false;
    /**
     * -1 until a menu action sets a result that update() reads; openMenu clears it again.
     */
    static int pendingResult = -1;
    static int[] menuItems;
    static boolean[] menuItemToggle;
    static int menuTopY;
    static int menuTitleEntry;
    /**
     * Indexed by menu cursor. Only position 2, the sound flag, is used with the current options.
     */
    public static boolean[] toggleStates = new boolean[8];

    private static int getMenuResult() {
        return pendingResult;
    }

    static final int centerY = ScreenInfo.layoutUnit();
    
    /**
     * A list of n items takes (n - 1) * 30 pixels. For the 5 pause items that is 120, with the top
     * at centerY - 60 + 20. When openNow is true the slide starts at 0; when false the menu is
     * shown fully at once.
     */
    private static void openMenu(int titleEntry, int[] items, boolean[] toggles, boolean openNow) {
        DerbyScreen.resetInputs();
        // A second open while the menu is shown does nothing, but DerbyScreen.resetInputs still runs.
        if (isMenuActive()) {
            return;
        }

        cursor = 0;
        menuActive = true;
        pendingResult = -1;
        menuItems = items;
        menuItemToggle = toggles;
        menuHeight = (items.length - 1) * 30;
        menuTopY = centerY - menuHeight / 2 + 20;
        menuSlide = openNow ? 0 : menuHeight;
        menuTitleEntry = titleEntry;
        menuMode = 0;
        DerbyScreen.galleryPage = 0;
        // Opening the menu stops the music; update() starts it again only when the race itself
        // resumes.
        SoundPlayer.getInstance().stop();
    }

    private static void hideMenu() {
        menuActive = false;
    }

    static final boolean isMenuActive() {
        return menuActive;
    }
    
    /**
     * Nothing responds to keys until the slide finishes. Each frame closes two thirds of the gap
     * plus one: a height of 120 goes 81, 108, 117, 120.
     */
    private static void updateMenu() {
        if (menuSlide < menuHeight) {
            menuSlide = Math.min(menuHeight, menuSlide + (menuHeight - menuSlide) * 2 / 3 + 1);
            return;
        } else if (menuMode != 3) {
            // In both prompts up and down switch the cursor between 1 and 2. Confirming on 2 sets
            // result 4 (quit) or 1 (restart); confirming on 1 goes back to the list.
            if (menuMode == 4) {
                int clearMask = 0;

                if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP) || ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    cursor = cursor == 1 ? 2 : 1;
                    clearMask = ScreenBase.KEY_UP | ScreenBase.KEY_DOWN;
                } else if (!ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) && !ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
                    return;
                } else {
                    if (cursor == 2) {
                        pendingResult = 4;
                    } else {
                        cursor = 0;
                        menuMode = 0;
                    }
                    clearMask = ScreenBase.KEY_SELECT | ScreenBase.KEY_FIRE;
                }
                ScreenBase.consumeKeys(clearMask);
                return;
            } else if (menuMode == 1) {
                int clearMask = 0;

                if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP) || ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                    cursor = cursor == 1 ? 2 : 1;
                    clearMask = ScreenBase.KEY_UP | ScreenBase.KEY_DOWN;
                } else if (!ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) && !ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
                    return;
                } else {
                    if (cursor == 2) {
                        pendingResult = 1;
                    } else {
                        cursor = 0;
                        menuMode = 0;
                    }
                    clearMask = ScreenBase.KEY_SELECT | ScreenBase.KEY_FIRE;
                }
                ScreenBase.consumeKeys(clearMask);
                return;
            }

            int clearMask = 0;
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_UP)) {
                // Wraps around, so up from item 0 among 5 items goes to item 4.
                cursor = (cursor - 1 + menuItems.length) % menuItems.length;
                clearMask = ScreenBase.KEY_UP;
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_DOWN)) {
                cursor = (cursor + 1) % menuItems.length;
                clearMask = ScreenBase.KEY_DOWN;
            } else {
                if (!ScreenBase.isKeyPressed(ScreenBase.KEY_SELECT) && !ScreenBase.isKeyPressed(ScreenBase.KEY_FIRE)) {
                    return;
                }
                // Items flagged in menuOptionToggles flip a setting instead of acting. With the
                // current flags that is only item 2, which is applied at once below.
                if (menuItemToggle[cursor]) {
                    toggleStates[cursor] = !toggleStates[cursor];
                } else if (cursor == 4) {
                    cursor = 1;
                    menuMode = 4;
                    pendingResult = 5;
                } else if (cursor == 1) {
                    cursor = 1;
                    menuMode = 1;
                    pendingResult = 6;
                } else {
                    if (cursor == 3) {
                        GameCanvas.clearButtons();
                        GameCanvas.buildMenu(false, false, true);
                        GameCanvas.addButton(120, 0, 60, 348, 3, 1, -1, -1, -1, -1, 2);
                        GameCanvas.addButton(180, 0, 60, 348, 4, 1, -1, -1, -1, -1, 2);
                    }
                    // Cursor 0 gives result 0, which closes the menu. Cursor 3 enters help mode
                    // with its own page buttons.
                    pendingResult = cursor;
                    menuMode = cursor;
                    DerbyScreen.galleryPage = 0;
                }
                // menuMode is still 0 only after the toggle branch, so sound flips together with
                // toggleStates[2].
                if (cursor == 2 && menuMode == 0) {
                    DerbyScreen.toggleSound();
                }
                clearMask = ScreenBase.KEY_SELECT | ScreenBase.KEY_FIRE;
            }
            ScreenBase.consumeKeys(clearMask);
            return;
        }

        // help pages: left/right flip pages, at most one flip every 500 ms
        long time = System.currentTimeMillis();
        // The 500 ms gap is shared with DerbyScreen through nextInputTime. A press at the first or
        // last page still starts the gap, and keys are not consumed here.
        if (time > DerbyScreen.nextInputTime) {
            if (ScreenBase.isKeyPressed(ScreenBase.KEY_LEFT)) {
                if (DerbyScreen.galleryPage > 0) {
                    --DerbyScreen.galleryPage;
                }
                time = System.currentTimeMillis();
            } else if (ScreenBase.isKeyPressed(ScreenBase.KEY_RIGHT)) {
                if (DerbyScreen.galleryPage < DerbyScreen.helpPageCount - 1) {
                    ++DerbyScreen.galleryPage;
                }
                time = System.currentTimeMillis();
            } else {
                return;
            }
            DerbyScreen.nextInputTime = time + 500L;
        }
    }

    /**
     * Dims the whole screen and draws nothing else until the slide finishes. After that it draws
     * either a two-option prompt, a help page or the item list, then the title and the soft-key
     * labels.
     */
    private static void paintMenu(Graphics graphics) {
        int drawY = menuTopY;
        SpriteDrawer.fillTranslucentRect(graphics, 0, 0, ScreenInfo.width(), ScreenInfo.height(), Integer.MIN_VALUE | 0x40000000);

        if (menuSlide < menuHeight) {
            return;
        }

        if (menuMode == 4 || menuMode == 1) {
            if (menuMode == 4) {
                SpriteDrawer.drawText(graphics, 2, Main.texts[250], ScreenInfo.centerX(), drawY, 3);
            } else {
                SpriteDrawer.drawWrappedText(graphics, Main.texts[267], 5, drawY - ScreenInfo.layoutUnit(), ScreenInfo.width() - 10, 2, DerbyScreen.helpLineHeight, 3, Main.texts[250].length());
            }
            DerbyScreen.arrowSprite.drawAnimated(graphics, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, drawY - 60, 0, true);
            drawY += 30;

            if (cursor == 1) {
                graphics.setColor(0x603000);
                graphics.fillRect(0, drawY - 12, ScreenInfo.width(), 24);
            }
            // Option 1 (text 207) comes first and cancels; option 2 (text 206) confirms.
            SpriteDrawer.drawText(graphics, 2, Main.texts[207], ScreenInfo.centerX(), drawY, 3);
            drawY += 30;

            if (cursor == 2) {
                graphics.setColor(0x603000);
                graphics.fillRect(0, drawY - 12, ScreenInfo.width(), 24);
            }
            SpriteDrawer.drawText(graphics, 2, Main.texts[206], ScreenInfo.centerX(), drawY, 3);
            DerbyScreen.arrowSprite.drawAnimated(graphics, 3, System.currentTimeMillis(), ScreenInfo.width() / 2, drawY + 60, 0, true);
        } else {
            if (menuMode == 3) {
                int screenW = ScreenInfo.width();
                int screenH = ScreenInfo.height();
                SpriteDrawer.drawWrappedText(graphics, Main.texts[DerbyScreen.helpTextIds[DerbyScreen.galleryPage]], 5, 0, screenW - 10, 2, DerbyScreen.helpLineHeight, 2, Main.texts[DerbyScreen.helpTextIds[DerbyScreen.galleryPage]].length());
                // The page counter, such as "2/5", sits near three quarters of the width and
                // height. The arrows beside it are drawn only when a page lies in that direction.
                SpriteDrawer.drawText(graphics, 2, new StringBuffer().append(DerbyScreen.galleryPage + 1).append("/").append(DerbyScreen.helpPageCount).toString(), screenW - (screenW >> 2), screenH - (screenH >> 2) + (screenH >> 5), 1);
                if (DerbyScreen.galleryPage > 0) {
                    SpriteDrawer.drawSprite(390, screenW - (screenW >> 2) - (screenW >> 3), screenH - (screenH >> 2) + (screenH >> 5), 0, 0);
                }
                if (DerbyScreen.galleryPage < DerbyScreen.helpPageCount - 1) {
                    SpriteDrawer.drawSprite(391, screenW - (screenW >> 2) + (screenW >> 4) + (screenW >> 5), screenH - (screenH >> 2) + (screenH >> 5), 0, 0);
                }
            } else {
                DerbyScreen.arrowSprite.drawAnimated(graphics, 2, System.currentTimeMillis(), ScreenInfo.width() / 2, drawY - 30, 0, true);
                for (int i = 0; i < menuItems.length; ++i) {
                    if (cursor == i) {
                        graphics.setColor(0x603000);
                        graphics.fillRect(0, drawY - 12, ScreenInfo.width(), 24);
                    }
                    String label = Main.texts[stringIndexTable[menuItems[i]]];
                    
                    if (menuItemToggle[i]) {
                        // Toggle items get suffix entry 15 when on and 16 when off.
                        label = toggleStates[i] ? new StringBuffer().append(label).append(Main.texts[stringIndexTable[15]]).toString() : new StringBuffer().append(label).append(Main.texts[stringIndexTable[16]]).toString();
                    }
                    SpriteDrawer.drawText(graphics, 2, label, ScreenInfo.centerX(), drawY, 3);
                    drawY += 30;
                }
                DerbyScreen.arrowSprite.drawAnimated(graphics, 3, System.currentTimeMillis(), ScreenInfo.width() / 2, drawY, 0, true);
            }
        }

        // The title comes from the table entry at menuTitleEntry. It is entry 8 on the quit prompt and
        // entry 40 on the help screen.
        int titleIndex = stringIndexTable[menuTitleEntry];
        if (menuMode == 4) {
            titleIndex = stringIndexTable[8];
        } else if (menuMode == 3) {
            titleIndex = stringIndexTable[40];
        }
        SpriteDrawer.drawText(graphics, 1, Main.texts[titleIndex], ScreenInfo.centerX(), DerbyScreen.titleY, 65);
        DerbyScreen.drawMenuLabel(graphics, 0, DerbyScreen.rightLabelX);

        // The left label is left out on the help pages.
        if (menuMode != 3) {
            DerbyScreen.drawMenuLabel(graphics, 2, DerbyScreen.leftLabelX);
        }
    }

    static final int screenHeight = ScreenInfo.height() - 0;
    static final int halfScreenHeight = screenHeight / 2;
    /**
     * Targets for the band that updateResult eases open: a quarter of the height in phases 0 and
     * 1, half of it in phase 2.
     */
    static final int quarterScreenHeight = screenHeight / 4;

    static int menuHeight = 0;
    /**
     * Progress of the menu slide. The menu takes input and draws its contents only once this
     * equals menuHeight.
     */
    static int menuSlide = 0;
}
