/*
 * Runs the MIDlet with JAD properties that turn on the "Get more games" option. It swaps
 * MicroEmulator for a proxy that records each platformRequest URL and can make it fail. requests
 * and failRequests are static, so PromoFailureTest shares them through startWithPromotion. Tests
 * sort by name: d_ comes last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// Issue 4: the "Get more games" option from the suite's JAD properties, interruptions and a new screen size.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest extends Harness
{
    /**
     * URLs in the order the game asked the phone to open them.
     */
    static final Vector<String> requests = new Vector<String>();
    /**
     * When true, the proxy records the URL and then throws ConnectionNotFoundException, as a phone
     * with no browser would.
     */
    static boolean failRequests = false;

    // Starts the MIDlet with the promotion's JAD properties; the phone's platformRequest is watched.
    static void startWithPromotion() throws Exception
    {
        File jad = File.createTempFile("promo", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        // The doubled backslash writes a literal backslash-n into the JAD; PromoFailureTest
        // expects the game to show it as a line break.
        out.write(("gmg-enabled: true\ngmg-url: http://127.0.0.1:8080/games\ngmg-text: true\ngmg-image: /ml.png\n"
                + "gmg-alter-text: Our games\\nare waiting\ngmg-alter-image: /de1.png\ngmg-option: Free games\n"
                + "gmg-option-yes: Go\ngmg-option-no: Later\n").getBytes("UTF-8"));
        out.close();
        // If the MIDlet is already running in this JVM, start ignores these options.
        start("--propertiesjad", jad.getPath());
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every call except platformRequest goes on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(PromoTest.class.getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest"))
                    {
                        requests.addElement((String) args[0]);
                        if (failRequests)
                        {
                            throw new javax.microedition.io.ConnectionNotFoundException("no browser");
                        }
                        // False tells the MIDlet, per MIDP, that it need not exit before the
                        // request is handled.
                        return Boolean.FALSE;
                    }
                    return method.invoke(host, args);
                }));
        waitScreen(2);
        press(FIRE);
        waitScreen(16);
        // SOFT_LEFT answers No to the sound question, so the menu opens with sound off.
        press(SOFT_LEFT);
        waitScreen(3);
    }

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        startWithPromotion();
    }

    static String label()
    {
        return (String) get(GameView.class, "menuLabel");
    }

    static void openPromotion()
    {
        for (int i = 0; i < 12 && !"Free games".equals(label()); ++i)
        {
            press(RIGHT);
        }
        assertEquals("Free games", label());
        press(FIRE);
        // Fails unless FIRE on the option opens screen 46.
        waitScreen(46);
    }

    @Test
    public void a_promotionShowsImageAndTextAndNoGoesBack()
    {
        openPromotion();
        assertNotNull(get(GameView.class, "adImageObj"));
        // The link text comes from the locale strings, not from the JAD.
        assertEquals(LocaleStrings.get("gmt"), get(GameView.class, "adLinkText"));
        assertEquals("Go", label());
        press(RIGHT);
        assertEquals("Later", label());
        press(FIRE);
        waitScreen(3);
        // Choosing Later must not ask the phone to open anything.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void b_hideNotifyLeavesTheRoundForTheMenuAndShowNotifyRestoresTheVolume()
    {
        // The sound is turned on here because startWithPromotion answered No, and the volume check
        // below needs it.
        GameView.musicOff = 0;
        GameView.music.setMuted(false);
        // Option id 5 starts a round: the wait below needs screen 5 and gameState 0.
        for (int i = 0; i < 12 && GameView.menuOptionsArray[GameView.selectedOption] != 5; ++i)
        {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("round", () -> screen() == 5 && ((Number) get(GameScreen.class, "gameState")).intValue() == 0);
        // The call comes while the game's thread draws a frame: the frame's end opens the menu, on Resume.
        set(GameView.class, "suppressPaint", (byte) 1);
        GameView.instance.hideNotify();
        set(GameView.class, "suppressPaint", (byte) 0);
        waitScreen(3);
        waitFor("Resume", () -> "Resume".equals(label()));
        assertEquals(-2, GameView.midiGameState);
        // Leaving also mutes the player, and showNotify sets the volume to 40.
        assertEquals(true, get(MusicPlayer.class, GameView.music, "muted"));
        GameView.instance.showNotify();
        assertEquals(40, get(MusicPlayer.class, GameView.music, "volume"));
        // The round was left before its stage loaded: Resume loads it.
        press(FIRE);
        // A positive levelWidth shows the stage has loaded.
        waitFor("stage", () -> ((Number) get(GameScreen.class, "levelWidth")).intValue() > 0);
        GameView.instance.hideNotify();
        waitScreen(3);
    }

    @Test
    public void c_sizeChangedLaysTheScreensOutAgain()
    {
        GameView.instance.sizeChanged(240, 320);
        press(RIGHT);
        // After the resize, the options must sit one menu-font height above the new bottom edge of
        // 320.
        waitFor("menu laid out", () -> ((Number) get(GameView.class, "menuOptionsTop")).intValue()
                == 320 - GameView.menuFont.getHeight());
        assertEquals(240, get(GameScreen.class, "viewWidth"));
        openPromotion();
        // The intermediate image is rebuilt at the new width.
        assertEquals(240, ((javax.microedition.lcdui.Image) get(GameView.class, "imageIntermediate")).getWidth());
        press(RIGHT);
        press(FIRE);
        waitScreen(3);
        // Set back to 176 by 220 for the next test.
        GameView.instance.sizeChanged(176, 220);
    }

    @Test
    public void d_yesHandsTheUrlToThePhoneAndEnds()
    {
        openPromotion();
        press(FIRE);
        // The list holds only the JAD's gmg-url: none of this class's earlier tests made a
        // request.
        assertEquals("[http://127.0.0.1:8080/games]", requests.toString());
        waitFor("destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Init));
    }
}
