/*
 * Runs through the menus on one MIDlet run, with tests sorted by name so each starts where the
 * previous one left off. Most tests end by going back to screen 3, where the next test's select
 * expects to begin. Keys go through Harness.press. Checks read GameView's private fields by
 * reflection. Later tests depend on earlier ones: the name entered in h_ is read back from storage
 * in i_. z_ sorts last because it ends the MIDlet, and start would not launch it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The menus of issue 2, in the order a player meets them on a first start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness
{
    @BeforeClass
    public static void startMidlet()
    {
        start();
    }

    private static String label()
    {
        return (String) get(GameView.class, "menuLabel");
    }

    /**
     * menuOptionsArray maps the selected slot to an option id, so the test finds options by id,
     * whatever their position.
     */
    private static int option()
    {
        return GameView.menuOptionsArray[GameView.selectedOption];
    }

    // Walks right through the menu until the option shows.
    private static void select(int wanted)
    {
        // Stops after 12 presses; if the id never shows, the assertion below fails.
        for (int i = 0; i < 12 && option() != wanted; ++i)
        {
            press(RIGHT);
        }
        assertEquals(wanted, option());
    }

    @Test
    public void a_splashLoadsToFullThenLanguageListThenSoundQuestion()
    {
        // Read with no wait: once start has seen initialised set, progress must already read 100.
        assertEquals(100, ((Number) get(GameView.class, "progressPercent")).intValue());
        waitScreen(2);
        assertEquals(2, LocaleStrings.size());
        // FIRE takes the first language in the list.
        press(FIRE);
        waitScreen(16);
        // b_ answers Yes with SOFT_RIGHT, so line2 holds that key's label and line1 the other.
        assertEquals("Yes", get(GameView.class, "line2"));
        assertEquals("No", get(GameView.class, "line1"));
    }

    @Test
    public void b_soundQuestionYesPlaysMenuMusic()
    {
        press(SOFT_RIGHT);
        waitScreen(3);
        assertEquals(0, GameView.musicOff);
        // Polled because the music state changes on the game's own thread.
        waitFor("menu music", () -> GameView.midiGameState == GameView.titleMusic);
    }

    @Test
    public void c_menuWalksThroughItsOptionsWithColourArrows()
    {
        Vector<String> labels = new Vector<String>();
        // Six RIGHT presses come back to Start, so the menu holds exactly six options here, and
        // LEFT from Start wraps around to Quit.
        for (int i = 0; i < 6; ++i)
        {
            labels.addElement(label());
            press(RIGHT);
        }
        assertEquals("[Start, Help, Sound on, Scores, Language, Quit]", labels.toString());
        assertEquals("Start", label());
        press(LEFT);
        assertEquals("Quit", label());
        // The arrow colour step must change within 300 ms with no key pressed.
        int colour = ((Number) get(GameView.class, "arrowColorStep")).intValue();
        sleep(300);
        assertTrue(colour != ((Number) get(GameView.class, "arrowColorStep")).intValue());
    }

    // MicroEmulator's flushGraphics repaints through paint: a host's repaint that drew a whole frame would flush and so ask for the next, without end.
    @Test
    public void ca_hostRepaintsOnlyShowTheGamesFrame()
    {
        // Five host repaints. Afterwards, fewer than 100 frames may follow in one second, which a
        // chain of self-requested repaints would exceed.
        for (int i = 0; i < 5; ++i)
        {
            GameView.instance.repaint();
            sleep(30);
        }
        int frames = ((Number) get(GameView.class, "frameCount")).intValue();
        sleep(1000);
        assertTrue(((Number) get(GameView.class, "frameCount")).intValue() - frames < 100);
    }

    @Test
    public void d_soundOptionTogglesAndSaysSo()
    {
        // Option id 11 is the one whose label reads Sound on or Sound off.
        select(11);
        press(FIRE);
        assertEquals(1, GameView.musicOff);
        assertEquals("Sound off", label());
        assertEquals(-2, GameView.midiGameState);
        // Toggled back so the later tests run with sound on.
        press(FIRE);
        assertEquals(0, GameView.musicOff);
        assertEquals("Sound on", label());
    }

    @Test
    public void e_languageOptionChangesEveryText()
    {
        select(2);
        press(FIRE);
        waitScreen(2);
        // The list runs down from its first language.
        press(DOWN);
        // One DOWN from index 0 selects language 1.
        assertEquals(1, GameView.selectedLanguage);
        press(FIRE);
        waitScreen(3);
        assertEquals("Deutsch", LocaleStrings.selected());
        assertEquals("Sprache", label());
        // Shows that only the texts change: Quit still follows Language, now as Ende.
        press(RIGHT);
        assertEquals("Ende", label());
        // Switches back with UP to index 0, so later tests find English labels.
        select(2);
        press(FIRE);
        waitScreen(2);
        press(UP);
        press(FIRE);
        waitScreen(3);
        assertEquals("Language", label());
    }

    @Test
    public void f_helpPagesScrollAndEndWithTheAboutText() throws Exception
    {
        select(4);
        press(FIRE);
        waitScreen(4);
        // The first help page is known by the word Walking in its first line.
        waitFor("first page", () -> lines().size() > 0 && ((String) lines().elementAt(0)).indexOf("Walking") >= 0);
        TextBox box = GameView.textBox;
        // Each RIGHT must show page p in menuSelected, and a zero menuRedraw before the next
        // press.
        for (int page = 1; page <= 4; ++page)
        {
            press(RIGHT);
            final int p = page;
            waitFor("page " + page, () -> ((Number) get(GameScreen.class, "menuSelected")).intValue() == p
                    && ((Number) get(GameScreen.class, "menuRedraw")).intValue() == 0);
        }
        // The lines are passed as the failure message, so a miss shows the page text.
        assertTrue(lines().toString(), lines().toString().indexOf("(c) 2005 Sample Soft") >= 0);
        assertEquals(0, ((Number) get(GameScreen.class, "menuHasNext")).intValue());
        press(LEFT);
        waitFor("page 3", () -> ((Number) get(GameScreen.class, "menuRedraw")).intValue() == 0);
        // With these bounds, DOWN moves scrollPos from 0 to 1 and UP moves it back.
        box.setBounds(8, 0, 60, 40, 0);
        press(DOWN);
        assertEquals(1, box.scrollPos);
        press(UP);
        assertEquals(0, box.scrollPos);
        press(SOFT_RIGHT);
        waitScreen(3);
    }

    private static Vector<?> lines()
    {
        // lines is an instance field, so the text box itself is passed as the target.
        return (Vector<?>) get(TextBox.class, GameView.textBox, "lines");
    }

    @Test
    public void g_scoresShowTheDefaultTableAndGoBack()
    {
        select(7);
        press(FIRE);
        waitScreen(7);
        // nameAt and scoreAt count from 1 to 10.
        assertEquals(10, GameView.highscores.count());
        Vector<String> names = new Vector<String>();
        for (int i = 1; i <= 10; ++i)
        {
            names.addElement(GameView.highscores.nameAt(i));
            // Scores must never rise down the table.
            assertTrue(i == 1 || GameView.highscores.scoreAt(i) <= GameView.highscores.scoreAt(i - 1));
        }
        // Sorted so the check covers the set of default names, whatever their score order.
        java.util.Collections.sort(names);
        assertEquals("[A.M, B.H, D.K, E.B, G.H, H.G, L.A, N.G, R.N, S.M]", names.toString());
        // Waits for the table to be laid out, then expects listScroll to move within 300 ms on its
        // own.
        waitFor("table", () -> get(GameView.class, "highscoreLines") != null);
        int y = ((Number) get(GameView.class, "listScroll")).intValue();
        sleep(300);
        assertTrue(y != ((Number) get(GameView.class, "listScroll")).intValue());
        assertEquals("Menu", get(GameView.class, "line2"));
        press(SOFT_RIGHT);
        waitScreen(3);
    }

    @Test
    public void h_nameEntryTakesThreeLettersAndHighlightsTheNewScore()
    {
        // 90000 must beat the whole default table to land in row 1 below.
        GameView.enterMenu(true, 90000);
        waitScreen(6);
        waitFor("letters", () -> get(GameView.class, "ABC") != null);
        assertEquals("BUB", new String((char[]) get(GameView.class, "currentPlayerName")));
        // Traced on BUB: DOWN turns B into C, RIGHT moves to the second letter, and UP turns U
        // into T, so the name becomes CTB.
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(FIRE);
        waitScreen(7);
        assertEquals("CTB", GameView.playerName2);
        assertEquals("CTB", GameView.highscores.nameAt(1));
        assertEquals(90000, GameView.highscores.scoreAt(1));
        // highlightRow counts from 0, while nameAt counts from 1.
        assertEquals(0, GameView.highlightRow);
        press(FIRE);
        waitScreen(3);

        // A score of 0 skips name entry and goes straight to the table, which still holds 10 rows.
        GameView.enterMenu(true, 0);
        waitScreen(7);
        assertEquals(10, GameView.highscores.count());
        press(FIRE);
        waitScreen(3);
    }

    @Test
    public void i_settingsAndScoresSurviveARestart() throws Exception
    {
        // The Cfg record is read field by field in the order byte, int, byte, byte, UTF; the name
        // h_ entered comes last.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.readRecord("Cfg")));
        assertEquals(1, in.readByte());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readByte());
        in.readByte();
        assertEquals("CTB", in.readUTF());

        // The fields are overwritten first, so only loadSettings can bring back the stored values.
        GameView.selectedLanguage = 1;
        GameView.musicOff = 1;
        GameView.playerName2 = "BUB";
        assertEquals(1, ((Number) call(GameView.class, "loadSettings", new Class<?>[0])).intValue());
        assertEquals(0, GameView.selectedLanguage);
        assertEquals(0, GameView.musicOff);
        assertEquals("CTB", GameView.playerName2);

        // A new Highscores over the same record sees h_'s entry, so the table was stored, not just
        // held in memory.
        Highscores again = new Highscores("HiS", 10);
        assertEquals(10, again.count());
        assertEquals("CTB", again.nameAt(1));
        assertEquals(90000, again.scoreAt(1));
    }

    @Test
    public void j_softKeyLabelsSlideAwayAfterAWhile()
    {
        select(7);
        press(FIRE);
        waitScreen(7);
        assertEquals("Menu", get(GameView.class, "line2"));
        press(KEY_0);
        // After seven idle seconds the label has not moved; the waits then see it slide (above 0)
        // and go (-1).
        sleep(7000);
        assertEquals(0, ((Number) get(GameView.class, "scroll1")).intValue());
        waitFor("sliding", () -> ((Number) get(GameView.class, "scroll1")).intValue() > 0);
        waitFor("gone", () -> ((Number) get(GameView.class, "scroll1")).intValue() == -1);
        press(SOFT_RIGHT);
        waitScreen(3);
    }

    @Test
    public void z_quitEndsTheMidlet()
    {
        select(8);
        press(FIRE);
        // Ends only when another MIDlet, or none, is current and the render thread has stopped.
        waitFor("destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Init) && !GameView.renderThread.isAlive());
    }
}
