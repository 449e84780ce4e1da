/*
 * Tracks held keys as a bit set and the last pressed key code, both updated by press and release;
 * the is* tests give a key code its meaning through number keys or the attached canvas's game
 * actions. Until attach is called, action yields 0 and only the number keys match.
 */
import javax.microedition.lcdui.Canvas;

// The keys: which of them are held, as the game reads them, and what a key code means.
public final class KeyInput
{
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static Canvas canvas = null;
    public static int keyState = 0;
    public static int pendingKey = 0;

    public static void attach(Canvas c)
    {
        canvas = c;
    }

    private static int action(int keyCode)
    {
        try
        {
            // An unattached canvas or a failing lookup gives 0, which matches none of the game
            // action constants.
            return canvas.getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    // Held keys: 1 up (jump), 4 left, 8 right, 64 key 1 (up-left), 256 key 3 (up-right).
    private static int bit(int keyCode)
    {
        // Keys 1 and 3 are tested before the direction checks, so they get their own bits whatever
        // game action the canvas gives them; a key code maps to one bit at most.
        if (keyCode == Canvas.KEY_NUM1)
        {
            return 64;
        }
        if (keyCode == Canvas.KEY_NUM3)
        {
            return 256;
        }
        if (isUp(keyCode))
        {
            return 1;
        }
        if (isLeft(keyCode))
        {
            return 4;
        }
        if (isRight(keyCode))
        {
            return 8;
        }
        return 0;
    }

    public static void press(int keyCode)
    {
        keyState |= bit(keyCode);
        // Kept even when the key sets no bit.
        pendingKey = keyCode;
    }

    public static void release(int keyCode)
    {
        // Clears the same bit press set for this code, leaving other held keys.
        keyState &= ~bit(keyCode);
    }

    public static boolean isUp(int keyCode)
    {
        return keyCode == Canvas.KEY_NUM2 || action(keyCode) == Canvas.UP;
    }

    public static boolean isDown(int keyCode)
    {
        return keyCode == Canvas.KEY_NUM8 || action(keyCode) == Canvas.DOWN;
    }

    public static boolean isLeft(int keyCode)
    {
        return keyCode == Canvas.KEY_NUM4 || action(keyCode) == Canvas.LEFT;
    }

    public static boolean isRight(int keyCode)
    {
        return keyCode == Canvas.KEY_NUM6 || action(keyCode) == Canvas.RIGHT;
    }

    public static boolean isFire(int keyCode)
    {
        return keyCode == Canvas.KEY_NUM5 || action(keyCode) == Canvas.FIRE;
    }

    public static boolean isSelect(int keyCode)
    {
        return isFire(keyCode);
    }

    public static boolean isConfirm(int keyCode)
    {
        return keyCode == SOFT_RIGHT;
    }

    public static boolean isCancel(int keyCode)
    {
        return keyCode == SOFT_LEFT;
    }

    public static int softLeftKey()
    {
        return SOFT_LEFT;
    }

    public static int softRightKey()
    {
        return SOFT_RIGHT;
    }
}
