/*
 * Runs the game on one thread. run() advances the current scene by the measured frame time and
 * then draws it. The scenes are boot loading, menu, level loading, play, two TitleScene sequences,
 * results, the screen after a failed level, and a storage error screen. Key and touch callbacks
 * write into nextKeyStates, a touch-area table and a 20-entry pointer ring, and updateKeys
 * publishes them once per frame so each scene reads a stable snapshot through checkKey. Sprites,
 * strings and packed animations come from ResourceBank, often in steps spread over frames, and
 * animations play in slots through startAnim, updateAnim and drawAnim. Best results, unlock
 * progress and the hint setting are kept in record stores named by decimal id.
 */
package unnamed;

import com.zzcs.vm.VM;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameCanvasView implements GameListener, Runnable {
    /**
     * Static copy of the MIDlet passed to the constructor, cast to the game's MIDlet class.
     * getMidlet returns it, and onEvent(0) and openUrl use it for app properties and
     * platformRequest.
     */
    public static LocoRocoMIDlet midlet;
    /**
     * The single game-loop thread. showNotify creates and starts it only while it is null, and
     * run() also locks on it while waiting for the first resume.
     */
    static Thread thread;
    /**
     * Last constructed canvas, set in the constructor. getInstance returns it, and the
     * offscreen-arrow update restarts animation slots through it.
     */
    protected static GameCanvas2 instance;
    public static MusicPlayer sound;
    /**
     * highlightFont, textFont and softKeyFont are decoded in boot step 0 only while they are null.
     * No scene teardown here releases them, so they stay loaded for the whole run.
     */
    static SpriteFrame[] highlightFont;
    /**
     * Direction 0 to 7 of the last blob that left the loaded cell window, going clockwise from
     * above: 0 above, 2 right, 4 below, 6 left, and odd values for the corners. paintLevel draws
     * animation slot offscreenArrow + 36, and level-loading steps 5 to 7 start slots 36 to 43 with
     * indices 0 to 7.
     */
    private static int offscreenArrow;
    /**
     * Next write index into saveBuf for writeInt. Every place that replaces saveBuf resets it to
     * 0, and each writeInt advances it by 4.
     */
    private static int byteOffset;
    /**
     * Recent typed keys, one 4-bit code each, newest in the low nibble. The frame update compares
     * the low 28 bits, the last seven keys, with a fixed value and sets the buffer to -1 after a
     * match.
     */
    private static int keyBuffer;
    /**
     * Milliseconds since a tilt key was released while the other was not held. Once it passes 350,
     * or 700 with altControls, and no tilt key is held, tiltAngle drifts back toward 0.
     */
    private static int tiltTimer;
    /**
     * Tilt scaled by 4096, so rotation = tiltAngle >> 12. Held keys move it by 258048 per second,
     * 63 rotation units. It is clamped to plus or minus 86016, which keeps rotation between -21
     * and 21.
     */
    private static int tiltAngle;
    /**
     * Byte stream read by readByte, readShort and readInt at dataPos; openResource or readRecord
     * fills it. The reads have no bounds check, so reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] dataBuf;
    static SpriteFrame[] textFont;
    /**
     * Key index that tilts left in play and moves left in the pause menu. onEvent(0) sets it to
     * 20, the key of the left touch button made by setupControls.
     */
    private static byte leftKey;
    static SpriteFrame[] softKeyFont;
    /**
     * Right counterpart of leftKey: onEvent(0) sets it to 22, the key of the right touch button.
     */
    private static byte rightKey;
    static SpriteFrame[] blobSprites;
    static SpriteFrame[] extraSprites;
    /**
     * Output buffer for writeInt. The results scene allocates 24 bytes, six ints, before each
     * best-results or seed record.
     */
    private static byte[] saveBuf;
    /**
     * One screen-wide row of ARGB pixels, allocated on the first fade and reused.
     * fillTriangleAlpha refills the whole row with the fade color on every call.
     */
    private static int[] lineBuf;
    static SpriteFrame[] auxSprites;
    static SpriteFrame[] itemSprites;
    static SpriteFrame[] effectSprites;
    static int pointerOffsetY;
    static int barLeftWidth;
    static int barTileWidth;
    /**
     * Frame countdown, set to 5 by endLevel when a multi-link blob regroups; the play update
     * lowers it by one per frame until it reaches 0.
     */
    static int goalTimer;
    /**
     * Current view angle, shared with Vehicle, Level drawing and isVisible. It is set every play
     * frame from tiltAngle >> 12 and reset to 0 by level-loading step 10.
     */
    public static int rotation;
    /**
     * Milliseconds of gathering so far. A kick toward the main blob fires on frames where
     * gatherTimer / 100 % 5 is 0, that is, during the first 100 ms of each 500 ms.
     */
    public static int gatherTimer;
    public static int dataPos;
    /**
     * Demo mode and its URL come from app properties in onEvent(0). Once a level is cleared in the
     * demo, the menu shows screen 21 instead of the next level when MenuScreen.savedIndex reaches
     * demoGameLimit - 1.
     */
    public static boolean demoMode = false;
    private static String demoUrl = null;
    public static int demoGameLimit = 2;
    /**
     * True until hotspot 5 is shown, or until play happens outside the first level or with hints
     * off. While it is true, the hold gestures that gather and split blobs are ignored.
     */
    public static boolean tutorialActive = true;
    public static boolean altControls = false;
    /**
     * Level ids, one per selectable level in menu order. Each id is both the ResourceBank id of
     * that level's data, whose first short is its fruit total, and the record-store id of its best
     * results. levelCodes[19] + 1 names the unlock-progress record, and selectedLevel % 5 picks
     * the world.
     */
    public static final int[] levelCodes = {
            0x4800, 0x3800, 0x6800, 0x5800, 0x2800, 0x4C00, 0x3C00, 0x6C00, 0x5C00, 0x2C00,
            0x5000, 0x4000, 0x7000, 0x6000, 0x3000, 0x5400, 0x4400, 0x7400, 0x6400, 0x3400
    };
    /**
     * Result of this frame's pollPointer and the entry type it took: 1 press, 2 drag, 3 release.
     */
    private static boolean hasPointerEvent = false;
    private static byte pointerEventType = -1;
    /**
     * Set when a demo level is quit through the confirm dialog. The next menu entry then shows
     * screen 21, unless screen 2 was chosen, and clears the flag.
     */
    private static boolean demoExpired = false;
    public static boolean gathering = false;
    /**
     * Secrets found in the current level, reset by level-loading step 10; each adds 100 to the
     * results score.
     */
    private static int secretCount = 0;
    /**
     * Milliseconds of unpaused play, summed from spans that start at levelStartTime. A span is
     * added when play pauses, when focus is lost and when the goal is reached. Resuming resets
     * levelStartTime, so paused time is not counted.
     */
    public static long playTime = 0L;
    /**
     * True while any blob is in split state 2. It keeps the split animations in slots 12 to 14
     * looping and makes paintLevel draw the black split backdrop.
     */
    public static boolean splitting = false;
    /**
     * Set when the locale property is "multi". Boot loading then loads string table 1046 and the
     * first menu opens language screen 17, after which the flag is cleared.
     */
    public static boolean multiLocale = false;
    public static boolean localeChosen = false;
    /**
     * Chosen language code. setLocale stores it, and the results scene picks its title image and
     * badge layout from it.
     */
    private static String locale = "";
    /**
     * Hint setting. toggleHints saves it as a one-byte record with id 20.
     */
    public static boolean hintsEnabled = true;
    /**
     * Set from a boolean app property. While it is true, pressing the left soft key during play
     * ends the level as cleared.
     */
    private static boolean cheatsEnabled = false;
    public static boolean cheatUnlocked = false;
    /**
     * Off-screen image used when the MIDlet's doubleBuffer flag is set. Each frame is drawn into
     * backBufferGraphics and then copied onto screenGraphics with a single drawImage.
     */
    private static Image backBuffer = null;
    private static Graphics backBufferGraphics = null;
    private static Graphics screenGraphics = null;
    /**
     * Frame duration in milliseconds above which run() calls requestState(2); a value of 0 turns
     * the check off.
     */
    private static int slowFrameLimit = LocoRocoMIDlet.idleThreshold;
    private int logoHeight;
    private boolean bestFruit;
    private boolean bestMedals;
    private boolean bestCount;
    private int pointerAreaX;
    private boolean bestScore;
    private int pointerAreaY;
    private boolean bestTime;
    private int pointerAreaWidth;
    private boolean goalReached;
    private int pointerAreaHeight;
    /**
     * Pointer ring indices: queueHead is the oldest entry, queueTail the newest, and queueSize
     * holds at most 20.
     */
    private int queueHead;
    private int queueTail;
    private int lastPointerX;
    private int lastPointerY;
    private boolean keysChanged;
    private int queueSize;
    private boolean anyKeyPressed;
    private int pointerY;
    /**
     * Copy of fullRepaint taken at the start of each draw. When it is set, the letterbox margins
     * are painted black.
     */
    private volatile boolean repaintAll;
    private int touchAreaCount;
    boolean stopRequested;
    private int pendingKeys;
    private int backgroundColor;
    private int musicTrack;
    /**
     * Fade phase. In 1 the alpha falls from 255 to 0, in 3 it rises from 0 to 255. 2 and 4 follow
     * them when the duration ends, and 0 means no fade.
     */
    private int fadeMode;
    private int fadeTime;
    /**
     * Current step of boot loading (0 to 9) or level loading (0 to 50); the loading bar width is
     * drawn in proportion to it.
     */
    private int loadStep;
    /**
     * Scrolling text of the open help or confirm dialog; it is set to null when either one closes.
     */
    private ScrollableText dialogBox;
    private Level level;
    private TitleScene cutscene;
    private Menu pauseMenu;
    private DataInputStream animStream;
    String timeText;
    private Image logoImage;
    public MenuScreen menu;
    private Projector projector;
    private Hotspot hint;
    /**
     * Leftover part of a horizontal drag scroll, in 1/1024 of the touch area's width. It is
     * negative for key 32 and positive for key 33, and a drag in the other direction clears it.
     */
    private short dragRemainderX;
    private char[] charBuf;
    private Firework[] fireworks;
    /**
     * Pointer ring storage: the x and y of entry n sit at 2n and 2n + 1, and pointerTypes holds
     * each entry's type. Both arrays exist only while the queue is enabled.
     */
    private short[] pointerQueue;
    /**
     * Per animation set, one byte per frame. The low 6 bits index frameDurations, and the top 2
     * bits give the frame's priority when updateAnim passes over several frames.
     */
    private byte[][] frameBytes;
    private char[][] frameOffsets;
    private int blobsTotal;
    private int fruitTotal;
    private int currentAnimSet;
    private int levelResource;
    private int worldIndex;
    private int jumpCooldown;
    private int resultFruit;
    private int resultFruitTotal;
    private int resultMedals;
    private int resultCount;
    private int resultScore;
    private int resultTime;
    private int frameCounter;
    private int levelId;
    private int holdTime;
    /**
     * Hint sequence state: 1 waiting, 2 opening panel, 3 text shown, 4 closing panel. Play treats
     * any nonzero hint as locking tilt and actions.
     */
    private int hintState;
    /**
     * Goal sequence state: 1 waiting for the blob to settle, 2 flag rising, 3 fireworks.
     */
    private int goalState;
    /**
     * Milliseconds since the goal flag began rising. The flag is fully up at 2275, and results
     * follow once this passes 11375.
     */
    private int goalTime;
    /**
     * run() holds a pending resume until 750 ms after this time.
     */
    protected volatile long pauseTime;
    private ScrollableText hintBox;
    private Image resultsTitle;
    MusicPlayer soundTask;
    private short dragRemainderY;
    private char[] stringOffsets;
    /**
     * Touch areas, five ints each: key index, x, y, width, height. Only the first touchAreaCount
     * ints are in use, and one key may have several areas.
     */
    private int[] touchAreas;
    /**
     * Ids of the loaded animation resources in load order. An id's position is its set index into
     * animInfo, frameBytes, frameData, frameHeaders, frameParts, partPositions, partFlags and
     * frameDurations.
     */
    private short[] animIds;
    private char[][] partFlags;
    private long paintTime;
    private byte[] pointerTypes;
    /**
     * Animation slot state, eight shorts per slot. onEvent(0) grows it to 752 shorts, which covers
     * slots 0 to 93.
     */
    private short[] animStates;
    /**
     * Per set, frame durations in milliseconds, indexed by the low 6 bits of each frame byte.
     */
    private char[][] frameDurations;
    /**
     * Per set, one int per animation. The first frame index is in the high 16 bits, a 6-bit signed
     * loop count in bits 10 to 15, and the frame count in bits 0 to 9.
     */
    private int[][] animInfo;
    private long updateTime;
    /**
     * Per set, one int per frame. The header index is in bits 22 to 31, a signed x offset in bits
     * 12 to 21 and a signed y offset in bits 2 to 11. Nonzero low two bits make updateAnim slide
     * toward the next frame.
     */
    private int[][] frameData;
    private byte pointerType;
    /**
     * Per set, one int per frame header. The first part index is in the high 16 bits, the piece
     * count in bits 8 to 15 and the part count in the low 8 bits.
     */
    private int[][] frameHeaders;
    private long lastFrameTime;
    /**
     * Per set, one int per sprite part. The sprite index is in bits 22 to 31, signed x and y
     * shifts in bits 12 to 21 and 2 to 11, and the transform passed to draw in the low two bits.
     */
    private int[][] frameParts;
    private byte[] stringData;
    private int[][] partPositions;
    public SpriteFrame[] barSprites;
    public SpriteFrame[] dialogSprites;
    private SpriteFrame[] controlSprites;
    /**
     * run() returns once this is set, checked before and after the sound task.
     */
    public volatile boolean quit;
    private SpriteFrame[] digitFont;
    private SpriteFrame[] resultSprites;
    /**
     * Set by run() just before onEvent(0).
     */
    protected volatile boolean started;
    private SpriteFrame[] resultFontSmall;
    int barHeight;
    public boolean resetTiming;
    private SpriteFrame[] resultFontLarge;
    int barRightWidth;
    boolean stopPending;
    private SpriteFrame[] gameOverFont;
    private SpriteFrame[] splitSprites;
    private boolean pointerQueueEnabled;
    private SpriteFrame[] counterSprites;
    private boolean pointerDown;
    private SpriteFrame[] arrowSprites;
    private SpriteFrame[] logoSprites;
    private SpriteFrame[] goalSprites;
    private SpriteFrame[] currentFont;
    public int animDeltaX;
    public int animDeltaY;
    private int logoWidth;
    /**
     * The loading screens are drawn this many pixels above their centered position.
     */
    private int logoOffset = 20;
    /**
     * String ids of the labels shown on the left and right soft keys, -1 for none. setSoftKeys
     * compares against them and skips unchanged labels.
     */
    private int leftLabelId = -1;
    private int rightLabelId = -1;
    /**
     * Set by a select press in the pause menu so the press does not also count as a hold when play
     * resumes. A key-21 release or a held key 27 during play clears it.
     */
    private boolean ignoreHold = false;
    int spareCounter = 0;
    private int fadeAlpha = 0;
    private int fadeDuration = 0;
    public boolean anyKeyMode = false;
    /**
     * Overlay flags. paused shows the pause menu, and the other two show the help and confirm
     * dialogs. Their drawing and input also depend on MenuScreen.dialogState: 0 opening, 1 open, 2
     * closing, -1 none.
     */
    private boolean paused = false;
    private boolean showingHelp = false;
    private boolean showingConfirm = false;
    private String[] softKeyLabels = new String[2];
    /**
     * Whether bar sprites are drawn behind the soft-key labels.
     */
    private boolean softKeyBars = false;
    /**
     * Per screen quadrant, milliseconds that stray blobs have stayed there. Past 20000, strays in
     * that quadrant are removed.
     */
    private int[] offscreenTimers = new int[4];
    /**
     * Per quadrant (0 bottom, 1 left, 2 right, 3 top), the arrow position relative to the screen
     * center. paintLevel rebuilds it every frame.
     */
    private int[][] offscreenOffsets;
    /**
     * Last drawn arrow position per quadrant. It is kept so the removal animation can finish after
     * the quadrant empties.
     */
    private int[][] offscreenPositions;
    /**
     * Per quadrant, the total linkCount of the strays counted in the last paint.
     */
    private int[] offscreenCounts;
    /**
     * Per quadrant, the animation slot drawn over the arrow: 44 normally, or 45 to 48 while the
     * removal animation for quadrant 0 to 3 runs.
     */
    private int[] offscreenAnims;
    /**
     * Index of the furthest unlocked level. The results scene writes progress only when the
     * cleared level's next index is above it.
     */
    public int unlockedLevel;
    boolean resetUnlock;
    /**
     * Jump strength charged while holding: delta << 4 per frame, capped at 8704. A jump spends it
     * and resets it to 0.
     */
    private int jumpPower;
    private boolean loadingTick;
    private int loadBarHeight;
    public boolean soundEnabled;
    /**
     * All blob vehicles. Element 0 is the main blob: the camera follows it, and the level fails
     * when its radius drops below 40960.
     */
    private Vector blobs;
    /**
     * Camera center in world units: the main blob position rounded from 12 fractional bits, (posX
     * + 2048) >> 12. For example, posX 6144 gives 2.
     */
    int cameraX;
    private int cameraY;
    private int fruitCollected;
    private int medalsCollected;
    private int rescued;
    private long levelStartTime;
    /**
     * Active scene; nextScene is the scene to switch to at the next update, -1 for none. Scenes: 1
     * menu, 2 play, 3 and 4 TitleScene, 5 boot loading, 6 level loading, 7 and 8 one-frame hops to
     * 3 and 4, 9 results, 10 after endLevel(false), 11 storage error.
     */
    private int scene;
    private int nextScene;
    /**
     * Index into levelCodes of the level being played or last chosen.
     */
    private int selectedLevel;
    /**
     * levelCleared, gameOver and firstMenu decide which screen the menu opens on its next entry.
     */
    private boolean levelCleared;
    private boolean gameOver;
    private boolean firstMenu;
    private final Object lock;
    /**
     * Resource id of the loaded string table, -1 when none. Boot and level loading also pick their
     * logo frames from it.
     */
    private int stringResource;
    /**
     * Velocity given to grounded blobs on each gather kick, in the same fixed-point units as
     * Vehicle velocities.
     */
    private int gatherSpeedX;
    private int gatherSpeedY;
    /**
     * Font used when currentFont is null.
     */
    private Font systemFont;
    /**
     * Key snapshot read by checkKey, 128 entries indexed by keyIndex. The low 6 bits count presses
     * in the frame, 0x40 means held and 0x80 means released. Callbacks write nextKeyStates, and
     * updateKeys swaps the two arrays.
     */
    private byte[] keyStates;
    private byte[] nextKeyStates;
    /**
     * Last pointer x over a horizontal scroll area, -1 while no such drag is in progress; dragY
     * does the same for the vertical areas.
     */
    private int dragX;
    private int dragY;
    /**
     * Milliseconds the current frame advances the game by. In steady play it lies between
     * targetFrameTime and maxFrameTime.
     */
    private int frameTime;
    /**
     * Minimum frame length in milliseconds; run() sleeps to stretch shorter frames up to it. It
     * becomes 35 when the game starts.
     */
    private int targetFrameTime;
    /**
     * Cap on one frame's delta: 100 normally, raised to 1000 by startTransition until the fade
     * ends.
     */
    private int maxFrameTime;
    /**
     * State request read by run(): -1 none, 1 pause, 2 resume once 750 ms have passed since
     * pauseTime.
     */
    protected volatile int pendingState;
    /**
     * 2 while running, 1 after onEvent(1) paused the loop. Updating and drawing happen only when
     * it is not 1.
     */
    private int runState;
    /**
     * Touch state per key index. touchHeld lasts across pointer events; touchPressed and
     * touchReleased hold only the edges of the current event.
     */
    private boolean[] touchHeld;
    private boolean[] touchPressed;
    private boolean[] touchReleased;
    public volatile boolean fullRepaint;
    /**
     * Size and offset of the game area inside the canvas, taken from the screen size at
     * construction. run() letterboxes and translates when the screen size differs from them.
     */
    private int layoutWidth;
    private int layoutHeight;
    private int layoutOffsetX;
    private int layoutOffsetY;
    /**
     * Image shown on white instead of the game whenever useDualImage is set. No game update runs
     * during that time.
     */
    private Image dualImage;
    private boolean useDualImage;

    /**
     * Sets the default state, registers the canvas with Marker and Renderer, binds the soft keys
     * and decides whether the dual image is shown. The remaining setup waits for onEvent(0), which
     * run() calls.
     */
    public GameCanvas2(MIDlet dlet) {
        offscreenOffsets = new int[4][2];
        offscreenPositions = new int[4][2];
        offscreenCounts = new int[4];
        offscreenAnims = new int[4];
        unlockedLevel = 0;
        resetUnlock = false;
        jumpPower = 0;
        loadingTick = false;
        loadBarHeight = 10;
        soundEnabled = false;
        blobs = new Vector<>();
        cameraX = -1212;
        cameraY = -840;
        fruitCollected = 0;
        medalsCollected = 0;
        rescued = 0;
        levelStartTime = 0L;
        scene = -1;
        nextScene = -1;
        selectedLevel = 0;
        levelCleared = false;
        gameOver = false;
        firstMenu = true;
        lock = new Object();
        stringResource = -1;
        instance = this;
        midlet = (LocoRocoMIDlet) dlet;
        Marker.setCanvas(this);
        Renderer.setCanvas(this);
        // Key indices 27 and 29 take the MIDlet's left and right soft-key codes. setSoftKeys adds
        // touch areas on the same indices, so touch and hardware soft keys read alike.
        GameCanvasView.keyMap[27] = LocoRocoMIDlet.leftKeyCode;
        GameCanvasView.keyMap[29] = LocoRocoMIDlet.rightKeyCode;
        // With reversed soft keys the two codes trade places.
        if (LocoRocoMIDlet.softkeyReversed) {
            byte key = GameCanvasView.keyMap[27];
            GameCanvasView.keyMap[27] = GameCanvasView.keyMap[29];
            GameCanvasView.keyMap[29] = key;
        }
        // Gather kick speeds: 850 across and 2850 vertically, applied with signs set toward the
        // main blob.
        gatherSpeedX = 850;
        gatherSpeedY = 2850;
        systemFont = Font.getFont(0, 0, 0);
        // 128 slots, because keyIndex maps key values -64 to 63 onto 1 to 127; slot 0 is never a
        // key.
        keyStates = new byte[128];
        nextKeyStates = new byte[128];
        dragX = -1;
        dragY = -1;
        frameTime = 10;
        targetFrameTime = 10;
        maxFrameTime = 100;
        pendingState = -1;
        // Starts in the running state; onEvent(1) later switches to 1.
        runState = 2;
        System.currentTimeMillis();
        touchHeld = new boolean[128];
        touchPressed = new boolean[128];
        touchReleased = new boolean[128];
        fullRepaint = true;
        int width = GameCanvasView.screenWidth;
        int height = GameCanvasView.screenHeight;
        layoutWidth = width;
        layoutHeight = height;
        layoutOffsetX = 0;
        layoutOffsetY = 0;
        // Adding 1 to a negative offset before >> 1 makes the halving round toward zero, so -5
        // becomes -2 rather than -3. With the layout equal to the screen, both offsets stay 0.
        if (layoutOffsetX < 0) {
            layoutOffsetX++;
        }
        if (layoutOffsetY < 0) {
            layoutOffsetY++;
        }
        layoutOffsetX >>= 1;
        layoutOffsetY >>= 1;
        // Any canvas width other than 360 turns the dual image on. A failed image load leaves
        // dualImage null while the flag is still set.
        if (getWidth() != 360) {
            try {
                dualImage = Image.createImage("/dual.png");
            } catch (Exception e) {}
            useDualImage = true;
        }
    }

    /**
     * Returns the next signed byte of dataBuf and advances dataPos by 1.
     */
    public static byte readByte() {
        return dataBuf[dataPos++];
    }

    /** Points the level stream at a copy of resource id, from its first byte. */
    public static void openResource(int id) {
        dataBuf = ResourceBank.getBytes(id);
        dataPos = 0;
    }

    /** Drops the level stream once loading is over. */
    public static void closeResource() {
        dataBuf = null;
        dataPos = 0;
    }

    /**
     * Width of a run of chars in pixels. With a bitmap font it adds each glyph's advance extraX,
     * or currentFont[2].extraY for characters missing from the font; otherwise it uses the system
     * font. For example, advances 6 and 7 plus one missing char with fallback 5 give 18.
     */
    private int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        if (currentFont != null) {
            int end = length + offset;
            width = 0;
            for (; offset < end; offset++) {
                SpriteFrame glyph = findGlyph(chars[offset]);
                width += glyph == null ? currentFont[2].extraY : glyph.extraX;
            }
        } else if (length != 0) {
            width = systemFont.charsWidth(chars, offset, length);
        }
        return width;
    }

    /**
     * Reads one count per element and stores it with the running start: values[i] = start << 16 |
     * count. Counts 3, 5 and 0 give 0x00000003, 0x00030005 and 0x00080000, and the method returns
     * 8, the size of the table these entries index.
     */
    private int readOffsets(int[] values) throws IOException {
        int total = 0;
        for (int i = 0; i < values.length; i++) {
            int count = readUnsigned();
            values[i] = total << 16 | count;
            total += count;
        }
        return total;
    }

    // Binary search of the current font's glyphs by character code.
    private SpriteFrame findGlyph(char ch) {
        // Needs glyphs sorted by ascending code in anchorX, which setFont prepares, and returns
        // null when the code is absent. For example, with codes 32, 33, 34 and ch 34: mid 1 holds
        // 33, low moves to 2, and mid 2 matches.
        int low = 0;
        int high = currentFont.length - 1;
        SpriteFrame glyph;
        while (low <= high) {
            int mid = low + high >> 1;
            char code = (char) currentFont[mid].anchorX;
            if (code < ch) {
                low = mid + 1;
                continue;
            }
            if (code <= ch) {
                glyph = currentFont[mid];
                return glyph;
            }
            high = mid - 1;
        }
        glyph = null;
        return glyph;
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths, padding seconds and hundredths to two
     * digits. 83456 becomes 1:23:45 and 5070 becomes 0:05:07; minutes are neither padded nor
     * capped.
     */
    public static String formatTime(int millis) {
        int hundredths = millis % 1000 / 10;
        int seconds = millis / 1000 % 60;
        int minutes = millis / 1000 / 60;
        String hundredthsText = String.valueOf(hundredths);
        String paddedHundredths = hundredths < 10 ? new StringBuffer("0").append(hundredthsText).toString() : hundredthsText;
        String secondsText = new StringBuffer().append(String.valueOf(seconds)).append(":").append(paddedHundredths).toString();
        String paddedSeconds = seconds < 10 ? new StringBuffer("0").append(secondsText).toString() : secondsText;
        return new StringBuffer().append(String.valueOf(minutes)).append(":").append(paddedSeconds).toString();
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static GameCanvas2 getInstance() {
        return instance;
    }

    /**
     * Big-endian signed 16-bit read from dataBuf: bytes 0x01 0x2C give 300, and 0xFF 0xFE give -2.
     */
    public static short readShort() {
        return (short) (dataBuf[dataPos++] << 8 | dataBuf[dataPos++] & 0xff);
    }

    // Pointer events go into a ring buffer of 20 entries (1 = press, 2 = drag, 3 = release).
    private void queuePointer(int x, int y, byte type) {
        boolean down = true;
        int inside;
        // Tests the point against the rectangle set by setPointerArea; run() first sets it to the
        // full screen.
        if (x >= pointerAreaX && y >= pointerAreaY && x < pointerAreaX + pointerAreaWidth && y < pointerAreaY + pointerAreaHeight) {
            inside = 1;
        } else {
            inside = 0;
        }
        // Leaving the area while the pointer is down clamps the point onto the area's edge and
        // turns the event into a release there. For example, with the area spanning x 0 to 239, a
        // drag to x 300 while down becomes a release at x 239.
        if (inside == 0 && pointerDown) {
            if (x < pointerAreaX) {
                x = pointerAreaX;
            } else if (x >= pointerAreaX + pointerAreaWidth) {
                x = pointerAreaX + pointerAreaWidth - 1;
            }
            if (y < pointerAreaY) {
                y = pointerAreaY;
            } else if (y >= pointerAreaY + pointerAreaHeight) {
                y = pointerAreaY + pointerAreaHeight - 1;
            }
            inside = 1;
            type = 3;
        }
        if (inside != 0) {
            // With no press in progress, a lone release is dropped and a drag starts a new press.
            if (!pointerDown) {
                if (type == 3) {
                    return;
                }
                if (type == 2) {
                    type = 1;
                }
            }
            // A second press while still down first queues a release at the last point, so every
            // queued press is followed by a release.
            if (type == 1 && pointerDown) {
                queuePointer(lastPointerX, lastPointerY, (byte) 3);
            }
            if (pointerQueueEnabled) {
                // queueTail moves first, so it always names the newest entry. After
                // resetPointerQueue it is 19, so the first entry lands in slot 0.
                queueTail = (queueTail + 1) % 20;
                // A full ring would overwrite the head, so one or two old entries are dropped
                // first.
                if (queueSize > 0 && queueTail == queueHead) {
                    int index = queueHead;
                    // A release at the head is looked past; the entry after it decides what is
                    // dropped.
                    byte oldType = pointerTypes[index];
                    if (oldType == 3) {
                        index = (index + 1) % 20;
                        oldType = pointerTypes[index];
                    }
                    // Drops two entries from the head when a press is followed by a release.
                    // Otherwise it drops one, first copying the head entry over the examined one
                    // when the head was a release, so that release survives in the next slot.
                    int dropped;
                    if (oldType == 1) {
                        int next = (index + 1) % 20;
                        if (pointerTypes[next] == 3) {
                            dropped = 2;
                        } else {
                            copyQueuedPointer(queueHead, index);
                            dropped = 1;
                        }
                    } else {
                        if (oldType == 3) {
                            copyQueuedPointer(queueHead, index);
                        }
                        dropped = 1;
                    }
                    queueHead = (queueHead + dropped) % 20;
                    queueSize -= dropped;
                }
                queueSize++;
                // Entry n's x and y live at pointerQueue[2n] and [2n + 1].
                int slot = queueTail << 1;
                pointerQueue[slot] = (short) x;
                pointerQueue[slot + 1] = (short) y;
                pointerTypes[queueTail] = type;
            }
            // A press or drag leaves the pointer down; a release lifts it.
            pointerDown = type != 1 && type != 2 ? false : down;
            lastPointerX = x;
            lastPointerY = y;
        }
    }

    /**
     * Sets a key's current snapshot straight from a bit set. The value is 1 when bits & heldMask
     * is nonzero, which also sets anyKeyPressed, with 0x80 added when bits & releasedMask is
     * nonzero. The fourth argument is not read.
     */
    private void setKeyState(int key, int bits, int heldMask, int unused, int releasedMask) {
        int state = 1;
        if ((bits & heldMask) != 0) {
            anyKeyPressed = true;
        } else {
            state = 0;
        }
        int value = (bits & releasedMask) != 0 ? state | 0xffffff80 : state;
        keyStates[key] = (byte) value;
    }

    /**
     * Turns one pointer event into key edges. Touch areas under the point press their keys, and
     * the drag-scroll areas 30 to 33 give repeated taps by distance moved. Keys whose areas are no
     * longer touched are released. The results go through setKey into nextKeyStates, like hardware
     * keys.
     */
    private void updateTouch(int x, int y, boolean down) {
        // The pressed and released flags describe only this event; index 0 is never a key.
        for (int i = 1; i < 128; i++) {
            touchPressed[i] = false;
            touchReleased[i] = false;
        }
        if (down) {
            if (touchAreas != null) {
                // Walks the area table five ints at a time, so overlapping areas all fire.
                for (int i = 0; i < touchAreaCount; i += 5) {
                    if (x >= touchAreas[i + 1] && y >= touchAreas[i + 2] && x < touchAreas[i + 1] + touchAreas[i + 3]
                            && y < touchAreas[i + 2] + touchAreas[i + 4]) {
                        int key = touchAreas[i];
                        // Keys 30 and 31 scroll vertically and 32 and 33 horizontally; they give
                        // taps rather than a held key.
                        if (key == 30 || key == 31 || key == 32 || key == 33) {
                            int areaKey = touchAreas[i];
                            int steps = 0;
                            if (areaKey != 30 && areaKey != 31) {
                                // Horizontal scrolling needs an earlier drag x; the first touch
                                // only records it.
                                if (dragX >= 0) {
                                    int distance;
                                    // Key 32 counts leftward movement and key 33 rightward; a
                                    // stored remainder from the opposite direction is discarded.
                                    if (areaKey == 32) {
                                        distance = dragX - x;
                                        if (dragRemainderX > 0 && distance > 0 || dragRemainderX < 0 && distance < 0) {
                                            dragRemainderX = 0;
                                        }
                                    } else {
                                        distance = x - dragX;
                                        if (dragRemainderX < 0 && distance > 0 || dragRemainderX > 0 && distance < 0) {
                                            dragRemainderX = 0;
                                        }
                                    }
                                    // Turns pixels moved into taps, one per eighth of the area's
                                    // width, and carries the fraction in 1/1024 units. Width 80,
                                    // moved 25: 25 << 3 = 200 gives 2 taps and remainder (40 <<
                                    // 10) / 80 = 512. A further 5 the same way: carry 512 * 80 / 8
                                    // = 5120, so (1 + 5 + 5) << 3 = 88 gives 1 tap and remainder
                                    // 102.
                                    if (distance > 0) {
                                        int size = touchAreas[i + 3];
                                        int carry = Math.abs(dragRemainderX) * size / 8;
                                        // The shift applies to the whole sum, because + binds
                                        // tighter than <<. The 0-or-1 term rounds the carried
                                        // pixels up from half a pixel.
                                        int scaled = (carry < 512 ? 0 : 1) + carry / 1024 + distance << 3;
                                        steps = scaled / size;
                                        int remainder = (scaled % size << 10) / size;
                                        if (areaKey == 32) {
                                            dragRemainderX = (short) -remainder;
                                        } else {
                                            dragRemainderX = (short) remainder;
                                        }
                                    }
                                }
                            } else if (dragY >= 0) {
                                // Vertical counterpart using dragY and the area height: key 30
                                // counts upward movement and key 31 downward.
                                int distance;
                                if (areaKey == 30) {
                                    distance = dragY - y;
                                    if (dragRemainderY > 0 && distance > 0 || dragRemainderY < 0 && distance < 0) {
                                        dragRemainderY = 0;
                                    }
                                } else {
                                    distance = y - dragY;
                                    if (dragRemainderY < 0 && distance > 0 || dragRemainderY > 0 && distance < 0) {
                                        dragRemainderY = 0;
                                    }
                                }
                                if (distance > 0) {
                                    int size = touchAreas[i + 4];
                                    int carry = Math.abs(dragRemainderY) * size / 8;
                                    int scaled = (carry < 512 ? 0 : 1) + carry / 1024 + distance << 3;
                                    steps = scaled / size;
                                    int remainder = (scaled % size << 10) / size;
                                    if (areaKey == 30) {
                                        dragRemainderY = (short) -remainder;
                                    } else {
                                        dragRemainderY = (short) remainder;
                                    }
                                }
                            }
                            // Each tap is a press and a release within the same event; the press
                            // count in the low 6 bits rises with every tap.
                            for (int step = 0; step < steps; step++) {
                                setKey(areaKey, true);
                                setKey(areaKey, false);
                            }
                        }
                        // The area's key counts as touched for this event.
                        touchPressed[key] = true;
                    }
                }
                // Scroll keys only refresh the stored drag position. Clearing their touched flags
                // keeps them out of the held and released logic below.
                if (!touchPressed[30] && !touchPressed[31]) {
                    dragY = -1;
                    dragRemainderY = 0;
                } else {
                    dragY = y;
                    touchPressed[30] = false;
                    touchPressed[31] = false;
                }
                if (!touchPressed[32] && !touchPressed[33]) {
                    dragX = -1;
                    dragRemainderX = 0;
                } else {
                    dragX = x;
                    touchPressed[32] = false;
                    touchPressed[33] = false;
                }
                // Edges against the previous event: a key is released if it was held and is not
                // touched now, and pressed if it is touched now and was not held. Sliding from
                // area 20 into area 22 releases 20 and presses 22 in one event.
                for (int i = 1; i < 128; i++) {
                    touchReleased[i] = touchHeld[i] && !touchPressed[i];
                    touchPressed[i] = !touchHeld[i] & touchPressed[i];
                    touchHeld[i] |= touchPressed[i];
                }
            }
        } else {
            // Lifting the pointer releases every held key and ends any drag scroll.
            for (int i = 1; i < 128; i++) {
                touchReleased[i] = touchHeld[i];
            }
            dragY = -1;
            dragX = -1;
        }
        // Released keys leave the held set.
        for (int i = 1; i < 128; i++) {
            touchHeld[i] = !touchReleased[i] & touchHeld[i];
        }
        // Forwards the edges to nextKeyStates, which updateKeys publishes at the next frame.
        for (int i = 1; i < 128; i++) {
            if (touchPressed[i]) {
                setKey(i, true);
            } else if (touchReleased[i]) {
                setKey(i, false);
            }
        }
    }

    /**
     * Records a key edge for the next snapshot. A press adds one to the count in the low 6 bits,
     * stopping at 63, and sets the held bit 0x40. A release of a held key keeps the count and
     * replaces the held bit with 0x80. A press and release within one frame leave 0x81, which
     * updateKeys turns into 0xC1: pressed and released in the same frame.
     */
    private void setKey(int key, boolean pressed) {
        if (pressed) {
            keysChanged = true;
        }
        int count = nextKeyStates[key] & 0x3f;
        if (pressed) {
            if (count < 63) {
                count++;
            }
            nextKeyStates[key] = (byte) (count | 0x40);
        } else if ((nextKeyStates[key] & 0x40) != 0) {
            nextKeyStates[key] = (byte) (count | 0xffffff80);
        }
    }

    /**
     * Draws one play frame from back to front: background or split backdrop, level layers, terrain
     * through the Projector, blobs with their offscreen-arrow bookkeeping, the link counter, hint,
     * fireworks, overlays and the touch control bar. Nothing is drawn until a blob exists.
     */
    private void paintLevel(Graphics graphics) {
        if (blobs.size() != 0) {
            // Refreshes the level's visible set for the current camera before any layer is drawn.
            level.queryVisible(this.cameraX, this.cameraY);
            // While splitting, a black screen with the three split animations replaces the
            // background and halo markers.
            if (!splitting) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                level.drawHaloMarkers(graphics, this.cameraX, this.cameraY, rotation, frameCounter);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                drawAnim(graphics, splitSprites, 12, 30, 0, 0);
                drawAnim(graphics, splitSprites, 13, 120, 0, 0);
                drawAnim(graphics, splitSprites, 14, 200, 0, 0);
            }
            level.drawFarLayer(graphics, this.cameraX, this.cameraY, rotation, frameCounter);
            int camX = this.cameraX;
            int camY = this.cameraY;
            int angle = rotation;
            // The goal point is projected like the level. Its offset from the camera is rotated by
            // the view angle, and each product is rounded by adding 2048 before >> 12, then
            // centered on the canvas.
            if (goalReached) {
                int goalX = level.getGoalX();
                int goalY = level.getGoalY();
                int dx = goalX - camX;
                int dy = goalY - camY;
                int sin = Trig.sin(angle);
                int cos = Trig.cos(angle);
                int screenX = (dx * cos - dy * sin + 2048 >> 12) + (GameCanvasView.canvasWidth >> 1);
                int screenY = (GameCanvasView.canvasHeight >> 1) + (dx * sin + dy * cos + 2048 >> 12);
                // The flag is hidden in goal state 1, then slides up over 2275 ms from drop pixels
                // below to its final place. Drop 60 at goalTime 1000 gives 60 - 1000 * 60 / 2275 =
                // 34 pixels below.
                if (goalState != 1) {
                    short firstHeight = goalSprites[0].height;
                    int drop = goalSprites[5].height + firstHeight;
                    int flagY = screenY + (goalTime < 2275 ? drop - goalTime * drop / 2275 : 0);
                    drawAnim(graphics, goalSprites, 35, screenX, flagY, 0);
                }
            }
            level.drawMidLayer(graphics, this.cameraX, this.cameraY, rotation, frameCounter);
            level.drawShields(graphics, this.cameraX, this.cameraY, rotation);
            // Terrain and shapes go through the shared Projector, whose graphics reference is
            // cleared afterwards.
            Projector polygons = this.projector;
            polygons.setGraphics(graphics);
            polygons.setOffset(this.cameraX, this.cameraY);
            polygons.setAngle(rotation);
            polygons.setColor(0);
            level.renderTerrain(polygons, frameCounter, this.cameraX, this.cameraY, rotation);
            level.renderShapes(polygons, this.cameraX, this.cameraY, rotation);
            level.renderBlockingTerrain(polygons, frameCounter, this.cameraX, this.cameraY, rotation);
            polygons.clearGraphics();
            level.drawFrontLayer(graphics, this.cameraX, this.cameraY, rotation, frameCounter);
            level.drawObjects(graphics, this.cameraX, this.cameraY, rotation);
            // Stray arrows are measured from the main blob, which sits at the screen center.
            int mainX = ((Vehicle) blobs.elementAt(0)).posX;
            int mainY = ((Vehicle) blobs.elementAt(0)).posY;
            // Per-quadrant counts and arrow offsets are rebuilt from zero every frame.
            for (int i = 0; i < this.offscreenCounts.length; i++) {
                this.offscreenCounts[i] = 0;
                offscreenOffsets[i][0] = 0;
                offscreenOffsets[i][1] = 0;
            }
            for (int i = 0; i < blobs.size(); i++) {
                Vehicle blob = (Vehicle) blobs.elementAt(i);
                blob.setOffset(this.cameraX << 12, this.cameraY << 12);
                Vehicle.setAngle(rotation);
                blob.draw(graphics);
                // Only blobs in state 8 or 1 get an offscreen arrow. Their position is rotated by
                // the view angle into screen space, relative to the main blob.
                if (blob.getState() == 8 || blob.getState() == 1) {
                    graphics.setColor(16711680);
                    int dx = (blob.posX >> 12) - (mainX >> 12);
                    int dy = (blob.posY >> 12) - (mainY >> 12);
                    int sin = Trig.sin(rotation);
                    int cos = Trig.cos(rotation);
                    int screenX = (dx * cos - dy * sin >> 12) + GameCanvasView.canvasWidth / 2;
                    int screenY = (dx * sin + dy * cos >> 12) + GameCanvasView.canvasHeight / 2;
                    int relX = screenX - GameCanvasView.screenWidth / 2;
                    int relY = screenY - GameCanvasView.screenHeight / 2;
                    // Slope of the screen diagonal inset by one arrow sprite, scaled by 4096. The
                    // two diagonals through the center split the screen into bottom, left, right
                    // and top regions.
                    int slope = (GameCanvasView.screenHeight - arrowSprites[0].height << 12)
                            / (GameCanvasView.screenWidth - arrowSprites[0].width);
                    int diagonalA = ((screenX - GameCanvasView.screenWidth / 2) * slope + 2048 >> 12) + GameCanvasView.screenHeight / 2;
                    int diagonalB = -(slope * (screenX - GameCanvasView.screenWidth / 2) + 2048 >> 12) + GameCanvasView.screenHeight / 2;
                    // A blob exactly on a center line is skipped, which also keeps the ratios from
                    // dividing by zero.
                    if (relX != 0 && relY != 0) {
                        int ratioXY = (relX << 12) / relY;
                        int ratioYX = (relY << 12) / relX;
                        // Below both diagonals: bottom quadrant 0. The arrow sits on the bottom
                        // edge, shifted across by relX / relY of the edge distance. relX 50, relY
                        // 200 and edge 150 give ratioXY (50 << 12) / 200 = 1024 and x offset (1024
                        // * 150 + 2048) >> 12 = 38.
                        if (screenY >= diagonalA && screenY >= diagonalB) {
                            // A blob moving to a new quadrant brings the old quadrant's off-screen
                            // time with it, so the 20-second removal clock does not restart.
                            if (blob.quadrant != 0) {
                                offscreenTimers[0] = offscreenTimers[blob.quadrant];
                            }
                            blob.quadrant = 0;
                            int edge = GameCanvasView.screenHeight / 2 - arrowSprites[0].height / 2;
                            offscreenOffsets[0][0] = ratioXY * edge + 2048 >> 12;
                            offscreenOffsets[0][1] = edge;
                            this.offscreenCounts[0] += blob.linkCount;
                        } else if (screenY >= diagonalA && screenY <= diagonalB) {
                            // Left quadrant 1: the arrow sits on the left edge, shifted vertically
                            // by relY / relX of the edge distance.
                            if (blob.quadrant != 1) {
                                offscreenTimers[1] = offscreenTimers[blob.quadrant];
                            }
                            blob.quadrant = 1;
                            int edge = GameCanvasView.screenWidth / 2 - arrowSprites[0].width / 2;
                            offscreenOffsets[1][0] = -edge;
                            offscreenOffsets[1][1] = -(ratioYX * edge + 2048 >> 12);
                            this.offscreenCounts[1] += blob.linkCount;
                        } else if (screenY <= diagonalA && screenY >= diagonalB) {
                            // Right quadrant 2, the mirror of quadrant 1.
                            if (blob.quadrant != 2) {
                                offscreenTimers[2] = offscreenTimers[blob.quadrant];
                            }
                            blob.quadrant = 2;
                            int edge = GameCanvasView.screenWidth / 2 - arrowSprites[0].width / 2;
                            offscreenOffsets[2][0] = edge;
                            offscreenOffsets[2][1] = ratioYX * edge + 2048 >> 12;
                            this.offscreenCounts[2] += blob.linkCount;
                        } else if (screenY <= diagonalA && screenY <= diagonalB) {
                            // Top quadrant 3, the mirror of quadrant 0.
                            if (blob.quadrant != 3) {
                                offscreenTimers[3] = offscreenTimers[blob.quadrant];
                            }
                            blob.quadrant = 3;
                            int edge = GameCanvasView.screenHeight / 2 - arrowSprites[0].height / 2;
                            offscreenOffsets[3][0] = -(ratioXY * edge + 2048 >> 12);
                            offscreenOffsets[3][1] = -edge;
                            this.offscreenCounts[3] += blob.linkCount;
                        }
                    }
                }
            }
            level.drawForeground(graphics, this.cameraX, this.cameraY, rotation);
            level.drawOverlay(graphics, this.cameraX, this.cameraY, rotation);
            setFont(textFont);
            // Each quadrant with strays draws the direction arrow, its overlay animation and the
            // strays' link count beside it.
            for (int i = 0; i < offscreenOffsets.length; i++) {
                if (this.offscreenCounts[i] != 0) {
                    int x = GameCanvasView.screenWidth / 2 + offscreenOffsets[i][0];
                    int y = GameCanvasView.screenHeight / 2 + offscreenOffsets[i][1];
                    offscreenPositions[i][0] = x;
                    offscreenPositions[i][1] = y;
                    drawAnim(graphics, arrowSprites, offscreenArrow + 36, x, y, 0);
                    drawAnim(graphics, arrowSprites, offscreenAnims[i], x, y, 0);
                    drawString(graphics, new StringBuffer().append(this.offscreenCounts[i]).toString(), x + 10, y - 8, 0);
                } else if (offscreenAnims[i] >= 45 && offscreenAnims[i] <= 48) {
                    // An empty quadrant keeps drawing at its last position while its removal
                    // animation in slots 45 to 48 plays; otherwise its timer resets.
                    drawAnim(graphics, arrowSprites, offscreenArrow + 36, offscreenPositions[i][0], offscreenPositions[i][1], 0);
                    drawAnim(graphics, arrowSprites, offscreenAnims[i], offscreenPositions[i][0], offscreenPositions[i][1], 0);
                } else {
                    offscreenTimers[i] = 0;
                }
            }
            paintCounter(graphics, 0, 0);
            // Hint states 2 to 4 draw the hint panel animation from slot 6. The text appears only
            // in state 3, after the opening animation has ended.
            if (hint != null) {
                switch (hintState) {
                    case 2:
                        drawAnim(graphics, dialogSprites, 6, GameCanvasView.canvasWidth, GameCanvasView.canvasHeight, 0);
                        break;
                    case 3:
                        drawAnim(graphics, dialogSprites, 6, GameCanvasView.canvasWidth, GameCanvasView.canvasHeight, 0);
                        hintBox.drawWithArrows(graphics, barSprites[3], barSprites[4]);
                        break;
                    case 4:
                        drawAnim(graphics, dialogSprites, 6, GameCanvasView.canvasWidth, GameCanvasView.canvasHeight, 0);
                        break;
                    default:
                        break;
                }
            }
            if (goalReached && goalState == 3) {
                for (int i = 0; i < 5; i++) {
                    fireworks[i].draw(graphics);
                }
            }
            // The pause overlay shows the paused play time. Dialog state 2 means the closing
            // animation in slot 92 is still running; otherwise the menu list is drawn.
            if (paused) {
                setFont(digitFont);
                drawString(graphics, new StringBuffer().append(readString(79)).append(timeText).toString(),
                        GameCanvasView.screenWidth - 10, 10, 24);
                if (MenuScreen.dialogState == 2) {
                    drawAnim(graphics, dialogSprites, 92, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                } else {
                    menu.drawList(graphics);
                }
            }
            // Help and confirm dialogs: state 0 draws the opening animation in slot 90, and state
            // 1 draws the open panel in slot 91 with its scrolling text.
            if (showingHelp || showingConfirm) {
                setFont(digitFont);
                drawString(graphics, new StringBuffer().append(readString(79)).append(timeText).toString(),
                        GameCanvasView.screenWidth - 10, 10, 24);
                if (MenuScreen.dialogState == 0) {
                    drawAnim(graphics, dialogSprites, 90, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                } else if (MenuScreen.dialogState == 1) {
                    drawAnim(graphics, dialogSprites, 91, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                    dialogBox.drawWithArrows(graphics, barSprites[3], barSprites[4]);
                }
            }
            // The touch control bar is drawn only while no overlay is open, laid out to match the
            // areas made by setupControls.
            if (!paused && !showingHelp && !showingConfirm) {
                // Screens at least 350 pixels high put the side buttons at the screen edges;
                // shorter screens inset them by 20 pixels.
                if (GameCanvasView.screenHeight >= 350) {
                    int barY = GameCanvasView.screenHeight - controlSprites[1].height;
                    controlSprites[1].draw(graphics, 0, barY, 0);
                    controlSprites[0].draw(graphics, 0, barY - controlSprites[0].height, 0);
                    controlSprites[2].draw(graphics, 0, barY, 0);
                    controlSprites[2].draw(graphics, GameCanvasView.screenWidth, barY, 2);
                    if (altControls) {
                        short halfWidth = controlSprites[3].width;
                        controlSprites[3].draw(graphics, (GameCanvasView.screenWidth >> 1) - halfWidth, barY, 0);
                        controlSprites[3].draw(graphics, halfWidth + (GameCanvasView.screenWidth >> 1), barY, 2);
                    }
                } else {
                    int barY = GameCanvasView.screenHeight - controlSprites[1].height;
                    controlSprites[1].draw(graphics, 0, barY, 0);
                    controlSprites[0].draw(graphics, 0, barY - controlSprites[0].height, 0);
                    controlSprites[2].draw(graphics, 20, barY, 0);
                    controlSprites[2].draw(graphics, GameCanvasView.screenWidth - 20, barY, 2);
                    if (altControls) {
                        short halfWidth = controlSprites[3].width;
                        controlSprites[3].draw(graphics, (GameCanvasView.screenWidth >> 1) - halfWidth, barY, 0);
                        controlSprites[3].draw(graphics, halfWidth + (GameCanvasView.screenWidth >> 1), barY, 2);
                    }
                }
            }
            // frameCounter drives the level's animated layers and advances only on frames that
            // draw a level.
            frameCounter++;
        }
    }

    /**
     * Draws the total link count of all blobs not in the highlight color next to counter icon 0,
     * centering the digits on the icon's height. The x and y arguments are not read.
     */
    private void paintCounter(Graphics graphics, int x, int y) {
        int total = 0;
        for (int i = 0; i < blobs.size(); i++) {
            if (((Vehicle) blobs.elementAt(i)).color != Vehicle.highlightColor) {
                total += ((Vehicle) blobs.elementAt(i)).linkCount;
            }
        }
        setFont(digitFont);
        drawString(graphics, Integer.toString(total), counterSprites[0].offsetX + counterSprites[0].width + 8,
                counterSprites[0].offsetY + (counterSprites[0].height >> 1) - (digitFont[0].height >> 1), 0);
        counterSprites[0].draw(graphics, 0, 0, 0);
    }

    public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Fills a triangle with the current color at the given alpha, one scanline at a time.
    private void fillTriangleAlpha(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        int width = GameCanvasView.screenWidth;
        // lineBuf is sized once to the screen width, and each span is clamped to the clip's x
        // range.
        if (lineBuf == null) {
            lineBuf = new int[width];
        }
        // The current color with alpha in its top byte: alpha 128 over color 0 gives 0x80000000.
        int alphaBits = alpha << 24;
        int color = graphics.getColor() & 0xffffff | alphaBits;
        for (int i = 0; i < width; i++) {
            lineBuf[i] = color;
        }
        // For the fade call with vertices (0, 0), (0, 2H) and (2W, 0), these branches leave the
        // top at x3 0 and y1 0, the middle at x2 2W on row midY 0, and the bottom at bottomX 0 on
        // row y3 2H.
        int midY;
        int bottomX;
        if (y2 < 0) {
            if (y2 > 0) {
                y1 = 0;
                bottomX = 0;
                y3 = 0;
                midY = y2;
            } else {
                midY = 0;
                bottomX = x3;
                x2 = 0;
                y1 = y2;
                x3 = 0;
            }
        } else {
            bottomX = x3;
            midY = y2;
            x3 = x1;
        }
        if (midY > 0) {
            y3 = midY;
            midY = 0;
            x2 = bottomX;
            bottomX = 0;
        }
        // Edge slopes in 16.16 fixed point, as x change per row; Math.max keeps a flat edge from
        // dividing by zero. In the fade case the long edge is vertical at x 0, and the lower edge
        // moves by -2W / 2H, that is -W/H per row.
        int stepUpper = (x2 - x3 << 16) / Math.max(1, midY - y1);
        int stepLong = (bottomX - x3 << 16) / Math.max(1, y3 - y1);
        int stepLower = (bottomX - x2 << 16) / Math.max(1, y3 - midY);
        // Starting x in 16.16 with 0.5 added, so >> 16 rounds to the nearest pixel.
        int longEdge = (x3 << 16) + 32768;
        int clipX = graphics.getClipX();
        int clipRight = graphics.getClipWidth() + clipX - 1;
        int shortEdge = longEdge;
        // Upper part: each row fills between the short and long edges, clamped to the clip. In the
        // fade case midY is 0, so this loop does not run.
        while (y1 < midY) {
            int right = shortEdge >> 16;
            int other = longEdge >> 16;
            int left;
            if (right > other) {
                left = other;
            } else {
                left = right;
                right = other;
            }
            if (left < clipX) {
                left = clipX;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (left <= right) {
                drawRgbSpan(graphics, lineBuf, left, width, left, y1, right - left + 1, 1, true);
            }
            y1++;
            longEdge += stepLong;
            shortEdge += stepUpper;
        }
        int lowerEdge = (x2 << 16) + 32768;
        // Lower part, from the middle row down. In the fade case each row spans from x 0 to the
        // lower edge, which starts at 2W and reaches W at row H, so every screen row is fully
        // covered; rows below the clip are skipped by drawRgbSpan.
        while (y1 < y3) {
            int right = lowerEdge >> 16;
            int other = longEdge >> 16;
            int left;
            if (right > other) {
                left = other;
            } else {
                left = right;
                right = other;
            }
            if (left < clipX) {
                left = clipX;
            }
            if (right > clipRight) {
                right = clipRight;
            }
            if (left <= right) {
                drawRgbSpan(graphics, lineBuf, 0, width, left, y1, right - left + 1, 1, true);
            }
            y1++;
            longEdge += stepLong;
            lowerEdge += stepLower;
        }
    }

    private static void drawRgbSpan(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha) {
        // A row outside the clip rectangle's vertical range is skipped, as MIDP's drawRGB clips
        // it; the fade triangle reaches rows below the screen, and not every drawRGB clips them.
        if (y < graphics.getClipY() || y >= graphics.getClipY() + graphics.getClipHeight()) {
            return;
        }
        // MicroEmulator's drawRGB drops the alpha (it overwrites the row, so every fade was solid
        // black); an image made from the row blends as MIDP's drawRGB with processAlpha does.
        graphics.drawRegion(Image.createRGBImage(rgb, scanLength, 1, true), offset, 0, width, 1, 0, x, y, 20);
    }

    /**
     * ORs three packed fields into each value, one full pass per field: an unsigned 10-bit index
     * into bits 22 to 31, a signed 10-bit x into bits 12 to 21, then a signed 10-bit y into bits 2
     * to 11. The << 22 >>> n pair cuts a signed value to 10 bits before placing it: -1 becomes
     * 0x3FF at bits 12 to 21.
     */
    private void readPositions(int[] values) throws IOException {
        int index = 0;
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] |= readUnsigned() << 22;
        }
        for (int i = 0; i < length; i++) {
            values[i] |= readSigned() << 22 >>> 10;
        }
        for (; index < length; index++) {
            values[index] |= readSigned() << 22 >>> 20;
        }
    }

    public static boolean areHintsEnabled() {
        return hintsEnabled;
    }

    /**
     * True when any bit of mask is set in the key's snapshot. Mask 63 asks for a press this frame,
     * 64 for held and -128 for released this frame. Keys that keyIndex rejects read as 0.
     */
    private boolean checkKey(byte key, byte mask) {
        int index = keyIndex(key);
        return ((index >= 0 ? keyStates[index] : (byte) 0) & mask) != 0;
    }

    /**
     * Writes a record. When that fails, it switches straight to storage error scene 11, with
     * message string 76 in hintBox, and returns false. The dialog sprites and animation 7169 are
     * loaded here if boot loading has not done so yet.
     */
    private boolean saveRecord(int id, byte[] data) {
        boolean saved;
        if (!writeRecord(id, data)) {
            if (dialogSprites == null) {
                dialogSprites = ResourceBank.loadFrames(7171);
                loadAnim(7169);
            }
            startAnim(91, 7169, 4);
            setFont(textFont);
            // The text box fits between dialog sprites 4 and 5. Their offsets are taken from the
            // screen bottom: the box starts below sprite 4 and fills the gap down to sprite 5.
            int boxY = GameCanvasView.screenHeight + dialogSprites[4].offsetY + dialogSprites[4].height;
            short boxX = dialogSprites[4].offsetX;
            int boxHeight = dialogSprites[5].offsetY - dialogSprites[4].offsetY - dialogSprites[4].height;
            short boxWidth = dialogSprites[4].width;
            hintBox = null;
            hintBox = new ScrollableText(this, textFont, readString(76), boxX, boxY, boxWidth, boxHeight, 3);
            setSoftKeys(-1, 23);
            scene = 11;
            saved = false;
        } else {
            saved = true;
        }
        return saved;
    }

    /**
     * Stops the sound task, then hands the URL to the platform. MIDP's platformRequest returns
     * true when the MIDlet must exit before the request is served, and requestState(3) is called
     * in that case. Returns false only when the request throws.
     */
    private boolean openUrl(String url) {
        boolean ok = true;
        if (soundTask != null) {
            soundTask.stop();
        }
        try {
            if (midlet.platformRequest(url)) {
                requestState(3);
            }
        } catch (Throwable e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Reads the record store named by the decimal id and joins all its records in id order.
     * Returns null on any failure, including a missing store, since openRecordStore without create
     * throws then. writeRecord rebuilds the store on every save, so its records are numbered 1 to
     * n.
     */
    public static byte[] readRecord(int id) {
        byte[] data = null;
        int recordId = 1;
        int offset = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(String.valueOf(id), false);
            int numRecords = store.getNumRecords();
            int size = 0;
            // A first pass sizes the buffer so the second pass can copy each record at its offset.
            for (int i = 1; i <= numRecords; i++) {
                size += store.getRecordSize(i);
            }
            byte[] buffer = new byte[size];
            for (; recordId <= numRecords; recordId++) {
                offset += store.getRecord(recordId, buffer, offset);
            }
            data = buffer;
        } catch (Throwable e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {}
        }
        return data;
    }

    /**
     * Loads frame set 2056; the id argument is not read.
     */
    public static SpriteFrame[] loadMarkerSprites(int id) {
        return ResourceBank.loadFrames(2056);
    }

    /**
     * Returns values when it already holds size entries, else a zero-padded copy of that length;
     * null counts as empty. Callers must keep the array it returns.
     */
    private static short[] growShorts(short[] values, int size) {
        if (values == null) {
            values = new short[0];
        }
        if (size > values.length) {
            short[] grown = new short[size];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        return values;
    }

    /**
     * Returns a copy of the outer array with one new inner array of size chars. The new set's
     * index is the old length, the same position loadAnim gave the id in animIds.
     */
    private static char[][] appendChars(char[][] arrays, int size) {
        if (arrays == null) {
            arrays = new char[0][];
        }
        char[][] grown = new char[arrays.length + 1][];
        System.arraycopy(arrays, 0, grown, 0, arrays.length);
        grown[arrays.length] = new char[size];
        return grown;
    }

    /**
     * Int counterpart of appendChars.
     */
    private static int[][] appendInts(int[][] arrays, int size) {
        if (arrays == null) {
            arrays = new int[0][];
        }
        int[][] grown = new int[arrays.length + 1][];
        System.arraycopy(arrays, 0, grown, 0, arrays.length);
        grown[arrays.length] = new int[size];
        return grown;
    }

    /**
     * Big-endian 32-bit read from dataBuf that advances dataPos by 4. The results scene reads six
     * of these from a best-results record.
     */
    public static int readInt() {
        return dataBuf[dataPos++] << 24 | (dataBuf[dataPos++] & 0xff) << 16 | (dataBuf[dataPos++] & 0xff) << 8
                | dataBuf[dataPos++] & 0xff;
    }

    /**
     * Milliseconds slot 0 has played in its current loop: time in the current frame plus the
     * durations of all earlier frames. It reads slot 0 whatever slot is passed. Durations 100, 100
     * and 50, with current frame 2 and 30 ms in, give 230.
     */
    private int animElapsed(int slot) {
        int total = animStates[4];
        if (animFrameCount(0) > 0) {
            short set = animStates[0];
            int start = animInfo[set][animStates[1]] >>> 16;
            int frame = animStates[2];
            while (--frame >= 0) {
                total += frameDurations[set][frameBytes[set][start + frame] & 0x3f];
            }
        }
        return total;
    }

    /**
     * Applies a hardware action to every key index 1 to 63 whose keyMap entry equals it; action 0
     * maps to nothing. A press skips indices already held in nextKeyStates, so a second press
     * without a release does not count again.
     */
    private void setMappedKey(int action, boolean pressed) {
        int key = 1;
        if (action != 0) {
            if (pressed) {
                keysChanged = true;
            }
            for (; key < 64; key++) {
                if (GameCanvasView.keyMap[key] == action && (!pressed || (nextKeyStates[key] & 0x40) == 0)) {
                    setKey(key, pressed);
                }
            }
        }
    }

    /**
     * Replaces the store named by the decimal id. It deletes the store if listed, then, for
     * non-null data, recreates it and adds the data as records of at most 786432 bytes; null data
     * only deletes. Returns true unless a RecordStore call throws, and closes the store either
     * way.
     */
    private static boolean writeRecord(int id, byte[] data) {
        String name = String.valueOf(id);
        RecordStore store = null;
        boolean written = false;
        try {
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (name.equals(names[i])) {
                        RecordStore.deleteRecordStore(name);
                        break;
                    }
                }
            }
            if (data != null) {
                store = RecordStore.openRecordStore(name, true);
                // Ceiling division: 24 bytes need 1 chunk, 786433 bytes need 2.
                int chunks = (data.length + 786432 - 1) / 786432;
                int offset = 0;
                for (int chunk = 1; chunk <= chunks; chunk++) {
                    int size = data.length - offset;
                    if (size > 786432) {
                        size = 786432;
                    }
                    store.addRecord(data, offset, size);
                    offset += size;
                }
            }
            written = true;
        } catch (Throwable e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {}
        }
        return written;
    }

    /**
     * Frame count of the slot's animation, from the low 10 bits of its info; 0 makes drawAnim skip
     * the slot.
     */
    private int animFrameCount(int slot) {
        int base = slot << 3;
        short set = animStates[base];
        short index = animStates[base + 1];
        return animInfo[set][index] & 0x3ff;
    }

    private void copyQueuedPointer(int from, int to) {
        int source = from << 1;
        int target = to << 1;
        pointerQueue[target] = pointerQueue[source];
        pointerQueue[target + 1] = pointerQueue[source + 1];
        pointerTypes[to] = pointerTypes[from];
    }

    /**
     * Maps a key value to a snapshot index. 1 to 63 stay as they are, and -1 to -64 become 64 to
     * 127 through 63 - key, so -1 gives 64. 0, or anything outside -64 to 63, gives -1.
     */
    private static int keyIndex(int key) {
        if (key != 0 && key < 64 && key >= -64) {
            if (key < 0) {
                key = 63 - key;
            }
        } else {
            key = -1;
        }
        return key;
    }

    /**
     * Signed byte, with -128 as an escape for a following 16-bit short: byte 0x05 gives 5, and
     * bytes 0x80 0x01 0x00 give 256.
     */
    private int readSigned() throws IOException {
        short value = animStream.readByte();
        return value == -128 ? animStream.readShort() : value;
    }

    /**
     * Input for the pause menu, help dialog and confirm dialog over the results and level-failed
     * scenes, following the same steps as the play scene's inline overlay code.
     */
    private void updateOverlay(int elapsed) {
        if (paused) {
            // Dialog state 2 plays the closing animation in slot 92 and returns to -1 when it
            // ends.
            if (MenuScreen.dialogState == 2 && !updateAnim(92, elapsed)) {
                MenuScreen.dialogState = -1;
            }
            // Menu codes sent: 2 for keys 6 or 24, 1 for 1 or 18, 4 for the left keys, 8 for the
            // right keys, 16 for 8, 21 or 27, 32 for right soft key 29 and 64 for left soft key
            // 27. Key 27 therefore sends both 16 and 64 in one frame.
            if (checkKey((byte) 6, (byte) 63) || checkKey((byte) 24, (byte) 63)) {
                menu.pressKey(2);
            }
            if (checkKey((byte) 1, (byte) 63) || checkKey((byte) 18, (byte) 63)) {
                menu.pressKey(1);
            }
            if (checkKey((byte) 2, (byte) 63) || checkKey(leftKey, (byte) 63)) {
                menu.pressKey(4);
            }
            if (checkKey((byte) 5, (byte) 63) || checkKey(rightKey, (byte) 63)) {
                menu.pressKey(8);
            }
            if (checkKey((byte) 8, (byte) 63) || checkKey((byte) 21, (byte) 63) || checkKey((byte) 27, (byte) 63)) {
                menu.pressKey(16);
                // Keeps the select press from also starting a hold gesture once play resumes.
                ignoreHold = true;
            }
            if (checkKey((byte) 29, (byte) 63)) {
                menu.pressKey(32);
            }
            if (checkKey((byte) 27, (byte) 63)) {
                menu.pressKey(64);
            }
            if (paused) {
                // Items 4 and 7, the sound and hint toggles, get soft-key label 38 instead of 25.
                if (pauseMenu.getSelectedId() != 4 && pauseMenu.getSelectedId() != 7) {
                    setSoftKeys(25, 34);
                } else {
                    setSoftKeys(38, 34);
                }
            }
        } else if (showingHelp) {
            // Dialog state 0 plays the opening animation in slot 90 and moves to state 1 when it
            // ends; state 1 keeps the panel animation in slot 91 running.
            if (MenuScreen.dialogState == 0) {
                if (!updateAnim(90, elapsed)) {
                    MenuScreen.dialogState = 1;
                }
            } else if (MenuScreen.dialogState == 1) {
                updateAnim(91, elapsed);
            }
            // The right soft key leaves help for the pause menu and plays its closing animation.
            if (checkKey((byte) 29, (byte) 63)) {
                paused = true;
                menu.refreshOverlay();
                showingHelp = false;
                dialogBox = null;
                sound.stop();
                MenuScreen.dialogState = 2;
                startAnim(92, 7169, 5);
            } else if (checkKey((byte) 6, (byte) 63) || checkKey((byte) 24, (byte) 63)) {
                dialogBox.scroll(2);
            } else if (checkKey((byte) 1, (byte) 63) || checkKey((byte) 18, (byte) 63)) {
                dialogBox.scroll(1);
            }
        } else if (showingConfirm) {
            if (MenuScreen.dialogState == 0) {
                if (!updateAnim(90, elapsed)) {
                    MenuScreen.dialogState = 1;
                }
            } else if (MenuScreen.dialogState == 1) {
                updateAnim(91, elapsed);
            }
            // The right soft key cancels back to the pause menu. The left soft key accepts and
            // acts on the pause item that opened the dialog: item 5 goes to scene 5 and item 3 to
            // scene 6.
            if (checkKey((byte) 29, (byte) 63)) {
                paused = true;
                menu.refreshOverlay();
                MenuScreen.dialogState = 2;
                startAnim(92, 7169, 5);
                showingConfirm = false;
            } else {
                if (!checkKey((byte) 27, (byte) 63)) {
                    return;
                }
                paused = false;
                setupControls();
                showingConfirm = false;
                splitting = false;
                if (pauseMenu.getSelectedId() == 5) {
                    nextScene = 5;
                } else if (pauseMenu.getSelectedId() == 3) {
                    nextScene = 6;
                }
            }
            // Reached after either choice; with neither key pressed the method has already
            // returned and the dialog stays open.
            dialogBox = null;
        }
    }

    /**
     * Unsigned byte, with 255 as an escape for a following 16-bit unsigned char: 0x2C gives 44,
     * and 0xFF 0x01 0x2C gives 300. At end of stream read() returns -1, which is passed back
     * unchanged.
     */
    private int readUnsigned() throws IOException {
        int value = animStream.read();
        return value == 255 ? (int) animStream.readChar() : value;
    }

    /**
     * Appends a big-endian int at byteOffset in saveBuf, so 300 writes 00 00 01 2C. There is no
     * bounds check, so 4 bytes must be free.
     */
    private static void writeInt(int value) {
        saveBuf[byteOffset] = (byte) (value >> 24);
        byteOffset++;
        saveBuf[byteOffset] = (byte) (value >> 16);
        byteOffset++;
        saveBuf[byteOffset] = (byte) (value >> 8);
        byteOffset++;
        saveBuf[byteOffset] = (byte) value;
        byteOffset++;
    }

    /**
     * Grows the shared char buffer to at least size. measureChar, measureString and drawString all
     * fill it, so its contents last only until the next such call.
     */
    private void ensureCharBuf(int size) {
        if (charBuf == null || charBuf.length < size) {
            charBuf = new char[size];
        }
    }

    /**
     * Resource layout: a 16-bit count N, then N entries, each a 16-bit length followed by that
     * many bytes. stringData gets the resource size, from ResourceBank.sizes indexed by the id's low
     * 10 bits, minus the 2 * (N + 1) bytes of count and lengths. Three strings of 4, 0 and 6 bytes
     * in an 18-byte resource give offsets 0, 4, 4, 10 and 10 data bytes. Passing -1 clears the
     * table; a read failure leaves the arrays partly filled.
     */
    private void loadStrings(int resource) {
        int index = 0;
        this.stringResource = resource;
        stringData = null;
        stringOffsets = null;
        if (resource != -1) {
            try {
                DataInputStream stream = ResourceBank.openStream(resource);
                stringOffsets = new char[stream.readShort() + 1];
                stringData = new byte[ResourceBank.sizes[resource & 0x3ff] - (stringOffsets.length << 1)];
                char offset = '\0';
                for (; index < stringOffsets.length - 1; index++) {
                    stringOffsets[index] = offset;
                    short length = stream.readShort();
                    if (length > 0) {
                        stream.readFully(stringData, offset, length);
                    }
                    offset += length;
                }
                stringOffsets[index] = offset;
            } catch (Exception e) {}
        }
    }

    public static void addSecret() {
        secretCount++;
    }

    private static void stopMusic() {
        sound.stop();
    }

    /**
     * Restores the play touch layout. It clears key state, removes any areas on keys 8, 20, 22 and
     * 18, including the scroll areas a dialog placed on 18, turns the pointer queue off and adds
     * four control areas. It runs when play starts or resumes and when a hint or dialog closes.
     */
    private void setupControls() {
        clearKeys();
        removeTouchArea((byte) 8);
        removeTouchArea((byte) 20);
        removeTouchArea((byte) 22);
        removeTouchArea((byte) 18);
        resetPointerQueue();
        setPointerQueue(false);
        int barY = GameCanvasView.screenHeight - controlSprites[1].height;
        short buttonWidth = controlSprites[2].width;
        short buttonHeight = controlSprites[2].height;
        // The control areas start 10 pixels above the bar, whose top is the screen height minus
        // bar sprite 1's height.
        int areaBottom = barY - 10;
        int jumpWidth = GameCanvasView.screenWidth - (GameCanvasView.centerLeft << 1) - 2;
        int jumpHeight = controlSprites[3].height + 10;
        // Tall screens get a center strip on key 18 between the centerLeft insets and side buttons
        // 20 and 22 at the screen edges. Short screens get a center area twice sprite 3's width
        // and side buttons 20 pixels in. Both add key 8 over the play view above.
        if (GameCanvasView.screenHeight >= 350) {
            addTouchArea(GameCanvasView.centerLeft + 1, areaBottom, jumpWidth, jumpHeight, (byte) 18);
            addTouchArea(0, 0, GameCanvasView.screenWidth, areaBottom, (byte) 8);
            addTouchArea(0, areaBottom, buttonWidth, buttonHeight, (byte) 20);
            addTouchArea(GameCanvasView.screenWidth - buttonWidth, areaBottom, buttonWidth, buttonHeight, (byte) 22);
        } else {
            short centerWidth = controlSprites[3].width;
            short centerHeight = controlSprites[3].height;
            int rowY = GameCanvasView.screenHeight - controlSprites[1].height;
            addTouchArea((GameCanvasView.screenWidth >> 1) - centerWidth, rowY, centerWidth * 2, centerHeight, (byte) 18);
            addTouchArea(0, 0, GameCanvasView.screenWidth, areaBottom, (byte) 8);
            addTouchArea(20, rowY, buttonWidth, buttonHeight, (byte) 20);
            addTouchArea(GameCanvasView.screenWidth - 20 - buttonWidth, rowY, buttonWidth, buttonHeight, (byte) 22);
        }
    }

    public final int getFadeMode() {
        return fadeMode;
    }

    /**
     * Width of one char in the current font, measured through the shared char buffer.
     */
    public final int measureChar(char ch) {
        ensureCharBuf(1);
        charBuf[0] = ch;
        return charsWidth(charBuf, 0, 1);
    }

    /**
     * Width of a string in the current font, measured through the shared char buffer.
     */
    public final int measureString(String text) {
        int length = text.length();
        ensureCharBuf(length);
        for (int i = 0; i < length; i++) {
            charBuf[i] = text.charAt(i);
        }
        return charsWidth(charBuf, 0, length);
    }

    /**
     * Creates a vehicle and appends it to blobs. Level-loading step 39 adds the main blob this way
     * when blobs is empty, so it becomes element 0.
     */
    public final Vehicle addBlob(int x, int y, int radius) {
        Vehicle blob = new Vehicle(x, y, radius, this);
        blobs.addElement(blob);
        return blob;
    }

    public final Vehicle addBlobWithHeading(int x, int y, int radius, int heading, int[] history, int normalX, int normalY) {
        Vehicle blob = new Vehicle(x, y, radius, heading, history, normalX, normalY, this);
        blobs.addElement(blob);
        return blob;
    }

    /**
     * Flips the hint setting and saves it as a one-byte record 20: 1 for on, 0 for off. A failed
     * save switches to the storage error scene. saveBuf is replaced here but not written.
     */
    public final void toggleHints() {
        hintsEnabled = !hintsEnabled;
        saveBuf = new byte[1];
        byteOffset = 0;
        byte[] data = new byte[1];
        if (hintsEnabled) {
            data[0] = 1;
        } else {
            data[0] = 0;
        }
        saveRecord(20, data);
    }

    /**
     * Sets a press for a key value, through keyIndex, into the next snapshot; values keyIndex
     * rejects are ignored.
     */
    public final void pressKey(byte key) {
        int index = keyIndex(key);
        if (index > 0) {
            setKey(index, true);
        }
    }

    /**
     * Handles lifecycle events. Event 0 runs the one-time setup from run(), 1 handles losing the
     * foreground, and 5 restarts the level music. Every event is also passed to the base class.
     */
    @Override
    public final void onEvent(int event) {
        int wapType = 0;
        // Event 0 hands the shared blobs Vector to the vehicle, shield, wall and seeker classes,
        // sets the 35 ms frame target, queues boot loading as scene 5 and reads the app
        // properties.
        if (event == 0) {
            leftKey = 20;
            rightKey = 22;
            // Grown before any startAnim, so slot 92's entries at 736 to 743 exist.
            animStates = growShorts(animStates, 752);
            Vehicle.setVehicles(blobs);
            Trig.init();
            RotatingShield.setVehicles(blobs);
            Wall.setSegments(blobs);
            Seeker.setTargets(blobs);
            projector = new Projector();
            targetFrameTime = 35;
            nextScene = 5;
            String control = midlet.getAppProperty("LocoRoco-Control");
            if (control != null && control.equalsIgnoreCase("true")) {
                altControls = true;
            }
            altControls = true;
            String localeProperty = midlet.getAppProperty("Glu-Locale");
            if (localeProperty != null) {
                if (localeProperty.equalsIgnoreCase("multi")) {
                    multiLocale = true;
                } else {
                    locale = localeProperty;
                }
            }
            String cheats = midlet.getAppProperty("Glu-Cheats-Enable");
            if (cheats != null && cheats.equalsIgnoreCase("true")) {
                cheatsEnabled = true;
            }
            try {
                wapType = Integer.parseInt(midlet.getAppProperty("Glu-Wap-Type"));
            } catch (Exception e) {}
            // Demo mode needs wap type 2, the demo-enabled property set to true and a non-empty
            // demo URL. A positive game-limit property then replaces demoGameLimit, and a bad
            // number keeps the default.
            if (wapType == 2) {
                String demoEnabled = midlet.getAppProperty("Glu-Demo-Enabled");
                if (demoEnabled != null && demoEnabled.equalsIgnoreCase("true")
                        && (demoUrl = midlet.getAppProperty("Glu-Demo-URL")) != null && !demoUrl.equals("")) {
                    demoMode = true;
                    String limit = midlet.getAppProperty("Glu-Demo-Game-Limit");
                    if (limit != null && !limit.equals("")) {
                        try {
                            int value = Integer.parseInt(limit);
                            if (value > 0) {
                                demoGameLimit = value;
                            }
                        } catch (Exception e) {}
                    }
                }
            }
            (sound = new MusicPlayer(this, 5)).onInterrupt(true);
        } else if (event == 1) {
            // Losing focus turns sound off and advances the sound option so the menu shows it:
            // menu list item 7 in the menu scene, pause item 4 in later scenes.
            if (soundEnabled) {
                soundEnabled = false;
                if (scene == 1 && menu != null) {
                    menu.menuList.advance(7);
                }
                if (scene > 1 && pauseMenu != null) {
                    pauseMenu.advance(4);
                }
            }
            // Banks the unpaused play time now, before the level pauses.
            if (!paused && scene == 2 && MenuScreen.dialogState == -1) {
                playTime += System.currentTimeMillis() - levelStartTime;
                timeText = formatTime((int) playTime);
            }
            // Play, results and level-failed scenes drop into the pause menu. The next frame's
            // timing is reset, so the time away does not count as one long frame.
            if (scene == 2 || scene == 9 || scene == 10) {
                frameTime = targetFrameTime;
                resetTiming = true;
                targetFrameTime = 35;
                maxFrameTime = 100;
                paused = true;
                menu.refreshOverlay();
                showingHelp = false;
                showingConfirm = false;
                MenuScreen.dialogState = -1;
            }
            sound.stop();
        } else if (event != 2 && event == 5 && !paused && !showingHelp && !showingConfirm && (menu == null || !menu.animating)) {
            playMusic(musicTrack);
        }
        super.onEvent(event);
    }

    /**
     * Sets the two soft-key labels by string id, -1 for none, and keeps touch areas 27 (left) and
     * 29 (right) in step with them. Normally the first argument is the left label; with reversed
     * soft keys it becomes the right one. setSoftKeys(102, 39) normally shows string 102 on the
     * left and 39 on the right.
     */
    public final void setSoftKeys(int primary, int secondary) {
        if (!LocoRocoMIDlet.softkeyReversed) {
            int swap = secondary;
            secondary = primary;
            primary = swap;
        }
        if (leftLabelId != secondary || rightLabelId != primary) {
            if (leftLabelId != secondary) {
                leftLabelId = secondary;
                // The text is read only when the id changes, so a repeated id shows the text it
                // already read.
                if (secondary != -1) {
                    softKeyLabels[0] = readString(secondary);
                    addTouchArea(0, GameCanvasView.bottomEdge, GameCanvasView.centerLeft, GameCanvasView.bottomBarHeight, (byte) 27);
                } else {
                    softKeyLabels[0] = null;
                    removeTouchArea((byte) 27);
                }
            }
            if (rightLabelId != primary) {
                rightLabelId = primary;
                if (primary != -1) {
                    softKeyLabels[1] = readString(primary);
                    addTouchArea(GameCanvasView.rightEdge, GameCanvasView.bottomEdge, GameCanvasView.centerLeft,
                            GameCanvasView.bottomBarHeight, (byte) 29);
                } else {
                    softKeyLabels[1] = null;
                    removeTouchArea((byte) 29);
                }
            }
        }
    }

    // Each animation slot uses 8 shorts: set, animation, frame, loops, time, x, y, shown frame.
    public final void startAnim(int slot, int animId, int index) {
        int set;
        // Finds the set index of animId. The animation must already be loaded by loadAnim, or the
        // search runs past animIds and throws.
        for (set = 0; animId != (animIds[set] & 0x7fff); set++) {}
        int base = slot << 3;
        animStates = growShorts(animStates, base + 8);
        animStates[base] = (short) set;
        animStates[base + 1] = (short) index;
        animStates[base + 2] = 0;
        // Loop count from bits 10 to 15 of the info, sign-extended: 0x3F gives -1 and loops
        // forever, 2 plays the animation twice, and 0 makes updateAnim return false at once.
        animStates[base + 3] = (short) (animInfo[set][index] << 16 >> 26);
        animStates[base + 4] = 0;
        animStates[base + 5] = 0;
        animStates[base + 6] = 0;
        animStates[base + 7] = 0;
    }

    /**
     * Menu callbacks. Item 7 of menu 4 toggles hints, and item 4 with type bit 2 or 4 toggles
     * sound. Type 1 on menu 4 acts on pause items: 0 resume, 2 help, 3 and 5 confirm dialogs, 6
     * scene 8.
     */
    @Override
    public final void onEvent(int type, int menuId, int itemId, int value) {
        if (itemId == 7 && menuId == 4) {
            toggleHints();
        }
        if (itemId == 4 && (type & 6) != 0) {
            toggleSound();
        }
        if (type == 1 && menuId == 4) {
            // Dialog text box bounds taken from dialog sprites 4 and 5, as in saveRecord, centered
            // horizontally.
            int boxY = GameCanvasView.screenHeight + dialogSprites[4].offsetY + dialogSprites[4].height;
            int boxHeight = dialogSprites[5].offsetY - dialogSprites[4].offsetY - dialogSprites[4].height;
            short boxWidth = dialogSprites[4].width;
            int boxX = GameCanvasView.screenWidth - boxWidth >> 1;
            switch (itemId) {
                case 0:
                    // Resume: restores the controls and the soft keys for the scene (goal reached,
                    // results or level failed), restarts music when sound is on, resets the frame
                    // limits and restarts levelStartTime so paused time does not count.
                    paused = false;
                    setupControls();
                    pauseMenu.cursor = 0;
                    setSoftKeys(102, 39);
                    softKeyBars = false;
                    if (soundEnabled) {
                        playMusic(musicTrack);
                    }
                    if (goalReached) {
                        setSoftKeys(32, 39);
                        softKeyBars = true;
                    }
                    if (scene == 9) {
                        setSoftKeys(40, 39);
                        softKeyBars = true;
                    } else if (scene == 10) {
                        setSoftKeys(73, 39);
                        softKeyBars = false;
                    }
                    targetFrameTime = 35;
                    maxFrameTime = 100;
                    levelStartTime = System.currentTimeMillis();
                    break;
                case 2:
                    // Help opens dialog 90 with text 19, or text 18 with altControls. Scroll touch
                    // areas on keys 18 and 24 sit 15 pixels above and below the text box, around
                    // its center.
                    startAnim(90, 7169, 3);
                    MenuScreen.dialogState = 0;
                    showingHelp = true;
                    paused = false;
                    setSoftKeys(-1, 24);
                    softKeyBars = true;
                    setFont(textFont);
                    if (!altControls) {
                        dialogBox = new ScrollableText(this, textFont, readString(19), boxX, boxY, boxWidth, boxHeight, 3);
                        if (dialogBox != null) {
                            short arrowWidth = barSprites[4].width;
                            short arrowHeight = barSprites[3].height;
                            // The center moves left by half of any screen width beyond 360, so a
                            // 400-wide screen moves it by 20.
                            int centerX = dialogBox.x + dialogBox.width / 2 - (GameCanvasView.screenWidth - 360 >> 1);
                            removeTouchArea((byte) 18);
                            removeTouchArea((byte) 24);
                            addTouchArea(centerX - arrowWidth / 2 - 20, dialogBox.y - arrowHeight - 15, arrowWidth + 40,
                                    arrowHeight + 30, (byte) 18);
                            addTouchArea(centerX - arrowWidth / 2 - 20, dialogBox.y + dialogBox.height - 15,
                                    arrowWidth + 40, arrowHeight + 30, (byte) 24);
                        }
                        break;
                    }
                    dialogBox = new ScrollableText(this, textFont, readString(18), boxX, boxY, boxWidth, boxHeight, 3);
                    if (dialogBox != null) {
                        short arrowWidth = barSprites[4].width;
                        short arrowHeight = barSprites[3].height;
                        int centerX = dialogBox.x + dialogBox.width / 2 - (GameCanvasView.screenWidth - 360 >> 1);
                        removeTouchArea((byte) 18);
                        removeTouchArea((byte) 24);
                        addTouchArea(centerX - arrowWidth / 2 - 20, dialogBox.y - arrowHeight - 15, arrowWidth + 40,
                                arrowHeight + 30, (byte) 18);
                        addTouchArea(centerX - arrowWidth / 2 - 20, dialogBox.y + dialogBox.height - 15, arrowWidth + 40,
                                arrowHeight + 30, (byte) 24);
                    }
                    break;
                // Confirm dialogs use text 75 for item 3 and text 74 for item 5; the left soft key
                // accepts them in the update code.
                case 3:
                    startAnim(90, 7169, 3);
                    MenuScreen.dialogState = 0;
                    showingConfirm = true;
                    paused = false;
                    setupControls();
                    setSoftKeys(27, 28);
                    softKeyBars = true;
                    setFont(textFont);
                    dialogBox = new ScrollableText(this, textFont, readString(75), boxX, boxY, boxWidth, boxHeight, 3);
                    break;
                case 5:
                    startAnim(90, 7169, 3);
                    MenuScreen.dialogState = 0;
                    showingConfirm = true;
                    paused = false;
                    setupControls();
                    setSoftKeys(27, 28);
                    softKeyBars = true;
                    setFont(textFont);
                    dialogBox = new ScrollableText(this, textFont, readString(74), boxX, boxY, boxWidth, boxHeight, 3);
                    break;
                case 6:
                    nextScene = 8;
                    break;
                default:
                    break;
            }
        }
    }

    // Each touch area uses 5 ints: key index, x, y, width, height.
    public final void addTouchArea(int x, int y, int width, int height, byte key) {
        // Keys that keyIndex rejects add no area.
        int index = keyIndex(key);
        if (index >= 0) {
            if (this.touchAreas == null) {
                this.touchAreas = new int[20];
            } else if (this.touchAreas.length < touchAreaCount + 5) {
                int[] old = this.touchAreas;
                this.touchAreas = new int[touchAreaCount + 20];
                System.arraycopy(old, 0, this.touchAreas, 0, old.length);
            }
            this.touchAreas[touchAreaCount] = index;
            this.touchAreas[touchAreaCount + 1] = x;
            this.touchAreas[touchAreaCount + 2] = y;
            this.touchAreas[touchAreaCount + 3] = width;
            this.touchAreas[touchAreaCount + 4] = height;
            touchAreaCount += 5;
        }
    }

    /**
     * Turns a resting blob (state 0) with more than one link into state 3 and clears splitting;
     * single blobs are left as they are.
     */
    public final void regroup(Vehicle blob) {
        if (blob.getState() == 0 && blob.linkCount > 1) {
            blob.setState(3);
            splitting = false;
        }
    }

    public final void attachPickup(Vehicle blob, Seeker pickup) {
        blob.attach(pickup);
        level.onEvent(pickup);
    }

    /**
     * Loads the string table for a language code: en 1046, fr 1047, it 1048, de 1049, es 1050, pt
     * 1051. An empty code loads 1046 and stores en. An unknown code keeps the previous table but
     * is still stored.
     */
    public final void setLocale(String language) {
        if (language.equalsIgnoreCase("")) {
            loadStrings(1046);
            locale = "en";
        } else {
            if (language.equalsIgnoreCase("en")) {
                loadStrings(1046);
            } else if (language.equalsIgnoreCase("fr")) {
                loadStrings(1047);
            } else if (language.equalsIgnoreCase("it")) {
                loadStrings(1048);
            } else if (language.equalsIgnoreCase("de")) {
                loadStrings(1049);
            } else if (language.equalsIgnoreCase("es")) {
                loadStrings(1050);
            } else if (language.equalsIgnoreCase("pt")) {
                loadStrings(1051);
            }
            locale = language;
        }
    }

    /**
     * Draws text at x, y using MIDP anchor bits. BASELINE (64) lifts y by the font baseline and
     * BOTTOM (32) by the font height; RIGHT (8) moves x left by the full width and HCENTER (1) by
     * half. A 50-pixel string at x 100 starts at 75 with anchor 17 and at 50 with anchor 24.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int length = text.length();
        ensureCharBuf(length);
        for (int i = 0; i < length; i++) {
            this.charBuf[i] = text.charAt(i);
        }
        char[] chars = this.charBuf;
        if ((anchor & 0x40) != 0) {
            y -= currentFont != null ? (int) currentFont[1].extraY : systemFont.getBaselinePosition();
        } else if ((anchor & 0x20) != 0) {
            y -= getFontHeight();
        }
        if ((anchor & 9) != 0) {
            // width >> (anchor & 1): HCENTER halves the width and RIGHT uses all of it.
            x -= charsWidth(chars, 0, length) >> (anchor & 1);
        }
        if (currentFont != null) {
            for (int i = 0; i < length; i++) {
                SpriteFrame glyph = findGlyph(chars[i]);
                if (glyph != null) {
                    glyph.draw(graphics, x, y, 0);
                    x = glyph.extraX + x;
                } else {
                    x = currentFont[2].extraY + x;
                }
            }
        } else if (length != 0) {
            if (graphics.getFont() != systemFont) {
                graphics.setFont(systemFont);
            }
            graphics.drawChars(chars, 0, length, x, y, 20);
        }
    }

    /**
     * Draws the slot's shown frame at x, y. The frame's header lists a run of parts, each a sprite
     * drawn with its own shift and transform. The sprite offset is moved for the draw and restored
     * after it, because SpriteFrame objects are shared. An empty slot draws nothing, and the last
     * argument is not read.
     */
    public final void drawAnim(Graphics graphics, SpriteFrame[] sprites, int slot, int x, int y, int unused) {
        if (animFrameCount(slot) != 0) {
            int base = slot << 3;
            currentAnimSet = animStates[base];
            short index = animStates[base + 1];
            int start = animInfo[currentAnimSet][index] >>> 16;
            int frame = animStates[base + 7] + start;
            int header = frameData[currentAnimSet][frame] >>> 22;
            int info = frameHeaders[currentAnimSet][header];
            int part = info >>> 16;
            int[] parts = frameParts[currentAnimSet];
            int end = part + (info & 0xff);
            for (; part < end; part++) {
                int value = parts[part];
                int dx = value << 10 >> 22;
                int dy = value << 20 >> 22;
                SpriteFrame sprite = sprites[value >>> 22];
                sprite.offsetX += dx;
                sprite.offsetY += dy;
                sprite.draw(graphics, x, y, value & 3);
                sprite.offsetX -= dx;
                sprite.offsetY -= dy;
            }
        }
    }

    /**
     * Takes a hotspot only while hints are on and no hint is pending, and starts its sequence at
     * state 1. Hotspot 5 also ends the tutorial while hints are on.
     */
    public final void showHint(Hotspot message) {
        if (hintsEnabled) {
            if (this.hint == null) {
                this.hint = message;
                hintState = 1;
            }
            if (message.getHotspotId() == 5) {
                tutorialActive = false;
            }
        }
    }

    public final void setSoftKeyBars(boolean softKeyBars) {
        this.softKeyBars = softKeyBars;
    }

    // On first use, glyph offsets are unpacked into cumulative character codes.
    public final void setFont(SpriteFrame[] font) {
        int i = 0;
        this.currentFont = font;
        // font[3].extraY of 255 marks a font not yet unpacked. It is set to 0 first, so the
        // unpacking runs once per font.
        if (this.currentFont != null && font[3].extraY == 255) {
            font[3].extraY = 0;
            short code = 0;
            for (; i < font.length; i++) {
                SpriteFrame glyph = font[i];
                // Each glyph carries a 16-bit code delta, high byte in offsetX and low byte in
                // offsetY, and the deltas add up: 32, 1, 1 give codes 32, 33, 34. The glyph's
                // anchor values move into its offsets, and anchorX then holds the code that
                // findGlyph searches.
                code += (glyph.offsetX << 8) + (glyph.offsetY & 0xff);
                glyph.offsetX = glyph.anchorX;
                glyph.offsetY = glyph.anchorY;
                glyph.anchorX = code;
            }
        }
    }

    /**
     * True on a frame where the key was pressed at least once.
     */
    public final boolean isKeyPressed(byte key) {
        return checkKey(key, (byte) 63);
    }

    public final boolean isBlockingUnit(int unitIndex) {
        return level.isBlocking(unitIndex);
    }

    /**
     * Advances a slot by elapsed ms and returns true while it still runs. It walks whole frame
     * durations, wrapping to frame 0 and counting down loops, and picks which passed frame to show
     * by priority. It also slides the position when the frame asks for it, and leaves the move
     * since the last call in animDeltaX and animDeltaY.
     */
    public final boolean updateAnim(int slot, int elapsed) {
        int base = slot << 3;
        short loops = animStates[base + 3];
        if (loops != 0) {
            short set = animStates[base];
            short frame = animStates[base + 2];
            // Time already spent in the current frame, stored as an unsigned short.
            int time = elapsed + (animStates[base + 4] & 0xffff);
            int prevX = animStates[base + 5];
            short prevY = animStates[base + 6];
            int info = animInfo[set][animStates[base + 1]];
            int start = info >>> 16;
            int frameCount = info & 0x3ff;
            // When the shown frame lags behind the current one, the current frame's priority is
            // the bar the passed frames must meet.
            int priority = frame != animStates[base + 7] ? frameBytes[set][start + frame] >> 6 & 3 : 0;
            int loopsLeft = loops;
            int current = frame;
            int shown = frame;
            int baseY = prevY;
            char duration;
            // Durations 100 and 50, 40 ms into frame 0 and 130 elapsed: 170 passes frame 0 with 70
            // left, 70 passes frame 1, and the walk stops 20 ms into frame 0 of the next loop.
            while (true) {
                duration = frameDurations[set][frameBytes[set][start + current] & 0x3f];
                if (time < duration) {
                    break;
                }
                time -= duration;
                if (++current == frameCount) {
                    // The last loop stops on its final frame with that frame's time full, so later
                    // calls return false at once.
                    if (loopsLeft > 0 && --loopsLeft == 0) {
                        current--;
                        time = duration;
                        break;
                    }
                    // On a wrap, the previous position shifts back by the last frame's offset, so
                    // the delta follows the motion from the loop's end into its start.
                    int last = frameData[set][frameCount - 1 + start];
                    baseY -= last << 20 >> 22;
                    current = 0;
                    prevX -= last << 10 >> 22;
                }
                // Frames below the best priority seen so far are passed over. Priority 3 is shown
                // and ends the walk even with time left.
                int framePriority = frameBytes[set][start + current] >> 6 & 3;
                if (framePriority < priority) {
                    continue;
                }
                if (framePriority == 3) {
                    shown = current;
                    break;
                }
                priority = framePriority;
                shown = current;
            }
            int position = frameData[set][start + current];
            int posX = position << 10 >> 22;
            int posY = position << 20 >> 22;
            // Frames whose low two position bits are set slide toward the next frame's offset by
            // the share of their duration already spent, except the final frame of the last loop.
            // Offsets 0 and 40 with 25 of 100 ms gone give progress 1024 and position 10.
            if ((position & 3) > 0 && loopsLeft != 0 && (current + 1 != frameCount || loopsLeft != 1)) {
                int wrapX;
                int wrapY;
                int nextFrame;
                // On the final frame, the next frame is frame 0 of the following loop, offset by
                // the final frame's own position.
                if (current + 1 == frameCount) {
                    int lastPosition = frameData[set][start + current];
                    wrapX = lastPosition << 10 >> 22;
                    wrapY = lastPosition << 20 >> 22;
                    nextFrame = 0;
                } else {
                    wrapX = 0;
                    wrapY = 0;
                    nextFrame = current + 1;
                }
                int nextPosition = frameData[set][nextFrame + start];
                int progress = (time << 12) / duration;
                posX = ((wrapX + (nextPosition << 10 >> 22) - posX) * progress >> 12) + posX;
                posY = (((nextPosition << 20 >> 22) + wrapY - posY) * progress >> 12) + posY;
            }
            animDeltaX = posX - prevX;
            animDeltaY = posY - baseY;
            animStates[base + 2] = (short) current;
            animStates[base + 3] = (short) loopsLeft;
            animStates[base + 4] = (short) time;
            animStates[base + 5] = (short) posX;
            animStates[base + 6] = (short) posY;
            animStates[base + 7] = (short) shown;
            return loopsLeft != 0;
        }
        animDeltaX = 0;
        animDeltaY = 0;
        return false;
    }

    /**
     * The middle argument is not used.
     */
    public final boolean hitLevelUnit(int unitIndex, int unused, int force) {
        return level.tryHit(unitIndex, force);
    }

    /**
     * Limits pointer queueing to a rectangle. A negative width or height means the full screen
     * size in that direction. Always returns true.
     */
    public final boolean setPointerArea(int x, int y, int width, int height) {
        pointerAreaX = x;
        pointerAreaY = y;
        if (width < 0) {
            pointerAreaWidth = GameCanvasView.screenWidth;
        } else {
            pointerAreaWidth = width;
        }
        if (height < 0) {
            pointerAreaHeight = GameCanvasView.screenHeight;
        } else {
            pointerAreaHeight = height;
        }
        return true;
    }

    /**
     * Rotates the box corners around centerX, centerY by angle into canvas space. It returns false
     * when the corner tested for an edge lies beyond that canvas edge, and the corner chosen for
     * each edge depends on the sign of the angle.
     */
    public final boolean isVisible(int left, int top, int right, int bottom, int centerX, int centerY, int angle) {
        int halfWidth = GameCanvasView.canvasWidth / 2;
        int halfHeight = GameCanvasView.canvasHeight / 2;
        int cos = Trig.cos(angle);
        int sin = Trig.sin(angle);
        int x1 = left - centerX;
        int y1 = top - centerY;
        int x2 = right - centerX;
        int y2 = bottom - centerY;
        int topLeftX = (x1 * cos - y1 * sin + 2048 >> 12) + halfWidth;
        int topLeftY = (x1 * sin + y1 * cos + 2048 >> 12) + halfHeight;
        int bottomRightX = (x2 * cos - y2 * sin + 2048 >> 12) + halfWidth;
        int bottomRightY = (x2 * sin + y2 * cos + 2048 >> 12) + halfHeight;
        int topRightX = (x2 * cos - y1 * sin + 2048 >> 12) + halfWidth;
        int topRightY = (x2 * sin + y1 * cos + 2048 >> 12) + halfHeight;
        int bottomLeftX = (x1 * cos - y2 * sin + 2048 >> 12) + halfWidth;
        int bottomLeftY = (cos * y2 + sin * x1 + 2048 >> 12) + halfHeight;
        if (angle < 0) {
            if (topLeftX > GameCanvasView.canvasWidth) {
                return false;
            }
            if (bottomRightX < 0) {
                return false;
            }
            if (topRightY > GameCanvasView.canvasHeight) {
                return false;
            }
            if (bottomLeftY < 0) {
                return false;
            }
        } else if (angle > 0) {
            if (bottomLeftX > GameCanvasView.canvasWidth) {
                return false;
            }
            if (topRightX < 0) {
                return false;
            }
            if (topLeftY > GameCanvasView.canvasHeight) {
                return false;
            }
            if (bottomRightY < 0) {
                return false;
            }
        } else {
            // With no rotation, the box edges are compared with the canvas directly, as offsets
            // from the center plus half the canvas size.
            if (x1 * 100 / 100 + halfWidth > GameCanvasView.canvasWidth) {
                return false;
            }
            if (halfWidth + x2 * 100 / 100 < 0) {
                return false;
            }
            if (y1 * 100 / 100 + halfHeight > GameCanvasView.canvasHeight) {
                return false;
            }
            if (y2 * 100 / 100 + halfHeight < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turning the queue on allocates 20 entries and empties it. Turning it off drops the storage,
     * and queuePointer then only tracks pointer state. A call with the current value changes
     * nothing, and the method always returns true.
     */
    public final boolean setPointerQueue(boolean pointerQueueEnabled) {
        if (this.pointerQueueEnabled != pointerQueueEnabled) {
            this.pointerQueueEnabled = pointerQueueEnabled;
            if (pointerQueueEnabled) {
                pointerTypes = new byte[20];
                pointerQueue = new short[40];
                resetPointerQueue();
            } else {
                pointerTypes = null;
                pointerQueue = null;
            }
        }
        return true;
    }

    public final byte getPointerType() {
        return pointerType;
    }

    // Strings are stored as UTF-8; a plain ASCII prefix is copied directly.
    public final String readString(int id) {
        int length = 0;
        // A string's bytes run from its offset to the next string's offset.
        char start = stringOffsets[id];
        int size = stringOffsets[id + 1] - start;
        if (stringOffsets[0] != '\0') {
            size -= 2;
        }
        String result = null;
        try {
            byte[] data = this.stringData;
            char[] chars = new char[size];
            int pos;
            // Copies bytes while they are below 128; the first byte above 127 hands over to the
            // UTF-8 loop.
            for (pos = 0; pos < size; pos++) {
                int value = data[start + pos] & 0xff;
                if (value > 127) {
                    break;
                }
                chars[length] = (char) value;
                length++;
            }
            while (pos < size) {
                int value = data[start + pos] & 0xff;
                int next;
                switch (value >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        pos++;
                        chars[length] = (char) value;
                        length++;
                        continue;
                    // Two-byte sequence: five bits from the lead byte and six from the next, so
                    // 0xC3 0xA9 gives 0xE9.
                    case 12:
                    case 13:
                        pos += 2;
                        chars[length] = (char) ((value & 0x1f) << 6 | data[start + pos - 1] & 0x3f);
                        length++;
                        continue;
                    // Three-byte sequence: four, six and six bits, so 0xE2 0x82 0xAC gives 0x20AC.
                    case 14:
                        {
                            pos += 3;
                            byte second = data[start + pos - 2];
                            byte third = data[start + pos - 1];
                            next = length + 1;
                            chars[length] = (char) ((value & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
                            break;
                        }
                    default:
                        next = length;
                        break;
                }
                length = next;
            }
            return new String(chars, 0, length);
        } catch (Exception e) {}
        return result;
    }

    public final void enableSound() {
        soundEnabled = true;
    }

    public final void releaseKey(byte key) {
        int index = keyIndex(key);
        if (index > 0) {
            setKey(index, false);
        }
    }

    /**
     * Starts a fade over duration ms. Mode 1 lowers the black overlay's alpha from 255 to 0 and
     * mode 3 raises it from 0 to 255; run() then switches 1 to 2 and 3 to 4. The frame cap is
     * raised to 1000 ms until the fade ends, and mode 0 also clears the alpha.
     */
    public final void startTransition(int mode, int duration) {
        maxFrameTime = 1000;
        fadeMode = mode;
        fadeTime = 0;
        if (mode == 0) {
            fadeAlpha = 0;
        }
        fadeDuration = duration;
    }

    /**
     * Ends play, doing nothing once the goal is reached. A failure queues scene 10 and loads the
     * failure font. A clear banks play time, plays track 2, sets goal state 1 and regroups
     * multi-link blobs.
     */
    public final void endLevel(boolean cleared) {
        if (!goalReached) {
            if (!cleared) {
                gameOver = true;
                nextScene = 10;
                gameOverFont = ResourceBank.decodeFrames(6144, ResourceBank.getBytes(6146));
            } else {
                playTime += System.currentTimeMillis() - levelStartTime;
                playMusic(2);
                goalReached = true;
                setSoftKeys(32, 39);
                fruitTotal = level.spawnIndex;
                goalState = 1;
                for (int i = 0; i < blobs.size(); i++) {
                    if (((Vehicle) blobs.elementAt(i)).linkCount > 1) {
                        ((Vehicle) blobs.elementAt(i)).setState(3);
                        splitting = false;
                        goalTimer = 5;
                    }
                    // The split animations restart once for each blob the loop visits.
                    startAnim(12, 2050, 0);
                    startAnim(13, 2050, 1);
                    startAnim(14, 2050, 2);
                }
            }
        }
    }

    /**
     * Takes the oldest pointer entry into pointerY and pointerType and returns true, or returns
     * false when the queue is empty.
     */
    public final boolean pollPointer() {
        boolean available;
        if (queueSize > 0) {
            int head = queueHead;
            int slot = queueHead << 1;
            pointerY = pointerQueue[slot + 1];
            pointerType = pointerTypes[head];
            queueSize--;
            queueHead = (queueHead + 1) % 20;
            available = true;
        } else {
            available = false;
        }
        return available;
    }

    /**
     * Deletes the store for id, since writeRecord with null data only deletes.
     */
    public final boolean deleteRecord(int id) {
        return writeRecord(id, null);
    }

    /**
     * Bitmap fonts keep their height in glyph 0's extraY.
     */
    public final int getFontHeight() {
        return currentFont != null ? (int) currentFont[0].extraY : systemFont.getHeight();
    }

    public final void disableSound() {
        soundEnabled = false;
    }

    /**
     * MusicPlayer calls this before every sound check and after it turns sound back on. Nothing
     * in the canvas reads such a mark, so it changes nothing.
     */
    final void markPaused() {
    }

    /**
     * Removes every area for the key and compacts the rest in place. For areas A, B, A: the first
     * A is skipped, B moves to the front, the second A is skipped, and the count drops by 10 ints.
     */
    public final void removeTouchArea(byte key) {
        int i = 0;
        int index = keyIndex(key);
        if (index >= 0 && touchAreaCount > 0) {
            int removed = 0;
            for (; i < touchAreaCount; i += 5) {
                if (touchAreas[i] == index) {
                    removed += 5;
                } else if (removed > 0) {
                    System.arraycopy(touchAreas, i, touchAreas, i - removed, 5);
                }
            }
            touchAreaCount -= removed;
        }
    }

    /**
     * Unloads all sounds, then loads the resource for the track: 9219, 9218, 9216 or 9217 for
     * tracks 0 to 3. Track 2 passes 1 where the others pass -1. The track is requested only when
     * sound is on, and musicTrack remembers it for later replays.
     */
    public final void playMusic(int track) {
        musicTrack = track;
        sound.unload(-1);
        switch (track) {
            case 0:
                sound.load(0, 9219, -1, 0);
                break;
            case 1:
                sound.load(1, 9218, -1, 0);
                break;
            case 2:
                sound.load(2, 9216, 1, 0);
                break;
            case 3:
                sound.load(3, 9217, -1, 0);
                break;
            default:
                break;
        }
        if (soundEnabled) {
            sound.request(track);
        }
    }

    public final int getPointerY() {
        return pointerY;
    }

    /**
     * Flips soundEnabled only; callers start or stop the music themselves.
     */
    public final void toggleSound() {
        if (soundEnabled) {
            soundEnabled = false;
        } else {
            soundEnabled = true;
        }
    }

    /**
     * Loads an animation resource once, appending one entry to each per-set table; a second call
     * with a loaded id returns at once. The stream holds a skipped byte, then animations with
     * frame and loop counts, frame bytes and positions, frame headers, packed part transforms and
     * positions, per-header piece data, and the duration table.
     */
    public final void loadAnim(int animId) {
        int durationIndex = 0;
        if (this.animIds != null) {
            // Ids compare on their low 15 bits.
            for (int i = 0; i < this.animIds.length; i++) {
                if (animId == (this.animIds[i] & 0x7fff)) {
                    return;
                }
            }
        }
        short[] oldIds = this.animIds;
        short id = (short) animId;
        if (oldIds == null) {
            oldIds = new short[0];
        }
        short[] ids = new short[oldIds.length + 1];
        System.arraycopy(oldIds, 0, ids, 0, oldIds.length);
        ids[oldIds.length] = id;
        this.animIds = ids;
        int count = this.animIds.length;
        try {
            // The new id's position is the set index that every table below appends at.
            int set = count - 1;
            animStream = ResourceBank.openStream(animId);
            animStream.read();
            int value = animStream.readChar();
            animInfo = appendInts(animInfo, value);
            int[] info = animInfo[set];
            int totalFrames = readOffsets(info);
            // A 6-bit loop count goes into bits 10 to 15 of each animation's info.
            for (int i = 0; i < value; i++) {
                info[i] |= (readSigned() & 0x3f) << 10;
            }
            byte[][] oldBytes = this.frameBytes;
            if (oldBytes == null) {
                oldBytes = new byte[0][];
            }
            byte[][] newBytes = new byte[oldBytes.length + 1][];
            System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
            newBytes[oldBytes.length] = new byte[totalFrames];
            this.frameBytes = newBytes;
            byte[] bytes = this.frameBytes[set];
            frameData = appendInts(frameData, totalFrames);
            int[] data = frameData[set];
            // Each frame value splits into its low byte, the duration index and priority, and the
            // bits above it.
            for (int i = 0; i < totalFrames; i++) {
                value = readUnsigned();
                bytes[i] = (byte) value;
                data[i] = value >> 8;
            }
            readPositions(data);
            char headerCount = animStream.readChar();
            frameOffsets = appendChars(frameOffsets, headerCount);
            frameHeaders = appendInts(frameHeaders, headerCount);
            int partCount = readOffsets(frameHeaders[set]);
            frameParts = appendInts(frameParts, partCount);
            int[] parts = frameParts[set];
            int bitsLeft = 0;
            // Transform codes come four to a byte, high bits first, so byte 0xE4 gives 3, 2, 1, 0.
            for (int i = 0; i < partCount; i++) {
                if (bitsLeft == 0) {
                    value = readUnsigned();
                    bitsLeft = 8;
                }
                bitsLeft -= 2;
                parts[i] = value >> bitsLeft & 3;
            }
            readPositions(parts);
            int header = 0;
            int offset = 0;
            // Piece counts go into bits 8 to 15 of each header entry, and their running sum gives
            // each header's start in the piece tables. Counts 2, 0, 3 give starts 0, 2, 2 and 5
            // pieces in all.
            while (header < headerCount) {
                int pieces = readUnsigned();
                frameHeaders[set][header] |= pieces << 8;
                frameOffsets[set][header] = (char) offset;
                header++;
                offset = pieces + offset;
            }
            partPositions = appendInts(partPositions, offset);
            partFlags = appendChars(partFlags, offset);
            int[] positions = partPositions[set];
            char[] flags = partFlags[set];
            // Piece positions pack a signed x in bits 21 to 31, a signed y in bits 10 to 20 and an
            // unsigned value in the low bits. Flags pack one value shifted left by 6 together with
            // another in the low bits.
            for (int i = 0; i < offset; i++) {
                positions[i] = readSigned() << 21;
            }
            for (int i = 0; i < offset; i++) {
                positions[i] |= readSigned() << 21 >>> 11;
            }
            for (int i = 0; i < offset; i++) {
                positions[i] |= readUnsigned();
            }
            for (int i = 0; i < offset; i++) {
                flags[i] = (char) (readUnsigned() << 6);
            }
            for (int i = 0; i < offset; i++) {
                flags[i] |= (char) readUnsigned();
            }
            // Frame durations in milliseconds, each read as an escaped unsigned value.
            char durationCount = animStream.readChar();
            frameDurations = appendChars(frameDurations, durationCount);
            for (; durationIndex < durationCount; durationIndex++) {
                frameDurations[set][durationIndex] = (char) readUnsigned();
            }
        } catch (Exception e) {}
        animStream = null;
    }

    public final void addFruit() {
        fruitCollected++;
    }

    public final void addRescue() {
        rescued++;
    }

    public final void addMedal() {
        medalsCollected++;
    }

    /**
     * Queues scene 5, which loads the menu through the boot loader.
     */
    public final void returnToMenu() {
        nextScene = 5;
    }

    /**
     * Asks for a pause unless the MIDlet's ignoreNotify flag is set.
     */
    @Override
    public final void hideNotify() {
        if (!LocoRocoMIDlet.ignoreNotify) {
            requestState(1);
        }
    }

    /**
     * Publishes the input collected since the last frame; call it once per frame before checkKey.
     * The buffers swap, the new next buffer keeps only held bits so held keys stay held, and any
     * key pressed in the frame is marked held. anyKeyPressed reports whether any press arrived.
     */
    public final void updateKeys() {
        byte[] previous = this.keyStates;
        this.keyStates = nextKeyStates;
        nextKeyStates = previous;
        for (int i = 0; i < 128; i++) {
            nextKeyStates[i] = (byte) (this.keyStates[i] & 0x40);
            if ((this.keyStates[i] & 0x3f) != 0) {
                this.keyStates[i] |= 0x40;
            }
        }
        anyKeyPressed = keysChanged;
        keysChanged = false;
        setKeyState(8, 256, 0, 0, 0);
        setKeyState(1, 2, 0, 0, 0);
        setKeyState(6, 64, 0, 0, 0);
        setKeyState(2, 4, 0, 0, 0);
        setKeyState(5, 32, 0, 0, 0);
        pendingKeys = 0;
    }

    /**
     * Forgets all input. Keys held now get 0x80 in the next snapshot, so they read as released on
     * the next frame, and their real release is then ignored by setKey. The current snapshot is
     * wiped.
     */
    public final void clearKeys() {
        for (int i = 1; i < 128; i++) {
            if ((keyStates[i] & 0x40) != 0) {
                nextKeyStates[i] = -128;
            } else {
                nextKeyStates[i] = 0;
            }
            keyStates[i] = 0;
        }
        keysChanged = false;
        anyKeyPressed = false;
        pendingKeys = 0;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // Collect typed keys as hex digits for the cheat code check.
        if (keyCode >= 48 && keyCode <= 57) {
            // Digits shift in 0 to 9. Any other code from 42 up shifts in 0xa, which includes '*'
            // (42), and codes 35 to 41 shift in 0xb, which includes '#' (35). Lower codes, such as
            // negative game keys, add nothing.
            keyBuffer = keyBuffer << 4 | keyCode - 48;
        } else if (keyCode >= 42) {
            keyBuffer = keyBuffer << 4 | 0xa;
        } else if (keyCode >= 35) {
            keyBuffer = keyBuffer << 4 | 0xb;
        }
        // The key code maps to an action, which marks every key index bound to it, and the action
        // goes on to the base class.
        int action = mapKeyCode(keyCode);
        setMappedKey(action, true);
        super.keyPressed(action);
    }

    @Override
    protected final void keyReleased(int keyCode) {
        setMappedKey(mapKeyCode(keyCode), false);
    }

    /**
     * Repeats are ignored; held state comes from presses and releases alone.
     */
    @Override
    protected final void keyRepeated(int keyCode) {}

    /**
     * Sets both stop flags on the first call only, under the canvas lock.
     */
    final synchronized void requestStop() {
        if (!stopRequested) {
            stopRequested = true;
            stopPending = true;
        }
    }

    /**
     * Empties the ring; tail 19 puts the next entry into slot 0.
     */
    public final void resetPointerQueue() {
        queueSize = 0;
        queueTail = 19;
        queueHead = 0;
        pointerY = 0;
        pointerType = 0;
    }

    /**
     * All drawing happens in run() through getGraphics(). A paint call while hidden or without
     * Graphics only asks for a full repaint.
     * Otherwise it shows the flushed buffer: MicroEmulator's flushGraphics() paints through paint().
     */
    @Override
    public final void paint(Graphics graphics) {
        if (!isShown() || graphics == null) {
            fullRepaint = true;
            return;
        }
        super.paint(graphics);
    }

    /**
     * Each pointer callback updates the touch-area keys first, then queues the event while the
     * queue is on.
     */
    @Override
    protected final void pointerDragged(int x, int y) {
        updateTouch(x, y, true);
        if (pointerQueueEnabled) {
            queuePointer(x, y, (byte) 2);
        }
        super.pointerDragged(x, y);
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        updateTouch(x, y, true);
        if (pointerQueueEnabled) {
            queuePointer(x, y, (byte) 1);
        }
        super.pointerPressed(x, y);
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        updateTouch(x, y, false);
        if (pointerQueueEnabled) {
            queuePointer(x, y, (byte) 3);
        }
        super.pointerReleased(x, y);
    }

    /**
     * Game loop. It waits for a pending resume and runs onEvent(0); each pass then handles pause
     * and resume requests, times the frame, updates the scene, runs the sound task and draws. It
     * returns once quit is set.
     */
    @Override
    public final void run() {
        // The back buffer matches the screen size and is made once, when the loop starts.
        if (LocoRocoMIDlet.doubleBuffer) {
            backBufferGraphics = (backBuffer = Image.createImage(GameCanvasView.screenWidth, GameCanvasView.screenHeight)).getGraphics();
        }
        pointerAreaWidth = GameCanvasView.screenWidth;
        pointerAreaHeight = GameCanvasView.screenHeight;
        // If a state request arrived before the loop started, waits until it is a resume (2),
        // clears it and sleeps 100 ms.
        if (pendingState != -1 && !quit) {
            while (true) {
                synchronized (thread) {
                    if (pendingState != 2) {
                        continue;
                    }
                    pendingState = -1;
                }
                try {
                    Thread.sleep(100L);
                    break;
                } catch (Throwable e) {
                    break;
                }
            }
        }
        started = true;
        onEvent(0);
        while (!quit) {
            // The first pending request calls onEvent(1) and enters runState 1. A pause request
            // (1) is just cleared. A resume request (2) waits, checking every 250 ms, until 750 ms
            // after pauseTime; it then stops the sound task, calls onEvent(2) and onEvent(5), and
            // returns to runState 2.
            while (pendingState != -1) {
                if (runState != 1) {
                    onEvent(1);
                    runState = 1;
                }
                if (pendingState == 1) {
                    pendingState = -1;
                }
                while (pendingState == 2 && isShown()) {
                    if ((int) (System.currentTimeMillis() - pauseTime) < 750) {
                        try {
                            Thread.sleep(250L);
                            Thread.yield();
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    if (pendingState == 2) {
                        pendingState = -1;
                        if (soundTask != null) {
                            soundTask.stop();
                        }
                        onEvent(2);
                        runState = 2;
                        onEvent(5);
                    }
                }
            }
            // The update runs only while the canvas is shown and not paused.
            if (isShown() && runState != 1) {
                long frameStart = System.currentTimeMillis();
                // After a pause, the frame takes the target time instead of the real gap.
                if (resetTiming) {
                    resetTiming = false;
                    this.frameTime = targetFrameTime;
                } else {
                    // With target 35: a 20 ms gap sleeps 15 and counts as 35; a 30 ms gap sleeps
                    // the 10 ms minimum and still counts as 35; a 250 ms gap is capped at
                    // maxFrameTime, 100.
                    int elapsed = (int) (frameStart - lastFrameTime);
                    if (elapsed > maxFrameTime || elapsed < 0) {
                        elapsed = maxFrameTime;
                    }
                    this.frameTime = elapsed;
                    if (this.frameTime < targetFrameTime) {
                        int sleep = targetFrameTime - this.frameTime;
                        if (sleep < 10) {
                            sleep = 10;
                        }
                        int missing = targetFrameTime - this.frameTime;
                        this.frameTime += missing;
                        // lastFrameTime moves ahead by the same amount, so the next gap is
                        // measured from the padded end of this frame.
                        frameStart += missing;
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception e) {}
                    }
                }
                lastFrameTime = frameStart;
                update: {
                    // Nothing updates while the dual image is shown.
                    if (!useDualImage) {
                        int cheat;
                        // Compares the last seven typed key codes with a fixed value; a match sets
                        // cheatUnlocked and resets the buffer.
                        if ((keyBuffer & 0xfffffff) == 178354490) {
                            keyBuffer = -1;
                            cheat = 1;
                        } else {
                            cheat = 0;
                        }
                        if (cheat != 0) {
                            cheatUnlocked = true;
                        }
                        updateTime = System.currentTimeMillis();
                        int delta = this.frameTime;
                        // Scene change: the old scene's resources are released first, then the new
                        // scene is set up. scene takes nextScene only afterwards, so a setup step
                        // that sets nextScene again moves straight on to that scene.
                        if (nextScene != -1) {
                            switch (scene) {
                                case 1:
                                    menu.dispose();
                                    menu = null;
                                    levelCleared = false;
                                    gameOver = false;
                                    break;
                                // Leaving play releases the level and every sprite set loaded for
                                // it, the firework and goal sprites included.
                                case 2:
                                    hint = null;
                                    hintBox = null;
                                    level.dispose();
                                    level = null;
                                    SpriteFrame.release(blobSprites);
                                    blobSprites = null;
                                    SpriteFrame.release(arrowSprites);
                                    arrowSprites = null;
                                    SpriteFrame.release(splitSprites);
                                    splitSprites = null;
                                    SpriteFrame.release(itemSprites);
                                    itemSprites = null;
                                    SpriteFrame.release(effectSprites);
                                    effectSprites = null;
                                    SpriteFrame.release(extraSprites);
                                    extraSprites = null;
                                    SpriteFrame.release(digitFont);
                                    digitFont = null;
                                    SpriteFrame.release(counterSprites);
                                    counterSprites = null;
                                    SpriteFrame.release(Firework.sprites);
                                    Firework.sprites = null;
                                    SpriteFrame.release(goalSprites);
                                    goalSprites = null;
                                    break;
                                case 3:
                                    cutscene.dispose();
                                    cutscene = null;
                                    break;
                                case 4:
                                    cutscene.dispose();
                                    cutscene = null;
                                    break;
                                // Leaving results drops the results images, and the pause menu
                                // with its MenuScreen.
                                case 9:
                                    resultsTitle = null;
                                    SpriteFrame.release(resultFontSmall);
                                    SpriteFrame.release(resultFontLarge);
                                    SpriteFrame.release(resultSprites);
                                    resultFontSmall = null;
                                    resultFontLarge = null;
                                    resultSprites = null;
                                    menu.dispose();
                                    pauseMenu = null;
                                    menu = null;
                                    break;
                                case 10:
                                    SpriteFrame.release(gameOverFont);
                                    gameOverFont = null;
                                    paused = false;
                                    break;
                                default:
                                    break;
                            }
                            switch (nextScene) {
                                // Menu entry: the selection starts at unlockedLevel, or at 0 when
                                // resetUnlock is set, and the screen shown depends on how the last
                                // scene ended.
                                case 1:
                                    {
                                        menu.selectedIndex = unlockedLevel;
                                        if (resetUnlock) {
                                            menu.selectedIndex = 0;
                                        }
                                        // A multi-locale build first shows language screen 17,
                                        // once.
                                        if (multiLocale) {
                                            int top = menu.titleSprites[0].offsetY + menu.titleSprites[0].height;
                                            menu.setArea(GameCanvasView.screenWidth / 2, top, 0, GameCanvasView.screenHeight - top - barHeight);
                                            menu.showScreen(17);
                                            multiLocale = false;
                                            firstMenu = false;
                                            break;
                                        }
                                        if (firstMenu) {
                                            menu.showScreen(10);
                                            firstMenu = false;
                                        } else if (levelCleared) {
                                            // After a demo clear, screen 21 appears once
                                            // savedIndex reaches demoGameLimit - 1; before that
                                            // the same level stays selected.
                                            if (demoMode) {
                                                if (MenuScreen.savedIndex >= demoGameLimit - 1) {
                                                    menu.showScreen(21);
                                                } else {
                                                    menu.selectedIndex = selectedLevel;
                                                    menu.showScreen(11);
                                                }
                                            } else if (selectedLevel < 19) {
                                                // Outside demo mode a clear selects the next level;
                                                // clearing index 19, the last one, goes on to scene
                                                // 8.
                                                menu.selectedIndex = selectedLevel + 1;
                                                menu.showScreen(11);
                                            } else {
                                                nextScene = 8;
                                            }
                                        } else if (gameOver) {
                                            menu.showScreen(2);
                                        } else {
                                            int top = menu.titleSprites[0].offsetY + menu.titleSprites[0].height;
                                            menu.setArea(GameCanvasView.screenWidth / 2, top, 0, GameCanvasView.screenHeight - top - barHeight);
                                            menu.showScreen(2);
                                        }
                                        // The area is set on every path, and arriving from play or
                                        // scene 4 shows screen 2 whatever was chosen above.
                                        playMusic(0);
                                        int top = menu.titleSprites[0].offsetY + menu.titleSprites[0].height;
                                        menu.setArea(GameCanvasView.screenWidth / 2, top, 0, GameCanvasView.screenHeight - top - barHeight);
                                        if (scene == 2 || scene == 4) {
                                            menu.showScreen(2);
                                        }
                                        // An ended demo shows screen 21 unless screen 2 is up.
                                        if (demoExpired) {
                                            if (menu.getScreen() != 2) {
                                                menu.showScreen(21);
                                            }
                                            demoExpired = false;
                                        }
                                        break;
                                    }
                                // Play entry frees the loading logo and sets the play soft keys
                                // 102 and 39.
                                case 2:
                                    this.logoImage = null;
                                    logoSprites = null;
                                    softKeyBars = false;
                                    setSoftKeys(102, 39);
                                    playMusic(musicTrack);
                                    break;
                                case 3:
                                    cutscene = new TitleScene(this);
                                    cutscene.start(0);
                                    setSoftKeys(-1, 32);
                                    break;
                                case 4:
                                    cutscene = new TitleScene(this);
                                    cutscene.start(1);
                                    setSoftKeys(-1, 32);
                                    break;
                                // Boot-loading entry creates a new MenuScreen and logo frames for
                                // the string table: 1024 to 1029 for tables 1046 to 1051, and 1030
                                // for any other.
                                case 5:
                                    loadStep = 0;
                                    menu = new MenuScreen(this);
                                    if (stringResource == 1046) {
                                        logoSprites = ResourceBank.decodeFrames(1024, null);
                                    } else if (stringResource == 1047) {
                                        logoSprites = ResourceBank.decodeFrames(1025, null);
                                    } else if (stringResource == 1048) {
                                        logoSprites = ResourceBank.decodeFrames(1026, null);
                                    } else if (stringResource == 1049) {
                                        logoSprites = ResourceBank.decodeFrames(1027, null);
                                    } else if (stringResource == 1050) {
                                        logoSprites = ResourceBank.decodeFrames(1028, null);
                                    } else if (stringResource == 1051) {
                                        logoSprites = ResourceBank.decodeFrames(1029, null);
                                    } else {
                                        logoSprites = ResourceBank.decodeFrames(1030, null);
                                    }
                                    try {
                                        if (this.logoImage == null) {
                                            this.logoImage = Image.createImage("/loco.png");
                                        }
                                    } catch (Exception e) {}
                                    setSoftKeys(-1, -1);
                                    break;
                                // Level-loading entry decodes the logo with each table's extra
                                // data, 1040 to 1045. With no known table, logoSprites keeps its
                                // previous value.
                                case 6:
                                    loadStep = 0;
                                    maxFrameTime = 100;
                                    if (stringResource == 1046) {
                                        logoSprites = ResourceBank.decodeFrames(1024, ResourceBank.getBytes(1040));
                                    } else if (stringResource == 1047) {
                                        logoSprites = ResourceBank.decodeFrames(1025, ResourceBank.getBytes(1041));
                                    } else if (stringResource == 1048) {
                                        logoSprites = ResourceBank.decodeFrames(1026, ResourceBank.getBytes(1042));
                                    } else if (stringResource == 1049) {
                                        logoSprites = ResourceBank.decodeFrames(1027, ResourceBank.getBytes(1043));
                                    } else if (stringResource == 1050) {
                                        logoSprites = ResourceBank.decodeFrames(1028, ResourceBank.getBytes(1044));
                                    } else if (stringResource == 1051) {
                                        logoSprites = ResourceBank.decodeFrames(1029, ResourceBank.getBytes(1045));
                                    }
                                    try {
                                        if (this.logoImage == null) {
                                            this.logoImage = Image.createImage("/loco.png");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    setSoftKeys(-1, -1);
                                    break;
                                case 9:
                                    {
                                        // Results entry: loads the result sprites and the locale's
                                        // title image, totals the surviving link counts, computes
                                        // the score and merges it with the level's saved bests.
                                        resultSprites = ResourceBank.loadFrames(4105);
                                        if (locale.equalsIgnoreCase("en")) {
                                            resultsTitle = ResourceBank.createImage(4111);
                                        } else if (locale.equalsIgnoreCase("fr")) {
                                            resultsTitle = ResourceBank.createImage(4113);
                                        } else if (locale.equalsIgnoreCase("it")) {
                                            resultsTitle = ResourceBank.createImage(4115);
                                        } else if (locale.equalsIgnoreCase("de")) {
                                            resultsTitle = ResourceBank.createImage(4114);
                                        } else if (locale.equalsIgnoreCase("es")) {
                                            resultsTitle = ResourceBank.createImage(4116);
                                        } else if (locale.equalsIgnoreCase("pt")) {
                                            resultsTitle = ResourceBank.createImage(4117);
                                        } else {
                                            resultsTitle = ResourceBank.createImage(4111);
                                        }
                                        resultFontSmall = ResourceBank.loadFrames(4097);
                                        resultFontLarge = ResourceBank.loadFrames(4096);
                                        this.blobsTotal = 0;
                                        for (int i = 0; i < blobs.size(); i++) {
                                            if (((Vehicle) blobs.elementAt(i)).color != Vehicle.highlightColor) {
                                                this.blobsTotal = ((Vehicle) blobs.elementAt(i)).linkCount + this.blobsTotal;
                                            }
                                        }
                                        // Blobs are cleared only after their link counts were
                                        // added up.
                                        blobs.removeAllElements();
                                        int time = (int) playTime;
                                        int fruit = this.fruitCollected;
                                        int fruitAll = this.fruitTotal;
                                        int medals = this.medalsCollected;
                                        int count = this.blobsTotal;
                                        int rescuedCount = this.rescued;
                                        int secrets = secretCount;
                                        setSoftKeys(-1, -1);
                                        timeText = formatTime(time);
                                        this.resultTime = time;
                                        resultFruit = fruit;
                                        resultFruitTotal = fruitAll;
                                        this.resultMedals = medals;
                                        this.resultCount = count;
                                        // Score is 600 minus whole seconds, plus 300 per link, 10
                                        // per fruit, 100 per secret and 300 per rescue. 83456 ms,
                                        // 5 links, 20 fruit, 1 secret and 2 rescues give 600 - 83
                                        // + 1500 + 200 + 100 + 600 = 2917.
                                        int score = resultScore = 600 - time / 1000 + this.resultCount * 300 + resultFruit * 10
                                                + secrets * 100 + rescuedCount * 300;
                                        int bestTimeValue = this.resultTime;
                                        int bestFruitValue = resultFruit;
                                        int bestFruitTotal = resultFruitTotal;
                                        int bestMedalValue = this.resultMedals;
                                        int bestCountValue = this.resultCount;
                                        int bestScoreValue = resultScore;
                                        // The best-results record is six big-endian ints: time,
                                        // fruit, fruit total, medals, links, score. A saved time
                                        // of 0 counts as no time and the lower time is kept; the
                                        // other fields keep the maximum.
                                        dataBuf = readRecord(levelId);
                                        dataPos = 0;
                                        if (dataBuf != null) {
                                            int savedTime = readInt();
                                            bestTimeValue = savedTime == 0 ? time : Math.min(time, savedTime);
                                            bestFruitValue = Math.max(resultFruit, readInt());
                                            bestFruitTotal = Math.max(resultFruitTotal, readInt());
                                            bestMedalValue = Math.max(this.resultMedals, readInt());
                                            bestCountValue = Math.max(this.resultCount, readInt());
                                            bestScoreValue = Math.max(resultScore, readInt());
                                        }
                                        saveBuf = new byte[24];
                                        byteOffset = 0;
                                        writeInt(bestTimeValue);
                                        writeInt(bestFruitValue);
                                        writeInt(bestFruitTotal);
                                        writeInt(bestMedalValue);
                                        writeInt(bestCountValue);
                                        writeInt(bestScoreValue);
                                        // A failed save goes to the storage error scene before any
                                        // unlocking.
                                        if (!saveRecord(levelId, saveBuf)) {
                                            nextScene = 11;
                                            break;
                                        }
                                        // Clearing the furthest level writes the two-byte unlock
                                        // record, id levelCodes[19] + 1: the next level index, or
                                        // 19 with a second byte of 1 after the last level. The
                                        // next level also gets a fresh best-results record that
                                        // holds only its fruit total, the first short of its level
                                        // resource.
                                        if (selectedLevel + 1 > unlockedLevel) {
                                            byte[] progress = new byte[2];
                                            progress[0] = (byte) (selectedLevel + 1);
                                            if (selectedLevel + 1 == 20) {
                                                progress[0] = 19;
                                                progress[1] = 1;
                                            }
                                            saveRecord(levelCodes[19] + 1, progress);
                                            if (selectedLevel + 1 != 20) {
                                                saveBuf = new byte[24];
                                                byteOffset = 0;
                                                writeInt(0);
                                                writeInt(0);
                                                openResource(levelCodes[selectedLevel + 1]);
                                                short levelFruit = readShort();
                                                closeResource();
                                                writeInt(levelFruit);
                                                writeInt(0);
                                                writeInt(0);
                                                writeInt(0);
                                                saveRecord(levelCodes[selectedLevel + 1], saveBuf);
                                            }
                                        }
                                        // A badge goes to each field where this run equals the
                                        // stored best, ties included.
                                        bestTime = bestTimeValue == time;
                                        bestFruit = bestFruitValue == fruit;
                                        bestMedals = bestMedalValue == medals;
                                        bestCount = bestCountValue == count;
                                        bestScore = bestScoreValue == score;
                                        setSoftKeys(40, 39);
                                        softKeyBars = true;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            scene = nextScene;
                            nextScene = -1;
                        }
                        switch (scene) {
                            case 1:
                                {
                                    MenuScreen.pendingAction++;
                                    // One menu code per frame, and the first match wins. With
                                    // reversed soft keys, keys 29 and 27 send 64 and 32 instead of
                                    // 32 and 64.
                                    if (!anyKeyMode) {
                                        updateKeys();
                                        if (checkKey((byte) 6, (byte) 63) || checkKey((byte) 24, (byte) 63)) {
                                            menu.pressKey(2);
                                        } else if (checkKey((byte) 1, (byte) 63) || checkKey((byte) 18, (byte) 63)) {
                                            menu.pressKey(1);
                                        } else if (checkKey((byte) 2, (byte) 63) || checkKey((byte) 20, (byte) 63)
                                                || checkKey(leftKey, (byte) 63)) {
                                            menu.pressKey(4);
                                        } else if (checkKey((byte) 5, (byte) 63) || checkKey((byte) 22, (byte) 63)
                                                || checkKey(rightKey, (byte) 63)) {
                                            menu.pressKey(8);
                                        } else if (checkKey((byte) 8, (byte) 63) || checkKey((byte) 21, (byte) 63)) {
                                            menu.pressKey(16);
                                        } else if (checkKey((byte) 29, (byte) 63)) {
                                            if (LocoRocoMIDlet.softkeyReversed) {
                                                menu.pressKey(64);
                                            } else {
                                                menu.pressKey(32);
                                            }
                                        } else if (checkKey((byte) 27, (byte) 63)) {
                                            if (LocoRocoMIDlet.softkeyReversed) {
                                                menu.pressKey(32);
                                            } else {
                                                menu.pressKey(64);
                                            }
                                        } else if (checkKey((byte) 21, (byte) 63)) {
                                            menu.pressKey(64);
                                        }
                                        // Any input wipes the snapshot, so the same press is not
                                        // handled twice.
                                        if (anyKeyPressed || keysChanged) {
                                            clearKeys();
                                        }
                                    } else {
                                        // In any-key mode every press sends code 64.
                                        updateKeys();
                                        if (anyKeyPressed) {
                                            menu.pressKey(64);
                                        }
                                    }
                                    menu.update(delta);
                                    int result = menu.pendingCommand;
                                    // Menu commands: 3 calls requestState(3); 4 and 5 open the
                                    // upsell or demo URL and then do the same; 1 starts the chosen
                                    // level, with level 0 going through scene 7 first.
                                    if (result == 3) {
                                        requestState(3);
                                    }
                                    if (result == 4) {
                                        openUrl(LocoRocoMIDlet.upsellUrl);
                                        requestState(3);
                                    }
                                    if (result == 5) {
                                        openUrl(demoUrl);
                                        requestState(3);
                                    }
                                    if (result == 1) {
                                        int chosen = menu.getSelectedLevel();
                                        if (chosen == 0) {
                                            selectedLevel = 0;
                                            nextScene = 7;
                                        } else {
                                            selectedLevel = chosen;
                                            nextScene = 6;
                                        }
                                    }
                                    menu.pendingCommand = -1;
                                    break;
                                }
                            case 2:
                                {
                                    // Play fails when no blob is left, or when the main blob has
                                    // shrunk below its starting radius of 40960.
                                    if (blobs.size() == 0) {
                                        setFont(gameOverFont);
                                        endLevel(false);
                                        setSoftKeys(73, 39);
                                        softKeyBars = false;
                                        break;
                                    }
                                    Vehicle mainBlob = (Vehicle) blobs.elementAt(0);
                                    if (mainBlob.radius < 40960) {
                                        endLevel(false);
                                        setSoftKeys(73, 39);
                                        softKeyBars = false;
                                        break;
                                    }
                                    updateKeys();
                                    // While paused, play only drives the pause menu, with the same
                                    // key mapping as updateOverlay; the soft-key bars also turn on
                                    // for most items.
                                    if (paused) {
                                        if (MenuScreen.dialogState == 2 && !updateAnim(92, delta)) {
                                            MenuScreen.dialogState = -1;
                                        }
                                        if (checkKey((byte) 6, (byte) 63) || checkKey((byte) 24, (byte) 63)) {
                                            menu.pressKey(2);
                                        }
                                        if (checkKey((byte) 1, (byte) 63) || checkKey((byte) 18, (byte) 63)) {
                                            menu.pressKey(1);
                                        }
                                        if (checkKey((byte) 2, (byte) 63) || checkKey(leftKey, (byte) 63)) {
                                            menu.pressKey(4);
                                        }
                                        if (checkKey((byte) 5, (byte) 63) || checkKey(rightKey, (byte) 63)) {
                                            menu.pressKey(8);
                                        }
                                        if (checkKey((byte) 8, (byte) 63) || checkKey((byte) 21, (byte) 63)
                                                || checkKey((byte) 27, (byte) 63)) {
                                            menu.pressKey(16);
                                            ignoreHold = true;
                                        }
                                        if (checkKey((byte) 29, (byte) 63)) {
                                            menu.pressKey(32);
                                        }
                                        if (checkKey((byte) 27, (byte) 63)) {
                                            menu.pressKey(64);
                                        }
                                        if (paused) {
                                            if (pauseMenu.getSelectedId() != 4 && pauseMenu.getSelectedId() != 7) {
                                                softKeyBars = true;
                                                setSoftKeys(25, 34);
                                                break;
                                            }
                                            setSoftKeys(38, 34);
                                        }
                                        break;
                                    }
                                    // Help and confirm dialogs during play; closing help back to
                                    // the pause menu also restarts levelStartTime.
                                    if (showingHelp) {
                                        if (MenuScreen.dialogState == 0) {
                                            if (!updateAnim(90, delta)) {
                                                MenuScreen.dialogState = 1;
                                            }
                                        } else if (MenuScreen.dialogState == 1) {
                                            updateAnim(91, delta);
                                        }
                                        if (checkKey((byte) 29, (byte) 63)) {
                                            paused = true;
                                            menu.refreshOverlay();
                                            showingHelp = false;
                                            dialogBox = null;
                                            sound.stop();
                                            MenuScreen.dialogState = 2;
                                            startAnim(92, 7169, 5);
                                            levelStartTime = System.currentTimeMillis();
                                            break;
                                        }
                                        if (checkKey((byte) 6, (byte) 63) || checkKey((byte) 24, (byte) 63)) {
                                            dialogBox.scroll(2);
                                        } else if (checkKey((byte) 1, (byte) 63) || checkKey((byte) 18, (byte) 63)) {
                                            dialogBox.scroll(1);
                                        }
                                        break;
                                    }
                                    if (showingConfirm) {
                                        if (MenuScreen.dialogState == 0) {
                                            if (!updateAnim(90, delta)) {
                                                MenuScreen.dialogState = 1;
                                            }
                                        } else if (MenuScreen.dialogState == 1) {
                                            updateAnim(91, delta);
                                        }
                                        if (checkKey((byte) 29, (byte) 63)) {
                                            paused = true;
                                            menu.refreshOverlay();
                                            MenuScreen.dialogState = 2;
                                            startAnim(92, 7169, 5);
                                            showingConfirm = false;
                                        } else {
                                            if (!checkKey((byte) 27, (byte) 63)) {
                                                break;
                                            }
                                            paused = false;
                                            setupControls();
                                            showingConfirm = false;
                                            splitting = false;
                                            // Quitting a demo level counts as a clear and marks
                                            // the demo as ended.
                                            if (pauseMenu.getSelectedId() == 5) {
                                                if (demoMode) {
                                                    demoExpired = true;
                                                    levelCleared = true;
                                                    nextScene = 5;
                                                } else {
                                                    hintState = 0;
                                                    nextScene = 5;
                                                }
                                            } else if (pauseMenu.getSelectedId() == 3) {
                                                nextScene = 6;
                                            }
                                        }
                                        dialogBox = null;
                                        break;
                                    }
                                    // The right soft key pauses: sound stops, and the play time so
                                    // far is banked and formatted for the overlay.
                                    if (checkKey((byte) 29, (byte) 63)) {
                                        paused = true;
                                        menu.refreshOverlay();
                                        sound.stop();
                                        playTime += System.currentTimeMillis() - levelStartTime;
                                        timeText = formatTime((int) playTime);
                                        setSoftKeys(25, -1);
                                        softKeyBars = true;
                                        break;
                                    }
                                    // splitting ends once no blob is in split state 2.
                                    int splitCount = 0;
                                    for (int i = 0; i < blobs.size(); i++) {
                                        if (((Vehicle) blobs.elementAt(i)).getState() == 2) {
                                            splitCount++;
                                        }
                                    }
                                    if (splitCount == 0) {
                                        splitting = false;
                                    }
                                    // With cheats enabled, the left soft key clears the level;
                                    // either way, nothing else of the play update runs this frame.
                                    if (checkKey((byte) 27, (byte) 63)) {
                                        if (cheatsEnabled) {
                                            endLevel(true);
                                        }
                                        break;
                                    }
                                    // The tutorial stays active only on the first level, id 18432
                                    // (levelCodes[0]), with hints on.
                                    if (level.getLevelId() != 18432) {
                                        tutorialActive = false;
                                    } else if (!hintsEnabled) {
                                        tutorialActive = false;
                                    }
                                    // The pull on the blobs turns with the view: the sine and
                                    // cosine of the reversed rotation, divided by 500 and 600,
                                    // give the x and y parts.
                                    int gravity = Trig.cos(-rotation);
                                    int forceX = -Trig.sin(-rotation) / 500;
                                    int forceY = gravity / 600;
                                    // The camera snaps to the main blob before physics, so the
                                    // level's active set matches the movement.
                                    cameraX = mainBlob.posX + 2048 >> 12;
                                    cameraY = mainBlob.posY + 2048 >> 12;
                                    Vehicle.setAngle(rotation);
                                    level.queryVisible(cameraX, cameraY);
                                    // Every blob moves under this frame's pull for delta ms.
                                    for (int i = 0; i < blobs.size(); i++) {
                                        ((Vehicle) blobs.elementAt(i)).advance(forceX, forceY, delta);
                                    }
                                    if (goalTimer > 0) {
                                        goalTimer--;
                                    }
                                    level.updateViewers(frameCounter);
                                    int minCellX = level.minCol;
                                    int maxCellX = level.maxCol;
                                    int minCellY = level.minRow;
                                    int maxCellY = level.maxRow;
                                    // The loaded cell window in world units, 240 per cell, taken
                                    // from the level's current column and row range.
                                    int left = level.originX + minCellX * 240;
                                    int right = maxCellX * 240 + level.originX + 240;
                                    int top = minCellY * 240 + level.originY;
                                    int bottom = maxCellY * 240 + level.originY + 240;
                                    for (int i = 0; i < blobs.size(); i++) {
                                        Vehicle blob = (Vehicle) blobs.elementAt(i);
                                        int blobX = blob.posX >> 12;
                                        int blobY = blob.posY >> 12;
                                        // A blob outside the window becomes state 8, unless the
                                        // window already reaches that level edge or the blob is in
                                        // state 4 or 5. Its direction, clockwise from above, goes
                                        // into offscreenArrow.
                                        if (blobX < left && minCellX != 0 || blobX > right && maxCellX != level.cols - 1
                                                || blobY < top && minCellY != 0 || blobY > bottom && maxCellY != level.rows - 1) {
                                            if (blob.getState() != 4 && blob.getState() != 5) {
                                                blob.setState(8);
                                                if (blobX < left) {
                                                    if (blobY < top) {
                                                        offscreenArrow = 7;
                                                    } else if (blobY > bottom) {
                                                        offscreenArrow = 5;
                                                    } else {
                                                        offscreenArrow = 6;
                                                    }
                                                } else if (blobX > right) {
                                                    if (blobY < top) {
                                                        offscreenArrow = 1;
                                                    } else if (blobY > bottom) {
                                                        offscreenArrow = 3;
                                                    } else {
                                                        offscreenArrow = 2;
                                                    }
                                                } else if (blobY < top) {
                                                    offscreenArrow = 0;
                                                } else if (blobY > bottom) {
                                                    offscreenArrow = 4;
                                                }
                                            }
                                        } else if (blob.getState() == 1) {
                                            // Blobs in state 1 inside the window also become state
                                            // 8.
                                            blob.setState(8);
                                        }
                                    }
                                    for (int i = 0; i < blobs.size(); i++) {
                                        Vehicle blob = (Vehicle) blobs.elementAt(i);
                                        // State-8 blobs that come back within their radius of the
                                        // screen bounds return to state 0.
                                        if (blob.getState() == 8) {
                                            int dx = (blob.posX >> 12) - (blob.offsetX >> 12);
                                            int dy = (blob.posY >> 12) - (blob.offsetY >> 12);
                                            int size = blob.radius >> 12;
                                            int sin = Trig.sin(rotation);
                                            int cos = Trig.cos(rotation);
                                            int screenX = (dx * cos - dy * sin >> 12) + GameCanvasView.canvasWidth / 2;
                                            int screenY = (dx * sin + dy * cos >> 12) + GameCanvasView.canvasHeight / 2;
                                            if (screenX >= -size && screenX <= GameCanvasView.screenWidth + size && screenY >= -size
                                                    && screenY <= GameCanvasView.screenHeight + size) {
                                                blob.setState(0);
                                            }
                                        }
                                    }
                                    // Off-screen clock per quadrant, counting while strays are
                                    // there. After 20 seconds, strays in state 1 or 8 in that
                                    // quadrant are removed and removal animation i + 45 plays;
                                    // when it ends it restarts at index 9 and the quadrant goes
                                    // back to 44.
                                    for (int i = 0; i < offscreenTimers.length; i++) {
                                        if (offscreenCounts[i] != 0) {
                                            offscreenTimers[i] += delta;
                                            offscreenAnims[i] = 44;
                                        }
                                        if (offscreenTimers[i] > 20000) {
                                            for (int j = 0; j < blobs.size(); j++) {
                                                if (((Vehicle) blobs.elementAt(j)).quadrant == i && (((Vehicle) blobs.elementAt(j)).getState()
                                                        == 1 || ((Vehicle) blobs.elementAt(j)).getState() == 8)) {
                                                    blobs.removeElementAt(j);
                                                }
                                            }
                                            offscreenAnims[i] = i + 45;
                                        }
                                        if (!updateAnim(offscreenAnims[i], delta)) {
                                            instance.startAnim(i + 45, 2052, 9);
                                            offscreenAnims[i] = 44;
                                        }
                                    }
                                    // Level objects update after the blobs move and before they
                                    // settle.
                                    level.advance(delta);
                                    // Skidding blobs steer; the others follow the rotation.
                                    for (int i = 0; i < blobs.size(); i++) {
                                        Vehicle blob = (Vehicle) blobs.elementAt(i);
                                        if (!blob.isSkidding()) {
                                            blob.update(rotation);
                                        } else {
                                            blob.steer();
                                        }
                                    }
                                    // Collisions can remove blobs, so the count is checked again.
                                    level.checkCollisions();
                                    if (blobs.size() == 0) {
                                        endLevel(false);
                                        setSoftKeys(73, 39);
                                        softKeyBars = false;
                                        break;
                                    }
                                    level.checkTriggers();
                                    // Merging: a default-colored blob takes in the first
                                    // overlapping other blob that has no listener and is not in
                                    // state 4 or 5. That blob must be highlight-colored with
                                    // distance over 200, or any blob while gathering. Blob 0 is
                                    // never the one taken in, because j starts at 1.
                                    for (int i = 0; i < blobs.size(); i++) {
                                        Vehicle blob = (Vehicle) blobs.elementAt(i);
                                        if (blob.color == Vehicle.defaultColor) {
                                            int blobX = blob.posX >> 12;
                                            int blobY = blob.posY >> 12;
                                            int size = blob.radius >> 12;
                                            for (int j = 1; j < blobs.size(); j++) {
                                                if (j != i) {
                                                    Vehicle other = (Vehicle) blobs.elementAt(j);
                                                    int otherX = other.posX >> 12;
                                                    int otherY = other.posY >> 12;
                                                    int otherSize = other.radius >> 12;
                                                    if (other.listener == null && blob.listener == null && other.getState() != 4
                                                            && other.getState() != 5
                                                            && (blobX - otherX) * (blobX - otherX) + (blobY - otherY) * (blobY - otherY)
                                                            < (size + otherSize) * (otherSize + size)
                                                            && (other.color == Vehicle.highlightColor && other.distance > 200 || gathering)) {
                                                        // The absorbed blob's attachments and link count
                                                        // move over before it is removed.
                                                        blob.attachAll(other.getAttachments());
                                                        blob.nudge(other.linkCount);
                                                        blob.detached = false;
                                                        blob.onTrack = false;
                                                        blobs.removeElementAt(j);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (blobs.size() != 0) {
                                        int actionsLocked;
                                        int tiltLocked;
                                        // A hint or the goal locks tilt and actions, and the tilt
                                        // eases back to 0 meanwhile.
                                        if (hint == null && !goalReached) {
                                            tiltLocked = 0;
                                            actionsLocked = 0;
                                        } else {
                                            actionsLocked = 1;
                                            tiltLocked = 1;
                                        }
                                        if (hintState == 1) {
                                            tiltLocked = 1;
                                            actionsLocked = 1;
                                        }
                                        if (goalReached) {
                                            gathering = false;
                                            gatherTimer = 0;
                                        }
                                        if (tiltLocked == 0) {
                                            // Held tilt keys move tiltAngle by 258048 per second.
                                            // At 35 ms frames that is 9031 per frame, which
                                            // reaches the 86016 clamp within 10 frames.
                                            if (checkKey(rightKey, (byte) 64)) {
                                                tiltAngle += 258048 * delta / 1000;
                                            }
                                            if (checkKey(leftKey, (byte) 64)) {
                                                tiltAngle -= 258048 * delta / 1000;
                                            }
                                        }
                                        // Releasing one tilt key while the other is up restarts
                                        // the idle timer.
                                        if (checkKey(rightKey, (byte) -128) && !checkKey(leftKey, (byte) 64)
                                                || checkKey(leftKey, (byte) -128) && !checkKey(rightKey, (byte) 64)) {
                                            tiltTimer = 0;
                                        }
                                        tiltTimer += delta;
                                        if (tiltAngle > 86016) {
                                            tiltAngle = 86016;
                                        }
                                        if (tiltAngle < -86016) {
                                            tiltAngle = -86016;
                                        }
                                        // Levelling starts after 700 ms idle with altControls, 350
                                        // otherwise, at the same 258048 per second, and stops
                                        // exactly at 0.
                                        if (altControls) {
                                            if (tiltTimer > 700 && !checkKey(rightKey, (byte) 64) && !checkKey(leftKey, (byte) 64)
                                                    || tiltLocked != 0) {
                                                if (tiltAngle > 0) {
                                                    if ((tiltAngle -= 258048 * delta / 1000) < 0) {
                                                        tiltAngle = 0;
                                                    }
                                                } else if (tiltAngle < 0 && (tiltAngle += 258048 * delta / 1000) > 0) {
                                                    tiltAngle = 0;
                                                }
                                            }
                                        } else if (tiltTimer > 350 && !checkKey(rightKey, (byte) 64) && !checkKey(leftKey, (byte) 64)
                                                || tiltLocked != 0) {
                                            if (tiltAngle > 0) {
                                                if ((tiltAngle -= 258048 * delta / 1000) < 0) {
                                                    tiltAngle = 0;
                                                }
                                            } else if (tiltAngle < 0 && (tiltAngle += 258048 * delta / 1000) > 0) {
                                                tiltAngle = 0;
                                            }
                                        }
                                        rotation = tiltAngle >> 12;
                                        // jumpCooldown counts down each frame, and charging starts
                                        // only once it is below 0, 500 ms after a jump.
                                        jumpCooldown -= delta;
                                        if (actionsLocked == 0) {
                                            // altControls: releasing key 18, the center strip,
                                            // makes every grounded non-highlight blob jump with
                                            // the charged power, as well as any blob in state 6 or
                                            // 7. Holding the key charges delta << 4 per frame, 560
                                            // at 35 ms, up to 8704.
                                            if (altControls) {
                                                if (checkKey((byte) 18, (byte) -128)) {
                                                    for (int i = 0; i < blobs.size(); i++) {
                                                        Vehicle blob = (Vehicle) blobs.elementAt(i);
                                                        // With several blobs, each is made inactive first.
                                                        if (blobs.size() != 1) {
                                                            blob.active = false;
                                                        }
                                                        if (blob.color != Vehicle.highlightColor && (blob.collided || blob.onTrack)
                                                                || blob.getState() == 7 || blob.getState() == 6) {
                                                            blob.jump(jumpPower);
                                                        }
                                                        // A state-6 blob restarts the split animations once
                                                        // slot 0 has run for any time.
                                                        if (blob.getState() == 6 && animElapsed(0) > 0) {
                                                            startAnim(12, 2050, 0);
                                                            startAnim(13, 2050, 1);
                                                            startAnim(14, 2050, 2);
                                                            blob.timer = 0;
                                                        }
                                                    }
                                                    jumpPower = 0;
                                                    jumpCooldown = 500;
                                                }
                                                if (checkKey((byte) 18, (byte) 64) && jumpCooldown < 0) {
                                                    jumpPower += delta << 4;
                                                    if (jumpPower > 8704) {
                                                        jumpPower = 8704;
                                                    }
                                                    tiltTimer = 0;
                                                }
                                            } else {
                                                // Tilt-key controls: releasing one tilt key while
                                                // the other is held, or both in the same frame,
                                                // jumps; holding both charges.
                                                if (checkKey(rightKey, (byte) -128) && checkKey(leftKey, (byte) 64)
                                                        || checkKey(leftKey, (byte) -128) && checkKey(rightKey, (byte) 64)
                                                        || checkKey(leftKey, (byte) -128) && checkKey(rightKey, (byte) -128)) {
                                                    for (int i = 0; i < blobs.size(); i++) {
                                                        Vehicle blob = (Vehicle) blobs.elementAt(i);
                                                        if (blobs.size() != 1) {
                                                            blob.active = false;
                                                        }
                                                        if (blob.color != Vehicle.highlightColor && (blob.collided || blob.onTrack)
                                                                || blob.getState() == 7 || blob.getState() == 6) {
                                                            blob.jump(jumpPower);
                                                        }
                                                        if (blob.getState() == 6 && animElapsed(0) > 0) {
                                                            startAnim(12, 2050, 0);
                                                            startAnim(13, 2050, 1);
                                                            startAnim(14, 2050, 2);
                                                            blob.timer = 0;
                                                        }
                                                    }
                                                    jumpPower = 0;
                                                    jumpCooldown = 500;
                                                }
                                                if (checkKey(leftKey, (byte) 64) && checkKey(rightKey, (byte) 64) && jumpCooldown < 0) {
                                                    jumpPower += delta << 4;
                                                    if (jumpPower > 8704) {
                                                        jumpPower = 8704;
                                                    }
                                                }
                                            }
                                            // A hold longer than 500 ms with several blobs gathers
                                            // them. During the first 100 ms of each 500, grounded
                                            // default-colored blobs get 850 toward the main blob's
                                            // x and -2850 vertically.
                                            if (holdTime > 500 && !ignoreHold && !tutorialActive) {
                                                if (blobs.size() > 1) {
                                                    gathering = true;
                                                    if ((gatherTimer += delta) / 100 % 5 == 0) {
                                                        int mainX = mainBlob.posX;
                                                        mainBlob.detached = false;
                                                        for (int i = 0; i < blobs.size(); i++) {
                                                            Vehicle blob = (Vehicle) blobs.elementAt(i);
                                                            blob.detached = false;
                                                            blob.jumped = true;
                                                            if (blob.getState() != 4 && blob.getState() != 5 && blob.color == Vehicle.defaultColor
                                                                    && blob.onTrack) {
                                                                if (blob.posX > mainX) {
                                                                    blob.velX = -gatherSpeedX;
                                                                    blob.velY = -gatherSpeedY;
                                                                } else if (blob.posX < mainX) {
                                                                    blob.velX = gatherSpeedX;
                                                                    blob.velY = -gatherSpeedY;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (holdTime > 0 && !checkKey((byte) 21, (byte) 64) && !ignoreHold && !tutorialActive) {
                                                // A shorter hold that ends with key 21 no longer
                                                // held splits every resting multi-link blob.
                                                for (int i = 0; i < blobs.size(); i++) {
                                                    Vehicle blob = (Vehicle) blobs.elementAt(i);
                                                    if (blob.getState() == 0 && blob.getState() == 0 && blob.linkCount > 1) {
                                                        blob.setState(2);
                                                        splitting = true;
                                                    }
                                                }
                                            } else {
                                                gathering = false;
                                            }
                                            // holdTime grows on frames where key 21 reports a
                                            // release or key 27 is held, and resets on every other
                                            // frame.
                                            if (!checkKey((byte) 21, (byte) -128) && !checkKey((byte) 27, (byte) 64)) {
                                                holdTime = 0;
                                            } else {
                                                holdTime += delta;
                                            }
                                        }
                                        // While splitting, the three split animations loop by
                                        // restarting when they end.
                                        if (splitting) {
                                            if (!updateAnim(12, delta)) {
                                                startAnim(12, 2050, 0);
                                            }
                                            if (!updateAnim(13, delta)) {
                                                startAnim(13, 2050, 1);
                                            }
                                            if (!updateAnim(14, delta)) {
                                                startAnim(14, 2050, 2);
                                            }
                                        }
                                        // Hint sequence: 1 waits for a level view and a slow or
                                        // detached main blob; 2 opens the panel; 3 shows and
                                        // scrolls the text until another key; 4 closes it and
                                        // marks the hotspot visited.
                                        if (hint != null && blobs.size() != 0) {
                                            Vehicle first = (Vehicle) blobs.elementAt(0);
                                            switch (hintState) {
                                                case 1:
                                                    if (rotation == 0 && (Trig.length(first.velX, first.velY) < 150 || first.detached)) {
                                                        hintState = 2;
                                                        startAnim(6, 7169, 0);
                                                    }
                                                    break;
                                                case 2:
                                                    if (!updateAnim(6, delta)) {
                                                        hintState = 3;
                                                        setFont(textFont);
                                                        int boxX = GameCanvasView.screenWidth + dialogSprites[8].offsetX;
                                                        short boxWidth = dialogSprites[8].width;
                                                        int boxY = GameCanvasView.screenHeight + dialogSprites[8].offsetY + dialogSprites[8].height;
                                                        int boxHeight = dialogSprites[9].offsetY - dialogSprites[8].offsetY - dialogSprites[8].height;
                                                        hintBox = new ScrollableText(this, textFont, hint.getLabel(), boxX, boxY, boxWidth, boxHeight, 3);
                                                        // Scroll touch areas on keys 18 and 24 are added
                                                        // only when the text overflows the box. They take
                                                        // the place of the center strip until setupControls
                                                        // runs at close.
                                                        if (hintBox.scrollOffset + hintBox.visibleCount < hintBox.lines.length) {
                                                            int arrowWidth = barSprites[4].width + 20;
                                                            int arrowHeight = barSprites[3].height + 20;
                                                            int centerX = hintBox.x + hintBox.width / 2 - (GameCanvasView.screenWidth - 360 >> 1);
                                                            removeTouchArea((byte) 18);
                                                            removeTouchArea((byte) 24);
                                                            addTouchArea(centerX - arrowWidth / 2 - 20, hintBox.y - arrowHeight - 15,
                                                                    arrowWidth + 40, arrowHeight + 30, (byte) 18);
                                                            addTouchArea(centerX - arrowWidth / 2 - 20, hintBox.y + hintBox.height - 15,
                                                                    arrowWidth + 40, arrowHeight + 30, (byte) 24);
                                                        }
                                                        if (hint.getHotspotId() == 5) {
                                                            tutorialActive = false;
                                                        }
                                                    }
                                                    break;
                                                case 3:
                                                    updateAnim(6, delta);
                                                    if (checkKey((byte) 18, (byte) 63) || checkKey((byte) 1, (byte) 63)) {
                                                        hintBox.scroll(1);
                                                    } else if (checkKey((byte) 24, (byte) 63) || checkKey((byte) 6, (byte) 63)) {
                                                        hintBox.scroll(2);
                                                    } else if (anyKeyPressed) {
                                                        hintState = 4;
                                                        startAnim(6, 7169, 2);
                                                        setupControls();
                                                    }
                                                    break;
                                                case 4:
                                                    if (!updateAnim(6, delta)) {
                                                        hint.markVisited();
                                                        hint = null;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (goalReached && blobs.size() != 0) {
                                            Vehicle first = (Vehicle) blobs.elementAt(0);
                                            // Goal sequence: 1 waits until the main blob rests on
                                            // the track with a level view. 2 raises the flag for
                                            // 2275 ms while grounded blobs freeze and their
                                            // heading eases by a fifth per frame. 3 runs five
                                            // fireworks until goalTime passes 11375, then the
                                            // results follow.
                                            switch (goalState) {
                                                case 1:
                                                    if (first.onTrack && Trig.length(first.velX, first.velY) < 150 && rotation == 0) {
                                                        startAnim(35, 2051, 0);
                                                        goalState = 2;
                                                        goalTime = 0;
                                                    }
                                                    splitting = false;
                                                    break;
                                                case 2:
                                                    {
                                                        updateAnim(35, delta);
                                                        goalTime += delta;
                                                        if (goalTime > 2275) {
                                                            goalState = 3;
                                                            int seed = (int) System.currentTimeMillis();
                                                            fireworks = new Firework[5];
                                                            for (int i = 0; i < 5; i++) {
                                                                fireworks[i] = new Firework(this);
                                                                // Launch values are (i + 3) * seed % 500 + 1200,
                                                                // with seed taken from the clock. The seed can be
                                                                // negative, so the values fall between 701 and 1699.
                                                                fireworks[i].launch((i + 3) * seed % 500 + 1200, GameCanvasView.screenWidth / 2,
                                                                        GameCanvasView.screenHeight / 4, GameCanvasView.screenWidth,
                                                                        GameCanvasView.screenHeight / 3 << 1);
                                                            }
                                                        }
                                                        for (int i = 0; i < blobs.size(); i++) {
                                                            Vehicle blob = (Vehicle) blobs.elementAt(i);
                                                            if (blob.onTrack) {
                                                                blob.setState(9);
                                                                blob.velX = 0;
                                                                blob.velY = 0;
                                                                if (blob.heading != 0) {
                                                                    blob.heading -= blob.heading / 5;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                case 3:
                                                    {
                                                        int seed = (int) System.currentTimeMillis();
                                                        for (int i = 0; i < 5; i++) {
                                                            // A firework relaunches when its update returns
                                                            // true.
                                                            if (fireworks[i].update(delta)) {
                                                                fireworks[i].launch((i + 3) * seed % 500 + 1200, GameCanvasView.screenWidth / 2,
                                                                        GameCanvasView.screenHeight / 4, GameCanvasView.screenWidth,
                                                                        GameCanvasView.screenHeight / 3 << 1);
                                                            }
                                                        }
                                                        goalTime += delta;
                                                        if (goalTime > 11375) {
                                                            nextScene = 9;
                                                        }
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        // A key-21 release or a held key 27 ends the hold block
                                        // set by the pause menu.
                                        if (checkKey((byte) 21, (byte) -128) || checkKey((byte) 27, (byte) 64)) {
                                            ignoreHold = false;
                                        }
                                        // Releasing the left soft key after the goal goes straight
                                        // to results.
                                        if (goalReached && checkKey((byte) 27, (byte) -128)) {
                                            nextScene = 9;
                                        }
                                        // The camera and visible set refresh again after movement,
                                        // so drawing uses the final positions.
                                        cameraX = mainBlob.posX + 2048 >> 12;
                                        cameraY = mainBlob.posY + 2048 >> 12;
                                        Vehicle.setAngle(rotation);
                                        level.queryVisible(cameraX, cameraY);
                                    }
                                    break;
                                }
                            // TitleScene scenes: 3 goes on to level loading when finished, and 4
                            // returns to boot loading without a clear.
                            case 3:
                                updateKeys();
                                if (!paused) {
                                    cutscene.update(delta);
                                    if (cutscene.isFinished()) {
                                        nextScene = 6;
                                    }
                                }
                                break;
                            case 4:
                                updateKeys();
                                if (!paused) {
                                    cutscene.update(delta);
                                    if (cutscene.isFinished()) {
                                        levelCleared = false;
                                        nextScene = 5;
                                    }
                                }
                                break;
                            case 5:
                                updateKeys();
                                // loadingTick is set and tested at once, so one boot step runs
                                // every frame.
                                loadingTick = true;
                                if (loadingTick) {
                                    loadingTick = false;
                                    switch (loadStep) {
                                        case 0:
                                            barSprites = ResourceBank.loadFrames(1031);
                                            if (multiLocale) {
                                                loadStrings(1046);
                                            } else {
                                                setLocale(locale);
                                            }
                                            barLeftWidth = barSprites[0].width;
                                            barTileWidth = barSprites[1].width;
                                            barHeight = barSprites[1].height;
                                            barRightWidth = barSprites[2].width;
                                            if (textFont == null) {
                                                textFont = ResourceBank.decodeFrames(6144, ResourceBank.getBytes(6149));
                                            }
                                            if (softKeyFont == null) {
                                                softKeyFont = ResourceBank.decodeFrames(6144, ResourceBank.getBytes(6147));
                                            }
                                            if (highlightFont == null) {
                                                highlightFont = ResourceBank.decodeFrames(6144, ResourceBank.getBytes(6148));
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (loadStep > 0 && loadStep < 10) {
                                        menu.loadScreenResources(loadStep - 1);
                                    }
                                    if (loadStep < 9) {
                                        if (loadStep < 38) {
                                            loadStep++;
                                        }
                                        break;
                                    }
                                    dialogSprites = ResourceBank.loadFrames(7171);
                                    loadAnim(7169);
                                    startAnim(91, 7169, 4);
                                    if (readRecord(20) == null) {
                                        if (saveRecord(20, new byte[480])) {
                                            saveRecord(20, null);
                                            nextScene = 1;
                                        }
                                    } else {
                                        nextScene = 1;
                                    }
                                }
                                break update;
                            case 6:
                                updateKeys();
                                // Level loading is spread across frames by loadStep. Assets load
                                // in steps 1 to 13, the level object is created at 15, and
                                // level.loadStep() runs for steps 16 to 40. The start blob appears
                                // at 39, short garbage-collection pauses follow, and play begins
                                // at step 50. The loading bar shows loadStep / 50.
                                switch (loadStep) {
                                    case 1:
                                        synchronized (this) {
                                            controlSprites = ResourceBank.loadFrames(GameCanvasView.screenHeight >= 350 ? 30721 : -1);
                                            pauseMenu = new Menu();
                                            pauseMenu.reset();
                                            pauseMenu.add(readString(34), 4, 0, 0);
                                            pauseMenu.add(readString(13), 4, 2, 0);
                                            pauseMenu.add(readString(35), 4, 3, 0);
                                            pauseMenu.add(new Object[]{readString(36), readString(37)}, 4, 4, 3, soundEnabled ? 0 : 1, 2);
                                            pauseMenu.add(new Object[]{readString(70), readString(71)}, 4, 7, 3, hintsEnabled ? 0 : 1, 2);
                                            pauseMenu.add(readString(33), 4, 5, 0);
                                            pauseMenu.build();
                                            break;
                                        }
                                    case 2:
                                        menu = new MenuScreen(this, pauseMenu);
                                        menu.menuList.select(4, 0);
                                        menu.setArea(GameCanvasView.screenWidth / 2, 0, 0, GameCanvasView.screenHeight);
                                        break;
                                    case 3:
                                        digitFont = ResourceBank.loadFrames(4099);
                                        counterSprites = ResourceBank.loadFrames(2057);
                                        break;
                                    case 4:
                                        splitSprites = ResourceBank.loadFrames(2059);
                                        loadAnim(2050);
                                        startAnim(12, 2050, 0);
                                        startAnim(13, 2050, 1);
                                        startAnim(14, 2050, 2);
                                        break;
                                    case 5:
                                        loadAnim(2052);
                                        startAnim(44, 2052, 8);
                                        startAnim(45, 2052, 9);
                                        startAnim(46, 2052, 9);
                                        startAnim(47, 2052, 9);
                                        startAnim(48, 2052, 9);
                                        startAnim(36, 2052, 0);
                                        break;
                                    case 6:
                                        startAnim(37, 2052, 1);
                                        startAnim(38, 2052, 2);
                                        startAnim(39, 2052, 3);
                                        startAnim(40, 2052, 4);
                                        break;
                                    case 7:
                                        startAnim(41, 2052, 5);
                                        startAnim(42, 2052, 6);
                                        startAnim(43, 2052, 7);
                                        break;
                                    case 8:
                                        arrowSprites = ResourceBank.loadFrames(2063);
                                        itemSprites = ResourceBank.loadFrames(2061);
                                        effectSprites = ResourceBank.loadFrames(2062);
                                        Firework.init(this);
                                        break;
                                    case 9:
                                        levelId = levelCodes[selectedLevel];
                                        levelResource = levelId;
                                        worldIndex = selectedLevel % 5;
                                        break;
                                    case 10:
                                        {
                                            this.fruitCollected = 0;
                                            this.medalsCollected = 0;
                                            this.rescued = 0;
                                            secretCount = 0;
                                            offscreenAnims = new int[4];
                                            offscreenTimers = new int[4];
                                            this.offscreenOffsets = new int[4][2];
                                            offscreenPositions = new int[4][2];
                                            offscreenCounts = new int[4];
                                            rotation = 0;
                                            tiltAngle = 0;
                                            blobs.removeAllElements();
                                            break;
                                        }
                                    case 11:
                                        Chaser.engine = this;
                                        Chaser.targets = blobs;
                                        blobSprites = ResourceBank.loadFrames(2054);
                                        loadAnim(2048);
                                        startAnim(7, 2048, 0);
                                        startAnim(8, 2048, 1);
                                        startAnim(9, 2048, 1);
                                        startAnim(10, 2048, 1);
                                        break;
                                    case 12:
                                        hint = null;
                                        break;
                                    case 13:
                                        goalSprites = ResourceBank.loadFrames(2060);
                                        loadAnim(2051);
                                        startAnim(35, 2051, 0);
                                        goalReached = false;
                                        break;
                                    case 15:
                                        level = new Level(this, levelResource, blobs, worldIndex);
                                        break;
                                    default:
                                        break;
                                }
                                if (loadStep > 15 && loadStep <= 40) {
                                    level.loadStep();
                                }
                                if (loadStep == 39) {
                                    addBlob(level.offsetX, level.offsetY, 40960);
                                    cameraX = level.offsetX >> 12;
                                    cameraY = level.offsetY >> 12;
                                    Marker.setBlobs(blobs);
                                    Renderer.setBlobs(blobs);
                                    levelStartTime = System.currentTimeMillis();
                                    switch (worldIndex) {
                                        case 0:
                                            backgroundColor = 15919604;
                                            musicTrack = 1;
                                            break;
                                        case 1:
                                            backgroundColor = 15201279;
                                            musicTrack = 1;
                                            break;
                                        case 2:
                                            backgroundColor = 14414063;
                                            musicTrack = 3;
                                            break;
                                        case 3:
                                            backgroundColor = 6530815;
                                            musicTrack = 1;
                                            break;
                                        case 4:
                                            backgroundColor = 8073282;
                                            musicTrack = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (loadStep > 39) {
                                    VM.fakeGC();
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {}
                                }
                                if (loadStep == 50) {
                                    nextScene = 2;
                                    setupControls();
                                }
                                if (loadStep < 50) {
                                    loadStep++;
                                }
                                updateKeys();
                                break;
                            case 7:
                                nextScene = 3;
                                break;
                            case 8:
                                nextScene = 4;
                                break;
                            case 9:
                                updateKeys();
                                if (!paused && !showingHelp && !showingConfirm) {
                                    if (checkKey((byte) 27, (byte) 63)) {
                                        nextScene = 5;
                                        levelCleared = true;
                                        break;
                                    }
                                    if (checkKey((byte) 29, (byte) 63)) {
                                        paused = true;
                                        menu.refreshOverlay();
                                        sound.stop();
                                    }
                                    break;
                                }
                                updateOverlay(delta);
                                break;
                            case 10:
                                updateKeys();
                                if (!paused && !showingHelp && !showingConfirm) {
                                    if (checkKey((byte) 29, (byte) 63)) {
                                        paused = true;
                                        menu.refreshOverlay();
                                        sound.stop();
                                        nextScene = 5;
                                        levelCleared = false;
                                        break;
                                    }
                                    if (checkKey((byte) 27, (byte) 63)) {
                                        onEvent(1, 4, 3, 0);
                                        gameOver = false;
                                        goalReached = false;
                                        goalState = 0;
                                        paused = false;
                                        setupControls();
                                        showingConfirm = false;
                                        showingHelp = false;
                                        nextScene = 6;
                                        splitting = false;
                                    }
                                    break;
                                }
                                updateOverlay(delta);
                                break;
                            case 11:
                                {
                                    updateAnim(91, delta);
                                    updateKeys();
                                    if (checkKey((byte) 29, (byte) 63) || checkKey((byte) 4, (byte) 63)) {
                                        onEvent(3);
                                    } else if (checkKey((byte) 6, (byte) 63) || checkKey((byte) 24, (byte) 63)) {
                                        hintBox.scroll(2);
                                    } else if (checkKey((byte) 1, (byte) 63) || checkKey((byte) 18, (byte) 63)) {
                                        hintBox.scroll(1);
                                    }
                                    setSoftKeys(-1, 23);
                                    break;
                                }
                            default:
                                break;
                        }
                        if (fadeMode != 0) {
                            fadeTime += delta;
                            if (fadeTime >= fadeDuration) {
                                if (fadeMode == 1) {
                                    fadeMode = 2;
                                    maxFrameTime = 100;
                                } else if (fadeMode == 3) {
                                    fadeMode = 4;
                                    maxFrameTime = 100;
                                }
                            } else if (fadeMode == 1) {
                                fadeAlpha = 255 - fadeTime * 255 / fadeDuration;
                            } else if (fadeMode == 3) {
                                fadeAlpha = fadeTime * 255 / fadeDuration;
                            }
                        }
                        // Only the oldest pointer event is taken each frame. A release ends the
                        // menu drag. A drag over a dialog or the save-error text scrolls
                        // through handleDrag() and drops the rest of the queue. A press in the
                        // pause menu selects.
                        if (hasPointerEvent = pollPointer()) {
                            if ((pointerEventType = pointerType) == 3 && menu != null) {
                                menu.resetDrag(-1);
                            }
                            if (pointerEventType == 2 && (MenuScreen.dialogState == 1 || showingHelp || scene == 11)) {
                                if (menu != null) {
                                    menu.handleDrag();
                                }
                                resetPointerQueue();
                            } else if (pointerEventType == 1 && paused && !showingConfirm && !showingHelp) {
                                if (menu != null) {
                                    menu.handleTouchSelect();
                                }
                            } else if (menu != null) {
                                menu.resetDrag(-1);
                            }
                        }
                        System.currentTimeMillis();
                    }
                }
                if (quit) {
                    return;
                }
                if (soundTask != null) {
                    soundTask.run();
                }
                if (quit) {
                    return;
                }
                if (isShown() && runState != 1) {
                    repaintAll = fullRepaint;
                    fullRepaint = false;
                    Graphics graphics = getGraphics();
                    if (graphics == null) {
                        fullRepaint = true;
                    } else {
                        int width = GameCanvasView.screenWidth;
                        int height = GameCanvasView.screenHeight;
                        if (width != layoutWidth || height != layoutHeight) {
                            if (repaintAll) {
                                int marginY = height - layoutHeight + 1 >>> 1;
                                graphics.setColor(-16777216);
                                if (marginY > 0) {
                                    if (layoutOffsetY > 0) {
                                        graphics.fillRect(0, 0, width, layoutOffsetY);
                                    }
                                    graphics.fillRect(0, height - marginY, width, marginY);
                                }
                                int marginX = width - layoutWidth + 1 >>> 1;
                                if (marginX > 0) {
                                    if (layoutOffsetX > 0) {
                                        graphics.fillRect(0, layoutOffsetY, layoutOffsetX, layoutHeight);
                                    }
                                    graphics.fillRect(width - marginX, layoutOffsetY, marginX, layoutHeight);
                                }
                            }
                            graphics.translate(layoutOffsetX, layoutOffsetY);
                        }
                        if (useDualImage) {
                            graphics.setColor(16777215);
                            graphics.setClip(0, 0, 640, 360);
                            graphics.fillRect(0, 0, 640, 360);
                            graphics.drawImage(dualImage, 320, 180, 3);
                        } else {
                            graphics.setClip(0, 0, layoutWidth, layoutHeight);
                            if (useDualImage) {
                                graphics.setColor(16777215);
                                graphics.setClip(0, 0, 640, 360);
                                graphics.fillRect(0, 0, 640, 360);
                                graphics.drawImage(dualImage, 320, 180, 3);
                            } else {
                                if (LocoRocoMIDlet.doubleBuffer) {
                                    screenGraphics = graphics;
                                    graphics = backBufferGraphics;
                                }
                                paintTime = System.currentTimeMillis();
                                switch (scene) {
                                    case 1:
                                        menu.draw(graphics);
                                        frameCounter++;
                                        break;
                                    case 2:
                                        paintLevel(graphics);
                                        break;
                                    case 3:
                                        cutscene.draw(graphics);
                                        break;
                                    case 4:
                                        cutscene.draw(graphics);
                                        break;
                                    case 5:
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                                        logoWidth = this.logoImage.getWidth();
                                        logoHeight = this.logoImage.getHeight();
                                        graphics.translate(0, -logoOffset);
                                        logoSprites[0].draw(graphics, (GameCanvasView.screenWidth - logoSprites[0].width) / 2,
                                                (GameCanvasView.screenHeight - logoHeight) / 2, 0);
                                        graphics.drawImage(this.logoImage, (GameCanvasView.screenWidth - logoWidth) / 2,
                                                GameCanvasView.screenHeight / 2, 0);
                                        graphics.setColor(6645093);
                                        graphics.fillRect((GameCanvasView.screenWidth - logoWidth) / 2, GameCanvasView.screenHeight / 2
                                                + logoSprites[0].offsetY + logoSprites[0].height + 5 + logoHeight, logoWidth, loadBarHeight);
                                        graphics.setColor(15132390);
                                        graphics.fillRect((GameCanvasView.screenWidth - logoWidth) / 2 + 1, GameCanvasView.screenHeight / 2
                                                + logoSprites[0].offsetY + logoSprites[0].height + 5 + 1 + logoHeight, logoWidth - 2,
                                                loadBarHeight - 2);
                                        graphics.setColor(16235037);
                                        graphics.fillRect((GameCanvasView.screenWidth - logoWidth) / 2 + 1, GameCanvasView.screenHeight / 2
                                                + logoSprites[0].offsetY + logoSprites[0].height + 5 + 1 + logoHeight,
                                                (logoWidth - 2) * loadStep / 9, loadBarHeight - 2);
                                        graphics.translate(0, logoOffset);
                                        break;
                                    case 6:
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                                        logoWidth = this.logoImage.getWidth();
                                        logoHeight = this.logoImage.getHeight();
                                        graphics.translate(0, -logoOffset);
                                        logoSprites[0].draw(graphics, (GameCanvasView.screenWidth - logoSprites[0].width) / 2,
                                                (GameCanvasView.screenHeight - logoHeight) / 2, 0);
                                        graphics.drawImage(this.logoImage, (GameCanvasView.screenWidth - logoWidth) / 2,
                                                GameCanvasView.screenHeight / 2, 0);
                                        graphics.setColor(6645093);
                                        graphics.fillRect((GameCanvasView.screenWidth - logoWidth) / 2, GameCanvasView.screenHeight / 2
                                                + logoSprites[0].offsetY + logoSprites[0].height + 5 + logoHeight, logoWidth, loadBarHeight);
                                        graphics.setColor(15132390);
                                        graphics.fillRect((GameCanvasView.screenWidth - logoWidth) / 2 + 1, GameCanvasView.screenHeight / 2
                                                + logoSprites[0].offsetY + logoSprites[0].height + 5 + 1 + logoHeight, logoWidth - 2,
                                                loadBarHeight - 2);
                                        graphics.setColor(16235037);
                                        graphics.fillRect((GameCanvasView.screenWidth - logoWidth) / 2 + 1, GameCanvasView.screenHeight / 2
                                                + logoSprites[0].offsetY + logoSprites[0].height + 5 + 1 + logoHeight,
                                                (logoWidth - 2) * loadStep / 50, loadBarHeight - 2);
                                        graphics.translate(0, logoOffset);
                                        break;
                                    case 9:
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                                        graphics.drawImage(resultsTitle, GameCanvasView.screenWidth / 2, 10, 17);
                                        if (!paused && !showingHelp && !showingConfirm) {
                                            int badgeShift;
                                            int starShift;
                                            int badgeFrame;
                                            if (locale.equals("en")) {
                                                badgeShift = 0;
                                                starShift = 25;
                                                badgeFrame = 18;
                                            } else if (locale.equals("fr")) {
                                                badgeShift = 0;
                                                starShift = 25;
                                                badgeFrame = 20;
                                            } else if (!locale.equals("it") && !locale.equals("de")) {
                                                if (locale.equals("es")) {
                                                    badgeShift = 10;
                                                    starShift = 35;
                                                    badgeFrame = 21;
                                                } else if (locale.equals("pt")) {
                                                    badgeShift = 5;
                                                    starShift = 30;
                                                    badgeFrame = 22;
                                                } else {
                                                    badgeShift = 0;
                                                    starShift = 25;
                                                    badgeFrame = 0;
                                                }
                                            } else {
                                                badgeShift = 0;
                                                starShift = 25;
                                                badgeFrame = 19;
                                            }
                                            graphics.translate(8, 0);
                                            setFont(resultFontLarge);
                                            drawString(graphics, new StringBuffer().append(this.resultCount).toString(), 116, 72, 40);
                                            resultSprites[3].draw(graphics, 120, 72, 0);
                                            setFont(resultFontSmall);
                                            drawString(graphics, "10", 124, 72, 20);
                                            resultSprites[4].draw(graphics, 48, 72, 0);
                                            if (bestCount) {
                                                resultSprites[13].draw(graphics, 192 - starShift, 63, 0);
                                                resultSprites[badgeFrame].draw(graphics, 192 - badgeShift, 72, 0);
                                            }
                                            setFont(resultFontLarge);
                                            drawString(graphics, new StringBuffer().append(resultFruit).toString(), 116, 112, 40);
                                            resultSprites[3].draw(graphics, 120, 112, 0);
                                            setFont(resultFontSmall);
                                            drawString(graphics, new StringBuffer().append(resultFruitTotal).toString(), 124, 112, 20);
                                            resultSprites[5].draw(graphics, 48, 112, 0);
                                            if (bestFruit) {
                                                resultSprites[13].draw(graphics, 192 - starShift, 103, 0);
                                                resultSprites[badgeFrame].draw(graphics, 192 - badgeShift, 112, 0);
                                            }
                                            setFont(resultFontLarge);
                                            drawString(graphics, new StringBuffer().append(this.resultMedals).toString(), 116, 152, 40);
                                            resultSprites[3].draw(graphics, 120, 152, 0);
                                            setFont(resultFontSmall);
                                            drawString(graphics, "3", 124, 152, 20);
                                            resultSprites[6].draw(graphics, 48, 152, 0);
                                            if (bestMedals) {
                                                resultSprites[13].draw(graphics, 192 - starShift, 143, 0);
                                                resultSprites[badgeFrame].draw(graphics, 192 - badgeShift, 152, 0);
                                            }
                                            setFont(resultFontLarge);
                                            resultSprites[7].draw(graphics, 48, 192, 0);
                                            drawString(graphics, timeText, 120, 192 - getFontHeight() / 2, 17);
                                            if (bestTime) {
                                                resultSprites[13].draw(graphics, 192 - starShift, 183, 0);
                                                resultSprites[badgeFrame].draw(graphics, 192 - badgeShift, 192, 0);
                                            }
                                            drawString(graphics, readString(78), 58, 232 - getFontHeight() / 2, 17);
                                            drawString(graphics, new StringBuffer().append(resultScore).toString(), 137,
                                                    232 - getFontHeight() / 2, 17);
                                            if (bestScore) {
                                                resultSprites[13].draw(graphics, 192 - starShift, 223, 0);
                                                resultSprites[badgeFrame].draw(graphics, 192 - badgeShift, 232, 0);
                                            }
                                            graphics.translate(-8, 0);
                                        }
                                        if (paused) {
                                            if (MenuScreen.dialogState == 2) {
                                                drawAnim(graphics, dialogSprites, 92, GameCanvasView.canvasWidth >> 1, GameCanvasView.screenHeight, 0);
                                            } else {
                                                menu.drawList(graphics);
                                            }
                                        }
                                        if (!showingHelp && !showingConfirm) {
                                            break;
                                        }
                                        if (MenuScreen.dialogState == 0) {
                                            drawAnim(graphics, dialogSprites, 90, GameCanvasView.canvasWidth >> 1, GameCanvasView.screenHeight, 0);
                                            break;
                                        }
                                        if (MenuScreen.dialogState == 1) {
                                            drawAnim(graphics, dialogSprites, 91, GameCanvasView.canvasWidth >> 1, GameCanvasView.screenHeight, 0);
                                            dialogBox.drawWithArrows(graphics, barSprites[3], barSprites[4]);
                                        }
                                        break;
                                    case 10:
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                                        setFont(gameOverFont);
                                        drawString(graphics, readString(77), GameCanvasView.screenWidth / 2, GameCanvasView.screenHeight / 2, 33);
                                        if (paused) {
                                            menu.drawList(graphics);
                                        }
                                        if (!showingHelp && !showingConfirm) {
                                            break;
                                        }
                                        if (MenuScreen.dialogState == 0) {
                                            drawAnim(graphics, dialogSprites, 90, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                                            break;
                                        }
                                        if (MenuScreen.dialogState == 1) {
                                            drawAnim(graphics, dialogSprites, 91, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                                            dialogBox.drawWithArrows(graphics, barSprites[3], barSprites[4]);
                                        }
                                        break;
                                    case 11:
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                                        drawAnim(graphics, dialogSprites, 91, GameCanvasView.screenWidth >> 1, GameCanvasView.canvasHeight, 0);
                                        hintBox.draw(graphics);
                                        hintBox.drawWithArrows(graphics, barSprites[3], barSprites[4]);
                                        break;
                                    default:
                                        break;
                                }
                                if (scene != -1) {
                                    if (menu != null && menu.getScreen() != 10) {
                                        setFont(softKeyFont);
                                    } else if (menu == null) {
                                        setFont(softKeyFont);
                                    }
                                    if (this.softKeyLabels[0] != null && MenuScreen.dialogState != 0 && MenuScreen.dialogState != 2) {
                                        if (softKeyBars) {
                                            int tiles = (measureString(this.softKeyLabels[0]) + 5) / barTileWidth;
                                            int x = 0;
                                            for (int i = 0; i < tiles; i++) {
                                                barSprites[1].draw(graphics, x, GameCanvasView.screenHeight + 2 - barSprites[1].height, 0);
                                                x += barSprites[1].width;
                                            }
                                            barSprites[2].draw(graphics, x, GameCanvasView.screenHeight + 2 - barSprites[1].height, 0);
                                        }
                                        drawString(graphics, this.softKeyLabels[0], 5, GameCanvasView.screenHeight, 36);
                                    }
                                    if (this.softKeyLabels[1] != null && MenuScreen.dialogState != 0 && MenuScreen.dialogState != 2) {
                                        if (softKeyBars) {
                                            int tiles = Math.max(1, (measureString(this.softKeyLabels[1]) + 5) / barTileWidth);
                                            int x = GameCanvasView.screenWidth;
                                            for (int i = 0; i < tiles; i++) {
                                                x -= barSprites[1].width;
                                                barSprites[1].draw(graphics, x, GameCanvasView.screenHeight + 2 - barSprites[1].height, 0);
                                            }
                                            int capX = x - barSprites[0].width;
                                            barSprites[0].draw(graphics, capX, GameCanvasView.screenHeight + 2 - barSprites[1].height, 0);
                                        }
                                        drawString(graphics, this.softKeyLabels[1], GameCanvasView.screenWidth - 5, GameCanvasView.screenHeight, 40);
                                    }
                                    graphics.setColor(0);
                                    int alpha = fadeAlpha;
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }
                                    int alphaByte = alpha & 0xff;
                                    if (fadeMode != 1 && fadeMode != 3) {
                                        if (fadeMode == 4) {
                                            fadeAlpha = 255;
                                            fillTriangleAlpha(graphics, 0, 0, 0, GameCanvasView.screenHeight << 1,
                                                    GameCanvasView.screenWidth << 1, 0, alphaByte);
                                        }
                                    } else {
                                        fillTriangleAlpha(graphics, 0, 0, 0, GameCanvasView.screenHeight << 1,
                                                GameCanvasView.screenWidth << 1, 0, alphaByte);
                                    }
                                }
                                System.currentTimeMillis();
                                if (LocoRocoMIDlet.doubleBuffer) {
                                    screenGraphics.setClip(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                                    screenGraphics.drawImage(backBuffer, 0, 0, 20);
                                }
                            }
                        }
                    }
                    flushGraphics();
                }
                if ((int) (System.currentTimeMillis() - frameStart) > slowFrameLimit && slowFrameLimit != 0) {
                    requestState(2);
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                resetTiming = true;
            }
            Thread.yield();
        }
    }

    @Override
    public final void showNotify() {
        if (!LocoRocoMIDlet.ignoreNotify) {
            requestState(2);
            // The host may call this on its event thread while startApp runs: both start the
            // thread under one lock, so only one game loop runs.
            synchronized (GameCanvas2.class) {
                if (thread == null) {
                    (thread = new Thread(this)).start();
                }
            }
        }
    }

    @Override
    public final void sizeChanged(int width, int height) {
        if (width > height) {
            try {
                dualImage = Image.createImage("/dual.png");
            } catch (Exception e) {}
            useDualImage = true;
            sound.stop();
        } else {
            useDualImage = false;
            dualImage = null;
            requestState(2);
        }
    }
}
