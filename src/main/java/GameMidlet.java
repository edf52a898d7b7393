import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas once, shows it and runs its loop on a thread of its own.
 * The loop ends when GameCanvas.exitFlag is set, and then ends the application.
 */
public class GameMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GamePlay.pauseIfNeeded();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.exitFlag = true;
        SoundPlayer.stop();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
