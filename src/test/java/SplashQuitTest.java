import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Issue 2: the right soft key on the splash ends the MIDlet.
public class SplashQuitTest extends Harness
{
    @Test
    public void rightSoftKeyOnTheSplashQuits()
    {
        // Pressed while the splash loads: a second after loading it moves on by itself.
        Headless.main(new String[] { "--usesystemclassloader", "Init" });
        waitFor("started", () -> GameView.instance != null);
        // A call comes in and ends while the splash loads.
        GameView.instance.hideNotify();
        GameView.instance.showNotify();
        GameView.instance.keyPressed(SOFT_RIGHT);
        waitFor("destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Init) && !GameView.renderThread.isAlive());
        // After quitting from the splash, the screen is still 0.
        assertEquals(0, screen());
    }
}
