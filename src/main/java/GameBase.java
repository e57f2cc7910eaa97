/**
 * Static services shared by every subclass; each must be assigned before any subclass uses it.
 */
abstract class GameBase {
    /** 
     * Assets management class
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
     * The settings screen
     */
    public static Config selectedScreen;
}
