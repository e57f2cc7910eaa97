/**
 * Static services shared by every subclass; each must be assigned before any subclass uses it.
 */
abstract class GameBase {
    /** 
     * The game canvas: main loop, input and texts
     */
    public static GameView gameView;
    /** 
     * Drawing Area Class
     */
    public static SpriteCanvas canvas;
    /** 
     * RMS Management class
     */
    public static RecordStoreStream recordStore;
    /** 
     * Sound playback scheduler
     */
    public static Scheduler scheduler;
    /** 
     * The maze game screen
     */
    public static Config gameScreen;
}
