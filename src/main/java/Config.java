/**
 * Runs one session of a tile-maze chase game as a MenuScreen: enter() builds every sprite, table
 * and image slot, then startLevel and loadStage set up each of the 16 levels. Each unpaused
 * update() measures frameDelta and runs updatePlayer (input, movement, eating, bonuses, level and
 * game-over flow), then updateGhosts (house release, scatter, chase and fright timing, path
 * choice, collisions), then advances the animations. paint() draws the map and a depth-sorted
 * sprite list through drawHud and drawSprites. The player and the four ghosts share wrapped tile
 * columns and rows plus pixel positions, and they interact through fields such as ghostStates,
 * ghostMode, modeTimer, attackAnim and the timers fed by frameDelta. The static lastScore and
 * lastLevel carry the result when the session hands over through resetTimer.
 */
final class Config extends MenuScreen implements InputListener {
    /**
     * Wall-clock time of the previous frame. update() subtracts it to get frameDelta, and
     * startLevel, resume() and the resume item of the pause menu reset it, so time spent loading
     * or paused is not counted as one huge frame.
     */
    private long lastTime = 0L;
    /**
     * Milliseconds since the previous frame. It is set once near the top of each unpaused update()
     * and read by every timer in updatePlayer and updateGhosts through getFrameDelta, so all of
     * those timers advance by the same amount in a frame.
     */
    private long frameDelta;
    /**
     * Music track of the current stage, 2 to 5 as set by playPhaseTrack. It is set to -1 when a
     * death tune starts, and it is the track that the mode switch back from fright and the queued
     * return in playSound restart.
     */
    private int trackId;
    /**
     * Milliseconds left before playSound or a death tune may start again. update() counts it down
     * by frameDelta and setCooldown arms it with the effect length plus cooldownOffset (200 ms).
     */
    private long cooldownTimer = 0L;
    private long cooldownOffset = 200L;
    /**
     * Pixels the player moves along x per frame. Diagonal moves also step y by twice this value,
     * and horizontal moves step x by twice it. It equals runSpeed except while turn assist slows
     * the player near a junction.
     */
    private double playerSpeed;
    /**
     * 1.0 normally and 1.25 while the speed bonus lasts. It multiplies runSpeed in boostSpeed and
     * the player's animation fps in resetSpeed, boostSpeed and the turn-assist code.
     */
    private double speedScale = 1.0;
    /**
     * scrollX and scrollY shift the drawn view ahead of the player. update() eases them toward
     * targetScrollX and targetScrollY, which updateScrollTarget sets to plus or minus moveStep (30
     * px) along the move direction.
     */
    private double scrollX = 0.0;
    private double scrollY = 0.0;
    private double targetScrollX = 0.0;
    private double targetScrollY = 0.0;
    /**
     * Global scale for speeds and times. For example, baseChaseTime is 15000 * 0.8 = 12000 ms, and
     * the player's base speed is 2.5 * 1.25 * 0.8 = 2.5 px per frame.
     */
    private double gridScale = 0.8;
    private double riseSpeed = 12.0;
    private double baseSpeed = 4.0;
    private double speedFactor = 1.25;
    /**
     * Per-frame easing step for the scroll offsets, starting at 1.25 * 0.8 = 1.0.
     * updateScrollTarget resets it to 5 * 0.625 = 3.125 on every turn, and update() lowers it by
     * 0.5 a frame while it is above 2: 3.125, 2.625, 2.125, then it stays at 1.625.
     */
    private double scrollStep = 1.25 * gridScale;
    /**
     * Level-one player speed of 2.5 px per frame. resetSpeed adds one eighth of it per level up to
     * level 8, so the speed doubles to 5.0 at level 8. boostSpeed uses 2.5 * 2 * 1.25 = 6.25.
     */
    private double playerBaseSpeed = 2.5 * speedFactor * gridScale;
    /**
     * Base speed of each ghost by index: 1.875, 2.125, 1.5 and 1.875 px per frame after scaling by
     * 1.25 * 0.8. updateGhostSpeed and ghostSpeedFor raise them by one eighth per level up to
     * level 8.
     */
    private double[] ghostBaseSpeeds = {1.875 * speedFactor * gridScale, 2.125 * speedFactor * gridScale,
            1.5 * speedFactor * gridScale, 1.875 * speedFactor * gridScale};
    /**
     * Tile size in pixels, used when sprites are first placed. Movement and collision code read
     * map.cellWidth and map.cellHeight instead. A row is twice as tall as a column is wide, the
     * same 1:2 ratio as the x and y steps of diagonal moves.
     */
    private int cellWidth = 20;
    private int cellHeight = 40;
    /**
     * Scale applied to sprite offsets, animation shifts, hit distances and drop speeds. For
     * example, the 48 px catch radius becomes 48 * 0.625 = 30 px.
     */
    private double spriteScale = 0.625;
    private double ghostOffsetScale = 1.0;
    /**
     * Current per-ghost speed. Fright sets it to half of ghostSpeedFor, and updateGhostSpeed
     * restores the level speed when a ghost is eaten, respawns or stops being frightened.
     */
    private double[] ghostSpeeds = {ghostBaseSpeeds[0], ghostBaseSpeeds[1], ghostBaseSpeeds[2], ghostBaseSpeeds[3]};
    /**
     * Points for the first, second, third and fourth ghost eaten after a pellet, indexed by
     * eatenCount, which each pellet resets to 0.
     */
    private int[] ghostPoints;
    /**
     * Animation rates: overlayFps is 8 * 4 = 32 for the player and overlay, ghostFps is (int) 28.0
     * = 28, and scaredGhostFps is 14 while a ghost is frightened.
     */
    private double overlayFps = 8.0 * baseSpeed;
    private int ghostFps = (int) (7.0 * baseSpeed);
    private int scaredGhostFps = (int) (3.5 * baseSpeed);
    /**
     * Mode durations in ms. baseChaseTime is 12000, scatterTime starts at 24000, and baseScareTime
     * is 12000 * (1 + 0.2), about 14400. startLevel derives the per-level chaseTime, scatterTime
     * and scareTime from them.
     */
    private int baseChaseTime = (int) (15000.0 * gridScale);
    private int chaseTime = baseChaseTime;
    private int scatterTime = 24000;
    private int baseScareTime = (int) (12000.0 * (1.0 + (1.0 - gridScale)));
    private int scareTime = baseScareTime;
    /**
     * The speed the player goes back to when turn assist ends or a slowed junction is left behind.
     * resetSpeed and boostSpeed recompute it.
     */
    private double runSpeed = baseSpeed * speedScale;
    /**
     * Static so that other screens can read the final score and level after resetTimer leaves this
     * one. enter() clears them.
     */
    static int lastScore = 0;
    static int lastLevel = 0;
    /**
     * Selects the ghost image flags in enter(): 8 with custom faces and 24 otherwise, and the
     * setup methods also OR in 0x10 when it is set.
     */
    static boolean useCustomFaces = false;
    private TileMap map;
    /**
     * True while the pause menu owns the frame. update() then only runs updateScreens, and paint()
     * draws the menu over a frozen game.
     */
    private boolean pauseMenuOpen;
    private AnimatedSprite levelDecoration;
    /**
     * The four ghosts. The index fixes each ghost's start tile, home tile, chase rule, base speed
     * and eat sound.
     */
    private GlowEffect[] ghosts;
    /**
     * Pool of 16 trail sprites. sparkActive[i] == 1 marks the live ones, and only those are
     * updated, drawn and able to reverse a ghost that steps on their tile.
     */
    private AnimatedSprite[] sparks;
    private SpriteNode bonusShadow;
    private SpriteNode[] pelletShadows;
    /**
     * For the player, ghosts, pellets, sparks and bonus, tileCol and tileRow hold the tile; xPos
     * and yPos are pixels.
     */
    private AnimatedSprite player;
    /**
     * Shown instead of the player while playerState is 2. It rises by riseSpeed each frame until
     * it passes above the camera, which triggers the respawn or game over in updatePlayer.
     */
    private AnimatedSprite deathSprite;
    /**
     * Second sprite kept at the player's position and drawn over it. Its animation index is 0 to 3
     * for walking, 4 to 7 for eating, 8 and 9 for idle, 10 and 11 for the yawn, 12 and 13 for the
     * bonus reaction and 14 to 17 for the attack, each pair or quad keyed by facing.
     */
    private AnimatedSprite playerOverlay;
    /**
     * Index 0 belongs to the player and index i + 1 to ghost i. Animation 0 plays on death, 1 on
     * landing and 2 when a ghost is eaten.
     */
    private AnimatedSprite[] indicators;
    /**
     * One sprite per bonus kind 0 to 4. Only bonusSprites[bonusIndex] is updated and drawn while
     * bonusIndex >= 0.
     */
    private AnimatedSprite[] bonusSprites;
    /**
     * Turn assist: turnAssistState is -1 while searching and 1 once the junction (turnCol,
     * turnRow) one step ahead is locked. turnAssistTimer ends the whole effect after 5000 ms.
     */
    private int turnAssistState;
    private int turnCol;
    private int turnRow;
    private int turnAssistTimer;
    private boolean turnAssistActive = false;
    /**
     * Game-over banner: gameOverY slides from one sprite height above the screen to mid-height,
     * eased by the sine of gameOverAngle.
     */
    private int gameOverY = 0;
    private double gameOverAngle = 0.0;
    /**
     * y where the player was caught. drawSprites sorts the rising death sprite at this height.
     */
    private double deathY = 0.0;
    /**
     * Set by a tap in the corner and consumed on the next update(), so the menu is built between
     * frames and not inside the pointer callback.
     */
    private boolean pauseRequested = false;
    /**
     * ghostStartTiles are the four house tiles, which are also the waypoints ghosts circle through
     * while inside. ghostHomeTiles are the scatter targets. ghostTargets is the tile each ghost
     * steers toward at forks.
     */
    private int[][] ghostStartTiles;
    private int[][] ghostHomeTiles;
    private int[][] ghostTargets;

    // Ghost states: 0 dropping in, 1 in house, 2 leaving house, 3 scatter, 4 chase, 5 frightened, 6 eaten
    private int[] ghostStates;
    /**
     * Exit tile of the house. A leaving ghost (state 2) that reaches it turns to direction 3 and
     * heads up out of the house.
     */
    private int[] houseTile;
    /**
     * Tie-break ranks indexed by direction - 1, where a lower rank wins. directionPriority prefers
     * up, then left, down, right. chasePriority, used in state 4, prefers up, then down, left,
     * right.
     */
    private int[] directionPriority;
    private int[] chasePriority;
    /**
     * Release clocks, indexed by release slot rather than by ghost. The slot releasedCount gathers
     * frameDelta each time a housed ghost crosses a tile, and it must pass 200 ms before that slot
     * is released.
     */
    private int[] releaseTimers;

    // Directions: 1 down, 2 left, 3 up, 4 right
    private int[] ghostDirs;
    /**
     * popupOffsets[i] is -400 when ghost i has no score popup. Eating the ghost sets it to 0, and
     * drawHud moves it up 12 px per paint until it drops back past -400. popupSpriteIds holds the
     * image slot (89 plus eatenCount).
     */
    private int[] popupOffsets;
    private int[] popupSpriteIds;
    /**
     * pendingStates[g] is 5 when a pellet was eaten while ghost g was not in state 3, 4 or 5. The
     * ghost becomes frightened as it leaves the house, and the entry then returns to -1.
     */
    private int[] pendingStates;
    private int eatenCount;
    /**
     * routeSteps[g][0] is the index into ghostStartTiles of the next waypoint for ghost g while it
     * circles inside the house. Only element 0 is read.
     */
    private int[][] routeSteps;
    /**
     * Pellet tiles as [row][pellet][col, row]. The row is picked from the level, and all four rows
     * are equal here.
     */
    private int[][][] pelletTiles;
    private AnimatedSprite[] pellets;
    /**
     * Per-ghost motion values: eatenPhases and eatenDrift give the sideways sway of an eaten ghost
     * rising away, dropPhases the easing of a ghost dropping in, and reverseFlags asks for a
     * U-turn at the ghost's next tile crossing.
     */
    private double[] eatenPhases;
    private double[] dropPhases;
    private int[] eatenDrift;
    private boolean[] reverseFlags;
    /**
     * Frames since the player last crossed a tile. A reversal inside a tile is accepted only after
     * more than 2 such frames.
     */
    private int moveFrames = 0;

    // -1 dropping in, 1 alive, 2 dying
    private int playerState = 1;
    /**
     * -1, or the player animation index 4 to 7 (attackDir + 3) while a bite at a frightened ghost
     * plays. Ghosts can only be eaten while it is in 4..7.
     */
    private int attackAnim = -1;
    /**
     * The one-shot overlay animation in progress, or -1. Eating starts 4 to 7, and idle, yawn and
     * bonus use 8 to 13. The idle, yawn and eat checks read it so they do not interrupt each
     * other.
     */
    private int overlayAnim = -1;
    private int idleTimer;
    private int yawnTimer;
    private int yawnDelay;
    private double dropPhase;
    /**
     * modeTimer counts ms in the current ghost mode. ghostMode is 1 while ghosts are still in the
     * house, 3 scatter, 4 chase and 5 fright. previousGhostMode holds the mode that fright
     * interrupted, and savedModeTimer holds modeTimer at that moment so the interrupted mode
     * resumes where it left off.
     */
    private int modeTimer;
    private int ghostMode;
    private int previousGhostMode;
    private int[] stateBeforeScare;
    private int savedModeTimer;
    /**
     * How many release slots have opened, 0 to 4. At 4, every housed ghost is sent out and the
     * first scatter can begin.
     */
    private int releasedCount = 0;
    /**
     * bonusIndex is -1 when no bonus is on the board. bonusTimer times both its appearance and its
     * expiry. pelletTimer only drives the pellets' bobbing.
     */
    private int bonusIndex = -1;
    private int bonusTimer = 0;
    private int pelletTimer = 0;
    private int trailTimer = 0;
    /**
     * speedBoostTimer measures the 10000 ms speed bonus. stateTimer times the level-cleared and
     * game-over waits; update() only advances it while gameState is 4 or the player is dying.
     */
    private int speedBoostTimer = 0;
    private int stateTimer = 0;
    /**
     * The bonus tile, the same tile (21, 20) where the player starts each life.
     */
    private int bonusCol;
    private int bonusRow;
    /**
     * messageIndex picks from messageTexts: 0 to 4 for the bonus taken and 5 for a pellet.
     * messageTimer ends the message after 2000 ms.
     */
    private int messageIndex = -1;
    private int messageTimer = 0;
    private Text[] messageTexts;
    /**
     * 1 while the speed bonus runs and -1 otherwise. update() calls resetSpeed when it is active
     * and speedBoostTimer passes 10000.
     */
    private int speedBoost = -1;
    /**
     * Sparks still to lay for the trail bonus. 16 on pickup, counting down to 0, and -1 when there
     * is no trail.
     */
    private int trailLeft = -1;
    private int[] sparkActive;
    /**
     * Hue per level, indexed by stage - 1 and passed to map.loadTiles. Its 16 entries cover levels
     * 1 to 16.
     */
    private int[] stageHues;
    private int lives;
    private double halfPi = Math.PI / 2;
    /**
     * Size of the scroll lead, 48 * 0.625 = 30 px on each axis.
     */
    private double moveStepX;
    private double moveStepY;
    /**
     * direction is the current move (0 = standing, 1 to 4 as listed above). nextDirection is the
     * queued input. lastDirection is the last non-zero move. facing picks the idle, yawn and bonus
     * poses, which only exist for facing 1 and 4.
     */
    private int direction;
    private int nextDirection;
    private int lastDirection;
    private int facing = 1;
    private int score;
    /**
     * Wall flags per tile in row-major order, read through wallAt. A value of 1 blocks movement
     * and 0 is open; the junction test also adds them up.
     */
    private byte[] tileData;
    /**
     * Dots still on the board, as returned by map.loadLayout. Each eaten dot takes one off, and
     * the level ends at 0 once all pellets are gone too.
     */
    private int dotsLeft = 0;
    private SpriteNode[] dotMarkers;
    private int[][] bonusChoices;
    /**
     * Flow state: 0 playing, 3 between levels while frameTimer runs, 4 level cleared, 5 waiting
     * after game over, 6 and 10 handed off through resetTimer.
     */
    private int gameState = 0;
    /**
     * Top-left of the view in map pixels. It is set from the player's tile by updateCamera, moved
     * with the player each frame and wrapped horizontally by one map width.
     */
    private double cameraX = 0.0;
    private double cameraY = 0.0;
    /**
     * Current level, 1 to 16 once startLevel has run. Several tables are indexed by level - 1, so
     * it must stay in that range.
     */
    private int level = 0;
    private boolean showReady = false;
    /**
     * Frames left for the lives-counter blink after an extra life. drawHud lowers it by one per
     * paint.
     */
    private int flashTimer;
    private Text livesLabel;
    /**
     * Score thresholds for extra lives. scoreLevel returns the index of the highest one reached.
     */
    private static final int[] LIFE_THRESHOLDS = {5000, 10000, 20000, 40000, 60000, 100000};
    /**
     * Player's position on screen from the last drawSprites. handleTouch ignores touches while
     * screenX is not positive, which startLevel forces by setting -1 until the first draw.
     */
    private int screenX;
    private int screenY;

