import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the one GameScreen and starts its game thread.
 */
public class AppHost extends MIDlet
{
    // The name text box is shown on this display, and then the canvas again.
    public static Display display;

    protected void startApp()
    {
        // startApp runs again after every pause, but the canvas and its thread are made once.
        if (display == null)
        {
            display = Display.getDisplay(this);
            display.setCurrent(new GameScreen(this));
            // The thread is started only once, with the canvas.
            GameScreen.gameThread.start();
        }
        // This also clears the flag on the first start.
        GameScreen.isHidden = false;
    }

    // The game thread idles while the game is hidden.
    protected void pauseApp()
    {
        GameScreen.isHidden = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        // The game is stopped before the MIDlet reports itself destroyed.
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
