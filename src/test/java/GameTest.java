import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game of issue 3, played through GameView and GameScreen as the MIDlet joins them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Harness
{
    private static final Class<?>[] FIVE_INTS = { int.class, int.class, int.class, int.class, int.class };

    @BeforeClass
    public static void startGame()
    {
        start();
        waitScreen(2);
        press(FIRE);
        waitScreen(16);
        press(SOFT_LEFT);
        waitScreen(3);
    }

    static int game(String name)
    {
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
        waitFor("round screen", () -> game("gameState") == 0 && game("loadingStage") == 1);
        press(KEY_0);
        waitFor("round", () -> game("gameState") == 1);
        waitFor("no longer blinking", () -> game("invulnTimer") == 0);
    }

    static void hold(int key, String what, Check until)
    {
        GameView.instance.keyPressed(key);
        try
        {
            waitFor(what, until);
        }
        finally
        {
            GameView.instance.keyReleased(key);
        }
    }

    static int spawnItem(int x, int y, int type)
    {
        return ((Number) call(GameScreen.class, "spawnObject", FIVE_INTS, x, y, 0, -1, type)).intValue();
    }

    static int enemy(int x, int y, int type)
    {
        return ((Number) call(GameScreen.class, "createActor", FIVE_INTS, x, y, type, -1, 0)).intValue();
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
        press(FIRE);
        waitFor("round screen", () -> screen() == 5 && game("gameState") == 0 && game("loadingStage") == 1);
        assertEquals(0, game("levelIndex"));
        skipRoundScreen();
        assertEquals(0, game("scoreValue"));
        assertEquals(4, game("livesLeft"));
        assertEquals(96, game("playerX"));
        assertEquals(132 * 8, game("playerY"));
        assertNotNull(((Actor) get(GameScreen.class, "stageLabel")).image);
        assertEquals("Menu", get(GameView.class, "line2"));
    }

    @Test
    public void b_movingWalksJumpsThroughPlatformsAndFallsOffTheirEnds()
    {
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
        hold(RIGHT, "clear of the platform above", () -> game("playerX") >= 180);
        int px = game("playerX");
        press(FIRE);
        waitFor("rainbow", () -> game("activeBubble") >= 0);
        int slot = game("activeBubble");
        waitFor("arc done", () -> game("activeBubble") == -1);
        assertEquals(px + 24, ((short[]) get(GameScreen.class, "enemyX"))[slot]);
        assertEquals(1056 - 8, ((short[]) get(GameScreen.class, "enemyY"))[slot]);
        hold(RIGHT, "on the rainbow", () -> game("grabbedActor") == slot && game("playerY") < 1040);
        press(UP);
        waitFor("rainbow falls", () -> ((byte[]) get(GameScreen.class, "enemyPopped"))[slot] == 1);

        spawnItem(game("playerX"), 1056 + 8, 15);
        waitFor("more rainbows", () -> game("shotLevel") == 2);
        spawnItem(game("playerX"), 1056 + 8, 16);
        waitFor("faster rainbows", () -> game("bubbleSpeed") == 35);
        waitFor("standing", () -> game("playerState") <= 1 && game("activeBubble") == -1 && game("throwCooldown") == 0);
        press(FIRE);
        waitFor("second rainbow", () -> game("shotsRemaining") == 0 && game("activeBubble") == -1);
    }
}
