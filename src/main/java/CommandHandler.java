import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Takes the snapshot when the viewfinder's command is chosen, then puts the game canvas back.
 */
final class CommandHandler implements CommandListener {
    private SnapshotCanvas snapshot;

    public CommandHandler(SnapshotCanvas snapshot, Displayable screen) {
        this.snapshot = snapshot;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == SnapshotCanvas.getSnapshotCommand(snapshot)) {
            SnapshotCanvas.captureSnapshot(snapshot);
            GameView view = SnapshotCanvas.getEngine(snapshot);
            Display.getDisplay(view.midlet).setCurrent(view);
        }
    }
}
