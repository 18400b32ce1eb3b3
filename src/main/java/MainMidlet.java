/*
 * Creates the game canvas on the first start, shows it and runs it on a new thread. Every start
 * clears the pause flag. Destroying the MIDlet sets that flag, and setDisplay falls back to the
 * canvas when passed null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
{
    public static MainMidlet midlet;
    public static CarRacingGame canvas;
    public boolean started = false;

    public void startApp()
    {
        // MIDP can call startApp again after a pause, so this guard stops a second canvas and
        // thread being made.
        if (!started)
        {
            started = true;
            midlet = this;
            canvas = new CarRacingGame(this);
            PngCanvas.running = true;
            setDisplay(canvas);
            PngCanvas.gameThread = new Thread(canvas);
            PngCanvas.gameThread.start();
        }
        PngCanvas.paused = false;
    }

    public void pauseApp()
    {
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        PngCanvas.paused = true;
    }

    public void setDisplay(Displayable displayable)
    {
        if (displayable == null)
            displayable = canvas;
        Display.getDisplay(this).setCurrent(displayable);
        Display.getDisplay(this);
    }
}
