/*
 * Runs the whole in-game part of a vertical platform game as a static singleton. This covers stage
 * loading, player movement on tiles and on thrown rainbows, enemy behaviour, item objects, boss
 * and goal-chest sequences, the HUD, and the round intro, game-over and ending screens. The host
 * calls loadStageData once and resetGameState to start a game. After that, updatePlayState
 * advances the logic at most once per 80 ms, while drawFrame renders and also steps objects,
 * rainbow growth and banners, so drawing changes game state too. All methods share fixed pools: 25
 * rainbows, 100 objects, 15 actors and 50 spawn entries.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	private static Highscores highscores;
	private static Sound sound;
	private static LocaleStrings strings;
	private static MusicPlayer music;
	private static TextBox textPanel;
	private static Random random = new Random();
	private static int viewWidth;
	private static int viewHeight;
	private static int fontHeight;
	public static int frameTime = 80;
	/**
	 * 0 shows the round intro and loads the stage, 1 is play, 2 advances levelIndex and returns to
	 * 0, 3 is game over and 5 is the ending scroll; 4 does nothing. resetGameState briefly stores
	 * -1 so that the following setGameState(0) is not ignored as a repeat.
	 */
	private static int gameState;
	private static int scoreValue;
	private static int levelIndex;
	private static int livesLeft;
	/**
	 * Bit n is set when the item of type 8+n is collected. All seven bits give 127, which awards
	 * one life, makes the HUD letters cycle and, in a boss round, adds a type-58 item to the chest
	 * drop.
	 */
	private static int bonusLetters;
	private static long lastUpdateTime;
	private static String currentLevelName;
	private static short levelWidth;
	private static short levelHeight;
	/**
	 * Decremented once per logic tick. At 230 the hurry banner appears, at 80 enemies turn angry,
	 * and below zero it drives the rising water in drawFrame. Standing above the goal line pins it
	 * at 450, and boss stages set it to 500 or 10000.
	 */
	private static short stageTimer;
	private static byte stageLoaded;
	private static byte needsLoad;
	/**
	 * Set to 1 by startBossStage until the next level loads, covering both the boss fight and the
	 * goal-chest sequence. bossActive is 1 only while a boss is actually being fought.
	 */
	private static byte bossMode;
	private static byte bossActive;
	/**
	 * 0 while the goal chest drops, 1 once it has landed and dropTimer counts down to the next
	 * level.
	 */
	private static byte dropState;
	private static byte angryMode;
	private static byte hurryShown;
	private static byte scoreDirty;
	private static byte hudDirty;
	private static byte restartPending;
	/**
	 * Track handles filled by loadStageData; -1 until then.
	 */
	private static byte musicGr = -1;
	private static byte musicDy = -1;
	private static byte musicGo = -1;
	private static byte musicI1 = -1;
	private static byte musicI2 = -1;
	private static byte musicBo = -1;
	private static Image menuLogo;
	private static Image spriteSheet;
	private static Image itemSheet;
	private static Image endScreenImage;
	private static final Actor playerActor = new Actor();
	private static final Actor waterSurface = new Actor();
	/**
	 * One actor is repositioned to draw and hit-test every rainbow slot in turn; otherRainbowActor
	 * is the second operand when one rainbow is tested against another.
	 */
	private static final Actor rainbowActor = new Actor();
	/**
	 * Sprite at the leading edge of the rainbow being grown. Its position is what collects items,
	 * hits enemies and damages the boss during a throw.
	 */
	private static final Actor bubbleActor = new Actor();
	/**
	 * Shared probe that is moved to each object slot to draw it, test ground under it and check
	 * contact with the player. drawBonusLetters also borrows it.
	 */
	private static final Actor probeActor = new Actor();
	private static final Actor stageBanner = new Actor();
	private static final Actor otherRainbowActor = new Actor();
	/**
	 * Set when the player starts falling or jumping, or when the rainbow underfoot expires. The
	 * next updatePlayState then clears standingRainbow, so the player is no longer held by that
	 * rainbow.
	 */
	private static byte pendingRetarget;
	/**
	 * Fire presses are queued here and the throw happens at the start of the next logic tick, not
	 * inside the key handler.
	 */
	private static byte pendingThrow;
	private static byte throwCooldown;
	/**
	 * Slot of the rainbow still being revealed, or -1. Only one rainbow grows at a time; the
	 * remaining shots of a multi-shot throw start when it finishes.
	 */
	private static int growingRainbow = -1;
	/**
	 * Percentage revealed. It starts at 7 and rises by rainbowSpeed each drawn frame; growth ends
	 * at 100.
	 */
	private static int rainbowProgress;
	/**
	 * Copy of facing taken at throw time, so later shots of the same throw keep the same side even
	 * if the player turns.
	 */
	private static byte throwDirection;
	/**
	 * 1 when the throw landed exactly on an existing solid rainbow, which is then regrown in place
	 * instead of taking a new slot. updateRainbows and rainbowAt then treat that rainbow as fully
	 * present.
	 */
	private static byte slotReused;
	/**
	 * Depth of the rainbow's top surface below rainbowY for each of its 56 pixel columns: 24 at
	 * both ends and 0 across the middle eight. Feet are placed at rainbowY plus this value, so
	 * column 0 puts them 24 pixels below rainbowY and column 28 puts them at rainbowY.
	 */
	private static final byte[] rainbowArc = { 24, 20, 17, 15, 13, 12, 10, 9, 8, 7, 6, 6, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 6, 6, 7, 8, 9, 10, 12, 13, 15, 17, 20, 24 };
	/**
	 * Per-slot rainbow tables. A rainbowY of -1 marks a free slot; rainbowLife counts drawn frames
	 * down from 100; rainbowHitBoss lets a falling rainbow damage the boss only once.
	 */
	private static short[] rainbowX = new short[25];
	private static short[] rainbowY = new short[25];
	private static byte[] rainbowLife = new byte[25];
	private static byte[] rainbowHitBoss = new byte[25];
	/**
	 * Live rainbow slots in order, ended by the first -1; there is no terminator when all 25 are
	 * in use. Every scan stops at the marker, so removeActive keeps the list compact.
	 */
	private static final byte[] liveRainbows = new byte[25];
	/**
	 * 0 for a solid rainbow that can be stood on; nonzero once knocked loose and falling 12 pixels
	 * per tick. The value doubles as the draw frame.
	 */
	private static final byte[] rainbowFalling = new byte[25];
	private static byte blinkPhase;
	/**
	 * Rainbows per throw, from 1 to 3. Item type 15 raises it and resetPowerUps sets it back to 1.
	 */
	private static byte shotLevel;
	private static byte shotsRemaining;
	/**
	 * Added to rainbowProgress per frame. At 23, growth takes five frames (7, 30, 53, 76, 99,
	 * 122); at 35 it takes three (7, 42, 77, 112).
	 */
	private static byte rainbowSpeed;
	private static byte bubbleFrame;
	/**
	 * Per-pixel solidity of a rainbow, 56 columns per row, read at column + row * 56 by rainbowAt.
	 */
	private static byte[] collisionMask;
	/**
	 * Pool of 100 slots for items, drops and burst projectiles; objType -1 marks a free slot.
	 * objDy is -1 when resting, otherwise an index into bounceSteps. objFrame equal to objType
	 * shows the item; 0–1 spin while falling, 2–4 vanish and 5–7 appear. objTimer counts a resting
	 * drop down to vanishing, and objCount is one past the highest slot used.
	 */
	private static short[] objX = new short[100];
	private static short[] objY = new short[100];
	private static byte[] objDx = new byte[100];
	private static byte[] objDy = new byte[100];
	private static byte[] objType = new byte[100];
	private static byte[] objFrame = new byte[100];
	private static byte[] objTimer = new byte[100];
	private static byte objCount;
	/**
	 * Points for item types 21 to 57, indexed by type minus 21; the 37 entries match that range.
	 */
	private static final short[] scoreTable = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700, 750, 800, 850, 900, 950, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000 };
	/**
	 * Vertical step per tick for bouncing things. The index only moves forward and stops at the
	 * last entry, so every bounce ends in a steady fall. Objects rise by 8 pixels per unit and
	 * fall in 4-pixel substeps; bouncing actors use 4-pixel substeps both ways; the first boss
	 * moves 4 pixels per unit.
	 */
	private static final int[] bounceSteps = { -12, -10, -8, -6, -4, -3, -2, -1, -1, 0, 1, 1, 2, 3, 4, 6 };
	private static byte[] sequenceTable;
	/**
	 * Counts kills by touch, bubble or projectile. When the count mod 3 is 2 (every third kill),
	 * the drop is the next entry of powerUpPattern instead of the next entry of sequenceTable.
	 */
	private static int killCount;
	private static byte spawnSeqIndex;
	private static byte shotSeqIndex;
	private static final byte[] powerUpPattern = { 20, 15, 16, 15, 18, 19, 17 };
	private static byte powerUpIndex;
	/**
	 * Records of 5 bytes, passed straight to setImage for the ten goal-sequence actors.
	 */
	private static byte[] goalLayout;
	private static byte dropCount;
	private static byte dropTimer;
	private static final byte[] frameIdle = { 0 };
	private static final byte[] frameOne = { 1 };
	private static final byte[] frameThree = { 3 };
	private static final byte[] frameDefault = { 0, 0, 1, 1 };
	private static final byte[] frameSpin = { 2, 2, 3, 3 };
	private static final byte[] frameSpinB = { 2, 2, 3, 3, 4, 4 };
	private static final byte[] frameWalk = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 };
	private static final byte[] frameAngryA = { 4, 4, 5, 5 };
	private static final byte[] frameAngryB = { 6, 6, 7, 7 };
	private static final byte[] frameTwist = { 0, 0, 1, 1, 0, 1, 0, 1 };
	private static final byte[] frameSeq3 = { 0, 1, 2 };
	private static final byte[] frameSeqLong = { 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1 };
	private static final byte[] frameSeqLongB = { 2, 2, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3 };
	private static final byte[] frameDrop = { 4, 4, 5, 5, 5, 5 };
	private static final byte[] frameDropB = { 6, 6, 7, 7, 7, 7 };
	private static final byte[] frameFall = { 0, 1, 1, 2, 2, 3, 3, 4, 4 };
	private static final byte[] frameFallA = { 1, 1, 2 };
	private static final byte[] frameFallB = { 4, 4, 5 };
	private static final byte[] frameHalf = { 4, 5 };
	/**
	 * Frame lists for enemy codes 60 to 90, indexed by code minus 60. applySprite uses leftFrames
	 * for direction 0 and rightFrames for direction 1.
	 */
	private static final byte[][] leftFrames = { frameDefault, frameIdle, frameDefault, frameDefault, frameDefault, frameDefault, frameIdle, frameDefault, frameDefault, frameDefault, frameDefault, frameSeqLong, frameDefault, frameDefault, frameDefault, frameDefault, frameIdle, frameDefault, frameSeq3, frameDefault, frameDefault, frameDefault, frameDefault, frameDefault, frameDefault, frameIdle, frameIdle, frameIdle, frameIdle, frameDefault, frameDefault };
	private static final byte[][] rightFrames = { frameSpin, frameIdle, frameSpin, frameSpin, frameDefault, frameDefault, frameIdle, frameDefault, frameSpin, frameSpin, frameSpin, frameSeqLongB, frameSpin, frameDefault, frameDefault, frameDefault, frameOne, frameDefault, frameSeq3, frameSpin, frameSpin, frameSpin, frameSpin, frameSpin, frameSpin, frameOne, frameIdle, frameThree, frameIdle, frameDefault, frameDefault };
	/**
	 * Behaviour flag bits per enemy code 60 to 90, copied into actorFlags when an actor is
	 * created.
	 */
	private static final int[] spriteCodes = { 16644, 66, 16385, 16385, 66, 16420, 66, 16424, 18433, 16417, 18436, 18433, 16644, 32848, 40, 40962, 45060, 40968, 37888, 33, 36, 1088, 2049, 36, 36, 16, 40962, 45060, 45092, 18692, 16424 };
	/**
	 * Enemy spawn list parsed from the level file. entryDone is 0 while waiting, 1 while its actor
	 * is alive and 2 once killed, so killed enemies never return but despawned or restarted ones
	 * do.
	 */
	private static final short[] entryX = new short[50];
	private static final short[] entryY = new short[50];
	private static final byte[] entryType = new byte[50];
	private static final byte[] entryDone = new byte[50];
	private static byte entryCount;
	private static final Actor[] actors = new Actor[15];
	/**
	 * For walkers, 0 moves toward +x and 1 toward -x. For flying and aimed actors and for the boss
	 * it holds a signed x speed instead. actorBounce likewise holds a bounceSteps index, an
	 * up/down toggle or a y speed, depending on the behaviour.
	 */
	private static final byte[] actorDir = new byte[15];
	private static final byte[] actorBounce = new byte[15];
	private static final byte[] actorCode = new byte[15];
	private static final byte[] actorEntry = new byte[15];
	private static final byte[] actorRainbow = new byte[15];
	private static final int[] actorCounter = new int[15];
	private static final int[] actorTimers = new int[15];
	/**
	 * Bits as read by updateActorBehaviour: 1 walks on ground, 2 falling, 4 flying, 8 bouncing, 16
	 * waiting, 32 aimed flight, 64 harmless to touch, 128 angry, 256 alternating start direction,
	 * 512 climbing, 1024 turns into another code when its animation wraps. Further bits: 2048
	 * periodic action, 4096 may leave the level sideways, 8192 shot that shortens rainbows, 16384
	 * turns angry on touching a rainbow, 32768 cannot be killed.
	 */
	private static final int[] actorFlags = new int[15];
	private static Image enemySprite;
	private static String enemyResourcePrefix;
	private static Image angrySprite;
	private static Image ghostSprite;
	private static byte[] enemyLayout;
	/**
	 * Indexed by world (levelIndex / 4); for world 0, null is passed to loadPalettedImage.
	 */
	private static final short[][] backgroundPalettes = { null, { 252, 254, 252, 178, 113, 97, 236, 250, 252, 198, 113, 97, 204, 246, 252, 250, 180, 150, 164, 230, 244, 220, 133, 115, 100, 214, 244, 230, 150, 125, 60, 126, 244, 246, 149, 0 }, { 252, 254, 252, 80, 80, 133, 236, 250, 252, 80, 80, 133, 204, 246, 252, 80, 80, 133, 164, 230, 244, 80, 80, 133, 100, 214, 244, 80, 80, 133, 60, 126, 244, 0, 0, 0 } };
	private static final short[][] ghostPalettes = { { 44, 170, 20, 204, 10, 28, 204, 10, 28, 12, 10, 12, 12, 10, 12, 204, 10, 28, 220, 210, 44, 244, 162, 28, 60, 62, 52, 12, 10, 12, 44, 42, 44, 252, 4, 4, 244, 162, 28, 252, 4, 4 }, { 60, 102, 36, 204, 10, 28, 36, 158, 12, 252, 4, 4, 108, 206, 60, 244, 162, 28, 204, 242, 212, 242, 204, 204 }, { 191, 49, 187, 204, 10, 28, 214, 103, 214, 252, 4, 4, 165, 156, 165, 244, 162, 28, 148, 134, 140, 252, 4, 4, 132, 122, 124, 204, 10, 28 } };
	/**
	 * Boss fight state. bossAnimTimer counts the hit or death flash in drawActors, bossDelay
	 * counts ticks before the boss acts, and flashActive with flashCounter give the white entry
	 * flash.
	 */
	private static byte bossHpLeft;
	private static byte bossHpTotal;
	private static short hpBarX;
	private static short hpBarY;
	private static byte bossAnimTimer;
	private static byte bossDying;
	private static byte bossStarted;
	private static byte flashActive;
	private static byte flashCounter;
	/**
	 * Y position the second boss glides toward, five pixels per tick.
	 */
	private static int bossTargetY;
	private static byte bossDelay;
	private static final byte[] bossHitPoints = { 10, 12, 14 };
	/**
	 * Index into fadeColors for the boss background. damageBoss rewinds it to the middle, so each
	 * hit replays the second half of the fade.
	 */
	private static byte paletteStep;
	private static final int[] fadeColors = { 15790320, 14737632, 13684944, 12632256, 11579568, 10526880, 9474192, 8421504, 7368816 };
	public static TileMap tileMap;
	private static CollisionMap collisionMap;
	private static int playX;
	private static int playY;
	private static int playWidth;
	private static int playHeight;
	private static int playerX;
	private static int playerY;
	private static int prevPlayerY;
	private static int prevPlayerX;
	/**
	 * 0 standing, 1 walking, 2 falling, 3 jumping, 4 dying. changeState refuses every change once
	 * 4 is reached, until startStage resets it.
	 */
	private static byte playerState = 0;
	/**
	 * 0 moves toward +x and 1 toward -x, matching updateMovement and the key handler.
	 */
	private static byte facing = 0;
	private static int walkSpeed;
	private static int moveX;
	/**
	 * Vertical pixels per tick. A jump sets -10; while falling it rises by 4 per tick up to the
	 * cap of 10.
	 */
	private static int jumpFrames;
	private static int jumpStartY;
	/**
	 * Also holds the death start time and the moment the letters banner appeared.
	 */
	private static long lastBannerTime;
	private static int standingRainbow;
	/**
	 * True while on the steep end parts of a rainbow. updateMovement then keeps the player walking
	 * in the facing direction without input.
	 */
	private static boolean onPlatform;
	/**
	 * Drawn frames of blinking left after a stage start. While it is nonzero, touching a killable
	 * enemy kills the enemy instead of the player.
	 */
	private static byte invulnTimer;
	private static long stateStartTime;
	private static byte stateChanged;
	private static final byte[] idleLeft = { 0 };
	private static final byte[] idleRight = { 8 };
	private static final byte[] walkLeft = { 1, 2, 3, 4 };
	private static final byte[] walkRight = { 9, 10, 11, 12 };
	private static final byte[] fallLeft = { 5 };
	private static final byte[] fallRight = { 13 };
	private static final byte[] jumpLeft = { 6, 7 };
	private static final byte[] jumpRight = { 14, 15 };
	private static final byte[] deathFrames = { 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24 };
	/**
	 * Hop heights of the death animation, indexed by its frames 1 to 6.
	 */
	private static final byte[] bounceOffsets = { 6, 12, 18, 24, 18, 12, 6 };
	/**
	 * Restart heights in tile rows for checkpoints 0 to 3, one column per level; a higher
	 * checkpoint has a smaller row, so it lies further up. stageTimeScale is indexed by
	 * checkpoint, and stageFloor holds each level's goal-line row.
	 */
	private static final short[][] stageBounds = { { 132, 157, 177, 200, 133, 155, 205, 195, 185, 235, 235, 295 }, { 112, 128, 138, 156, 104, 120, 151, 152, 135, 175, 175, 214 }, { 91, 99, 102, 113, 73, 84, 99, 108, 87, 114, 117, 134 }, { 66, 65, 65, 73, 39, 45, 43, 60, 35, 46, 47, 54 } };
	private static final byte[] stageTimeScale = { 10, 8, 7, 8 };
	private static final byte[] stageFloor = { 69, 68, 68, 76, 42, 48, 46, 63, 38, 49, 50, 57 };
	private static final short[] menuPalette = { 196, 2, 36, 244, 2, 196, 244, 130, 4, 196, 2, 36, 244, 242, 4, 244, 130, 4, 4, 242, 4, 244, 242, 4, 4, 194, 244, 4, 242, 4, 164, 2, 196, 4, 194, 244, 244, 2, 196, 164, 2, 196 };
	private static final String[] highscoreNames = { "A.M", "E.B", "D.K", "H.G", "N.G", "L.A", "G.H", "R.N", "B.H", "S.M" };
	private static byte currentMusic = -1;
	private static Image backgroundImage;
	private static byte backgroundIndex;
	private static byte toggleFlag;
	/**
	 * Sixteen-step circle of radius 15. Index i gives the x speed and index (i+12) mod 16 the y
	 * speed of one burst direction.
	 */
	private static final byte[] sineTable = { -15, -14, -11, -6, 0, 6, 11, 14, 15, 14, 11, 6, 0, -6, -11, -14 };
	private static byte[] screenDataBytes;
	/**
	 * Key sequences matched against the tail of recentKeys, which is as long as the longest of
	 * them.
	 */
	private static final byte[][] cheatCodes = { { 50, 52, 50, 55, 52, 55, 54, 50, 56, 52, 57 }, { 48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48 }, { 54, 52, 51, 57, 52 } };
	private static final byte[] recentKeys = new byte[11];
	private static byte cheatTriggered;
	private static short nextRainbowX;
	private static short nextRainbowY;
	/**
	 * Camera Y to pan up to once the player passes the goal line; 0 means it has not been reached.
	 */
	private static int exitY;
	/**
	 * Priority of the banner on show, 0 for none. showBanner ignores requests at or below it.
	 */
	private static int bannerState;
	private static int endScrollY;
	private static int endScrollPhase;
	private static final byte[] bossSwayX = { 1, 2, 3, 3, 2, 1 };
	private static final byte[] bossSwayY = { 3, 2, 1, -1, -2, -3 };
	private static int hudY;
	private static int scoreX;
	private static int livesX;
	private static final Actor digitActor = new Actor();
	private static final Actor levelLabel = new Actor();
	private static final Actor stageLabel = new Actor();
	private static byte waterSurfaceToggle;
	/**
	 * waterHeight is the drawn water in pixels; waterBaseY is the player's Y when the stage timer
	 * hit zero.
	 */
	private static int waterHeight;
	private static int waterBaseY;
	private static int hudStep;
	private static int hudStartX;
	private static int hudShift;
	public static boolean titleRedrawNeeded = false;
	/**
	 * Help screen state. menuSelected is the page, menuRedraw asks for a relayout, lastTextVersion
	 * is the scroll position last drawn and menuHasNext tells whether a following page exists.
	 */
	private static byte menuSelected = -1;
	private static byte lastTextVersion = -1;
	private static byte menuRedraw = 1;
	private static Actor menuCursorActor = new Actor();
	private static byte menuBlink;
	private static byte menuHasNext = 1;
	private static int menuTextY;
	private static int menuFontHeight;
	private static int colorIndex;
	private static byte[] bonusFrames = { 8, 9, 10, 11, 12, 13, 14 };
	private static byte menuInitialized;

	/**
	 * Requests a collection and then waits 50 ms; called around large image loads and releases.
	 */
	private static void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception ignored) {
		}
	}

	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Seeds ten entries with random scores from 0 to 74000 in whole thousands; for example -43817
	 * becomes 43000 through Math.abs and integer division.
	 */
	public static void initHighscores() {
		highscores = GameView.highscores;
		for (int i1 = 0; i1 < highscoreNames.length; i1++) {
			highscores.add(highscoreNames[i1], Math.abs(random.nextInt() % 75000) / 1000 * 1000);
		}
		highscores.save();
	}

	/**
	 * Must run before any other method. It takes the shared services from GameView, builds the
	 * tile and collision maps, loads tracks, sheets and data tables, and allocates the 15 pooled
	 * actors that every other method indexes without null checks.
	 */
	public static void loadStageData() {
		sound = GameView.soundSystem;
		highscores = GameView.highscores;
		music = GameView.music;
		strings = GameView.strings;
		textPanel = GameView.textBox;
		GameView.setProgress(70);
		tileMap = new TileMap(8, 8);
		GameView.setProgress(75);
		collisionMap = new CollisionMap(10);
		GameView.setProgress(80);
		musicI1 = (byte) music.loadTrack("/i1.mid");
		musicI2 = (byte) music.loadTrack("/i2.mid");
		musicGr = (byte) music.loadTrack("/gr.mid");
		musicDy = (byte) music.loadTrack("/dy.mid");
		musicGo = (byte) music.loadTrack("/go.mid");
		musicBo = (byte) music.loadTrack("/bo.mid");
		GameView.setProgress(90);
		for (int i1 = 0; i1 < 15; i1++) {
			actors[i1] = new Actor();
		}
		spriteSheet = GraphicsUtil.loadImage("/guy.png");
		playerActor.setImage(spriteSheet, 0, 0, 24, 24, 25);
		playerActor.setBounds(8, 9, 8, 15);
		playerActor.tiles = tileMap;
		waterSurface.setImage(spriteSheet, 96, 91, 24, 5, 3);
		itemSheet = GraphicsUtil.loadImage("/items.png");
		rainbowActor.setImage(itemSheet, 0, 0, 56, 32, 2);
		rainbowActor.tiles = tileMap;
		otherRainbowActor.setImage(itemSheet, 0, 0, 56, 32, 2);
		otherRainbowActor.tiles = tileMap;
		probeActor.setImage(itemSheet, 128, 16, 16, 16, 58);
		probeActor.setBounds(3, 3, 10, 13);
		probeActor.tiles = tileMap;
		bubbleActor.setImage(itemSheet, 128, 16, 16, 16, 58);
		bubbleActor.tiles = tileMap;
		GameView.setProgress(95);
		sequenceTable = GraphicsUtil.loadBytes("/io.dat");
		goalLayout = GraphicsUtil.loadBytes("/goal.dat");
		enemyLayout = GraphicsUtil.loadBytes("/emy.dat");
		collisionMask = GraphicsUtil.loadBytes("/ri.dat");
		collectGarbage();
		GameView.setProgress(100);
	}

	private static void resetPowerUps() {
		shotLevel = 1;
		rainbowSpeed = 23;
		bubbleFrame = 17;
		spawnSeqIndex = 0;
		powerUpIndex = 0;
		killCount = 0;
		walkSpeed = 7;
	}

	private static void resetBonusLetters() {
		bonusLetters = 0;
		hudShift = 0;
	}

	/**
	 * Starts a new game at level 0 with four lives. needsLoad makes the next startStage load the
	 * level, and an already loaded level is read into the tile map again. Clearing keyState drops
	 * keys held from the menu.
	 */
	public static void resetGameState() {
		cheatTriggered = 0;
		scoreValue = 0;
		levelIndex = 0;
		livesLeft = 4;
		resetPowerUps();
		gameState = -1;
		setGameState(0);
		shotSeqIndex = 0;
		needsLoad = 1;
		if (currentLevelName != null) {
			tileMap.loadLevel(currentLevelName);
		}
		collectGarbage();
		KeyInput.keyState = 0;
	}

	public static int releaseMusic() {
		if (music != null) {
			music.stop();
		}
		return -1;
	}

	/**
	 * A non-negative track is played with mode i2. Only mode-0 plays are remembered in
	 * currentMusic; any other mode clears it. Passing a negative track replays the remembered one,
	 * or does nothing if there is none.
	 */
	private static void playMusic(int i1, int i2) {
		if (i1 >= 0) {
			if (i2 == 0) {
				currentMusic = (byte) i1;
			} else {
				currentMusic = -1;
			}
			music.play(i1, i2);
			return;
		}
		if (currentMusic < 0) {
			return;
		}
		music.play(currentMusic, 0);
	}

	/**
	 * Re-applies level, viewport, animation and music after the game regains the screen. In the
	 * ending state it forces the text layout to run again.
	 */
	public static void resumeStage() {
		if (gameState == 1) {
			playMusic(-1, 0);
		}
		TileMap.setLevel(currentLevelName);
		TileMap.setViewport(playX, playY, playWidth, playHeight);
		setAnimation(facing);
		KeyInput.keyState = 0;
		if (gameState == 5) {
			stateChanged = 1;
		}
	}

	/**
	 * Repeats of the current state are ignored, so timestamps and redraw flags are only reset on a
	 * real change. Entering the intro stops music unless the player is dying. Entering play starts
	 * the stage or boss track.
	 */
	private static void setGameState(int newState) {
		if (gameState == newState) {
			return;
		}
		gameState = newState;
		stateStartTime = System.currentTimeMillis();
		stateChanged = 1;
		if (newState == 0 && playerState != 4) {
			music.stop();
		}
		if (newState == 1) {
			if (bossActive == 0) {
				playMusic(musicI1, 0);
				return;
			}
			playMusic(musicBo, 0);
		}
	}

	/**
	 * With false every slot is freed. With true only slots holding a positive timer are freed,
	 * which are the dropped items that would expire; level items have timer 0 and stay.
	 */
	private static void clearSpawnMarks(boolean active) {
		for (int i1 = 0; i1 < 100; i1++) {
			if (!active || objTimer[i1] > 0) {
				objType[i1] = -1;
			}
		}
	}

	/**
	 * Boss mode skips all drops and scoring. The drop moves 8 pixels per step along the enemy's
	 * travel direction, read as a sign for aimed flyers (flags 4 and 32) and as 0/1 for the rest.
	 */
	private static void killEnemy(int i1, byte type) {
		int i2 = 8;
		if (bossMode == 1) {
			return;
		}
		if ((actorFlags[i1] & 36) == 36) {
			if (actorDir[i1] < 0) {
				i2 = -8;
			}
		} else if (actorDir[i1] == 1) {
			i2 = -8;
		}
		int i3;
		// Type 0 is a kill by touch, bubble or projectile and feeds the power-up and sequence
		// cycles. Type 1 is a crush by a falling rainbow and yields a letter chosen by position
		// across the level. For example, with levelWidth 224 each seventh is 32 pixels, so a
		// centre at 100 gives 8 + 3 = 11.
		if (type == 0) {
			if (killCount % 3 == 2) {
				i3 = powerUpPattern[powerUpIndex];
				if (++powerUpIndex >= powerUpPattern.length) {
					powerUpIndex = 0;
				}
			} else {
				i3 = sequenceTable[shotSeqIndex];
				if (++shotSeqIndex >= sequenceTable.length) {
					shotSeqIndex = 0;
				}
			}
			killCount++;
		} else {
			i3 = 8 + (actors[i1].x + actors[i1].width / 2) / (levelWidth / 7);
		}
		int i4;
		// The Y is snapped down to a multiple of 8, and the dy index of 4 starts at -4, so the
		// drop first jumps 32 pixels up. Frame 0 makes it spin until it lands.
		if ((i4 = spawnObject(actors[i1].x, actors[i1].y / 8 * 8, i2, 4, i3)) >= 0) {
			objFrame[i4] = 0;
		}
		addScore(1000);
		actors[i1].deactivate();
		// Marks the entry as killed so neither updateSpawns nor a restart brings it back.
		if (actorEntry[i1] >= 0) {
			entryDone[actorEntry[i1]] = 2;
		}
	}

	/**
	 * At stage start, creates every waiting entry lying between 192 pixels above the player and 24
	 * below.
	 */
	private static void spawnEnemies() {
		int i1 = playerY - 192;
		for (int i2 = 0; i2 < entryCount; i2++) {
			if (entryDone[i2] == 0 && entryY[i2] >= i1 && entryY[i2] <= playerY + 24) {
				createActor(entryX[i2], entryY[i2], entryType[i2], i2, -1);
			}
		}
	}

	/**
	 * As the player climbs, creates waiting entries that enter a 32-pixel band ending 144 pixels
	 * above the player. Outside boss mode, actors more than 192 pixels below are removed and their
	 * entries set back to waiting, so they can appear again.
	 */
	private static void updateSpawns() {
		int i1 = playerY - 144;
		for (int i2 = 0; i2 < entryCount; i2++) {
			if (entryDone[i2] == 0 && entryY[i2] <= i1 && entryY[i2] > i1 - 32) {
				createActor(entryX[i2], entryY[i2], entryType[i2], i2, -1);
			}
		}
		int i3 = playerY + 192;
		if (bossMode == 0) {
			for (int i4 = 0; i4 < 15; i4++) {
				if (actors[i4].image != null && actors[i4].y > i3 && actorEntry[i4] >= 0) {
					entryDone[actorEntry[i4]] = 0;
					actors[i4].deactivate();
				}
			}
		}
	}

	/**
	 * Only actors whose flags include 16384 can turn angry; they get flag 128 and the ghost image.
	 */
	private static void makeAngry(int i1) {
		if (actors[i1].image != null && (actorFlags[i1] & 16384) != 0) {
			actorFlags[i1] |= 128;
			actors[i1].image = ghostSprite;
		}
	}

	/**
	 * Codes from 60 map to 5-byte records of enemyLayout at (code - 60) * 5; for example code 62
	 * starts at byte 10. The bytes are read unsigned.
	 */
	private static void setActorSprite(Actor actor, Image image, int i1) {
		i1 -= 60;
		int i2 = i1 * 5;
		if (actor == null || i2 < 0 || i2 + 4 > enemyLayout.length) {
			return;
		}
		actor.setImage(image, enemyLayout[i2] & 255, enemyLayout[i2 + 1] & 255, enemyLayout[i2 + 2] & 255,
				enemyLayout[i2 + 3] & 255, enemyLayout[i2 + 4] & 255);
	}

	/**
	 * Arguments are position, code, spawn entry (or -1) and forced direction (or -1). Bit 128 of
	 * the code requests an angry actor. The first pool slot with no image is taken, and -1 is
	 * returned when all 15 are busy.
	 */
	private static int createActor(int i1, int i2, int i3, int i4, int i5) {
		int i6 = 0;
		if ((i3 & 128) != 0) {
			i3 &= 127;
			i6 = 1;
		}
		int i7;
		for (i7 = 0; i7 < 15 && actors[i7].image != null; i7++) {
		}
		if (i7 == 15) {
			return -1;
		}
		Actor actor = actors[i7];
		actorFlags[i7] = spriteCodes[i3 - 60];
		Image image = enemySprite;
		if ((actorFlags[i7] & 16384) != 0) {
			image = angrySprite;
		}
		setActorSprite(actor, image, i3);
		// The hit box covers the middle third horizontally and trims the top so it is at most 15
		// pixels tall. For height 24, the top trim of 6 would leave 18, so it becomes 9 and the
		// box is 15.
		int i8 = actor.width / 3;
		int i9 = actor.height / 4;
		if (actor.height - i9 > 15) {
			i9 = actor.height - 15;
		}
		actor.setBounds(i8, i9, i8, actor.height - i9);
		actor.setPosition(i1, i2);
		actor.tiles = tileMap;
		actorBounce[i7] = 0;
		actorCode[i7] = (byte) i3;
		actorEntry[i7] = (byte) i4;
		actorRainbow[i7] = -1;
		actorCounter[i7] = 0;
		// Code 78 starts with timer -1 and code 85 with 50; the 1024 and 16 behaviours read these.
		if (i3 == 78) {
			actorTimers[i7] = -1;
		} else if (i3 == 85) {
			actorTimers[i7] = 50;
		} else {
			actorTimers[i7] = 0;
		}
		if (i6 == 1 || angryMode == 1) {
			makeAngry(i7);
		}
		// Bouncers start at bounceSteps index 6, a small hop.
		if ((actorFlags[i7] & 8) != 0) {
			actorBounce[i7] = 6;
		} else {
			actorBounce[i7] = 0;
		}
		// Flag 256 alternates direction between successive such actors through the shared
		// toggleFlag. Otherwise an explicit direction wins, and failing that the side of x = 160
		// decides.
		if ((actorFlags[i7] & 256) != 0) {
			toggleFlag ^= 1;
			actorDir[i7] = toggleFlag;
		} else if (i5 >= 0) {
			actorDir[i7] = (byte) i5;
		} else if (i1 < 160) {
			actorDir[i7] = 0;
		} else {
			actorDir[i7] = 1;
		}
		applySprite(actor, i7, actorFlags[i7]);
		if (i4 >= 0) {
			entryDone[i4] = 1;
		}
		return i7;
	}

	/**
	 * Arguments are position, dx, dy index and type. Type 0 takes the next sequenceTable entry and
	 * shows the appear animation with no timer. Any other type shows at once and gets a 70-tick
	 * timer outside boss mode. Types of 117 and above are projectiles drawn with frame type - 100.
	 * Returns the slot, or -1 when all 100 are used.
	 */
	private static int spawnObject(int i1, int i2, int i3, int i4, int i5) {
		byte i6;
		for (i6 = 0; i6 < 100 && objType[i6] >= 0; i6++) {
		}
		if (i6 == 100) {
			return -1;
		}
		if (i5 == 0) {
			i5 = sequenceTable[spawnSeqIndex];
			if (++spawnSeqIndex >= sequenceTable.length) {
				spawnSeqIndex = 0;
			}
			objFrame[i6] = 5;
			objTimer[i6] = 0;
		} else {
			objFrame[i6] = (byte) i5;
			if (bossMode == 0) {
				objTimer[i6] = 70;
			} else {
				objTimer[i6] = 0;
			}
		}
		if (i5 >= 117) {
			objFrame[i6] = (byte) (i5 - 100);
		}
		objType[i6] = (byte) i5;
		objX[i6] = (short) i1;
		objY[i6] = (short) i2;
		objDx[i6] = (byte) i3;
		objDy[i6] = (byte) i4;
		if (i6 >= objCount) {
			objCount = (byte) (i6 + 1);
		}
		return i6;
	}

	/**
	 * Rebuilds the object pool and spawn list from the level file. Each record is x, y and type;
	 * the x byte is read signed and multiplied by 8. A y byte of 0 is an escape: the next byte
	 * plus 256 gives rows 256 to 511. For example, bytes 5, 0, 10, 30 give x 40, y 2128 and type
	 * 30.
	 */
	private static void loadLevelObjects() {
		clearSpawnMarks(false);
		deactivateActors();
		objCount = 0;
		entryCount = 0;
		byte[] emyLocation;
		if ((emyLocation = GraphicsUtil.loadBytes(currentLevelName + ".dat")) == null) {
			return;
		}
		try {
			int i1 = 0;
			while (i1 < emyLocation.length) {
				short sx = (short) (emyLocation[i1++] * 8);
				short sy;
				if (emyLocation[i1] != 0) {
					sy = (short) ((emyLocation[i1++] & 255) * 8);
				} else {
					i1++;
					sy = (short) (((emyLocation[i1++] & 255) + 256) * 8);
				}
				short sType;
				// Types below 60 are items placed at rest; 60 and above are enemy spawn entries.
				if ((sType = (short) (emyLocation[i1++] & 255)) < 60) {
					objX[objCount] = sx;
					objY[objCount] = sy;
					objType[objCount] = (byte) sType;
					objFrame[objCount] = (byte) sType;
					objDx[objCount] = 0;
					objTimer[objCount] = 0;
					objDy[objCount] = -1;
					objCount++;
					continue;
				}
				entryX[entryCount] = sx;
				entryY[entryCount] = sy;
				entryType[entryCount] = (byte) sType;
				entryDone[entryCount] = 0;
				entryCount++;
			}
		} catch (Exception ignored) {
		}
		collectGarbage();
	}

	private static void addScore(int i1) {
		// One extra life is given on crossing 100000 and again on crossing 1000000. For example,
		// 99500 + 1000 crosses the first mark.
		if (scoreValue < 100000 && scoreValue + i1 >= 100000 || scoreValue < 1000000 && scoreValue + i1 >= 1000000) {
			livesLeft++;
			showBanner(3);
		}
		scoreValue += i1;
		scoreDirty = 1;
	}

	private static void collectObject(int i1) {
		byte i2 = objType[i1];
		// Frame 2 starts the vanish animation for every type that keeps its slot.
		objFrame[i1] = 2;
		if (i2 >= 21 && i2 <= 57) {
			if (bossMode == 0) {
				addScore(scoreTable[i2 - 21]);
				return;
			}
			addScore(500);
			return;
		}
		// Type 58 is removed at once instead of vanishing.
		if (i2 == 58) {
			addScore(100000);
			objType[i1] = -1;
			return;
		}
		if (i2 >= 8 && i2 <= 14) {
			addScore(700);
			hudDirty = 1;
			// The comparison before setting the bit makes the life award fire only on the
			// collection that completes the set. For example, type 11 sets bit 3.
			if (bonusLetters != 127 && (bonusLetters |= 1 << i2 - 8) == 127) {
				livesLeft++;
				scoreDirty = 1;
				showBanner(2);
			}
			return;
		}
		int i3 = 15;
		int i4 = 0;
		switch (i2) {
		case 15:
			if (shotLevel < 3) {
				shotLevel++;
			}
			i4 = 100;
			break;
		case 16:
			rainbowSpeed = 35;
			bubbleFrame = 18;
			i4 = 100;
			break;
		case 18:
			i3 = 8;
			// falls through
		case 17:
			for (; i3 >= 0; i3--) {
				int i5;
				if ((i5 = spawnObject(objX[i1], objY[i1], sineTable[i3] * 8 / 8, sineTable[(i3 + 12) % 16] * 8 / 8,
						i2 + 100)) > i1 && i5 >= 0) {
					objY[i5] += objDy[i5];
					objX[i5] += objDx[i5];
				}
			}
			break;
		case 19:
			i4 = 5000;
			break;
		case 20:
			if (walkSpeed == 7) {
				walkSpeed = 8;
			}
			i4 = 100;
			break;
		default:
			break;
		}
		if (i4 != 0) {
			addScore(i4);
		}
	}

	/**
	 * Returns 1 only when a projectile leaves the area and its slot is freed. Projectiles fly
	 * straight and are dropped outside the level width or beyond 192 pixels above or 160 below the
	 * player.
	 */
	private static byte stepObject(int i1) {
		if (objType[i1] >= 117) {
			objX[i1] += objDx[i1];
			objY[i1] += objDy[i1];
			if (objX[i1] >= -16 && objX[i1] <= levelWidth && objY[i1] >= playerY - 192
					&& objY[i1] <= playerY + 160) {
				return 0;
			}
			objType[i1] = -1;
			return 1;
		}
		// Other objects bounce off both level sides by flipping dx.
		if ((objX[i1] += objDx[i1]) < 0) {
			objX[i1] = 0;
			objDx[i1] *= -1;
		}
		if (objX[i1] > levelWidth - 16) {
			objX[i1] = (short) (levelWidth - 16);
			objDx[i1] *= -1;
		}
		if (objDy[i1] >= 0) {
			int i2;
			// Falling moves 4 pixels per unit and lands only when entering solid ground from open
			// space. An object that starts inside a platform therefore falls through it rather
			// than landing.
			if ((i2 = bounceSteps[objDy[i1]]) > 0) {
				probeActor.setPosition(objX[i1], objY[i1]);
				int i3;
				if (probeActor.probe(null, 1, 63) != 0) {
					i3 = 1;
				} else {
					i3 = 0;
				}
				for (; i2 > 0; i2--) {
					objY[i1] += 4;
					probeActor.setPosition(objX[i1], objY[i1]);
					if (probeActor.probe(null, 1, 63) != 0) {
						if (i3 == 0) {
							objDx[i1] = 0;
							objDy[i1] = -1;
							objY[i1] -= 4;
							// On landing, a spinning drop turns into its item image.
							if (objFrame[i1] <= 1) {
								objFrame[i1] = objType[i1];
							}
							break;
						}
						i3 = 1;
					} else {
						i3 = 0;
					}
				}
			} else {
				// Rising steps skip collision and move 8 pixels per unit; for example index 4
				// rises 32 pixels.
				objY[i1] += i2 * 8;
			}
		}
		if (objDy[i1] != -1 && ++objDy[i1] >= bounceSteps.length) {
			objDy[i1] = (byte) (bounceSteps.length - 1);
		}
		return 0;
	}

	/**
	 * Walks slots from the top down. It expires resting drops, moves what is in motion, draws what
	 * lies within the camera band and applies effects.
	 */
	private static void drawObjects(Graphics graphics) {
		int i1 = TileMap.cameraY - 16;
		int i2 = TileMap.cameraY + playHeight;
		for (int i3 = objCount - 1; i3 >= 0; i3--) {
			if (objType[i3] >= 0) {
				if (objDy[i3] < 0 && objTimer[i3] > 0 && --objTimer[i3] == 0) {
					objFrame[i3] = 2;
				}
				short sy = objY[i3];
				int i5 = objType[i3];
				int i6 = objFrame[i3];
				// Moves objects falling in their visible form, type 58, projectiles and spinning
				// drops; objects in appear or vanish frames stay put.
				if (objDy[i3] >= 0 && i6 == i5 || i5 == 58 || i5 >= 117 || i6 <= 1) {
					if (stepObject(i3) == 1) {
						continue;
					}
					i5 = objType[i3];
					i6 = objFrame[i3];
				}
				int i7;
				if (sy > i1 && sy <= i2) {
					// Type 58 keeps cycling frames 8 to 14.
					if (i5 == 58) {
						if (++i6 > 14) {
							i6 = 8;
						}
						i5 = i6;
						objFrame[i3] = (byte) i6;
					}
					probeActor.setPosition(objX[i3], sy);
					probeActor.setFrame(i6);
					probeActor.draw(graphics);
					i7 = 1;
				} else {
					i7 = 0;
				}
				if (i5 >= 117) {
					probeActor.setPosition(objX[i3], objY[i3]);
					killEnemiesTouching(probeActor, (byte) 0);
				} else if (i6 != i5) {
					// Non-item frames advance: spin toggles between 0 and 1, vanish frames 2 and 3
					// lead to 4 and free the slot, and appear frames 5 and 6 lead to 7, which
					// reverts to the item image.
					if (i6 <= 1) {
						if (++objFrame[i3] > 1) {
							objFrame[i3] = 0;
						}
					} else if (i6 == 4) {
						objType[i3] = -1;
					} else if (i6 == 7) {
						objFrame[i3] = objType[i3];
					} else if (i6 >= 2 && i6 < 4 || i6 >= 5 && i6 < 7) {
						objFrame[i3]++;
					}
				} else if (i7 == 1 && objDy[i3] < 0 && probeActor.collidesWith(playerActor)) {
					collectObject(i3);
				}
			}
		}
	}

	/**
	 * Reserves 13 pixels above the play area for the HUD and 18 below for letters or the boss bar,
	 * caps the height at the level height and 192, and centres the area. For example, a 176×208
	 * view gives height 177 and playY 13.
	 */
	private static void layoutPlayfield() {
		playWidth = viewWidth - 0;
		playHeight = viewHeight - 0 - 11 - 2 - 16 - 2;
		playHeight = Math.min(playHeight, levelHeight);
		playHeight = Math.min(playHeight, 192);
		playWidth = Math.min(playWidth, levelWidth);
		playX = (viewWidth - playWidth) / 2;
		playY = 13 + (viewHeight - 11 - 2 - playHeight - 16 - 2) / 2;
	}

	/**
	 * Runs either for a new level (needsLoad 1) or as a restart after death. The level name is
	 * "/i" + world + "l" + round; for example levelIndex 5 gives "/i2l2".
	 */
	private static void startStage() {
		int i1 = 0;
		if (needsLoad == 1) {
			endScreenImage = null;
			collectGarbage();
			String levelName = "/i" + (levelIndex / 4 + 1) + "l" + (levelIndex % 4 + 1);
			if (currentLevelName != null && currentLevelName.compareTo(levelName) != 0) {
				// The outgoing level is passed to saveLevel with false when the new level starts a
				// world and true otherwise.
				if (levelIndex % 4 == 0) {
					TileMap.saveLevel(currentLevelName, false);
				} else {
					TileMap.saveLevel(currentLevelName, true);
				}
				collectGarbage();
				currentLevelName = null;
			}
			if (currentLevelName == null) {
				currentLevelName = levelName;
				tileMap.loadLevel(currentLevelName);
			}
		}
		TileMap.setLevel(currentLevelName);
		levelWidth = (short) TileMap.levelWidth();
		levelHeight = (short) TileMap.levelHeight();
		deactivateActors();
		if (needsLoad == 1) {
			String emyPrefix = "/i" + (levelIndex / 4 + 1) + "emy";
			// Enemy sheets are reloaded only when the world changes. The ghost sheet falls back
			// from its own file, to the angry sheet recoloured with the world's palette, to the
			// plain angry sheet.
			if (enemyResourcePrefix == null || enemyResourcePrefix.compareTo(emyPrefix) != 0) {
				enemySprite = null;
				angrySprite = null;
				ghostSprite = null;
				collectGarbage();
				enemyResourcePrefix = emyPrefix;
				enemySprite = GraphicsUtil.loadImage(enemyResourcePrefix);
				angrySprite = GraphicsUtil.loadImage(enemyResourcePrefix + "ang1");
				try {
					if ((ghostSprite = GraphicsUtil.loadImage(enemyResourcePrefix + "ang2")) == null && (ghostSprite = GraphicsUtil.loadPalettedImage(enemyResourcePrefix + "ang1.png", ghostPalettes[levelIndex / 4])) == null)
						ghostSprite = angrySprite;
				} catch (Exception ignored) {
					ghostSprite = angrySprite;
				}
			}
			if (levelIndex % 4 == 0) {
				resetBonusLetters();
			}
			needsLoad = 0;
			bossMode = 0;
			dropState = 0;
			bossActive = 0;
			restartPending = 0;
			exitY = 0;
			loadLevelObjects();
		} else {
			// On restart, expiring drops are cleared, power-ups reset, and spawn entries whose
			// actors were alive are set waiting again.
			clearSpawnMarks(true);
			resetPowerUps();
			for (int i2 = 0; i2 < entryCount; i2++) {
				if (entryDone[i2] == 1) {
					entryDone[i2] = 0;
				}
			}
			// Picks the highest checkpoint not above the player. For level 0 with the player at y
			// 800, the bounds are 1056, 896, 728 and 528; the loop stops at checkpoint 1 and
			// respawns at 896.
			for (i1 = 3; i1 >= 0 && playerY > stageBounds[i1][levelIndex] * 8; i1--) {
			}
			if (i1 < 0) {
				i1 = 0;
			}
		}
		playerX = 96;
		playerY = stageBounds[i1][levelIndex] * 8;
		angryMode = 0;
		hurryShown = 0;
		growingRainbow = -1;
		// For example, level 0 at checkpoint 0 gets (132 - 69) * 10 = 630 ticks.
		if (i1 == 3) {
			stageTimer = 500;
		} else {
			stageTimer = (short) ((stageBounds[0][levelIndex] - stageFloor[levelIndex]) * stageTimeScale[i1]);
		}
		playerState = 0;
		setAnimation((byte) 0);
		moveX = 0;
		jumpFrames = 0;
		standingRainbow = -1;
		layoutPlayfield();
		layoutHud();
		layoutBonusLetters();
		TileMap.setViewport(playX, playY, playWidth, playHeight);
		for (int i2 = 0; i2 < 25; i2++) {
			rainbowY[i2] = -1;
		}
		liveRainbows[0] = -1;
		// The background is reloaded only when the world changes.
		if (backgroundImage != null && levelIndex / 4 != backgroundIndex) {
			backgroundImage = null;
			TileMap.setBackground(null, 0, 0);
			collectGarbage();
		}
		if (backgroundImage == null) {
			backgroundIndex = (byte) (levelIndex / 4);
			backgroundImage = GraphicsUtil.loadPalettedImage("/back.png", backgroundPalettes[backgroundIndex]);
		}
		TileMap.setBackground(backgroundImage, 5, 5);
		waterHeight = 0;
		bannerState = 0;
		// When the restart happens during a boss fight, bossActive is cleared so startBossStage
		// sets the boss up again.
		if (bossActive == 0) {
			spawnEnemies();
		} else {
			bossActive = 0;
			startBossStage();
		}
		invulnTimer = 40;
	}

	/**
	 * The falling and jumping states also queue a rainbow release and stop slope walking. Their
	 * frames depend on whether the vertical speed has reached its cap of 10.
	 */
	private static void setAnimation(byte b) {
		byte[] i1 = null;
		facing = b;
		switch (playerState) {
		case 0: {
			if (facing == 0) {
				i1 = idleLeft;
			} else {
				i1 = idleRight;
			}
			break;
		}
		case 1: {
			if (facing == 0) {
				i1 = walkLeft;
			} else {
				i1 = walkRight;
			}
			break;
		}
		case 2:
		case 3: {
			pendingRetarget = 1;
			onPlatform = false;
			if (jumpFrames < 10) {
				if (facing == 0) {
					i1 = fallLeft;
				} else {
					i1 = fallRight;
				}
			} else {
				if (facing == 0) {
					i1 = jumpLeft;
				} else {
					i1 = jumpRight;
				}
			}
			break;
		}
		default:
			break;
		}
		if (i1 != null) {
			playerActor.setFrames(i1);
		}
	}

	/**
	 * Draws the recoloured menu image and the logo, splitting the spare height into three equal
	 * gaps. The image is rebuilt from its bytes on every call.
	 */
	public static int drawMenu(Graphics graphics, boolean repaint) {
		int i1;
		graphics.setClip(0, 0, viewWidth, viewHeight);
		if (repaint) {
			fontHeight = graphics.getFont().getHeight();
		}
		if (menuLogo == null) {
			menuLogo = GraphicsUtil.loadImage("/ml.png");
		}
		if (screenDataBytes == null) {
			screenDataBytes = GraphicsUtil.loadBytes("/m.png");
		}
		Image menuImage = GraphicsUtil.buildImage(screenDataBytes, menuPalette);
		i1 = (viewHeight - menuImage.getHeight() - menuLogo.getHeight() - fontHeight) / 3;
		if (menuImage != null) {
			GraphicsUtil.drawImage(graphics, menuImage, 0, i1, 1);
			GraphicsUtil.drawImage(graphics, menuLogo, 0, i1 + menuImage.getHeight() + i1, 1);
		}
		return 0;
	}

	/**
	 * Shifts the window of the last 11 keys and compares its tail with each code. The codes set 99
	 * lives, complete the letters, or skip to the next level; any match also sets cheatTriggered,
	 * which makes returnToMenu report a score of 0.
	 */
	private static void pushRecentKey(int i1) {
		int i2;
		for (i2 = 0; i2 < recentKeys.length - 1; i2++) {
			recentKeys[i2] = recentKeys[i2 + 1];
		}
		recentKeys[i2] = (byte) i1;
		for (int i3 = 0; i3 < cheatCodes.length; i3++) {
			int i4;
			for (i4 = 0; i4 < cheatCodes[i3].length && cheatCodes[i3][i4] == recentKeys[recentKeys.length
					- cheatCodes[i3].length + i4]; i4++) {
			}
			if (i4 == cheatCodes[i3].length) {
				switch (i3) {
				case 0:
					livesLeft = 99;
					scoreDirty = 1;
					break;
				case 1:
					bonusLetters = 127;
					hudDirty = 1;
					break;
				case 2:
					setGameState(2);
					break;
				default:
					break;
				}
				cheatTriggered = 1;
			}
		}
	}

	/**
	 * b is 1 for a fresh throw and 0 for a follow-up shot of the same throw. A fresh rainbow is
	 * placed beside the player with its bottom at the player's feet, 24 pixels toward +x for
	 * facing 0 and 56 toward -x for facing 1.
	 */
	private static void throwRainbow(byte b) {
		short i11;
		short i10;
		if (b == 1) {
			shotsRemaining = shotLevel;
			throwDirection = facing;
			if (facing == 0) {
				i11 = (short) (playerX + 24);
			} else {
				i11 = (short) (playerX - 56);
			}
			i10 = (short) ((playerY + 24) - 32);
		} else {
			i11 = nextRainbowX;
			i10 = nextRainbowY;
		}
		// An out-of-range spot abandons the throw, and with no rainbow growing the chain also
		// stops.
		if (i11 < -56 || i11 > levelWidth || i10 > levelHeight || i10 < -32) {
			return;
		}
		byte i6 = -1;
		byte i7;
		// An exact match with a solid rainbow is reused in place. Otherwise the last free slot
		// seen during the scan is taken.
		for (i7 = 0; i7 < 25 && (i11 != rainbowX[i7] || i10 != rainbowY[i7] || rainbowFalling[i7] != 0); i7++) {
			if (rainbowY[i7] == -1) {
				i6 = i7;
			}
		}
		if (i7 != 25) {
			slotReused = 1;
			i6 = i7;
		} else {
			if (i6 == -1) {
				return;
			}
			if (addActive(-1, i6) == 1) {
				slotReused = 0;
				rainbowX[i6] = i11;
				rainbowY[i6] = i10;
				rainbowFalling[i6] = 0;
			}
		}
		growingRainbow = i6;
		rainbowProgress = 7;
		rainbowLife[i6] = 100;
		rainbowHitBoss[i6] = 0;
		if (b == 1) {
			throwCooldown = 8;
		}
		// Follow-up rainbows overlap by 10 pixels. For example, a shot at x 120 toward +x is
		// followed by shots at 166 and 212.
		if (--shotsRemaining > 0) {
			if (throwDirection == 0) {
				nextRainbowX = (short) (i11 + 56 - 10);
			} else {
				nextRainbowX = (short) (i11 - 56 + 10);
			}
			nextRainbowY = i10;
		}
	}

	/**
	 * Compacts the live list without slot i1, writes the terminator and returns the new length.
	 */
	private static int removeActive(int i1) {
		int i2 = 0;
		for (int i3 = 0; i3 < 25 && liveRainbows[i3] >= 0; i3++) {
			if (liveRainbows[i3] != i1) {
				liveRainbows[i2++] = liveRainbows[i3];
			}
		}
		if (i2 < 25) {
			liveRainbows[i2] = -1;
		}
		return i2;
	}

	/**
	 * A negative i1 appends at the end of the list. It writes slot i2 and the terminator after it,
	 * and returns 0 only when the list is full.
	 */
	private static byte addActive(int i1, int i2) {
		int i3 = liveRainbows.length;
		if (i1 < 0) {
			for (i1 = 0; i1 < i3 && liveRainbows[i1] >= 0; i1++) {
			}
		}
		if (i1 >= i3) {
			return 0;
		}
		liveRainbows[i1++] = (byte) i2;
		if (i1 < i3) {
			liveRainbows[i1] = -1;
		}
		return 1;
	}

	/**
	 * Runs once per drawn frame. It ages and draws every solid or falling rainbow, then reveals
	 * the growing rainbow and applies its bubble's effects.
	 */
	private static void updateRainbows(Graphics graphics) {
		blinkPhase ^= 1;
		byte i1;
		for (int i2 = 0; i2 < 25 && (i1 = liveRainbows[i2]) >= 0; i2++) {
			if (rainbowY[i1] >= 0 && (i1 != growingRainbow || slotReused == 1)) {
				// A rainbow expires when its life runs out or it is more than a view height below
				// the player. A player standing on it starts to fall, and enemies walking on it
				// are released.
				if (rainbowY[i1] > playerY + viewHeight || --rainbowLife[i1] <= 0) {
					removeActive(i1);
					rainbowY[i1] = -1;
					if (standingRainbow == i1) {
						pendingRetarget = 1;
						changeState((byte) 2, facing);
					}
					for (int i8 = 0; i8 < 15; i8++) {
						if (actorRainbow[i8] == i1) {
							actorRainbow[i8] = -1;
						}
					}
					// removeActive shifted the next entry into this position, so it is visited
					// again.
					i2--;
					continue;
				}
				// Below 20 life, rainbows are drawn only every other frame.
				if (rainbowLife[i1] < 20 && blinkPhase == 0) {
					continue;
				}
				rainbowActor.setPosition(rainbowX[i1], rainbowY[i1]);
				rainbowActor.setFrame(rainbowFalling[i1]);
				rainbowActor.draw(graphics);
			}
		}
		if (growingRainbow >= 0) {
			// Hidden width of the rainbow; the clip shows the rest. For example, progress 53 hides
			// 26 of the 56 columns and shows 30. For direction 1, the clip starts after the hidden
			// part, so growth comes from the other edge.
			int i2 = 56 * (100 - rainbowProgress) / 100;
			int i3 = 0;
			if (throwDirection == 1) {
				i3 = i2;
			}
			int i4 = 56 - i2;
			graphics.setClip(rainbowX[growingRainbow] + TileMap.originX - TileMap.cameraX + i3,
					rainbowY[growingRainbow] + TileMap.originY - TileMap.cameraY, i4, 32);
			rainbowActor.setPosition(rainbowX[growingRainbow], rainbowY[growingRainbow]);
			rainbowActor.setFrame(0);
			rainbowActor.draw(graphics);
			int i6;
			// Outside angry mode, breakable tiles under the lower half of the revealed part turn
			// into appear-animation drops.
			if (angryMode == 0
					&& (i6 = TileMap.scan(collisionMap, rainbowX[growingRainbow] + i3, rainbowY[growingRainbow] + 16, i4,
							16, 99, 99)) != 0) {
				for (int i7 = 0; i7 < i6; i7++) {
					spawnObject(collisionMap.xs[i7], collisionMap.ys[i7], 0, 6, 0);
					TileMap.hitTile(collisionMap.xs[i7], collisionMap.ys[i7]);
				}
			}
			graphics.setClip(0, 0, viewWidth, viewHeight);
			int i7;
			if (throwDirection == 0) {
				i7 = i4;
			} else {
				i7 = 56 - i4;
			}
			int i8;
			// The bubble follows the arc at the leading edge but is kept inside the 32-pixel box.
			if ((i8 = rainbowY[growingRainbow] + curveAt(i4)) + 16 > rainbowY[growingRainbow] + 32) {
				i8 = rainbowY[growingRainbow] + 32 - 16;
			}
			bubbleActor.setPosition(rainbowX[growingRainbow] + i7 - 8, i8);
			bubbleActor.setFrame(bubbleFrame);
			bubbleActor.draw(graphics);
			checkObjectHits(bubbleActor);
			if (bossMode != 0 && bossActive != 0) {
				if (bubbleActor.collidesWith(actors[0])) {
					damageBoss();
				}
				if (levelIndex == 11) {
					for (int i10 = 0; i10 < 6; i10++) {
						if (bubbleActor.collidesWith(actors[2 + i10])) {
							actors[2 + i10].setFrames(frameHalf);
						}
					}
				}
			} else {
				killEnemiesTouching(bubbleActor, (byte) 0);
			}
			if ((rainbowProgress += rainbowSpeed) >= 100) {
				if (slotReused == 0) {
					// Moves the finished rainbow to the end of the list, so it is then drawn by
					// the loop above.
					addActive(removeActive(growingRainbow), growingRainbow);
				}
				growingRainbow = -1;
				if (shotsRemaining > 0) {
					throwRainbow((byte) 0);
				}
			}
		}
	}

	/**
	 * Same-state requests and any change after death are ignored. A jump records its start height
	 * and sets the upward speed of 10. Death sets the death frames, plays the one-shot death track
	 * and stamps the time.
	 */
	private static void changeState(byte b, byte dir) {
		if (b == playerState) {
			return;
		}
		if (playerState == 4) {
			return;
		}
		playerState = b;
		if (b == 3) {
			pendingRetarget = 1;
			jumpStartY = playerY;
			jumpFrames = -10;
		}
		if (b == 4) {
			playerActor.setFrames(deathFrames);
			jumpFrames = 0;
			jumpStartY = playerY;
			playMusic(musicDy, 1);
			lastBannerTime = System.currentTimeMillis();
		} else {
			setAnimation(dir);
		}
		playerActor.setFrame(0);
	}

	/**
	 * Outside play, any key zeroes stateStartTime, which ends the intro or game-over wait on the
	 * next draw; in the ending this only takes fire after 3 seconds. While dying, a key after 2
	 * seconds zeroes lastBannerTime, which ends the 6-second death wait.
	 */
	public static void onKeyPressed(int i1) {
		if (gameState != 1) {
			if (gameState != 5 || (stateStartTime + 3000L < System.currentTimeMillis() && KeyInput.isFire(i1))) {
				stateStartTime = 0L;
			}
			return;
		}
		if (playerState == 4) {
			if (lastBannerTime + 2000L < System.currentTimeMillis()) {
				lastBannerTime = 0L;
			}
			return;
		}
		pushRecentKey(i1);
		if (KeyInput.isFire(i1)) {
			if (growingRainbow < 0 && throwCooldown <= 0) {
				pendingThrow = 1;
			}
		} else if (KeyInput.isLeft(i1) || i1 == 49) {
			if (playerState == 0) {
				changeState((byte) 1, (byte) 1);
			} else {
				setAnimation((byte) 1);
			}
		} else if (KeyInput.isRight(i1) || i1 == 51) {
			if (playerState == 0) {
				changeState((byte) 1, (byte) 0);
			} else {
				setAnimation((byte) 0);
			}
		}
		if ((KeyInput.isUp(i1) || i1 == 49 || i1 == 51) && (playerState == 1 || playerState == 0)) {
			changeState((byte) 3, facing);
		}
	}

	/**
	 * Outside 0 to 55 it returns 32, the bottom of the rainbow box.
	 */
	private static int curveAt(int i1) {
		if (i1 >= 0 && i1 < rainbowArc.length) {
			return rainbowArc[i1];
		}
		return 32;
	}

	/**
	 * Keeps the player on a rainbow while standing or walking. The x and y used are the player's
	 * centre and feet.
	 */
	private static void updatePlayer() {
		int i1 = playerX + 12;
		int i2 = playerY + 24;
		int i3 = 0;
		onPlatform = false;
		if (standingRainbow >= 0) {
			i3 = 1;
			if (rainbowFalling[standingRainbow] == 0) {
				short sy = rainbowY[standingRainbow];
				short sx = rainbowX[standingRainbow];
				int i4;
				if (facing == 1) {
					i4 = sx + walkSpeed;
				} else {
					i4 = sx - walkSpeed;
				}
				// The current rainbow is kept while the feet lie within its box and the centre is
				// within walkSpeed of its ends, with the range shifted toward the facing
				// direction.
				if (i2 < sy || i2 > sy + 32 || i1 < i4 - walkSpeed || i1 >= i4 + 56 + walkSpeed) {
					standingRainbow = -1;
				}
			} else {
				standingRainbow = -1;
			}
		}
		byte b = 0;
		for (int i4 = 0; i4 < 25 && (b = liveRainbows[i4]) >= 0; i4++) {
			if (b == standingRainbow) {
				continue;
			}
			short enemySx = rainbowX[b];
			short enemySy = rainbowY[b];
			int enemyXc;
			if (facing == 1) {
				enemyXc = enemySx + walkSpeed;
			} else {
				enemyXc = enemySx - walkSpeed;
			}
			int yOffset;
			// A rainbow under the feet is taken when none is held. It replaces the held one only
			// if its surface is higher at this column and it lies further along the facing
			// direction.
			if (rainbowFalling[b] == 0 && i2 >= enemySy && i2 <= enemySy + 32 && i1 >= enemyXc - walkSpeed && i1 < enemyXc + walkSpeed + 56
					&& (yOffset = i2 - (rainbowY[b] + curveAt(i1 - rainbowX[b]))) >= 0 && b != standingRainbow) {
				if (standingRainbow >= 0) {
					short i8 = rainbowX[standingRainbow];
					if (yOffset > i2 - (rainbowY[standingRainbow] + curveAt(i1 - i8)) && (facing == 0 && enemyXc > i8 || facing == 1 && enemyXc < i8)) {
						standingRainbow = b;
					}
				} else {
					standingRainbow = b;
				}
			}
		}
		if (standingRainbow >= 0) {
			int i6 = i1 - rainbowX[standingRainbow];
			prevPlayerY = playerY;
			// Snaps the feet onto the arc. When this moves the player down, tiles are probed so
			// the player can land on a platform instead.
			playerY = rainbowY[standingRainbow] + curveAt(i6) - 24;
			playerActor.setPosition(playerX, playerY);
			if (prevPlayerY < playerY) {
				int i7;
				if ((i7 = playerActor.probe(collisionMap, 1, 98)) != 0) {
					landOnTiles(i7);
				}
				playerActor.setPosition(playerX, playerY);
			}
			// The outer 15 columns at each end are steep, so the player keeps sliding there unless
			// at a level edge.
			if (standingRainbow >= 0 && (i6 <= 14 || i6 >= 42) && playerX < levelWidth - 24 && playerX != 0) {
				onPlatform = true;
			}
		} else if (i3 == 1) {
			changeState((byte) 2, facing);
		}
	}

	/**
	 * The test point is the centre for the player or when i3 is -2. Otherwise it is the leading
	 * side edge, judged from movement since i1, and the top or bottom edge, judged from movement
	 * since i2.
	 */
	private static int rainbowAt(Actor actor, int i1, int i2, int i3) {
		int i4 = actor.x;
		int i5 = actor.y;
		if (actor == playerActor || i3 == -2) {
			i4 += actor.width / 2;
		} else if (actor.x - i1 > 0) {
			i4 += actor.width;
		}
		if (actor.y - i2 > 0) {
			i5 += actor.height - 3;
		} else {
			i5 += 3;
		}
		byte i7 = 0;
		for (int i8 = 0; i8 < 25 && (i7 = liveRainbows[i8]) >= 0; i8++) {
			if (rainbowFalling[i7] == 0) {
				if (i7 == i3) {
					continue;
				}
				short sx = rainbowX[i7];
				short sy = rainbowY[i7];
				if (i5 > sy && i5 < sy + 32 && i4 >= sx && i4 < sx + 56) {
					// Of a rainbow still growing in a new slot, only the revealed part counts.
					if (growingRainbow == i7 && slotReused == 0) {
						int i10 = 56 * (100 - rainbowProgress) / 100;
						int i11;
						if (throwDirection == 1) {
							i11 = i10;
						} else {
							i11 = 0;
						}
						if (i4 < sx + i11 || i4 >= sx + i11 + (56 - i10)) {
							continue;
						}
					}
					// For example, a point 10 columns in and 5 rows down reads mask byte 10 + 5 *
					// 56 = 290.
					if (collisionMask[i4 - sx + (i5 - sy) * 56] != 0) {
						return i7;
					}
				}
			}
		}
		return -1;
	}

	private static void killEnemiesTouching(Actor actor, byte b) {
		for (int i1 = 0; i1 < 15; i1++) {
			if (actors[i1].image != null && (actorFlags[i1] & 32768) == 0 && actors[i1].collidesWith(actor)) {
				killEnemy(i1, b);
			}
		}
	}

	/**
	 * Collects resting items that overlap the actor, checked only within the actor's 32-pixel
	 * height band.
	 */
	private static void checkObjectHits(Actor actor) {
		short bsy = actor.y;
		for (int i1 = 0; i1 < objCount; i1++) {
			short sy = objY[i1];
			if (objType[i1] >= 0 && objType[i1] < 117 && (objFrame[i1] == objType[i1] || objType[i1] == 58) && sy <= bsy + 32 && sy + 16 >= bsy) {
				probeActor.setPosition(objX[i1], sy);
				if (objDy[i1] < 0 && actor.collidesWith(probeActor)) {
					collectObject(i1);
				}
			}
		}
	}

	/**
	 * Once per logic tick, a falling rainbow pulls down solid rainbows it touches at its own
	 * height or lower, for 10 points each, so a stack can fall in a chain.
	 */
	private static void updateFallingRainbows() {
		if (throwCooldown > 0) {
			throwCooldown--;
		}
		for (int i1 = 0; i1 < 25; i1++) {
			byte b;
			if ((b = liveRainbows[i1]) < 0) {
				return;
			}
			if (rainbowFalling[b] != 0) {
				rainbowActor.setPosition(rainbowX[b], rainbowY[b]);
				if (rainbowFalling[b] < 1) {
					rainbowFalling[b]++;
				}
				byte i2;
				for (int i3 = 0; i3 < 25 && (i2 = liveRainbows[i3]) >= 0; i3++) {
					if (rainbowFalling[i2] == 0 && rainbowY[b] <= rainbowY[i2]) {
						otherRainbowActor.setPosition(rainbowX[i2], rainbowY[i2]);
						if (rainbowActor.collidesWith(otherRainbowActor)) {
							addScore(10);
							rainbowFalling[i2] = 1;
						}
					}
				}
				// During a boss fight, a falling rainbow damages the boss once; on level 11 it
				// also turns the boss's shots harmless. Otherwise it collects items and crushes
				// enemies with kill type 1, which yields letters.
				if (bossMode != 0 && bossActive != 0) {
					if (rainbowHitBoss[b] == 0 && rainbowActor.collidesWith(actors[0])) {
						rainbowHitBoss[b]++;
						damageBoss();
					}
					if (levelIndex == 11) {
						for (int i3 = 0; i3 < 6; i3++) {
							if (rainbowActor.collidesWith(actors[2 + i3])) {
								actors[2 + i3].setFrames(frameHalf);
							}
						}
					}
				} else {
					checkObjectHits(rainbowActor);
					killEnemiesTouching(rainbowActor, (byte) 1);
				}
				rainbowY[b] += 12;
			}
		}
	}

	/**
	 * Starts the end-of-level sequence. A round whose index mod 4 is 3 gets the boss first; once
	 * the boss dies, restartPending calls this again with bossActive still 1, which leads to the
	 * goal chest. All objects start vanishing.
	 */
	private static void startBossStage() {
		bossMode = 1;
		hurryShown = 0;
		angryMode = 0;
		stageTimer = 10000;
		bannerState = 0;
		deactivateActors();
		enemyResourcePrefix = null;
		enemySprite = null;
		angrySprite = null;
		ghostSprite = null;
		collectGarbage();
		if (endScreenImage == null) {
			endScreenImage = GraphicsUtil.loadImage("/end.png");
		}
		for (int i1 = 0; i1 < objCount; i1++) {
			objFrame[i1] = 2;
		}
		if (levelIndex % 4 == 3 && bossActive == 0) {
			setupBossStage();
		} else {
			setupGoalChest();
		}
		restartPending = 0;
	}

	/**
	 * The boss fight flashes white for two drawn frames and removes the background so fadeColors
	 * show. It places a centred HP bar of (hp + 2) * 7 pixels below the play area. For example, 10
	 * hp in a 176-wide area starts at x 46.
	 */
	private static void setupBossStage() {
		int i1 = levelIndex / 4;
		bossActive = 1;
		bossDying = 0;
		bossAnimTimer = 0;
		flashActive = 1;
		flashCounter = 3;
		TileMap.setBackground(null, 0, 0);
		paletteStep = 0;
		stageTimer = 500;
		bossHpTotal = bossHpLeft = bossHitPoints[i1];
		hpBarX = (short) (playX + (playWidth - (bossHpTotal + 2) * 7) / 2);
		hpBarY = (short) (playY + playHeight + 1);
		actors[14].setImage(endScreenImage, 0, 22, 7, 14, 6);
		hudDirty = 1;
		Image bossImage = GraphicsUtil.loadImage("/i" + (i1 + 1) + "boss");
		Actor boss = actors[0];
		bossDelay = 35;
		bossStarted = 0;
		// The world 0 boss bounces; child actor 1 plays an intro animation and is removed when it
		// wraps.
		if (i1 == 0) {
			setActorSprite(boss, bossImage, 91);
			actorTimers[0] = 3;
			actorDir[0] = 0;
			actorBounce[0] = 9;
			actorCounter[0] = 0;
			bossDelay = 0;
			setActorSprite(actors[1], bossImage, 92);
			actors[1].setPosition(25, 19);
			actors[1].setFrames(frameTwist);
			boss.addChild(actors[1]);
			setActorSprite(actors[2], bossImage, 93);
			actors[2].setPosition(33, 38);
			boss.addChild(actors[2]);
		} else if (i1 == 1) {
			setActorSprite(boss, bossImage, 94);
			boss.setFrame(1);
			actorDir[0] = -3;
			actorBounce[0] = 0;
			actorTimers[0] = 50;
			actorCode[0] = 18;
			setActorSprite(actors[1], bossImage, 95);
			actors[1].setPosition(55, 16);
			boss.addChild(actors[1]);
			setActorSprite(actors[2], bossImage, 96);
			actors[2].setPosition(1, -10);
			boss.addChild(actors[2]);
		} else if (i1 == 2) {
			setActorSprite(boss, bossImage, 99);
			boss.setFrame(1);
			actorDir[0] = 0;
			actorBounce[0] = 0;
			actorTimers[0] = 15;
			actorFlags[0] = 0;
			actorCode[0] = 15;
			setActorSprite(actors[1], bossImage, 100);
			actors[1].setPosition(14, 10);
			actors[1].setFrames(frameSpin);
			boss.addChild(actors[1]);
		}
		boss.setBounds(boss.width / 4, 0, boss.width / 2, boss.height);
		boss.setPosition((levelWidth - boss.width) / 2, (stageFloor[levelIndex] - 24 + 3) * 8);
		boss.tiles = tileMap;
		bossTargetY = boss.y;
		// Music starts only once the stage is loaded; otherwise entering play starts it.
		if (stageLoaded == 1) {
			playMusic(musicBo, 0);
		}
	}

	/**
	 * Sets up the goal sequence from goalLayout. Pieces 0 to 6 are centred across the play area
	 * and start staggered 11 pixels apart below it, so updateDropObjects slides them up. Actor 7
	 * is placed in level coordinates above the goal line with actor 8 attached.
	 */
	private static void setupGoalChest() {
		bossActive = 0;
		int i1 = playWidth;
		for (int i2 = 0; i2 < 7; i2++) {
			i1 -= goalLayout[5 * i2 + 2];
		}
		int i3 = i1 / 2;
		for (int i4 = 0; i4 < 10; i4++) {
			actors[i4].setImage(endScreenImage, goalLayout[5 * i4], goalLayout[5 * i4 + 1], goalLayout[5 * i4 + 2],
					goalLayout[5 * i4 + 3], goalLayout[5 * i4 + 4]);
			actors[i4].setPosition(playX + i3, playY + playHeight + i4 * 11);
			actorBounce[i4] = 1;
			i3 += actors[i4].width;
		}
		actors[7].tiles = tileMap;
		actors[7].setPosition((levelWidth - 48) / 2, (stageFloor[levelIndex] - 24) * 8);
		actors[7].addChild(actors[8]);
		actors[8].setPosition(0, -10);
		playMusic(musicGo, 1);
	}

	/**
	 * All score items start vanishing; outside boss mode every enemy that can turn angry does.
	 * Music resumes when banner 4 has scrolled away.
	 */
	private static void startAngryMode() {
		angryMode = 1;
		music.stop();
		Sound.playEffect(500);
		showBanner(4);
		for (int i1 = 0; i1 < objCount; i1++) {
			if (objType[i1] >= 21 && objType[i1] <= 57) {
				objFrame[i1] = 2;
			}
		}
		if (bossMode == 0) {
			for (int i2 = 0; i2 < 15; i2++) {
				makeAngry(i2);
			}
		}
	}

	private static void startHurry() {
		hurryShown = 1;
		showBanner(1);
	}

	/**
	 * Banner 1 is the hurry warning, 2 the completed letters, 3 an extra life shown at the
	 * player's screen position, and 4 the angry warning entering from the right edge.
	 */
	private static void showBanner(int i1) {
		if (i1 <= bannerState) {
			return;
		}
		bannerState = i1;
		switch (i1) {
		case 1: {
			stageBanner.setImage(itemSheet, 143, 128, 17, 15, 1);
			stageBanner.setPosition(playX + (playWidth - 17) / 2, playY + 24);
			break;
		}
		case 2: {
			stageBanner.setImage(itemSheet, 0, 128, 80, 15, 1);
			stageBanner.setPosition(playX + (playWidth - 80) / 2, playY + (playHeight - 15) / 2 - 24 - 12);
			lastBannerTime = System.currentTimeMillis();
			break;
		}
		case 3: {
			stageBanner.setImage(itemSheet, 112, 112, 48, 16, 1);
			stageBanner.setPosition(playX + (playerX - TileMap.cameraX) - 8,
					playY + (playerY - TileMap.cameraY) - 16);
			break;
		}
		case 4: {
			stageBanner.setImage(itemSheet, 79, 128, 64, 14, 1);
			stageBanner.setPosition(viewWidth, (viewHeight - 14) / 3);
			break;
		}
		default:
			break;
		}
	}

	private static void drawBanner(Graphics graphics) {
		if (bannerState == 0) {
			return;
		}
		graphics.setClip(playX, playY, playWidth, playHeight);
		switch (bannerState) {
		case 1: {
			// The hurry banner blinks while the timer is at least 200.
			if (hurryShown != 0 && stageTimer >= 200) {
				if (stageTimer % 6 < 3) {
					stageBanner.draw(graphics);
				}
			} else {
				bannerState = 0;
			}
			break;
		}
		case 2: {
			long i2;
			// The letters banner blinks for 3 seconds and then scrolls up like the extra-life
			// banner.
			if ((i2 = System.currentTimeMillis() - lastBannerTime) < 3000L) {
				if (i2 % 500L < 250L) {
					stageBanner.draw(graphics);
				}
				break;
			}
		}
			// falls through once the blinking time is over
		case 3: {
			if ((stageBanner.y -= 8) < -stageBanner.height) {
				bannerState = 0;
			} else {
				stageBanner.draw(graphics);
			}
			break;
		}
		case 4: {
			if ((stageBanner.x -= 16) < -stageBanner.width) {
				if (playerState != 4 && bossMode == 0) {
					playMusic(musicI2, 0);
				}
				if (playerState != 4 && bossMode == 1) {
					playMusic(musicBo, 0);
				}
				bannerState = 0;
			} else {
				stageBanner.draw(graphics);
			}
			break;
		}
		default:
			break;
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * One logic tick, run at most every 80 ms during play. It applies queued input first, then
	 * timers, movement, falling rainbows, actors, collisions with rainbows and tiles, and finally
	 * the walking or standing state. Exceptions end the tick silently.
	 */
	public static void updatePlayState() {
		try {
			long currentTime = System.currentTimeMillis();
			if (gameState != 1 || currentTime - lastUpdateTime < 80L) {
				return;
			}
			if (growingRainbow >= 0 && rainbowY[growingRainbow] < 0) {
				growingRainbow = -1;
			}
			if (pendingRetarget == 1) {
				pendingRetarget = 0;
				standingRainbow = -1;
			}
			if (pendingThrow == 1) {
				pendingThrow = 0;
				throwRainbow((byte) 1);
			}
			// These paths return before lastUpdateTime is stored, so they do not use up the tick.
			if (restartPending == 1) {
				startBossStage();
				return;
			}
			if (dropState == 1 && --dropTimer <= 0) {
				setGameState(2);
				return;
			}
			lastUpdateTime = currentTime;
			if (playerState == 4) {
				playerActor.animate();
				byte deathOffset = 0;
				byte i5;
				// The death animation holds its last frame instead of looping, and the player hops
				// by the frame's offset. After 6 seconds a life is lost and the game goes to game
				// over or back to the intro, which restarts at a checkpoint.
				if ((i5 = playerActor.frame) == 0) {
					playerActor.setFrame(playerActor.frameCount - 1);
				} else if (i5 < bounceOffsets.length) {
					deathOffset = bounceOffsets[i5];
				}
				playerY = jumpStartY - deathOffset;
				playerActor.setPosition(playerX, jumpStartY - deathOffset);
				if (currentTime - lastBannerTime > 6000L) {
					if (--livesLeft <= 0) {
						setGameState(3);
					} else {
						setGameState(0);
					}
					scoreDirty = 1;
				}
				return;
			}
			if (--stageTimer <= 80 && angryMode == 0) {
				startAngryMode();
			} else if (stageTimer <= 230 && hurryShown == 0 && bossMode == 0) {
				startHurry();
			}
			updateMovement();
			updateFallingRainbows();
			updateActorBehaviour();
			// Standing or walking with nothing one pixel below starts a fall at full speed.
			if (standingRainbow < 0 && (playerState == 0 || playerState == 1)) {
				playerActor.setPosition(playerX, playerY + 1);
				if (playerActor.probe(null, 20, 63) == 0) {
					jumpFrames = 10;
					changeState((byte) 2, facing);
				}
			}
			prevPlayerY = playerY;
			prevPlayerX = playerX;
			if (playerState != 0 && playerState != 1) {
				playerActor.setPosition(playerX + moveX, playerY + jumpFrames);
				int i6;
				// Tests the next airborne position against rainbows. Landing on one while the same
				// keys that sustain a jump in updateMovement are held bounces into a new jump. Any
				// other contact knocks the rainbow down. Either way scores 10.
				if ((i6 = rainbowAt(playerActor, prevPlayerX, prevPlayerY, standingRainbow)) >= 0) {
					if (jumpFrames >= 0 && (KeyInput.keyState & 321) != 0) {
						changeState((byte) 3, facing);
					} else {
						rainbowFalling[i6] = 1;
					}
					addScore(10);
				}
			}
			if (jumpFrames != 0) {
				playerY += jumpFrames;
				playerActor.setPosition(playerX, playerY);
				int i7;
				if ((i7 = playerActor.probe(collisionMap, 1, 98)) != 0) {
					landOnTiles(i7);
				}
				playerActor.setPosition(playerX, playerY);
				updateSpawns();
			}
			if (moveX != 0) {
				playerX += moveX;
				playerActor.setPosition(playerX, playerY);
				// At a level edge, keyState is cleared so walking stops.
				if (playerX > levelWidth - 24) {
					KeyInput.keyState = 0;
					moveX = 0;
					playerX = levelWidth - 24;
				} else if (playerX < 0) {
					KeyInput.keyState = 0;
					moveX = 0;
					playerX = 0;
				}
				playerActor.setPosition(playerX, playerY);
				if (playerState == 0 || playerState == 1) {
					updatePlayer();
				}
				if (standingRainbow >= 0) {
					updateSpawns();
				}
			}
			// Above the goal line the timer is pinned and exitY is set. drawFrame then pans the
			// camera and sets restartPending when it arrives.
			if (bossMode == 0 && playerY + 24 <= stageFloor[levelIndex] * 8) {
				stageTimer = 450;
				exitY = (stageFloor[levelIndex] + 1) * 8 - playHeight;
			}
			if (playerState == 1 && !isMoving()) {
				changeState((byte) 0, facing);
				return;
			}
			if (playerState == 0 && isMoving()) {
				changeState((byte) 1, facing);
			}
		} catch (Exception ignored) {
		}
	}

	private static boolean isMoving() {
		if (!onPlatform && (KeyInput.keyState & 332) == 0 && moveX == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Among collision tiles of type 20 or more whose top lies below the previous feet, takes the
	 * topmost. This makes platforms solid only from above. The player lands only if the resulting
	 * spot is not inside solid ground.
	 */
	private static void landOnTiles(int i1) {
		int i2 = -1;
		int i3 = -10000;
		for (int i4 = 0; i4 < i1; i4++) {
			if (collisionMap.types[i4] >= 20
					&& collisionMap.ys[i4] > prevPlayerY + 24 - 1 - 0
					&& (i2 == -1 || i2 > collisionMap.ys[i4])) {
				i3 = collisionMap.ys[i4] - 24 + 0;
				i2 = collisionMap.ys[i4];
				standingRainbow = -1;
				onPlatform = false;
			}
		}
		if (i3 != -10000) {
			playerActor.setPosition(playerX, i3);
			if (playerActor.probe(null, 20, 63) == 0) {
				changeState((byte) 1, facing);
				jumpFrames = 0;
				playerY = i3;
			} else {
				playerActor.setPosition(playerX, playerY);
			}
		}
	}

	/**
	 * Releasing jump early turns the jump into a fall at -5. Holding it rises 10 pixels per tick
	 * until 50 pixels up. The fall then runs -9, -5, -1, 3, 7 and is capped at 10.
	 */
	private static void updateMovement() {
		playerActor.animate();
		if ((KeyInput.keyState & 264) != 0 || onPlatform && (facing == 0)) {
			moveX = walkSpeed;
		} else if ((KeyInput.keyState & 68) != 0 || onPlatform && (facing == 1)) {
			moveX = -walkSpeed;
		} else {
			moveX = 0;
		}
		if (playerState == 3) {
			if ((KeyInput.keyState & 321) == 0) {
				changeState((byte) 2, facing);
				jumpFrames = -5;
			} else if (jumpStartY - playerY >= 50) {
				jumpFrames++;
				changeState((byte) 2, facing);
			}
		} else if (playerState == 2 && jumpFrames < 10) {
			if ((jumpFrames += 4) > 10) {
				jumpFrames = 10;
				setAnimation(facing);
			}
		}
	}

	/**
	 * Draws and steps the non-play states.
	 */
	private static void drawStateScreen(Graphics graphics, boolean once) {
		switch (gameState) {
		case 0: {
			// After the twelfth level, the intro turns into the ending.
			if (levelIndex == 12) {
				setGameState(5);
				return;
			}
			// After the first drawn frame, the stage loads once, and play begins after 7.5 seconds
			// or when a key zeroes stateStartTime.
			if (stateChanged == 0) {
				if (stageLoaded == 0) {
					startStage();
					stageLoaded = 1;
				}
				if (System.currentTimeMillis() - stateStartTime >= 7500L) {
					setGameState(1);
					GameView.startTransition(0);
				}
				return;
			}
			stageLoaded = 0;
			if (stateChanged != 1 && !once) {
				break;
			}
			stateChanged = 0;
			music.play(musicGr, 1);
			stateStartTime = System.currentTimeMillis();
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			graphics.setColor(16777215);
			// Splits free height between the three lines. If the gaps exceed a font height, the
			// block is centred instead. For example, height 208 with font 16 puts the lines at 64,
			// 96 and 128.
			int i1 = (viewHeight - 3 * fontHeight) / 4;
			int i2 = 0;
			if (i1 > fontHeight) {
				i1 = fontHeight;
				i2 = (viewHeight - 5 * i1) / 2 - i1;
			}
			GraphicsUtil.drawText(graphics,
					LocaleStrings.get("ro") + " " + (levelIndex % 4 + 1), 0,
					i1 + i2, 129);
			GraphicsUtil.drawText(graphics, LocaleStrings.get("wo" + (levelIndex / 4 + 1)),
					0, i1 * 2 + fontHeight + i2, 129);
			GraphicsUtil.drawText(graphics, LocaleStrings.get("gre"), 0,
					i1 * 3 + 2 * fontHeight + i2, 129);
			return;
		}
		case 2: {
			levelIndex++;
			needsLoad = 1;
			setGameState(0);
			return;
		}
		case 3: {
			if (stateChanged == 1 || once) {
				stateChanged = 0;
				graphics.setColor(16777215);
				GraphicsUtil.drawText(graphics, LocaleStrings.get("gov"), 0, (viewHeight - fontHeight) / 2,
						129);
			} else if (System.currentTimeMillis() - stateStartTime >= 3500L) {
				returnToMenu();
			}
			break;
		}
		case 4: {
			break;
		}
		case 5: {
			if (stateChanged == 1) {
				music.play(musicI1, 0);
				int i1 = Font.getFont(0, 0, 16).getHeight();
				stateChanged = 0;
				endScrollPhase = 0;
				textPanel.clear();
				textPanel.setText(LocaleStrings.get("end"));
				if (viewHeight > 100 && viewWidth > 100) {
					if (viewHeight > 120 && viewWidth > 120) {
						if (viewHeight > 230 && viewWidth > 230) {
							textPanel.setBounds(8, 0, viewWidth - 8, viewHeight + i1, 16);
						} else {
							textPanel.setBounds(8, 0, viewWidth - 8, viewHeight + i1, 0);
						}
					} else {
						textPanel.setBounds(8, 0, viewWidth - 8, viewHeight + i1, 8);
					}
				} else {
					textPanel.setBounds(8, 0, viewWidth - 8, viewHeight + i1, 8);
				}
				endScrollY = viewHeight;
			}
			if (stateStartTime == 0L) {
				textPanel.clear();
				returnToMenu();
			} else {
				// Phase 0 moves the text up one pixel per frame, advancing the panel a line per
				// full line height, until the last page shows. Phase 1 scrolls that page off and
				// restarts from the bottom.
				if (endScrollPhase == 0) {
					if (--endScrollY <= -textPanel.lineHeight) {
						endScrollY = 0;
						textPanel.scroll(1);
						if (textPanel.scrollPos == textPanel.totalLines - textPanel.visibleLines) {
							endScrollPhase++;
						}
					}
				} else if (--endScrollY <= -textPanel.visibleLines * textPanel.lineHeight) {
					endScrollPhase = 0;
					endScrollY = viewHeight;
					textPanel.reset();
				}
				graphics.setClip(0, 0, viewWidth, viewHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, viewWidth, viewHeight);
				textPanel.scrollOffset = endScrollY;
				graphics.setColor(16777215);
				textPanel.draw(graphics, true, false);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs the boss during a logic tick when no hit flash is pending. It waits out bossDelay,
	 * steps the world-specific timer, moves the boss and its parts, turns at the level sides, and
	 * kills the player on contact.
	 */
	private static void updateBossStage() {
		Actor boss = actors[0];
		int i2 = levelIndex / 4;
		if (bossStarted == 0 && bossDelay > 0) {
			if (--bossDelay != 0) {
				return;
			}
			bossStarted = 1;
		}
		if (--actorTimers[0] < 0) {
			if (i2 == 0) {
				actorTimers[0] = 3;
				actors[2].animate();
				if (bossStarted == 0) {
					actors[1].animate();
					if (actors[1].frame == 0) {
						boss.removeChild(actors[1]);
						actors[1].deactivate();
						bossStarted = 1;
					}
				}
			} else if (i2 == 1) {
				actorTimers[0] = 50;
				bossTargetY = (stageFloor[levelIndex] - 24 + 3) * 8 + Math.abs(random.nextInt() % 12) * 8;
			}
		}
		if (bossStarted != 1) {
			return;
		}
		if (i2 == 0) {
			boss.x += actorDir[0];
			// The first boss bounces through bounceSteps scaled by 4. Each floor contact restarts
			// the bounce at index 2 and aims 3 pixels per tick toward the player.
			boss.y += bounceSteps[actorBounce[0]] * 4;
			if (boss.y + boss.height >= stageFloor[levelIndex] * 8) {
				boss.y = (short) (stageFloor[levelIndex] * 8 - boss.height);
				actorBounce[0] = 2;
				if (playerX + 12 < boss.x + boss.width / 2) {
					actorDir[0] = -3;
				} else {
					actorDir[0] = 3;
				}
			} else if (++actorBounce[0] >= bounceSteps.length) {
				actorBounce[0] = (byte) (bounceSteps.length - 1);
			}
		} else if (i2 == 1) {
			Actor stick;
			if ((stick = actors[3]).image != null) {
				// A stick falls 10 pixels per tick. Near the floor it switches to the landed
				// sprite, whose height of 10 marks it as landed so it is not switched again.
				if (stick.height != 10 && (stick.y += 10) > (stageFloor[levelIndex] + 1) * 8 - 16) {
					short stickX = stick.x;
					short stickY = stick.y;
					setActorSprite(stick, boss.image, 98);
					stick.setPosition(stickX, stickY);
					stick.tiles = tileMap;
				}
				if (stick.collidesWith(playerActor)) {
					changeState((byte) 4, facing);
				}
			}
			if (--actorCode[0] <= 0) {
				actorCode[0] = 18;
				setActorSprite(stick, boss.image, 97);
				stick.setPosition(boss.x + 23, boss.y + 45);
				stick.tiles = tileMap;
			}
			// Moves horizontally only once the target height is reached.
			if (bossTargetY != boss.y) {
				if (boss.y < bossTargetY) {
					if ((boss.y += 5) > bossTargetY) {
						boss.y = (short) bossTargetY;
					}
				} else if ((boss.y -= 5) < bossTargetY) {
					boss.y = (short) bossTargetY;
				}
			} else {
				boss.x += actorDir[0];
			}
			actors[1].animate();
			actors[2].animate();
		} else if (i2 == 2) {
			if (--actorCode[0] <= 0) {
				// actorFlags[0] bit 0 toggles the phase. On 0, six shots start at the boss centre
				// for 20 ticks; on 1, it charges at the player for 15 ticks.
				if ((actorFlags[0] ^= 1) == 0) {
					actorCode[0] = 20;
					for (int i3 = 0; i3 < 6; i3++) {
						setActorSprite(actors[2 + i3], boss.image, 101);
						actors[2 + i3].tiles = tileMap;
						actors[2 + i3].setPosition(boss.x + boss.width / 2 - 11, boss.y + boss.height / 2 - 8);
						if (actorDir[0] <= 0) {
							actors[2 + i3].setFrames(frameSpin);
						} else {
							actors[2 + i3].setFrames(frameDefault);
						}
					}
				} else {
					actorCode[0] = 15;
					aimAtPlayer(0, 0);
					if (actorDir[0] <= 0) {
						boss.setFrame(1);
						actors[1].x = 14;
						actors[1].setFrames(frameSpin);
					} else {
						boss.setFrame(0);
						actors[1].x = 24;
						actors[1].setFrames(frameDefault);
					}
				}
			}
			if (actorFlags[0] != 0) {
				boss.x += actorDir[0];
				boss.y += actorBounce[0];
			} else {
				for (int i5 = 0; i5 < 6; i5++) {
					// Each shot moves along its own fan direction, 4 pixels per table unit; for
					// example the first moves 4 pixels sideways and 12 down per tick. Shots
					// showing frameHalf are harmless.
					actors[2 + i5].y += bossSwayY[i5] * 8 / 2;
					if (actorDir[0] <= 0) {
						actors[2 + i5].x -= bossSwayX[i5] * 8 / 2;
					} else {
						actors[2 + i5].x += bossSwayX[i5] * 8 / 2;
					}
					actors[2 + i5].animate();
					if (actors[2 + i5].frameCount != frameHalf.length && actors[2 + i5].collidesWith(playerActor)) {
						changeState((byte) 4, facing);
					}
				}
			}
			actors[1].animate();
		}
		if (actorDir[0] < 0 && boss.x < 0 || actorDir[0] > 0 && boss.x + boss.width >= levelWidth) {
			actorDir[0] *= -1;
			// The world 1 boss jumps 16 pixels and re-places its parts when it turns, to mirror
			// its shape.
			if (i2 == 1) {
				if (actorDir[0] < 0) {
					boss.setFrame(1);
					boss.x -= 16;
					actors[1].x = 55;
					actors[2].x = 1;
				} else {
					boss.setFrame(0);
					boss.x += 16;
					actors[1].x = -16;
					actors[2].x = 11;
				}
			}
		}
		if (boss.collidesWith(playerActor)) {
			changeState((byte) 4, facing);
		}
	}

	/**
	 * Runs the goal sequence. Outside boss rounds, the seven top pieces rise 8 pixels per tick
	 * from below, reflect off playY once, then settle at half the view height minus 22.
	 */
	private static void updateDropObjects() {
		int i1;
		if (levelIndex % 4 != 3) {
			for (i1 = 0; i1 < 7; i1++) {
				if (actorBounce[i1] == 1) {
					if (actors[i1].y > playY) {
						if ((actors[i1].y -= 8) < playY) {
							actors[i1].y = (short) (playY + (playY - actors[i1].y));
							actorBounce[i1] = 0;
						}
					} else {
						actorBounce[i1] = 0;
					}
				} else {
					short i5 = (short) (viewHeight / 2 - 22);
					if (actors[i1].y < i5) {
						actors[i1].y += 8;
					}
					if (actors[i1].y > i5) {
						actors[i1].y = i5;
					}
				}
			}
		}
		// The chest falls 8 pixels per tick to the goal line. It then swaps its attached part,
		// starts the 100-tick countdown (125 in boss rounds) and, in a boss round with all
		// letters, adds a type-58 item.
		if (dropState == 0) {
			short floorY = (short) (stageFloor[levelIndex] * 8 - 24);
			if (actors[7].y < floorY) {
				if ((actors[7].y += 8) > floorY) {
					actors[7].y = floorY;
				}
			} else {
				dropState = 1;
				dropCount = 0;
				dropTimer = 100;
				if (levelIndex % 4 == 3) {
					dropTimer = 125;
				}
				actors[7].removeChild(actors[8]);
				actors[7].addChild(actors[9]);
				actors[9].setPosition(-4, -16);
				lastBannerTime = System.currentTimeMillis();
				int i4 = 1;
				if (random.nextInt() % 2 == 0) {
					i4 = -1;
				}
				if (bonusLetters == 127 && levelIndex % 4 == 3) {
					spawnObject(levelWidth / 2 - 8, (stageFloor[levelIndex] - 5) * 8, random.nextInt() % 16 * i4,
							Math.abs(random.nextInt() % 4) + 3, 58);
				}
			}
		} else if (dropCount <= 16) {
			int i2 = 1;
			if (random.nextInt() % 2 == 0) {
				i2 = -1;
			}
			dropCount++;
			spawnObject(levelWidth / 2 - 8, (stageFloor[levelIndex] - 5) * 8, random.nextInt() % 16 * i2,
					Math.abs(random.nextInt() % 4) + 3, Math.abs(random.nextInt() % 37) + 21);
		}
	}

	private static void deactivateActors() {
		for (int i1 = 0; i1 < 15; i1++) {
			actors[i1].deactivate();
		}
	}

	/**
	 * Code 62 in flight uses its own pair of frame lists; all other codes use the frame tables by
	 * direction.
	 */
	private static void applySprite(Actor actor, int i1, int i2) {
		if (actorCode[i1] == 62 && (i2 & 4) != 0) {
			if (actorDir[i1] == 1) {
				actor.setFrames(frameAngryB);
			} else {
				actor.setFrames(frameAngryA);
			}
		} else if (actorDir[i1] == 1) {
			actor.setFrames(rightFrames[actorCode[i1] - 60]);
		} else {
			actor.setFrames(leftFrames[actorCode[i1] - 60]);
		}
	}

	private static void faceToward(Actor actor, int i1, int i2) {
		if (playerX < actor.x) {
			actorDir[i1] = 1;
		} else {
			actorDir[i1] = 0;
		}
		applySprite(actor, i1, i2);
	}

	private static void turnAround(Actor actor, int i1, int i2) {
		actorDir[i1] ^= 1;
		applySprite(actor, i1, i2);
	}

	/**
	 * Finds the nearest solid rainbow whose bottom matches the actor's feet and whose near end
	 * lies within 3 * speed pixels ahead. Returns -1 when there is none.
	 */
	private static byte findRainbowAhead(Actor actor, byte b, byte b1) {
		int i1 = b1 * 3;
		byte i2 = -1;
		int i3 = actor.x + actor.width / 2;
		int i4 = actor.y + actor.height;
		byte i5;
		for (int i6 = 0; i6 < 25 && (i5 = liveRainbows[i6]) >= 0; i6++) {
			if (i5 != growingRainbow && rainbowY[i5] + 32 == i4) {
				int i7;
				if (b == 1) {
					i7 = i3 - (rainbowX[i5] + 56);
				} else {
					i7 = rainbowX[i5] - i3;
				}
				if (i7 >= 0 && i7 < i1) {
					i2 = i5;
					i1 = i7;
				}
			}
		}
		return i2;
	}

	/**
	 * Hits during the intro delay or a running flash are ignored. The last hit starts a 10-frame
	 * death flash; other hits start a 2-frame flash.
	 */
	private static void damageBoss() {
		if (bossStarted == 0 && bossDelay > 0) {
			return;
		}
		if (bossAnimTimer != 0) {
			return;
		}
		if (--bossHpLeft == 0) {
			bossDying = 1;
			bossAnimTimer = 10;
		} else {
			bossAnimTimer = 2;
		}
		hudDirty = 1;
		paletteStep = (byte) (fadeColors.length / 2);
	}

	/**
	 * Splits a speed of 6 + i3 between the axes in proportion to distance, using fixed point times
	 * 10000. For example, with dx 30 and dy 10, vy is 60000 / 40 * 10 / 10000 = 1 and vx is 5.
	 * Outside boss mode it also picks the frames for the side the player is on.
	 */
	private static void aimAtPlayer(int i1, int i3) {
		Actor actor;
		int i4 = (actor = actors[i1]).x + actor.width / 2;
		int i5 = actor.y + actor.height / 2;
		int i6 = playerActor.x + playerActor.width / 2;
		int i7 = playerActor.y + playerActor.height / 2;
		int i8 = Math.abs(i5 - i7);
		int i9 = (6 + i3) * 10000 / (Math.abs(i4 - i6) + i8) * i8 / 10000;
		if (i5 < i7) {
			actorBounce[i1] = (byte) i9;
		} else {
			actorBounce[i1] = (byte) -i9;
		}
		int i10 = 6 + i3 - i9;
		if (i4 < i6) {
			actorDir[i1] = (byte) i10;
			if (bossMode == 0) {
				actor.setFrames(leftFrames[actorCode[i1] - 60]);
			}
		} else {
			actorDir[i1] = (byte) -i10;
			if (bossMode == 0) {
				actor.setFrames(rightFrames[actorCode[i1] - 60]);
			}
		}
	}

	/**
	 * In boss mode it runs the chest or boss instead. Otherwise it steps each active enemy by its
	 * flag bits, then handles rainbow contact, level edges and the player.
	 */
	private static void updateActorBehaviour() {
		if (bossMode == 1) {
			if (bossActive == 0) {
				updateDropObjects();
				return;
			}
			if (bossAnimTimer == 0) {
				updateBossStage();
			}
			return;
		}
		for (int i1 = 0; i1 < 15; i1++) {
			if (actors[i1].image == null) {
				continue;
			}
			Actor actor = actors[i1];
			int i2 = actorFlags[i1];
			byte i3 = actorCode[i1];
			short i4 = actor.x;
			short i5 = actor.y;
			int i6;
			// Angry actors, or any actor once the timer is negative, move one pixel per tick
			// faster.
			if (stageTimer >= 0 && (i2 & 128) == 0) {
				i6 = 0;
			} else {
				i6 = 1;
			}
			if ((i2 & 2048) != 0 && --actorTimers[i1] < 0) {
				actorTimers[i1] = 30;
				int i9;
				// Every 30 ticks, codes 68 and 82 shoot sideways; 82 does so only within 56 pixels
				// of the player's height. A shot that starts inside a rainbow cuts that rainbow's
				// life to 5 and expires next tick.
				if (i3 == 68 || i3 == 82 && Math.abs(playerY - i5) < 56) {
					int i7;
					if (i3 == 68) {
						i7 = 76;
					} else {
						i7 = 87;
					}
					int i8;
					if (actorDir[i1] == 0) {
						i8 = createActor(i4 + actor.width, i5, i7, -1, 0);
					} else if (i7 == 76) {
						i8 = createActor(i4 - 21, i5, i7, -1, 1);
					} else {
						i8 = createActor(i4 - 16, i5, i7, -1, 1);
					}
					if (i8 >= 0) {
						actorTimers[i8] = 20;
						if ((i9 = rainbowAt(actors[i8], i4, i5, -2)) >= 0) {
							rainbowLife[i9] = (byte) Math.min(rainbowLife[i9], 5);
							actorTimers[i8] = 1;
						}
					}
				} else if (i3 == 70) {
					createActor(i4 + 7, i5 + 15, 75, -1, -1);
				} else if (i3 == 89 && (i9 = playerY - i5) < 56 && i9 >= 0) {
					createActor(i4 + 3, i5 + 22, 86, -1, -1);
				} else if (i3 == 71) {
					// Code 71 stops walking and waits 5 ticks before hopping.
					actorCounter[i1] = 5;
					i2 = i2 & ~1 | 16;
					if (actorDir[i1] == 1) {
						actor.setFrames(frameDropB);
					} else {
						actor.setFrames(frameDrop);
					}
				}
			}
			if ((i2 & 1) != 0) {
				// Walkers fall 8 pixels per tick, plus the speed boost, until ground or a rainbow
				// holds them. An angry code 62 that falls below the player takes off and chases.
				actor.y += 8 + i6;
				if (actorRainbow[i1] < 0 && actor.probe(collisionMap, 20, 63) == 0) {
					if (((i2 |= 2) & 128) != 0 && i3 == 62 && actor.y > playerY + 24 + 12) {
						i2 = i2 & ~3 | 4;
						actorBounce[i1] = 1;
						faceToward(actor, i1, i2);
					}
				} else {
					// Snaps to the tile top. After a fall, angry or aiming walkers turn toward the
					// player.
					actor.y = (short) (collisionMap.ys[0] - actor.height);
					if ((i2 & 2) != 0 && ((i2 &= ~2) & 160) != 0) {
						if (i3 == 62 && actor.y > playerY + 24) {
							i2 = i2 & ~1 | 4;
							actorBounce[i1] = 1;
						}
						faceToward(actor, i1, i2);
					}
					if ((i2 & 4) == 0) {
						if (actorDir[i1] == 0) {
							actor.x += 3 + i6;
						} else {
							actor.x -= 3 + i6;
						}
						if (actorRainbow[i1] < 0) {
							actorRainbow[i1] = findRainbowAhead(actor, actorDir[i1], (byte) (3 + i6));
						}
						// While on a rainbow, the walker follows its arc and leaves it once 3
						// pixels past either end.
						if (actorRainbow[i1] >= 0) {
							int i9 = actor.x + actor.width / 2 - rainbowX[actorRainbow[i1]];
							actor.y = (short) (rainbowY[actorRainbow[i1]] + curveAt(i9) - actor.height);
							if (actorDir[i1] == 0 && i9 >= rainbowArc.length + 3 || actorDir[i1] == 1 && i9 < -3) {
								actorRainbow[i1] = -1;
							}
						}
						// With no ground just beyond the leading edge, ordinary walkers turn back.
						// Codes 69 and 79 and angry walkers keep going, and an angry code 62 below
						// the player takes off.
						if (actorRainbow[i1] < 0 && i3 != 69 && i3 != 79 && (
								actorDir[i1] == 1 && TileMap.scan(null, actor.x + actor.hitX - 2, actor.y + actor.height + 1, 1, 1, 20, 63) == 0
								|| actorDir[i1] == 0 && TileMap.scan(null, actor.x + actor.hitX + actor.hitWidth + 2, actor.y + actor.height + 1, 1, 1, 20, 63) == 0)) {
							if ((i2 & 128) == 0 && stageTimer > 0) {
								actor.x = i4;
								turnAround(actor, i1, i2);
							} else if (i3 == 62 && actor.y > playerY + 24) {
								i2 = i2 & ~1 | 4;
								actorBounce[i1] = 1;
								faceToward(actor, i1, i2);
							}
						}
					}
				}
			} else if ((i2 & 4) != 0) {
				// Code 62 chases horizontally. It climbs until above the player and sinks when
				// more than 48 pixels below; when sinking carries it onto ground, it walks again.
				if (i3 == 62) {
					if (actorDir[i1] == 0 && playerX > actor.x) {
						actor.x += 3 + i6;
					}
					if (actorDir[i1] == 1 && playerX < actor.x) {
						actor.x -= 3 + i6;
					}
					if (actorBounce[i1] == 1) {
						actor.y -= 2 + i6;
						if (actor.y < playerY) {
							actorBounce[i1] = 0;
							faceToward(actor, i1, i2);
						}
					} else if (actor.y > playerY + 48) {
						i2 = i2 & ~1 | 4;
						actorBounce[i1] = 1;
						faceToward(actor, i1, i2);
					} else {
						int i8 = actor.probe(null, 20, 63);
						actor.y += 2 + i6;
						if (i8 == 0 && actor.probe(null, 20, 63) != 0) {
							i2 = i2 & ~4 | 1;
							faceToward(actor, i1, i2);
						}
					}
				} else if ((i2 & 32) != 0) {
					// Aimed flyers move for actorCounter ticks and then wait 20 ticks; code 88
					// disappears instead.
					if (--actorCounter[i1] <= 0) {
						if (i3 == 88) {
							actor.deactivate();
							continue;
						}
						actorCounter[i1] = 20;
						i2 = i2 & ~4 | 16;
					} else {
						actor.x += actorDir[i1];
						actor.y += actorBounce[i1];
					}
				} else {
					// Shots 76 and 87 move 3 extra pixels per tick. When their timer runs out, 76
					// becomes code 78 and 87 falls apart. Touching a rainbow cuts its life to 5.
					if (i3 == 76 || i3 == 87) {
						if (--actorTimers[i1] <= 0) {
							if (i3 == 76) {
								actor.deactivate();
								createActor(i4, i5, 78, -1, -1);
								continue;
							}
							i2 = i2 & ~4 | 1024;
							actorTimers[i1] = -1;
							if (actorDir[i1] == 0) {
								actor.setFrames(frameFallA);
							} else {
								actor.setFrames(frameFallB);
							}
						}
						if (actorDir[i1] == 0) {
							actor.x += 3;
						} else {
							actor.x -= 3;
						}
						int i11;
						if ((i11 = rainbowAt(actor, i4, i5, -1)) >= 0) {
							rainbowLife[i11] = (byte) Math.min(rainbowLife[i11], 5);
							actorTimers[i1] = 1;
						}
					}
					if (actorDir[i1] == 0) {
						actor.x += 3 + i6;
					} else {
						actor.x -= 3 + i6;
					}
					// Other flyers bounce off solid ground both ways; code 70 moves only
					// horizontally.
					if (i3 != 76 && i3 != 87) {
						if (actor.probe(null, 20, 63) != 0) {
							turnAround(actor, i1, i2);
							actor.x = i4;
						}
						if (i3 != 70) {
							if (actorBounce[i1] == 1) {
								actor.y += 2 + i6;
							} else {
								actor.y -= 2 + i6;
							}
							if (actor.probe(null, 20, 63) != 0) {
								actorBounce[i1] ^= 1;
								actor.y = i5;
							}
						}
					}
				}
			} else if ((i2 & 2) != 0) {
				actor.y += 2 + i6;
				if (i3 == 75 || i3 == 86) {
					actor.y += 2 + i6;
				}
				// On landing, 75 becomes code 78 and 86 starts falling apart. Code 61 starts
				// spawning, with one wait per round number plus one. Codes 64 and 66 animate and
				// then become codes 63 and 65; 64's carried flags 130 make it angry and falling.
				if (actor.probe(collisionMap, 20, 63) != 0) {
					if (i3 == 75) {
						actor.deactivate();
						createActor(i4, i5, 78, -1, -1);
						continue;
					}
					if (i3 == 86) {
						i2 = i2 & ~4 | 1024;
						actorTimers[i1] = -1;
						actor.setFrames(frameFallA);
					}
					actor.y = (short) (collisionMap.ys[0] - actor.height);
					i2 &= ~2;
					if (i3 == 61) {
						i2 |= 16;
						actor.setFrames(frameDefault);
						actorCounter[i1] = 1;
						actorTimers[i1] = (byte) (levelIndex % 4 + 1);
					} else if (i3 == 64) {
						i2 |= 1024;
						actorTimers[i1] = 63;
						actorCounter[i1] = 130;
						actor.setFrames(frameSpinB);
					} else if (i3 == 66) {
						i2 |= 1024;
						actorTimers[i1] = 65;
						actorCounter[i1] = 0;
						actor.setFrames(frameWalk);
					}
				}
			} else if ((i2 & 1024) != 0) {
				// When the animation wraps, the actor is replaced by the code in actorTimers,
				// keeping its spawn entry and adding the flag bits from actorCounter. A negative
				// code just removes it.
				if (actor.frame == 0) {
					actor.deactivate();
					if (actorTimers[i1] >= 0) {
						int i8 = actorCounter[i1];
						int i7;
						if ((i7 = createActor(i4, i5, actorTimers[i1], actorEntry[i1], -1)) >= 0) {
							actorFlags[i7] |= i8;
							if ((i8 & 128) != 0) {
								makeAngry(i7);
							}
						}
					}
					continue;
				}
			} else if ((i2 & 16) != 0) {
				// Code 73 transforms once the player is above it. Code 85 becomes code 83 when the
				// player is less than a quarter of the play height below it, or after 50 ticks.
				if (i3 == 73 && playerY < i5) {
					i2 = i2 & ~16 | 1024;
					actorTimers[i1] = 74;
					actorCounter[i1] = 0;
					actor.setFrames(frameFall);
				} else {
					if (i3 == 85 && (playerY - i5 < playHeight / 4 || --actorTimers[i1] < 0)) {
						actor.deactivate();
						createActor(i4, i5, 83, actorEntry[i1], -1);
						continue;
					}
					if (--actorCounter[i1] == 0) {
						int i7;
						// Code 61 creates a code-60 actor every 30 ticks; the last one inherits
						// the spawn entry. When its waits run out, it leaves an object and removes
						// itself.
						if (i3 == 61) {
							actorCounter[i1] = 30;
							if (--actorTimers[i1] < 0) {
								if ((i7 = spawnObject(i4, i5, 0, 0, 8)) >= 0) {
									objFrame[i7] = 2;
								}
								actor.deactivate();
								continue;
							}
							if (actorTimers[i1] == 0) {
								createActor(i4, i5, 60, actorEntry[i1], -1);
							} else {
								createActor(i4, i5, 60, -1, -1);
							}
						} else if ((i2 & 32) != 0) {
							// Code 84 becomes a code-81 actor after two waits. Code 80 fires a
							// code-88 shot at double speed every third wait. Both then fly toward
							// the player for 10 ticks.
							if (i3 == 84) {
								if (actorTimers[i1] == 0) {
									actorTimers[i1] = 1;
								} else if (--actorTimers[i1] <= 0) {
									actor.deactivate();
									if ((i7 = createActor(i4, i5, 81, actorEntry[i1], actorDir[i1] > 0 ? 0 : 1)) >= 0) {
										actorTimers[i7] = 80;
										actorCounter[i1] = 0;
									}
									continue;
								}
							} else if (i3 == 80) {
								if (actorTimers[i1] == 0) {
									actorTimers[i1] = 3;
								} else if (--actorTimers[i1] <= 0) {
									actorTimers[i1] = 3;
									if ((i7 = createActor(i4, i5, 88, -1, -1)) >= 0) {
										aimAtPlayer(i7, i6);
										actorDir[i7] *= 2;
										actorBounce[i7] *= 2;
										actorCounter[i7] = 127;
									}
								}
							}
							actorCounter[i1] = 10;
							i2 = i2 & ~16 | 4;
							aimAtPlayer(i1, i6);
						} else if (i3 == 71) {
							// Code 71 resumes walking and throws a bouncing code-77 shot ahead.
							i2 = i2 & ~16 | 1;
							if (actorDir[i1] == 0) {
								i7 = createActor(i4 + 24, i5 - 8, 77, -1, 0);
							} else {
								i7 = createActor(i4 - 13, i5 - 8, 77, -1, 1);
							}
							if (i7 >= 0) {
								actorTimers[i7] = 20;
							}
							applySprite(actor, i1, i2);
						}
					}
				}
			} else if ((i2 & 8) != 0) {
				// A positive timer counts down to turning into code 78.
				if (actorTimers[i1] > 0 && --actorTimers[i1] == 0) {
					actor.deactivate();
					createActor(i4, i5, 78, -1, -1);
					continue;
				}
				int i11 = 0;
				if (i3 == 77) {
					i11 = 3;
				}
				if (actorDir[i1] == 0) {
					actor.x += 3 + i6 + i11;
				} else {
					actor.x -= 3 + i6 + i11;
				}
				int i10;
				// Falling goes 4 pixels at a time and stops on a rainbow. It lands only when
				// entering solid ground from open space.
				if ((i10 = bounceSteps[actorBounce[i1]]) > 0) {
					boolean z1;
					if (actor.probe(null, 1, 63) != 0) {
						z1 = true;
					} else {
						z1 = false;
					}
					for (; i10 > 0; i10--) {
						actor.y += 4;
						if (rainbowAt(actor, i4, i5, actorRainbow[i1]) >= 0) {
							break;
						}
						i5 = actor.y;
						if (actor.probe(collisionMap, 1, 63) != 0) {
							if (!z1) {
								if (collisionMap.ys[0] < actor.y + actor.height) {
									actor.y = (short) (collisionMap.ys[0] - actor.height);
								}
								// A bouncer below a standing or walking player, with ground in the
								// band above it, switches to climbing. Otherwise it faces the
								// player and hops again from a random index of 5 to 7.
								if (i3 != 77 && actor.y > playerY + 24 && (playerState == 1 || playerState == 0) && TileMap.scan(null, actor.x + actor.width / 3, actor.y - 40, actor.width / 3, 120, 1, 63) != 0) {
									i2 = i2 & ~8 | 512;
								}
								if ((i2 & 8) != 0) {
									if (i3 == 77) {
										actorBounce[i1] = 5;
										break;
									}
									faceToward(actor, i1, i2);
									actorBounce[i1] = (byte) (Math.abs(random.nextInt() % 3) + 5);
								}
								break;
							}
							z1 = true;
						} else {
							z1 = false;
						}
					}
				} else if (i10 < 0) {
					for (; i10 < 0; i10++) {
						actor.y -= 4;
						if (rainbowAt(actor, i4, i5, actorRainbow[i1]) >= 0) {
							break;
						}
						i5 = actor.y;
					}
				}
				if (++actorBounce[i1] >= bounceSteps.length) {
					actorBounce[i1] = (byte) (bounceSteps.length - 1);
				}
			} else if ((i2 & 512) != 0) {
				// Climbers rise through solid ground until clear, then resume bouncing.
				if (actor.probe(null, 1, 63) != 0) {
					actor.y -= 5 + i6;
					if (actor.probe(null, 1, 63) == 0) {
						i2 = i2 & ~512 | 8;
						actorBounce[i1] = (byte) (Math.abs(random.nextInt() % 3) + 5);
					}
				} else {
					actor.y -= 5 + i6;
				}
			}
			int i9;
			// On rainbow contact, the move is mirrored about the old position; for example, a move
			// from 100 to 106 ends at 94. Rainbow-cutting shots cut its life to 5 and then end or
			// fall apart; enemies that can turn angry become ghosts.
			if ((i3 == 75 || i3 == 86 || (i2 & 18) == 0) && (i9 = rainbowAt(actor, i4, i5, actorRainbow[i1])) >= 0) {
				actor.x -= (actor.x - i4) * 2;
				actor.y -= (actor.y - i5) * 2;
				if ((i2 & 8192) != 0) {
					rainbowLife[i9] = (byte) Math.min(rainbowLife[i9], 5);
					if (i3 != 86 && i3 != 87) {
						actor.deactivate();
						if (i3 != 88) {
							createActor(i4, i5, 78, -1, -1);
						}
						continue;
					}
					i2 = i2 & ~6 | 1024;
					actorTimers[i1] = -1;
					if (i3 != 86 && (i3 != 87 || actorDir[i1] != 0)) {
						actor.setFrames(frameFallB);
					} else {
						actor.setFrames(frameFallA);
					}
				} else if ((i2 & 16384) != 0) {
					i2 |= 128;
					actor.image = ghostSprite;
				}
			}
			actorFlags[i1] = i2;
			// Without flag 4096, actors are held inside the level and turn at its sides. With it,
			// they are removed once fully outside.
			if ((i2 & 4096) == 0) {
				if (actor.x < 0) {
					actor.x = 0;
					if (actorDir[i1] == 1) {
						turnAround(actor, i1, i2);
					}
				} else if (actor.x + actor.width > levelWidth) {
					actor.x = (short) (levelWidth - actor.width);
					if (actorDir[i1] == 0) {
						turnAround(actor, i1, i2);
					}
				}
			} else if (actor.x + actor.width < 0 || actor.x > levelWidth) {
				actor.deactivate();
				continue;
			}
			// Contact kills the player unless the player is invulnerable. In that case, a killable
			// enemy dies instead.
			if ((i2 & 64) == 0 && actor.collidesWith(playerActor)) {
				if (invulnTimer == 0) {
					changeState((byte) 4, facing);
				} else if ((i2 & 32768) == 0) {
					killEnemy(i1, (byte) 0);
				}
			}
		}
	}

	/**
	 * In the chest phase, draws goal actors 0 to 7 clipped to the play area. In a boss fight,
	 * bossAnimTimer is counted down here and the boss shows on odd counts, so it blinks when hit.
	 */
	private static void drawActors(Graphics graphics) {
		if (bossMode == 1) {
			if (bossActive == 0) {
				graphics.setClip(playX, playY, playWidth, playHeight);
				for (int i1 = 0; i1 < 8; i1++) {
					actors[i1].draw(graphics);
				}
				graphics.setClip(0, 0, viewWidth, viewHeight);
				return;
			}
			if (bossAnimTimer == 0) {
				if (bossStarted == 1 || bossDelay <= 0) {
					actors[0].draw(graphics);
				}
			} else if (--bossAnimTimer == 0 && bossDying == 1) {
				graphics.setColor(0);
				graphics.fillRect(0, playY + playHeight, viewWidth, viewHeight - playY - playHeight);
				hudDirty = 1;
				restartPending = 1;
			} else if ((bossAnimTimer & 1) != 0) {
				actors[0].draw(graphics);
			}
			if (levelIndex / 4 == 1 && actors[3].image != null) {
				actors[3].draw(graphics);
				actors[3].animate();
				// A landed stick is removed when its animation wraps.
				if (actors[3].height == 10 && actors[3].frame == 0) {
					actors[3].image = null;
					return;
				}
			} else if (levelIndex / 4 == 2 && actorFlags[0] == 0) {
				for (int i1 = 0; i1 < 6; i1++) {
					actors[2 + i1].draw(graphics);
				}
			}
			return;
		}
		for (int i1 = 0; i1 < 15; i1++) {
			Actor actor;
			if ((actor = actors[i1]).image != null) {
				if (actor.isAlive()) {
					actor.draw(graphics);
				}
				actor.animate();
			}
		}
	}

	/**
	 * Arguments are value, x, y and digit count. A count of 0 or less uses the value's own length,
	 * and 0 still shows one digit. Digits are drawn from the right, 8 pixels apart, with leading
	 * zeros. For example, 4205 with 7 digits shows 0004205.
	 */
	private static void drawScoreDigits(Graphics graphics, int i1, int i2, int i3, int i4) {
		int i5 = 1;
		if (i1 < 0) {
			i1 = 0;
		}
		if (i4 <= 0) {
			i4 = 0;
			for (; i1 / i5 != 0; i5 *= 10) {
				i4++;
			}
		}
		if (i4 > 0) {
			i4--;
		}
		i2 += i4 * 8;
		int i6 = 1;
		while (i4 >= 0) {
			digitActor.setFrame((i1 / i6) % 10);
			digitActor.setPosition(i2, i3);
			digitActor.draw(graphics);
			i2 -= 8;
			i4--;
			i6 *= 10;
		}
	}

	/**
	 * Spaces the two labels and the digit fields evenly in the top strip, where 88 pixels are
	 * fixed content. For example, a width of 176 gives 22-pixel gaps, with lives digits at +40 and
	 * score at +100.
	 */
	private static void layoutHud() {
		levelLabel.setImage(spriteSheet, 96, 79, 13, 11, 1);
		stageLabel.setImage(spriteSheet, 110, 79, 15, 11, 1);
		digitActor.setImage(spriteSheet, 96, 72, 6, 7, 10);
		int iconY = 1 + (playY - 11) / 2;
		hudY = iconY + 2;
		int i1;
		int i2 = (i1 = (playWidth - 42 - 13 - 15 - 12 - 6) / 4) + playX;
		stageLabel.setPosition(i2, iconY);
		i2 += 18;
		livesX = i2;
		int i3 = i2 + (i1 + i1);
		levelLabel.setPosition(i3, iconY);
		scoreX = i3 + 13 + 3;
	}

	/**
	 * Spacing between letters is 16 plus up to 8 pixels, and the row of seven is centred. For
	 * example, a width of 176 gives a step of 24 starting at 8.
	 */
	private static void layoutBonusLetters() {
		hudStep = (playWidth - 112) / 8;
		if (hudStep > 8) {
			hudStep = 8;
		}
		hudStartX = (playWidth - 6 * hudStep - 112) / 2;
		hudStep += 16;
	}

	/**
	 * The shared probe is detached from the tile map while drawing and reattached afterwards. Once
	 * all letters are collected, hudShift rotates their frames every draw.
	 */
	private static void drawBonusLetters(Graphics graphics) {
		probeActor.tiles = null;
		for (int i1 = 0; i1 < 7; i1++) {
			if ((bonusLetters >> i1 & 1) != 0) {
				probeActor.setPosition(playX + hudStartX + i1 * hudStep, playY + playHeight);
				probeActor.setFrame(8 + (i1 + hudShift) % 7);
				probeActor.draw(graphics);
			}
		}
		if (bonusLetters == 127) {
			hudShift++;
		}
		probeActor.tiles = tileMap;
	}

	/**
	 * Draws the bar in 7-pixel slots. Live slots advance the frame at positions 1, 4 and 8, empty
	 * slots show frame 4, and the final slot shows frame 5.
	 */
	private static void drawBossHpBar(Graphics graphics) {
		Actor bar = actors[14];
		graphics.setColor(0);
		graphics.fillRect(0, hpBarY, viewWidth, viewHeight - hpBarY);
		bar.setFrame(0);
		for (int i1 = 0; i1 < bossHpTotal + 2; i1++) {
			if (i1 <= bossHpLeft) {
				if (i1 == 1 || i1 == 4 || i1 == 8) {
					bar.animate();
				}
			} else {
				bar.setFrame(4);
			}
			if (i1 > bossHpTotal) {
				bar.setFrame(5);
			}
			bar.setPosition(hpBarX + i1 * 7, hpBarY);
			bar.draw(graphics);
		}
	}

	/**
	 * Renders play and performs the per-frame steps: entry flash, boss fade, HUD redraws, camera,
	 * water, objects, rainbows, actors, banners and the blinking player. Exceptions are swallowed
	 * and it always returns true.
	 */
	public static boolean drawFrame(Graphics graphics, boolean forceRedraw) {
		try {
			if (gameState != 1) {
				drawStateScreen(graphics, forceRedraw);
				return true;
			}
			if (flashActive == 1) {
				if (--flashCounter > 0) {
					graphics.setColor(16777215);
					graphics.fillRect(playX, playY, playWidth, playHeight);
					return true;
				}
				flashActive = 0;
			}
			if (bossActive == 1 && paletteStep < fadeColors.length) {
				TileMap.backgroundColor = fadeColors[paletteStep++];
			}
			if (stateChanged == 1 || forceRedraw) {
				graphics.setClip(0, 0, viewWidth, viewHeight);
				stateChanged = 0;
				scoreDirty = 1;
				hudDirty = 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, viewWidth, viewHeight);
				stageLabel.draw(graphics);
				levelLabel.draw(graphics);
			}
			if (scoreDirty == 1) {
				scoreDirty = 0;
				drawScoreDigits(graphics, livesLeft, livesX, hudY, 1);
				drawScoreDigits(graphics, scoreValue, scoreX, hudY, 7);
			}
			// Complete letters are redrawn every frame so their rotation shows.
			if (hudDirty == 1 || bonusLetters == 127) {
				if (bossActive == 0) {
					if (bonusLetters != 0) {
						drawBonusLetters(graphics);
					}
				} else if (hudDirty == 1) {
					drawBossHpBar(graphics);
				}
				hudDirty = 0;
			}
			TileMap.scrollX(playerX - (playWidth - 24) / 2);
			// After the goal line, the camera pans up 8 pixels per frame to exitY. On arrival
			// outside boss mode it sets restartPending, and the camera is then kept between exitY
			// and the goal area.
			if (exitY != 0) {
				if (TileMap.cameraY > exitY && bossMode == 0) {
					if (TileMap.scrollY(TileMap.cameraY - 8) < exitY) {
						TileMap.scrollY(exitY);
					}
				} else {
					if (bossMode == 0) {
						restartPending = 1;
					}
					TileMap.scrollY(playerY - (playHeight - 24) / 2);
					if (TileMap.cameraY > exitY) {
						TileMap.scrollY(exitY);
					}
					TileMap.cameraY = (short) Math.max(TileMap.cameraY,
							(stageFloor[levelIndex] - 24 + 1) * 8);
				}
			} else {
				TileMap.scrollY(playerY - (playHeight - 24) / 2);
			}
			if (stageTimer < 0) {
				// Water height grows by 4 pixels per 10 ticks below zero, plus one pixel per 9 the
				// player has dropped since then; for example, a timer of -50 gives 20. The player
				// dies when the surface rises within 12 pixels of the player's top.
				int i4 = stageTimer * -4 / 10;
				if (bossMode == 0) {
					i4 += (playerY - waterBaseY) / 9;
				}
				if (waterHeight != i4) {
					waterHeight = i4;
					if (waterHeight < 0) {
						waterHeight = 0;
					}
					graphics.setColor(44, 2, 188);
					graphics.setClip(playX, playY + playHeight - waterHeight, playWidth, waterHeight);
					graphics.fillRect(playX, playY + playHeight - waterHeight, playWidth, waterHeight);
					graphics.setClip(0, 0, viewWidth, viewHeight);
					if (waterHeight > TileMap.cameraY + playHeight - playerY - 12) {
						changeState((byte) 4, facing);
					}
				}
				// The tile viewport is shortened so tiles are not drawn over the water, and is
				// restored after the surface is drawn.
				TileMap.setViewport(playX, playY, playWidth, playHeight - waterHeight);
			} else if (stageTimer == 0) {
				waterBaseY = playerY;
			}
			TileMap.draw(graphics);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			// Outside boss mode, objects, rainbows and actors are drawn in that order. In boss
			// mode actors are drawn first, and objects only in the chest phase.
			if (bossMode == 0) {
				drawObjects(graphics);
				updateRainbows(graphics);
				drawActors(graphics);
			} else {
				drawActors(graphics);
				updateRainbows(graphics);
				if (bossActive == 0) {
					drawObjects(graphics);
				}
			}
			if (bannerState != 0) {
				drawBanner(graphics);
			}
			// During invulnerability the player is drawn only when the decremented count is even.
			if (invulnTimer == 0 || (--invulnTimer & 1) == 0) {
				playerActor.setPosition(playerX, playerY);
				playerActor.draw(graphics);
			}
			if (stageTimer < 0) {
				if ((waterSurfaceToggle ^= 1) == 0) {
					waterSurface.animate();
				}
				graphics.setClip(playX, playY, playWidth, playHeight);
				for (int i2 = 0; i2 < playWidth; i2 += 24) {
					waterSurface.setPosition(playX + i2, playY + playHeight - waterHeight - 5);
					waterSurface.draw(graphics);
				}
				TileMap.setViewport(playX, playY, playWidth, playHeight);
				graphics.setClip(0, 0, viewWidth, viewHeight);
			}
		} catch (Exception ignored) {
		}
		return true;
	}

	public static void fillBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
	}

	public static boolean isEnabled() {
		return true;
	}

	public static int noValue() {
		return -1;
	}

	public static int passThrough(int i1) {
		return i1;
	}

	public static String missingText() {
		return "this text is missing";
	}

	/**
	 * Picks the help page's icon: walking, jumping, a rainbow, cycling letters or a banner.
	 */
	private static final void setupHelpIcon() {
		menuCursorActor.deactivate();
		if (menuSelected == 0) {
			menuCursorActor.setImage(spriteSheet, 0, 0, 24, 24, 25);
			menuCursorActor.setFrames(walkLeft);
			return;
		}
		if (menuSelected == 1) {
			menuCursorActor.setImage(spriteSheet, 0, 0, 24, 24, 25);
			menuCursorActor.setFrames(jumpLeft);
			return;
		}
		if (menuSelected == 2) {
			menuCursorActor.setImage(itemSheet, 0, 0, 56, 32, 2);
			menuCursorActor.setFrames(frameIdle);
			return;
		}
		if (menuSelected == 3) {
			menuCursorActor.setImage(itemSheet, 128, 16, 16, 16, 58);
			menuCursorActor.setFrames(bonusFrames);
			return;
		}
		if (menuSelected == 4) {
			menuCursorActor.setImage(itemSheet, 0, 128, 80, 15, 1);
		}
	}

	/**
	 * Relayout takes two calls: the first shows a wait message and returns, and the second lays
	 * out the icon and page text. Text is redrawn only on request or after scrolling; otherwise
	 * only the icon strip is cleared.
	 */
	public static final void drawTitleScreen(Graphics graphics, boolean refresh) {
		if (menuSelected == -1) {
			menuSelected = 0;
		}
		if (menuRedraw == 1) {
			menuFontHeight = graphics.getFont().getHeight();
			if (menuInitialized == 0) {
				menuInitialized = 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
				graphics.setColor(16777215);
				String s1 = LocaleStrings.get("w");
				graphics.drawString(s1, 0
						+ (GameView.screenWidth - graphics.getFont().stringWidth(s1)) / 2, 0
								+ (GameView.screenHeight - menuFontHeight) / 2, 0);
				return;
			}
			menuInitialized = 0;
			menuRedraw = 0;
			lastTextVersion = -1;
			setupHelpIcon();
			menuCursorActor.setPosition(
					(GameView.screenWidth - menuCursorActor.width) / 2, 3);
			if (menuCursorActor.height >= menuFontHeight) {
				menuTextY = menuCursorActor.height;
			} else {
				menuTextY = menuFontHeight;
			}
			menuTextY += 6;
			textPanel.clear();
			// A page text of "!" is replaced by built-in text.
			if (LocaleStrings.get("h" + menuSelected).compareTo("!") == 0) {
				textPanel.setText("%bRainbow Islands%b\n\n(c) 2005 Sample Soft\n\nV2.0.4");
			} else {
				textPanel.setText(LocaleStrings.get("h" + menuSelected));
			}
			textPanel.setBounds(8, menuTextY, GameView.screenWidth - 8,
					GameView.screenHeight - 1, 0);
		}
		graphics.setColor(0);
		if (refresh || titleRedrawNeeded || lastTextVersion != textPanel.scrollPos) {
			lastTextVersion = (byte) textPanel.scrollPos;
			titleRedrawNeeded = false;
			graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
			graphics.setColor(16777215);
			textPanel.draw(graphics, true, true);
			menuBlink = 0;
		} else {
			graphics.fillRect(0, 0, GameView.screenWidth, menuTextY);
		}
		if ((menuBlink ^= 1) != 0) {
			menuCursorActor.animate();
		}
		menuCursorActor.draw(graphics);
		if (++colorIndex >= GameView.cycleColors.length) {
			colorIndex = 0;
		}
		graphics.setColor(GameView.cycleColors[colorIndex]);
		// The page arrows sit halfway into the margin beside the icon and drift with colorIndex as
		// their colour cycles.
		int i1 = (menuCursorActor.x - graphics.getFont().charWidth('<') + GameView.cycleColors.length)
				/ 2 - colorIndex;
		int i2 = menuCursorActor.y + (menuCursorActor.height - menuFontHeight) / 2;
		if (menuSelected > 0) {
			graphics.drawChar('<', i1, i2 + 0, 0);
		}
		if (menuHasNext == 1) {
			graphics.drawChar('>', GameView.screenWidth - i1
					- graphics.getFont().charWidth('>'), i2 + 0, 0);
		}
	}

	/**
	 * Up and down scroll and left and right change page. Any other key leaves help, resetting its
	 * state so the next visit starts on page 0. After a page change, menuHasNext follows whether
	 * the next page's text exists.
	 */
	public static final void onMenuKey(int i1) {
		if (KeyInput.isUp(i1)) {
			textPanel.scroll(-1);
		} else if (KeyInput.isDown(i1)) {
			textPanel.scroll(1);
		} else if (KeyInput.isLeft(i1)) {
			if (menuSelected > 0) {
				menuSelected--;
				menuRedraw = 1;
			}
		} else if (KeyInput.isRight(i1)) {
			if (menuHasNext == 1) {
				menuSelected++;
				menuRedraw = 1;
			}
		} else {
			menuCursorActor.deactivate();
			lastTextVersion = -1;
			menuSelected = -1;
			menuHasNext = 1;
			menuRedraw = 1;
			textPanel.clear();
			collectGarbage();
			GameView.refresh();
			return;
		}
		if (LocaleStrings.hasText("h" + (menuSelected + 1))) {
			menuHasNext = 1;
		} else {
			menuHasNext = 0;
		}
	}

	/**
	 * Stops music and hands the score to the menu, or 0 if a cheat was used.
	 */
	private static void returnToMenu() {
		music.stop();
		if (cheatTriggered == 1) {
			GameView.enterMenu(true, 0);
			return;
		}
		GameView.enterMenu(true, scoreValue);
	}

}
