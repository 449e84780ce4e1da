/*
 * Vibrates the phone for the given milliseconds when effects are enabled and a Display was given;
 * otherwise playEffect does nothing.
 */
import javax.microedition.lcdui.Display;

// Sound effects: the phone's vibration through the Display.
public final class Sound
{
    private static Display display = null;
    /**
     * Starts off until setEnabled(true).
     */
    private static boolean enabled = false;

    public Sound(Display display)
    {
        Sound.display = display;
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
    }

    public static void playEffect(int ms)
    {
        if (enabled && display != null)
        {
            display.vibrate(ms);
        }
    }
}
