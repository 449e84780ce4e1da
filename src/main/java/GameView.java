/*
 * Runs the application shell on a full-screen GameCanvas. The constructor starts one thread whose
 * run method loads fonts, settings, strings, music and promotion properties behind a splash
 * progress bar, then loops: it reads one held key, updates play and paints every frameTime ms
 * until exitApp is set. Screens are integer ids in currentScreen, and setScreen switches between
 * them while GameScreen resolves ids it does not handle. Nearly all state is static and is shared
 * with host callbacks, which coordinate through flags such as suppressPaint, paused and
 * transitionRequest.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Screen to go back to, recorded by setScreen as the screen being left; -1 until the first
     * switch.
     */
    private static int lastReason = -1;
    /**
     * Target of the current frame: the canvas back buffer, or the intermediate image while a
     * transition plays.
     */
    private static Graphics paintGraphics = null;
    public static Init midlet = null;
    private static final Random random = new Random();
    /**
     * Latest non-zero key code from keyPressed; processInput takes it and resets it to 0, so only
     * the last press between two frames is handled.
     */
    private static int heldKey = 0;
    public static GameView instance = null;
    public static Thread renderThread = null;
    public static Font menuFont = null;
    public static Font textFont = null;
    public static Highscores highscores = null;
    public static Sound soundSystem = null;
    public static MusicPlayer music = null;
    public static LocaleStrings strings = null;
    public static TextBox textBox = null;
    /**
     * The promotion fields below are filled from the gmg-* application properties in initialise
     * and drive screens 46 and 49.
     */
    private static boolean adDisabled = false;
    private static String adTextResource = null;
    private static String adImageResource = null;
    /**
     * Start time of the promotion screen; updateTextBoxTimer waits 2 s after it before the text
     * box starts to move, using textBoxTimer for the 1 s steps.
     */
    private static long adStartTime = 0L;
    private static long textBoxTimer = 0L;
    private static String adUrl = null;
    private static String adLinkText = null;
    private static String adLinkImage = null;
    /**
     * Yes/no choices for the promotion screen, only created when a URL is given; the -1 entries at
     * both ends let moveCursor wrap.
     */
    private static byte[] adMenuOptions = null;
    /**
     * True when no gmg-url property exists; the promotion then shows only the alternate text and
     * image and has no choice to make.
     */
    private static boolean adNoLink = false;
    private static Image adImageObj = null;
    public Display display = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Milliseconds per main loop pass, 80 by default; it is replaced by GameScreen.frameTime while
     * the game runs.
     */
    private static int frameTime = 80;
    private static int frameCount = 0;
    /**
     * Loading progress from 0 to 100; setProgress only ever raises it.
     */
    private static int progressPercent = 0;
    /**
     * Sixteen colours whose values rise to the middle entry and fall back, so stepping an index by
     * one per frame and wrapping gives a smooth pulse; scroll2, colorIndex and arrowColorStep all
     * index it.
     */
    public static final int[] cycleColors = new int[]
    {
        2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320, 14737632, 12632256,
                10526880, 8421504, 6316128, 4210752
    };
    public static StringBuffer menuText = null;
    /**
     * Index into LocaleStrings.entries(); stored in the settings record and moved by the language
     * screen.
     */
    public static int selectedLanguage = 0;
    private static int shownLanguage = 0;
    private static int languageLabelY = 0;
    /**
     * Pixel gap between language rows; -1 means not computed yet.
     */
    private static int languageGap = -1;
    /**
     * Option ids of the main menu, bracketed and split by -1 entries; selectedOption indexes this
     * array.
     */
    public static byte[] menuOptionsArray = null;
    public static int titleMusic = -1;
    /**
     * Index into the current option array, not an option id; index 2 of the main menu array is
     * option 5.
     */
    public static int selectedOption = 2;
    public static int lastSelectedOption = 0;
    /**
     * Y of the menu label; 0 means it is recomputed from the font height on the next layout.
     */
    private static int menuOptionsTop = 0;
    private static String menuLabel = null;
    private static String softButton3 = null;
    private static String softButton1 = null;
    private static String softButton2 = null;
    /**
     * Stays true until the sound question has been answered, so the language screen knows whether
     * to ask it next.
     */
    private static boolean soundPromptPending = true;
    public static Command softButtonLeft = null;
    public static Command softButtonRight = null;
    /**
     * Set to 1 when setLabel fills the right slot; while it is 1, setSoftKeyLabels does not put
     * its own right label there.
     */
    private static byte softButtonType = 0;
    /**
     * Text and bottom-left (line1) and bottom-right (line2) boxes of the two soft key labels;
     * setText keeps both boxes the same width.
     */
    private static String line1 = null;
    private static String line2 = null;
    private static int line1X = 0;
    private static int line1Y = 0;
    private static int line1W = 0;
    private static int line1H = 0;
    private static int line2X = 0;
    private static int line2Y = 0;
    private static int line2W = 0;
    private static int line2H = 0;
    private static int line1Height = 0;
    private static int charWidth = 0;
    /**
     * Time of the first key press on the game, help or scores screen; 0 means the labels are not
     * sliding away.
     */
    private static long scroll1Timer = 0L;
    /**
     * How many pixels the labels have slid down; -1 means they are fully hidden until setText or
     * setScreen resets it.
     */
    private static int scroll1 = 0;
    private static int currentScreen = 0;
    /**
     * Set to 1 at the very end of initialise; from then on paint only draws when called on the
     * render thread.
     */
    private static byte initialised = 0;
    /**
     * 1 while paint is drawing a frame; processInput then waits and takePendingScreen defers its
     * work through transitionRequest.
     */
    private static byte suppressPaint = 0;
    /**
     * 1 while the game is left or interrupted; game frames are then neither updated nor drawn.
     */
    private static byte renderPaused = 0;
    public static byte musicOff = 0;
    /**
     * Track currently started by setMusic; -2 after stopMusic, -1 when a non-zero mode was used.
     */
    public static int midiGameState = 0;
    public static byte settingsFlag = 0;
    public static byte gameInProgress = 0;
    /**
     * 1 once settings were read from or written to the record; several screens treat 0 as a first
     * start.
     */
    private static byte connectRecords = 0;
    /**
     * Set on resize and on every screen switch so drawMenu recomputes menuOptionsTop.
     */
    private static byte layoutDirty = 1;
    /**
     * True until run begins and again while processInput handles a key; paint then only shows the
     * buffer.
     */
    public static boolean paused = true;
    /**
     * Requests a full redraw; screens otherwise repaint only the parts that change.
     */
    public static boolean needsUpdate = true;
    public static byte needsUpdate2 = 1;
    private static Graphics renderBuffer = null;
    private static byte exitApp = 0;
    /**
     * Set when the game must be left while a frame is being drawn; paint handles it after
     * flushGraphics.
     */
    private static byte transitionRequest = 0;
    private static Image logoTop = null;
    private static Image logoBottom = null;
    /**
     * Time initialise finished; the splash moves on one second later.
     */
    private static long loadedTime = 0L;
    public static int scoresMusic = -1;
    public static Font textFont2 = null;
    private static String line3 = null;
    /**
     * Formatted score rows, built on first draw of the scores screen; null forces a rebuild.
     */
    private static StringBuffer[] highscoreLines = null;
    private static int line3Offset = 0;
    private static int listTextY = 0;
    private static int colorIndex = 0;
    private static int listWidth = 0;
    private static int listHeight = 0;
    /**
     * Vertical offset of the score list inside its viewport; it starts at the viewport bottom so
     * the list scrolls in.
     */
    private static int listScroll = -1;
    /**
     * 0 while the score list moves up, 1 while it moves down.
     */
    private static int scrollDirection = 0;
    private static int rowHeight = 0;
    private static int listLeft = 0;
    private static int listTopY = 0;
    private static int listBottomY = 0;
    private static int lineLength = 0;
    private static int wideCharExtra = 0;
    /**
     * Digit count of the first score in the table, used as the width to which every score is
     * left-padded.
     */
    private static int prefixLen = 0;
    /**
     * Set by the confirm key on name entry; the next drawNameEntry stores the name and score.
     */
    private static byte initNameEntry = 0;
    private static String ABC = null;
    private static String ENTER_HS = null;
    private static String rankText = null;
    /**
     * Player name offered on name entry and stored in the settings record.
     */
    public static String playerName2 = "BUB";
    private static Font textFont3 = null;
    /**
     * Row of the newly entered score on the scores screen, drawn in a different colour; -1 for
     * none.
     */
    public static int highlightRow = -1;
    private static int enterNameX = 0;
    private static int rankTextX = 0;
    private static int enterNameY = 0;
    private static int rankTextY = 0;
    private static int newScore = 0;
    private static int cursor = 0;
    /**
     * Index in ABC of the letter under the cursor.
     */
    private static int charPicker = 0;
    private static char[] currentPlayerName = null;
    private static int glyphWidth = 0;
    private static int glyphHeight = 0;
    private static int letterGap = 0;
    private static int nameX = 0;
    private static int nameRowY = 0;
    private static int arrowSize = 0;
    private static int arrowBounce = 0;
    /**
     * 1 asks the next draw of a menu, language, name or scores screen to start its music.
     */
    public static byte musicPending = 0;
    /**
     * 1 makes drawMenu refresh menuLabel from getMenuLabel before drawing.
     */
    public static byte firstDraw = 1;
    private static int scroll2 = 0;
    public static boolean transitionActive = false;
    /**
     * Current transition: 0 to 3 are strip wipes, 4 to 7 are slides whose direction is the value
     * minus 4.
     */
    private static int fadeTransition = 0;
    private static byte singleAxis = 0;
    private static int nextTransitionIndex = 0;
    /**
     * The last four transitions picked by startTransition mode 0, oldest first; -1 marks an empty
     * place.
     */
    private static int[] usedFadeTransitions1 = null;
    /**
     * Per transition flag that flips each time it is used; it starts random and becomes
     * singleAxis.
     */
    private static byte[] usedFadeTransitions2 = null;
    /**
     * Full-screen image the new screen is drawn into while a transition reveals it over the last
     * frame.
     */
    private static Image imageIntermediate = null;
    private static Graphics graphicsIntermediate = null;
    private static int slideAxis = 0;
    /**
     * Eased percentages for the 21 slide frames: slow start, fast middle, slow end.
     */
    private static final byte[] slidePercent = new byte[]
    {
        1, 2, 4, 7, 11, 16, 22, 29, 37, 45, 53, 61, 69, 77, 85, 90, 94, 96, 98, 99, 100
    };
    private static int arrowCharWidth = 0;
    private static int arrowOffset = 0;
    /**
     * X of the last centred label; drawScrollingLabel reuses it when called with centre 0.
     */
    private static int textX = 0;
    private static int arrowColorStep = 0;
    /**
     * 1 starts a new game and 2 resumes one once setScreen has switched; reset at each setScreen
     * call.
     */
    private static int gameStartMode = 0;
    private static byte newGame = 0;
    public static int shownOptions = 0;

    public GameView(Init midlet, Display display)
    {
        // false keeps key events going to keyPressed and keyReleased instead of suppressing them
        // for getKeyStates.
        super(false);
        this.setFullScreenMode(true);
        instance = this;
        // Logos are loaded before the thread starts so the splash can draw them while initialise
        // runs; openStartScreen drops them.
        logoTop = GraphicsUtil.loadImage("/de1.png");
        logoBottom = GraphicsUtil.loadImage("/de2.png");
        GraphicsUtil.attach(this);
        KeyInput.attach(this);
        GameView.midlet = midlet;
        this.display = display;
        // The canvas is made current before the render thread starts, which reads its size in run.
        this.display.setCurrent(this);
        currentPlayerName = new char[3];
        System.gc();
        // Loading and drawing both happen on this thread; once initialised, paint ignores calls
        // from other threads.
        renderThread = new Thread(this);
        renderThread.start();
    }

    public final void hideNotify()
    {
        int postHideAction = -1;
        needsUpdate = true;

        // Leaving a running game when the app is hidden; takePendingScreen pauses it and may
        // return a screen to go to.
        if (currentScreen == 5 && renderPaused == 0)
        {
            postHideAction = takePendingScreen();
            musicPending = 0;
        }

        KeyInput.pendingKey = 0;
        stopMusic();

        if (musicOff == 0 && music != null)
        {
            // Music is also marked off, so it stays off after the app returns until the player
            // turns it on again.
            musicOff = 1;
            music.setMuted(true);
        }

        // The menu label is rebuilt because the sound option's text depends on musicOff.
        if (menuOptionsArray != null)
        {
            menuLabel = getMenuLabel(menuOptionsArray[selectedOption]);
        }

        // The switch is made last, after music and input have been stopped.
        if (postHideAction != -1)
        {
            setScreen(postHideAction);
        }
    }

    public final void showNotify()
    {
        int postShowAction = -1;
        needsUpdate = true;
        // Any half-played transition is dropped so the next frame is drawn straight to the back
        // buffer.
        transitionActive = false;

        if (music != null)
        {
            music.setVolume(40);
        }

        // If hideNotify did not already leave the game, the game is paused here instead.
        if (currentScreen == 5)
        {
            postShowAction = takePendingScreen();
        }

        // Clears input held over the interruption so it is not replayed.
        musicPending = 0;
        KeyInput.pendingKey = 0;

        if (postShowAction != -1)
        {
            setScreen(postShowAction);
        }
    }

    public final void paint(Graphics paramGraphics)
    {
        ++frameCount;
        boolean needsRepaint = true;

        // After exitApp is set no frame is drawn; the flag is freed so no one waits on it.
        if (exitApp == 1)
        {
            suppressPaint = 0;
            return;
        }

        if (suppressPaint == 1 || paused
                || initialised == 1 && Thread.currentThread() != renderThread)
        {
            // the host's flushGraphics shows the buffer through paint; once loaded, frames are drawn by the game's thread alone
            super.paint(paramGraphics);
            return;
        }

        // Marks the frame as in progress until the end of paint.
        suppressPaint = 1;

        if (renderBuffer == null)
        {
            renderBuffer = getGraphics();
        }

        Graphics defaultGraphics = renderBuffer;

        // Created lazily at screen size; sizeChanged drops it so it is recreated at the new size.
        if (imageIntermediate == null)
        {
            imageIntermediate = Image.createImage(screenWidth, screenHeight);
            graphicsIntermediate = imageIntermediate.getGraphics();
        }

        // During a transition the new screen is drawn into the intermediate image; the back buffer
        // still holds the last frame, and the transition code below copies parts of the new image
        // over it.
        if (graphicsIntermediate != null && transitionActive)
        {
            paintGraphics = graphicsIntermediate;
        }
        else
        {
            paintGraphics = defaultGraphics;
        }

        if (menuFont != null)
        {
            GraphicsUtil.setFont(paintGraphics, menuFont);
        }

        paintGraphics.setClip(0, 0, screenWidth, screenHeight);

        if (currentScreen != -1)
        {
            if (currentScreen == 0) // splash
            {
                drawSplash(paintGraphics);
            }
            else if (currentScreen == 2) // language select
            {
                drawLanguageList(paintGraphics);
            }
            else if (currentScreen == 3) // main menu
            {
                // Title music starts on the first menu frame after musicPending is raised, and
                // only when sound is on.
                if (currentScreen == 3 && musicPending == 1 && musicOff == 0)
                {
                    musicPending = 0;
                    setMusic(titleMusic, 0);
                    needsUpdate = true;
                }

                paintGraphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(paintGraphics, 0);
                GraphicsUtil.fillRect(paintGraphics, 0, 0, screenWidth, screenHeight);
                drawMenu(paintGraphics, menuOptionsArray);
                // One palette step per frame for the pulsing menu label.
                scroll2++;
                scroll2 %= cycleColors.length;
            }
            else if (currentScreen == 4) // help
            {
                drawHelp();
            }
            else
            {
                if (currentScreen == 46) // promotion
                {
                    if (!adNoLink)
                    {
                        drawAdScreen(paintGraphics);
                    }
                    else
                    {
                        drawAdImage(paintGraphics);
                    }
                }
                else if (currentScreen == 49) // alternate promotion
                {
                    drawAdImage(paintGraphics);
                }
                else if (currentScreen == 16) // sound prompt
                {
                    paintGraphics.setClip(0, 0, screenWidth, screenHeight);
                    GraphicsUtil.setColor(paintGraphics, 0);
                    GraphicsUtil.fillRect(paintGraphics, 0, 0, screenWidth, screenHeight);
                    GraphicsUtil.setColor(paintGraphics, 16777215);
                    textBox.draw(paintGraphics, true, true);
                }
                else if (currentScreen == 5) // game
                {
                    // While paused the last game frame stays on screen untouched.
                    if (renderPaused == 0)
                    {
                        needsRepaint = GameScreen.drawFrame(paintGraphics,
                                        needsUpdate);

                        // currentScreen is checked again after drawFrame; needsUpdate and
                        // frameTime are only taken over while the game screen is still current.
                        if (currentScreen == 5)
                        {
                            needsUpdate = false;
                            frameTime = GameScreen.frameTime;
                        }

                        // While the labels slide away, GameScreen.fillBox is asked to cover both
                        // label boxes before drawText draws them shorter.
                        if (needsRepaint && scroll1 > 0 && scroll1Timer != 0L)
                        {
                            if (line1 != null)
                            {
                                GameScreen.fillBox(defaultGraphics,
                                        line1X, line1Y, line1W, line1H);
                            }

                            if (line2 != null)
                            {
                                GameScreen.fillBox(defaultGraphics,
                                        line2X, line2Y, line2W, line2H);
                            }
                        }
                    }
                }
                else if (currentScreen == 6) // name entry
                {
                    drawNameEntry(paintGraphics);
                }
                else if (currentScreen == 7) // highscores
                {
                    drawScores(paintGraphics);
                }
                else if (currentScreen == 8) // exiting
                {
                    // The exit screen is filled black once; when no transition is running the loop
                    // is told to end.
                    if (needsUpdate)
                    {
                        GraphicsUtil.setRgb(paintGraphics, 0, 0, 0);
                        GraphicsUtil.fillRect(paintGraphics, 0, 0, screenWidth, screenHeight);
                    }

                    if (!transitionActive)
                    {
                        exitApp = 1;
                        return;
                    }
                }
                else
                {
                    // For other screen ids GameScreen.isEnabled decides whether the soft key
                    // labels are drawn.
                    needsRepaint = GameScreen.isEnabled();
                }
            }
        }
        // Labels go onto the back buffer, not the intermediate image; drawText also skips them
        // while a transition runs.
        if (needsRepaint)
        {
            drawText(defaultGraphics, 0);
            drawText(defaultGraphics, 1);
        }

        // Reveals part of the new frame each pass; the drawing methods clear transitionActive when
        // they are done.
        if (graphicsIntermediate != null && transitionActive)
        {
            paintGraphics = defaultGraphics;
            if (fadeTransition < 4)
            {
                drawTransitionStrips(paintGraphics, imageIntermediate,
                        fadeTransition);
            }
            else
            {
                drawTransitionSlide(paintGraphics, imageIntermediate,
                        fadeTransition - 4);
            }
        }
        // GameCanvas.flushGraphics copies the back buffer to the display.
        flushGraphics();

        // A request to leave the game that arrived during this frame is carried out here, after
        // the frame is complete.
        if (transitionRequest == 1)
        {
            int transitionEndIndex = GameScreen
                    .releaseMusic();
            transitionRequest = 0;
            if (transitionEndIndex != -1)
            {
                setScreen(transitionEndIndex);
            }
            else
            {
                // Index 1 of the main menu array is option 10, so the menu opens on the resume
                // option.
                selectedOption = 1;
                setScreen(3);
            }
        }

        suppressPaint = 0;
    }

    public final void keyPressed(int keyCode)
    {
        KeyInput.press(keyCode);
        // Zero codes are ignored so they cannot clear a pending press.
        if (keyCode != 0)
        {
            heldKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode)
    {
        KeyInput.release(keyCode);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Soft button commands are fed into the same path as key presses, as the matching soft key
        // codes.
        if (softButtonLeft != null
                && softButtonLeft.getLabel() == command.getLabel())
        {
            GameView.instance.keyPressed(KeyInput.softLeftKey());
        }
        else if (softButtonRight != null
                && softButtonRight.getLabel() == command.getLabel())
        {
            GameView.instance.keyPressed(KeyInput.softRightKey());
        }
    }

    public final void sizeChanged(int w, int h)
    {
        GameScreen.setViewSize(w, h);
        // Only the drawing surfaces and menu layout are redone here; label boxes keep their old
        // positions until setText runs again.
        imageIntermediate = null;
        screenWidth = w;
        screenHeight = h;
        needsUpdate = true;
        layoutDirty = 1;
    }

    // Shows the soft key labels that belong to the current screen.
    private static void setSoftKeyLabels()
    {
        // The game, help and scores screens and ids -1 and 10 show softButton3 on the right unless
        // setLabel already set it; language and name entry show softButton1 there.
        if (currentScreen != 10 && currentScreen != 7 && currentScreen != -1
                && currentScreen != 4 && currentScreen != 5)
        {
            if (currentScreen == 2 || currentScreen == 6)
            {
                setText(softButton1, 1);
            }
        }
        else if (softButtonType == 0)
        {
            setText(softButton3, 1);
        }

        // Name entry also gets softButton2 on the left.
        if (currentScreen == 6)
        {
            setText(softButton2, 0);
        }
    }

    private static void setLabel(String paramString, int paramInt)
    {
        // Slot 1 is the right label; marking it keeps setSoftKeyLabels from replacing it.
        if (paramInt == 1)
        {
            softButtonType = 1;
        }
        setText(paramString, paramInt);
    }

    private static void setText(String paramString, int paramInt)
    {
        int var_metal = 0;

        // Slot 0 is the bottom-left label, slot 1 the bottom-right one; null only clears the slot.
        if (paramInt == 0)
        {
            line1 = paramString;
            if (line1 == null)
            {
                return;
            }

            // Size of the text:
            var_metal = GraphicsUtil.stringWidth(textFont, line1);

            // Both boxes take the larger width: text 30 px plus a 4 px space gives 34, so with a
            // 40 px right box both stay 40 and the right box is moved so it ends at the screen
            // edge.
            if (line2 != null)
            {
                line1W = Math.max(var_metal + charWidth, line2W);
                line2W = line1W;
                line2X = screenWidth - line2W;
                line2Y = screenHeight - line2H;
            }
            else
            {
                line1W = var_metal + charWidth;
            }

            // Location & height:
            line1H = line1Height;
            line1X = 0;
            line1Y = screenHeight - line1H;
        }
        else if (paramInt == 1)
        {
            line2 = paramString;
            if (line2 == null)
            {
                return;
            }

            // Size of the text:
            var_metal = GraphicsUtil.stringWidth(textFont, line2);

            if (line1 != null)
            {
                line2W = Math.max(var_metal + charWidth, line1W);
                line1W = line2W;
                line1X = 0;
                line1Y = screenHeight - line1H;
            }
            else
            {
                line2W = var_metal + charWidth;
            }

            // Location & height:
            line2H = line1Height;
            line2X = screenWidth - line2W;
            line2Y = screenHeight - line2H;
        }
        // A new label restarts the slide-away state, so it is fully visible again.
        scroll1Timer = 0L;
        scroll1 = 0;
    }

    private static void clearText(int paramInt)
    {
        if (paramInt == 0)
        {
            line1 = null;
            return;
        }

        if (paramInt == 1)
        {
            line2 = null;
        }
    }

    // Draws one soft key label; after a while it slides down out of view.
    private static void drawText(Graphics paramGraphics, int paramInt)
    {
        // No labels while a transition plays; they come back on the first frame after it ends.
        if (transitionActive)
        {
            return;
        }
        int textWidth = -1;
        int boxX;
        int boxY;
        int boxW;
        int boxH;
        String text;
        if (paramInt == 0)
        {
            boxX = line1X;
            boxY = line1Y;
            boxW = line1W;
            boxH = line1H;
            text = line1;
        }
        else
        {
            boxX = line2X;
            boxY = line2Y;
            boxW = line2W;
            boxH = line2H;
            text = line2;
        }

        if (text == null)
        {
            return;
        }

        // Labels that have fully slid away stay hidden.
        if (scroll1 < 0)
        {
            return;
        }

        if (scroll1Timer != 0L)
        {
            // After 7.5 s the labels sink 1 px every 125 ms: 8.5 s after the press scroll1 is
            // (8500 - 7500) / 125 = 8, and once it reaches the taller box height they are hidden.
            if (System.currentTimeMillis() - scroll1Timer > 7500L)
            {
                scroll1 = (int) ((System.currentTimeMillis() - scroll1Timer - 7500L) / 125L);
            }

            if (scroll1 >= Math.max(line1H, line2H))
            {
                scroll1 = -1;
                scroll1Timer = 0L;
                return;
            }
        }

        if (text != null)
        {
            textWidth = GraphicsUtil.stringWidth(textFont, text);
        }

        // Set up the clipping region:
        int oldX = paramGraphics.getClipX();
        int oldY = paramGraphics.getClipY();
        int oldW = paramGraphics.getClipWidth();
        int oldH = paramGraphics.getClipHeight();
        // The box is drawn lower and shorter by scroll1, so at the screen bottom it appears to
        // slide out of view.
        paramGraphics.setClip(boxX, boxY + scroll1, boxW, boxH - scroll1);

        // Red background
        GraphicsUtil.setColor(paramGraphics, 16711680);
        GraphicsUtil.fillRoundRect(paramGraphics, boxX, boxY + scroll1, boxW, boxH - scroll1, 5, 5);

        GraphicsUtil.setColor(paramGraphics, 16777215);
        GraphicsUtil.setFont(paramGraphics, textFont);
        // The text is centred in its box and moved down by the same scroll1 offset; line1Height is
        // used for both slots.
        GraphicsUtil.drawString(paramGraphics, text, 0 + boxX + (boxW - textWidth) / 2,
                -1 + scroll1 + boxY + (boxH - line1Height) / 2, 0);

        // Restore old values
        paramGraphics.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Main loop: handles input, updates the game and repaints until the application exits.
     */

    public final void run()
    {
        transitionRequest = 0;
        if (renderBuffer == null)
        {
            renderBuffer = getGraphics();
        }

        // paused is still true here, so this repaint only shows the buffer; during initialise the
        // repaints from setProgress draw the splash, because initialised is still 0.
        repaint();
        serviceRepaints();
        // The size is read after the canvas has been shown in full-screen mode.
        screenWidth = getWidth();
        screenHeight = getHeight();

        textBox = new TextBox();
        GameScreen.setViewSize(screenWidth, screenHeight);
        // From now on paint draws screens instead of only showing the buffer.
        paused = false;
        initialise();

        while (exitApp == 0)
        {
            long beforeTime = System.currentTimeMillis();

            processInput();

            if (currentScreen == 5 && renderPaused == 0)
            {
                GameScreen.updatePlayState();
            }

            // paint is called directly with the back buffer; its argument is only used when paint
            // falls through to super.paint.
            paint(renderBuffer);

            // Sleep for the rest of the frame time
            long afterTime = 0;
            // Sleeps the rest of the frame: with frameTime 80 and 30 ms of work it sleeps 50 ms;
            // slow frames do not sleep at all.
            if ((afterTime = System.currentTimeMillis() - beforeTime) < frameTime)
            {
                try
                {
                    Thread.sleep(frameTime - afterTime);
                }
                catch (Exception e)
                {
                }
            }
        }

        // After the loop ends, music is stopped and settings are written before the MIDlet is
        // destroyed.
        stopMusic();
        saveSettings();

        try
        {
            midlet.destroyApp(false);
        }
        catch (Exception ex)
        {
        }
    }

    private static void processInput()
    {
        int destination = -1;

        // If no waiting key or rendering is busy:
        if (heldKey == 0 || suppressPaint == 1 || paused)
        {
            return;
        }

        // The key is consumed, and paused is raised while it is handled so paints from other
        // threads only show the buffer.
        int key = heldKey;
        heldKey = 0;
        paused = true;

        // The first key press on the game, help or scores screen starts the 7.5 s countdown before
        // the labels slide away.
        if (currentScreen == 5 || currentScreen == 7
                || currentScreen == 4)
        {
            if (scroll1Timer == 0L)
            {
                scroll1Timer = System.currentTimeMillis();
            }
        }

        switch (currentScreen)
        {
        case 0:
            handleSplashKey(key);
            break;
        case 2:
            handleLanguageKey(key);
            break;
        case 3:
            moveCursor(key, menuOptionsArray, (byte) 1);
            break;
        case 4:
            handleHelpKey(key);
            break;
        case 5:
            handleGameKey(key);
            break;
        case 6:
            handleNameEntryKey(key);
            break;
        case 7:
            handleScoresInput(key);
            break;
        case 8:
            exitApp = 1;
            return;
        case 16:
            // Sound prompt: confirm or select turns music on, cancel turns it off, and any other
            // key keeps the prompt open.
            if (KeyInput.isConfirm(key) || KeyInput.isSelect(key))
            {
                musicOff = 0;
                music.setMuted(false);
            }
            else if (KeyInput.isCancel(key))
            {
                musicOff = 1;
                music.setMuted(true);
            }
            else
            {
                break;
            }

            textBox.clear();
            soundPromptPending = false;
            setScreen(3);
            break;
        case 46:
        case 49:
            handleAdInput(key);
            break;
        default:
            // Unknown screen ids ask GameScreen.noValue for a destination; only values above -1
            // cause a switch.
            destination = GameScreen.noValue();
            break;
        }

        if (destination > -1)
        {
            setScreen(destination);
        }

        paused = false;

        // Outside the game the key that KeyInput holds is dropped, so it cannot leak into the next
        // screen.
        if (currentScreen != 5)
        {
            KeyInput.pendingKey = 0;
        }
    }

    public static void setProgress(int progress)
    {
        // Progress never goes back: after 15, a later call with 14 changes nothing, and values
        // over 100 are capped.
        if (progress <= progressPercent)
        {
            return;
        }

        if (progress > 100)
        {
            progressPercent = 100;
        }
        else
        {
            progressPercent = progress;
        }

        // The repaint is forced at once so the splash bar moves while this thread is busy loading.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void initialise()
    {
        if (initialised == 1)
        {
            return;
        }

        midiGameState = -2;

        textFont = GraphicsUtil.loadFont(0, 0, 8);

        // Font sets are chosen by screen size: both sides over 230 px, both over 120 px, or
        // smaller.
        if (screenHeight > 120 && screenWidth > 120)
        {
            if (screenHeight > 230 && screenWidth > 230)
            {
                menuFont = GraphicsUtil.loadFont(0, 1, 16);
                textFont2 = GraphicsUtil.loadFont(32, 1, 16);
                textFont3 = GraphicsUtil.loadFont(0, 1, 16);
            }
            else
            {
                menuFont = GraphicsUtil.loadFont(0, 1, 0);
                textFont2 = GraphicsUtil.loadFont(32, 1, 0);
                textFont3 = GraphicsUtil.loadFont(0, 1, 16);
            }
        }
        else
        {
            menuFont = GraphicsUtil.loadFont(0, 0, 8);
            textFont2 = GraphicsUtil.loadFont(32, 0, 8);
            textFont3 = GraphicsUtil.loadFont(0, 1, 0);
        }

        // Transition history starts empty (-1), and each transition's axis flag starts at random.
        usedFadeTransitions1 = new int[4];
        usedFadeTransitions2 = new byte[8];

        int var_summer = 0;
        for (var_summer = 0; var_summer < usedFadeTransitions1.length; ++var_summer)
        {
            usedFadeTransitions1[var_summer] = -1;
        }

        for (var_summer = 0; var_summer < usedFadeTransitions2.length; ++var_summer)
        {
            if ((random.nextInt() & 1) != 0)
            {
                usedFadeTransitions2[var_summer] = 1;
            }
        }

        setProgress(0);

        // English fallback for the right label, used before the strings are loaded.
        softButton3 = "Stop";
        instance.setCommandListener(instance);

        setProgress(5);
        connectRecords = loadSettings();

        setProgress(10);

        music = new MusicPlayer(13);
        music.setVolume(40);

        // A saved sound-off setting mutes the player before any track is loaded.
        if (connectRecords == 1 && musicOff == 1)
        {
            music.setMuted(true);
        }

        setProgress(15);
        setProgress(14);

        soundSystem = new Sound(instance.display);
        Sound.setEnabled(true);

        setProgress(17);
        setProgress(21);

        // Promotion settings:
        if (!"true"
                .equals(midlet.getAppProperty("gmg-enabled")))
        {
            // The promotion is enabled only when gmg-enabled is exactly "true"; it is also
            // disabled below when no alternate text, image or URL is given.
            adDisabled = true;
        }

        adTextResource = midlet.getAppProperty("gmg-alter-text");
        adImageResource = midlet.getAppProperty("gmg-alter-image");
        adUrl = midlet.getAppProperty("gmg-url");
        adLinkText = midlet.getAppProperty("gmg-text");
        adLinkImage = midlet.getAppProperty("gmg-image");

        if (adTextResource == null && adImageResource == null && adUrl == null)
        {
            adDisabled = true;
        }

        // With no URL the promotion has nothing to choose; with one it gets the yes/no option
        // list.
        if (adUrl == null)
        {
            adNoLink = true;
        }
        else
        {
            adMenuOptions = new byte[] {
                -1, 47, 48, -1
            };
        }

        highscores = new Highscores("HiS", 10);
        setProgress(28);

        // GameScreen.initHighscores is called when the table holds no entries.
        if (highscores.count() == 0)
        {
            setProgress(35);
            GameScreen.initHighscores();
        }

        setProgress(42);

        menuText = new StringBuffer();
        strings = new LocaleStrings("/t");
        setProgress(49);

        // A stored language index is applied only if it still fits the list of languages.
        if (connectRecords == 1 && selectedLanguage < LocaleStrings.size())
        {
            LocaleStrings.select((String) LocaleStrings.entries()
                    .elementAt(selectedLanguage));
        }

        softButton1 = LocaleStrings.get("mok");
        softButton2 = LocaleStrings.get("mca");
        softButton3 = LocaleStrings.get("m");
        LocaleStrings.get("yes");
        LocaleStrings.get("no");

        setProgress(56);
        setProgress(59);
        setProgress(70);
        setProgress(63);

        titleMusic = music.loadTrack("/ti.mid");
        scoresMusic = music.loadTrack("/hs.mid");

        GameScreen.loadStageData();
        setProgress(100);

        System.gc();
        loadedTime = System.currentTimeMillis();

        // The first menu or language screen will start the title music.
        musicPending = 1;
        frameCount = 0;
        // Set last so other threads keep painting the splash until loading is fully done.
        initialised = 1;
    }

    private static void setScreen(int paramInt)
    {
        // The game start request is cleared on every call, including the early return for the same
        // screen.
        gameStartMode = 0;
        newGame = 0;

        if (currentScreen == paramInt)
        {
            return;
        }

        // Records the screen being left as the return target; id 11 is a sound toggle, not a
        // screen, so it never counts.
        if (lastReason != currentScreen && paramInt != 11 && paramInt != -1)
        {
            lastReason = currentScreen;
            lastSelectedOption = selectedOption;
        }

        // Coming back to the menu from ids above 50, or from ids above 10 with no game running,
        // restores the option that was selected before.
        if (currentScreen > 50 && paramInt == 3)
        {
            selectedOption = lastSelectedOption;
        }
        else if (currentScreen > 10 && paramInt == 3
                && gameInProgress == 0)
        {
            selectedOption = lastSelectedOption;
        }

        // Id 11 flips sound in place: it saves the setting, refreshes the label and returns
        // without changing screens.
        if (paramInt == 11)
        {
            if (musicOff == 1)
            {
                musicOff = 0;
                music.setMuted(false);
                music.setVolume(40);
                musicPending = 1;
            }
            else
            {
                music.setVolume(0);
                musicOff = 1;
                music.setMuted(true);
                stopMusic();
                musicPending = 0;
            }

            saveSettings();
            menuLabel = getMenuLabel(menuOptionsArray[selectedOption]);
            return;
        }

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception ex)
        {
        }

        // Every switch gets a random transition except to the game and name entry; the exit screen
        // picks its own strip wipe below.
        if (paramInt != 8 && paramInt != 5 && paramInt != 6)
        {
            startTransition(0);
        }

        clearText(0);
        clearText(1);

        softButtonType = 0;

        // Start from the main menu begins a new game once the switch is done.
        if (paramInt == 5 && currentScreen == 3)
        {
            gameStartMode = 1;
            newGame = 1;
        }
        else if (paramInt == 8)
        {
            stopMusic();
            startTransition(1);
        }
        else if (paramInt == 16)
        {
            // Yes goes in the right slot and no in the left slot of the sound prompt.
            setLabel(LocaleStrings.get("yes"), 1);
            setLabel(LocaleStrings.get("no"), 0);
            textBox.clear();
            textBox.setText(LocaleStrings.get("qso"));
            GraphicsUtil.layoutBox(textBox, screenWidth, screenHeight);
        }
        else if (paramInt == 3)
        {
            resetMenu();
        }
        else if (paramInt == 10)
        {
            // Id 10 resumes the stopped game; gameStartMode 2 makes the code below restore the
            // stage.
            stopMusic();
            startTransition(0);
            gameStartMode = 2;
        }
        else if (paramInt == 7)
        {
            // From name entry the scores music is already playing, so it is not restarted.
            if (currentScreen != 6)
            {
                musicPending = 1;
            }
        }
        else if (paramInt == 6) // name entry
        {
            resetCursor();
        }
        else if (paramInt == 2) // language select
        {
            prepareLanguageList();
        }
        else if (paramInt == 46) // promotion
        {
            // Promotion setup: the image comes from gmg-image when a URL exists, otherwise from
            // gmg-alter-image; it is loaded only once.
            adStartTime = System.currentTimeMillis();
            int var_metal = GraphicsUtil
                    .fontHeight(menuFont);
            if (adImageObj == null)
            {
                if (!adNoLink)
                {
                    if (adLinkImage != null)
                    {
                        adImageObj = GraphicsUtil.loadImage(adLinkImage);
                    }
                }
                else if (adImageResource != null)
                {
                    adImageObj = GraphicsUtil
                            .loadImage(adImageResource);
                }
            }

            // A URL with neither link text nor link image opens at once instead of showing a
            // screen.
            if (!adNoLink && adLinkText == null && adLinkImage == null)
            {
                openUrl();
                return;
            }

            if (adNoLink && adTextResource != null || !adNoLink && adLinkText != null)
            {
                textBox.clear();

                if (!adNoLink)
                {
                    adLinkText = midlet
                            .getAppProperty("gmg-text");
                    // A property value of "true" means the built-in localized text; any other
                    // value goes through GraphicsUtil.resolveText.
                    if ("true".equals(adLinkText))
                    {
                        adLinkText = LocaleStrings.get("gmt");
                    }
                    else
                    {
                        adLinkText = GraphicsUtil
                                .resolveText(adLinkText);
                    }
                    textBox.setText(adLinkText);
                }
                else
                {
                    adTextResource = midlet
                            .getAppProperty("gmg-alter-text");
                    if ("true".equals(adTextResource))
                    {
                        adTextResource = LocaleStrings.get("gma");
                    }
                    else
                    {
                        adTextResource = GraphicsUtil
                                .resolveText(adTextResource);
                    }

                    textBox.setText(adTextResource);
                }

                // The text starts one line below the image; with a link, 3.5 lines are kept free
                // at the bottom for the choice. For a 12 px font and a 40 px image, top is 52 and
                // height is screenHeight - 42.
                textBox.setBounds(8, adImageObj == null ? 0 : adImageObj
                        .getHeight() + var_metal, screenWidth - 8, screenHeight
                        - (!adNoLink ? var_metal * 7 / 2 : var_metal), 0);
            }

            // Index 1 of the yes/no list is option 47, so yes is preselected.
            selectedOption = 1;
        }
        else if (paramInt == 49) // alternate promotion
        {
            adStartTime = System.currentTimeMillis();
            if (adImageResource != null)
            {
                adImageObj = GraphicsUtil
                        .loadImage(adImageResource);
            }

            textBox.clear();
            adTextResource = midlet
                    .getAppProperty("gmg-alter-text");
            if ("true".equals(adTextResource))
            {
                adTextResource = LocaleStrings.get("gma");
            }
            else
            {
                adTextResource = GraphicsUtil
                        .resolveText(adTextResource);
            }
            textBox.setText(adTextResource);
            textBox.setBounds(8, adImageObj == null ? 0 : adImageObj
                    .getHeight() + 5, screenWidth - 8, screenHeight - 5, 0);
        }
        else if (paramInt != 4)
        {
            // Other ids are mapped by GameScreen.passThrough; if the result is the game screen, a
            // new game starts.
            if (currentScreen == 3)
            {
                lastSelectedOption = selectedOption;
            }

            // Let the game screen resolve the target:
            paramInt = GameScreen.passThrough(paramInt);

            if (paramInt == 5)
            {
                gameStartMode = 1;
                newGame = 1;
            }
        }

        // Runs again because paramInt may have been changed by GameScreen.passThrough.
        if (lastReason != currentScreen && paramInt != 11 && paramInt != -1)
        {
            lastReason = currentScreen;
            lastSelectedOption = selectedOption;
        }

        currentScreen = paramInt;
        setSoftKeyLabels();

        needsUpdate = true;
        scroll1Timer = 0L;
        scroll1 = 0;
        layoutDirty = 1;

        // A game start overrides the target: the screen becomes 5, frame timing comes from
        // GameScreen and play is unpaused; a resume first restores the stage.
        if (gameStartMode > 0)
        {
            gcCollect();
            if (gameStartMode == 2)
            {
                GameScreen.resumeStage();
            }
            gameStartMode = 0;

            frameTime = GameScreen.frameTime;
            currentScreen = 5;
            setSoftKeyLabels();

            renderPaused = 0;
            // A new game also stops the menu music and resets the game state.
            if (newGame == 1)
            {
                newGame = 0;
                stopMusic();
                finishLoad();
            }
        }

        System.gc();
    }

    private static void finishLoad()
    {
        GameScreen.resetGameState();
        renderPaused = 0;
        gameInProgress = 1;
    }

    private static int takePendingScreen()
    {
        // Only the first call after the game was running does anything; later calls return -1
        // until play resumes.
        if (renderPaused == 0)
        {
            renderPaused = 1;
            // If a frame is being drawn, the switch is left to the end of paint.
            if (suppressPaint == 1)
            {
                transitionRequest = 1;
                return -1;
            }

            int transitionEndIndex = GameScreen
                    .releaseMusic();

            // The caller switches to the returned screen; without a target the menu opens with
            // resume selected.
            if (transitionEndIndex != -1)
            {
                return transitionEndIndex;
            }
            else
            {
                selectedOption = 1;
                setScreen(3);
            }
        }

        return -1;
    }

    public static void enterMenu(boolean paramBoolean, int paramInt)
    {
        clearText(0);
        clearText(1);

        gameInProgress = 0;
        selectedOption = 2;

        // Game over: a score with rank 0 goes straight to the scores screen; any other rank goes
        // to name entry first.
        if (paramBoolean)
        {
            if (highscores.rankOf(paramInt) == 0)
            {
                setScreen(7);
                lastReason = 3;
                selectedOption = 2;
                return;
            }

            // Clearing ABC makes drawNameEntry redo its layout and reload the name.
            cursor = 0;
            ABC = null;
            initNameEntry = 0;
            newScore = paramInt;
            setScreen(6);
            // Set after setScreen so leaving the next screen returns to the main menu.
            lastReason = 3;
            selectedOption = 2;
            return;
        }

        resetMenu();
        setScreen(3);
    }

    private static void handleGameKey(int var_am)
    {
        // The confirm key pauses the game and leaves it; other keys go to GameScreen.
        if (KeyInput.isConfirm(var_am))
        {
            goBack();
            return;
        }

        GameScreen.onKeyPressed(var_am);
    }

    private static void goBack()
    {
        int transitionEndIndex;
        if ((transitionEndIndex = takePendingScreen()) != -1)
        {
            setScreen(transitionEndIndex);
        }
    }

    private static void openStartScreen()
    {
        // Label metrics are taken here because the text font exists only after initialise.
        charWidth = GraphicsUtil.charWidth(textFont, ' ');
        line1Height = GraphicsUtil.fontHeight(textFont);

        // The language screen opens when there is more than one language and no valid saved
        // choice; otherwise the sound prompt opens.
        if (LocaleStrings.size() > 1 && (connectRecords != 1 || selectedLanguage >= LocaleStrings.size()))
        {
            selectedLanguage = LocaleStrings.startIndex;
            setScreen(2);
            lastReason = 16;
            lastSelectedOption = 2;
        }
        else
        {
            setScreen(16);
        }

        // The logos are only needed on the splash, so they are released.
        logoTop = null;
        logoBottom = null;
        System.gc();
    }

    private static void handleSplashKey(int paramInt)
    {
        // Confirm on the splash quits at once.
        if (KeyInput.isConfirm(paramInt))
        {
            stopMusic();
            exitApp = 1;
            return;
        }

        // Any other key skips the one second wait, but only after loading is done.
        if (initialised == 1)
        {
            openStartScreen();
        }
    }

    private static final void drawSplash(Graphics paramGraphics)
    {
        processInput();
        int width = instance.getWidth();
        int height = instance.getHeight();
        GraphicsUtil.setColor(paramGraphics, 16777215);
        GraphicsUtil.fillRect(paramGraphics, 0, 0, width, height);

        // Moves on one second after loading has finished.
        if (loadedTime != 0L
                && loadedTime + 1000L < System.currentTimeMillis())
        {
            openStartScreen();
            return;
        }

        if (logoTop != null && logoBottom != null)
        {
            // Both logos are centred vertically as a pair with a 3 px gap between them.
            GraphicsUtil.drawImage(paramGraphics, logoTop, 0, (height - (logoTop
                    .getHeight() + 3 + logoBottom.getHeight())) / 2, 1);
            if (progressPercent != 0)
            {
                // The bar reveals the bottom logo from its centre outward: width 100 at 40 percent
                // masks (100 - 40) / 2 = 30 px at each side in white, leaving 40 px visible.
                int var_j = (logoBottom.getWidth() - logoBottom
                        .getWidth() * progressPercent / 100) / 2;
                int var_a = (width - logoBottom.getWidth()) / 2;
                int var_b = (height - (logoTop.getHeight() + 3 + logoBottom
                        .getHeight())) / 2 + (logoTop.getHeight() + 3);
                GraphicsUtil.drawImage(paramGraphics, logoBottom, var_a, var_b, 0);

                if (progressPercent < 100)
                {
                    GraphicsUtil.setColor(paramGraphics, 16777215);
                    GraphicsUtil.fillRect(paramGraphics, var_a, var_b, var_j, logoBottom
                            .getHeight());
                    GraphicsUtil.fillRect(paramGraphics, var_a + logoBottom
                            .getWidth() - var_j, var_b, var_j, logoBottom
                            .getHeight());
                }
            }
        }
    }

    private static int indexOfChar(char paramChar)
    {
        for (int var_flying = 0; var_flying < ABC.length(); ++var_flying)
        {
            if (ABC.charAt(var_flying) == paramChar)
            {
                return var_flying;
            }
        }

        // A letter that is not in the alphabet maps to the first letter.
        return 0;
    }

    private static void clearScreen(Graphics paramGraphics)
    {
        GraphicsUtil.setColor(paramGraphics, 0);
        GraphicsUtil.fillRect(paramGraphics, 0, 0, screenWidth, screenHeight);
    }

    private static void resetCursor()
    {
        musicPending = 1;
        arrowBounce = 2;
    }

    private static void drawNameEntry(Graphics paramGraphics)
    {
        GraphicsUtil.setFont(paramGraphics, textFont3);

        // One-time layout, redone whenever ABC has been cleared.
        if (ABC == null)
        {
            ABC = LocaleStrings.get("sch");
            ENTER_HS = LocaleStrings.get("sti");
            rankText = new StringBuffer().append(LocaleStrings.get("sgr"))
                    .append(" ").append(highscores.rankOf(newScore))
                    .toString();
            int i = 0;

            // The name starts as the saved name, padded with the first letter of the alphabet to
            // three letters.
            for (i = 0; i < currentPlayerName.length
                    && i < playerName2.length(); ++i)
            {
                currentPlayerName[i] = playerName2.charAt(i);
            }

            for (; i < currentPlayerName.length; ++i)
            {
                currentPlayerName[i] = ABC.charAt(0);
            }

            charPicker = indexOfChar(currentPlayerName[0]);
            glyphWidth = 0;

            for (i = 0; i < ABC.length(); ++i)
            {
                int width;
                if ((width = GraphicsUtil.charWidth(textFont3, ABC.charAt(i))) > glyphWidth)
                {
                    glyphWidth = width;
                }
            }

            // The widest letter is rounded up to an even width, and the arrows get an even size
            // too, so they can be split in half exactly.
            if ((glyphWidth & 1) != 0)
            {
                glyphWidth++;
            }

            glyphHeight = GraphicsUtil.fontHeight(textFont3);
            arrowSize = glyphWidth;
            // Round down to an even width:
            arrowSize &= ~1;
            // The space left after reserving five glyph widths is shared between the letter gaps
            // and capped at one glyph: on a 176 px screen with 12 px glyphs, 116 / 2 = 58 is
            // capped to 12 and nameX becomes (176 - 36 - 24) / 2 = 58.
            letterGap = (screenWidth - glyphWidth * (currentPlayerName.length + 2));

            if (letterGap > 0)
            {
                letterGap /= currentPlayerName.length - 1;
                if (letterGap > glyphWidth)
                {
                    letterGap = glyphWidth;
                }
            }
            else
            {
                letterGap = 0;
            }

            nameX = (screenWidth - glyphWidth * currentPlayerName.length - letterGap * (currentPlayerName.length - 1))
                    / 2;
            enterNameX = (screenWidth - GraphicsUtil.stringWidth(menuFont, ENTER_HS)) / 2;
            rankTextX = (screenWidth - GraphicsUtil.stringWidth(menuFont,
                    rankText)) / 2;
            // The name sits at two thirds of the height; the title and rank lines share the space
            // above it.
            nameRowY = screenHeight * 2 / 3;
            enterNameY = (nameRowY - 2 * glyphHeight) / 2;
            rankTextY = (nameRowY - enterNameY - glyphHeight) / 2 + enterNameY;
        }

        // The name is stored on the paint after the confirm key: the saved name, settings and
        // score table are written, then the scores screen highlights the new row.
        if (initNameEntry == 1)
        {
            initNameEntry = 0;
            highlightRow = highscores.rankOf(newScore) - 1;
            playerName2 = new String(currentPlayerName);
            saveSettings();
            highscores.setNameAt(playerName2.trim(), newScore);
            highscores.save();
            setScreen(7);
            lastReason = 3;
            lastSelectedOption = 2;
            return;
        }

        // A full redraw happens only after a switch; otherwise the clip is limited to the letters
        // and the arrow rows above and below them.
        if (needsUpdate)
        {
            if (musicPending == 1)
            {
                musicPending = 0;
                setMusic(scoresMusic, 0);
            }

            needsUpdate = false;
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else
        {
            paramGraphics.setClip(nameX - glyphWidth, nameRowY - glyphHeight
                    - glyphHeight, glyphWidth * (currentPlayerName.length + 2)
                    + (currentPlayerName.length - 1) * letterGap, 3 * glyphHeight
                    + 2 * glyphHeight);
        }

        clearScreen(paramGraphics);

        for (int i = 0; i < currentPlayerName.length; ++i)
        {
            int offset = 1 + (glyphWidth - GraphicsUtil
                    .charWidth(textFont3, currentPlayerName[i])) / 2;

            GraphicsUtil.setColor(paramGraphics, 16777215);
            GraphicsUtil.drawChar(paramGraphics, currentPlayerName[i], nameX
                    + i * (glyphWidth + letterGap) + offset, nameRowY, 128);
        }

        if (++colorIndex >= cycleColors.length)
        {
            colorIndex = 0;
        }

        GraphicsUtil.setFont(paramGraphics, menuFont);
        GraphicsUtil.drawString(paramGraphics, ENTER_HS, enterNameX, enterNameY,
                128);
        GraphicsUtil.drawString(paramGraphics, rankText, rankTextX,
                rankTextY, 128);
        GraphicsUtil.setFont(paramGraphics, textFont3);

        // The arrow distance cycles from 2 up to arrowSize / 4 + 2, which makes the arrows bounce.
        if (arrowBounce++ >= arrowSize / 4 + 2)
        {
            arrowBounce = 2;
        }

        int r = 1 + (glyphWidth - GraphicsUtil.charWidth(textFont3,
                currentPlayerName[cursor])) / 2;
        int cursorX = nameX + cursor * (glyphWidth + letterGap);

        // Arrows above and below the selected letter
        for (int d = -1; d < 2; ++d)
        {
            // Each chevron is drawn three times, 1 px apart, to make it 3 px thick.
            paramGraphics.drawLine(0 + cursorX + d, 0 + nameRowY
                    - arrowBounce, 0 + cursorX + arrowSize
                    / 2 + d, 0 + nameRowY - arrowBounce - arrowSize
                    / 2);
            paramGraphics.drawLine(0 + cursorX + arrowSize / 2
                    + d, 0 + nameRowY - arrowBounce - arrowSize
                    / 2, 0 + cursorX + arrowSize + d,
                    0 + nameRowY - arrowBounce);
            paramGraphics.drawLine(0 + cursorX + d, 0 + nameRowY
                    + arrowBounce + glyphHeight, 0 + cursorX
                    + arrowSize / 2 + d, 0 + nameRowY + arrowBounce + glyphHeight
                    + arrowSize / 2);
            paramGraphics.drawLine(0 + cursorX + arrowSize / 2
                    + d, 0 + nameRowY + arrowBounce + glyphHeight
                    + arrowSize / 2, 0 + cursorX + arrowSize + d,
                    0 + nameRowY + arrowBounce + glyphHeight);
        }

        GraphicsUtil.drawChar(paramGraphics, currentPlayerName[cursor], cursorX + r, nameRowY,
                128);
    }

    private static void handleNameEntryKey(int var_am)
    {
        // Cancel goes back to the menu without saving the score.
        if (KeyInput.isCancel(var_am))
        {
            setScreen(3);
            return;
        }

        // The letters are only there once the screen has been drawn
        if (ABC == null)
        {
            return;
        }

        if (KeyInput.isLeft(var_am))
        {
            if (cursor > 0)
            {
                cursor--;
            }

            charPicker = indexOfChar(currentPlayerName[cursor]);
            return;
        }

        if (KeyInput.isRight(var_am))
        {
            // The cursor is kept on one of the three letters.
            if (++cursor >= 3)
            {
                cursor = 2;
            }

            charPicker = indexOfChar(currentPlayerName[cursor]);
            return;
        }

        if (KeyInput.isUp(var_am))
        {
            // Up and down wrap through the alphabet.
            if (charPicker > 0)
            {
                charPicker--;
            }
            else
            {
                charPicker = ABC.length() - 1;
            }

            currentPlayerName[cursor] = ABC.charAt(charPicker);
            return;
        }

        if (KeyInput.isDown(var_am))
        {
            if (++charPicker >= ABC.length())
            {
                charPicker = 0;
            }

            currentPlayerName[cursor] = ABC.charAt(charPicker);
            return;
        }

        if (KeyInput.isConfirm(var_am) || KeyInput.isSelect(var_am))
        {
            // The score is saved on the next paint
            initNameEntry = 1;
        }
    }

    private static void clearBottomText()
    {
        clearText(1);
    }

    private static void drawScores(Graphics paramGraphics)
    {
        if (scroll1 > 0 && scroll1Timer != 0L)
        {
            needsUpdate = true;
        }

        GraphicsUtil.setFont(paramGraphics, textFont2);

        // Rows are built once: the name is padded or cut to 3 characters and the score is
        // left-padded to the first score's length, so with 12000 first, 800 becomes "  800".
        if (highscoreLines == null)
        {
            prefixLen = -1;

            wideCharExtra = GraphicsUtil.charWidth(textFont2, 'W')
                    - GraphicsUtil.charWidth(textFont2, '.');
            scrollDirection = 0;

            StringBuffer var_city = new StringBuffer(16);
            StringBuffer var_town = new StringBuffer(16);

            // 1 entry per score
            highscoreLines = new StringBuffer[highscores
                    .count()];

            for (int i = 0; i < highscoreLines.length; ++i)
            {
                highscoreLines[i] = new StringBuffer(20);
            }

            for (int var_i = 1; var_i <= highscores.count(); ++var_i)
            {
                var_city.setLength(0);
                var_city.append(highscores.nameAt(var_i));

                // Short names are padded to three characters before being cut to three.
                for (int var_pack = var_city
                        .length(); var_pack < 3; ++var_pack)
                {
                    var_city.append(' ');
                }

                var_city.setLength(3);
                var_town.setLength(0);
                var_town.append(highscores.scoreAt(var_i));

                // The first entry fixes the padding width; later scores are only padded, never
                // cut.
                if (prefixLen == -1)
                {
                    prefixLen = var_town.length();
                }
                else
                {
                    for (int var_pack = var_town.length(); var_pack < prefixLen; ++var_pack)
                    {
                        var_town.insert(0, ' ');
                    }
                }

                highscoreLines[var_i - 1].append(var_city);
                highscoreLines[var_i - 1].append(var_town);
            }

            line3 = LocaleStrings.get("msc");
            line3Offset = (screenWidth - GraphicsUtil
                    .stringWidth(textFont2, line3)) / 2;
            rowHeight = GraphicsUtil.fontHeight(textFont2);

            if (wideCharExtra == 0)
            {
                GraphicsUtil.charWidth(textFont2, 'W');
            }
            else
            {
                GraphicsUtil.charWidth(textFont2, 'W');
            }

            // listBottomY serves as the viewport height: the screen minus three rows above and one
            // below.
            listHeight = highscoreLines.length * rowHeight;
            listWidth = screenWidth - 14;
            listLeft = (screenWidth - listWidth) / 2;
            lineLength = highscoreLines[0].length();
            listTopY = 3 * rowHeight;
            listBottomY = screenHeight - listTopY - rowHeight;
            // Rows get 1.5 times the font height, and if the list is still shorter than the
            // viewport the spare pixels are shared between rows.
            rowHeight += rowHeight / 2;
            listHeight = highscoreLines.length * rowHeight;

            if (listHeight < listBottomY)
            {
                rowHeight += (listBottomY - listHeight - 1) / highscoreLines.length;
                listHeight = highscoreLines.length * rowHeight;
            }

            // The list starts below the viewport so it scrolls up into view.
            listScroll = listBottomY;
            listTextY = (listTopY - rowHeight) / 2;

            if (listTextY <= 0)
            {
                listTextY = 1;
            }
        }

        // Without a full redraw only the list area is cleared each frame, and the title is redrawn
        // over it.
        if (!needsUpdate && (scroll1 <= 0 || scroll1Timer == 0L))
        {
            paramGraphics.setClip(0, listTopY - 1, screenWidth, listBottomY + 1);
            clearScreen(paramGraphics);
            paramGraphics.setClip(0, listTopY - 1, screenWidth, listBottomY);
        }
        else
        {
            if (musicPending == 1)
            {
                musicPending = 0;
                setMusic(scoresMusic, 0);
            }

            needsUpdate = false;
            paramGraphics.setClip(0, 0, screenWidth, screenHeight);
            clearScreen(paramGraphics);
            paramGraphics.setClip(0, listTopY - 1, screenWidth, listBottomY);
        }

        if (++colorIndex >= cycleColors.length)
        {
            colorIndex = 0;
        }

        // A list shorter than the viewport rises until its offset reaches 0 and then stays there;
        // a longer one moves up until its end shows, then back down to 0, and repeats.
        if (scrollDirection == 0)
        {
            if (listBottomY - listHeight > 0)
            {
                if (--listScroll <= 0)
                {
                    scrollDirection ^= 1;
                }
            }
            else if (--listScroll < listBottomY - listHeight)
            {
                scrollDirection ^= 1;
            }
        }
        else if (listBottomY - listHeight < 0)
        {
            if (++listScroll >= 0)
            {
                scrollDirection ^= 1;
            }
        }

        // Each row shifts the palette index by one from this frame's colorIndex, so a colour wave
        // runs through the rows in the scroll direction.
        int var_city = colorIndex;

        for (int var_i = 0; var_i < highscoreLines.length; ++var_i)
        {
            int var_pack = listTopY + listScroll + var_i * rowHeight;
            // Only rows that overlap the viewport are drawn.
            if (listTopY <= var_pack + rowHeight
                    && listTopY + listBottomY >= var_pack)
            {
                String var_town = highscoreLines[var_i].toString();

                if (scrollDirection == 0)
                {
                    if (--var_city < 0)
                    {
                        var_city = cycleColors.length - 1;
                    }
                }
                else
                {
                    var_city++;
                    if (var_city >= cycleColors.length)
                    {
                        var_city = 0;
                    }
                }

                int scoreStart;

                // Starting after the three name characters, leading pad spaces are skipped so the
                // score can be right-aligned by its own width.
                for (scoreStart = lineLength - prefixLen; scoreStart < prefixLen
                        && var_town.charAt(scoreStart) == ' '; ++scoreStart)
                {
                }
                // The new entry's row gets a changed colour.
                if (var_i == highlightRow)
                {
                    GraphicsUtil.setColor(paramGraphics, cycleColors[var_city] | 0xf0);
                }
                else
                {
                    GraphicsUtil.setColor(paramGraphics, cycleColors[var_city]);
                }

                GraphicsUtil.drawStringPart(paramGraphics, var_town, 0, 3, listLeft, var_pack, 128);

                // The score is drawn right-aligned to the list's right edge.
                GraphicsUtil.drawStringPart(paramGraphics, var_town, scoreStart, var_town.length()
                        - scoreStart,
                        listLeft + listWidth
                                - GraphicsUtil.stringWidth(textFont2,
                                        var_town.substring(scoreStart,
                                                scoreStart + (var_town.length() - scoreStart))), var_pack, 128);
            }
        }

        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(paramGraphics, cycleColors[colorIndex]);
        GraphicsUtil.drawString(paramGraphics, line3, line3Offset, listTextY, 128);
    }

    private static void handleScoresInput(int var_am)
    {
        if (!KeyInput.isCancel(var_am))
        {
            if (!KeyInput.isConfirm(var_am))
            {
                if (!KeyInput.isSelect(var_am))
                {
                    return;
                }
            }
        }

        // Cancel, confirm or select return to the saved screen; dropping the rows makes the next
        // visit rebuild them from the current table.
        clearBottomText();
        setScreen(lastReason);
        highscoreLines = null;
        System.gc();
    }

    private static void drawHelp()
    {
        // While labels slide, full redraws are kept up so their old place gets repainted.
        if (scroll1 > 0 && scroll1Timer != 0L)
        {
            needsUpdate = true;
        }
        GameScreen.drawTitleScreen(paintGraphics, needsUpdate);
        needsUpdate = false;
    }

    public static void refresh()
    {
        // Returns to the screen recorded as the last one left.
        setScreen(lastReason);
    }

    private static void handleHelpKey(int var_am)
    {
        GameScreen.onMenuKey(var_am);
    }

    private static void prepareLanguageList()
    {
        // English fallback for the right label while no language is chosen or settings were never
        // loaded.
        if (LocaleStrings.selected() == null
                || connectRecords == 0
                || selectedLanguage < LocaleStrings.size())
        {
            softButton1 = "Ok";
        }

        arrowCharWidth = Math.max(
                GraphicsUtil.charWidth(menuFont, '<'),
                GraphicsUtil.charWidth(menuFont, '>'));
    }

    private static void handleLanguageKey(int var_am)
    {
        if (KeyInput.isUp(var_am))
        {
            // Up and down stop at the ends of the list instead of wrapping.
            if (selectedLanguage > 0)
            {
                selectedLanguage--;
            }
        }
        else if (KeyInput.isDown(var_am))
        {
            if (++selectedLanguage >= LocaleStrings.size())
            {
                selectedLanguage = LocaleStrings.size() - 1;
            }
        }
        else if (KeyInput.isCancel(var_am) || KeyInput.isSelect(var_am)
                || KeyInput.isConfirm(var_am))
        {
            // The language is applied and saved when no settings exist yet, none is selected, or a
            // different one was picked; the labels are reloaded in the new language.
            if (connectRecords == 0
                    || LocaleStrings.selected() == null
                    || LocaleStrings.selected().compareTo(
                            (String) LocaleStrings.entries().elementAt(
                                    selectedLanguage)) != 0)
            {
                LocaleStrings.select((String) LocaleStrings.entries().elementAt(
                        selectedLanguage));

                softButton3 = LocaleStrings.get("m");
                softButton1 = LocaleStrings.get("mok");
                softButton2 = LocaleStrings.get("mca");

                LocaleStrings.get("yes");
                LocaleStrings.get("no");
                saveSettings();
            }

            // After the choice, ids of 50 and above are returned to with their option; otherwise
            // the sound prompt opens if unanswered, else the menu.
            if (lastReason >= 50)
            {
                setScreen(lastReason);
                selectedOption = lastSelectedOption;
                return;
            }

            if (soundPromptPending)
            {
                setScreen(16);
                return;
            }

            setScreen(3);
        }
    }

    private static void drawLanguageList(Graphics paramGraphics)
    {
        int languageCount = 0;
        Vector languages = null;

        // Title music starts here only when settings existed and sound is on.
        if (connectRecords == 1 && musicPending == 1 && musicOff == 0)
        {
            musicPending = 0;
            setMusic(titleMusic, 0);
            needsUpdate = true;
        }

        // Full redraw when needed, when the selection moved or while the labels slide away.
        if (needsUpdate || selectedLanguage != shownLanguage
                || scroll1 > 0 && scroll1Timer != 0L)
        {
            Font font = GraphicsUtil.currentFont(paramGraphics);
            int lineHeight = GraphicsUtil.fontHeight(font);
            languageCount = LocaleStrings.size();
            languages = LocaleStrings.entries();
            shownLanguage = selectedLanguage;
            needsUpdate = false;

            // Spacing between entries, computed once:
            if (languageGap < 0)
            {
                // Spare height is shared between the gaps, capped at one line and floored at 0:
                // height 208, 16 px lines and 5 languages give (208 - 80) / 4 = 32, capped to 16,
                // and the list starts at (208 - 80 - 64) / 2 = 32.
                languageGap = (screenHeight - lineHeight * languageCount) / (languageCount - 1);

                if (languageGap > lineHeight)
                {
                    languageGap = lineHeight;
                }
                else if (languageGap < 0)
                {
                    languageGap = 0;
                }
            }

            // Centre the list vertically
            languageLabelY = (screenHeight - lineHeight * languageCount - (languageCount - 1) * languageGap)
                    / 2;

            if (languageLabelY < 0)
            {
                languageLabelY = 0;
            }

            GraphicsUtil.setColor(paramGraphics, 0);
            GraphicsUtil.fillRect(paramGraphics, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(paramGraphics, 16777215);

            for (int var_flying = 0; var_flying < languageCount; ++var_flying)
            {
                String var_yeti = (String) languages.elementAt(var_flying);

                if (var_flying == selectedLanguage)
                {
                    drawScrollingLabel(paramGraphics, 0, '<',
                            '>', languageLabelY + var_flying *
                                    (lineHeight + languageGap),
                            15, var_yeti, cycleColors, true, (byte) 1,
                            screenWidth, 0);
                    menuLabel = var_yeti;
                }

                GraphicsUtil.setColor(paramGraphics, 16777215);
                GraphicsUtil.drawString(paramGraphics, var_yeti, 0, languageLabelY + var_flying *
                        (lineHeight + languageGap), 129);
            }

            // Turns the list top into the selected row's y for the per-frame highlight below.
            languageLabelY += selectedLanguage * (lineHeight + languageGap);
        }

        // Each frame only the selected row is redrawn in the pulsing colour, with its arrows at
        // the x centred on the last full redraw.
        scroll2++;
        scroll2 %= cycleColors.length;
        GraphicsUtil.setColor(paramGraphics, cycleColors[scroll2]);
        GraphicsUtil.drawString(paramGraphics, menuLabel, 0, languageLabelY, 129);
        drawScrollingLabel(paramGraphics, 0, '<',
                '>', languageLabelY, 15, menuLabel,
                cycleColors, true, (byte) 0,
                screenWidth, 0);
    }

    private static void updateTextBoxTimer()
    {
        // The text holds for 2 s after the screen opens; then every 1 s it either turns a page,
        // which restarts the 2 s hold, or scrolls one step.
        if (System.currentTimeMillis() - adStartTime > 2000L)
        {
            if (System.currentTimeMillis() - textBoxTimer > 1000L)
            {
                // textBox.canScroll() decides whether to turn the page or scroll.
                if (textBox.canScroll())
                {
                    textBox.nextPage();
                    adStartTime = System.currentTimeMillis();
                }
                else
                {
                    textBox.scroll(1);
                }

                textBoxTimer = System.currentTimeMillis();
            }
        }
        else
        {
            textBoxTimer = System.currentTimeMillis();
        }
    }

    private static void drawAdScreen(Graphics paramGraphics)
    {
        updateTextBoxTimer();

        // Height
        int var_metal = GraphicsUtil.fontHeight(GraphicsUtil.currentFont(paramGraphics));

        GraphicsUtil.setColor(paramGraphics, 0);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.fillRect(paramGraphics, 0, 0, screenWidth, screenHeight);

        drawMenu(paramGraphics, adMenuOptions);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);

        // The image is centred vertically when there is no text, otherwise it sits one line from
        // the top.
        if (adImageObj != null)
        {
            GraphicsUtil.drawImage(paramGraphics, adImageObj, (screenWidth - adImageObj
                    .getWidth()) / 2, !adNoLink && adLinkText == null || adNoLink && adTextResource == null ? (screenHeight - adImageObj
                    .getHeight()) / 2 : var_metal, 0);
        }

        GraphicsUtil.setColor(paramGraphics, 16777215);
        if (adLinkText != null)
        {
            textBox.draw(paramGraphics, true, true);
        }

        scroll2++;
        scroll2 %= cycleColors.length;
    }

    private static void drawAdImage(Graphics paramGraphics)
    {
        updateTextBoxTimer();
        GraphicsUtil.setColor(paramGraphics, 0);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsUtil.fillRect(paramGraphics, 0, 0, screenWidth, screenHeight);

        // Alternate promotion: the image is centred vertically when there is no text, else 5 px
        // from the top.
        if (adImageObj != null)
        {
            GraphicsUtil.drawImage(paramGraphics, adImageObj, (screenWidth - adImageObj
                    .getWidth()) / 2, adTextResource != null ? 5 : (screenHeight - adImageObj
                    .getHeight()) / 2, 0);
        }

        if (adTextResource != null)
        {
            GraphicsUtil.setColor(paramGraphics, 16777215);
            textBox.draw(paramGraphics, true, true);
        }
    }

    private static void openUrl()
    {
        try
        {
            // Settings are saved before the platform request in case the app is closed for it.
            saveSettings();
            midlet.platformRequest(GraphicsUtil.resolveText(
                    adUrl).trim());
        }
        catch (Exception e)
        {
            // If the request fails, the alternate promotion is shown when it has content,
            // otherwise the menu.
            if (adImageResource == null && adTextResource == null)
            {
                selectedOption = 2;
                textBox.clear();
                adImageObj = null;
                firstDraw = 1;
                setScreen(3);
                return;
            }

            setScreen(49);
            return;
        }

        // After a successful request the app leaves through the exit screen.
        adImageObj = null;
        setScreen(8);
    }

    private static void handleAdInput(int var_am)
    {
        if (currentScreen == 46)
        {
            // With a link, any key other than cancel or select moves between yes and no.
            if (!KeyInput.isCancel(var_am) && !KeyInput.isSelect(var_am))
            {
                if (!adNoLink)
                {
                    moveCursor(var_am, adMenuOptions, (byte) 1);
                    return;
                }
            }
            else if (!adNoLink)
            {
                // Option 48 (no) returns to the menu with start selected; option 47 (yes) opens
                // the URL.
                if (adMenuOptions[selectedOption] == 48)
                {
                    selectedOption = 2;
                    textBox.clear();
                    adImageObj = null;
                    firstDraw = 1;
                    setScreen(3);
                    return;
                }

                if (adMenuOptions[selectedOption] == 47)
                {
                    openUrl();
                    return;
                }
            }
            else if (KeyInput.isSelect(var_am))
            {
                // Without a link only select closes the promotion.
                selectedOption = 2;
                textBox.clear();
                adImageObj = null;
                firstDraw = 1;
                setScreen(3);
                return;
            }
        }
        else if (currentScreen == 49 && KeyInput.isSelect(var_am))
        {
            selectedOption = 2;
            textBox.clear();
            adImageObj = null;
            firstDraw = 1;
            setScreen(3);
            return;
        }
    }

    // Sets the menu options and counts the ones that are shown.
    private static void setMenuItems(byte[] paramArrayOfInt)
    {
        menuOptionsArray = paramArrayOfInt;
        shownOptions = 0;

        for (int var_talkSoftly2 = 0; var_talkSoftly2 < menuOptionsArray.length; ++var_talkSoftly2)
        {
            // An option counts only if it is not a -1 entry, resume (10) only while a game runs,
            // language (2) only with more than one language, and promotion (46) only when enabled;
            // moveCursor skips the same options.
            if (menuOptionsArray[var_talkSoftly2] >= 0 && (menuOptionsArray[var_talkSoftly2] != 10 || gameInProgress != 0)
                    && (menuOptionsArray[var_talkSoftly2] != 2 || LocaleStrings.size() > 1)
                    && (menuOptionsArray[var_talkSoftly2] != 46 || !adDisabled))
            {
                shownOptions++;
            }
        }
    }

    private static void resetMenu()
    {
        clearText(0);
        clearText(1);

        arrowCharWidth = Math.max(
                GraphicsUtil.charWidth(menuFont, '<'),
                GraphicsUtil.charWidth(menuFont, '>'));

        // Music restarts when coming from the game, scores or name entry, or from an early screen
        // before the menu was laid out.
        if (currentScreen == 5 || currentScreen < 3 && menuOptionsTop == 0
                || currentScreen == 7 || currentScreen == 6)
        {
            musicPending = 1;
        }

        // The -1 entries bracket the list and split it into groups; index 2 is start (5).
        setMenuItems(new byte[] {
                -1, 10, 5, 4, 11, -1, 7, 2, 46, 8, -1
        });

        needsUpdate2 = 1;
    }

    private static void gcCollect()
    {
        System.gc();
    }

    private static void drawMenu(Graphics paramGraphics, byte[] paramArrayOfByte)
    {
        int labelY = 0;

        if (needsUpdate2 == 1 || needsUpdate || menuLabel == null)
        {
            // On relayout the label goes on the bottom text line; GameScreen.drawMenu may move it.
            if (layoutDirty == 1)
            {
                layoutDirty = 0;
                menuOptionsTop = 0;
            }

            needsUpdate = true;
            needsUpdate2 = 0;

            if (menuOptionsTop == 0)
            {
                menuOptionsTop = screenHeight - 0 - GraphicsUtil.fontHeight(GraphicsUtil.currentFont(paramGraphics));
            }
        }

        // After a selection change the label text is refreshed from getMenuLabel and drawn once at
        // its old place.
        if (firstDraw == 1)
        {
            firstDraw = 0;
            menuLabel = getMenuLabel(paramArrayOfByte[selectedOption]);

            if (currentScreen != 46)
            {
                if (currentScreen != 49)
                {
                    labelY = GameScreen.drawMenu(paramGraphics,
                            true);
                }
            }

            GraphicsUtil.drawString(paramGraphics, menuLabel, 0, menuOptionsTop, 129);
        }
        else
        {
            if (currentScreen != 46)
            {
                if (currentScreen != 49)
                {
                    labelY = GameScreen.drawMenu(paramGraphics, needsUpdate);
                }
            }
        }

        // A non-zero result from GameScreen.drawMenu gives the new label y.
        if (labelY != 0)
        {
            menuOptionsTop = labelY;
        }

        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        needsUpdate = false;

        // The selected option is drawn in the pulsing colour with arrows on both sides.
        GraphicsUtil.setColor(paramGraphics, cycleColors[scroll2]);
        GraphicsUtil.drawString(paramGraphics, menuLabel, 0, menuOptionsTop, 129);
        drawScrollingLabel(paramGraphics, 0, '<', '>', menuOptionsTop, 15, menuLabel,
                cycleColors, true, (byte) 1, screenWidth, 0);
    }

    // Moves the selection to the next visible option; the arrays start and end with -1 entries.
    private static void moveCursor(int var_am, byte[] paramArrayOfByte, byte paramByte)
    {
        firstDraw = 1;

        if (KeyInput.isUp(var_am) || paramByte == 1 && KeyInput.isRight(var_am))
        {
            // Up or right step forward and skip hidden options; reaching the last -1 jumps to 0,
            // and the next step moves to 1. From quit (index 9) with no game running: 10 (-1),
            // wrap, 1 (resume, hidden), then 2 (start).
            while (paramArrayOfByte[++selectedOption] < 0
                    || currentScreen == 3 && paramArrayOfByte[selectedOption] == 10 && gameInProgress == 0
                    || currentScreen == 3 && paramArrayOfByte[selectedOption] == 2 && LocaleStrings.size() <= 1
                    || menuOptionsArray[selectedOption] == 46 && adDisabled)
            {
                if (selectedOption == paramArrayOfByte.length - 1)
                {
                    selectedOption = 0;
                }
            }
            return;
        }

        if (KeyInput.isDown(var_am) || paramByte == 1 && KeyInput.isLeft(var_am))
        {
            while (paramArrayOfByte[--selectedOption] < 0
                    || currentScreen == 3 && paramArrayOfByte[selectedOption] == 10 && gameInProgress == 0
                    || currentScreen == 3 && paramArrayOfByte[selectedOption] == 2 && LocaleStrings.size() <= 1
                    || menuOptionsArray[selectedOption] == 46 && adDisabled)
            {
                if (selectedOption == 0)
                {
                    selectedOption = paramArrayOfByte.length - 1;
                }
            }
            return;
        }

        // Both cancel and select switch to the selected option's id.
        if (KeyInput.isCancel(var_am) || KeyInput.isSelect(var_am))
        {
            setScreen(paramArrayOfByte[selectedOption]);
            return;
        }
    }

    private static String getMenuLabel(int paramInt)
    {
        if (currentScreen == 3)
        {
            if (paramInt == -1)
            {
                return "n/a";
            }

            // Resume has no label without a running game; the selection is moved back to start
            // (index 2).
            if (paramInt == 10)
            {
                if (gameInProgress == 1)
                {
                    return LocaleStrings.get("mre");
                }

                selectedOption = 2;
                return "";
            }

            if (paramInt == 5)
            {
                return LocaleStrings.get("mst");
            }

            if (paramInt == 4)
            {
                return LocaleStrings.get("mhe");
            }

            // The sound label adds the on or off word to the option name, built in the shared
            // buffer.
            if (paramInt == 11)
            {
                menuText.setLength(0);
                menuText.append(LocaleStrings.get("mso"));
                menuText.append(" ");
                return menuText.append(
                        musicOff == 1 ? LocaleStrings.get("off") :
                                LocaleStrings.get("on")).toString();
            }

            if (paramInt == 7)
            {
                return LocaleStrings.get("msc");
            }

            if (paramInt == 2)
            {
                return LocaleStrings.get("mla");
            }

            // A non-empty gmg-option property overrides the built-in promotion label.
            if (paramInt == 46)
            {
                String label = midlet
                        .getAppProperty("gmg-option");

                if (label != null && label.length() > 0)
                {
                    return GraphicsUtil
                            .resolveText(label);
                }

                return LocaleStrings.get("gmg");
            }

            if (paramInt == 8)
            {
                return LocaleStrings.get("mqu");
            }

            return GameScreen.missingText();
        }

        // On the promotion screen only option 47 is yes; any other option is labelled no.
        if (currentScreen == 46)
        {
            if (paramInt == 47)
            {
                String label = midlet
                        .getAppProperty("gmg-option-yes");

                if (label != null && label.length() > 0)
                {
                    return GraphicsUtil
                            .resolveText(label);
                }

                return LocaleStrings.get("yes");
            }

            String label = midlet
                    .getAppProperty("gmg-option-no");

            if (label != null && label.length() > 0)
            {
                return GraphicsUtil
                        .resolveText(label);
            }

            return LocaleStrings.get("no");
        }

        return GameScreen.missingText();
    }

    private static byte loadSettings()
    {
        int var_city = 0;
        byte[] var_town;
        if ((var_town = GraphicsUtil.readRecord("Cfg")) == null)
        {
            return 0;
        }

        ByteArrayInputStream var_fight = new ByteArrayInputStream(var_town);
        DataInputStream var_brown = new DataInputStream(var_fight);

        try
        {
            // Record layout: a byte that must be non-zero, the language index as an int, musicOff,
            // settingsFlag and the player name in UTF.
            if (var_brown.readByte() != 0)
            {
                selectedLanguage = var_brown.readInt();
                musicOff = var_brown.readByte();
                settingsFlag = var_brown.readByte();
                playerName2 = var_brown.readUTF();
                var_city = 1;
            }
        }
        catch (Exception var_gothic_rock)
        {
        }

        try
        {
            var_brown.close();
        }
        catch (Exception var_flying)
        {
        }

        try
        {
            var_fight.close();
        }
        catch (Exception var_yeti)
        {
        }
        // 1 only when every field was read; a read that fails part way leaves the earlier fields
        // assigned but still returns 0.
        return (byte) var_city;
    }

    private static void saveSettings()
    {
        ByteArrayOutputStream var_fight = new ByteArrayOutputStream();
        DataOutputStream var_brown = new DataOutputStream(var_fight);

        try
        {
            // Written in the same order loadSettings reads, with 1 as the leading byte.
            var_brown.writeByte(1);
            var_brown.writeInt(selectedLanguage);
            var_brown.writeByte(musicOff);
            var_brown.writeByte(settingsFlag);
            var_brown.writeUTF(playerName2);
            GraphicsUtil.writeRecord("Cfg", var_fight.toByteArray());
            // Only reached when no exception was thrown, so later starts treat settings as
            // existing.
            connectRecords = 1;
        }
        catch (Exception var_city)
        {
        }

        try
        {
            var_brown.close();
        }
        catch (Exception var_town)
        {
        }

        try
        {
            var_fight.close();
        }
        catch (Exception var_gothic_rock)
        {
        }
    }

    private static void drawTransitionSlide(Graphics paramGraphics, Image paramImage, int paramInt)
    {
        int var_spirit = 0;
        int var_fantom = 0;

        // Width & height:
        int var_jump = paramImage.getWidth();
        int var_xxx = paramImage.getHeight();

        // At the first frame the axis toggles, so transitions limited to one axis alternate
        // between horizontal and vertical.
        if (nextTransitionIndex == 0)
        {
            slideAxis ^= 1;
        }

        // Bit 0 of the direction picks the side the image slides in from horizontally, bit 1
        // vertically; a single-axis slide moves along one of them only.
        if (singleAxis == 0 || slideAxis == 0)
        {
            if ((paramInt & 1) == 0)
            {
                // The offset shrinks toward 0 along slidePercent: width 176 at 16 percent gives
                // 176 * 16 / 100 - 176 = -148.
                var_spirit = var_jump
                        * slidePercent[nextTransitionIndex] / 100 - var_jump;
            }
            else
            {
                var_spirit = var_jump - var_jump
                        * slidePercent[nextTransitionIndex] / 100;
            }
        }

        if (singleAxis == 0 || slideAxis != 0)
        {
            if ((paramInt & 2) == 0)
            {
                var_fantom = var_xxx * slidePercent[nextTransitionIndex] / 100 - var_xxx;
            }
            else
            {
                var_fantom = var_xxx - var_xxx * slidePercent[nextTransitionIndex] / 100;
            }
        }

        // The whole new image is drawn at its offset over the last frame.
        paramGraphics.setClip(0, 0, var_jump, var_xxx);
        paramGraphics.drawImage(paramImage, var_spirit, var_fantom, 0);
        // Frames 0 to 20 use all 21 steps; after the last one the transition ends.
        if (++nextTransitionIndex > 20)
        {
            transitionActive = false;
        }
    }

    private static void drawTransitionStrips(Graphics paramGraphics, Image paramImage, int paramInt)
    {
        int var_ninja = 0;
        int var_island = 0;
        int var_team = 0;

        // Directions 0 and 1 use horizontal strips, top-down or bottom-up, while 2 and 3 use
        // vertical strips from the left or the right.
        if (paramInt < 2)
        {
            var_island = screenHeight;
        }
        else
        {
            var_island = screenWidth;
        }

        for (int var_i = 0; var_i < var_island; var_i += 15)
        {
            // Strip k starts growing on frame k + 1, 1 px per frame; strips not yet started end
            // the loop.
            if ((var_team = nextTransitionIndex - var_i / 15) <= 0)
            {
                break;
            }

            // Strips up to 16 frames old are still growing and get redrawn; older ones are counted
            // in var_ninja.
            if (var_team <= 16)
            {
                if (var_ninja == 0)
                {
                    if (paramInt == 0)
                    {
                        paramGraphics.setClip(0, var_i, screenWidth, var_team);
                    }
                    else if (paramInt == 1)
                    {
                        paramGraphics.setClip(0, screenHeight - var_i - 15, screenWidth, var_team);
                    }
                    else if (paramInt == 2)
                    {
                        paramGraphics.setClip(var_i, 0, var_team, screenHeight);
                    }
                    else
                    {
                        paramGraphics.setClip(screenWidth - var_i - 15, 0, var_team, screenHeight);
                    }

                    paramGraphics.drawImage(paramImage, 0, 0, 0);
                }
                else
                {
                    ++var_ninja;
                    if (paramInt == 0)
                    {
                        paramGraphics.setClip(0, 0, screenWidth, var_team * var_ninja);
                    }
                    else if (paramInt == 1)
                    {
                        paramGraphics.setClip(0, screenHeight - var_i - 15, screenWidth, screenHeight);
                    }
                    else if (paramInt == 2)
                    {
                        paramGraphics.setClip(0, 0, var_team * var_ninja, screenHeight);
                    }
                    else
                    {
                        paramGraphics.setClip(screenWidth - var_i - 15, 0, screenWidth, screenHeight);
                    }

                    paramGraphics.drawImage(paramImage, 0, 0, 0);
                    var_ninja = 0;
                }
            }
            else
            {
                // A finished strip is counted here so the next growing strip uses the combined
                // clip.
                ++var_ninja;
            }
        }

        // The transition lasts until the last strip is full: a height of 208 gives 14 strips, and
        // it ends when the counter passes 15 + 13 = 28.
        if (++nextTransitionIndex > 15 + var_island / 15)
        {
            transitionActive = false;
        }
    }

    public static void startTransition(int paramInt)
    {
        transitionActive = true;
        nextTransitionIndex = 0;

        // Mode 0 draws any of the eight transitions except the last four used; since eight remain
        // possible, the loop always finds one.
        if (paramInt == 0)
        {
            // Pick a transition that was not used recently
            int var_flying;
            do
            {
                fadeTransition = (random.nextInt() & 255) % 8;

                for (var_flying = 0; var_flying < usedFadeTransitions1.length
                        && fadeTransition != usedFadeTransitions1[var_flying]; ++var_flying)
                {
                }
            }
            while (var_flying != usedFadeTransitions1.length);
        }
        else
        {
            // Mode 1 picks a strip wipe and mode 2 a slide, each in a random direction.
            fadeTransition = random.nextInt() & 3;
            if (paramInt == 2)
            {
                fadeTransition += 4;
            }
        }

        int var_city = 0;

        // Pushes the pick onto the history, dropping the oldest.
        for (var_city = 0; var_city < usedFadeTransitions1.length - 1; ++var_city)
        {
            usedFadeTransitions1[var_city] = usedFadeTransitions1[var_city + 1];
        }

        usedFadeTransitions1[var_city] = fadeTransition;
        // The pick's axis flag becomes singleAxis and then flips for its next use.
        singleAxis = usedFadeTransitions2[fadeTransition];

        if (singleAxis == 1)
        {
            usedFadeTransitions2[fadeTransition] = 0;
            return;
        }

        usedFadeTransitions2[fadeTransition] = 1;
    }

    // Draws colour-cycling arrow characters on both sides of a label.
    private static void drawScrollingLabel(Graphics paramGraphics, int arrowCount, char leftChar, char rightChar,
            int y, int gap, String label, int[] colors, boolean swap,
            byte centre, int width, int paramInt3)
    {
        if (arrowCharWidth == 0)
        {
            arrowCharWidth = Math.max(
                    GraphicsUtil.charWidth(menuFont, leftChar),
                    GraphicsUtil.charWidth(menuFont, rightChar));
        }

        // With centre 1 the label is centred in the given width; with 0 the previous x is reused.
        if (centre == 1)
        {
            // Centre the label within the given width
            textX = (width - GraphicsUtil.stringWidth(GraphicsUtil.currentFont(paramGraphics), label))
                    / 2 + paramInt3;
        }

        // Count 0 fills the space left of the label: x 50 with 7 px arrows gives 50 / 7 + 1 = 8
        // arrows per side.
        if (arrowCount == 0)
        {
            arrowCount = textX
                    / arrowCharWidth + 1;
        }

        arrowColorStep++;
        arrowColorStep %= colors.length;

        if (swap)
        {
            char c = leftChar;
            leftChar = rightChar;
            rightChar = c;
        }

        // One side's colours run forward from the moving step and the other's run backward from
        // step + count, so both rows move in mirror image; swap exchanges the characters and
        // colour runs.
        int forward = arrowColorStep;
        int backward;

        for (backward = arrowColorStep + arrowCount; backward >= colors.length; backward -= colors.length)
        {
        }

        // Left arrows end gap px before the label, right arrows start gap px after its end, and
        // both rows extend outward.
        int leftX = textX + arrowOffset - gap - arrowCharWidth;
        int rightX = textX - arrowOffset + gap - arrowCharWidth + GraphicsUtil
                .stringWidth(GraphicsUtil.currentFont(paramGraphics), label) + arrowCount * arrowCharWidth;

        for (int i = 0; i < arrowCount; ++i)
        {
            forward++;
            forward %= colors.length;

            if (--backward < 0)
            {
                backward = colors.length - 1;
            }

            int leftIndex;
            int rightIndex;

            if (swap)
            {
                rightIndex = forward;
                leftIndex = backward;
            }
            else
            {
                leftIndex = forward;
                rightIndex = backward;
            }

            // Arrow i is placed (count - 1 - i) widths from the label, so the last one drawn is
            // nearest to it.
            int step = (i + 1 - arrowCount) * arrowCharWidth;
            int rightCharX = rightX + step;
            int leftCharX = step + leftX;

            GraphicsUtil.setColor(paramGraphics, colors[leftIndex]);
            GraphicsUtil.drawChar(paramGraphics, leftChar, leftCharX, y, 0);
            GraphicsUtil.setColor(paramGraphics, colors[rightIndex]);
            GraphicsUtil.drawChar(paramGraphics, rightChar, rightCharX, y, 0);
        }
    }

    private static void setMusic(int paramInt1, int paramInt2)
    {
        // Mode 0 does nothing when the same track was already started, or when there is no player.
        if (paramInt2 == 0 && midiGameState == paramInt1 || music == null)
        {
            return;
        }

        if (musicOff == 0)
        {
            // After stopMusic the volume is set again before a new track starts.
            if (midiGameState == -2)
            {
                music.setVolume(40);
            }

            midiGameState = paramInt1;
            music.play(paramInt1, paramInt2);
        }

        // A non-zero mode forgets the track, so a later mode 0 call for it plays it again.
        if (paramInt2 != 0 && midiGameState > -1)
        {
            midiGameState = -1;
        }
    }

    private static void stopMusic()
    {
        midiGameState = -2;
        if (music != null)
        {
            // The volume is dropped before stopping and restored after, so the next track starts
            // at 40.
            music.setVolume(0);
            music.stop();
            music.setVolume(40);
        }
    }
}
