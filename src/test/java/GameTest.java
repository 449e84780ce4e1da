/*
 * Drives the running MIDlet through the Harness: keys are pressed on GameView, and GameScreen and
 * GameView fields and methods are read, written and called by name to check and steer play. The
 * tests run in name order, k_ before kb_, and share one game. Each starts where the one before
 * left off, with that round, player position, lives and score. startGame brings the game to the
 * menu once; the tests then wait on conditions with waitFor rather than fixed sleeps, so changing
 * one test's end state can break those after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game of issue 3, played through GameView and GameScreen as the MIDlet joins them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Harness
{
    /**
     * The parameter types of spawnObject and createActor, which each take five ints.
     */
    private static final Class<?>[] FIVE_INTS = { int.class, int.class, int.class, int.class, int.class };

    @BeforeClass
    public static void startGame()
    {
        // Screens 2, 16 and 3 are awaited in turn; screen 3 is the menu that later tests return
        // to.
        start();
        waitScreen(2);
        press(FIRE);
        waitScreen(16);
        press(SOFT_LEFT);
        waitScreen(3);
    }

    static int game(String name)
    {
        // Going through Number lets byte, short and int fields all compare as ints.
        return ((Number) get(GameScreen.class, name)).intValue();
    }

    static void setGame(String name, Object value)
    {
        set(GameScreen.class, name, value);
    }

    static Actor[] actors()
    {
        return (Actor[]) get(GameScreen.class, "actors");
    }

    // Skips "Get ready" as a key does, once the round screen shows.
    static void skipRoundScreen()
    {
        // Waiting on both values makes the key land on a round screen whose stage has loaded;
        // waiting for invulnTimer 0 makes later checks see the player after the blinking ends.
        waitFor("round screen", () -> game("gameState") == 0 && game("stageLoaded") == 1);
        press(KEY_0);
        waitFor("round", () -> game("gameState") == 1);
        waitFor("no longer blinking", () -> game("invulnTimer") == 0);
    }

    static void hold(int key, String what, Check until)
    {
        GameView.instance.keyPressed(key);
        try
        {
            // The finally releases the key even when the wait fails, so no key stays held for the
            // next test.
            waitFor(what, until);
        }
        finally
        {
            GameView.instance.keyReleased(key);
        }
    }

    // Calls a GameScreen method between two frames, as the game's own code would.
    static Object between(String method, Class<?>[] types, Object... args)
    {
        set(GameView.class, "renderPaused", (byte) 1);
        // The pause and the 200 ms wait let the frame in progress finish before the call; the flag
        // is cleared even when the call throws.
        sleep(200);
        try
        {
            return call(GameScreen.class, method, types, args);
        }
        finally
        {
            set(GameView.class, "renderPaused", (byte) 0);
        }
    }

    static int spawnItem(int x, int y, int type)
    {
        // Returns the object slot the new item took.
        return ((Number) between("spawnObject", FIVE_INTS, x, y, 0, -1, type)).intValue();
    }

    static int enemy(int x, int y, int type)
    {
        // Returns the actor index that createActor used, which the tests then look up in actors().
        return ((Number) between("createActor", FIVE_INTS, x, y, type, -1, 0)).intValue();
    }

    static int itemCount()
    {
        int count = 0;
        for (byte type : (byte[]) get(GameScreen.class, "objType"))
        {
            // Free slots hold a negative type, as e_ shows when it sets them back to -1.
            count += type >= 0 ? 1 : 0;
        }
        return count;
    }

    // Walks right through the menu until the option shows.
    static void select(int wanted)
    {
        // At most 12 presses, so an option missing from the menu fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 12 && GameView.menuOptionsArray[GameView.selectedOption] != wanted; ++i)
        {
            press(RIGHT);
        }
        assertEquals(wanted, GameView.menuOptionsArray[GameView.selectedOption]);
    }

    static void typeKeys(String keys)
    {
        for (int i = 0; i < keys.length(); ++i)
        {
            press(keys.charAt(i));
        }
    }

    @Test
    public void a_startShowsTheRoundScreenThenTheRound()
    {
        // FIRE on the menu leads to round index 0 with 4 lives; the ground is row 132, which puts
        // playerY at 132 * 8 = 1056.
        press(FIRE);
        waitFor("round screen", () -> screen() == 5 && game("gameState") == 0 && game("stageLoaded") == 1);
        assertEquals(0, game("levelIndex"));
        skipRoundScreen();
        assertEquals(0, game("scoreValue"));
        assertEquals(4, game("livesLeft"));
        assertEquals(96, game("playerX"));
        assertEquals(132 * 8, game("playerY"));
        assertNotNull(((Actor) get(GameScreen.class, "stageLabel")).image);
        assertEquals("Menu", get(GameView.class, "line2"));
        // The volume is read off the MusicPlayer instance that GameView holds.
        assertEquals(40, get(MusicPlayer.class, get(GameView.class, "music"), "volume"));
    }

    @Test
    public void b_movingWalksJumpsThroughPlatformsAndFallsOffTheirEnds()
    {
        // The player walks to x 120 and back, then jumps onto the platform above, landing at
        // playerY 1040 - 24 = 1016. Walking off its end gives playerState 2 until the player is
        // back on 1056.
        hold(RIGHT, "walk right", () -> game("playerX") >= 120);
        int x = game("playerX");
        hold(LEFT, "walk left", () -> game("playerX") < x);
        hold(RIGHT, "walk right", () -> game("playerX") >= 120);
        hold(UP, "jump", () -> game("playerY") < 1056 - 40);
        waitFor("landed on the platform above", () -> game("playerY") == 1040 - 24 && game("playerState") <= 1);
        hold(RIGHT, "walk off the end", () -> game("playerState") == 2);
        waitFor("fell to the ground", () -> game("playerY") == 1056 && game("playerState") <= 1);
        hold(LEFT, "walk back", () -> game("playerX") <= 110);
    }

    @Test
    public void c_rainbowArcsOutCanBeWalkedOnAndFallsWhenJumpedOn()
    {
        // Past x 180 nothing is overhead, so the arc can rise; the rainbow is expected 24 px ahead
        // of the player and 8 px above the ground, at 1048.
        hold(RIGHT, "clear of the platform above", () -> game("playerX") >= 180);
        int px = game("playerX");
        press(FIRE);
        waitFor("rainbow", () -> game("growingRainbow") >= 0);
        int slot = game("growingRainbow");
        waitFor("arc done", () -> game("growingRainbow") == -1);
        assertEquals(px + 24, ((short[]) get(GameScreen.class, "rainbowX"))[slot]);
        assertEquals(1056 - 8, ((short[]) get(GameScreen.class, "rainbowY"))[slot]);
        // Standing on the rainbow puts playerY above 1040, and a jump from it sets its falling
        // flag.
        hold(RIGHT, "on the rainbow", () -> game("standingRainbow") == slot && game("playerY") < 1040);
        press(UP);
        waitFor("rainbow falls", () -> ((byte[]) get(GameScreen.class, "rainbowFalling"))[slot] == 1);

        // Items spawned at the player's x just below the ground are picked up, as the waits show:
        // type 15 gives shotLevel 2 and type 16 gives rainbowSpeed 35, after which one FIRE uses
        // both shots.
        spawnItem(game("playerX"), 1056 + 8, 15);
        waitFor("more rainbows", () -> game("shotLevel") == 2);
        spawnItem(game("playerX"), 1056 + 8, 16);
        waitFor("faster rainbows", () -> game("rainbowSpeed") == 35);
        waitFor("standing", () -> game("playerState") <= 1 && game("growingRainbow") == -1 && game("throwCooldown") == 0);
        press(FIRE);
        waitFor("second rainbow", () -> game("shotsRemaining") == 0 && game("growingRainbow") == -1);
    }

    @Test
    public void d_enemiesMoveShootDieToRainbowsAndCostALife()
    {
        // On a slow machine the tests before may have used up the round's time.
        setGame("stageTimer", (short) 600);
        // Counts live actors by a non-null image, the same test that Actor.isAlive makes.
        int active = 0;
        for (Actor a : actors())
        {
            active += a.image != null ? 1 : 0;
        }
        assertTrue("enemies near the start", active > 0);

        // Going to x 4 or less keeps the new rainbow clear of the ones c_ left; deactivateActors
        // then empties the field, so the player meets only the target.
        hold(LEFT, "away from the old rainbows", () -> game("playerX") <= 4);
        hold(RIGHT, "face right", () -> game("facing") == 0);
        waitFor("standing", () -> game("playerState") <= 1 && game("growingRainbow") == -1 && game("throwCooldown") == 0);
        between("deactivateActors", new Class<?>[0]);
        int score = game("scoreValue");
        int items = itemCount();
        // The key goes in first, so the rainbow starts in the enemy's first frame.
        GameView.instance.keyPressed(FIRE);
        // A type 63 enemy is placed 36 px ahead on the player's row.
        int target = enemy(game("playerX") + 36, game("playerY"), 63);
        GameView.instance.keyReleased(FIRE);
        waitFor("enemy dies", () -> actors()[target].image == null);
        // An item the player catches on the way may add to the 1000 points.
        assertTrue("lives " + game("livesLeft") + " state " + game("gameState") + "/" + game("playerState")
                + " score " + game("scoreValue") + " was " + score, game("scoreValue") >= score + 1000);
        // The kill must add at least one item.
        assertTrue(itemCount() > items);

        // A type 68 enemy must move and, within the first 15 actor slots, give rise to an actor
        // whose actorCode is 76.
        int shooter = enemy(250, 1056, 68);
        int x = actors()[shooter].x;
        waitFor("shooter moves", () -> actors()[shooter].x != x);
        waitFor("shot", () -> {
            for (int i = 0; i < 15; ++i)
            {
                if (actors()[i].image != null && ((byte[]) get(GameScreen.class, "actorCode"))[i] == 76)
                {
                    return true;
                }
            }
            return false;
        });

        // A type 62 enemy placed on the player costs a life: playerState 4, then the round screen,
        // with the player back on row 132.
        int lives = game("livesLeft");
        enemy(game("playerX"), game("playerY"), 62);
        waitFor("hit", () -> game("playerState") == 4);
        waitFor("restart", () -> game("gameState") == 0);
        assertEquals(lives - 1, game("livesLeft"));
        skipRoundScreen();
        assertEquals(132 * 8, game("playerY"));
    }

    @Test
    public void e_itemsScoreGiveLettersAndLives()
    {
        // The fruit takes the last free slot; the others hold items out of sight.
        byte[] types = (byte[]) get(GameScreen.class, "objType");
        // Every free slot gets a type 21 item at y 8, far above the player, with dy -1 and timer
        // 0. The fruit must then take slot 99, and these slots are freed again afterwards.
        Vector<Integer> filled = new Vector<Integer>();
        for (int i = 0; i < 99; ++i)
        {
            if (types[i] < 0)
            {
                ((short[]) get(GameScreen.class, "objY"))[i] = 8;
                ((byte[]) get(GameScreen.class, "objDy"))[i] = -1;
                ((byte[]) get(GameScreen.class, "objTimer"))[i] = 0;
                ((byte[]) get(GameScreen.class, "objFrame"))[i] = 21;
                types[i] = 21;
                filled.addElement(i);
            }
        }
        int score = game("scoreValue");
        // The fruit is worth 10 points.
        assertEquals(99, spawnItem(game("playerX"), 1056 + 8, 21));
        waitFor("fruit", () -> game("scoreValue") == score + 10);
        for (int i : filled)
        {
            types[i] = -1;
        }

        int lives = game("livesLeft");
        for (int letter = 8; letter <= 14; ++letter)
        {
            // Letters 8 to 14 each add one bit: letter 8 gives 1, letter 9 gives 3, and letter 14
            // gives 127, all seven bits.
            final int bits = (1 << (letter - 7)) - 1;
            if (letter == 14)
            {
                // The last letter's points pass 100,000: a life for each.
                setGame("scoreValue", 100000 - 700);
            }
            spawnItem(game("playerX"), 1056 + 8, letter);
            waitFor("letter " + letter, () -> game("bonusLetters") == bits);
        }
        // From 99300 the last letter lands exactly on 100000, and lives rise by 2.
        assertEquals(100000, game("scoreValue"));
        assertEquals(lives + 2, game("livesLeft"));

        // A star out of sight leaves alone an enemy that stands on an item in sight.
        int points = game("scoreValue");
        // A type 117 object with dy 0 is placed 180 px above the ground. The score must not change
        // within 300 ms, and the enemy is then removed so it cannot touch the player later.
        between("spawnObject", FIVE_INTS, 200, 1056 - 180, 0, 0, 117);
        spawnItem(200, 1056, 21);
        int e = enemy(200, 1056, 62);
        sleep(300);
        assertEquals(points, game("scoreValue"));
        actors()[e].deactivate();

        // The revealed item must appear at x 136, which is tile column 17 times 8.
        revealHiddenItem();
        boolean found = false;
        for (int i = 0; i < 100; ++i)
        {
            found |= ((short[]) get(GameScreen.class, "objX"))[i] == 17 * 8 && ((byte[]) get(GameScreen.class, "objType"))[i] >= 0;
        }
        assertTrue(found);
    }

    static void revealHiddenItem()
    {
        // From x 100 or less, facing right, the rainbow reaches the type 99 tile at column 17, row
        // 134. A one-pixel scan there counts 1 before the shot and 0 after.
        hold(LEFT, "under the hidden tiles", () -> game("playerX") <= 100);
        hold(RIGHT, "face right", () -> game("facing") == 0);
        waitFor("ready", () -> game("growingRainbow") == -1 && game("throwCooldown") == 0);
        assertEquals(1, TileMap.scan(null, 17 * 8, 134 * 8, 1, 1, 99, 99));
        press(FIRE);
        waitFor("hidden item", () -> TileMap.scan(null, 17 * 8, 134 * 8, 1, 1, 99, 99) == 0);
    }

    @Test
    public void f_timeRunsOutTheEnemiesGetAngryAndTheWaterDrowns()
    {
        int lives = game("livesLeft");
        // Lowering stageTimer steps through the warnings: 240 shows the hurry banner, 82 makes the
        // enemies angry, and -150 lets the water rise until the player drowns and loses a life.
        setGame("stageTimer", (short) 240);
        waitFor("hurry", () -> game("hurryShown") == 1);
        setGame("stageTimer", (short) 82);
        waitFor("angry", () -> game("angryMode") == 1 && game("bannerState") == 4);
        setGame("stageTimer", (short) -150);
        waitFor("water", () -> game("waterHeight") > 0);
        waitFor("drowned", () -> game("playerState") == 4);
        waitFor("restart", () -> game("gameState") == 0);
        assertEquals(lives - 1, game("livesLeft"));
        skipRoundScreen();
    }

    @Test
    public void g_theMenuKeyPausesAndResumeCarriesOn()
    {
        int x = game("playerX");
        // SOFT_RIGHT during play opens the menu with Resume; FIRE goes back with gameState and
        // playerX unchanged.
        press(SOFT_RIGHT);
        waitScreen(3);
        assertEquals("Resume", get(GameView.class, "menuLabel"));
        press(FIRE);
        waitScreen(5);
        assertEquals(1, game("gameState"));
        assertEquals(x, game("playerX"));
    }

    @Test
    public void h_theGoalRowDropsTheChestAndStartsTheNextRound()
    {
        // Placing the player three rows above row 69 reaches the goal. The chest appears in actor
        // slot 7, opens and drops more than five items, and then round index 1 follows.
        setGame("playerX", 120);
        setGame("playerY", (69 - 3) * 8);
        waitFor("chest", () -> game("bossMode") == 1 && actors()[7].image != null);
        waitFor("opened", () -> game("dropState") == 1);
        waitFor("scattered", () -> game("dropCount") > 5);
        waitFor("next round", () -> game("levelIndex") == 1 && game("gameState") == 0);
        skipRoundScreen();
    }

    @Test
    public void k_theFourthRoundIsABossBeatenWithRainbows()
    {
        skipRoundScreen();
        // Each typing of 64394 ends the round; after two, round index 3 starts its boss with 10
        // hit points once the player is three rows above row 76.
        typeKeys("64394");
        waitFor("round 3", () -> game("levelIndex") == 2 && game("gameState") == 0);
        skipRoundScreen();
        typeKeys("64394");
        waitFor("round 4", () -> game("levelIndex") == 3 && game("gameState") == 0);
        skipRoundScreen();
        setGame("playerX", 120);
        setGame("playerY", (76 - 3) * 8);
        waitFor("boss", () -> game("bossActive") == 1 && game("bossMode") == 1);
        assertEquals(10, game("bossHpLeft"));
        assertNotNull(actors()[14].image);

        hold(RIGHT, "face right", () -> game("facing") == 0);
        Actor boss = actors()[0];
        // The boss is moved 40 px ahead and 30 px up, into the rainbow's arc; one hit takes 1
        // point.
        boss.setPosition(game("playerX") + 40, game("playerY") - 30);
        press(FIRE);
        waitFor("hit", () -> game("bossHpLeft") == 9);

        // With 1 point left, the next hit starts the boss's death, then the chest, then round
        // index 4.
        setGame("bossHpLeft", (byte) 1);
        waitFor("ready", () -> game("bossAnimTimer") == 0 && game("growingRainbow") == -1 && game("throwCooldown") == 0);
        boss.setPosition(game("playerX") + 40, game("playerY") - 30);
        press(FIRE);
        waitFor("beaten", () -> game("bossDying") == 1);
        waitFor("chest", () -> game("bossActive") == 0 && actors()[7].image != null);
        waitFor("next island", () -> game("levelIndex") == 4 && game("gameState") == 0);
        skipRoundScreen();
    }

    @Test
    public void i_gameOverGoesToNameEntryWhenTheScoreMakesTheTable()
    {
        // With one life and 95000 points, the next hit ends the game with a score that makes the
        // table.
        setGame("livesLeft", 1);
        setGame("scoreValue", 95000);
        enemy(game("playerX"), game("playerY"), 62);
        waitFor("game over", () -> game("gameState") == 3);
        // A player still pressing keys as the name entry opens.
        waitFor("name entry", () -> {
            // Keys go on being tapped while the screen changes; the name entry must still open and
            // hold its ABC value.
            GameView.instance.keyPressed(LEFT);
            sleep(5);
            GameView.instance.keyReleased(LEFT);
            return screen() == 6 && get(GameView.class, "ABC") != null;
        });
        waitScreen(6);
        press(FIRE);
        waitScreen(7);
        // The table row of the new score is highlightRow + 1.
        assertEquals(95000, GameView.highscores.scoreAt(GameView.highlightRow + 1));
        press(FIRE);
        waitScreen(3);
    }

    @Test
    public void j_cheatCodesGiveLivesLettersAndTheNextRound()
    {
        // Menu option 5 leads to a round screen. After the hidden item is revealed, a second new
        // game finds the type 99 tile again.
        select(5);
        press(FIRE);
        skipRoundScreen();
        // A new game on the same round finds its hidden items again.
        revealHiddenItem();
        press(SOFT_RIGHT);
        waitScreen(3);
        select(5);
        press(FIRE);
        skipRoundScreen();
        assertEquals(1, TileMap.scan(null, 17 * 8, 134 * 8, 1, 1, 99, 99));
        // Each code is typed as key presses: the first sets livesLeft to 99, the second sets
        // bonusLetters to 127, and 64394 ends the round.
        typeKeys("24274762849");
        assertEquals(99, game("livesLeft"));
        typeKeys("02304945380");
        assertEquals(127, game("bonusLetters"));
        typeKeys("64394");
        waitFor("round 2", () -> game("levelIndex") == 1);
    }

    @Test
    public void kb_theSecondIslandsBossDropsSticksThatKill()
    {
        // levelIndex 6 plus one skip gives index 7. Its boss and the stick in actor slot 3 must
        // appear, with the stick counted as falling once its height is not 10.
        setGame("levelIndex", 6);
        typeKeys("64394");
        waitFor("round 8", () -> game("levelIndex") == 7 && game("gameState") == 0);
        skipRoundScreen();
        setGame("playerX", 120);
        setGame("playerY", (63 - 3) * 8);
        waitFor("boss", () -> game("bossActive") == 1 && game("bossStarted") == 1);
        int lives = game("livesLeft");
        Actor boss = actors()[0];
        Actor stick = actors()[3];
        waitFor("a stick falls", () -> stick.image != null && stick.height != 10);
        // The boss keeps high above; only its stick comes down on the player.
        setGame("bossTargetY", 0);
        // The boss is held at y 0 so only the stick can touch the player, who is moved 8 px left
        // of it.
        boss.y = 0;
        setGame("playerX", stick.x - 8);
        waitFor("hit", () -> game("playerState") == 4);
        waitFor("restart", () -> game("gameState") == 0);
        assertEquals(lives - 1, game("livesLeft"));
    }

    @Test
    public void l_theEndingScrollsItsCreditsAndFireGoesBackAfterThreeSeconds()
    {
        // From index 10, two skips end the last round and start the ending, gameState 5, once its
        // scroll has begun.
        setGame("levelIndex", 10);
        typeKeys("64394");
        waitFor("round 12", () -> game("levelIndex") == 11 && game("gameState") == 0);
        skipRoundScreen();
        typeKeys("64394");
        waitFor("ending", () -> game("gameState") == 5 && game("stateChanged") == 0
                && game("endScrollY") > 0 && GameView.textBox.scrollOffset == game("endScrollY"));
        int y = creditsScrolled();
        // FIRE in the first three seconds keeps the ending on and the credits go on scrolling;
        // after 3000 ms FIRE leads to screen 7, and FIRE again back to the menu.
        press(FIRE);
        assertEquals(5, game("gameState"));
        assertTrue(creditsScrolled() > y);
        sleep(3000);
        press(FIRE);
        waitScreen(7);
        press(FIRE);
        waitScreen(3);
    }

    private static int creditsScrolled()
    {
        TextBox t = GameView.textBox;
        // Computed from the line position and the offset; the test needs only that this value
        // rises as the credits move.
        return t.scrollPos * t.lineHeight - t.scrollOffset;
    }
}
