import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Issue 4: where the phone cannot open the URL, the alternative text and image show.
public class PromoFailureTest extends Harness
{
    @Test
    public void aFailedRequestShowsTheAlternativeAndSelectGoesBack() throws Exception
    {
        // This starts its own MIDlet, where platformRequest throws ConnectionNotFoundException.
        PromoTest.startWithPromotion();
        PromoTest.failRequests = true;
        PromoTest.openPromotion();
        press(FIRE);
        waitScreen(49);
        assertNotNull(get(GameView.class, "adImageObj"));
        // The backslash-n written in the JAD arrives as a newline.
        assertEquals("Our games\nare waiting", get(GameView.class, "adTextResource"));
        press(FIRE);
        waitScreen(3);
    }
}
