/*
 * MIDlet whose first startApp reads the application properties into static settings, builds the
 * GameCanvas2 screen, makes it current, requests state 2 and starts its loop thread. Later
 * startApp calls only forward showNotify, pauseApp forwards hideNotify, and destroyApp requests
 * state 3. A property that is missing or cannot be parsed leaves its setting at a default.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LocoRocoMIDlet extends MIDlet {
    /**
     * Set only when the wap type is 2 and Glu-Upsell-Enabled is "true"; upsellEnabled becomes true
     * only if the URL property is also present.
     */
    public static String upsellUrl;
    public static boolean upsellEnabled;
    public static boolean softkeyReversed = false;
    public static boolean doubleBuffer = false;
    public static boolean ignoreNotify = false;
    /**
     * Stays 0 when Glu-Idle-Threshold is absent and is reset to 0 when it is not a number.
     */
    public static int idleThreshold = 0;
    /**
     * Both key codes fall back to -6 and -7 when either property is missing, is not a number or
     * lies outside the byte range -128 to 127.
     */
    public static byte leftKeyCode = 0;
    public static byte rightKeyCode = 0;
    private GameCanvas2 gameScreen;
    /**
     * Makes sure the setup below runs on the first startApp only.
     */
    private volatile boolean started;

    @Override
    public void destroyApp(boolean error) {
        gameScreen.requestState(3);
    }

    @Override
    public void pauseApp() {
        gameScreen.hideNotify();
    }

    @Override
    public void startApp() {
        if (!started) {
            // Upsell and softkey settings only apply to WAP type 2
            int wapType = 0;
            // A missing property reaches parseInt as null, which throws NumberFormatException, so
            // wapType stays 0.
            try {
                wapType = Integer.parseInt(getAppProperty("Glu-Wap-Type"));
            } catch (Exception e) {
            }
            String property;
            if (wapType == 2) {
                // Upsell configuration
                property = getAppProperty("Glu-Upsell-Enabled");
                // The comparison ignores case, so "TRUE" also counts; any other value leaves the
                // upsell off.
                if (property != null && property.equalsIgnoreCase("true")) {
                    upsellUrl = getAppProperty("Glu-Upsell-URL");
                    if (upsellUrl != null) {
                        upsellEnabled = true;
                    }
                }
                // Softkey reverse
                property = getAppProperty("Glu-Softkey-Reverse");
                // This is reset only for wap type 2; for other types the flag keeps its current
                // value.
                if (property != null && property.equalsIgnoreCase("true")) {
                    softkeyReversed = true;
                } else {
                    softkeyReversed = false;
                }
            }
            // Canvas height variance
            property = getAppProperty("Glu-Canvas-Variance");
            if (property != null) {
                try {
                    // The value is added to the current height, so a height of 480 with "-20"
                    // becomes 460; text that is not a number is ignored.
                    GameCanvasView.screenHeight += Integer.parseInt(property);
                } catch (Exception e) {
                }
            }
            // Double buffer
            property = getAppProperty("Glu-Use-Double-Buffer");
            if (property != null && property.equalsIgnoreCase("true")) {
                doubleBuffer = true;
            } else {
                doubleBuffer = false;
            }
            // Ignore notify
            property = getAppProperty("Glu-Ignore-Notify");
            if (property != null && property.equalsIgnoreCase("true")) {
                ignoreNotify = true;
            } else {
                ignoreNotify = false;
            }
            // Idle threshold
            property = getAppProperty("Glu-Idle-Threshold");
            if (property != null) {
                try {
                    idleThreshold = Integer.parseInt(property);
                } catch (Exception e) {
                    idleThreshold = 0;
                }
            }
            // Key codes
            try {
                // Both codes are parsed in one try block, so if the right code fails after the
                // left one succeeds, both are replaced by the soft key defaults.
                leftKeyCode = Byte.parseByte(getAppProperty("Glu-Left-Key-Code"));
                rightKeyCode = Byte.parseByte(getAppProperty("Glu-Right-Key-Code"));
            } catch (Exception e) {
                leftKeyCode = GameCanvasView.softLeftCode;
                rightKeyCode = GameCanvasView.softRightCode;
            }
            // The flag is set before the screen exists, so any later startApp takes the showNotify
            // branch.
            started = true;
            gameScreen = new GameCanvas2(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            // State 2 is requested only after the screen has been made current on the display.
            gameScreen.requestState(2);
            // The thread field is static, and a loop thread is started only if none exists yet;
            // showNotify may start it at the same time, so both do it under one lock.
            synchronized (GameCanvas2.class) {
                if (GameCanvas2.thread == null) {
                    GameCanvas2.thread = new Thread(gameScreen);
                    GameCanvas2.thread.start();
                }
            }
        } else {
            // This is the resume path: later startApp calls only notify the existing screen.
            gameScreen.showNotify();
        }
    }
}
