import org.junit.Test;
import org.microemu.MIDletBridge;

// Issue 2: the right soft key on the splash ends the MIDlet.
public class SplashQuitTest extends Harness
{
    @Test
    public void rightSoftKeyOnTheSplashQuits()
    {
        start();
        press(SOFT_RIGHT);
        waitFor("destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Init) && !GameView.renderThread.isAlive());
    }
}
