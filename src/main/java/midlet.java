/*
 * Hosts one GameView: the first startApp creates, shows and starts it, a later startApp resumes it
 * if it is still current, pauseApp pauses it and destroyApp stops it before exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet {
    private Display display;
    private GameView gameView;
    public static Display disp;

    public void startApp() {
        display = Display.getDisplay(this);
        // Kept static so the Display can be reached without this instance.
        disp = display;
        
        Displayable currentScreen;
        if ((currentScreen = display.getCurrent()) == null) {
            gameView = new GameView(this);
            display.setCurrent(gameView);
            gameView.start();
            return;
        }
        if (currentScreen == gameView) {
            gameView.resume();
        }
    }

    public void pauseApp() {
        if (gameView != null) {
            gameView.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (gameView != null) {
            gameView.stop();
        }
        notifyDestroyed();
    }
}