    /**
     * Multiplies every cell in place and truncates toward zero. For example, -27 * 0.625 = -16.875
     * gives -16. The caller's array is changed, so each table must be scaled only once.
     */
    public static void scaleTable(int[][] table, double scale) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = (int) (table[i][j] * scale);
            }
        }
    }

    /**
     * Same in-place, truncating scale over a three-level table. It is used for per-frame shift
     * tables such as [animation][frame][x, y].
     */
    private static void scaleTable3D(int[][][] table, double scale) {
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i].length; j++) {
                for (int k = 0; k < table[i][j].length; k++) {
                    table[i][j][k] = (int) (table[i][j][k] * scale);
                }
            }
        }
    }

    /**
     * Fully resets the session: frees image slots, resets score, lives and timers, builds every
     * sprite and table, then stops the music and starts level 1 through startLevel(level + 1) with
     * level 0.
     */
    public final void enter() {
        canvas.clearTileImage();
        canvas.releaseImage(298);
        canvas.releaseImage(82);
        pauseMenuOpen = false;
        canvas.releaseImage(3);
        canvas.releaseImage(4);
        // Refilled on each entry; eating a ghost reads ghostPoints[eatenCount].
        ghostPoints = new int[]{200, 400, 800, 1600};
        score = 0;
        flashTimer = 0;
        // 48 * 0.625 = 30 px scroll lead on each axis, used by updateScrollTarget.
        moveStepX = 48.0 * spriteScale;
        moveStepY = 48.0 * spriteScale;
        stageHues = new int[]{0, 0, 0, 0, 90, 320, 290, 310, 165, 140, 180, 230, 315, 100, 90, 120};
        pelletTiles = new int[][][]{{{3, 8}, {9, 8}, {42, 23}, {48, 23}}, {{3, 8}, {9, 8}, {42, 23}, {48, 23}},
                {{3, 8}, {9, 8}, {42, 23}, {48, 23}}, {{3, 8}, {9, 8}, {42, 23}, {48, 23}}};
        // Index 0 is null on purpose: drawHud draws the rising sprite 88 for that message instead
        // of blinking text. Index 5 is the pellet message set in updatePlayer.
        messageTexts = new Text[]{null, gameView.getText(51), gameView.getText(52), gameView.getText(53), gameView.getText(54), gameView.getText(49)};
        turnAssistState = -1;
        turnAssistTimer = 0;
        turnCol = -1;
        turnRow = -1;
        speedScale = 1.0;
        ghostSpeeds = new double[]{ghostBaseSpeeds[0], ghostBaseSpeeds[1], ghostBaseSpeeds[2], ghostBaseSpeeds[3]};
        lastLevel = 0;
        lastScore = 0;
        moveFrames = 0;
        // Three lives to start. setLives also rebuilds the "x3" label.
        setLives(3);
        // -1 makes the first update run the drop-in of the player.
        playerState = -1;
        attackAnim = -1;
        overlayAnim = -1;
        eatenCount = 0;
        releasedCount = 0;
        bonusIndex = -1;
        bonusTimer = 0;
        pelletTimer = 0;
        trailLeft = -1;
        gameState = 0;
        cameraX = 0.0;
        cameraY = 0.0;
        level = 0;
        // -400 means no popup. drawHud only draws entries above it.
        popupOffsets = new int[]{-400, -400, -400, -400};
        popupSpriteIds = new int[4];
        stateBeforeScare = new int[4];
        // Bonus kinds per level, indexed by level - 1. Levels 1 to 4 offer kinds 0 to 2 with kind
        // 2 listed twice, so it comes up half the time. Levels 5 to 16 pick kinds 0 to 4 evenly
        // through gameView.nextRandom.
        bonusChoices = new int[][]{{0, 1, 2, 2}, {0, 1, 2, 2}, {0, 1, 2, 2}, {0, 1, 2, 2}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
                {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4},
                {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4}};
        ghosts = new GlowEffect[4];
        // These ghost tables are rebuilt identically in startLevel. Any change here must be
        // repeated there and in the respawn code of updatePlayer and updateGhosts.
        ghostStartTiles = new int[][]{{19, 18}, {21, 16}, {28, 16}, {26, 18}};
        ghostHomeTiles = new int[][]{{14, 2}, {54, 2}, {0, 31}, {33, 31}};
        ghostTargets = new int[4][2];
        ghostStates = new int[4];
        houseTile = new int[]{25, 16};
        directionPriority = new int[]{3, 2, 1, 4};
        chasePriority = new int[]{2, 3, 1, 4};
        releaseTimers = new int[4];
        // Starting directions while circling in the house: ghost 0 up, ghost 1 right, ghost 2 down
        // and ghost 3 left.
        ghostDirs = new int[]{3, 4, 1, 2};
        // Each ghost starts at a different waypoint. For example, ghost 0 begins heading for
        // ghostStartTiles[1], and ghost 3 for ghostStartTiles[0].
        routeSteps = new int[][]{{1, 2, 3, 0}, {2, 3, 0, 1}, {3, 0, 1, 2}, {0, 1, 2, 3}};
        eatenPhases = new double[4];
        eatenDrift = new int[4];
        dropPhases = new double[4];
        reverseFlags = new boolean[4];
        pendingStates = new int[]{-1, -1, -1, -1};
        // Registers this screen for the pointer callbacks, which feed handleTouch and the pause
        // tap.
        gameView.setInputListener(this);
        bonusCol = 21;
        bonusRow = 20;
        // Three indicator animations: 0 with nine frames for the player's death, 1 with frames 2,
        // 1, 0 for landing, and 2 with six frames for an eaten ghost.
        int[][] indicatorFrames = {{0, 0, 0, 1, 1, 1, 2, 2, 2}, {2, 1, 0}, {0, 0, 1, 1, 2, 2}};
        int[][] indicatorImages = {{36, 133169398}, {-1, -1}, {-1, -1}};
        int[] indicatorTransforms = {0, 0, 0};
        int[][][] indicatorShifts = {{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}};
        int[][] indicatorOffsets = {{0, 0}, {0, 0}, {0, 0}};
        // Five indicators: slot 0 follows the player and slots 1 to 4 follow ghosts 0 to 3. All
        // start hidden.
        indicators = new AnimatedSprite[5];
        for (int i = 0; i < 5; i++) {
            indicators[i] = new AnimatedSprite();
            indicators[i].setData(indicatorFrames, indicatorImages, indicatorTransforms, indicatorOffsets, indicatorShifts);
            indicators[i].setFps(8);
            indicators[i].loadFrameSet(new int[]{2130707056, -1, -1});
            indicators[i].setVisible(false);
        }
        deathSprite = new AnimatedSprite();
        // A single four-frame animation at 1 fps. The sprite's upward motion comes from
        // updatePlayer, not from the frames.
        int[][] deathFrames = {{0, 1, 2, 3}};
        int[][] deathImages = {{72, 133169419}};
        int[] deathTransforms = {0};
        int[][][] deathShifts = {{{0, 0}, {0, 0}, {0, 0}, {0, 0}}};
        // Offsets are scaled before setData. With scale 0.625, (-31, -85) becomes (-19, -53).
        int[][] deathOffsets = {{-31, -85}};
        scaleTable(deathOffsets, spriteScale);
        deathSprite.setData(deathFrames, deathImages, deathTransforms, deathOffsets, deathShifts);
        deathSprite.setFps(1);
        deathSprite.loadFrameSet(new int[]{2130707424});
        playerOverlay = new AnimatedSprite();
        // Eighteen overlay animations; see the field playerOverlay for the index meaning. Entries
        // that share one array share its frames, so editing one edits all of them.
        int[][] overlayFrames = new int[18][];
        int[] stillFrame = {0};
        overlayFrames[3] = overlayFrames[2] = overlayFrames[1] = overlayFrames[0] = stillFrame;
        overlayFrames[5] = overlayFrames[6] = new int[]{0, 0, 0, 0, 0, 0};
        // Eating frames for directions 1 and 4, while 2 and 3 reuse a blank frame. Each eating
        // animation has six steps and ends on frame 0, so the overlay is back at rest when state 2
        // is reported.
        overlayFrames[4] = overlayFrames[7] = new int[]{2, 4, 5, 6, 7, 0};
        overlayFrames[8] = overlayFrames[9] = new int[]{1, 1, 1, 1, 1, 0};
        overlayFrames[10] = overlayFrames[11] = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0};
        overlayFrames[12] = overlayFrames[13] = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0};
        int[] attackFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        overlayFrames[17] = overlayFrames[16] = overlayFrames[15] = overlayFrames[14] = attackFrames;
        // Negative pairs reuse the image of an earlier animation instead of loading a new one. The
        // same convention appears in loadFrameSet below.
        int[][] overlayImages = {{28, 133169390}, {29, 133169392}, {30, 133169391}, {31, 133169393}, {-1, -1}, {-2, -2},
                {-3, -3}, {-4, -4}, {-1, -1}, {-4, -4}, {-1, -1}, {-4, -4}, {-1, -1}, {-4, -4}, {-1, -1}, {-2, -2},
                {-3, -3}, {-4, -4}};
        int[] overlayTransforms = new int[18];
        int[][] overlayOffsets = {{-27, -54}, {-15, -54}, {-60, -54}, {-28, -62}, {-27, -54}, {-15, -54}, {-60, -54}, {-28, -62},
                {-27, -54}, {-28, -62}, {-27, -54}, {-28, -62}, {-27, -54}, {-28, -62}, {-27, -54}, {-15, -54},
                {-60, -54}, {-28, -62}};
        // Shifts default to zero. The attack rows move the overlay up to 20 px before scaling, 12
        // after, matching the player's attack shifts.
        int[][][] overlayShifts = new int[18][8][2];
        int[][] attackShifts = {{0, 0}, {0, -10}, {-3, -16}, {-3, -17}, {-3, -18}, {-3, -19}, {-3, -20}, {-3, -19}, {-3, -18},
                {-4, -16}, {0, 0}};
        overlayShifts[17] = overlayShifts[16] = overlayShifts[15] = overlayShifts[14] = attackShifts;
        overlayShifts[4] = new int[][]{{-1, 3}, {-1, 4}, {-1, 5}, {-2, 7}, {-4, 9}, {0, 0}};
        overlayShifts[5] = new int[][]{{6, 3}, {4, 4}, {2, 6}, {-1, 8}, {-4, 10}, {0, 0}};
        overlayShifts[6] = new int[][]{{3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 7}, {0, 0}};
        overlayShifts[7] = new int[][]{{5, 6}, {6, 7}, {8, 9}, {18, 11}, {12, 12}, {0, 0}};
        int[][] idleShifts = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        overlayShifts[13] = overlayShifts[12] = overlayShifts[11] = overlayShifts[10] = idleShifts;
        // Scaled in place just before setData, together with the shift tables.
        scaleTable(overlayOffsets, spriteScale);
        scaleTable3D(overlayShifts, spriteScale);
        playerOverlay.setData(overlayFrames, overlayImages, overlayTransforms, overlayOffsets, overlayShifts);
        playerOverlay.setFps((int) overlayFps);
        playerOverlay.loadFrameSet(new int[]{2130706832, 2130706960, 2130706944, 2130706976, -1, -2, -3, -4, -1, -4, -1, -4, -1, -4, -1, -2,
                -3, -4});
        player = new AnimatedSprite();
        // Animations 0 to 3 are eight-frame walks, one per direction. Animations 4 to 7 are
        // eleven-frame attacks played as direction + 3 when biting a frightened ghost.
        int[][] playerLayout = new int[8][];
        playerLayout[0] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        playerLayout[1] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        playerLayout[2] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        playerLayout[3] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        playerLayout[4] = new int[]{0, 1, 2, 2, 2, 2, 2, 2, 2, 1, 0};
        playerLayout[5] = new int[]{0, 1, 2, 2, 2, 2, 2, 2, 2, 1, 0};
        playerLayout[6] = new int[]{0, 1, 2, 2, 2, 2, 2, 2, 2, 1, 0};
        playerLayout[7] = new int[]{0, 1, 2, 2, 2, 2, 2, 2, 2, 1, 0};
        int[][] playerIds = {{24, 133169386}, {25, 133169388}, {26, 133169387}, {27, 133169389}, {32, 133169394},
                {33, 133169396}, {34, 133169395}, {35, 133169397}};
        int[] playerTransforms = new int[8];
        int[][] playerOffsets = {{-27, -12}, {-28, -12}, {-28, -22}, {-19, -12}, {-37, -26}, {-38, -29}, {-41, -41}, {-28, -30}};
        int[][][] playerShifts = new int[8][8][2];
        int[][] playerAttackShifts = {{0, 0}, {0, -10}, {-3, -16}, {-3, -17}, {-3, -18}, {-3, -19}, {-3, -20}, {-3, -19}, {-3, -18},
                {-4, -16}, {0, 0}};
        playerShifts[7] = playerShifts[6] = playerShifts[5] = playerShifts[4] = playerAttackShifts;
        scaleTable(playerOffsets, spriteScale);
        scaleTable3D(playerShifts, spriteScale);
        player.setData(playerLayout, playerIds, playerTransforms, playerOffsets, playerShifts);
        player.setFps((int) overlayFps);
        player.loadFrameSet(new int[]{2130706768, 2130706800, 2130706784, 2130706816, 2130706992, 2130707024, 2130707008, 2130707040});
        // Frame 1 is the standing pose used whenever the player is still.
        player.seekTo(1);
        player.tileCol = 21;
        player.tileRow = 20;
        // Centres the camera on the start tile (21, 20) before anything is placed relative to
        // cameraY.
        updateCamera();
        int ghostColorFlag;
        // ghostColorFlag is 8 with custom faces and 24 otherwise.
        if (useCustomFaces) {
            ghostColorFlag = 8;
        } else {
            ghostColorFlag = 24;
        }
        // Filled by the setup methods when they build the saved default images.
        boolean[] ghostsCreated = {false, false, false, false};
        // Each setup loads one ghost's frames and images; the ghost array must exist before the
        // tint links below are applied.
        setupGhostZero(ghostColorFlag, ghostsCreated);
        setupGhostOne(ghostColorFlag, ghostsCreated);
        setupGhostTwo(ghostColorFlag, ghostsCreated);
        setupGhostThree(ghostColorFlag, ghostsCreated);
        // Each ghost gets four pairs of image slots and a new ColorMatrix through applyTint. The
        // frightened look is later switched on and off with setTinted.
        ColorMatrix frightMatrix = new ColorMatrix();
        int[][] ghostZeroLinks = {{14, 18}, {15, 19}, {16, 20}, {17, 21}};
        ghosts[0].applyTint(ghostZeroLinks, frightMatrix);
        int[][] ghostOneLinks = {{45, 49}, {46, 50}, {47, 51}, {48, 52}};
        ghosts[1].applyTint(ghostOneLinks, frightMatrix);
        int[][] ghostTwoLinks = {{63, 67}, {64, 68}, {65, 69}, {66, 70}};
        ghosts[2].applyTint(ghostTwoLinks, frightMatrix);
        int[][] ghostThreeLinks = {{54, 58}, {55, 59}, {56, 60}, {57, 61}};
        ghosts[3].applyTint(ghostThreeLinks, frightMatrix);
        // Ghosts start above the top of the view, staggered by routeSteps. For example, ghost 0
        // (step 1) starts 2 cells above cameraY and ghost 3 (step 0) starts 1 cell above. tileRow
        // holds the ghost index until the drop-in sets the real tile.
        for (int g = 0; g < ghosts.length; g++) {
            ghosts[g].xPos = ghostStartTiles[g][0] * cellWidth;
            ghosts[g].yPos = cameraY - (routeSteps[g][0] + 1) * cellWidth;
            ghosts[g].tileCol = ghostStartTiles[g][0];
            ghosts[g].tileRow = g;
            ghosts[g].play(ghostDirs[g] - 1, -1);
        }
        pellets = new AnimatedSprite[4];
        pelletShadows = new SpriteNode[4];
        for (int g = 0; g < 4; g++) {
            pellets[g] = new AnimatedSprite();
            int[][] frameSeq = {{0, 1}};
            int[][] pelletIds = {{43, 2130706469}};
            int[] transforms = {0};
            int[][][] shifts = {{{0, 0}, {0, 0}, {0, 0}, {0, 0}}};
            int[][] pelletOffsets = {{0, -32}};
            scaleTable(pelletOffsets, spriteScale);
            pellets[g].setData(frameSeq, pelletIds, transforms, pelletOffsets, shifts);
            pellets[g].setFps(2);
            pellets[g].loadFrameSet(new int[]{2130707414});
            // With level still 0 this selects row 0. startLevel repositions the pellets anyway.
            int row = level / 4;
            pellets[g].tileCol = pelletTiles[row][g][0];
            pellets[g].tileRow = pelletTiles[row][g][1];
            // Centre of the tile. With cellWidth 20 and cellHeight 40, tile (3, 8) gives (70,
            // 340).
            pellets[g].xPos = pellets[g].tileCol * cellWidth + (cellWidth >> 1);
            pellets[g].yPos = pellets[g].tileRow * cellHeight + (cellHeight >> 1);
            pelletShadows[g] = new SpriteNode();
            pelletShadows[g].spriteId = 44;
            pelletShadows[g].tileCol = pellets[g].tileCol;
            pelletShadows[g].tileRow = pellets[g].tileRow;
            // Initial shadow offset. update() repositions each visible pellet and its shadow every
            // frame.
            pelletShadows[g].xPos = pellets[g].xPos - 16.0;
            pelletShadows[g].yPos = pellets[g].yPos + 24.0;
        }
        // One image pair and one frame set per bonus kind, all placed on the bonus tile (21, 20).
        int[][] bonusAttrs = {{38, 133169400}, {39, 133169401}, {40, 133169402}, {41, 133169403}, {42, 133169424}};
        int[] bonusFrameSets = {2130707360, 2130707376, 2130707392, 2130707408, 2130707412};
        bonusSprites = new AnimatedSprite[5];
        for (int f = 0; f < 5; f++) {
            bonusSprites[f] = new AnimatedSprite();
            int[][] frameSeq = {{0, 1}};
            int[][] bonusIds = {{bonusAttrs[f][0], bonusAttrs[f][1]}};
            int[] transforms = {0};
            int[][][] shifts = {{{0, 0}, {0, 0}, {0, 0}, {0, 0}}};
            int[][] bonusOffsets = {{0, -16}};
            scaleTable(bonusOffsets, spriteScale);
            bonusSprites[f].setData(frameSeq, bonusIds, transforms, bonusOffsets, shifts);
            bonusSprites[f].setFps(1);
            bonusSprites[f].loadFrameSet(new int[]{bonusFrameSets[f]});
            bonusSprites[f].tileCol = 21;
            bonusSprites[f].tileRow = 20;
            bonusSprites[f].xPos = bonusSprites[f].tileCol * cellWidth + (cellWidth >> 1);
            bonusSprites[f].yPos = bonusSprites[f].tileRow * cellHeight + (cellHeight >> 1);
        }
        sparkActive = new int[16];
        sparks = new AnimatedSprite[16];
        // Spark animations: 0 is a ten-frame glow that plays back part-way, and 1 is a five-frame
        // fade that update() starts once a spark is older than 3000 ms.
        int[][] sparkLayout = {{0, 1, 2, 3, 4, 5, 6, 7, 6, 5}, {4, 3, 2, 1, 0}};
        int[][] sparkIds = {{37, 133169399}, {-1, -1}};
        int[] sparkTransforms = {0, 0};
        int[][][] sparkShifts = {{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}};
        int[][] sparkOffsets = {{-22, -32}, {-22, -32}};
        scaleTable(sparkOffsets, spriteScale);
        for (int i = 0; i < 16; i++) {
            sparks[i] = new AnimatedSprite();
            sparks[i].setData(sparkLayout, sparkIds, sparkTransforms, sparkOffsets, sparkShifts);
            sparks[i].setFps(8);
            sparks[i].markLoopPoint();
            // Sparks are left visible. Whether they are drawn or updated depends on sparkActive
            // alone.
            sparks[i].loadFrameSet(new int[]{2130707440, -1});
            sparks[i].setVisible(true);
        }
        // Loads the marker image into slot 13 before its width is read below.
        canvas.loadImageSlot(13, 133169378);
        // There is one marker node only. map.dotKinds[i][1] indexes this array, so every entry must
        // carry 0 there.
        dotMarkers = new SpriteNode[1];
        for (int i = 0; i <= 0; i++) {
            dotMarkers[0] = new SpriteNode();
            dotMarkers[0].spriteId = 13;
            // The marker region is square, using the sprite width as both width and height.
            dotMarkers[0].regionWidth = canvas.getSpriteWidth(13);
            dotMarkers[0].regionHeight = dotMarkers[0].regionWidth;
        }
        canvas.loadImageSlot(44, 133169425);
        bonusShadow = new SpriteNode();
        bonusShadow.spriteId = 44;
        bonusShadow.tileCol = 21;
        bonusShadow.tileRow = 20;
        bonusShadow.xPos = bonusSprites[0].xPos;
        bonusShadow.yPos = bonusSprites[0].yPos;
        // Image slots used by drawHud and drawSprites: 73 is the lives icon, 74 the bottom bar, 88
        // the rising bonus message, 89 to 92 the ghost score popups and 79 the game-over banner.
        canvas.loadImageSlot(73, 133169421);
        canvas.loadImageSlot(88, 133169436);
        canvas.loadImageSlot(89, 133169437);
        canvas.loadImageSlot(90, 133169438);
        canvas.loadImageSlot(91, 133169439);
        canvas.loadImageSlot(92, 133169440);
        canvas.loadImageSlot(74, 133169422);
        canvas.loadImageSlot(79, 133169427);
        dropPhase = 0.05;
        // The yawn comes after 20000 ms plus gameView.nextRandom(2) whole seconds.
        yawnDelay = gameView.nextRandom(2) * 1000 + 20000;
        // Starts the banner one sprite height above the screen, so the slide-in begins hidden.
        gameOverY = -canvas.getSpriteHeight(79);
        gameOverAngle = 0.0;
        // Stops any menu music before startLevel picks the stage track.
        scheduler.stop();
        startLevel(level + 1);
    }

    /**
     * Stops everything and starts the track for the stage's variant. For example, stage 6 gives (6
     * - 1) % 4 = 1 and track 3. trackId records it for later restarts.
     */
    private void playPhaseTrack(int stage) {
        scheduler.stop();
        switch ((stage - 1) % 4) {
            case 0:
                scheduler.playTrack(2, 0);
                trackId = 2;
                break;
            case 1:
                scheduler.playTrack(3, 0);
                trackId = 3;
                break;
            case 2:
                scheduler.playTrack(4, 0);
                trackId = 4;
                break;
            case 3:
                scheduler.playTrack(5, 0);
                trackId = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the maze for a stage. The variant (stage - 1) % 4 picks the tile image range, tileset,
     * wall data, layout and optional decoration. The map is then built from them, and the stage
     * music starts.
     */
    private void loadStage(int stage) {
        int tileCount = 0;
        int[][] tiles = null;
        int[][] dotImages = null;
        int firstTile = 0;
        int tilesetId = 0;
        int wallDataId = 0;
        int layoutId = 0;
        int variant;
        // Variant 0 uses tiles 245 to 277. Each tiles row pairs a canvas slot with the resource
        // loaded into it.
        if ((variant = (stage - 1) % 4) == 0) {
            tileCount = 33;
            firstTile = 245;
            tiles = new int[33][2];
            for (int i = 0; i < 33; i++) {
                tiles[i][0] = i + 245;
                tiles[i][1] = i + 133170449;
            }
            // Every variant uses the same single dot image in slot 13, the slot the dot marker
            // also draws from.
            dotImages = new int[][]{{13, 133169378}};
            tilesetId = 2130706563;
            wallDataId = 2130706691;
            layoutId = 2130706579;
            levelDecoration = null;
        }
        if (variant == 1) {
            tileCount = 19;
            firstTile = 95;
            tiles = new int[19][2];
            for (int i = 0; i < 19; i++) {
                tiles[i][0] = i + 95;
                tiles[i][1] = i + 133169681;
            }
            dotImages = new int[][]{{13, 133169378}};
            tilesetId = 2130706560;
            wallDataId = 2130706688;
            layoutId = 2130706576;
            // Variants 1 and 2 add an animated decoration that map.attachSprite hooks to a map
            // layer. Variants 0 and 3 clear it, so update() skips it.
            levelDecoration = new AnimatedSprite();
            int[][] frameSeq = {{0, 1}};
            int[][] frameDef = {{93, 133169441}};
            int[] transforms = {0};
            int[][][] shifts = {{{0, 0}, {0, 0}}};
            int[][] decorationOffsets = {{-11, -15}};
            scaleTable(decorationOffsets, spriteScale);
            levelDecoration.setData(frameSeq, frameDef, transforms, decorationOffsets, shifts);
            levelDecoration.setFps(8);
            levelDecoration.loadFrameSet(new int[]{2130707920});
            levelDecoration.play(0, -1);
            levelDecoration.seekTo(0);
        } else if (variant == 2) {
            tileCount = 20;
            firstTile = 145;
            tiles = new int[20][2];
            for (int i = 0; i < 20; i++) {
                tiles[i][0] = i + 145;
                tiles[i][1] = i + 133169937;
            }
            dotImages = new int[][]{{13, 133169378}};
            tilesetId = 2130706561;
            wallDataId = 2130706689;
            layoutId = 2130706577;
            levelDecoration = new AnimatedSprite();
            int[][] frameSeq = {{0, 1}};
            int[][] frameDef = {{94, 133169442}};
            int[] transforms = {0};
            int[][][] shifts = {{{0, 0}, {0, 0}}};
            int[][] decorationOffsets = {{-19, -36}};
            scaleTable(decorationOffsets, spriteScale);
            levelDecoration.setData(frameSeq, frameDef, transforms, decorationOffsets, shifts);
            levelDecoration.setFps(8);
            levelDecoration.loadFrameSet(new int[]{2130707936});
            levelDecoration.play(0, -1);
            levelDecoration.seekTo(0);
        } else if (variant == 3) {
            tileCount = 22;
            firstTile = 195;
            tiles = new int[22][2];
            for (int i = 0; i < 22; i++) {
                tiles[i][0] = i + 195;
                tiles[i][1] = i + 133170193;
            }
            dotImages = new int[][]{{13, 133169378}};
            tilesetId = 2130706562;
            wallDataId = 2130706690;
            layoutId = 2130706578;
            levelDecoration = null;
        }
        map = new TileMap();
        try {
            map.loadTileset(tilesetId);
            // Hue comes from stageHues[stage - 1], so stage must be 1 to 16.
            map.loadTiles(tiles, stageHues[stage - 1]);
            // The wall table read by wallAt. It must line up with map.tiles, one entry per tile in
            // row-major order.
            tileData = map.loadData(wallDataId);
            if (variant == 1) {
                map.attachSprite(6, levelDecoration);
            } else if (variant == 2) {
                map.attachSprite(10, levelDecoration);
            }
            // The dot tile range starts after the last stage tile; for variant 0 that is 245 + 33
            // = 278. The return value seeds dotsLeft.
            dotsLeft = map.loadLayout(layoutId, dotImages, firstTile + tileCount);
        } catch (Exception ex) {
        }
        playPhaseTrack(stage);
    }

    /**
     * Builds ghost 1: four eight-frame direction animations whose frames 2 and 6 are nudged 2 px
     * in y, then loads its images from slot 53. If an override exists for image 45, the images are
     * loaded with the plain colour flag. Otherwise they are built with extra flag bits, saved as
     * defaults and the cache is cleared. The slot is freed at the end.
     */
    private void setupGhostOne(int ghostColorFlag, boolean[] ghostsCreated) {
        this.ghosts[1] = new GlowEffect();
        int[][] frames = new int[4][8];
        for (int i = 0; i < 4; i++) {
            frames[i] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        int[][] offsets = {{-38, -86}, {-26, -94}, {-38, -92}, {-26, -90}};
        int[][] images = {{45, 133169404}, {46, 133169406}, {47, 133169405}, {48, 133169407}};
        int[] transforms = new int[4];
        int[][][] shifts = new int[4][8][2];
        for (int i = 0; i < 4; i++) {
            shifts[i][2][1] += 2;
            shifts[i][6][1] += 2;
        }
        scaleTable(offsets, ghostOffsetScale);
        scaleTable3D(shifts, ghostOffsetScale);
        this.ghosts[1].setData(frames, images, transforms, offsets, shifts);
        this.ghosts[1].setFps(ghostFps);
        this.ghosts[1].loadFrames();
        canvas.loadImageSlot(53, 133169408);
        if (GlowEffect.hasOverride(45)) {
            this.ghosts[1].loadImage(2130707072, 53, 45, ghostColorFlag);
            this.ghosts[1].loadImage(2130707200, 53, 46, ghostColorFlag);
            // The third image (index 47) is always loaded with flag 0, in both branches.
            this.ghosts[1].loadImage(2130707088, 53, 47, 0);
            this.ghosts[1].loadImage(2130707216, 53, 48, ghostColorFlag);
        } else {
            int colorFlags = ghostColorFlag;
            if (useCustomFaces) {
                // 0x10 is added for custom faces and 0x20 for this saved-default path. For
                // example, 24 | 0x20 = 56 without custom faces.
                colorFlags = ghostColorFlag | 0x10;
            }
            int modeFlags = colorFlags | 0x20;
            this.ghosts[1].loadImage(2130707072, 53, 45, modeFlags);
            this.ghosts[1].saveDefault(45);
            this.ghosts[1].loadImage(2130707200, 53, 46, modeFlags);
            this.ghosts[1].saveDefault(46);
            this.ghosts[1].loadImage(2130707216, 53, 48, modeFlags);
            this.ghosts[1].saveDefault(48);
            this.ghosts[1].loadImage(2130707088, 53, 47, 0);
            this.ghosts[1].clearCache();
            ghostsCreated[1] = true;
        }
        // The source sheet in slot 53 is only needed while loading and is freed here.
        canvas.releaseImage(53);
    }

    /**
     * Same build as setupGhostOne for ghost 0, using image slots 14 to 17 and source slot 22.
     * Image 16 is loaded with flag 0.
     */
    private void setupGhostZero(int ghostColorFlag, boolean[] ghostsCreated) {
        this.ghosts[0] = new GlowEffect();
        int[][] frames = new int[4][8];
        for (int i = 0; i < 4; i++) {
            frames[i] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        int[][] images = {{14, 133169380}, {15, 133169382}, {16, 133169381}, {17, 133169383}};
        int[] transforms = new int[4];
        int[][] offsets = {{-34, -92}, {-30, -94}, {-46, -80}, {-30, -96}};
        int[][][] shifts = new int[4][8][2];
        for (int i = 0; i < 4; i++) {
            shifts[i][2][1] += 2;
            shifts[i][6][1] += 2;
        }
        scaleTable(offsets, ghostOffsetScale);
        scaleTable3D(shifts, ghostOffsetScale);
        this.ghosts[0].setData(frames, images, transforms, offsets, shifts);
        this.ghosts[0].setFps(ghostFps);
        this.ghosts[0].loadFrames();
        canvas.loadImageSlot(22, 133169384);
        if (GlowEffect.hasOverride(14)) {
            this.ghosts[0].loadImage(2130706704, 22, 14, ghostColorFlag);
            this.ghosts[0].loadImage(2130706736, 22, 15, ghostColorFlag);
            this.ghosts[0].loadImage(2130706720, 22, 16, 0);
            this.ghosts[0].loadImage(2130706752, 22, 17, ghostColorFlag);
        } else {
            int colorFlags = ghostColorFlag;
            if (useCustomFaces) {
                colorFlags = ghostColorFlag | 0x10;
            }
            int modeFlags = colorFlags | 0x20;
            this.ghosts[0].loadImage(2130706704, 22, 14, modeFlags);
            this.ghosts[0].saveDefault(14);
            this.ghosts[0].loadImage(2130706736, 22, 15, modeFlags);
            this.ghosts[0].saveDefault(15);
            this.ghosts[0].loadImage(2130706752, 22, 17, modeFlags);
            this.ghosts[0].saveDefault(17);
            this.ghosts[0].loadImage(2130706720, 22, 16, 0);
            this.ghosts[0].clearCache();
            ghostsCreated[0] = true;
        }
        canvas.releaseImage(22);
    }

    /**
     * Same build as setupGhostOne for ghost 2, using image slots 63 to 66 and source slot 71.
     * Image 65 is loaded with flag 0.
     */
    private void setupGhostTwo(int ghostColorFlag, boolean[] ghostsCreated) {
        this.ghosts[2] = new GlowEffect();
        int[][] frames = new int[4][8];
        for (int i = 0; i < 4; i++) {
            frames[i] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        }
        int[][] offsets = {{-20, -73}, {-18, -71}, {-28, -60}, {-30, -73}};
        int[][] images = {{63, 133169414}, {64, 133169416}, {65, 133169415}, {66, 133169417}};
        int[] transforms = new int[4];
        int[][][] shifts = new int[4][8][2];
        for (int i = 0; i < 4; i++) {
            shifts[i][2][1] += 2;
            shifts[i][6][1] += 2;
        }
        scaleTable(offsets, ghostOffsetScale);
        scaleTable3D(shifts, ghostOffsetScale);
        this.ghosts[2].setData(frames, images, transforms, offsets, shifts);
        this.ghosts[2].setFps(ghostFps);
        this.ghosts[2].loadFrames();
        canvas.loadImageSlot(71, 133169418);
        if (GlowEffect.hasOverride(63)) {
            this.ghosts[2].loadImage(2130707296, 71, 63, ghostColorFlag);
            this.ghosts[2].loadImage(2130707328, 71, 64, ghostColorFlag);
            this.ghosts[2].loadImage(2130707312, 71, 65, 0);
            this.ghosts[2].loadImage(2130707344, 71, 66, ghostColorFlag);
        } else {
            int colorFlags = ghostColorFlag;
            if (useCustomFaces) {
                colorFlags = ghostColorFlag | 0x10;
            }
            int modeFlags = colorFlags | 0x20;
            this.ghosts[2].loadImage(2130707296, 71, 63, modeFlags);
            this.ghosts[2].saveDefault(63);
            this.ghosts[2].loadImage(2130707328, 71, 64, modeFlags);
            this.ghosts[2].saveDefault(64);
            this.ghosts[2].loadImage(2130707344, 71, 66, modeFlags);
            this.ghosts[2].saveDefault(66);
            this.ghosts[2].loadImage(2130707312, 71, 65, 0);
            this.ghosts[2].clearCache();
            ghostsCreated[2] = true;
        }
        canvas.releaseImage(71);
    }

    /**
     * Ghost 3 differs from the others: each direction has only three frames (0, 1, 2) and no
     * per-frame nudges. Its images use slots 54 to 57 from source slot 62, and image 56 is loaded
     * with flag 0.
     */
    private void setupGhostThree(int ghostColorFlag, boolean[] ghostsCreated) {
        this.ghosts[3] = new GlowEffect();
        int[][] frames = new int[4][3];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                frames[i][j] = j;
            }
        }
        int[] transforms = new int[4];
        int[][] offsets = {{-46, -94}, {-18, -84}, {-52, -80}, {-54, -96}};
        int[][][] shifts = new int[4][3][2];
        int[][] images = {{54, 133169409}, {55, 133169411}, {56, 133169410}, {57, 133169412}};
        scaleTable(offsets, ghostOffsetScale);
        scaleTable3D(shifts, ghostOffsetScale);
        this.ghosts[3].setData(frames, images, transforms, offsets, shifts);
        this.ghosts[3].setFps(ghostFps);
        this.ghosts[3].loadFrames();
        canvas.loadImageSlot(62, 133169413);
        if (GlowEffect.hasOverride(54)) {
            this.ghosts[3].loadImage(2130707232, 62, 54, ghostColorFlag);
            this.ghosts[3].loadImage(2130707264, 62, 55, ghostColorFlag);
            this.ghosts[3].loadImage(2130707248, 62, 56, 0);
            this.ghosts[3].loadImage(2130707280, 62, 57, ghostColorFlag);
        } else {
            int colorFlags = ghostColorFlag;
            if (useCustomFaces) {
                colorFlags = ghostColorFlag | 0x10;
            }
            int modeFlags = colorFlags | 0x20;
            this.ghosts[3].loadImage(2130707232, 62, 54, modeFlags);
            this.ghosts[3].saveDefault(54);
            this.ghosts[3].loadImage(2130707264, 62, 55, modeFlags);
            this.ghosts[3].saveDefault(55);
            this.ghosts[3].loadImage(2130707280, 62, 57, modeFlags);
            this.ghosts[3].saveDefault(57);
            this.ghosts[3].loadImage(2130707248, 62, 56, 0);
            this.ghosts[3].clearCache();
            ghostsCreated[3] = true;
        }
        canvas.releaseImage(62);
    }

    /**
     * Starts level nextLevel. It frees the previous stage's tile images, derives this level's mode
     * times, loads the stage and resets the player, ghosts, pellets and timers, then the player
     * drops in from above the view. level is only updated near the end, so code before that reads
     * the level being left.
     */
    private void startLevel(int nextLevel) {
        screenX = -1;
        screenY = -1;
        // Release the tile images of an earlier stage
        if (level > 1) {
            switch ((level - 1) % 4) {
                case 0:
                    for (int i = 0; i < 22; i++) {
                        canvas.releaseImage(i + 195);
                    }
                    break;
                case 1:
                    for (int i = 0; i < 33; i++) {
                        canvas.releaseImage(i + 245);
                    }
                    break;
                case 2:
                    for (int i = 0; i < 19; i++) {
                        canvas.releaseImage(i + 95);
                    }
                    break;
                case 3:
                    for (int i = 0; i < 20; i++) {
                        canvas.releaseImage(i + 145);
                    }
                    break;
                default:
                    break;
            }
        }
        // Level phase capped at 12. Going from level 4 to 5 uses phase 4: chaseTime = min(15000,
        // 12000 + 15000) = 15000, scareTime is lowered by 2800 ms and scatterTime is 24000 - 3000
        // = 21000.
        int phase = Math.min(level, 12);
        chaseTime = Math.min(15000, baseChaseTime + phase * 3750);
        scareTime = baseScareTime - phase * 700;
        scatterTime = 24000 - phase * 750;
        turnAssistActive = false;
        turnAssistTimer = 0;
        targetScrollX = 0.0;
        scrollX = 0.0;
        targetScrollY = 0.0;
        scrollY = 0.0;
        loadStage(nextLevel);
        player.tileCol = 21;
        player.tileRow = 20;
        updateCamera();
        // The map has to be positioned from the freshly centred camera before the player is lifted
        // above it.
        map.setPosition((int) cameraX, (int) cameraY);
        player.xPos = 21 * cellWidth;
        // The player starts one row above the view. tileRow 2 is a placeholder until the drop-in
        // in updatePlayer lands it on row 20.
        player.yPos = cameraY - cellHeight;
        playerOverlay.xPos = 21 * cellWidth;
        playerOverlay.yPos = cameraY - cellHeight;
        player.tileCol = 21;
        player.tileRow = 2;
        showReady = true;
        bonusTimer = 0;
        // Runs before level is updated below, so the speed comes from the level being left.
        resetSpeed();
        applyDirection(1);
        for (int i = 0; i < 5; i++) {
            indicators[i].visible = false;
        }
        moveFrames = 0;
        nextDirection = 0;
        direction = 0;
        lastDirection = -1;
        facing = 1;
        playerState = -1;
        attackAnim = -1;
        overlayAnim = -1;
        // Mode 1 keeps scatter and chase from starting until all four ghosts have been released.
        ghostMode = 1;
        previousGhostMode = 0;
        releasedCount = 0;
        // The fright bookkeeping is cleared so that nothing carries into the new level.
        pendingStates = new int[]{-1, -1, -1, -1};
        stateBeforeScare = new int[4];
        bonusIndex = -1;
        bonusTimer = 0;
        pelletTimer = 0;
        dropPhase = 0.05;
        trailLeft = -1;
        gameState = 0;
        sparkActive = new int[16];
        popupOffsets = new int[]{-400, -400, -400, -400};
        for (int i = 0; i < 4; i++) {
            pellets[i].visible = true;
            pelletShadows[i].visible = true;
            // Rows of pelletTiles are picked by (nextLevel - 1) % 4.
            int levelPhase = (nextLevel - 1) % 4;
            pellets[i].tileCol = pelletTiles[levelPhase][i][0];
            pellets[i].tileRow = pelletTiles[levelPhase][i][1];
            pellets[i].xPos = pellets[i].tileCol * cellWidth + (cellWidth >> 1);
            pellets[i].yPos = pellets[i].tileRow * cellHeight + (cellHeight >> 1);
            pellets[i].play(0, -1);
            pellets[i].seekTo(0);
        }
        ghostStartTiles = new int[][]{{19, 18}, {21, 16}, {28, 16}, {26, 18}};
        ghostHomeTiles = new int[][]{{14, 2}, {54, 2}, {0, 31}, {33, 31}};
        ghostTargets = new int[4][2];
        ghostStates = new int[4];
        houseTile = new int[]{25, 16};
        directionPriority = new int[]{3, 2, 1, 4};
        chasePriority = new int[]{2, 3, 1, 4};
        releaseTimers = new int[4];
        ghostDirs = new int[]{3, 4, 1, 2};
        routeSteps = new int[][]{{1, 2, 3, 0}, {2, 3, 0, 1}, {3, 0, 1, 2}, {0, 1, 2, 3}};
        eatenPhases = new double[4];
        eatenDrift = new int[4];
        dropPhases = new double[4];
        reverseFlags = new boolean[4];
        // From here on, level is the new level; updateGhostSpeed below reads it.
        level = nextLevel;
        for (int i = 0; i < ghosts.length; i++) {
            ghosts[i].xPos = ghostStartTiles[i][0] * cellWidth;
            // Same stagger as in enter(), one more cell higher: ghost 0 starts 3 cells above
            // cameraY.
            ghosts[i].yPos = cameraY - (routeSteps[i][0] + 2) * cellWidth;
            ghosts[i].tileCol = ghostStartTiles[i][0];
            ghosts[i].tileRow = i;
            ghosts[i].play(ghostDirs[i] - 1, -1);
            ghosts[i].setFps(ghostFps);
            ghosts[i].useTinted = false;
            dropPhases[i] = 0.05;
            updateGhostSpeed(i);
        }
        for (int i = 0; i < 16; i++) {
            sparkActive[i] = 0;
        }
        trailLeft = -1;
        player.play(direction, 0);
        player.seekTo(1);
        playerOverlay.play(direction, 0);
        playerOverlay.seekTo(0);
        // Resets the frame clock so the time spent loading is not counted as the first frameDelta.
        lastTime = GameView.currentTimeMillis();
    }

    /**
     * Plays walk animation direction - 1 on the player and the overlay, and restarts the overlay
     * at frame 0. For direction 0 or any value outside 1..4 nothing changes.
     */
    private void applyDirection(int direction) {
        if (direction == 1) {
            player.play(0, -1);
            playerOverlay.play(0, -1);
            playerOverlay.seekTo(0);
            return;
        }
        if (direction == 2) {
            player.play(1, -1);
            playerOverlay.play(1, -1);
            playerOverlay.seekTo(0);
            return;
        }
        if (direction == 3) {
            player.play(2, -1);
            playerOverlay.play(2, -1);
            playerOverlay.seekTo(0);
            return;
        }
        if (direction == 4) {
            player.play(3, -1);
            playerOverlay.play(3, -1);
            playerOverlay.seekTo(0);
        }
    }

    /**
     * Takes the newest pointer sample. A first tap in the corner only asks for the pause menu; any
     * other tap is treated as a swipe by handleTouch. Nothing is read while the menu is open.
     */
    public final void onPointerPress(ActionStack lastTouch) {
        if (!pauseMenuOpen) {
            PointerPoint point = lastTouch.pop();
            // A tap in the lower left corner opens the pause menu
            if (!pauseRequested && point.y > canvas.scaleY(680) && point.x < canvas.scaleX(200)) {
                pauseRequested = true;
                return;
            }
            handleTouch(point);
        }
    }

    /**
     * Dragging keeps steering: each move sample is judged against the player's current screen
     * position.
     */
    public final void onPointerMove(ActionStack lastTouch) {
        if (!pauseMenuOpen) {
            handleTouch(lastTouch.pop());
        }
    }

    /**
     * Drains the release sample so it is not handled later.
     */
    public final void onPointerRelease(ActionStack lastTouch) {
        lastTouch.pop();
    }

    // Turns a swipe away from the player's screen position into a direction
    private void handleTouch(PointerPoint point) {
        // The squared distance from the player is scaled by the canvas ratio and must exceed 1000;
        // at a 1:1 ratio that is about 32 px. The angle from GameView.atan2Degrees then picks a
        // direction in 90-degree sectors: 45 to 135 is up (3), 135 to 225 left (2), 225 to 315
        // down (1), and anything else right (4).
        if (screenX > 0) {
            int dx = point.x - screenX;
            int dy = point.y - screenY;
            int dist = dx * dx + dy * dy;
            if (dist * canvas.ratioDenominator / canvas.ratioNumerator > 1000) {
                double angle;
                if ((angle = GameView.atan2Degrees(dx, dy)) >= 45.0 && angle < 135.0) {
                    nextDirection = 3;
                    return;
                }
                if (angle >= 135.0 && angle < 225.0) {
                    nextDirection = 2;
                    return;
                }
                if (angle >= 225.0 && angle < 315.0) {
                    nextDirection = 1;
                    return;
                }
                nextDirection = 4;
            }
        }
    }

    /**
     * Tile id at (col, row) in map.tiles. The column is wrapped by one map width, so col may be
     * from -columns to 2 * columns - 1. row is not wrapped and must be in range.
     */
    private int tileAt(int col, int row) {
        return map.tiles[row * map.columns + (col < 0 ? col + map.columns : col >= map.columns ? col - map.columns : col)];
    }

    /**
     * Pixel distance from the sprite to the top-left of tile (tx, ty). Both x values are brought
     * into the same wrap window (below -11 cells gains a map width, above the width plus 6 cells
     * loses one), and negative y gains a map height. For example, with 20 by 40 cells, tile (21,
     * 20) is (420, 800), and a sprite at (430, 800) gives 10.
     */
    private int distanceBetween(AnimatedSprite sprite, int tx, int ty) {
        int x = tx * map.cellWidth;
        int y = ty * map.cellHeight;
        int cx;
        int wrappedCx = (cx = x < -11 * map.cellWidth ? x + map.pixelWidth : x) > map.pixelWidth + 6 * map.cellWidth ? cx - map.pixelWidth : cx;
        int wrappedCy = y < 0 ? y + map.pixelHeight : y;
        int sx = (int) sprite.xPos;
        int sy = (int) sprite.yPos;
        int px;
        int wrappedPx = (px = sx < -11 * map.cellWidth ? sx + map.pixelWidth : sx) > map.pixelWidth + 6 * map.cellWidth ? px - map.pixelWidth : px;
        int wrappedPy = sy < 0 ? sy + map.pixelHeight : sy;
        int dx = wrappedPx - wrappedCx;
        int dy = wrappedPy - wrappedCy;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Wraps a column by one map width so it can be compared with stored pellet columns. For
     * example, with 56 columns, -1 gives 55.
     */
    private int wrapTileX(int col) {
        if (col < 0) {
            return col + map.columns;
        }
        if (col >= map.columns) {
            return col - map.columns;
        }
        return col;
    }

    /**
     * Writes tile id tid at (col, row) after wrapping the column by one width. row must be in
     * range.
     */
    private void setTile(int col, int row, short tid) {
        int wrapped = col < 0 ? col + map.columns : col >= map.columns ? col - map.columns : col;
        map.tiles[row * map.columns + (wrapped < 0 ? wrapped + map.columns : wrapped >= map.columns ? wrapped - map.columns : wrapped)] = tid;
    }

    /**
     * Wall flag at (col, row), wrapping both axes by one map size. For example, row -1 reads the
     * last row, so lookups at the maze edge stay inside tileData.
     */
    private byte wallAt(int col, int row) {
        int wrappedRow = row < 0 ? row + map.rows : row >= map.rows ? row - map.rows : row;
        int wrappedCol = col < 0 ? col + map.columns : col >= map.columns ? col - map.columns : col;
        return tileData[wrappedRow * map.columns + wrappedCol];
    }

    /**
     * Back to normal speed for the current level: (2.5 + min(level, 8) * 2.5 / 8) * 1.0. For
     * example, level 4 gives 3.75 px per frame. It also resets the player and overlay to 32 fps.
     */
    private void resetSpeed() {
        speedScale = 1.0;
        runSpeed = (playerBaseSpeed + Math.min(level, 8) * playerBaseSpeed / 8.0) * speedScale;
        playerSpeed = runSpeed;
        player.setFps((int) (overlayFps * speedScale));
        playerOverlay.setFps((int) (overlayFps * speedScale));
    }

    /**
     * Speed bonus: 2.5 * 2 * 1.25 = 6.25 px per frame regardless of level, with both sprites at 40
     * fps. update() reverts it through resetSpeed after 10000 ms.
     */
    private void boostSpeed() {
        speedScale = 1.25;
        runSpeed = playerBaseSpeed * 2.0 * speedScale;
        playerSpeed = runSpeed;
        player.setFps((int) (overlayFps * speedScale));
        playerOverlay.setFps((int) (overlayFps * 1.25));
    }

    /**
     * Puts the player's tile at the centre of the view. For example, tile column 21 with 20 px
     * cells and a logical width of 480 gives cameraX = 420 - 240 = 180.
     */
    private void updateCamera() {
        cameraX = player.tileCol * cellWidth - (canvas.logicalWidth >> 1);
        cameraY = player.tileRow * cellHeight - (canvas.logicalHeight >> 1);
    }

    /**
     * Stores the level speed for this ghost, the same value ghostSpeedFor returns. For example,
     * ghost 2 at level 8 gets 1.5 + 8 * 1.5 / 8 = 3.0.
     */
    private void updateGhostSpeed(int ghost) {
        ghostSpeeds[ghost] = ghostBaseSpeeds[ghost] + Math.min(level, 8) * ghostBaseSpeeds[ghost] / 8.0;
    }

    /**
     * Level speed without storing it. Fright halves it: ghost 2 at level 8 gets 3.0 / 2 = 1.5.
     */
    private double ghostSpeedFor(int ghost) {
        return ghostBaseSpeeds[ghost] + Math.min(level, 8) * ghostBaseSpeeds[ghost] / 8.0;
    }

    /**
     * Points the scroll lead 30 px along the current direction (down-left moves along y, left and
     * right along x) and restarts the easing at 3.125 px per frame. Direction 0 keeps the old
     * target.
     */
    private void updateScrollTarget() {
        switch (direction) {
            case 1:
                targetScrollX = 0.0;
                targetScrollY = moveStepY;
                break;
            case 2:
                targetScrollX = -moveStepX;
                targetScrollY = 0.0;
                break;
            case 3:
                targetScrollX = 0.0;
                targetScrollY = -moveStepY;
                break;
            case 4:
                targetScrollX = moveStepX;
                targetScrollY = 0.0;
                break;
            default:
                break;
        }
        scrollStep = 5.0 * spriteScale;
    }

    /**
     * The cooldown is armed only while supportsMixing is set. It blocks playSound and the death
     * tunes until it runs out.
     */
    private void setCooldown(long cooldown) {
        if (scheduler.supportsMixing) {
            this.cooldownTimer = cooldown;
        }
    }

    /**
     * Lets a tap anywhere end the game-over wait.
     */
    private void endGame() {
        registerTap();
    }

    private long getFrameDelta() {
        return frameDelta;
    }

    /**
     * Runs on each tile crossing. It first takes a queued turn if that side is open and no attack
     * is playing, snapping the player and overlay to the tile. Then, if the way ahead is walled,
     * it stops the player on the tile. walls[d - 1] is the neighbour in direction d, so
     * nextDirection must be 1 to 4 whenever direction is non-zero.
     */
    private void checkTurn() {
        if (direction == 0) {
            return;
        }
        byte[] walls = new byte[4];
        walls[0] = wallAt(player.tileCol - 1, player.tileRow + 1);
        walls[1] = wallAt(player.tileCol - 1, player.tileRow);
        walls[2] = wallAt(player.tileCol + 1, player.tileRow - 1);
        walls[3] = wallAt(player.tileCol + 1, player.tileRow);
        if (nextDirection != direction && attackAnim < 0 && walls[nextDirection - 1] != 1) {
            direction = nextDirection;
            updateScrollTarget();
            facing = direction;
            overlayAnim = -1;
            applyDirection(direction);
            // Snapping to the exact tile position keeps the new axis of motion aligned with the
            // grid.
            playerOverlay.xPos = player.xPos = player.tileCol * map.cellWidth;
            playerOverlay.yPos = player.yPos = player.tileRow * map.cellHeight;
            updateCamera();
        }
        // Blocked ahead: both directions are cleared, so a new input is needed before the player
        // moves again.
        if (walls[direction - 1] == 1) {
            direction = 0;
            nextDirection = 0;
            playerOverlay.xPos = player.xPos = player.tileCol * map.cellWidth;
            playerOverlay.yPos = player.yPos = player.tileRow * map.cellHeight;
            updateCamera();
        }
    }

    /**
     * Per-frame player logic, with early returns for the end-of-game wait, the level-cleared wait,
     * the death rise and the drop-in. Otherwise it reads input, moves the player and camera,
     * handles tile crossings (wrap, pellets, dots, turns, bonuses), starts eat and bite
     * animations, eats frightened ghosts, runs the idle and yawn poses and checks for a cleared
     * level.
     */
    private void updatePlayer() {
        if (gameState == 5) {
            if (stateTimer > 10000 || gameView.action3Held) {
                gameState = 10;
                lastScore = score;
                lastLevel = level;
                // Scores below HighScoreScreen.recordScores[5] go to screen 3 with track 1; others go to
                // screen 8.
                if (lastScore < HighScoreScreen.recordScores[5]) {
                    scheduler.stopMusic();
                    scheduler.playTrack(1, 0);
                    resetTimer(3);
                    return;
                }
                resetTimer(8);
            }
            return;
        }
        if (gameState == 4) {
            if (stateTimer > 4000 || gameView.action3Held) {
                // After 4000 ms or a press, levels below 16 go to state 3, and update() starts the
                // next level once frameTimer has run its steps.
                if (level < 16) {
                    gameState = 3;
                    frameTimer.start();
                    return;
                }
                gameState = 6;
                lastScore = score;
                lastLevel = level;
                resetTimer(9);
            }
            return;
        }
        if (playerState == 2) {
            // The death sprite rises each frame. When it is two rows above the view, the life
            // ends: game over if no lives remain, otherwise a full reset of the player and ghosts
            // below.
            deathSprite.yPos -= canvas.scaleLength(riseSpeed);
            if (deathSprite.yPos + (cellHeight << 1) < cameraY) {
                if (lives <= 0) {
                    gameState = 5;
                    endGame();
                    return;
                }
                player.seekTo(1);
                bonusTimer = 0;
                pelletTimer = 0;
                player.xPos = 21 * map.cellWidth;
                player.yPos = 20 * map.cellHeight;
                playerOverlay.xPos = 21 * map.cellWidth;
                playerOverlay.yPos = 20 * map.cellHeight;
                player.tileCol = 21;
                player.tileRow = 20;
                targetScrollX = 0.0;
                scrollX = 0.0;
                targetScrollY = 0.0;
                scrollY = 0.0;
                turnAssistActive = false;
                turnAssistTimer = 0;
                dropPhase = 0.05;
                updateCamera();
                map.setPosition((int) cameraX, (int) cameraY);
                // As in startLevel, the player is lifted to the top of the view with tileRow 2 as
                // a placeholder, and the drop-in lands it on (21, 20).
                player.yPos = cameraY;
                playerOverlay.yPos = cameraY;
                player.tileRow = 2;
                resetSpeed();
                int[] startDirs = {3, 4, 1, 2};
                ghostDirs = new int[]{3, 4, 1, 2};
                routeSteps = new int[][]{{1, 2, 3, 0}, {2, 3, 0, 1}, {3, 0, 1, 2}, {0, 1, 2, 3}};
                playPhaseTrack(level);
                ghostMode = 1;
                playerState = -1;
                bonusIndex = -1;
                releasedCount = 0;
                direction = 0;
                nextDirection = 0;
                lastDirection = -1;
                facing = 1;
                applyDirection(1);
                for (int i = 0; i < 16; i++) {
                    sparkActive[i] = 0;
                }
                trailLeft = -1;
                for (int i = 0; i < ghosts.length; i++) {
                    ghosts[i].xPos = ghostStartTiles[i][0] * map.cellWidth;
                    ghosts[i].yPos = cameraY - (routeSteps[i][0] + 1) * map.cellWidth;
                    ghosts[i].tileCol = ghostStartTiles[i][0];
                    ghosts[i].tileRow = i;
                    ghosts[i].play(startDirs[i] - 1, -1);
                    ghostDirs[i] = startDirs[i];
                    ghostStates[i] = 0;
                    updateGhostSpeed(i);
                    ghosts[i].setFps(ghostFps);
                    reverseFlags[i] = false;
                    pendingStates[i] = -1;
                    releaseTimers[i] = 0;
                    dropPhases[i] = 0.05;
                    ghosts[i].setTinted(false);
                    attackAnim = -1;
                    // Runs once per ghost but only needs to run once. It restores the standing
                    // pose chosen just above.
                    applyDirection(direction);
                    indicators[i + 1].setVisible(false);
                }
                indicators[0].visible = false;
            }
            return;
        }
        if (playerState == -1) {
            // Player drops into the maze at the start of a life
            dropPhase += 0.005;
            // The fall per frame grows with dropPhase (plus 0.05, capped at 1.57) and is scaled by
            // 100 * 0.625 * 1.25 = 78.125.
            double fall = GameView.sine(Math.min(1.57F, dropPhase + 0.05F)) * 100.0 * spriteScale * speedFactor;
            playerOverlay.yPos += fall;
            player.yPos += fall;
            // Landing snaps the player to tile (21, 20) and makes it alive (state 1).
            if (player.yPos > 20 * map.cellHeight) {
                player.xPos = 21 * map.cellWidth;
                player.yPos = 20 * map.cellHeight;
                playerOverlay.xPos = 21 * map.cellWidth;
                playerOverlay.yPos = 20 * map.cellHeight;
                player.tileCol = 21;
                player.tileRow = 20;
                playerState = 1;
            }
            // The landing effect starts once the player passes row 17 and plays one time.
            if (player.yPos > 17 * map.cellHeight && !indicators[0].visible) {
                indicators[0].setVisible(true);
                indicators[0].play(1, 0);
                indicators[0].seekTo(0);
            }
            return;
        }
        bonusTimer = (int) (bonusTimer + getFrameDelta());
        pelletTimer = (int) (pelletTimer + getFrameDelta());
        // Keys are read as directions: each group of two actions maps to down (1), up (3), right
        // (4) or left (2). History values 1 and 3 both count. A later group in this order
        // overrides an earlier one.
        if (gameView.action4History == 3 || gameView.action12History == 3 || gameView.action4History == 1 || gameView.action12History == 1) {
            nextDirection = 1;
        }
        if (gameView.action5History == 3 || gameView.action14History == 3 || gameView.action5History == 1 || gameView.action14History == 1) {
            nextDirection = 3;
        }
        if (gameView.action6History == 3 || gameView.action15History == 3 || gameView.action6History == 1 || gameView.action15History == 1) {
            nextDirection = 4;
        }
        if (gameView.action7History == 3 || gameView.action17History == 3 || gameView.action7History == 1 || gameView.action17History == 1) {
            nextDirection = 2;
        }
        // nextX and nextY start as the position before the move. Only left and up set them one
        // step past the new position, so the tile-change test below compares old against new for
        // down and right, and new against one step ahead for left and up.
        double nextX = player.xPos;
        double nextY = player.yPos;
        // Direction 1 moves one unit left and two down, matching a tile step of column - 1 and row
        // + 1. The camera moves by the same amounts so the player stays centred.
        if (direction == 1) {
            cameraX -= playerSpeed;
            cameraY += 2.0 * playerSpeed;
            player.xPos -= playerSpeed;
            player.yPos += 2.0 * playerSpeed;
        } else if (direction == 2) {
            cameraX -= 2.0 * playerSpeed;
            player.xPos -= 2.0 * playerSpeed;
            nextX = player.xPos - 2.0 * playerSpeed;
        } else if (direction == 3) {
            cameraX += playerSpeed;
            cameraY -= 2.0 * playerSpeed;
            player.xPos += playerSpeed;
            player.yPos -= 2.0 * playerSpeed;
            nextX = player.xPos + playerSpeed;
            nextY = player.yPos - 2.0 * playerSpeed;
        } else if (direction == 4) {
            cameraX += 2.0 * playerSpeed;
            player.xPos += 2.0 * playerSpeed;
        }
        if (turnAssistActive) {
            // Searching: look at the tile one step ahead. It counts as a junction when at least
            // two sides are open, at least one of down and up is open, and at least one of left
            // and right is open.
            if (turnAssistState == -1) {
                byte[] walls = new byte[4];
                int stepCol = 0;
                int stepRow = 0;
                switch (direction) {
                    case 1:
                        stepCol = -1;
                        stepRow = 1;
                        break;
                    case 2:
                        stepCol = -1;
                        stepRow = 0;
                        break;
                    case 3:
                        stepCol = 1;
                        stepRow = -1;
                        break;
                    case 4:
                        stepCol = 1;
                        stepRow = 0;
                        break;
                    default:
                        break;
                }
                walls[0] = wallAt(player.tileCol - 1 + stepCol, player.tileRow + 1 + stepRow);
                walls[1] = wallAt(player.tileCol - 1 + stepCol, player.tileRow + stepRow);
                walls[2] = wallAt(player.tileCol + 1 + stepCol, player.tileRow - 1 + stepRow);
                walls[3] = wallAt(player.tileCol + 1 + stepCol, player.tileRow + stepRow);
                if (4 - (walls[0] + walls[1] + walls[2] + walls[3]) >= 2 && 2 - walls[0] - walls[2] > 0 && 2 - walls[1] - walls[3] > 0) {
                    turnCol = player.tileCol + stepCol;
                    turnRow = player.tileRow + stepRow;
                    turnAssistState = 1;
                }
            }
            if (turnAssistState != -1) {
                // The player is slowed to three quarters of runSpeed within one cell of the locked
                // junction. For example, runSpeed 2.5 gives 1.875, and the overlay runs at 32 *
                // 1.875 / 2 * 1.0 = 30 fps. Once more than a cell away, the normal speed and fps
                // come back and the search restarts.
                if (distanceBetween(player, turnCol, turnRow) > cellWidth) {
                    turnAssistState = -1;
                    playerSpeed = runSpeed;
                    playerOverlay.setFps((int) (overlayFps * speedScale));
                } else {
                    playerSpeed = runSpeed * 3.0 / 4.0;
                    double fps = overlayFps * playerSpeed / 2.0 * speedScale;
                    playerOverlay.setFps((int) fps);
                }
            }
            turnAssistTimer = (int) (turnAssistTimer + getFrameDelta());
            if (turnAssistTimer > 5000) {
                turnAssistActive = false;
                turnAssistTimer = 0;
            }
        }
        playerOverlay.xPos = player.xPos;
        playerOverlay.yPos = player.yPos;
        // The camera wraps by one map width, using the same window as the player: below 0 or
        // beyond the width plus 6 cells.
        if (cameraX < 0.0) {
            cameraX += map.pixelWidth;
        } else if (cameraX > map.pixelWidth + 6 * map.cellWidth) {
            cameraX -= map.pixelWidth;
        }
        // Positions are wrapped into the map before dividing into tiles, so negative x near the
        // left tunnel still gives a valid column.
        double wrappedNextX = nextX < 0.0 ? (int) nextX + map.pixelWidth : (int) nextX;
        double wrappedNextY = nextY < 0.0 ? (int) nextY + map.pixelHeight : (int) nextY;
        int wrappedX = player.xPos < 0.0 ? (int) player.xPos + map.pixelWidth : (int) player.xPos;
        int wrappedY = player.yPos < 0.0 ? (int) player.yPos + map.pixelHeight : (int) player.yPos;
        int nextCol = (int) wrappedNextX / map.cellWidth;
        int col = wrappedX / map.cellWidth;
        int nextRow = (int) wrappedNextY / map.cellHeight;
        int row = wrappedY / map.cellHeight;
        moveFrames++;
        // Same tile as before, with no crossing this frame. Here only a direct reversal (after
        // more than 2 frames in the tile) or a start from standing into an open side may change
        // direction. A start in the direction of the last stop is refused.
        if ((direction != 1 && direction != 3 || nextRow == row) && (direction != 2 && direction != 4 || nextCol == col)) {
            byte[] walls = new byte[4];
            walls[0] = wallAt(player.tileCol - 1, player.tileRow + 1);
            walls[1] = wallAt(player.tileCol - 1, player.tileRow);
            walls[2] = wallAt(player.tileCol + 1, player.tileRow - 1);
            walls[3] = wallAt(player.tileCol + 1, player.tileRow);
            if (direction == 1 && nextDirection == 3 && moveFrames > 2 || direction == 3 && nextDirection == 1 && moveFrames > 2
                    || direction == 2 && nextDirection == 4 && moveFrames > 2
                    || direction == 4 && nextDirection == 2 && moveFrames > 2
                    || direction == 0 && nextDirection != 0 && lastDirection != nextDirection && walls[nextDirection - 1] == 0) {
                int pixelX = player.xPos < 0.0 ? (int) player.xPos + map.pixelWidth : (int) player.xPos;
                // For left and right the column is rebuilt from the pixel x, taking the column one
                // further when reversing from right. Diagonal reversals step the tile instead,
                // because the player has already moved part-way into the next one.
                int tileCol = pixelX % map.pixelWidth / map.cellWidth;
                if (direction == 2) {
                    player.tileCol = tileCol;
                }
                if (direction == 4) {
                    player.tileCol = tileCol + 1;
                }
                if (direction == 1) {
                    player.tileCol = player.tileCol - 1;
                    player.tileRow = player.tileRow + 1;
                }
                if (direction == 3) {
                    player.tileCol = player.tileCol + 1;
                    player.tileRow = player.tileRow - 1;
                }
                direction = nextDirection;
                updateScrollTarget();
                facing = direction;
                turnAssistState = -1;
                overlayAnim = -1;
                applyDirection(direction);
            }
        } else {
            // A tile was crossed: lastDirection remembers the move, moveFrames restarts and the
            // tile coordinates step with the direction.
            if (direction != 0) {
                lastDirection = direction;
            }
            moveFrames = 0;
            if (direction == 1) {
                player.tileCol--;
                player.tileRow++;
            } else if (direction == 2) {
                player.tileCol--;
            } else if (direction == 3) {
                player.tileCol++;
                player.tileRow--;
            } else if (direction == 4) {
                player.tileCol++;
            }
            // Tunnel wrap: past 11 cells off the left edge, or 6 cells beyond the right edge, the
            // player jumps one map width. tileCol jumps by the column count so tile and pixel stay
            // paired.
            if (player.xPos < -11 * map.cellWidth) {
                player.tileCol += map.columns;
                player.xPos = player.xPos + map.pixelWidth;
            } else if (player.xPos > map.pixelWidth + 6 * map.cellWidth) {
                player.tileCol -= map.columns;
                player.xPos = player.xPos - map.pixelWidth;
            }
            // Pellet row from level / 4, capped at 3. All rows hold the same tiles, so this
            // matches the row picked in startLevel.
            int stage = Math.min(3, level / 4);
            for (int i = 0; i < pelletTiles.length; i++) {
                // Pellets are matched on the wrapped column, since tileCol may run past the
                // map edge.
                if (pellets[i].visible && pelletTiles[stage][i][0] == wrapTileX(player.tileCol) && pelletTiles[stage][i][1] == player.tileRow) {
                    pellets[i].visible = false;
                    pelletShadows[i].visible = false;
                    messageIndex = 5;
                    messageTimer = 0;
                    // If a pellet is eaten during fright, previousGhostMode is not overwritten, so
                    // the mode fright interrupted is still the one restored.
                    if (ghostMode != 5) {
                        previousGhostMode = ghostMode;
                    }
                    ghostMode = 5;
                    eatenCount = 0;
                    boolean scared = false;
                    for (int g = 0; g < ghosts.length; g++) {
                        popupOffsets[g] = -400;
                        // Ghosts in the house or leaving it are flagged to turn frightened on
                        // exit. Those already out turn now, reverse, drop to half speed and
                        // animate at 14 fps. Only an immediate fright switches the music to track
                        // 6.
                        if (ghostStates[g] != 4 && ghostStates[g] != 3 && ghostStates[g] != 5) {
                            pendingStates[g] = 5;
                            ghosts[g].setTinted(true);
                        } else {
                            stateBeforeScare[g] = ghostStates[g];
                            ghostStates[g] = 5;
                            ghosts[g].setTinted(true);
                            reverseFlags[g] = true;
                            ghostSpeeds[g] = ghostSpeedFor(g) / 2.0;
                            ghosts[g].setFps(scaredGhostFps);
                            scared = true;
                        }
                    }
                    if (scared) {
                        scheduler.stopMusic();
                        scheduler.playTrack(6, 0);
                    }
                    // Fright has its own clock. The interrupted mode's elapsed time is restored
                    // when fright ends.
                    savedModeTimer = modeTimer;
                    modeTimer = 0;
                    addScore(100);
                }
            }
            // An entry of map.dotKinds is matched on its [2] tile. Eating writes its [0] tile back,
            // takes one off dotsLeft and scores 10. Horizontal moves test the tile one step ahead;
            // diagonal moves test the current tile.
            for (int i = 0; i < map.dotKinds.length; i++) {
                if (direction != 4 && direction != 2 && tileAt(player.tileCol, player.tileRow) == map.dotKinds[i][2]
                        || direction == 2 && tileAt(player.tileCol - 1, player.tileRow) == map.dotKinds[i][2]
                        || direction == 4 && tileAt(player.tileCol + 1, player.tileRow) == map.dotKinds[i][2]) {
                    if (direction == 4) {
                        setTile(player.tileCol + 1, player.tileRow, map.dotKinds[i][0]);
                    } else if (direction == 2) {
                        setTile(player.tileCol - 1, player.tileRow, map.dotKinds[i][0]);
                    } else {
                        setTile(player.tileCol, player.tileRow, map.dotKinds[i][0]);
                    }
                    dotsLeft--;
                    playerOverlay.setFps((int) (overlayFps * speedScale));
                    overlayAnim = -1;
                    addScore(10);
                }
            }
            // Turns and wall stops are only decided on tile crossings, so the player keeps moving
            // to the middle of a tile before turning or stopping.
            checkTurn();
            if (direction == 0) {
                // Standing: show the last walking direction at its standing frame 1.
                player.play(lastDirection - 1, -1);
                playerOverlay.play(lastDirection - 1, -1);
                player.seekTo(1);
                playerOverlay.seekTo(0);
            }
            // A bonus appears 15000 ms after the last one was taken or expired. A shown bonus
            // expires after 20000 ms, since Math.max gives 20000 for any level of 0 or more.
            if (bonusIndex == -1 && bonusTimer > 15000 || bonusIndex >= 0 && bonusTimer > Math.max(20000, 20000 - 2000 * level)) {
                if (bonusIndex == -1) {
                    bonusTimer = 0;
                    // The kind is drawn from this level's row of bonusChoices, so level must be 1
                    // to 16 here.
                    int choice = gameView.nextRandom(bonusChoices[level - 1].length);
                    bonusIndex = bonusChoices[level - 1][choice];
                    bonusSprites[bonusIndex].play(0, -1);
                    bonusSprites[bonusIndex].seekTo(0);
                } else {
                    bonusIndex = -1;
                    bonusTimer = 0;
                }
            }
            // Taken only by crossing into the bonus tile (21, 20), and only while one is shown.
            if (bonusIndex >= 0 && player.tileCol == bonusCol && player.tileRow == bonusRow) {
                // Kinds 2 and 3 play their own sounds in the switch below, and the rest play sound
                // 10 here.
                if (bonusIndex != 2 && bonusIndex != 3) {
                    playSound(10);
                }
                messageIndex = bonusIndex;
                messageTimer = 0;
                switch (bonusIndex) {
                    case 0:
                        addScore(1000);
                        break;
                    case 1:
                        // Trail bonus: 16 sparks laid behind the player for up to 10000 ms, and a
                        // ghost stepping on a live spark reverses.
                        trailLeft = 16;
                        trailTimer = 0;
                        break;
                    case 2:
                        boostSpeed();
                        addScore(500);
                        speedBoost = 1;
                        speedBoostTimer = 0;
                        playSound(10);
                        break;
                    case 3:
                        playSound(9);
                        addScore(2000);
                        // This bonus reverses every ghost that is out in the maze (scatter, chase
                        // or fright).
                        for (int i = 0; i < ghosts.length; i++) {
                            if (ghostStates[i] == 4 || ghostStates[i] == 3 || ghostStates[i] == 5) {
                                reverseFlags[i] = true;
                            }
                        }
                        break;
                    case 4:
                        // Turn assist for 5000 ms, slowing the player near each junction ahead.
                        turnAssistActive = true;
                        turnAssistTimer = 0;
                        break;
                    default:
                        break;
                }
                // The bonus reaction pose only exists for facing down or right.
                if (facing == 1 || facing == 4) {
                    playerOverlay.play(facing == 1 ? 12 : 13, 0);
                    playerOverlay.seekTo(0);
                    overlayAnim = facing == 1 ? 12 : 13;
                }
                bonusTimer = 0;
                bonusIndex = -1;
            }
        }
        // Look-ahead reach in tiles: ceil(1.5) = 2 to the right, ceil(1.125) = 2 to the left and
        // floor(1.0) = 1 diagonally.
        double rightStep = Math.ceil(1.5);
        double leftStep = Math.ceil(1.125);
        double diagonalStep = Math.floor(1.0);
        int rightCells = (int) rightStep;
        int leftCells = (int) leftStep;
        int diagonalCells = (int) diagonalStep;
        // Start the eating animation when a dot lies just ahead
        for (int i = 0; i < map.dotKinds.length; i++) {
            // The eat animation starts as the player approaches a dot, not when it is eaten. It
            // needs no other eat animation running (overlayAnim outside 4..7) and no bite in
            // progress. Diagonal and left moves also need the player within that many cells of the
            // dot, and right moves only check the tile two ahead.
            if (direction == 1 && (overlayAnim < 0 || overlayAnim > 7) && (attackAnim < 4 || attackAnim >= 8)
                    && tileAt(player.tileCol - diagonalCells, player.tileRow + diagonalCells) == map.dotKinds[i][2]
                    && distanceBetween(player, player.tileCol - diagonalCells, player.tileRow + diagonalCells) < map.cellWidth * diagonalStep) {
                overlayAnim = 4;
                playerOverlay.play(4, 0);
                playerOverlay.seekTo(0);
            }
            if (direction == 2 && (overlayAnim < 0 || overlayAnim > 7) && (attackAnim < 4 || attackAnim >= 8)
                    && tileAt(player.tileCol - leftCells, player.tileRow) == map.dotKinds[i][2]
                    && distanceBetween(player, player.tileCol - leftCells, player.tileRow) < map.cellWidth * leftCells) {
                overlayAnim = 5;
                playerOverlay.play(5, 0);
                playerOverlay.seekTo(0);
            }
            if (direction == 3 && (overlayAnim < 0 || overlayAnim > 7) && (attackAnim < 4 || attackAnim >= 8)
                    && tileAt(player.tileCol + diagonalCells, player.tileRow - diagonalCells) == map.dotKinds[i][2]
                    && distanceBetween(player, player.tileCol + diagonalCells, player.tileRow - diagonalCells) < map.cellWidth * diagonalStep) {
                overlayAnim = 6;
                playerOverlay.play(6, 0);
                playerOverlay.seekTo(0);
            }
            if (direction == 4 && (overlayAnim < 0 || overlayAnim > 7) && (attackAnim < 4 || attackAnim >= 8)
                    && tileAt(player.tileCol + rightCells, player.tileRow) == map.dotKinds[i][2]) {
                overlayAnim = 7;
                playerOverlay.play(7, 0);
                playerOverlay.seekTo(0);
            }
        }
        boolean soundPlayed = false;
        for (int i = 0; i < ghosts.length; i++) {
            // Only frightened ghosts (state 5) can be bitten. First a bite animation starts when
            // the ghost is close; then, while the bite plays, the ghost is eaten if it is closer
            // still.
            if (ghostStates[i] == 5) {
                if (attackAnim < 0) {
                    int dx = screenXOf(player, cameraX) - screenXOf(ghosts[i], cameraX);
                    int dy = (int) (player.yPos - ghosts[i].yPos);
                    int distance = (int) Math.floor(Math.sqrt(dx * dx + dy * dy));
                    // Start radius: 30 px (48 * 0.625) when moving the same way as the ghost or
                    // standing, and 40 px when moving differently.
                    if ((direction == ghostDirs[i] || direction == 0) && distance < 48.0 * spriteScale
                            || direction != ghostDirs[i] && distance < 64.0 * spriteScale) {
                        int attackDir = direction == 0 ? lastDirection : direction;
                        // Player animation 4 to 7 and overlay animation 14 to 17 are the bites for
                        // directions 1 to 4.
                        player.play(attackDir + 3, 0);
                        player.seekTo(0);
                        playerOverlay.play(attackDir + 13, 0);
                        playerOverlay.seekTo(0);
                        attackAnim = attackDir + 3;
                    }
                } else if (attackAnim >= 4 && attackAnim < 8) {
                    int dx = screenXOf(player, (int) (cameraX + scrollX)) - screenXOf(ghosts[i], (int) (cameraX + scrollX));
                    int dy = (int) (player.yPos - ghosts[i].yPos);
                    int distance = (int) Math.floor(Math.sqrt(dx * dx + dy * dy));
                    // Eat radius: 32 px when moving the same way as the ghost and 48 px otherwise,
                    // measured from screen x through screenXOf and pixel y.
                    if (direction == ghostDirs[i] && distance < 32 || direction != ghostDirs[i] && distance < 48) {
                        ghostStates[i] = 6;
                        eatenPhases[i] = 0.0;
                        // A random sideways drift from -20 to 19 steers the eaten ghost's rise in
                        // updateGhosts.
                        eatenDrift[i] = gameView.nextRandom(40) - 20;
                        indicators[i + 1].play(2, 0);
                        indicators[i + 1].seekTo(0);
                        updateGhostSpeed(i);
                        ghosts[i].setFps(ghostFps);
                        // Points double with each ghost eaten since the pellet. For example, the
                        // third gives ghostPoints[2] = 800 and shows popup image 91.
                        addScore(ghostPoints[eatenCount]);
                        popupSpriteIds[i] = 89 + eatenCount;
                        popupOffsets[i] = 0;
                        eatenCount++;
                        // Only one eat sound per frame, picked by the first ghost eaten in it.
                        if (!soundPlayed) {
                            soundPlayed = true;
                            switch (i) {
                                case 0:
                                    playSound(12);
                                    break;
                                case 1:
                                    playSound(15);
                                    break;
                                case 2:
                                    playSound(13);
                                    break;
                                case 3:
                                    playSound(14);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // The attack ends once its one-shot animation reports state 2. The player then resumes
        // its walk or standing pose.
        if (attackAnim >= 4 && attackAnim < 8 && player.state == 2) {
            attackAnim = -1;
            if (direction == 0) {
                player.play(facing - 1, -1);
                player.seekTo(1);
            } else {
                applyDirection(direction);
                player.seekTo(0);
            }
        }
        // idleTimer is not reset by movement here; it only restarts when the idle pose clears.
        idleTimer = (int) (idleTimer + getFrameDelta());
        // The idle pose plays after 10000 ms and clears 540 ms later. The yawn below lasts 990 ms,
        // then picks a new delay of 20 s plus gameView.nextRandom(10) whole seconds.
        if (idleTimer > 10000 && overlayAnim < 0) {
            if (facing == 1 || facing == 4) {
                playerOverlay.play(facing == 1 ? 8 : 9, 0);
                playerOverlay.seekTo(0);
                overlayAnim = facing == 1 ? 8 : 9;
            }
        } else if (idleTimer > 10540 && overlayAnim >= 8) {
            idleTimer = 0;
            overlayAnim = -1;
        }
        yawnTimer = (int) (yawnTimer + getFrameDelta());
        // The yawn waits for yawnDelay ms with no other overlay animation running, and, like the
        // idle pose, only shows when facing down or right.
        if (yawnTimer > yawnDelay && overlayAnim < 0) {
            if (facing == 1 || facing == 4) {
                playerOverlay.play(facing == 1 ? 10 : 11, 0);
                playerOverlay.seekTo(0);
                overlayAnim = facing == 1 ? 10 : 11;
            }
        } else if (yawnTimer > yawnDelay + 990 && overlayAnim >= 10) {
            yawnTimer = 0;
            yawnDelay = gameView.nextRandom(10) * 1000 + 20000;
            overlayAnim = -1;
        }
        // Level is cleared once all dots and pellets are gone and the eating animation has finished
        if (dotsLeft == 0 && gameState != 3
                && (playerOverlay.animationIndex < 4 || playerOverlay.animationIndex > 7
                        || playerOverlay.animationIndex >= 4 && playerOverlay.animationIndex <= 7 && playerOverlay.state == 2)
                && !pellets[0].visible && !pellets[1].visible && !pellets[2].visible && !pellets[3].visible) {
            playSound(11);
            if (level == 16) {
                lastScore = score;
                lastLevel = level;
                gameState = 10;
                resetTimer(9);
                stateTimer = 0;
                return;
            }
            gameState = 4;
            stateTimer = 0;
        }
    }

    /**
     * Puts the ghost's pixel position exactly on its tile. This is used on turns so the new axis
     * of motion stays on the grid.
     */
    private void snapGhost(int ghost) {
        ghosts[ghost].xPos = ghosts[ghost].tileCol * map.cellWidth;
        ghosts[ghost].yPos = ghosts[ghost].tileRow * map.cellHeight;
    }

    /**
     * Per-frame ghost logic. Each ghost rises away if eaten (6), drops in if new (0), and
     * otherwise checks its blink or the player collision, then moves. On each tile crossing it
     * circles or leaves the house, reverses if asked and picks a direction toward its target. The
     * global scatter, chase and fright switches come last.
     */
    private void updateGhosts() {
        modeTimer = (int) (modeTimer + getFrameDelta());
        for (int i = 0; i < ghosts.length; i++) {
            if (ghostStates[i] == 6) {
                // An eaten ghost rises 24 * 0.625 * 1.25 = 18.75 px per frame and sways by its
                // drift. Once above the view it restarts as a dropping ghost (state 0) at its
                // start column, with its house route reset.
                ghosts[i].yPos -= 24.0 * spriteScale * speedFactor;
                ghosts[i].xPos += GameView.sine(Math.min(1.57F, eatenPhases[i] + 0.3)) * eatenDrift[i] * spriteScale * speedFactor;
                if (ghosts[i].yPos + cellHeight < cameraY) {
                    int[] startDirs = {3, 4, 1, 2};
                    switch (i) {
                        case 0:
                            routeSteps[i] = new int[]{1, 2, 3, 0};
                            break;
                        case 1:
                            routeSteps[i] = new int[]{2, 3, 0, 1};
                            break;
                        case 2:
                            routeSteps[i] = new int[]{3, 0, 1, 2};
                            break;
                        case 3:
                            routeSteps[i] = new int[]{0, 1, 2, 3};
                            break;
                        default:
                            break;
                    }
                    ghosts[i].xPos = ghostStartTiles[i][0] * map.cellWidth;
                    ghosts[i].yPos = cameraY;
                    ghosts[i].tileCol = ghostStartTiles[i][0];
                    ghosts[i].tileRow = i;
                    ghosts[i].play(startDirs[i] - 1, -1);
                    ghostDirs[i] = startDirs[i];
                    ghostStates[i] = 0;
                    reverseFlags[i] = false;
                    dropPhases[i] = 0.05;
                    ghosts[i].setTinted(false);
                    // Eating a ghost ends the bite, so the player's animation is reset with it.
                    attackAnim = -1;
                    indicators[i + 1].seekTo(0);
                    indicators[i + 1].setVisible(false);
                    applyDirection(direction);
                    updateGhostSpeed(i);
                }
            } else if (ghostStates[i] == 0) {
                dropPhases[i] += 0.005;
                // Same eased fall as the player's drop-in, without the 0.05 offset. The ghost
                // lands on its start tile in state 1 (in house), and the landing effect starts
                // three rows above that.
                ghosts[i].yPos += GameView.sine(Math.min(1.57F, dropPhases[i])) * 100.0 * spriteScale * speedFactor;
                if (ghosts[i].yPos > ghostStartTiles[i][1] * map.cellHeight) {
                    ghosts[i].xPos = ghostStartTiles[i][0] * map.cellWidth;
                    ghosts[i].yPos = ghostStartTiles[i][1] * map.cellHeight;
                    ghosts[i].tileCol = ghostStartTiles[i][0];
                    ghosts[i].tileRow = ghostStartTiles[i][1];
                    ghostStates[i] = 1;
                }
                if (ghosts[i].yPos > (ghostStartTiles[i][1] - 3) * map.cellHeight && !indicators[i + 1].visible) {
                    indicators[i + 1].setVisible(true);
                    indicators[i + 1].play(1, 0);
                    indicators[i + 1].seekTo(0);
                }
            } else {
                if (ghostStates[i] != 3 && ghostStates[i] != 4) {
                    if (ghostStates[i] == 5) {
                        // Frightened ghosts blink during the last moments
                        if (modeTimer > scareTime - 1500) {
                            // In the last 1500 ms of fright the tint toggles every 250 ms. For
                            // example, with 1200 ms left, 1200 % 500 = 200 is below 250, so the
                            // ghost is drawn untinted.
                            int remaining = scareTime - modeTimer;
                            ghosts[i].setTinted(remaining % 500 >= 250);
                        } else {
                            ghosts[i].setTinted(true);
                        }
                    }
                } else {
                    int dx = screenXOf(player, (int) (cameraX + scrollX)) - screenXOf(ghosts[i], (int) (cameraX + scrollX));
                    int dy = (int) (player.yPos - ghosts[i].yPos);
                    int distance = (int) Math.floor(Math.sqrt(dx * dx + dy * dy));
                    // Catch radius 20 px (32 * 0.625). It is 5 px less when the ghost moves
                    // diagonally and 10 px more when the player moves differently. For example, a
                    // ghost moving up against a player moving left gives 20 - 5 + 10 = 25.
                    int reach = (int) (32.0 * spriteScale);
                    if (ghostDirs[i] == 1 || ghostDirs[i] == 3) {
                        reach -= (int) (8.0 * spriteScale);
                    }
                    if (direction != ghostDirs[i]) {
                        reach += (int) (16.0 * spriteScale);
                    }
                    // Only an alive player can be caught, and not during the level-cleared wait.
                    if (playerState == 1 && gameState != 4 && distance < reach) {
                        deathSprite.xPos = player.xPos;
                        deathSprite.yPos = player.yPos;
                        deathSprite.tileCol = player.tileCol;
                        deathSprite.tileRow = player.tileRow;
                        deathSprite.play(0, 0);
                        deathSprite.seekTo(0);
                        indicators[0].play(0, 0);
                        indicators[0].seekTo(0);
                        playerState = 2;
                        deathY = player.yPos;
                        trailLeft = -1;
                        setLives(lives - 1);
                        // With no lives left, stateTimer starts the 10000 ms wait in updatePlayer
                        // and the game-over tune plays; otherwise the life-lost tune plays.
                        // onRowPress skips restarting music while trackId is -1.
                        if (lives <= 0) {
                            stateTimer = 0;
                        }
                        if (lives <= 0) {
                            if (cooldownTimer <= 0L) {
                                long delay = Scheduler.delay(7) + cooldownOffset;
                                scheduler.stop();
                                this.trackId = -1;
                                scheduler.playGameOver();
                                setCooldown(delay);
                            }
                        } else if (cooldownTimer <= 0L) {
                            long delay = Scheduler.delay(16) + cooldownOffset;
                            scheduler.stopMusic();
                            this.trackId = -1;
                            scheduler.playLifeLost();
                            setCooldown(delay);
                        }
                    }
                }
                int nextCol = 0;
                int col = 0;
                int nextRow = 0;
                int row = 0;
                if (ghostStates[i] != 0 && ghostStates[i] != 6) {
                    // Ghosts slow down in the side tunnels
                    double speed = ghosts[i].tileRow == 17 && (ghosts[i].tileCol <= 7 || ghosts[i].tileCol >= 41)
                            ? ghostSpeeds[i] * 3.0 / 4.0 : ghostSpeeds[i];
                    double nextX = ghosts[i].xPos;
                    double nextY = ghosts[i].yPos;
                    // The same moves and look-ahead as the player, so ghost tile changes are
                    // detected the same way.
                    if (ghostDirs[i] == 1) {
                        ghosts[i].xPos -= speed;
                        ghosts[i].yPos += speed * 2.0;
                    } else if (ghostDirs[i] == 2) {
                        ghosts[i].xPos -= speed * 2.0;
                        nextX = ghosts[i].xPos - speed * 2.0;
                    } else if (ghostDirs[i] == 3) {
                        ghosts[i].xPos += speed;
                        ghosts[i].yPos -= speed * 2.0;
                        nextX = ghosts[i].xPos + speed;
                        nextY = ghosts[i].yPos - speed * 2.0;
                    } else if (ghostDirs[i] == 4) {
                        ghosts[i].xPos += speed * 2.0;
                    }
                    double wrappedNextX = nextX < 0.0 ? (int) nextX + map.pixelWidth : (int) nextX;
                    double wrappedNextY = nextY < 0.0 ? (int) nextY + map.pixelHeight : (int) nextY;
                    int wrappedX = ghosts[i].xPos < 0.0 ? (int) ghosts[i].xPos + map.pixelWidth : (int) ghosts[i].xPos;
                    int wrappedY = ghosts[i].yPos < 0.0 ? (int) ghosts[i].yPos + map.pixelHeight : (int) ghosts[i].yPos;
                    nextCol = (int) wrappedNextX / map.cellWidth;
                    col = wrappedX / map.cellWidth;
                    nextRow = (int) wrappedNextY / map.cellHeight;
                    row = wrappedY / map.cellHeight;
                }
                // Everything below runs once per tile crossing, never between tiles.
                if (ghostStates[i] != 0 && ghostStates[i] != 6
                        && ((ghostDirs[i] == 1 || ghostDirs[i] == 3) && nextRow != row || (ghostDirs[i] == 2 || ghostDirs[i] == 4) && nextCol != col)) {
                    if (ghostDirs[i] == 1) {
                        ghosts[i].tileCol--;
                        ghosts[i].tileRow++;
                    } else if (ghostDirs[i] == 2) {
                        ghosts[i].tileCol--;
                    } else if (ghostDirs[i] == 3) {
                        ghosts[i].tileCol++;
                        ghosts[i].tileRow--;
                    } else if (ghostDirs[i] == 4) {
                        ghosts[i].tileCol++;
                    }
                    if (ghosts[i].xPos < -11 * map.cellWidth) {
                        ghosts[i].tileCol += map.columns;
                        ghosts[i].xPos += map.pixelWidth;
                    } else if (ghosts[i].xPos > map.pixelWidth + 6 * map.cellWidth) {
                        ghosts[i].tileCol -= map.columns;
                        ghosts[i].xPos -= map.pixelWidth;
                    }
                    byte[] walls = new byte[4];
                    walls[0] = wallAt(ghosts[i].tileCol - 1, ghosts[i].tileRow + 1);
                    walls[1] = wallAt(ghosts[i].tileCol - 1, ghosts[i].tileRow);
                    walls[2] = wallAt(ghosts[i].tileCol + 1, ghosts[i].tileRow - 1);
                    walls[3] = wallAt(ghosts[i].tileCol + 1, ghosts[i].tileRow);
                    // House logic. An exiting ghost at houseTile turns up. A ghost reaching its
                    // next waypoint advances the route and takes the next direction. An exiting
                    // ghost on an open tile (wall value 0) joins the maze in the current mode, or
                    // scatter while mode is 1.
                    if (ghostStates[i] == 1 || ghostStates[i] == 2) {
                        snapGhost(i);
                        if (ghostStates[i] == 2 && ghosts[i].tileCol == houseTile[0] && ghosts[i].tileRow == houseTile[1]) {
                            ghostDirs[i] = 3;
                            ghosts[i].play(ghostDirs[i] - 1, -1);
                        } else if (ghostStartTiles[routeSteps[i][0]][0] == ghosts[i].tileCol && ghostStartTiles[routeSteps[i][0]][1] == ghosts[i].tileRow) {
                            // For example, ghost 0 with step 1 reaching ghostStartTiles[1] moves
                            // to step 2 and direction 1 + (3 % 4) = 4.
                            routeSteps[i][0] = (routeSteps[i][0] + 1) % 4;
                            ghostDirs[i] = 1 + (routeSteps[i][0] + 1) % 4;
                            ghosts[i].play(ghostDirs[i] - 1, -1);
                        } else if (ghostStates[i] == 2 && wallAt(ghosts[i].tileCol, ghosts[i].tileRow) == 0) {
                            // A ghost leaving during fright takes the interrupted mode, and its
                            // pending flag then makes it frightened at once.
                            ghostStates[i] = ghostMode != 1 ? ghostMode == 5 ? previousGhostMode : ghostMode : 3;
                            ghostTargets[i][0] = ghostHomeTiles[i][0];
                            ghostTargets[i][1] = ghostHomeTiles[i][1];
                            this.releaseTimers[i] = 0;
                            if (pendingStates[i] == 5) {
                                stateBeforeScare[i] = ghostStates[i];
                                ghostStates[i] = 5;
                                ghosts[i].setTinted(true);
                                reverseFlags[i] = true;
                                ghostSpeeds[i] = ghostSpeedFor(i) / 2.0;
                                ghosts[i].setFps(scaredGhostFps);
                            }
                            pendingStates[i] = -1;
                            // The first scatter starts when a ghost leaves the house after all
                            // four release slots have opened.
                            if (releasedCount >= 4 && ghostMode == 1) {
                                ghostMode = 3;
                                modeTimer = 0;
                            }
                        }
                        if (releasedCount < 4) {
                            // The slot clock only grows on house-ghost tile crossings. Slot k
                            // opens when ghost k crosses a tile after 200 ms have built up. Ghost
                            // 0 is sent out at its own release, and the others when releasedCount
                            // reaches 4.
                            releaseTimers[releasedCount] = (int) (releaseTimers[releasedCount] + getFrameDelta());
                            if (i == releasedCount && this.releaseTimers[releasedCount] > 200) {
                                if (releasedCount == 0) {
                                    ghostStates[releasedCount] = 2;
                                }
                                releasedCount++;
                            }
                        } else if (ghostStates[i] == 1) {
                            ghostStates[i] = 2;
                        }
                    }
                    for (int s = 0; s < 16; s++) {
                        // Stepping onto a live spark reverses the ghost and uses the spark up.
                        if (sparkActive[s] == 1 && sparks[s].tileCol == ghosts[i].tileCol && sparks[s].tileRow == ghosts[i].tileRow) {
                            reverseFlags[i] = true;
                            sparkActive[s] = 0;
                        }
                    }
                    int openSides = 4 - (walls[0] + walls[1] + walls[2] + walls[3]);
                    int[] options = new int[4];
                    int reverseDir;
                    // Opposite direction: 1 and 3 swap, as do 2 and 4.
                    if ((reverseDir = ghostDirs[i] - 2) <= 0) {
                        reverseDir += 4;
                    }
                    int forwardIndex = Math.max(0, ghostDirs[i] - 1);
                    // U-turn if flagged, or if a ghost in the maze faces a wall with only one open
                    // side (a dead end). The reverse direction is recomputed so the ghost does not
                    // turn straight back.
                    if (reverseFlags[i] || (ghostStates[i] == 4 || ghostStates[i] == 3 || ghostStates[i] == 5) && walls[forwardIndex] == 1 && openSides == 1) {
                        ghostDirs[i] = reverseDir;
                        ghosts[i].play(ghostDirs[i] - 1, -1);
                        reverseFlags[i] = false;
                        if ((reverseDir = ghostDirs[i] - 2) <= 0) {
                            reverseDir += 4;
                        }
                    }
                    int optionCount = 0;
                    // Candidate moves are the open sides except straight back.
                    for (int d = 0; d < 4; d++) {
                        if (reverseDir != d + 1 && walls[d] == 0) {
                            options[optionCount] = d + 1;
                            optionCount++;
                        }
                    }
                    // Chase targets are picked only at a fork. Ghost 0 aims at the player's tile,
                    // ghost 1 at four tiles ahead of it, and ghost 2 at two tiles ahead. Ghost 3
                    // aims at the player while the distance is over 8, and at its home tile within
                    // 8. A standing player counts as facing lastDirection.
                    if (ghostStates[i] == 4 && optionCount > 1) {
                        int distance = 0;
                        if (i == 3) {
                            int dx = 0;
                            int dy = player.tileRow - ghosts[i].tileRow;
                            if (player.tileCol < 0) {
                                dx = ghosts[i].tileCol - player.tileCol;
                            } else {
                                dx = player.tileCol - ghosts[i].tileCol;
                            }
                            distance = (int) Math.floor(Math.sqrt(dx * dx + dy * dy));
                        }
                        // For example, ghost 3 with dx 6 and dy 6 gets floor(8.48) = 8, so it
                        // heads for its home tile instead of the player.
                        if (i != 0 && (i != 3 || distance <= 8)) {
                            if (i == 1) {
                                // Aim four tiles ahead of the player
                                ghostTargets[i][0] = player.tileCol;
                                ghostTargets[i][1] = player.tileRow;
                                if (direction != 1 && (direction != 0 || lastDirection != 1)) {
                                    if (direction != 2 && (direction != 0 || lastDirection != 2)) {
                                        if (direction != 3 && (direction != 0 || lastDirection != 3)) {
                                            if (direction == 4 || direction == 0 && lastDirection == 4) {
                                                ghostTargets[i][0] += 4;
                                            }
                                        } else {
                                            ghostTargets[i][0] += 4;
                                            ghostTargets[i][1] -= 4;
                                        }
                                    } else {
                                        ghostTargets[i][0] -= 4;
                                    }
                                } else {
                                    ghostTargets[i][0] -= 4;
                                    ghostTargets[i][1] += 4;
                                }
                            } else if (i == 2) {
                                int aheadCol = player.tileCol;
                                int aheadRow = player.tileRow;
                                if (direction != 1 && (direction != 0 || lastDirection != 1)) {
                                    if (direction != 2 && (direction != 0 || lastDirection != 2)) {
                                        if (direction != 3 && (direction != 0 || lastDirection != 3)) {
                                            if (direction == 4 || direction == 0 && lastDirection == 4) {
                                                aheadCol += 2;
                                            }
                                        } else {
                                            aheadCol += 2;
                                            aheadRow -= 2;
                                        }
                                    } else {
                                        aheadCol -= 2;
                                    }
                                } else {
                                    aheadCol -= 2;
                                    aheadRow += 2;
                                }
                                // The offset from ghost 0 is added back to ghost 0's tile, so the
                                // target stays the tile two ahead of the player.
                                int offsetCol = aheadCol - ghosts[0].tileCol;
                                int offsetRow = aheadRow - ghosts[0].tileRow;
                                ghostTargets[i][0] = ghosts[0].tileCol + offsetCol;
                                ghostTargets[i][1] = ghosts[0].tileRow + offsetRow;
                            } else if (i == 3) {
                                ghostTargets[i][0] = ghostHomeTiles[i][0];
                                ghostTargets[i][1] = ghostHomeTiles[i][1];
                            }
                        } else {
                            ghostTargets[i][0] = player.tileCol;
                            ghostTargets[i][1] = player.tileRow;
                        }
                    }
                    // Frightened ghosts pick a fresh random target tile at every crossing, which
                    // makes their path wander.
                    if (ghostStates[i] == 5) {
                        ghostTargets[i][0] = gameView.nextRandom(map.columns);
                        ghostTargets[i][1] = gameView.nextRandom(map.rows);
                    }
                    if (optionCount > 1) {
                        // Take the open direction closest to the target, ties broken by priority
                        double[] distances = new double[optionCount];
                        int stepCol = 0;
                        int stepRow = 0;
                        double best = 99999.0;
                        int bestPriority = 5;
                        int bestIndex = 0;
                        int[] priority = ghostStates[i] == 4 ? chasePriority : directionPriority;
                        for (int o = 0; o < optionCount; o++) {
                            if (options[o] == 1) {
                                stepCol = ghosts[i].tileCol - 1;
                                stepRow = ghosts[i].tileRow + 1;
                            } else if (options[o] == 2) {
                                stepCol = ghosts[i].tileCol - 1;
                                stepRow = ghosts[i].tileRow;
                            } else if (options[o] == 3) {
                                stepCol = ghosts[i].tileCol + 1;
                                stepRow = ghosts[i].tileRow - 1;
                            } else if (options[o] == 4) {
                                stepCol = ghosts[i].tileCol + 1;
                                stepRow = ghosts[i].tileRow;
                            }
                            int targetCol = ghostTargets[i][0];
                            // Row differences count double, so tall rows weigh like wide columns.
                            // Example: ghost at (10, 10) with target (12, 8). Up goes to (11, 9):
                            // dx 1, dy -1 doubled to -2, giving 2.24. Right goes to (11, 10): dx
                            // 1, dy -4 after doubling, giving 4.12. Up wins.
                            int dy = ghostTargets[i][1] - stepRow;
                            int dx;
                            // A target column below 0 is compared from the other side, so targets
                            // past the left tunnel edge give a positive dx.
                            if (stepCol >= 0 && targetCol < 0) {
                                dx = stepCol - targetCol;
                            } else {
                                dx = targetCol - stepCol;
                            }
                            int scaledDy = dy << 1;
                            distances[o] = Math.sqrt(dx * dx + scaledDy * scaledDy);
                            if (distances[o] < best) {
                                bestIndex = o;
                                best = distances[o];
                                bestPriority = priority[options[o] - 1];
                            }
                            // When whole-pixel distances tie with the best, the direction with the
                            // lower priority rank wins.
                            if (Math.floor(distances[o]) <= Math.floor(best)
                                    && priority[options[o] - 1] < bestPriority) {
                                bestIndex = o;
                                best = distances[o];
                                bestPriority = priority[options[o] - 1];
                            }
                        }
                        int previousDir = ghostDirs[i];
                        ghostDirs[i] = options[bestIndex];
                        // Snapping only on a real turn keeps straight runs smooth while turns stay
                        // on the grid.
                        if (previousDir != ghostDirs[i]) {
                            snapGhost(i);
                        }
                        ghosts[i].play(ghostDirs[i] - 1, -1);
                    } else if (optionCount == 1) {
                        int previousDir = ghostDirs[i];
                        ghostDirs[i] = options[0];
                        if (previousDir != ghostDirs[i]) {
                            snapGhost(i);
                        }
                        ghosts[i].play(ghostDirs[i] - 1, -1);
                    }
                }
                // Advances the ghost's animation for the frame, for every ghost not dropping in or
                // eaten.
                ghosts[i].update();
            }
        }
        // Scatter to chase after scatterTime, but only once all ghosts are released. Frightened
        // ghosts are also moved to chase, and every switched ghost reverses.
        if (ghostMode == 3 && releasedCount >= 4 && modeTimer > scatterTime) {
            ghostMode = 4;
            for (int i = 0; i < ghosts.length; i++) {
                if (ghostStates[i] == 3 || ghostStates[i] == 5) {
                    ghostStates[i] = 4;
                    reverseFlags[i] = true;
                }
            }
            modeTimer = 0;
        }
        // Chase back to scatter after chaseTime. Switched ghosts reverse and aim at their home
        // tiles.
        if (ghostMode == 4 && modeTimer > chaseTime) {
            ghostMode = 3;
            for (int i = 0; i < ghosts.length; i++) {
                if (ghostStates[i] == 4) {
                    ghostStates[i] = 3;
                    reverseFlags[i] = true;
                    ghostTargets[i][0] = ghostHomeTiles[i][0];
                    ghostTargets[i][1] = ghostHomeTiles[i][1];
                }
            }
            modeTimer = 0;
        }
        // Fright ends after scareTime. Ghosts still frightened return to the interrupted mode at
        // level speed, the stage music restarts and the interrupted mode's clock resumes.
        if (ghostMode == 5 && modeTimer > scareTime) {
            ghostMode = previousGhostMode;
            for (int i = 0; i < ghosts.length; i++) {
                if (ghostStates[i] == 5) {
                    ghosts[i].setTinted(false);
                    ghostStates[i] = previousGhostMode;
                    updateGhostSpeed(i);
                    ghosts[i].setFps(ghostFps);
                }
            }
            if (scheduler.supportsMixing) {
                scheduler.stopMusic();
            } else {
                scheduler.stop();
            }
            scheduler.playTrack(this.trackId, 0);
            modeTimer = savedModeTimer;
        }
    }

    /**
     * Per-frame driver. While frameTimer runs, it waits out the between-level pause and then
     * starts the next level. Otherwise it opens the menu if asked, measures frameDelta, ages
     * timers and sparks, runs updatePlayer and updateGhosts, eases the scroll, advances
     * animations, positions the bonus and pellets, and lays trail sparks.
     */
    public final void update() {
        if (frameTimer.active) {
            if (gameState < 5 && frameTimer.step > frameTimer.maxStep && gameState == 3 && level < 16) {
                startLevel(level + 1);
                return;
            }
        } else {
            if (pauseRequested) {
                pauseMenuOpen = true;
                openPauseMenu();
                pauseRequested = false;
            }
            if (pauseMenuOpen) {
                updateScreens();
                return;
            }
            // Measured before updatePlayer and updateGhosts, which both read it through
            // getFrameDelta.
            frameDelta = GameView.currentTimeMillis() - lastTime;
            lastTime = GameView.currentTimeMillis();
            if (cooldownTimer > 0L) {
                cooldownTimer -= frameDelta;
            }
            if (messageIndex >= 0) {
                messageTimer = (int) (messageTimer + frameDelta);
            }
            trailTimer = (int) (trailTimer + frameDelta);
            speedBoostTimer = (int) (speedBoostTimer + frameDelta);
            for (int i = 0; i < 16; i++) {
                sparks[i].age = (int) (sparks[i].age + frameDelta);
                // Sparks older than 3000 ms switch to the fade animation, and once it finishes
                // (state 2) the slot is freed.
                if (sparks[i].age > 3000 && sparks[i].animationIndex == 0) {
                    sparks[i].play(1, 0);
                    sparks[i].seekTo(0);
                }
                if (sparks[i].age > 3000 && sparks[i].animationIndex == 1 && sparks[i].state == 2) {
                    sparkActive[i] = 0;
                }
            }
            updatePlayer();
            map.setPosition((int) cameraX, (int) cameraY);
            // During the level-cleared wait ghosts freeze and the scroll stops.
            if (gameState != 4) {
                updateGhosts();
                // Ease the scroll offset toward its target
                if (targetScrollX != scrollX || targetScrollY != scrollY) {
                    // Each axis moves by scrollStep toward its target and is clamped so it never
                    // overshoots. For example, from 0 toward 30 the steps are 3.125, 2.625, 2.125,
                    // then 1.625 per frame.
                    if (targetScrollX < scrollX) {
                        scrollX -= scrollStep;
                        if (targetScrollX > scrollX) {
                            scrollX = targetScrollX;
                        }
                    } else if (targetScrollX > scrollX) {
                        scrollX += scrollStep;
                        if (targetScrollX < scrollX) {
                            scrollX = targetScrollX;
                        }
                    }
                    if (targetScrollY < scrollY) {
                        scrollY -= scrollStep;
                        if (targetScrollY > scrollY) {
                            scrollY = targetScrollY;
                        }
                    } else if (targetScrollY > scrollY) {
                        scrollY += scrollStep;
                        if (targetScrollY < scrollY) {
                            scrollY = targetScrollY;
                        }
                    }
                    if (scrollStep > 2.0) {
                        scrollStep -= 0.5;
                    }
                }
                // The player's frames only advance while moving or biting, so standing keeps the
                // standing frame.
                if (direction != 0 || attackAnim >= 4 && attackAnim < 8) {
                    player.update();
                }
            }
            if (playerState == -1) {
                indicators[0].update();
            } else if (playerState == 2) {
                deathSprite.update();
                indicators[0].update();
                stateTimer = (int) (stateTimer + frameDelta);
            }
            if (gameState == 4) {
                stateTimer = (int) (stateTimer + frameDelta);
            }
            if (levelDecoration != null) {
                levelDecoration.update();
            }
            playerOverlay.update();
            for (int i = 0; i < ghosts.length; i++) {
                if (ghostStates[i] == 6 || ghostStates[i] == 0) {
                    indicators[i + 1].update();
                }
            }
            if (bonusIndex >= 0) {
                bonusSprites[bonusIndex].update();
                // The bonus bobs around its tile centre by up to 8 * 0.625 = 5 px on a circle
                // driven by bonusTimer. Its shadow follows in x but stays at three quarters of the
                // row height.
                bonusSprites[bonusIndex].xPos = bonusSprites[bonusIndex].tileCol * map.cellWidth + (map.cellWidth >> 1) + GameView.sine(bonusTimer / 250.0F) * 8.0 * spriteScale;
                bonusSprites[bonusIndex].yPos = bonusSprites[bonusIndex].tileRow * map.cellHeight + (map.cellHeight >> 2) + GameView.cosine(bonusTimer / 250.0F) * 8.0 * spriteScale;
                bonusShadow.xPos = bonusSprites[bonusIndex].xPos;
                bonusShadow.yPos = bonusSprites[bonusIndex].tileRow * map.cellHeight + 3 * map.cellHeight / 4;
            }
            for (int i = 0; i < pellets.length; i++) {
                if (pellets[i].visible) {
                    pellets[i].update();
                    // Pellets bob the same way around their tile's top-left corner, and their
                    // shadows stay 15 px (24 * 0.625) below the row top.
                    pellets[i].xPos = pellets[i].tileCol * map.cellWidth + GameView.sine(pelletTimer / 250.0F) * 8.0 * spriteScale;
                    pellets[i].yPos = pellets[i].tileRow * map.cellHeight + GameView.cosine(pelletTimer / 250.0F) * 8.0 * spriteScale;
                    pelletShadows[i].xPos = pellets[i].xPos;
                    pelletShadows[i].yPos = pellets[i].tileRow * map.cellHeight + 24.0 * spriteScale;
                }
            }
            for (int i = 0; i < 16; i++) {
                if (sparkActive[i] == 1) {
                    sparks[i].update();
                }
            }
            if (speedBoost > 0 && speedBoostTimer > 10000) {
                resetSpeed();
                speedBoost = -1;
            }
            // Leave a trail of sparks behind the player while the trail bonus lasts
            if (trailLeft > 0 && trailTimer < 10000) {
                for (int i = 0; i < ghosts.length; i++) {
                    // Sparks are laid while at least one ghost is out of the house. A new spark is
                    // dropped on the player's tile once the nearest live spark is at least 4 away,
                    // with rows counting double. Slot 15 - trailLeft fills slots 0 to 15 in order,
                    // and the break limits it to one spark per frame.
                    if (ghostStates[i] != 1 && ghostStates[i] != 2) {
                        int nearest = 9999;
                        for (int s = 0; s < 16; s++) {
                            if (sparkActive[s] == 1) {
                                int dx = player.tileCol - sparks[s].tileCol;
                                int dy = player.tileRow - sparks[s].tileRow;
                                int distance;
                                if ((distance = (int) Math.floor(Math.sqrt(dx * dx + (dy * dy << 2)))) < nearest) {
                                    nearest = distance;
                                }
                            }
                        }
                        if (nearest >= 4) {
                            trailLeft--;
                            int slot = 15 - trailLeft;
                            sparkActive[slot] = 1;
                            sparks[slot].tileCol = player.tileCol;
                            sparks[slot].tileRow = player.tileRow;
                            sparks[slot].xPos = player.tileCol * map.cellWidth;
                            sparks[slot].yPos = player.tileRow * map.cellHeight;
                            sparks[slot].play(0, -1);
                            sparks[slot].seekTo(0);
                            sparks[slot].age = 0;
                            break;
                        }
                    }
                }
            }
            // The pause action opens the menu directly, without waiting for pauseRequested.
            if (gameView.action10History == 1) {
                openPauseMenu();
            }
        }
    }

    /**
     * Builds the pause menu; onRowPress resumes on id 0 and quits on id 13. The game is drawn
     * once more as a backdrop between clearActions and allocateExtraActions. Music stops, and
     * pauseMenuOpen hands update() over to the menu.
     */
    private void openPauseMenu() {
        gameView.clearActions();
        SlotRow menu = createRow(6, canvas.scaleY(460), this);
        menu.addItem(new SlotItem(gameView.getText(16), menuIconIds));
        menu.addItem(new SlotItem(new Text[]{gameView.getText(4), gameView.getText(5)}, selectIconIds, true, scheduler.soundEnabled ? 0 : 1));
        menu.addItem(new SlotItem(new Text[]{gameView.getText(6), gameView.getText(7), gameView.getText(8), gameView.getText(9), gameView.getText(10),
                gameView.getText(11), gameView.getText(12), gameView.getText(13), gameView.getText(14), gameView.getText(15)}, selectIconIds,
                false, Math.max(scheduler.volume / 10 - 1, 0)));
        menu.addItem(new SlotItem(gameView.getText(17), menuIconIds));
        menu.layout(0);
        canvas.flushIfDirty();
        layoutCells(menu.stepSpacing + canvas.scaleY(100));
        gameView.allocateExtraActions();
        addScreen(menu);
        menu.paint();
        scheduler.stop();
        pauseMenuOpen = true;
        screenDirty = true;
    }

    /**
     * Frees every image slot this screen loaded, including all four stage tile ranges, drops the
     * sprite and table references so they can be collected, restores the menu text style and
     * unregisters the input listener.
     */
    public final void exit() {
        int[] images = {13, 36, 72, 28, 29, 30, 31, 24, 25, 26, 27, 32, 33, 34, 35, 14, 15, 16, 17, 22, 18, 19, 20, 21, 45,
                46, 47, 48, 53, 49, 50, 51, 52, 63, 64, 65, 66, 71, 67, 68, 69, 70, 54, 55, 56, 57, 62, 58, 59, 60, 61, 44,
                37, 38, 39, 40, 41, 42, 43, 73, 74, 93, 94, 89, 90, 91, 92, 88, 79};
        for (int i = 0; i < images.length; i++) {
            canvas.releaseImage(images[i]);
        }
        for (int i = 0; i < 19; i++) {
            canvas.releaseImage(i + 95);
        }
        for (int i = 0; i < 20; i++) {
            canvas.releaseImage(i + 145);
        }
        for (int i = 0; i < 22; i++) {
            canvas.releaseImage(i + 195);
        }
        for (int i = 0; i < 33; i++) {
            canvas.releaseImage(i + 245);
        }
        levelDecoration = null;
        pellets = null;
        map = null;
        messageTexts = null;
        ghosts = null;
        sparks = null;
        bonusShadow = null;
        player = null;
        deathSprite = null;
        playerOverlay = null;
        indicators = null;
        bonusSprites = null;
        dotMarkers = null;
        ghostStartTiles = null;
        ghostHomeTiles = null;
        ghostTargets = null;
        ghostStates = null;
        houseTile = null;
        directionPriority = null;
        chasePriority = null;
        releaseTimers = null;
        ghostDirs = null;
        routeSteps = null;
        eatenPhases = null;
        eatenDrift = null;
        reverseFlags = null;
        GameView.collectGarbage();
        canvas.setTextStyle(menuFonts[2]);
        gameView.clearInputListener();
    }

    public final void dispose() {
    }

    /**
     * Restarts the frame clock so the time spent away is not one huge frameDelta.
     */
    public final void resume() {
        lastTime = GameView.currentTimeMillis();
    }

    /**
     * With the menu open, the game is drawn behind it only while screenDirty is set.
     */
    public final void paint() {
        // With the menu open, the game is painted again only while screenDirty is set, and the
        // menu is drawn on top while frameTimer is idle. Without the menu, drawHud does
        // everything.
        if (pauseMenuOpen) {
            if (screenDirty) {
                drawHud();
                if (!frameTimer.active) {
                    buildGrid(gridTop, gridRowHeight, gridRows);
                }
            }
            if (!frameTimer.active) {
                drawScreens();
                return;
            }
        } else {
            drawHud();
        }
    }

    /**
     * Also rebuilds the label text, shown as "x" plus the count and never below 0.
     */
    private void setLives(int value) {
        lives = value;
        livesLabel = new Text("x").append(Text.fromInt(Math.max(0, lives)));
    }

    /**
     * Grants one extra life when the score crosses into a higher threshold. For example, 4950 +
     * 100 moves scoreLevel from -1 to 0 and starts the 64-frame blink.
     */
    private void addScore(int amount) {
        int oldLevel = scoreLevel();
        score += amount;
        if (scoreLevel() > oldLevel) {
            setLives(lives + 1);
            flashTimer = 64;
        }
    }

    // Index of the highest extra-life threshold reached, or -1
    private int scoreLevel() {
        // Scans from the top threshold down. For example, a score of 25000 returns 2.
        for (int i = LIFE_THRESHOLDS.length - 1; i >= 0; i--) {
            if (score >= LIFE_THRESHOLDS[i]) {
                return i;
            }
        }
        return -1;
    }

    private void drawHud() {
        // Between levels (state 3) nothing is drawn by this method.
        if (gameState == 3) {
            return;
        }
        // The map is drawn at the eased scroll offset, so the whole view leads the player.
        map.draw((int) scrollX, (int) scrollY);
        drawSprites();
        canvas.drawSpriteAligned(74, 0, canvas.scaleY(800), 36);
        if (flashTimer > 0) {
            flashTimer--;
        }
        canvas.setTextStyle(menuFonts[6]);
        // Hides the lives icon and label when bit 1 of flashTimer is set, so it blinks on and off
        // every 2 frames.
        if ((flashTimer & 2) == 0) {
            canvas.drawSpriteAligned(73, canvas.scaleX(10), canvas.scaleY(10), 0);
            canvas.drawTextAligned(livesLabel, canvas.scaleX(20) + canvas.getSpriteWidth(73), canvas.scaleY(10), 0);
        }
        canvas.drawTextAligned(Text.fromInt(score), canvas.scaleX(470), canvas.scaleY(10), 24);
        if (pauseMenuOpen) {
            return;
        }
        canvas.setTextStyle(menuFonts[8]);
        if (gameState == 4) {
            layoutCells(canvas.scaleY(200));
            if (level < 16) {
                Text[] gameFlowTexts = {gameView.getText(56), gameView.getText(57), gameView.getText(58)};
                canvas.drawTextLines(gameFlowTexts, canvas.scaleX(240), canvas.scaleY(400), 3, 0, gameFlowTexts.length);
            } else {
                canvas.drawTextAligned(gameView.getText(56), canvas.scaleX(240), canvas.scaleY(400), 3);
            }
        } else if (showReady) {
            // During the drop-in, text 55 plus the level number blinks every 250 ms. The first
            // frame with the player alive ends it.
            if (playerState == -1) {
                if (lastTime % 500L < 250L) {
                    canvas.drawTextAligned(gameView.getText(55).append(Text.fromInt(level)), canvas.scaleX(240), canvas.scaleY(400), 17);
                }
            } else {
                showReady = false;
            }
        } else if (messageIndex >= 0) {
            if (messageTimer < 2000) {
                if (messageTexts[messageIndex] == null) {
                    // The text-less message rises by up to half the screen height over its 2000
                    // ms. For example, at 1000 ms on a 800 px view it has risen 200 px.
                    int rise = messageTimer * (canvas.logicalHeight >> 1) / 2000;
                    canvas.drawSpriteAligned(88, canvas.scaleX(240), (int) (player.yPos - cameraY - canvas.scaleY(100)) - rise, 17);
                } else if (messageTimer % 500 < 250) {
                    canvas.drawTextAligned(messageTexts[messageIndex], canvas.scaleX(240), (int) (player.yPos - cameraY - canvas.scaleY(100)), 17);
                }
            } else {
                messageIndex = -1;
            }
        }
        for (int i = 0; i < popupOffsets.length; i++) {
            // Each active popup rises 12 px per paint from 100 px above the player, so it shows
            // for about 34 paints.
            if (popupOffsets[i] > -400) {
                popupOffsets[i] -= 12;
                canvas.drawSpriteAligned(popupSpriteIds[i], canvas.scaleX(240), (int) (player.yPos - cameraY - canvas.scaleY(100)) + popupOffsets[i], 17);
            }
        }
    }

    // Screen x of a sprite, taking the horizontal wrap of the map into account
    private int screenXOf(SpriteNode sprite, double left) {
        // Screen x of a sprite for a view starting at left. A sprite past the left edge is
        // measured one map width further right, and one beyond the view width is measured one map
        // width further left, so sprites across the tunnel seam still get near positions.
        int leftPixel = (int) left;
        if (sprite.xPos - left + sprite.getWidth() < 0.0) {
            return (int) sprite.xPos - (leftPixel - map.pixelWidth);
        }
        if (sprite.xPos - cameraX - sprite.getWidth() > map.viewWidth) {
            return (int) sprite.xPos - (leftPixel + map.pixelWidth);
        }
        return (int) sprite.xPos - leftPixel;
    }

    /**
     * Draws a sprite at the view offset, shifted by one map width when it lies on the far side of
     * the horizontal wrap, so sprites near the tunnel show on the correct side.
     */
    private void drawWrapped(SpriteNode sprite, int left, int top) {
        if (sprite.xPos - left + sprite.getWidth() < 0.0) {
            sprite.draw(left - map.pixelWidth, top);
            return;
        }
        if (sprite.xPos - cameraX - sprite.getWidth() > map.viewWidth) {
            sprite.draw(left + map.pixelWidth, top);
            return;
        }
        sprite.draw(left, top);
    }

    /**
     * Collects the pickups, player, ghosts, sparks, dot marker and pellets into one array, sorts
     * it by yPos so lower sprites are drawn later, and draws it. Indicators, ghosts still dropping
     * in and the game-over banner are drawn around that sort. It also stores the player's screen
     * position for touch input.
     */
    private void drawSprites() {
        int left = (int) Math.floor(cameraX + scrollX);
        int top = (int) Math.floor(cameraY + scrollY);
        int sparkCount = 0;
        for (int i = 0; i < 16; i++) {
            if (sparkActive[i] == 1) {
                sparkCount++;
            }
        }
        if (bonusIndex >= 0) {
            drawWrapped(this.bonusShadow, left, top);
        }
        for (int i = 0; i < this.pelletShadows.length; i++) {
            drawWrapped(this.pelletShadows[i], left, top);
        }
        int ghostCount = 0;
        for (int i = 0; i < ghosts.length; i++) {
            if (ghostStates[i] != 0) {
                ghostCount++;
            }
        }
        // Sized exactly: ghosts out of the house, live sparks, 2 for an alive or dropping player
        // (1 while dying), 1 for a bonus, 1 marker and 4 pellets. For example, 3 ghosts, 2 sparks,
        // an alive player and a bonus give 3 + 2 + 2 + 1 + 1 + 4 = 13.
        SpriteNode[] nodes = new SpriteNode[ghostCount + sparkCount + (playerState != 1 && playerState != -1 ? 1 : 2) + (bonusIndex >= 0 ? 1 : 0) + 1 + 4];
        int count = 0;
        // While ghosts are frightened they are drawn before the player
        if (ghostMode != 5) {
            if (playerState != 1 && playerState != -1) {
                if (playerState == 2) {
                    if (bonusIndex >= 0) {
                        // The bonus takes slot 0, and count moves past it first.
                        count++;
                        nodes[0] = bonusSprites[bonusIndex];
                    }
                    nodes[count++] = deathSprite;
                    for (int i = 0; i < ghosts.length; i++) {
                        if (ghostStates[i] != 0) {
                            nodes[count++] = ghosts[i];
                        }
                    }
                }
            } else {
                if (bonusIndex >= 0) {
                    count++;
                    nodes[0] = bonusSprites[bonusIndex];
                }
                nodes[count++] = player;
                nodes[count++] = playerOverlay;
                for (int i = 0; i < ghosts.length; i++) {
                    if (ghostStates[i] != 0) {
                        nodes[count++] = ghosts[i];
                    }
                }
            }
        } else if (playerState != 1 && playerState != -1) {
            if (playerState == 2) {
                if (bonusIndex >= 0) {
                    count++;
                    nodes[0] = bonusSprites[bonusIndex];
                }
                for (int i = 0; i < ghosts.length; i++) {
                    if (ghostStates[i] != 0) {
                        nodes[count++] = ghosts[i];
                    }
                }
                nodes[count++] = deathSprite;
            }
        } else {
            if (bonusIndex >= 0) {
                count++;
                nodes[0] = bonusSprites[bonusIndex];
            }
            for (int i = 0; i < ghosts.length; i++) {
                if (ghostStates[i] != 0) {
                    nodes[count++] = ghosts[i];
                }
            }
            nodes[count++] = player;
            nodes[count++] = playerOverlay;
        }
        for (int i = 0; i < 16; i++) {
            if (sparkActive[i] == 1) {
                nodes[count++] = sparks[i];
            }
        }
        // The marker is dotMarkers[0], already in the list, so placing it under a dot ahead
        // below updates that same node. By default it sits hidden one cell above row 0, so it
        // sorts first.
        SpriteNode marker = dotMarkers[0];
        nodes[count++] = marker;
        marker.tileCol = 0;
        marker.tileRow = 0;
        marker.yPos = -cellWidth;
        marker.visible = false;
        for (int i = 0; i < map.dotKinds.length; i++) {
            // Only down and right moves place the marker, under a dot one step ahead for down or
            // two tiles ahead for right. The first matching dot kind wins.
            if (direction == 1) {
                if (tileAt(player.tileCol - 1, player.tileRow + 1) == map.dotKinds[i][2]) {
                    SpriteNode dotMarker = dotMarkers[map.dotKinds[i][1]];
                    dotMarker.tileCol = player.tileCol - 1;
                    dotMarker.tileRow = player.tileRow + 1;
                    dotMarker.xPos = dotMarker.tileCol * cellWidth;
                    dotMarker.yPos = dotMarker.tileRow * cellHeight;
                    dotMarker.visible = true;
                    nodes[count] = dotMarker;
                    break;
                }
            } else if (direction == 4 && tileAt(player.tileCol + 2, player.tileRow) == map.dotKinds[i][2]) {
                SpriteNode dotMarker = dotMarkers[map.dotKinds[i][1]];
                dotMarker.tileCol = player.tileCol + 2;
                dotMarker.tileRow = player.tileRow;
                dotMarker.xPos = dotMarker.tileCol * cellWidth;
                dotMarker.yPos = dotMarker.tileRow * cellHeight;
                dotMarker.visible = true;
                nodes[count] = dotMarker;
                break;
            }
        }
        for (int i = 0; i < 4; i++) {
            nodes[count++] = pellets[i];
        }
        // Indicators follow their owner: the start tile while a ghost drops in, the ghost's
        // position while it moves, and a slow 1.25 px rise per draw after it is eaten.
        for (int i = 0; i < ghosts.length; i++) {
            if (ghostStates[i] == 0) {
                indicators[i + 1].xPos = ghostStartTiles[i][0] * map.cellWidth - 32.0 * spriteScale;
                indicators[i + 1].yPos = ghostStartTiles[i][1] * map.cellHeight + 12.0 * spriteScale;
            } else if (ghostStates[i] != 6) {
                indicators[i + 1].xPos = ghosts[i].xPos - 32.0 * spriteScale;
                indicators[i + 1].yPos = ghosts[i].yPos + 12.0 * spriteScale;
            } else {
                indicators[i + 1].xPos = ghosts[i].xPos - 32.0 * spriteScale;
                indicators[i + 1].yPos -= 2.0 * spriteScale;
            }
            drawWrapped(indicators[i + 1], left, top);
        }
        if (playerState == -1) {
            indicators[0].xPos = 21 * map.cellWidth - 32.0 * spriteScale;
            indicators[0].yPos = 20 * map.cellHeight + 12.0 * spriteScale;
        } else {
            indicators[0].xPos = player.xPos - 32.0 * spriteScale;
            indicators[0].yPos = player.yPos + 12.0 * spriteScale;
        }
        drawWrapped(indicators[0], left, top);
        // The dying player is sorted by the height where it was caught
        double realDeathY = 0.0;
        // The rising death sprite is sorted at deathY, where the player was caught, and its real
        // height is restored right after.
        if (playerState == 2) {
            realDeathY = deathSprite.yPos;
            deathSprite.yPos = deathY;
        }
        boolean sorted;
        // Bubble sort on yPos, repeated until a pass makes no swap. This is enough for the few
        // nodes in the array.
        do {
            sorted = true;
            for (int i = 0; i < nodes.length - 1; i++) {
                if (nodes[i].yPos > nodes[i + 1].yPos) {
                    SpriteNode tmp = nodes[i];
                    nodes[i] = nodes[i + 1];
                    nodes[i + 1] = tmp;
                    sorted = false;
                }
            }
        } while (!sorted);
        if (playerState == 2) {
            deathSprite.yPos = realDeathY;
        }
        for (int i = 0; i < nodes.length; i++) {
            drawWrapped(nodes[i], left, top);
        }
        // Ghosts still dropping in are left out of the sort and drawn last, over everything else,
        // in the order 1, 2, 0, 3.
        if (ghostStates[1] == 0) {
            drawWrapped(ghosts[1], left, top);
        }
        if (ghostStates[2] == 0) {
            drawWrapped(ghosts[2], left, top);
        }
        if (ghostStates[0] == 0) {
            drawWrapped(ghosts[0], left, top);
        }
        if (ghostStates[3] == 0) {
            drawWrapped(ghosts[3], left, top);
        }
        // Once the last life is lost, the banner slides down by sin(min(pi / 2, angle)) * 25 per
        // draw, with the angle rising 0.1 each time. For example, the second draw adds (int) 2.49
        // = 2. It stops at mid-height.
        if (playerState == 2 && lives <= 0) {
            if (this.gameOverY < canvas.logicalHeight >> 1) {
                this.gameOverY = (int) (this.gameOverY + Math.sin(Math.min(halfPi, gameOverAngle)) * 25.0);
                gameOverAngle += 0.1;
            }
            if (this.gameOverY >= canvas.logicalHeight >> 1) {
                this.gameOverY = canvas.logicalHeight >> 1;
            }
            canvas.drawSpriteAligned(79, canvas.logicalWidth >> 1, this.gameOverY, 3);
        }
        // handleTouch measures swipes from this point, taken after the sort so it matches the
        // frame just drawn.
        screenX = screenXOf(player, left);
        screenY = (int) player.yPos - top;
    }

    /**
     * Effects respect cooldownTimer. While supportsMixing is false, the music is stopped and queued
     * to return after the effect: track 6 during fright, trackId otherwise.
     */
    private void playSound(int sound) {
        // Nothing plays while the cooldown runs. For example, an effect of length d arms a
        // cooldown of d + 200 ms.
        if (cooldownTimer <= 0L) {
            long duration = Scheduler.delay(sound) + cooldownOffset;
            if (!scheduler.supportsMixing) {
                scheduler.stopMusic();
                if (ghostMode == 5) {
                    scheduler.playQueued(duration, 6);
                } else {
                    scheduler.playQueued(duration, this.trackId);
                }
            }
            scheduler.playEffect(sound);
            setCooldown(duration);
        }
    }

    /**
     * Releases in the pause menu are not handled; returning false leaves them to the caller.
     */
    public final boolean onRowRelease(SlotRow menu, int itemId) {
        return false;
    }

    /**
     * Id 0 resumes: the music restarts (track 6 during fright, otherwise the stage track) only if
     * sound is on and trackId is not -1, and the clock is reset. Id 13 quits to screen 3 with
     * track 1. Only resume returns true.
     */
    public final boolean onRowPress(SlotRow menu, int itemId) {
        switch (itemId) {
            case 0:
                menu.active = false;
                if (scheduler.soundEnabled && this.trackId >= 0) {
                    if (ghostMode == 5) {
                        scheduler.playTrack(6, 0);
                    } else {
                        scheduler.playTrack(this.trackId, 0);
                    }
                }
                pauseMenuOpen = false;
                screenDirty = true;
                this.lastTime = GameView.currentTimeMillis();
                return true;
            case 13:
                scheduler.stopMusic();
                scheduler.playTrack(1, 0);
                resetTimer(3);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Ids 1 and 2 step the volume up or down. Ids 3 to 12 set it directly to (id - 2) * 10; for
     * example, id 7 gives 50. Id 0 does nothing here.
     */
    public final boolean onRowSelect(SlotRow menu, int itemId) {
        switch (itemId) {
            case 0:
                break;
            case 1:
                scheduler.volumeUp();
                break;
            case 2:
                scheduler.volumeDown();
                break;
            default: {
                int value;
                if ((value = itemId - 3 + 1) > 0 && value <= 10) {
                    scheduler.setVolume(value * 10);
                }
                break;
            }
        }
        return false;
    }

    public final void pause() {
    }
}
