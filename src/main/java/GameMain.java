/**
 * Holds the screen list and runs the active screen each frame. It also loads and saves the volume
 * and the high scores.
 */
final class GameMain extends GameBase {
    /**
     * The locale texts offered, English first and then Spanish.
     */
    public static final Text[] supportedLocales = new Text[]{GameView.englishLocale, GameView.spanishLocale};
    /**
     * Name of the record store that holds the volume followed by the high scores; init reads it
     * and shutdown writes it.
     */
    private static Text configStore = new Text("MOSNTERMANIA_CFG");
    /**
     * setScreen indexes this array, so the order matters: index 0 is the first screen entered, and
     * index 6 is the Config instance that init also publishes as gameScreen.
     */
    private MenuScreen[] screens = new MenuScreen[]{new StartScreen(), new IntroScreen(), new TitleScreen(), new InfoScreen(), new MainMenuScreen(), new HighScoreScreen(), new Config(), new AppState(), new PlayScreen(), new EndScreen()};
    /**
     * Stays -1 until the first setScreen call.
     */
    private int screenIndex = -1;
    private MenuScreen currentScreen;
    /**
     * False while setScreen swaps screens; update checks it before the screen's update and again
     * before painting.
     */
    private boolean running;
    /**
     * volume and lastVolume both start at the loaded or default level, but shutdown saves
     * scheduler.volume rather than this field.
     */
    public int volume;
    public int lastVolume;

    /**
     * Registers this engine with the shared view, so gameView must be assigned before construction
     * or this line throws NullPointerException.
     */
    public GameMain() {
        gameView.engine = this;
    }

    /**
     * Must run after canvas, gameView, recordStore and scheduler are assigned, since every step
     * reads them; entering screen 0 comes last so that screen finds fonts, timer and sounds ready.
     */
    public final void init() {
        // The scale 0.75 and the ratio 3/4 describe the same factor in two forms.
        canvas.scale = 0.75D;

        canvas.ratioNumerator = 3;
        canvas.ratioDenominator = 4;
        // A window uses a fixed 3/4 on both axes. Full screen scales each axis by logical over
        // design size; for example, logicalWidth 360 over designWidth 480 also gives 3/4.
        if (!canvas.fullScreen) {
            canvas.setScaleX(3, 4);
            canvas.setScaleY(3, 4);
        } else {
            canvas.setScaleX(canvas.logicalWidth, canvas.designWidth);
            canvas.setScaleY(canvas.logicalHeight, canvas.designHeight);
        }

        GameView.resetFrameDelay();
        // Seeding from the clock gives a different random sequence on each start.
        gameView.seedRandom(GameView.currentTimeMillis());
        new OutlineText(canvas.scaleWidth(2), canvas.scaleWidth(5)).fontStyle = 1;
        // Each font's pixel size passes through scaleY, so text follows the vertical scale set
        // above; a renderer's position in this array is its index.
        MenuScreen.menuFonts = new TextRenderer[]{
                new TextRenderer(canvas.scaleY(40), new TextStyle(-1)),
                new TextRenderer(canvas.scaleY(40), new ShadowText(-1, -16777216, canvas.scaleWidth(3))),
                new TextRenderer(canvas.scaleY(30), new ShadowText(-1, -7077888, canvas.scaleWidth(2))),
                new TextRenderer(canvas.scaleY(25), new ShadowText(-1, -4194049, canvas.scaleWidth(1))),
                new TextRenderer(canvas.scaleY(25), new ShadowText(-7641124, -16777216, canvas.scaleWidth(3))),
                new TextRenderer(canvas.scaleY(20), new ShadowText(-4083989, -16777216, canvas.scaleWidth(2))),
                new TextRenderer(canvas.scaleY(50), new ShadowText(-1, -5166336, canvas.scaleWidth(2))),
                new TextRenderer(canvas.scaleY(50), new ShadowText(-1, -4194049, canvas.scaleWidth(2))),
                new TextRenderer(canvas.scaleY(45), new ShadowText(-1, -5166336, canvas.scaleWidth(2)))};
        // The static gameScreen and the screen list share one Config object, so changes made
        // through either are seen by both.
        gameScreen = (Config) this.screens[6];
        canvas.flushIfDirty();
        // A single tap area covering the whole logical screen.
        MenuScreen.tapAreas = new Bounds[]{new Bounds(0, 0, canvas.logicalWidth, canvas.logicalHeight)};
        // This timer drives the curtain transition that update draws over each frame.
        MenuScreen.frameTimer = new FrameTimer();
        // The volume is read first and the high scores next, in the order shutdown writes them.
        // With no record the volume defaults to 60.
        if (recordStore.open(configStore, RecordStoreStream.MODE_READING)) {
            int volume = recordStore.readInt();
            HighScoreScreen.loadScores();
            recordStore.close();
            scheduler.setVolume(volume);
            this.volume = volume;
            this.lastVolume = volume;
        } else {
            scheduler.setVolume(60);
            this.volume = 60;
            this.lastVolume = 60;
        }

        // Seventeen sound ids; soundGroups and soundLengths below each hold seventeen entries in
        // the same order.
        int[] ids = new int[]{2130707808, 2130707824, 2130707840, 2130707856, 2130707872, 2130707888, 2130707904, 2130707472, 2130707504, 2130707456, 2130707488, 2130707536, 2130707568, 2130707584, 2130707600, 2130707712, 2130707728};
        String property;
        // When the property is absent, the scheduler keeps its current setting. The test is
        // case-insensitive, so "TRUE" enables mixing and any other value disables it.
        if ((property = System.getProperty("supports.mixing")) != null) {
            scheduler.supportsMixing = property.toLowerCase().equals("true");
        }
        scheduler.soundIds = ids;
        scheduler.soundCount = scheduler.soundIds.length;
        // Clears any sounds queued or playing from before this setup.
        scheduler.queue.removeAllElements();
        scheduler.active.removeAllElements();

        // The group and length tables are installed only when mixing is unavailable; otherwise
        // they stay as they were.
        if (!scheduler.supportsMixing) {
            Scheduler.soundGroups = new int[]{6, 6, 6, 6, 6, 6, 6, 14, 16, 14, 15, 15, 13, 13, 13, 13, 15};
            Scheduler.soundLengths = new long[]{15987L, 97541L, 6322L, 40356L, 7001L, 6531L, 6583L, 2037L, 3672L, 626L, 992L, 1097L, 783L, 1044L, 731L, 1462L, 2978L};
        }

        this.setScreen(0);
    }

