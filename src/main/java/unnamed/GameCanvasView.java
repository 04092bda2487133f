/*
 * Full-screen game canvas that works out layout metrics from the real screen size into static
 * fields, turns game-action keys into number-key codes through a static table, and turns lifecycle
 * events into flags on the shared GameCanvas2 instance. The static defaults below apply only until
 * the constructor recomputes them from getWidth and getHeight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvasView extends GameCanvas {
    public static int centerLeft;
    /** Delimiter for bottom bar -> game area */
    public static int bottomEdge;
    public static int rightEdge;
    public static int screenWidth = 360;
    public static int screenHeight = 480;
    public static int canvasWidth = screenWidth;
    public static int canvasHeight = screenHeight;
    public static int bottomBarHeight = 35;
    /**
     * Default for a 480 pixel tall screen: ((480 - 268) >> 4) + 10 = 13 + 10 = 23.
     */
    public static int hudTop = (((screenHeight - 268) >> 4) + 10);
    public static byte softLeftCode = -6;
    public static byte softRightCode = -7;

    /** Mapping table for key codes -> internal key IDs */
    public static final byte[] keyMap = new byte[0x40];

    static {
        keyMap[27] = softLeftCode;
        keyMap[29] = softRightCode;
        keyMap[2] = -3;
        keyMap[6] = -2;
        keyMap[8] = -5;
        keyMap[5] = -4;
        keyMap[1] = -1;
        keyMap[10] = 42;
        keyMap[3] = 35;
        keyMap[16] = 48;
        keyMap[17] = 49;
        keyMap[18] = 50;
        keyMap[19] = 51;
        keyMap[20] = 52;
        keyMap[21] = 53;
        keyMap[22] = 54;
        keyMap[23] = 55;
        keyMap[24] = 56;
        keyMap[25] = 57;
    }

    public GameCanvasView() {
        super(false);
        setFullScreenMode(true);
        // Init canvas dimensions
        int w = getWidth();
        int h = getHeight();
        screenWidth = w;
        screenHeight = h;
        canvasWidth = w;
        canvasHeight = h;
        // On a 360 pixel wide screen centerLeft is 180 - 40 = 140 and rightEdge is 360 - 140 =
        // 220, which gives an 80 pixel band around the centre.
        centerLeft = (screenWidth >> 1) - 40;
        // Screens shorter than 350 pixels get a 25 pixel bottom bar; taller ones keep the current
        // value, 35 by default.
        if (screenHeight < 350) {
            bottomBarHeight = 25;
        }
        // For example, 480 - 35 = 445.
        bottomEdge = screenHeight - bottomBarHeight;
        rightEdge = screenWidth - centerLeft;
        hudTop = ((screenHeight - 268) >> 4) + 10;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * Maps the game actions of a key to the matching number key codes;
     * other keys are returned unchanged.
     */
    public final int mapKeyCode(int keyCode) {
        // Turns the directional pad into the keypad: UP gives 50 ('2'), LEFT 52 ('4'), RIGHT 54
        // ('6'), DOWN 56 ('8') and FIRE 53 ('5').
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
                keyCode = keyMap[18];
                break;
            case LEFT:
                keyCode = keyMap[20];
                break;
            case RIGHT:
                keyCode = keyMap[22];
                break;
            case DOWN:
                keyCode = keyMap[24];
                break;
            case FIRE:
                keyCode = keyMap[21];
                break;
            default:
                break;
        }
        return keyCode;
    }

    /** Handles lifecycle events; 3 exits the MIDlet, 0 to 2 reset the game state for resuming */
    public void onEvent(int event) {
        if (event == 3) {
            // The flag makes the exit path run at most once, and it is set before the sound is
            // stopped and the MIDlet is destroyed.
            if (GameCanvas2.getInstance().stopRequested) {
                return;
            }
            GameCanvas2.getInstance().stopRequested = true;

            if (GameCanvas2.getInstance().soundTask != null) {
                GameCanvas2.getInstance().soundTask.stop();
            }
            GameCanvas2.midlet.notifyDestroyed();
        }
        // This is a separate if rather than an else; event 3 never matches it, so an exit does not
        // also reset the frame state.
        if ((event == 0 || event == 1 || event == 2)) {
            GameCanvas2.getInstance().fullRepaint = true;
            GameCanvas2.getInstance().resetTiming = true;
            GameCanvas2.getInstance().clearKeys();
        }
    }

    /** Dispatches a lifecycle event; 1 and 2 are stored with a timestamp instead of handled at once */
    public final void requestState(int event) {
        // Once a stop has been requested, every later event is dropped, including another 3.
        if (GameCanvas2.getInstance().stopRequested) {
            return;
        }
        if (event == 3) {
            onEvent(event);
        } else if (event == 1 || event == 2) {
            // Events 1 and 2 are not passed to onEvent here; only the state and the time of the
            // request are stored.
            GameCanvas2.getInstance().pendingState = event;
            GameCanvas2.getInstance().pauseTime = System.currentTimeMillis();
        } else {
            // Any other event, for example 0, is handled at once.
            onEvent(event);
        }
    }
}
