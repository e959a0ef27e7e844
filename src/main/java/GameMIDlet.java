import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the phone runs this MIDlet, which shows the game canvas.
 */
public class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // The canvas is made once; a resumed MIDlet shows the same game again.
        if (this.game == null) {
            this.game = new Game();
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
