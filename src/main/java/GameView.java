/*
 * Runs a full-screen game canvas: start() launches a thread that executes run(), which loads the
 * per-locale status messages, initialises the engine and then loops once per frame, either drawing
 * a status message or advancing GameMain and firing the Scheduler's due events. Host callbacks
 * hideNotify and showNotify drive pause and resume through the state field that waitForNextFrame
 * checks, while the paused flag keeps the loop on the pause screen until a touch or
 * restartPending. Pointer callbacks turn touches into held flags for registered action areas, and
 * after each frame the loop folds those flags into two-bit press histories. The class also loads
 * localized text tables and offers random numbers and a table-based angle function.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameView extends GameCanvas implements Runnable {

    /**
     * Maps a locale code string to its five status messages: pause prompt, unsupported size,
     * unsupported orientation, rotate prompt and loading. run() fills it from
     * GameMain.supportedLocales.
     */
    private Hashtable localeTexts;
    /**
     * Message set for the current locale, chosen by updateTexts; the loop reads entries 0, 1 and
     * 2.
     */
    private Text[] texts;
    /**
     * Target milliseconds between frames used by waitForNextFrame; 33 by default, 40 after
     * resetFrameDelay.
     */
    private static int frameDelay = 33;

    public MIDlet     midlet;
    GameMain engine;

    /**
     * Counts only frames in which the engine actually updated, not pause or status-message frames.
     */
    public int frameCount;
    public SpriteCanvas world;
    public Scheduler scheduler;
    /**
     * Static, so it is never reset by this class and keeps counting qualifying resumes for the
     * life of the process.
     */
    static int resumeTicks = 0;

    private long lastFrameTime;          // System.currentTimeMillis() of the last frame
    private int state = 0;               // Run state: 0 stopped, 1 running, 2 paused
    private Thread loopThread;           // The game loop thread
    /**
     * Set by pauseAll and cleared only by restoreAfterResume on the loop thread, so the game stays
     * on the pause screen after showNotify until that method runs.
     */
    boolean paused;
    /**
     * When another class sets this while paused, the loop resumes on the next frame without
     * waiting for a touch.
     */
    boolean restartPending;
    /**
     * Checked at the top of each loop pass; once set, run() finishes the current frame, then calls
     * stop() and notifyDestroyed().
     */
    private boolean stopRequested;

    // Texts
        public static final Text englishLocale = new Text("en");
        /**
         * Each locale constant holds a language code compared by value against
         * GameMain.supportedLocales in run() and setLocale.
         */
        public static final Text spanishLocale = new Text("es");
        private static Text frenchLocale = new Text("fr");
        private static Text germanLocale = new Text("de");
        private static Text italianLocale = new Text("it");
        private static Text portugueseLocale = new Text("pt");
        /**
         * Used only to turn off Text.wordWrap when the chosen locale starts with its code.
         */
        private static Text chineseLocale;
        /**
         * Stays null until setLocale accepts a locale; updateTexts then falls back to the English
         * messages, and openTextsStream cannot build a path.
         */
        protected static Text currentLocale;

    static {
        chineseLocale = new Text("zh");
        currentLocale = null;
    }

    /**
     * Slots for the strings read from a locale's _texts.bin; entries stay null until
     * loadTextSubset or loadAllTexts fills them.
     */
    private Text[] strings = new Text[61];

    // Input state: held actions and their press history (2 bits)
    private boolean action1Held, action2Held;
    public boolean action3Held;
    private boolean action4Held, action5Held, action6Held, action7Held, action8Held, action9Held;
    /**
     * Held flags for action ids 19 and up, slot = id - 19; null until allocateExtraActions sizes
     * it from extraActionCount.
     */
    private boolean[] extraActionHeld;
    /**
     * Each history keeps two bits after every frame: bit 1 is the previous frame and bit 0 the
     * current one. So 1 means just pressed, 3 held, 2 just released and 0 idle.
     */
    private int action1History, action2History;
    public int action3History, action4History, action5History, action6History, action7History, action8History;
    private int action9History;
    public int[] extraActionHistory;
    private boolean action10Held, action11Held, action13Held, action16Held, action18Held;
    public int action10History;
    private int action11History, action13History, action16History, action18History;
    private boolean action12Held, action14Held, action15Held, action17Held;
    public int action12History, action14History, action15History, action17History;

    // Touch pointer state: position, state and trail
    private ActionStack pointerTrail;    // Last pointer position
    private int pointerState;                       // 0 idle, 1 released, 2 pressed, 3 dragged
    private int pointerX, pointerY;                 // Current pointer position
    /**
     * Number of entries in actionIds and actionAreas, which are parallel vectors: the area at
     * index i triggers the id at index i.
     */
    private int actionCount;
    private Vector actionIds;
    private Vector actionAreas;
    private InputListener inputListener;
    /**
     * Counts registered ids of 19 or more; allocateExtraActions uses it as the length of both
     * extra arrays.
     */
    private int extraActionCount;
    private Random random;
    // Arctangents in degrees (0 to 45) indexed by the ratio of the smaller side to the larger
    private static double[] angleTable;
    /**
     * Equal to the last index of angleTable, so a side ratio of 1 maps to the last entry and any
     * ratio from 0 to 1 stays in range.
     */
    private static final double angleScale;

    public static void resetFrameDelay() {
        frameDelay = 40;
    }

    /**
     * Full-screen canvas with key events not suppressed. The GameBase static fields are assigned
     * before GameMain is constructed, and the SpriteCanvas and Scheduler instances are shared
     * between this view and GameBase.
     */
    public GameView(MIDlet midlet) {
        super(false);
        this.localeTexts = new Hashtable();
        this.frameCount = 0;
        this.loopThread = null;
        this.stopRequested = false;
        this.extraActionHeld = null;
        this.extraActionHistory = null;
        this.pointerTrail = new ActionStack();
        this.actionCount = 0;
        this.actionIds = new Vector();
        this.actionAreas = new Vector();
        this.random = new Random();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        GameBase.gameView = this;
        GameBase.canvas = this.world = new SpriteCanvas();
        GameBase.recordStore = new RecordStoreStream();
        GameBase.scheduler = this.scheduler = new Scheduler();
        this.engine = new GameMain();
    }

    /**
     * Sets the running state before the thread starts, so the first waitForNextFrame in run() does
     * not block on a paused state.
     */
    public final void start() {
        this.state = 1;
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    protected final synchronized void hideNotify() {
        this.pause();
    }

    protected final synchronized void showNotify() {
        this.resume();
    }

    /**
     * Guarded by state so that repeated pause calls, such as hideNotify after an explicit pause,
     * pause the scheduler and engine only once.
     */
    public final synchronized void pause() {
        if (this.state != 2) {
            this.state = 2;
            this.pauseAll();
        }
    }

    public final synchronized void resume() {
        // The counter advances only while searchDepth is above 0 and AppState.loadingSave holds.
        // From the second such resume on, the search is dropped and the browser is used by hand.
        if (ImageBrowser.searchDepth > 0 && AppState.loadingSave && ++resumeTicks >= 2) {
            ImageBrowser.searchDepth = 0;
            ImageBrowser.manualBrowse = true;
        }

        // Input is reset and the letterbox redrawn only on a transition into running. notifyAll
        // always runs and wakes waitForNextFrame, whose loop then sees state 1 and returns.
        if (this.state != 1) {
            this.resumeAll();
            this.state = 1;
        }

        this.notifyAll();
    }

    /**
     * Only stops the scheduler and engine and raises paused. The loop then shows texts[0] until
     * restoreAfterResume runs.
     */
    private synchronized void pauseAll() {
        if (this.scheduler != null) {
            this.scheduler.pause();
        }

        if (this.engine != null) {
            this.engine.pause();
        }

        this.paused = true;
    }

    private synchronized void resumeAll() {
        // Clearing pointerState discards any press made before the view came back, so the pause
        // screen needs a fresh touch to continue.
        this.pointerState = 0;
        this.resetInputState();
        if (this.world != null) {
            this.world.setTarget(this.world.acquireGraphics());
            this.world.drawLetterbox();
            // Value 2 makes the loop redraw the letterbox and mark the screen dirty on the next
            // two game frames.
            this.world.orientationState = 2;
        }
    }

    /**
     * Runs on the loop thread, either at startup or when a paused game is continued. The scheduler
     * resumes only when the orientation matches, and the engine always resumes. Clearing paused
     * hands control back to the normal loop branches.
     */
    private void restoreAfterResume() {
        // Clears held flags and histories so a touch used to leave the pause screen is not read as
        // a game action.
        this.resetInputState();
        // Calls sizeChanged directly with the current dimensions so the world gets a layout pass
        // even when the host sent no size event.
        this.sizeChanged(this.getWidth(), this.getHeight());
        if (this.scheduler != null && this.world.orientationMatches) {
            this.scheduler.resume();
        }

        if (this.engine != null) {
            this.engine.resume();
        }

        this.restartPending = false;
        this.paused = false;
        this.world.orientationState = 2;
    }

    protected final Graphics getGraphics() {
        return super.getGraphics();
    }

    /**
     * Called by run() after the loop ends; it clears the thread reference and shuts the engine
     * down, but does not end the loop itself, which requestStop does.
     */
    public final synchronized void stop() {
        this.state = 0;
        this.loopThread = null;
        if (this.engine != null) {
            this.engine.shutdown();
        }

    }

    /**
     * Lets outside code wait out the rest of the current frame period using the same pacing as the
     * main loop.
     */
    public final void runFrame() {
        this.waitForNextFrame();

    }

    /**
     * Sleeps until frameDelay has passed since lastFrameTime, then records the new time. The outer
     * loop keeps waiting in frameDelay steps while the state is not running, so a paused game
     * blocks here until resume's notifyAll. Example: lastFrameTime 1000, now 1010, frameDelay 33
     * gives a 23 ms wait. If the frame already took 40 ms, the delay is negative and the thread
     * only yields.
     */
    private void waitForNextFrame() {
        do {
            try {
                long delay;
                if ((delay = this.lastFrameTime - currentTimeMillis() + (long)frameDelay) > 0L) {
                    synchronized(this) {
                        this.wait(delay);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }

            // Taken after the wait, so the next delay counts frame work against the budget and the
            // period from one wait end to the next stays near frameDelay.
            this.lastFrameTime = currentTimeMillis();
        } while(this.state != 1);

    }

    public final void run() {
        // Index order is fixed across languages: 0 pause prompt, 1 unsupported screen size, 2
        // unsupported orientation, 3 rotate prompt, 4 loading.
        Text[] englishTexts = new Text[]{new Text("Game Paused, touch the screen to continue."), new Text("Screen size not supported."), new Text("Screen mode not supported. Please change the screen orientation."), new Text("Turn 90 degrees the device to play properly."), new Text("Loading...")};
        Text[] frenchTexts = new Text[]{new Text("Jeu en pause, appuyer sur l'\u00e9cran pour continuer."), new Text("Taille de l'\u00e9cran n'est pas pris en charge."), new Text("Mode d'\u00e9cran n'est pas pris en charge. S'il vous pla\u00eet changer l'orientation de l'\u00e9cran."), new Text("Tournez le t\u00e9l\u00e9phone de 90 degr\u00e9s \u00e0 jouer correctement."), new Text("Chargement...")};
        Text[] spanishTexts = new Text[]{new Text("Juego en pausa, pulsa en la pantalla para continuar."), new Text("Tama\u00f1o de pantalla no soportado."), new Text("Modo de pantalla no soportado. Cambia la orientacion."), new Text("Gira el terminal para jugar correctamente."), new Text("Cargando...")};
        Text[] germanTexts = new Text[]{new Text("Spiel angehalten, ber\u00fchre den Bildschirm, um fortzufahren."), new Text("Bildschirmgr\u00f6\u00dfe nicht unterst\u00fctzt."), new Text("Bildschirmmodus nicht unterst\u00fctzt. Bitte \u00e4ndere die Ausrichtung des Bildschirms."), new Text("Drehe das Ger\u00e4t um 90 Grad, um richtig zu spielen."), new Text("Lade...")};
        Text[] italianTexts = new Text[]{new Text("Gioco in pausa, tocca lo schermo per continuare."), new Text("Dimensioni schermo non supportate."), new Text("Modalit\u00e0 schermo non supportata. Cambia l'orientamento dello schermo."), new Text("Ruota il dispositivo di 90\u00b0 per giocare correttamente."), new Text("Loading...")};
        Text[] portugueseTexts = new Text[]{new Text("Jogo em pausa, toca no ecr\u00e3 para continuar."), new Text("Tamanho do ecr\u00e3 n\u00e3o suportado."), new Text("Modo de ecr\u00e3 n\u00e3o suportado. Muda a orienta\u00e7\u00e3o do ecr\u00e3."), new Text("Roda o dispositivo em 90\u00a0\u00ba para jogares correctamente."), new Text("Loading...")};
        int i = 0;

        String code;
        // Each supported locale gets its matching message set; a supported code with no set here
        // is stored with the English messages so updateTexts always finds an entry.
        while(i < GameMain.supportedLocales.length) {
            if ((code = GameMain.supportedLocales[i].getValue()).equals(englishLocale.getValue())) {
                this.localeTexts.put(englishLocale.getValue(), englishTexts);
            } else if (code.equals(spanishLocale.getValue())) {
                this.localeTexts.put(spanishLocale.getValue(), spanishTexts);
            } else if (code.equals(frenchLocale.getValue())) {
                this.localeTexts.put(frenchLocale.getValue(), frenchTexts);
            } else if (code.equals(germanLocale.getValue())) {
                this.localeTexts.put(germanLocale.getValue(), germanTexts);
            } else if (code.equals(italianLocale.getValue())) {
                this.localeTexts.put(italianLocale.getValue(), italianTexts);
            } else if (code.equals(portugueseLocale.getValue())) {
                this.localeTexts.put(portugueseLocale.getValue(), portugueseTexts);
            } else {
                this.localeTexts.put(code, englishTexts);
            }

            ++i;
        }

        TileTables.init();
        String property;
        // The device locale is lowercased before matching; if it is absent or unsupported,
        // currentLocale stays null and English is used.
        if ((property = System.getProperty("microedition.locale")) != null) {
            this.setLocale(new Text(property.toLowerCase()));
        }

        // Called even when setLocale was skipped, so texts is never null when the loop first reads
        // it.
        this.updateTexts();
        this.lastFrameTime = currentTimeMillis();
        this.world.initLayout();
        ImageNames.registerImages();
        ResourceNames.registerResources();
        this.engine.init();
        // Tells the host the MIDlet is paused, waits half a second, asks to be resumed and waits
        // again before the first restoreAfterResume. The sleeps' interruptions are ignored.
        this.midlet.notifyPaused();

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        this.midlet.resumeRequest();

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        this.restoreAfterResume();

        while(!this.stopRequested) {
            // beginFrame is called only while the world has no draw target; resumeAll sets one
            // through setTarget.
            if (this.world.drawTarget == null) {
                this.world.beginFrame();
            }

            if (this.paused) {
                if (this.restartPending) {
                    this.restoreAfterResume();
                } else {
                    this.world.drawMessage(this.texts[0]);
                    // pointerState 2 or 3 means a press or drag arrived since the last reset; a
                    // release alone (1) does not continue.
                    if (this.pointerState >= 2) {
                        this.restoreAfterResume();
                    }
                }
            } else if (this.world.cellSize == 0) {
                this.world.drawMessage(this.texts[1]);
            } else if (this.world.orientationMatches) {
                // orientationState counts down once per frame of matching orientation. With the
                // value 2 set on resume, the letterbox is redrawn and the screen marked dirty on the
                // next two game frames.
                if (this.world.orientationState > 0) {
                    this.world.drawLetterbox();
                    GameMain.markDirty();
                    --this.world.orientationState;
                }

                this.engine.update();
                // Fires the queued events whose time has come
                long now = System.currentTimeMillis();
                // Walks from the end so removeElementAt does not shift entries not yet visited.
                // Due events therefore fire in reverse order of their position in pendingEvents,
                // and events not yet due stay queued.
                for(int eventIndex = this.scheduler.pendingEvents.size() - 1; eventIndex >= 0; --eventIndex) {
                    PendingEvent event = (PendingEvent)this.scheduler.pendingEvents.elementAt(eventIndex);
                    if (now >= event.dueTime) {
                        this.scheduler.dispatch(event.payload);
                        this.scheduler.pendingEvents.removeElementAt(eventIndex);
                    }
                }

                ++this.frameCount;
            } else {
                this.world.drawMessage(this.texts[2]);
            }

            // Pacing happens after the frame's work and before the flush; with the host paused,
            // this call is where the loop blocks.
            this.waitForNextFrame();
            SpriteCanvas.flushIfDirty();
            // Each history shifts left, ORs in this frame's held flag and is masked to two bits.
            // Example: held last frame and now released gives 3 -> 6 -> 6 -> 2, the just-released
            // value.
            this.action1History <<= 1;
            this.action2History <<= 1;
            this.action3History <<= 1;
            this.action4History <<= 1;
            this.action5History <<= 1;
            this.action6History <<= 1;
            this.action7History <<= 1;
            this.action8History <<= 1;
            this.action9History <<= 1;
            if (this.action1Held) {
                this.action1History |= 1;
            }

            if (this.action2Held) {
                this.action2History |= 1;
            }

            if (this.action3Held) {
                this.action3History |= 1;
            }

            if (this.action4Held) {
                this.action4History |= 1;
            }

            if (this.action5Held) {
                this.action5History |= 1;
            }

            if (this.action6Held) {
                this.action6History |= 1;
            }

            if (this.action7Held) {
                this.action7History |= 1;
            }

            if (this.action8Held) {
                this.action8History |= 1;
            }

            if (this.action9Held) {
                this.action9History |= 1;
            }

            this.action1History &= 3;
            this.action2History &= 3;
            this.action3History &= 3;
            this.action4History &= 3;
            this.action5History &= 3;
            this.action6History &= 3;
            this.action7History &= 3;
            this.action8History &= 3;
            this.action9History &= 3;
            // Extra histories are updated only after allocateExtraActions has created the arrays.
            if (this.extraActionHistory != null) {
                for(int extra = 0; extra < this.extraActionHistory.length; ++extra) {
                    this.extraActionHistory[extra] <<= 1;
                    if (this.extraActionHeld[extra]) {
                        this.extraActionHistory[extra] |= 1;
                    }

                    this.extraActionHistory[extra] &= 3;
                }
            }

            this.action10History <<= 1;
            this.action11History <<= 1;
            this.action13History <<= 1;
            this.action16History <<= 1;
            this.action18History <<= 1;
            if (this.action10Held) {
                this.action10History |= 1;
            }

            if (this.action11Held) {
                this.action11History |= 1;
            }

            if (this.action13Held) {
                this.action13History |= 1;
            }

            if (this.action16Held) {
                this.action16History |= 1;
            }

            if (this.action18Held) {
                this.action18History |= 1;
            }

            this.action10History &= 3;
            this.action11History &= 3;
            this.action13History &= 3;
            this.action16History &= 3;
            this.action18History &= 3;
            this.action12History <<= 1;
            this.action14History <<= 1;
            this.action15History <<= 1;
            this.action17History <<= 1;
            if (this.action12Held) {
                this.action12History |= 1;
            }

            if (this.action14Held) {
                this.action14History |= 1;
            }

            if (this.action15Held) {
                this.action15History |= 1;
            }

            if (this.action17Held) {
                this.action17History |= 1;
            }

            this.action12History &= 3;
            this.action14History &= 3;
            this.action15History &= 3;
            this.action17History &= 3;
        }

        this.stop();
        this.midlet.notifyDestroyed();
    }

    /**
     * Only raises a flag; the loop thread performs the shutdown after finishing its current frame.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Drawing happens on the loop thread through world; a repaint only shows the off-screen buffer,
     * which is how the host carries out flushGraphics.
     */
    public final synchronized void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Returns null until setLocale has accepted a locale.
     */
    public static Text getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Tries the full code first and then its first two characters, so "es-es" falls back to "es".
     * A locale is accepted only if it appears in GameMain.supportedLocales. On failure, currentLocale
     * and texts are left unchanged.
     */
    public final boolean setLocale(Text locale) {
        // Kept because locale is reassigned to the lookup result and the fallback needs the
        // original value.
        Text requested = locale;
        locale = findSupportedLocale(locale);
        if (locale == null) {
            locale = findSupportedLocale(requested.slice(0, 2));
        }

        if (locale != null) {
            currentLocale = locale;
            // Word wrapping is turned off for Chinese and on for every other accepted locale.
            Text.wordWrap = !locale.slice(0, 2).equalsValue(chineseLocale);
            this.updateTexts();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to the English set both when no locale is chosen and when the chosen code has no
     * entry in localeTexts.
     */
    private void updateTexts() {
        if (currentLocale == null) {
            this.texts = (Text[])this.localeTexts.get(englishLocale.getValue());
        } else {
            this.texts = (Text[])this.localeTexts.get(currentLocale.getValue());
            if (this.texts == null) {
                this.texts = (Text[])this.localeTexts.get(englishLocale.getValue());
            }

        }
    }

    /**
     * Matches by code value and returns the caller's object rather than the supported entry, or
     * null when no code matches.
     */
    private static Text findSupportedLocale(Text locale) {
        for(int i = 0; i < GameMain.supportedLocales.length; ++i) {
            if (locale.getValue().equals(GameMain.supportedLocales[i].getValue())) {
                return locale;
            }
        }

        return null;
    }

    private static DataInputStream openTextsStream() {
        // Builds the resource path from the current locale code, so a locale must be set before
        // either load method is called.
        return new DataInputStream(Files.open("/" + currentLocale.getValue() + "/_texts.bin"));
    }

    /**
     * The file holds an int count followed by that many UTF strings. Every string is read to keep
     * the stream position correct, but only those whose index appears in ids are stored. Any
     * failure returns false: an id at or above count, more strings than the 61 slots, or a missing
     * file. Strings stored before the failure stay in place.
     */
    public final boolean loadTextSubset(int[] ids) {
        DataInputStream stream = null;
        try {
            int count = (stream = openTextsStream()).readInt();
            boolean[] wanted = new boolean[count];
            int length = ids.length;

            int i;
            for(i = 0; i < length; ++i) {
                wanted[ids[i]] = true;
            }

            for(i = 0; i < count; ++i) {
                String value = stream.readUTF();
                if (wanted[i]) {
                    this.strings[i] = new Text(value);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Close failures are swallowed, including the case where openTextsStream threw and
                // stream is still null.
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same file format as loadTextSubset but stores every entry; it returns false if the file is
     * missing or holds more than the 61 slots, keeping what it read before that point.
     */
    public final boolean loadAllTexts() {
        DataInputStream stream = null;
        try {
            int count = (stream = openTextsStream()).readInt();

            for(int i = 0; i < count; ++i) {
                String value = stream.readUTF();
                this.strings[i] = new Text(value);
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The id is mapped through TileTables.lookup before indexing strings, and the result is null
     * if that slot was never loaded.
     */
    public final Text getText(int id) {
        return this.strings[TileTables.lookup(id)];
    }

    /**
     * Resets both held flags and histories, so the next frame starts every action at 0;
     * pointerState and the registered action areas are left as they are.
     */
    public final void resetInputState() {
        this.clearInputFlags();
        this.action17History = 0;
        this.action15History = 0;
        this.action14History = 0;
        this.action12History = 0;
        this.action18History = 0;
        this.action16History = 0;
        this.action13History = 0;
        this.action11History = 0;
        this.action10History = 0;
        this.action9History = 0;
        this.action8History = 0;
        this.action7History = 0;
        this.action6History = 0;
        this.action5History = 0;
        this.action4History = 0;
        this.action3History = 0;
        this.action2History = 0;
        this.action1History = 0;
        if (this.extraActionHistory != null) {
            for(int i = 0; i < this.extraActionHistory.length; ++i) {
                this.extraActionHistory[i] = 0;
            }
        }

    }

    /**
     * Clears only the held flags; histories keep their bits and decay over the next frames, which
     * yields the just-released value 2.
     */
    private void clearInputFlags() {
        if (this.extraActionHeld != null) {
            for(int i = 0; i < this.extraActionHeld.length; ++i) {
                this.extraActionHeld[i] = false;
            }
        }

        this.action17Held = false;
        this.action15Held = false;
        this.action14Held = false;
        this.action12Held = false;
        this.action18Held = false;
        this.action16Held = false;
        this.action13Held = false;
        this.action11Held = false;
        this.action10Held = false;
        this.action9Held = false;
        this.action8Held = false;
        this.action7Held = false;
        this.action6Held = false;
        this.action5Held = false;
        this.action4Held = false;
        this.action3Held = false;
        this.action2Held = false;
        this.action1Held = false;
    }

    /**
     * Key events are ignored, so actions can only be triggered through pointer areas.
     */
    protected final void keyPressed(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
    }

    public final void resetPointer() {
        this.pointerState = 0;
    }

    public final void setInputListener(InputListener listener) {
        this.inputListener = listener;
    }

    public final void clearInputListener() {
        this.inputListener = null;
    }

    /**
     * Removes all action areas and drops the extra arrays. Register with addActions and then call
     * allocateExtraActions before extra ids can be held again.
     */
    public final void clearActions() {
        this.actionIds.removeAllElements();
        this.actionAreas.removeAllElements();
        this.actionCount = 0;
        this.extraActionCount = 0;
        this.extraActionHeld = null;
        this.extraActionHistory = null;
    }

    /**
     * Appends ids and areas in parallel and returns the index of the first one added. areas must
     * be at least as long as ids. Example: with 3 actions already registered, adding {1, 19, 20}
     * returns 3 and raises extraActionCount by 2.
     */
    public final int addActions(int[] ids, Bounds[] areas) {
        int firstIndex = this.actionCount;
        int length = ids.length;

        for(int i = 0; i < length; ++i) {
            if (ids[i] >= 19) {
                ++this.extraActionCount;
            }

            this.actionIds.addElement(new Integer(ids[i]));
            this.actionAreas.addElement(areas[i]);
        }

        this.actionCount += length;
        return firstIndex;
    }

    /**
     * Sizes both extra arrays from the count of ids 19 and up. Example: ids {1, 19, 20} give
     * length 2, with id 19 in slot 0 and id 20 in slot 1. An id without a slot is ignored by
     * applyPointerActions.
     */
    public final void allocateExtraActions() {
        int count = this.extraActionCount;
        this.extraActionHeld = new boolean[count];
        this.extraActionHistory = new int[count];
    }

    /**
     * Coordinates are shifted into world space by the letterbox offsets before hit-testing. The
     * trail is cleared first, so it carries only the latest point.
     */
    protected final void pointerPressed(int x, int y) {
        if (this.world.hasOffsets) {
            x -= this.world.offsetLeft;
            y -= this.world.offsetTop;
        }

        this.pointerState = 2;
        this.pointerX = x;
        this.pointerY = y;
        this.pointerTrail.items.removeAllElements();
        this.pointerTrail.push(new PointerPoint(this.pointerX, this.pointerY));
        if (this.actionCount > 0) {
            this.applyPointerActions(this.pointerX, this.pointerY);
        }

        if (this.inputListener != null) {
            this.inputListener.onPointerPress(this.pointerTrail);
        }

    }

    protected final void pointerReleased(int x, int y) {
        if (this.world.hasOffsets) {
            x -= this.world.offsetLeft;
            y -= this.world.offsetTop;
        }

        // A release clears all held flags rather than only those under the point, so lifting the
        // finger lets every action go at once.
        this.pointerState = 1;
        this.pointerX = x;
        this.pointerY = y;
        this.pointerTrail.items.removeAllElements();
        this.pointerTrail.push(new PointerPoint(this.pointerX, this.pointerY));
        if (this.actionCount > 0) {
            this.clearInputFlags();
        }

        if (this.inputListener != null) {
            this.inputListener.onPointerRelease(this.pointerTrail);
        }

    }

    /**
     * Drags recompute held flags from the new point, so sliding off an area releases its action
     * and sliding onto another presses it.
     */
    protected final void pointerDragged(int x, int y) {
        if (this.world.hasOffsets) {
            x -= this.world.offsetLeft;
            y -= this.world.offsetTop;
        }

        this.pointerState = 3;
        this.pointerX = x;
        this.pointerY = y;
        this.pointerTrail.items.removeAllElements();
        this.pointerTrail.push(new PointerPoint(this.pointerX, this.pointerY));
        if (this.actionCount > 0) {
            this.applyPointerActions(this.pointerX, this.pointerY);
        }

        if (this.inputListener != null) {
            this.inputListener.onPointerMove(this.pointerTrail);
        }

    }

    /**
     * Rebuilds held flags from scratch. Bounds are inclusive on all four edges, and every area
     * containing the point is set, so overlapping areas fire together. Ids 0 and below fall to the
     * default branch and are ignored.
     */
    private void applyPointerActions(int x, int y) {
        this.clearInputFlags();

        for(int i = 0; i < this.actionCount; ++i) {
            Bounds area = (Bounds)this.actionAreas.elementAt(i);
            boolean inside = x >= area.originX && x <= area.extentX && y >= area.originY && y <= area.extentY;
            if (inside) {
                int actionId;
                switch(actionId = (Integer)this.actionIds.elementAt(i)) {
                    case 1:
                        this.action1Held = true;
                        break;
                    case 2:
                        this.action2Held = true;
                        break;
                    case 3:
                        this.action3Held = true;
                        break;
                    case 4:
                        this.action4Held = true;
                        break;
                    case 5:
                        this.action5Held = true;
                        break;
                    case 6:
                        this.action6Held = true;
                        break;
                    case 7:
                        this.action7Held = true;
                        break;
                    case 8:
                        this.action8Held = true;
                        break;
                    case 9:
                        this.action9Held = true;
                        break;
                    case 10:
                        this.action10Held = true;
                        break;
                    case 11:
                        this.action11Held = true;
                        break;
                    case 12:
                        this.action12Held = true;
                        break;
                    case 13:
                        this.action13Held = true;
                        break;
                    case 14:
                        this.action14Held = true;
                        break;
                    case 15:
                        this.action15Held = true;
                        break;
                    case 16:
                        this.action16Held = true;
                        break;
                    case 17:
                        this.action17Held = true;
                        break;
                    case 18:
                        this.action18Held = true;
                        break;
                    default:
                        // Ids from 19 up are extra actions
                        int extraIndex;
                        // Example: id 20 gives slot 1 and is set only if allocateExtraActions
                        // created at least 2 slots.
                        if (this.extraActionHeld != null && (extraIndex = actionId - 19) >= 0 && extraIndex < this.extraActionHeld.length) {
                            this.extraActionHeld[extraIndex] = true;
                        }
                }
            }
        }

    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Copies from index 0 of both arrays; a length of 0 or less skips the call entirely.
     */
    public static void copyArray(Object source, Object destination, int length) {
        if (length > 0) {
            System.arraycopy(source, 0, destination, 0, length);
        }

    }

    public final void seedRandom(long seed) {
        this.random.setSeed(seed);
    }

    /**
     * A bound of 0 or less returns 0 instead of reaching Random.nextInt, which rejects such
     * bounds.
     */
    public final int nextRandom(int bound) {
        if (bound > 0) {
            return this.random.nextInt(bound);
        } else {
            return 0;
        }
    }

    /**
     * Forwarded only while the canvas is shown and the world exists; restoreAfterResume covers a
     * change made while hidden.
     */
    protected final void sizeChanged(int width, int height) {
        if (this.isShown() && this.world != null) {
            this.world.onSizeChanged(width, height);
        }

    }

    public static double cosine(double angle) {
        return Math.cos(angle);
    }

    public static double sine(double angle) {
        return Math.sin(angle);
    }

    /**
     * Returns a direction in degrees from two components by folding them into one octant and
     * reading angleTable. With first as the horizontal and second as the vertical axis, positive
     * second gives 270, positive first 360, negative second 90 and negative first 180. Results run
     * from 0 up to and including 360, and 0 is returned when both are zero.
     */
    public static double atan2Degrees(double first, double second) {
        // Octant: 1 = first value negative, 4 = second negative, 2 = values swapped
        int octant = 0;
        if (first < 0.0D) {
            first = -first;
            ++octant;
        }

        if (second < 0.0D) {
            second = -second;
            octant += 4;
        }

        // After the swap, first is never larger than second, so the ratio lies between 0 and 1 and
        // the index stays within the table.
        if (first > second) {
            double swap = first;
            first = second;
            second = swap;
            octant += 2;
        }

        if (second != 0.0D) {
            // The index is the ratio scaled by angleScale and truncated. Example: first 1, second
            // 2 gives 0.5 * 511 = 255.5, index 255, about 26.5 degrees; with no sign or swap flags
            // (octant 0) the result is about 296.5.
            double angle = angleTable[(int)(first / second * angleScale)];
            switch(octant) {
                case 0:
                    return angle + 270.0D;
                case 1:
                    return 270.0D - angle;
                case 2:
                    return 360.0D - angle;
                case 3:
                    return 180.0D + angle;
                case 4:
                    return 90.0D - angle;
                case 5:
                    return 90.0D + angle;
                case 6:
                default:
                    return angle;
                case 7:
                    return 180.0D - angle;
            }
        } else {
            // Reached only when both inputs are zero, since after the swap second holds the larger
            // magnitude.
            return 0.0D;
        }
    }

    static {
        angleTable = new double[]{
            0.0D, 0.11212467000483774D, 0.22424848122371066D, 0.336370574910119D, 0.4484900923964887D, 0.5606061751336225D, 0.6727179647301381D, 0.7848246029918882D,
            0.8969252319613567D, 1.0090189939570295D, 1.1211050316127316D, 1.233182487916931D, 1.345250506251999D, 1.4573082304334246D, 1.5693548047489854D, 1.6813893739978545D,
            1.793411083529659D, 1.9054190792834684D, 2.017412507826719D, 2.1293905163940634D, 2.241352252926147D, 2.3532968661083045D, 2.465223505409165D, 2.5771313211191753D,
            2.689019464389025D, 2.8008870872679736D, 2.91273334274208D, 3.0245573847723186D, 3.136358368332588D, 3.248135449447605D, 3.35988778523068D, 3.471614533921367D,
            3.583314854922985D, 3.6949879088400106D, 3.8066328575153348D, 3.918248864067376D, 4.029835092927057D, 4.141390709874622D, 4.252914882076309D, 4.364406778120879D,
            4.475865568055951D, 4.587290423424213D, 4.698680517299441D, 4.810035024322345D, 4.921353120736266D, 5.032633984422658D, 5.1438767949364195D, 5.255080733541014D,
            5.366244983243421D, 5.477368728828878D, 5.588451156895438D, 5.699491455888316D, 5.810488816134037D, 5.921442429874377D, 6.032351491300095D, 6.143215196584443D,
            6.2540327439164685D, 6.364803333534088D, 6.475526167756945D, 6.586200451019037D, 6.696825389901103D, 6.807400193162802D, 6.917924071774626D, 7.028396238949605D,
            7.138815910174731D, 7.249182303242181D, 7.359494638280258D, 7.469752137784098D, 7.57995402664612D, 7.690099532186217D, 7.800187884181699D, 7.910218314896954D,
            8.020190059112872D, 8.130102354155978D, 8.239954439927315D, 8.34974555893105D, 8.459474956302786D, 8.569141879837645D, 8.678745580018026D, 8.788285310041113D,
            8.89776032584608D, 9.007169886141032D, 9.116513252429643D, 9.225789689037512D, 9.334998463138238D, 9.44413884477918D, 9.55321010690695D, 9.662211525392596D,
            9.77114237905648D, 9.880001949692879D, 9.98878952209426D, 10.097504384075286D, 10.206145826496474D, 10.314713143287598D, 10.423205631470731D, 10.531622591183043D,
            10.639963325699231D, 10.748227141453665D, 10.856413348062244D, 10.96452125834389D, 11.072550188341765D, 11.180499457344174D, 11.288368387905132D, 11.396156305864642D,
            11.503862540368607D, 11.611486423888493D, 11.719027292240618D, 11.826484484605151D, 11.933857343544767D, 12.041145215023015D, 12.148347448422333D, 12.255463396561757D,
            12.362492415714312D, 12.469433865624062D, 12.57628710952287D, 12.68305151414679D, 12.789726449752186D, 12.896311290131495D, 13.002805412628662D, 13.109208198154288D,
            13.215519031200417D, 13.32173729985501D, 13.427862395816113D, 13.533893714405691D, 13.639830654583125D, 13.745672618958402D, 13.85141901380499D, 13.957069249072369D,
            14.062622738398256D, 14.168078899120509D, 14.273437152288704D, 14.378696922675392D, 14.48385763878703D, 14.588918732874635D, 14.693879640944036D, 14.79873980276591D,
            14.903498661885408D, 15.00815566563153D, 15.112710265126145D, 15.217161915292738D, 15.321510074864795D, 15.425754206393902D, 15.529893776257541D, 15.633928254666548D,
            15.737857115672282D, 15.841679837173496D, 15.945395900922858D, 16.049004792533196D, 16.152506001483474D, 16.255899021124367D, 16.359183348683647D, 16.462358485271153D,
            16.565423935883583D, 16.66837920940889D, 16.77122381863042D, 16.87395728023076D, 16.976579114795268D, 17.07908884681535D, 17.181486004691415D, 17.28377012073552D,
            17.385940731173804D, 17.487997376148545D, 17.589939599719994D, 17.691766949867908D, 17.793478978492793D, 17.895075241416894D, 17.99655529838487D, 18.097918713064203D,
            18.199165053045398D, 18.300293889841804D, 18.401304798889225D, 18.502197359545278D, 18.602971155088447D, 18.703625772716897D, 18.804160803547006D, 18.904575842611656D,
            19.004870488858266D, 19.105044345146545D, 19.20509701824601D, 19.305028118833267D, 19.404837261489D, 19.50452406469475D, 19.604088150829433D, 19.703529146165614D,
            19.802846680865542D, 19.902040388976953D, 20.001109908428628D, 20.100054881025688D, 20.198874952444736D, 20.297569772228687D, 20.396138993781406D, 20.49458227436211D,
            20.592899275079567D, 20.691089660886057D, 20.789153100571102D, 20.887089266755016D, 20.984897835882194D, 21.08257848821424D, 21.180130907822818D, 21.277554782582413D,
            21.374849804162718D, 21.472015668020973D, 21.569052073394033D, 21.66595872329023D, 21.76273532448107D, 21.859381587492734D, 21.95589722659736D, 22.052281959804166D,
            22.148535508850365D, 22.24465759919193D, 22.340647959994136D, 22.436506324121964D, 22.532232428130282D, 22.6278260122539D, 22.723286820397426D, 22.81861460012496D,
            22.91380910264961D, 23.008870082822877D, 23.103797299123837D, 23.19859051364819D, 23.29324949209714D, 23.387774003766136D, 23.482163821533437D, 23.576418721848537D,
            23.670538484720456D, 23.764522893705877D, 23.858371735897133D, 23.952084801910065D, 24.04566188587172D, 24.139102785407957D, 24.232407301630868D, 24.32557523912611D,
            24.418606405940086D, 24.511500613567005D, 24.604257676935813D, 24.696877414397022D, 24.789359647709407D, 24.88170420202657D, 24.973910905883407D, 25.065979591182476D,
            25.157910093180227D, 25.24970225047316D, 25.341355904983796D, 25.432870901946693D, 25.524247089894185D, 25.615484320642167D, 25.706582449275707D, 25.797541334134554D,
            25.888360836798665D, 25.979040822073443D, 26.06958115797513D, 26.159981715715862D, 26.250242369688884D, 26.34036299745349D, 26.430343479719976D, 26.52018370033453D,
            26.609883546264D, 26.699442907580586D, 26.78886167744653D, 26.87813975209865D, 26.96727703083286D, 27.056273415988635D, 27.145128812933354D, 27.233843130046655D,
            27.322416278704676D, 27.410848173264267D, 27.499138731047147D, 27.587287872324005D, 27.675295520298516D, 27.763161601091383D, 27.850886043724284D, 27.93846878010374D,
            28.025909745005013D, 28.11320887605596D, 28.20036611372073D, 28.28738140128359D, 28.3742546848326D, 28.460985913243306D, 28.54757503816237D, 28.63402201399119D,
            28.720326797869486D, 28.80648934965886D, 28.89250963192635D, 28.97838760992788D, 29.064123251591834D, 29.149716527502452D, 29.235167410883303D, 29.32047587758075D,
            29.405641906047315D, 29.490665477325127D, 29.575546575029282D, 29.660285185331247D, 29.744881296942225D, 29.829334901096512D, 29.91364599153488D, 29.997814564487904D,
            30.08184061865932D, 30.16572415520941D, 30.24946517773828D, 30.333063692269313D, 30.4165197072324D, 30.499833233447433D, 30.583004284107563D, 30.66603287476261D,
            30.748919023302456D, 30.831662749940428D, 30.914264077196655D, 30.99672302988158D, 31.07903963507925D, 31.161213922130898D, 31.243245922618264D, 31.325135670347198D,
            31.40688320133104D, 31.48848855377421D, 31.56995176805569D, 31.651272886712622D, 31.732451954423844D, 31.813489017993522D, 31.894384126334757D, 31.975137330453244D,
            32.05574868343095D, 32.13621824040986D, 32.21654605857564D, 32.29673219714146D, 32.376776717331815D, 32.45667968236627D, 32.536441157443456D, 32.616061209724826D,
            32.695539908318715D, 32.77487732426425D, 32.85407353051536D, 32.93312860192485D, 33.01204261522849D, 33.090815649029096D, 33.169447783780775D, 33.24793910177306D,
            33.326289687115214D, 33.4044996257205D, 33.482569005290514D, 33.56049791529962D, 33.63828644697931D, 33.71593469330275D, 33.793442748969234D, 33.87081071038882D,
            33.94803867566689D, 34.02512674458891D, 34.10207501860503D, 34.17888360081493D, 34.25555259595265D, 34.33208211037143D, 34.40847225202862D, 34.48472313047072D,
            34.56083485681834D, 34.63680754375136D, 34.71264130549398D, 34.788336257800026D, 34.863892517938126D, 34.93931020467702D, 35.01458943827099D, 35.08973034044517D,
            35.16473303438116D, 35.239597644702464D, 35.314324297460146D, 35.388913120118474D, 35.463364241540596D, 35.53767779197438D, 35.61185390303824D, 35.685892707707005D,
            35.75979434029788D, 35.83355893645653D, 35.90718663314308D, 35.98067756861832D, 36.0540318824299D, 36.12724971539861D, 36.20033120960471D, 36.27327650837431D,
            36.34608575626587D, 36.418759099056736D, 36.491296683729686D, 36.56369865845965D, 36.635965172600365D, 36.70809637667122D, 36.78009242234414D, 36.851953462430366D,
            36.92367965086765D, 36.99527114270715D, 37.06672809410059D, 37.13805066228748D, 37.209239005582376D, 37.28029328336215D, 37.3512136560534D, 37.42200028511996D,
            37.49265333305034D, 37.5631729633454D, 37.63355934050594D, 37.70381263002047D, 37.773932998353025D, 37.84392061293098D, 37.913775642133004D, 37.983498255277084D,
            38.0530886226086D, 38.122546915288375D, 38.191873305381D, 38.26106796584309D, 38.330131070511555D, 38.39906279409206D, 38.467863312147564D, 38.536532801086764D,
            38.60507143815279D, 38.6734794014119D, 38.74175686974221D, 38.8099040228225D, 38.87792104112117D, 38.94580810588516D, 39.01356539912903D, 39.08119310362399D,
            39.14869140288717D, 39.21606048117077D, 39.28330052345142D, 39.35041171541959D, 39.41739424346892D, 39.4842482946859D, 39.550974056839316D, 39.61757171836996D,
            39.684041468380364D, 39.75038349662458D, 39.81659799349801D, 39.882685150027356D, 39.94864515786066D, 40.01447820925725D, 40.080184497077994D, 40.14576421477542D,
            40.21121755638399D, 40.27654471651051D, 40.34174589032439D, 40.40682127354824D, 40.47177106244834D, 40.53659545382524D, 40.60129464500447D, 40.66586883382722D,
            40.73031821864119D, 40.79464299829142D, 40.85884337211123D, 40.922919539913266D, 40.98687170198047D, 41.050700059057306D, 41.11440481234092D, 41.17798616347237D,
            41.24144431452801D, 41.3047794680108D, 41.367991826841894D, 41.431081594352D, 41.49404897427309D, 41.55689417073D, 41.6196173882321D, 41.68221883166517D,
            41.744698706283145D, 41.80705721770008D, 41.86929457188209D, 41.93141097513935D, 41.99340663411827D, 42.05528175579355D, 42.11703654746046D, 42.178671216727096D,
            42.240185971506705D, 42.30158102001014D, 42.36285657073824D, 42.424012832474396D, 42.48505001427719D, 42.54596832547293D, 42.60676797564841D, 42.667449174643686D,
            42.72801213254488D, 42.78845705967707D, 42.84878416659725D, 42.908993664087234D, 42.969085763146886D, 43.0290606749871D, 43.08891861102303D, 43.14865978286731D,
            43.20828440232338D, 43.26779268137876D, 43.32718483219855D, 43.38646106711882D, 43.445621598640194D, 43.504666639421366D, 43.56359640227276D, 43.622411100150224D,
            43.681110946148785D, 43.73969615349641D, 43.79816693554789D, 43.85652350577872D, 43.91476607777913D, 43.972894865247994D, 44.03091008198704D, 44.088811941894846D,
            44.14660065896108D, 44.204276447260725D, 44.26183952094839D, 44.31929009425257D, 44.376628381470134D, 44.43385459696067D, 44.49096895514107D, 44.54797167048D,
            44.604862957492514D, 44.661643030734744D, 44.718312104798535D, 44.77487039430625D, 44.83131811390547D, 44.887655478263994D, 44.943882702064585D, 44.99999999999999D};
        // The table has 512 entries, so the scale is 511 and each step is about 0.11 degrees.
        angleScale = angleTable.length - 1;
    }
}
