/*
 * Starts the MIDlet once for each JVM through MicroEmulator's Headless, then drives GameView by
 * calling its key handlers and reads its private static state by reflection. waitFor is the shared
 * polling loop behind start, waitScreen and press. It checks every 20 ms and gives up after 20 s.
 * press needs the game's main loop to clear heldKey, so it only returns while that loop runs.
 * Because GameView's state is static and the MIDlet starts only once, tests in one JVM share that
 * state and rely on the order they run in.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the MIDlet under MicroEmulator's Headless (once for each test JVM) and drives it like a player.
public class Harness
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int KEY_0 = Canvas.KEY_NUM0;

    /**
     * Synchronized so two callers cannot both launch. Example: start("--propertiesjad", path)
     * builds ["--usesystemclassloader", "--propertiesjad", path, "Init"]. If GameView.instance is
     * already set, the options are ignored.
     */
    static synchronized void start(String... options)
    {
        if (GameView.instance == null)
        {
            String[] args = new String[options.length + 2];
            args[0] = "--usesystemclassloader";
            System.arraycopy(options, 0, args, 1, options.length);
            args[args.length - 1] = "Init";
            Headless.main(args);
        }
        // Runs on every call, so a caller that finds the MIDlet already running still waits until
        // it is initialised.
        waitFor("initialised", () -> ((Number) get(GameView.class, "initialised")).intValue() == 1);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /**
     * The check runs before the deadline test, so a check that is already true returns at once.
     */
    static void waitFor(String what, Check check)
    {
        long end = System.currentTimeMillis() + 20000;
        try
        {
            while (!check.ok())
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        }
        catch (AssertionError e)
        {
            // Rethrown unchanged so a timeout fails the test as an assertion, not as an error.
            throw e;
        }
        catch (Exception e)
        {
            // Reflection and other checked failures inside a check are wrapped, ending the wait at
            // once.
            throw new RuntimeException(e);
        }
    }

    static int screen()
    {
        return ((Number) get(GameView.class, "currentScreen")).intValue();
    }

    static void waitScreen(int screen)
    {
        // Also waits for the transition to end, so the next key does not land mid-transition.
        waitFor("screen " + screen, () -> screen() == screen && !GameView.transitionActive);
    }

    // Presses a key, waits for the main loop to take it, then lets it go.
    static void press(int key)
    {
        GameView.instance.keyPressed(key);
        waitFor("key " + key + " taken", () -> ((Number) get(GameView.class, "heldKey")).intValue() == 0);
        // The key stays down another 100 ms after the loop takes it, then it is released.
        sleep(100);
        GameView.instance.keyReleased(key);
    }

    /**
     * Interruption is swallowed, so the pause can end early.
     */
    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    static Object get(Class<?> c, String name)
    {
        return get(c, null, name);
    }

    /**
     * getDeclaredField sees only fields declared on c itself, not inherited ones; a null target
     * reads a static field.
     */
    static Object get(Class<?> c, Object target, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Always writes with a null target, so it works only on static fields.
     */
    static void set(Class<?> c, String name, Object value)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Invokes with a null target, so only static methods; types must match the declared parameters
     * exactly.
     */
    static Object call(Class<?> c, String name, Class<?>[] types, Object... args)
    {
        try
        {
            Method m = c.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
