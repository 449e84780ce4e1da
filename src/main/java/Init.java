import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the program's start. It hands the display to GameView, whose thread runs the game.
public final class Init extends MIDlet
{
    protected void startApp()
    {
        if (GameView.instance == null)
        {
            new GameView(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