    /**
     * Runs one frame: the screen's logic, then its painting, then the transition overlay if the
     * timer is active.
     */
    public final void update() {
        if (this.running) {
            // The tick advances before the screen's update, so a screen sees the new count during
            // both update and paint.
            MenuScreen.tickCount++;
            this.currentScreen.update();
            if (this.running) {
                canvas.beginFrame();
                this.currentScreen.paint();
                // Cleared after painting; the timer sets it again on every frame in which it
                // steps.
                MenuScreen.screenDirty = false;
                FrameTimer timer = MenuScreen.frameTimer;
                if (timer.active) {
                    // curtain tiles sliding in from both sides
                    for (int y = 0; y < canvas.logicalHeight; y += canvas.getSpriteHeight(80)) {
                        for (int tile = 0; tile < timer.step; tile++) {
                            canvas.drawSprite(80, -timer.offset + tile * canvas.getSpriteWidth(80), y);
                        }
                        for (int tile = 0; tile < timer.step; tile++) {
                            canvas.drawSprite(80, canvas.logicalWidth + timer.offset - tile * canvas.getSpriteWidth(80) - canvas.getSpriteWidth(80), y);
                        }
                    }
                    if (timer.showLabel && timer.labelVisible) {
                        canvas.drawTextAligned(gameView.getText(59), canvas.scaleX(240), canvas.scaleY(400), 3);
                    }
                    // Each time delay reaches zero, step moves by direction; delay 1 gives one
                    // step every second frame. Past maxStep, step is clamped, direction reversed
                    // and showNextScreen called unless skipCallback is set. Below zero, the timer
                    // stops.
                    if (timer.delay == 0) {
                        MenuScreen.screenDirty = true;
                        if (timer.step < 0) {
                            timer.active = false;
                            return;
                        }
                        if (timer.step > timer.maxStep) {
                            timer.delay = 2;
                            timer.step = timer.maxStep;
                            timer.direction = -1;
                            timer.showLabel = false;
                            timer.labelVisible = false;
                            if (!timer.skipCallback) {
                                MenuScreen.showNextScreen();
                            }
                            timer.skipCallback = false;
                        }
                        // The label shows once step reaches maxStep-1, in the last steps before
                        // the curtain closes fully; at the turn, showLabel has already been
                        // cleared, so the label stays off on the way back.
                        if (timer.step >= timer.maxStep - 1 && timer.showLabel) {
                            timer.labelVisible = true;
                        }
                        // After the turn at, say, maxStep 5, step is set to 5 and then moves to 4.
                        timer.step += timer.direction;
                        timer.delay = 1;
                        return;
                    }
                    timer.delay--;
                }
            }
        }
    }

    /**
     * Does nothing before the first setScreen, when no screen exists yet.
     */
    public final void pause() {
        if (this.currentScreen != null) {
            this.currentScreen.pause();
        }
    }

    public final void resume() {
        if (this.currentScreen != null) {
            this.currentScreen.resume();
        }
    }

    /**
     * Disposes the active screen, then saves, then releases sound. The write order matches the
     * read order in init.
     */
    public final void shutdown() {
        if (this.currentScreen != null) {
            this.currentScreen.dispose();
        }

        // Writes the volume and then the scores, the order init reads them.
        if (recordStore.open(configStore, RecordStoreStream.MODE_WRITING)) {
            recordStore.writeInt(scheduler.volume);
            HighScoreScreen.saveScores();
            recordStore.close();
        }

        if (scheduler != null) {
            scheduler.release();
        }
    }

    /**
     * No range check is made, so an index outside 0..9 throws ArrayIndexOutOfBoundsException. The
     * new screen's enter runs while running is false, and input is reset only after that.
     */
    public final void setScreen(int index) {
        this.running = false;
        this.screenIndex = index;
        this.currentScreen = this.screens[this.screenIndex];
        this.currentScreen.enter();
        this.running = true;
        gameView.resetPointer();
    }

    /**
     * Empties the shared MenuScreen screens vector, which is separate from this class's screens
     * array, and then lets the active screen exit.
     */
    public final void clearScreens() {
        MenuScreen.screens.removeAllElements();
        this.currentScreen.exit();
    }

    public static void markDirty() {
        MenuScreen.screenDirty = true;
    }
}
