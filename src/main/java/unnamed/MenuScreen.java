/*
 * Runs the front-end screens as a state machine keyed by the integer currentScreen. changeScreen
 * sets up a screen's soft keys, fades, dialog text and touch areas. update advances timers and
 * character animations each tick, draw renders the current screen, and pressKey and onEvent route
 * keys and menu callbacks per screen. The static dialogState tracks a dialog's open and close
 * animation, which update moves forward and draw reads. Results reach the caller through
 * pendingCommand, savedIndex and getSelectedLevel. loadScreenResources phase 7 reads sprites from
 * phase 1, and phase 8 uses the Menu made in phase 6.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameListener {
    /**
     * Dialog animation state shared by all instances: 0 while anim 90 plays, 1 once it has ended
     * and the text is shown, 2 while anim 92 plays, and -1 with no dialog. update moves 0 to 1 and
     * 2 to -1.
     */
    public static int dialogState = 0;
    private String infoText;
    public boolean animating;
    Menu menuList;
    private int currentScreen;
    /**
     * Target of the changeScreen call in progress; it is set before currentScreen, so the setup
     * branches can still compare against the screen being left.
     */
    private int requestedScreen = -1;
    /**
     * Count of middle tiles in each menu bar, shared with the static drawSliderItem; computeLayout
     * rounds it up and setArea recomputes it.
     */
    private static int pillarCount = 0;
    /**
     * Bar width from the widest label, set by computeLayout; setArea uses it instead of its width
     * argument whenever it is positive.
     */
    private int layoutEdge = 0;
    private int originX = 0;
    private int originY = 0;
    /**
     * Horizontal shift from originX to the bar's left edge, set to -menuWidth / 2 so that originX
     * is the bar centre.
     */
    private int shiftX = 0;
    private int itemCount = 0;
    /**
     * Number of rows drawn at once, at most maxItemsPerPage.
     */
    private int visibleCount;
    /**
     * Index of the first drawn row; onEvent and drawList keep the cursor row between scrollOffset
     * and scrollOffset + visibleCount - 1.
     */
    private int scrollOffset;
    int selectedIndex = 0;
    /**
     * Frame countdowns for the lit left and right arrows on screen 11.
     */
    private int leftArrowTimer;
    private int rightArrowTimer;
    /**
     * Saved statistics of the selected level, loaded by pressKey on screen 11 and drawn by draw.
     */
    private int coins;
    private int maxCoins;
    private int medals;
    private int rocos;
    private int bonus;
    /**
     * Pointer y where the current drag step began; -1 means the next handleDrag takes the pointer
     * position as the new start.
     */
    private int dragOrigin;
    private ScrollableText messageBox;
    private int idleTime;
    private static GameCanvas2 gameEngine;
    /**
     * Request left for the caller: 1, 3, 4 or 5, as set by onEvent and pressKey, and -1 for none.
     * No method here resets it.
     */
    int pendingCommand = -1;
    /**
     * Copy of selectedIndex taken when a level is confirmed on screen 11.
     */
    static int savedIndex = 0;
    private SpriteFrame[] iconSprites;
    private SpriteFrame[] overlaySprites;
    private SpriteFrame[] extraSprites;
    private SpriteFrame[] buttonSprites;
    private SpriteFrame[] backgroundSprites;
    private SpriteFrame[] characterSprites;
    SpriteFrame[] titleSprites;
    private SpriteFrame[] headerSprites;
    private Image background;
    /**
     * Animation id for each of the seven characters, in 15..25 once randomizeItem has run.
     */
    private int[] itemIndices;
    /**
     * Accumulated offsets for the seven characters as pairs: index 2i is x and index 2i+1 is y.
     */
    private int[] itemOffsets;
    private static int menuWidth = 0;
    private int maxItemsPerPage;
    private static int menuHeight = 0;
    private int shiftY = 0;
    /**
     * Seven x,y base positions for the characters on menu and dialog screens; phase 7 of
     * loadScreenResources replaces them with frame offsets.
     */
    private int[] focusLayout = new int[]{27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276};
    /**
     * Six x,y base positions used on screen 11, also replaced in phase 7.
     */
    private int[] detailLayout = new int[]{24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153};
    private static String wapMenuLabel = null;
    /**
     * Row data mirrored from menuList and refreshed when onEvent gets device bit 8; type 3 rows
     * hold an Object[] of labels rather than a String.
     */
    private Object[] menuItems;
    private int[] itemTypes;
    public static int pendingAction = 0;
    private static int blinkCounter = 0;
    /**
     * Last values passed to setPointerArea, kept so that updateViewport and resetView call it only
     * when something changed.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private static String warningText = null;

    /**
     * Keeps only the engine; menuList, menuItems and the sprites stay null until
     * loadScreenResources runs its phases.
     */
    public MenuScreen(GameCanvas2 engine) {
        int[] thresholds = new int[]{30, 45, 20, 195, 185, 93, 172, 156, 181, 225};
        this.dragOrigin = 0;
        gameEngine = engine;
    }

    /**
     * Takes an existing Menu, registers itself as its listener and sizes the bars at once. Screen
     * 12 forwards keys to that menu and forwards menu events to the engine.
     */
    public MenuScreen(GameCanvas2 engine, Menu menu) {
        int[] thresholds = new int[]{30, 45, 20, 195, 185, 93, 172, 156, 181, 225};
        this.dragOrigin = 0;
        gameEngine = engine;
        this.menuItems = menu.getItems();
        this.menuList = menu;
        this.menuList.setListener(this);
        this.computeLayout();
        this.currentScreen = 12;
        dialogState = -1;
    }

    /**
     * Sets up the given screen, then makes it current. arg matters only for screen 4, where it is
     * the id of the text shown. Each dialog screen (3, 4, 13, 14, 16, 20, 21) starts anim 90 with
     * dialogState 0 and builds messageBox between dialog sprites 4 and 5. The box top is
     * screenHeight plus sprite 4's offsetY and height, its height is the gap from sprite 4's
     * bottom to sprite 5's top, and it is centred: with screenWidth 240 and width 200, x is (240 -
     * 200) >> 1 = 20, because the minus binds before the shift.
     */
    private void changeScreen(int screen, int arg) {
        this.requestedScreen = screen;
        // Screens 8 and 9 hide both soft keys, fade in over 2000 ms and zero idleTime, which
        // update then counts toward the next screen.
        if (screen == 8) {
            gameEngine.setSoftKeys(-1, -1);
            gameEngine.startTransition(1, 2000);
            this.idleTime = 0;
        }
        if (screen == 9) {
            gameEngine.setSoftKeys(-1, -1);
            gameEngine.startTransition(1, 2000);
            this.idleTime = 0;
        }
        // Screen 18 rebuilds the menu and the bar widths, then places the list below the title. x
        // is the screen centre, y is the title bottom, and the height is what remains above the
        // bottom bar, for example 320 - 100 - 40 = 180. The width argument 0 matters only when
        // layoutEdge is 0.
        if (screen == 18) {
            gameEngine.startTransition(1, 2000);
            this.idleTime = 0;
            this.buildMenu();
            this.computeLayout();
            int titleBottom = this.titleSprites[0].offsetY + this.titleSprites[0].height;
            this.setArea(GameCanvasView.screenWidth / 2, titleBottom, 0, GameCanvasView.screenHeight - titleBottom - GameCanvas2.getInstance().barHeight);
            this.menuList.select(1, 0);
        }
        if (screen == 15) {
            gameEngine.startTransition(1, 2000);
            this.idleTime = 0;
        }
        if (screen == 3) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            gameEngine.setSoftKeys(-1, 24);
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            // The version property may be absent, in which case an empty string is appended.
            String version = GameCanvas2.getMidlet().getAppProperty("MIDlet-Version");
            // cheatUnlocked is cleared here, so the cheat text shows once and later visits show
            // the version text.
            if (GameCanvas2.cheatUnlocked) {
                String cheatText = gameEngine.readString(101);
                GameCanvas2.cheatUnlocked = false;
                this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, cheatText, tx, btnTop, bw, txtH, 3);
            } else {
                String infoMsg = gameEngine.readString(84) + (version == null ? "" : version) + "\n" + gameEngine.readString(12);
                this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, infoMsg, tx, btnTop, bw, txtH, 3);
            }
        }
        if (screen == 16) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            gameEngine.setSoftKeys(27, 28);
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            String infoMsg = gameEngine.readString(44);
            this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, infoMsg, tx, btnTop, bw, txtH, 3);
        }
        if (screen == 20) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            gameEngine.setSoftKeys(98, 96);
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            String limitInfo = gameEngine.readString(91);
            // Each %U in the text is replaced by the demo limit: with a limit of 3, "play %U
            // games" becomes "play 3 games".
            limitInfo = fillTemplate(limitInfo, "%U", Integer.toString(GameCanvas2.demoGameLimit));
            this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, limitInfo, tx, btnTop, bw, txtH, 3);
        }
        if (screen == 21) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            gameEngine.setSoftKeys(100, 39);
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            String bonusMsg = gameEngine.readString(94) + "! " + gameEngine.readString(90);
            this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, bonusMsg, tx, btnTop, bw, txtH, 3);
        }
        if (screen == 13) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            gameEngine.setSoftKeys(27, 28);
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            String codesMsg = gameEngine.readString(43);
            this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, codesMsg, tx, btnTop, bw, txtH, 3);
        }
        if (screen == 14) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            gameEngine.setSoftKeys(27, 28);
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            String resetMsg = gameEngine.readString(45);
            this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, resetMsg, tx, btnTop, bw, txtH, 3);
        }
        // Screen 17 shows the locale list with a 2000 ms fade and only a left soft key.
        if (screen == 17) {
            gameEngine.setSoftKeyBars(true);
            gameEngine.startTransition(1, 2000);
            gameEngine.setSoftKeys(23, -1);
        }
        // Screen 10 shows text 26 on black. pressKey starts a fade-out there, and update moves on
        // to screen 8 once getFadeMode returns 4.
        if (screen == 10) {
            gameEngine.anyKeyMode = false;
            gameEngine.setSoftKeyBars(false);
            gameEngine.startTransition(1, 2000);
            this.infoText = gameEngine.readString(26);
            gameEngine.setSoftKeys(27, 28);
        }
        // onEvent passes the text id here as arg: 19, 21 or 22.
        if (screen == 4) {
            gameEngine.startAnim(90, 7169, 3);
            dialogState = 0;
            int btnTop = GameCanvasView.screenHeight + gameEngine.dialogSprites[4].offsetY + gameEngine.dialogSprites[4].height;
            int txtH = gameEngine.dialogSprites[5].offsetY - gameEngine.dialogSprites[4].offsetY - gameEngine.dialogSprites[4].height;
            short bw = gameEngine.dialogSprites[4].width;
            int tx = GameCanvasView.screenWidth - bw >> 1;
            this.messageBox = new ScrollableText(gameEngine, GameCanvas2.textFont, gameEngine.readString(arg), tx, btnTop, bw, txtH, 3);
            gameEngine.setSoftKeys(-1, 24);
        }
        // requestedScreen equals screen here. currentScreen is set first so that pressKey(1) runs
        // the screen 11 branch, which loads the selected level's stats without acting on the key.
        if (this.requestedScreen == 11) {
            gameEngine.setSoftKeys(25, 24);
            this.currentScreen = screen;
            this.pressKey(1);
            gameEngine.setSoftKeyBars(true);
        }
        if (this.requestedScreen == 2) {
            // warningText is static, so string 95 is read at most once and later visits to screen
            // 2 reuse it.
            if (GameCanvas2.demoMode && warningText == null) {
                warningText = gameEngine.readString(95);
            }
            gameEngine.anyKeyMode = false;
            // In group 1 the right soft key is hidden; other groups get soft key 24.
            if (this.menuList.getGroupId() == 1) {
                gameEngine.setSoftKeys(25, -1);
            } else {
                gameEngine.setSoftKeys(25, 24);
            }
            // Arriving from screen 18 or 15 also starts a transition and restarts the menu music.
            if (this.currentScreen == 18 || this.currentScreen == 15) {
                gameEngine.startTransition(1, 2000);
                gameEngine.playMusic(0);
            }
            gameEngine.setSoftKeyBars(true);
        }
        // currentScreen changes only after every branch above, which is why those branches can
        // test the screen being left. refreshOverlay then rebuilds the touch areas for the new
        // screen.
        this.currentScreen = screen;
        this.refreshOverlay();
    }

    /**
     * Draws one bar at (px, py): the left cap, pillarCount middle tiles of barTileWidth each, the
     * right cap, and the label. The caller sets the font and colour first. For type 2 it also
     * draws a 50 px track and a 3 px knob.
     */
    private static void drawSliderItem(Graphics g, String label, int type, int currentVal, int minVal, int maxVal, int px, int py) {
        // vertically centre the text in the item, rounded in 20.12 fixed point
        int textY = (gameEngine.barSprites[1].height - gameEngine.getFontHeight() << 12) / 2 + 2048 >> 12;
        int arrowY = gameEngine.barSprites[1].height / 2;
        gameEngine.barSprites[0].draw(g, px, py, 0);
        // Type 2 labels are centred in the width left after the 50 px track; other labels are
        // centred in the whole bar. With menuWidth 160 and a 60 px label, type 2 gives an offset
        // of 25 and other types give 51.
        int offsetX = type == 2 ? (menuWidth - gameEngine.measureString(label) - 50) / 2 : (menuWidth - gameEngine.measureString(label)) / 2 + 1;
        for (int i = 0; i < pillarCount; ++i) {
            gameEngine.barSprites[1].draw(g, GameCanvas2.barLeftWidth + px + GameCanvas2.barTileWidth * i, py, 0);
        }
        gameEngine.barSprites[2].draw(g, GameCanvas2.barLeftWidth + px + pillarCount * GameCanvas2.barTileWidth, py, 0);
        gameEngine.drawString(g, label, px + offsetX, py + textY, 0);
        if (type == 2) {
            // The track sits at the bar's right end, inset by the same offset as the label.
            g.fillRect(menuWidth + px - 50 - offsetX, py + arrowY - 1, 50, 3);
            // The knob scales currentVal by 50 / (maxVal - minVal) in 16.16 fixed point. With a
            // range of 5 and currentVal 2: 50 * 65536 / 5 = 655360, times 2 is 1310720, and
            // shifted right by 16 that is 20. maxVal must differ from minVal, or the division
            // throws ArithmeticException.
            g.fillRect(menuWidth + px - 50 - offsetX + (50 * 65536 / (maxVal - minVal) * currentVal >> 16) - 1, py + arrowY - 3, 3, 7);
        }
    }

    /**
     * Draws the seven characters at their base position plus their accumulated offsets. Without a
     * layout, it clears to black and spaces them 30 px apart from x 10, at two thirds of the
     * height: for a height of 320 that is (320 / 3) << 1 = 212.
     */
    private void drawCharacters(Graphics g, boolean useLayout) {
        int[] coords;
        int i;
        if (!useLayout) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
            for (i = 0; i < 7; ++i) {
                gameEngine.drawAnim(g, this.characterSprites, this.itemIndices[i], itemOffsets[i << 1] + i * 30 + 10, itemOffsets[(i << 1) + 1] + (GameCanvasView.screenHeight / 3 << 1), 0);
            }
        } else {
            // Menu and dialog screens use focusLayout, screen 11 uses detailLayout, and other
            // screens get no coordinates. detailLayout holds six pairs, so screen 11 draws only
            // six characters.
            coords = this.currentScreen != 2 && this.currentScreen != 4 && this.currentScreen != 3 && this.currentScreen != 14 && this.currentScreen != 13 && this.currentScreen != 16 && this.currentScreen != 17 && this.currentScreen != 20 && this.currentScreen != 21 ? (this.currentScreen == 11 ? this.detailLayout : null) : this.focusLayout;
            for (i = 0; i < coords.length / 2; ++i) {
                // On screen 11 the characters drop by 70 * (458 - screenHeight) / 190 pixels: 70
                // at a height of 268 and 0 at 458. draw and refreshOverlay use the same term.
                gameEngine.drawAnim(g, this.characterSprites, this.itemIndices[i], coords[i << 1] + itemOffsets[i << 1], coords[(i << 1) + 1] + itemOffsets[(i << 1) + 1] + (this.currentScreen == 11 ? 70 * (458 - GameCanvasView.screenHeight) / 190 : 0), 0);
            }
        }
    }

    /**
     * Rebuilds every menu entry from the saved records and the current strings, and counts
     * itemCount, the levels reachable on screen 11.
     */
    private void buildMenu() {
        gameEngine.updateKeys();
        this.menuList.reset();
        this.itemCount = 0;
        // count the levels with saved progress
        do {
            // itemCount is incremented before the test, so it ends one past the last saved level
            // and so includes the next one. With levels 0 to 2 saved and record 3 missing, it ends
            // at 4. A missing first record gives 1, and the count never exceeds 20.
            GameCanvas2.dataBuf = GameCanvas2.readRecord(GameCanvas2.levelCodes[this.itemCount]);
            GameCanvas2.dataPos = 0;
            ++this.itemCount;
        } while (this.itemCount != 20 && GameCanvas2.dataBuf != null && GameCanvas2.readInt() != 0);
        // Demo mode caps the reachable levels at demoGameLimit.
        if (GameCanvas2.demoMode && this.itemCount > GameCanvas2.demoGameLimit) {
            this.itemCount = GameCanvas2.demoGameLimit;
        }
        // Record 20 stores the hints setting in its first byte; when the record is missing,
        // hintsEnabled keeps its value.
        GameCanvas2.dataBuf = GameCanvas2.readRecord(20);
        GameCanvas2.dataPos = 0;
        if (GameCanvas2.dataBuf != null) {
            if (GameCanvas2.readByte() == 1) {
                GameCanvas2.hintsEnabled = true;
            } else {
                GameCanvas2.hintsEnabled = false;
            }
        }
        // The third argument of each add matches an action code that onEvent switches on, so
        // entries and handlers must change together. Demo mode adds entries 15 and 16 in place of
        // entry 5.
        if (GameCanvas2.demoMode) {
            this.menuList.add(gameEngine.readString(93), 1, 15, 0);
            this.menuList.add(gameEngine.readString(97), 1, 16, 0);
        } else if (gameEngine.unlockedLevel != 0 || this.itemCount == 20) {
            this.menuList.add(gameEngine.readString(40), 1, 5, 0);
        } else {
            this.menuList.add(gameEngine.readString(41), 1, 5, 0);
        }
        if (LocoRocoMIDlet.upsellEnabled) {
            // The property overrides the default label. drawList compares each row with this label
            // to make that row blink, so the field also serves as the blink key.
            if ((wapMenuLabel = GameCanvas2.midlet.getAppProperty("Glu-Wap-Menu")) == null) {
                wapMenuLabel = gameEngine.readString(7);
            }
            this.menuList.add(wapMenuLabel, 1, 13, 0);
        }
        this.menuList.add(gameEngine.readString(9), 1, 1, 1, 3);
        this.menuList.add(gameEngine.readString(6), 1, 2, 1, 2);
        this.menuList.add(gameEngine.readString(5), 1, 3, 0);
        this.menuList.add(gameEngine.readString(8), 1, 4, 0);
        Object[] items = new Object[]{gameEngine.readString(36), gameEngine.readString(37)};
        // The option starts on entry 0 when soundEnabled is set, else on entry 1; the hints option
        // below follows areHintsEnabled the same way.
        this.menuList.add(items, 3, 7, 3, gameEngine.soundEnabled ? 0 : 1, 2);
        this.menuList.add(gameEngine.readString(42), 3, 11, 0, 0, 5);
        items = new Object[]{gameEngine.readString(70), gameEngine.readString(71)};
        this.menuList.add(items, 3, 12, 3, GameCanvas2.areHintsEnabled() ? 0 : 1, 2);
        this.menuList.add(gameEngine.readString(13), 2, 8, 0);
        this.menuList.add(gameEngine.readString(14), 2, 9, 0);
        this.menuList.add(gameEngine.readString(15), 2, 10, 0);
        // The last argument is the row index that onEvent case 6 and pressKey case 17 map to
        // locales: 0 en, 1 fr, 2 it, 3 de, 4 es, 5 pt. Keep the three in step.
        if (GameCanvas2.multiLocale) {
            this.menuList.add(gameEngine.readString(0), 5, 6, 0, 0);
            this.menuList.add(gameEngine.readString(2), 5, 6, 0, 1);
            this.menuList.add(gameEngine.readString(3), 5, 6, 0, 2);
            this.menuList.add(gameEngine.readString(1), 5, 6, 0, 3);
            this.menuList.add(gameEngine.readString(4), 5, 6, 0, 4);
            this.menuList.add(gameEngine.readString(85), 5, 6, 0, 5);
        }
        this.menuList.build();
        // No dialog is open after a rebuild.
        dialogState = -1;
    }

    /**
     * Gives the character at index a fresh animation id in 15..25 that no other character uses,
     * then starts that animation with id - 15 as the last argument.
     */
    private void randomizeItem(int index) {
        boolean done = false;
        Random r = new Random();
        // pick an animation id not used by any other item
        while (!done) {
            // The seed is reset from the clock on every pass, so a collision repeats until the
            // clock value changes. Seven characters share eleven ids, so an unused id always
            // exists.
            r.setSeed(System.currentTimeMillis());
            done = true;
            // nextInt() % 11 yields -10..10 and abs maps that to 0..10, so ids run from 15 to 25.
            this.itemIndices[index] = Math.abs(r.nextInt() % 11) + 15;
            for (int j = 0; j < 7; ++j) {
                if (index == j || this.itemIndices[index] != this.itemIndices[j]) continue;
                done = false;
            }
        }
        gameEngine.startAnim(this.itemIndices[index], 7168, this.itemIndices[index] - 15);
    }

    /**
     * Finds the widest label in softKeyFont plus 24 px of padding, with 50 px more for state 2
     * rows that carry a track; rows in other states are skipped. It then rounds the middle part up
     * to whole tiles.
     */
    private void computeLayout() {
        gameEngine.setFont(GameCanvas2.softKeyFont);
        gameEngine.getFontHeight();
        Object[] items = this.menuList.items;
        int[] states = this.menuList.getAllStates();
        int currentWidth = 0;
        for (int i = 0; i < items.length; ++i) {
            if (states[i] == 0 || states[i] == 1 || states[i] == 4) {
                if (gameEngine.measureString((String) items[i]) + 24 > currentWidth) {
                    currentWidth = gameEngine.measureString((String) items[i]) + 24;
                }
            } else if (states[i] == 2 && gameEngine.measureString((String) items[i]) + 50 + 24 > currentWidth) {
                currentWidth = gameEngine.measureString((String) items[i]) + 50 + 24;
            }
        }
        // Ceiling division: with width 150, caps of 10 px each and 20 px tiles, (150 - 20 + 19) /
        // 20 = 7 tiles, so layoutEdge is 10 + 140 + 10 = 160.
        pillarCount = (currentWidth - GameCanvas2.barLeftWidth - gameEngine.barRightWidth + GameCanvas2.barTileWidth - 1) / GameCanvas2.barTileWidth;
        this.layoutEdge = GameCanvas2.barLeftWidth + pillarCount * GameCanvas2.barTileWidth + gameEngine.barRightWidth;
        // menuWidth is static and this method only widens it; setArea sets it outright.
        if (menuWidth < this.layoutEdge) {
            menuWidth = this.layoutEdge;
        }
    }

    /**
     * Sets the pointer area to the visible rows, each one row pitch of barHeight + hudTop: 4 rows
     * of a 30 px bar with a 6 px gap give a height of 144.
     */
    private void updateViewport() {
        gameEngine.resetPointerQueue();
        gameEngine.setPointerQueue(true);
        int newX = this.originX + this.shiftX;
        int newY = this.originY + this.shiftY - 5;
        int newW = menuWidth;
        int newH = this.visibleCount * (gameEngine.barHeight + GameCanvasView.hudTop);
        // setPointerArea runs only when a value changed. The top sits 5 px above the first row.
        if (newX != this.viewX || newY != this.viewY || newW != this.viewW || newH != this.viewH) {
            this.viewX = newX;
            this.viewY = newY;
            this.viewW = newW;
            this.viewH = newH;
            gameEngine.setPointerArea(this.viewX, this.viewY, this.viewW, this.viewH);
        }
    }

    public final int getSelectedLevel() {
        return this.selectedIndex;
    }

    /**
     * Releases the sprite sets and nulls the static gameEngine, which every instance shares, so no
     * MenuScreen can run after this.
     */
    public final void dispose() {
        gameEngine.setFont(null);
        this.menuList = null;
        gameEngine = null;
        SpriteFrame.release(this.iconSprites);
        SpriteFrame.release(this.overlaySprites);
        SpriteFrame.release(this.extraSprites);
        SpriteFrame.release(this.buttonSprites);
        SpriteFrame.release(this.characterSprites);
        SpriteFrame.release(this.headerSprites);
        SpriteFrame.release(this.titleSprites);
        this.iconSprites = null;
        this.overlaySprites = null;
        this.extraSprites = null;
        this.buttonSprites = null;
        this.characterSprites = null;
        this.titleSprites = null;
        this.background = null;
        this.headerSprites = null;
    }

    /**
     * Entry for other classes to switch screens with arg 0; used with screen 4, it would show
     * string 0.
     */
    public final void showScreen(int screen) {
        this.changeScreen(screen, 0);
    }

    @Override
    public final void onEvent(int device, int itemType, int action, int itemIdx) {
        if (this.currentScreen != 12) {
            // Outside screen 12, action 7 from device bits 2 or 4 toggles sound.
            if (action == 7 && (device & 6) != 0) {
                gameEngine.toggleSound();
            }
        }
        // Rows are centred in menuHeight. With menuHeight 200, 4 rows and a 36 px pitch, the rows
        // span 4 * 36 - 6 = 138 px, so shiftY is (200 - 138) / 2 = 31.
        if ((device & 8) != 0) {
            this.menuItems = this.menuList.getItems();
            this.itemTypes = this.menuList.getGroupStates();
            this.visibleCount = this.maxItemsPerPage;
            if (this.menuItems.length < this.maxItemsPerPage) {
                this.visibleCount = this.menuItems.length;
            }
            this.shiftY = (menuHeight - (this.visibleCount * (gameEngine.barHeight + GameCanvasView.hudTop) - GameCanvasView.hudTop)) / 2;
            if (this.currentScreen == 2) {
                if (itemType == 1) {
                    gameEngine.setSoftKeys(25, -1);
                } else {
                    gameEngine.setSoftKeys(25, 24);
                }
            }
        }
        // Keeps the cursor on the last visible row when it moves past the window: with 4 visible
        // rows and the cursor on row 6, scrollOffset becomes 3, so rows 3 to 6 show.
        if ((device & 32) != 0) {
            int cur = this.menuList.cursor;
            if (this.visibleCount != 0) {
                if (cur <= this.visibleCount - 1) {
                    this.scrollOffset = 0;
                } else if (cur > this.visibleCount - 1) {
                    this.scrollOffset = cur - this.visibleCount + 1;
                }
            }
        }
        // Rows of type 4 never trigger these actions.
        if ((device & 1) != 0 && itemType != 4) {
            switch (action) {
                case 3: {
                    this.changeScreen(3, 0);
                    break;
                }
                case 4: {
                    this.changeScreen(14, 0);
                    break;
                }
                case 5: {
                    // With no level unlocked and fewer than 20 levels saved, level select is
                    // skipped and pendingCommand is set to 1, the value that a level confirm on
                    // screen 11 also sets.
                    if (gameEngine.unlockedLevel == 0 && this.itemCount != 20) {
                        this.pendingCommand = 1;
                        break;
                    }
                    this.changeScreen(11, 0);
                    break;
                }
                case 6: {
                    if (itemIdx == 0) {
                        GameCanvas2.getInstance().setLocale("en");
                    } else if (itemIdx == 1) {
                        GameCanvas2.getInstance().setLocale("fr");
                    } else if (itemIdx == 2) {
                        GameCanvas2.getInstance().setLocale("it");
                    } else if (itemIdx == 3) {
                        GameCanvas2.getInstance().setLocale("de");
                    } else if (itemIdx == 4) {
                        GameCanvas2.getInstance().setLocale("es");
                    } else if (itemIdx == 5) {
                        GameCanvas2.getInstance().setLocale("pt");
                    }
                    this.changeScreen(17, 0);
                    break;
                }
                case 8: {
                    if (!GameCanvas2.altControls) {
                        this.changeScreen(4, 19);
                        break;
                    }
                    this.changeScreen(4, 19);
                    break;
                }
                case 9: {
                    this.changeScreen(4, 21);
                    break;
                }
                case 10: {
                    this.changeScreen(4, 22);
                    break;
                }
                case 11: {
                    this.changeScreen(13, 0);
                    break;
                }
                case 13: {
                    this.changeScreen(16, 0);
                    break;
                }
                // Entry 15 returns to the menu and leaves pendingCommand 5, the value that a
                // confirm on screen 21 also sets.
                case 15: {
                    this.changeScreen(2, 0);
                    this.pendingCommand = 5;
                    break;
                }
                case 16: {
                    this.changeScreen(20, 0);
                }
            }
        }
        if (action == 7) {
            // Entry 0 of the option turns sound on and plays the menu music; any other entry turns it
            // off and stops all sound.
            if (itemType == 3) {
                if (itemIdx == 0) {
                    gameEngine.enableSound();
                    gameEngine.playMusic(0);
                } else {
                    gameEngine.disableSound();
                    GameCanvas2.sound.stop();
                }
            }
        }
        if (action == 12 && itemType == 3) {
            gameEngine.toggleHints();
        }
        if (this.currentScreen == 12) {
            gameEngine.onEvent(device, itemType, action, itemIdx);
        }
    }

    /**
     * Paints the background, then either the dialog animation frame for dialogState 0 or 2, or the
     * current screen's content. Screens not listed in the switch draw only the background.
     */
    public final void draw(Graphics g) {
        if (this.currentScreen == 11) {
            // Screen 11 uses the full image anchored to the bottom; other screens use the header
            // frame at the bottom and the title at the top centre.
            g.drawImage(this.background, 0, GameCanvasView.screenHeight - this.background.getHeight(), 0);
        } else if (this.headerSprites != null) {
            this.headerSprites[0].draw(g, 0, GameCanvasView.screenHeight - this.headerSprites[0].height, 0);
            this.titleSprites[0].draw(g, GameCanvasView.screenWidth >> 1, 0, 0);
        }
        if (dialogState == 0) {
            this.drawCharacters(g, true);
            // While a dialog animation plays, the characters stay visible behind it and the text
            // box is not drawn.
            gameEngine.drawAnim(g, gameEngine.dialogSprites, 90, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
        } else if (dialogState == 2) {
            this.drawCharacters(g, true);
            gameEngine.drawAnim(g, gameEngine.dialogSprites, 92, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
        } else {
            block29 : switch (this.currentScreen) {
                case 1: {
                    this.drawCharacters(g, false);
                    break;
                }
                case 2: {
                    this.drawCharacters(g, true);
                    if (GameCanvas2.demoMode && warningText != null) {
                        gameEngine.setFont(GameCanvas2.textFont);
                        gameEngine.drawString(g, warningText, GameCanvasView.screenWidth - 3, 1, 24);
                    }
                    this.drawList(g);
                    break;
                }
                case 5: {
                    g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                    gameEngine.setFont(GameCanvas2.highlightFont);
                    gameEngine.drawString(g, gameEngine.readString(77), GameCanvasView.screenWidth / 2, GameCanvasView.screenHeight / 2, 33);
                    break;
                }
                case 6: {
                    g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                    gameEngine.setFont(GameCanvas2.textFont);
                    gameEngine.drawString(g, gameEngine.readString(81), GameCanvasView.screenWidth / 2, GameCanvasView.screenHeight / 2, 33);
                    break;
                }
                case 3: 
                case 4: 
                case 13: 
                case 14: 
                case 16: {
                    this.drawCharacters(g, true);
                    // The text box appears only in state 1, after the opening animation has
                    // finished.
                    if (dialogState != 1) break;
                    gameEngine.drawAnim(g, gameEngine.dialogSprites, 91, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                    this.messageBox.drawWithArrows(g, this.iconSprites[1], this.iconSprites[2]);
                    break;
                }
                case 20: 
                case 21: {
                    this.drawCharacters(g, true);
                    if (dialogState != 1) break;
                    gameEngine.drawAnim(g, gameEngine.dialogSprites, 91, GameCanvasView.screenWidth >> 1, GameCanvasView.screenHeight, 0);
                    this.messageBox.drawWithArrows(g, this.iconSprites[1], this.iconSprites[2]);
                    break;
                }
                case 17: {
                    this.drawCharacters(g, true);
                    this.drawList(g);
                    break;
                }
                case 10: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                    // setFont here takes the sprite set loaded in phase 0, which the text boxes
                    // below also use.
                    gameEngine.setFont(this.backgroundSprites);
                    gameEngine.drawString(g, this.infoText, GameCanvasView.screenWidth / 2, GameCanvasView.screenHeight / 2, 65);
                    break;
                }
                case 8: 
                case 9: 
                case 18: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                    gameEngine.setFont(this.backgroundSprites);
                    if (this.currentScreen == 8) {
                        gameEngine.drawString(g, gameEngine.readString(29), GameCanvasView.screenWidth / 2, GameCanvasView.screenHeight / 2, 33);
                        gameEngine.drawString(g, gameEngine.readString(30), GameCanvasView.screenWidth / 2, GameCanvasView.screenHeight / 2, 17);
                        break;
                    }
                    if (this.currentScreen == 9) {
                        // These screens build a new full-screen text box on every draw, replacing
                        // messageBox.
                        this.messageBox = new ScrollableText(gameEngine, this.backgroundSprites, gameEngine.readString(31), 0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight, 3);
                        this.messageBox.draw(g);
                        break;
                    }
                    if (this.currentScreen != 18) break;
                    this.messageBox = new ScrollableText(gameEngine, this.backgroundSprites, gameEngine.readString(89), 0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight, 3);
                    this.messageBox.draw(g);
                    break;
                }
                case 11: {
                    // Everything on screen 11 is drawn 138 px lower and translated back at the
                    // end, so the y values below are relative to that shift.
                    g.translate(0, 138);
                    // Uses the same height term as drawCharacters and refreshOverlay, so the art,
                    // the characters and the arrow touch areas move together.
                    int y = GameCanvasView.screenHeight - this.background.getHeight() + 70 * (458 - GameCanvasView.screenHeight) / 190;
                    // Icons 8 to 12 repeat every five levels, chosen as selectedIndex % 5 + 8.
                    this.iconSprites[this.selectedIndex % 5 + 8].draw(g, 0, y, 0);
                    this.iconSprites[15].draw(g, 0, y, 0);
                    this.iconSprites[17].draw(g, 0, y, 0);
                    // pressKey sets these timers to 4 and each draw counts them down, so a press
                    // lights an arrow for four frames.
                    if (this.leftArrowTimer > 0) {
                        this.iconSprites[14].draw(g, 0, y, 0);
                        --this.leftArrowTimer;
                    }
                    if (this.rightArrowTimer > 0) {
                        this.iconSprites[16].draw(g, 0, y, 0);
                        --this.rightArrowTimer;
                    }
                    gameEngine.setFont(GameCanvas2.textFont);
                    // Layout unit taken from the font: with a 16 px font the margin is 8 and the
                    // line pitch is 24, so the rows sit at 8, 32, 56 and 80.
                    int margin = gameEngine.getFontHeight() >> 1;
                    gameEngine.getFontHeight();
                    int lineH = gameEngine.getFontHeight() * 3 / 2;
                    // The level number is shown 1-based.
                    gameEngine.drawString(g, gameEngine.readString(82) + (this.selectedIndex + 1), margin, margin, 0);
                    gameEngine.drawString(g, this.rocos + "/10", GameCanvasView.screenWidth - margin, margin, 24);
                    // Each icon sits to the left of its right-aligned text, moved left by the
                    // text's measured width.
                    this.iconSprites[4].draw(g, GameCanvasView.screenWidth - margin - this.iconSprites[4].width - gameEngine.measureString(this.rocos + "/10"), (this.iconSprites[4].height >> 1) + margin, 0);
                    gameEngine.drawString(g, this.coins + "/" + this.maxCoins, this.iconSprites[5].width + margin + (lineH >> 1), margin + lineH, 20);
                    this.iconSprites[5].draw(g, (this.iconSprites[5].width >> 1) + margin, margin + lineH + (this.iconSprites[5].height >> 1), 0);
                    gameEngine.drawString(g, this.medals + "/3", GameCanvasView.screenWidth - margin, margin + lineH, 24);
                    this.iconSprites[6].draw(g, GameCanvasView.screenWidth - margin - this.iconSprites[6].width - gameEngine.measureString(this.medals + "/3"), margin + lineH + (this.iconSprites[6].height >> 1), 0);
                    this.iconSprites[7].draw(g, (this.iconSprites[5].width >> 1) + margin, (lineH << 1) + margin + (this.iconSprites[7].height >> 1), 0);
                    gameEngine.drawString(g, gameEngine.timeText, this.iconSprites[5].width + margin + (lineH >> 1), margin + (lineH << 1), 20);
                    gameEngine.drawString(g, gameEngine.readString(78) + this.bonus, margin, margin + lineH * 3, 20);
                    this.drawCharacters(g, true);
                    g.translate(0, -138);
                    break;
                }
                case 15: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
                    gameEngine.setFont(this.backgroundSprites);
                    this.messageBox = new ScrollableText(gameEngine, this.backgroundSprites, gameEngine.readString(83), 0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight, 3);
                    this.messageBox.draw(g);
                    break block29;
                }
            }
        }
    }

    public final int getScreen() {
        return this.currentScreen;
    }

    /**
     * Clears the keys and the menu's touch areas, then adds only the areas the new screen needs.
     * Screens 8, 9 and 18 get area 8 over the whole screen. Screens 2, 12 and 17 get up and down
     * areas 18 and 24 around the list arrows. Screen 11 gets areas 20 and 22 over the level
     * arrows. Other screens get none.
     */
    public final void refreshOverlay() {
        gameEngine.clearKeys();
        gameEngine.removeTouchArea((byte)8);
        gameEngine.removeTouchArea((byte)2);
        gameEngine.removeTouchArea((byte)5);
        gameEngine.removeTouchArea((byte)18);
        gameEngine.removeTouchArea((byte)24);
        gameEngine.removeTouchArea((byte)20);
        gameEngine.removeTouchArea((byte)22);
        gameEngine.resetPointerQueue();
        if (this.currentScreen != 8 && this.currentScreen != 9 && this.currentScreen != 18) {
            if (this.currentScreen != 2 && this.currentScreen != 12 && this.currentScreen != 17) {
                if (this.currentScreen == 11) {
                    gameEngine.removeTouchArea((byte)2);
                    gameEngine.removeTouchArea((byte)5);
                    gameEngine.removeTouchArea((byte)20);
                    gameEngine.removeTouchArea((byte)22);
                    gameEngine.removeTouchArea((byte)21);
                    gameEngine.removeTouchArea((byte)18);
                    gameEngine.setPointerQueue(false);
                    // Each arrow area is three sprite widths wide, starting one width left of the
                    // frame's offset, and three sprite heights tall.
                    short arrowRW = this.iconSprites[15].width;
                    int arrowRWT = arrowRW * 3;
                    int arrowRH = this.iconSprites[15].height * 3;
                    int arrowY = GameCanvasView.screenHeight - this.headerSprites[0].height + 70 * (458 - GameCanvasView.screenHeight) / 190 + 425;
                    gameEngine.addTouchArea(this.iconSprites[15].offsetX - arrowRW, arrowY, arrowRWT, arrowRH, (byte)20);
                    gameEngine.addTouchArea(this.iconSprites[17].offsetX - arrowRW, arrowY, arrowRWT, arrowRH, (byte)22);
                }
            } else {
                short arrowRW = gameEngine.barSprites[4].width;
                short arrowRH = gameEngine.barSprites[3].height;
                // The arrow areas are centred on the bar, padded by 20 px at the sides and 15 px
                // above and below, and placed 20 px outside the rows, where drawList puts the
                // arrows.
                int arrowRX = this.originX + menuWidth / 2 + this.shiftX - arrowRW / 2;
                int upY = this.originY + this.shiftY - arrowRH;
                int downY = this.originY + this.shiftY + (gameEngine.barHeight + GameCanvasView.hudTop) * this.visibleCount;
                gameEngine.addTouchArea(arrowRX - 20, upY - 15 - 20, arrowRW + 40, arrowRH + 30, (byte)18);
                gameEngine.addTouchArea(arrowRX - 20, downY - 15 + 20, arrowRW + 40, arrowRH + 30, (byte)24);
                this.updateViewport();
            }
        } else {
            gameEngine.setPointerQueue(false);
            gameEngine.addTouchArea(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight, (byte)8);
        }
    }

    /**
     * Advances one tick of dt ms: the dialog animations, the per-screen timers and soft keys, then
     * the characters. After the tick, animating is true only on screens 8, 9, 18 and 10, and on 17
     * until a locale is chosen.
     */
    public final void update(int dt) {
        this.animating = false;
        if (dialogState == 0) {
            // updateAnim returns false once the animation is over, which ends the opening or
            // closing phase.
            if (!gameEngine.updateAnim(90, dt)) {
                dialogState = 1;
            }
        } else if (dialogState == 2 && !gameEngine.updateAnim(92, dt)) {
            dialogState = -1;
        }
        switch (this.currentScreen) {
            case 8: {
                this.idleTime += dt;
                // After 4 s a transition starts when getFadeMode returns 2. After 5 s the screen
                // advances: 8 to 9 to 18 to 2, and 15 to 2. changeScreen zeroes idleTime on
                // entering each of these.
                if (this.idleTime > 4000 && gameEngine.getFadeMode() == 2) {
                    gameEngine.startTransition(3, 1000);
                }
                if (this.idleTime > 5000) {
                    this.changeScreen(9, 0);
                }
                this.animating = true;
                break;
            }
            case 9: {
                this.idleTime += dt;
                if (this.idleTime > 4000 && gameEngine.getFadeMode() == 2) {
                    gameEngine.startTransition(3, 1000);
                }
                if (this.idleTime > 5000) {
                    this.changeScreen(18, 0);
                }
                this.animating = true;
                break;
            }
            case 18: {
                this.idleTime += dt;
                if (this.idleTime > 4000 && gameEngine.getFadeMode() == 2) {
                    gameEngine.startTransition(3, 1000);
                }
                if (this.idleTime > 5000) {
                    this.changeScreen(2, 0);
                }
                this.animating = true;
                break;
            }
            case 15: {
                this.idleTime += dt;
                if (this.idleTime > 4000 && gameEngine.getFadeMode() == 2) {
                    gameEngine.startTransition(3, 1000);
                }
                if (this.idleTime <= 5000) break;
                this.changeScreen(2, 0);
                this.idleTime = 0;
                break;
            }
            case 10: {
                // Screen 10 waits for the fade-out started by pressKey to reach fade mode 4 before
                // it shows screen 8.
                if (gameEngine.getFadeMode() == 4) {
                    this.changeScreen(8, 0);
                }
                this.animating = true;
                break;
            }
            case 2: {
                // Soft keys follow the highlighted row on every tick: the option rows with ids 7
                // and 12 get soft key 38.
                if (this.menuList.getSelectedId() == 7 || this.menuList.getSelectedId() == 12) {
                    gameEngine.setSoftKeys(38, 24);
                } else if (this.menuList.getGroupId() == 1) {
                    gameEngine.setSoftKeys(25, 72);
                } else {
                    gameEngine.setSoftKeys(25, 24);
                }
                // Only pointer events of type 1 select a row.
                if (!gameEngine.pollPointer() || gameEngine.getPointerType() != 1) break;
                this.handleTouchSelect();
                break;
            }
            case 17: {
                if (gameEngine.getFadeMode() == 4) {
                    this.changeScreen(10, 0);
                }
                // Returns before the character animation step, so once pressKey sets localeChosen
                // the characters stop animating.
                if (GameCanvas2.localeChosen) {
                    return;
                }
                if (gameEngine.pollPointer() && gameEngine.getPointerType() == 1) {
                    this.handleTouchSelect();
                }
                this.animating = true;
                break;
            }
        }
        // Characters animate only on these screens. When a character's animation ends it gets a
        // new random id, and each step's animDeltaX and animDeltaY add to its offsets, so the
        // motion accumulates.
        if (this.currentScreen == 1 || this.currentScreen == 2 || this.currentScreen == 11 || this.currentScreen == 4 || this.currentScreen == 3 || this.currentScreen == 14 || this.currentScreen == 13 || this.currentScreen == 16 || this.currentScreen == 17 || this.currentScreen == 20 || this.currentScreen == 21) {
            for (int i = 0; i < 7; ++i) {
                if (!gameEngine.updateAnim(this.itemIndices[i], dt)) {
                    this.randomizeItem(i);
                }
                this.itemOffsets[i << 1] += gameEngine.animDeltaX;
                this.itemOffsets[(i << 1) + 1] += gameEngine.animDeltaY;
            }
        }
    }

    /**
     * Fits the bars and rows into the given box. The bar width is rebuilt from whole tiles by
     * floor division, which keeps computeLayout's result: 160 gives (160 - 20) / 20 = 7 tiles
     * again. Rows fit in the height minus both arrows and 20 px, capped at the Menu's largest
     * group. With height 220, 12 px arrows and a 36 px pitch, 176 / 36 = 4 rows, menuHeight is 4 *
     * 36 - 20 = 124, and originY is y + 48.
     */
    public final void setArea(int x, int y, int width, int height) {
        int actualWidth = this.layoutEdge > 0 ? this.layoutEdge : width;
        pillarCount = (actualWidth - GameCanvas2.barLeftWidth - gameEngine.barRightWidth) / GameCanvas2.barTileWidth;
        menuWidth = GameCanvas2.barLeftWidth + pillarCount * GameCanvas2.barTileWidth + gameEngine.barRightWidth;
        this.maxItemsPerPage = (height - gameEngine.barSprites[4].height - gameEngine.barSprites[3].height - 20) / (gameEngine.barHeight + GameCanvasView.hudTop);
        this.maxItemsPerPage = Math.min(this.maxItemsPerPage, this.menuList.maxGroupSize);
        this.visibleCount = Math.min(this.menuItems.length, this.maxItemsPerPage);
        menuHeight = this.maxItemsPerPage * (gameEngine.barHeight + GameCanvasView.hudTop) - 20;
        this.shiftY = 0;
        // Negative half of the width, so the bars are drawn centred on x.
        this.shiftX = (0 - menuWidth) / 2;
        this.originX = x;
        this.originY = y + (height - menuHeight) / 2;
    }

    /**
     * Draws the visible rows one pitch apart: the cursor row in highlightFont and white, the
     * others in softKeyFont and brown. It adds the up arrow unless the cursor is on row 0, and the
     * down arrow unless the cursor is on the last row.
     */
    public final void drawList(Graphics g) {
        int best = this.menuList.cursor;
        // Pulls the window up when the cursor is above it; moving below the window is handled by
        // the bit 32 step in onEvent.
        this.scrollOffset = this.scrollOffset > best ? best : this.scrollOffset;
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
            if (best == i) {
                gameEngine.setFont(GameCanvas2.highlightFont);
                g.setColor(0xFFFFFF);
            } else {
                gameEngine.setFont(GameCanvas2.softKeyFont);
                g.setColor(0x5A3100);
            }
            // Type 3 rows hold an array of labels; the label shown is the one at the row's current
            // state.
            if (this.itemTypes[i] == 3) {
                MenuScreen.drawSliderItem(g, (String) ((Object[])this.menuItems[i])[this.menuList.getState(i)], this.itemTypes[i], this.menuList.getState(i), this.menuList.getStateCount(i), this.menuList.getMaxState(i), this.originX + this.shiftX, this.originY + this.shiftY + (i - this.scrollOffset) * (gameEngine.barHeight + GameCanvasView.hudTop));
            } else if (((String) this.menuItems[i]).equals(wapMenuLabel)) {
                // the WAP entry blinks: it is skipped every tenth frame
                if (++blinkCounter % 10 != 0) {
                    MenuScreen.drawSliderItem(g, (String)this.menuItems[i], this.itemTypes[i], this.menuList.getState(i), this.menuList.getStateCount(i), this.menuList.getMaxState(i), this.originX + this.shiftX, this.originY + this.shiftY + (i - this.scrollOffset) * (gameEngine.barHeight + GameCanvasView.hudTop));
                } else {
                    blinkCounter = 0;
                }
            } else {
                MenuScreen.drawSliderItem(g, (String)this.menuItems[i], this.itemTypes[i], this.menuList.getState(i), this.menuList.getStateCount(i), this.menuList.getMaxState(i), this.originX + this.shiftX, this.originY + this.shiftY + (i - this.scrollOffset) * (gameEngine.barHeight + GameCanvasView.hudTop));
            }
        }
        if (this.menuList.cursor > 0) {
            gameEngine.barSprites[3].draw(g, this.originX + menuWidth / 2 + this.shiftX, this.originY + this.shiftY - gameEngine.barSprites[3].height - 20, 0);
        }
        if (this.menuList.cursor < this.menuItems.length - 1) {
            gameEngine.barSprites[4].draw(g, this.originX + menuWidth / 2 + this.shiftX, this.originY + this.shiftY + (gameEngine.barHeight + GameCanvasView.hudTop) * this.visibleCount + 20, 0);
        }
    }

    /**
     * Removes touch areas 2, 5, 18, 20, 21 and 22, then points the pointer area at the full screen
     * above the bottom bar.
     */
    public final void resetView() {
        gameEngine.resetPointerQueue();
        gameEngine.removeTouchArea((byte)2);
        gameEngine.removeTouchArea((byte)5);
        gameEngine.removeTouchArea((byte)20);
        gameEngine.removeTouchArea((byte)22);
        gameEngine.removeTouchArea((byte)21);
        gameEngine.removeTouchArea((byte)18);
        gameEngine.setPointerQueue(true);
        int newX = 0;
        int newY = 0;
        // The viewport covers the full width and the height above the bottom bar; setPointerArea runs
        // only when a value changed.
        int newW = GameCanvasView.screenWidth;
        int newH = GameCanvasView.screenHeight - GameCanvasView.bottomBarHeight;
        if (newX != this.viewX || newY != this.viewY || newW != this.viewW || newH != this.viewH) {
            this.viewX = newX;
            this.viewY = newY;
            this.viewW = newW;
            this.viewH = newH;
            gameEngine.setPointerArea(this.viewX, this.viewY, this.viewW, this.viewH);
        }
    }

    /**
     * Handles one key code for the current screen. On dialog screens, key 32 closes the dialog
     * with anim 92 and returns to the menu, key 64 confirms only once dialogState is 1, and other
     * keys scroll the text. Screens 6, 8, 9, 15 and 18 advance on any key.
     */
    public final void pressKey(int key) {
        switch (this.currentScreen) {
            case 20: {
                if (key == 32) {
                    dialogState = 2;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                    break;
                }
                // Confirming on screen 20 goes to level select instead of the menu.
                if (key != 64 || dialogState != 1) break;
                dialogState = 2;
                this.changeScreen(11, 0);
                break;
            }
            case 13: {
                if (key == 32) {
                    dialogState = 2;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                    // Returns to group 3 with the cursor on row 1, the entry whose action 11
                    // opened this screen.
                    this.menuList.select(3, 0);
                    this.menuList.cursor = 1;
                    this.updateViewport();
                    break;
                }
                if (key == 64 && dialogState == 1) {
                    // Confirm passes every level code and the extra state id to deleteRecord,
                    // then returns to the title and zeroes selectedIndex and musicVolume.
                    for (int i = 0; i < 20; ++i) {
                        gameEngine.deleteRecord(GameCanvas2.levelCodes[i]);
                    }
                    gameEngine.deleteRecord(GameCanvas2.levelCodes[19] + 1);
                    gameEngine.returnToMenu();
                    // After the records are deleted, selectedIndex and unlockedLevel are zeroed,
                    // so level select starts again from the first level.
                    this.selectedIndex = 0;
                    gameEngine.unlockedLevel = 0;
                    break;
                }
                this.messageBox.scroll(key);
                break;
            }
            case 14: {
                if (key == 32) {
                    dialogState = 2;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                    break;
                }
                if (key == 64 && dialogState == 1) {
                    // Confirming on screen 14 stays on this screen and leaves pendingCommand 3 for
                    // the caller.
                    this.pendingCommand = 3;
                    break;
                }
                this.messageBox.scroll(key);
                break;
            }
            case 16: {
                if (key == 32) {
                    dialogState = 2;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                    break;
                }
                if (key == 64 && dialogState == 1) {
                    dialogState = 2;
                    this.changeScreen(2, 0);
                    // pendingCommand 4 is left for the caller after the return to the menu.
                    this.pendingCommand = 4;
                    break;
                }
                this.messageBox.scroll(key);
                break;
            }
            case 21: {
                if (key == 32) {
                    dialogState = 2;
                    this.changeScreen(2, 0);
                } else if (key == 64 && dialogState == 1) {
                    dialogState = 2;
                    this.changeScreen(2, 0);
                    this.pendingCommand = 5;
                }
                this.messageBox.scroll(key);
                break;
            }
            case 17: {
                // Once localeChosen is set, further keys here are ignored.
                if (GameCanvas2.localeChosen) {
                    break;
                }
                if (key == 16 || key == 64) {
                    // The locale is applied only when getFadeMode is neither 3 nor 4, but localeChosen
                    // is set either way.
                    if (gameEngine.getFadeMode() != 3 && gameEngine.getFadeMode() != 4) {
                        gameEngine.startTransition(3, 2000);
                        // Cursor rows map to locales in the order buildMenu adds them, the same
                        // order onEvent case 6 uses.
                        int cursor = this.menuList.cursor;
                        if (cursor == 0) {
                            GameCanvas2.getInstance().setLocale("en");
                        }
                        else if (cursor == 1) {
                            GameCanvas2.getInstance().setLocale("fr");
                        }
                        else if (cursor == 2) {
                            GameCanvas2.getInstance().setLocale("it");
                        }
                        else if (cursor == 3) {
                            GameCanvas2.getInstance().setLocale("de");
                        }
                        else if (cursor == 4) {
                            GameCanvas2.getInstance().setLocale("es");
                        }
                        else if (cursor == 5) {
                            GameCanvas2.getInstance().setLocale("pt");
                        }
                    }
                    GameCanvas2.localeChosen = true;
                    break;
                }
                this.menuList.handleKey(key);
                break;
            }
            case 3: {
                if (key == 32) {
                    dialogState = 2;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                    break;
                }
                this.messageBox.scroll(key);
                break;
            }
            case 4: {
                if (key == 32) {
                    dialogState = 2;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                    break;
                }
                this.messageBox.scroll(key);
                break;
            }
            case 6: {
                this.changeScreen(2, 0);
                break;
            }
            case 7: {
                // Screen 7 moves on to the next level's stats until index 19, then goes back to
                // the menu.
                if (this.selectedIndex < 19) {
                    this.selectedIndex++;
                    this.changeScreen(11, 0);
                    break;
                }
                this.changeScreen(2, 0);
                break;
            }
            case 8: {
                this.changeScreen(9, 0);
                break;
            }
            case 9: {
                this.changeScreen(18, 0);
                break;
            }
            case 18: {
                this.changeScreen(2, 0);
                break;
            }
            case 15: {
                this.changeScreen(2, 0);
                this.idleTime = 0;
                break;
            }
            case 10: {
                // Key 64 turns sound on and key 32 turns it off; both start the 2000 ms fade-out
                // that update waits on. Keys pressed during fade modes 3 and 4 are ignored.
                if (key == 64) {
                    if (gameEngine.getFadeMode() != 3 && gameEngine.getFadeMode() != 4) {
                        gameEngine.enableSound();
                        gameEngine.startTransition(3, 2000);
                        gameEngine.anyKeyMode = true;
                    }
                    break;
                }
                if (key == 32 && gameEngine.getFadeMode() != 3 && gameEngine.getFadeMode() != 4) {
                    gameEngine.disableSound();
                    GameCanvas2.sound.stop();
                    gameEngine.startTransition(3, 2000);
                    gameEngine.anyKeyMode = true;
                    break;
                }
                break;
            }
            case 12: {
                // In group 4, key 32 sends action 0 to the engine and puts the cursor on row 0;
                // other keys go to the menu.
                if (key == 32 && this.menuList.getGroupId() == 4) {
                    gameEngine.onEvent(1, 4, 0, 0);
                    this.menuList.cursor = 0;
                    break;
                }
                this.menuList.handleKey(key);
                break;
            }
            case 11: {
                // In demo mode the index cannot pass the last demo level.
                if (GameCanvas2.demoMode && this.selectedIndex > GameCanvas2.demoGameLimit - 1) {
                    this.selectedIndex = GameCanvas2.demoGameLimit - 1;
                }
                if (key == 32) {
                    dialogState = -1;
                    gameEngine.startAnim(92, 7169, 5);
                    this.changeScreen(2, 0);
                }
                // Keys 4 and 8 step back and forward and wrap within itemCount: with itemCount 4,
                // stepping back from 0 gives 3 and stepping forward from 3 gives 0.
                if (key == 4) {
                    this.selectedIndex--;
                    this.leftArrowTimer = 4;
                    this.selectedIndex = this.selectedIndex < 0 ? this.itemCount - 1 : this.selectedIndex;
                }
                if (key == 8) {
                    ++this.selectedIndex;
                    this.rightArrowTimer = 4;
                    this.selectedIndex = this.selectedIndex > this.itemCount - 1 ? 0 : this.selectedIndex;
                }
                if (key == 16 || key == 64) {
                    this.pendingCommand = 1;
                    savedIndex = this.selectedIndex;
                }
                // load the saved statistics of the selected level
                GameCanvas2.dataBuf = GameCanvas2.readRecord(GameCanvas2.levelCodes[this.selectedIndex]);
                GameCanvas2.dataPos = 0;
                if (GameCanvas2.dataBuf == null) {
                    this.coins = 0;
                    this.maxCoins = 0;
                    this.medals = 0;
                    this.rocos = 0;
                    this.bonus = 0;
                    gameEngine.timeText = "0:00:00";
                    break;
                }
                // The record holds six ints in this order: elapsed time, coins, maxCoins, medals,
                // rocos and bonus.
                int elapsed = GameCanvas2.readInt();
                this.coins = GameCanvas2.readInt();
                this.maxCoins = GameCanvas2.readInt();
                this.medals = GameCanvas2.readInt();
                this.rocos = GameCanvas2.readInt();
                this.bonus = GameCanvas2.readInt();
                gameEngine.timeText = GameCanvas2.formatTime(elapsed);
                break;
            }
            case 2: {
                // In group 1, key 32 opens screen 14. In groups 2 and 3, it passes the key to the
                // menu, lays out the list again for the new rows and re-enters screen 2 with the
                // window at the top.
                if (key == 32) {
                    if (this.menuList.getGroupId() == 1) {
                        this.changeScreen(14, 0);
                        break;
                    }
                    if (this.menuList.getGroupId() == 2 || this.menuList.getGroupId() == 3) {
                        this.menuList.handleKey(key);
                        int titleBottom = this.titleSprites[0].offsetY + this.titleSprites[0].height;
                        this.setArea(GameCanvasView.screenWidth / 2, titleBottom, 0, GameCanvasView.screenHeight - titleBottom - GameCanvas2.getInstance().barHeight);
                        this.scrollOffset = 0;
                        this.changeScreen(2, 0);
                        System.out.println("menuList.length   " + this.menuItems.length);
                    }
                }
                // Key 64 is passed to the menu as 16, so both keys select.
                gameEngine.startTransition(0, 0);
                if (key == 64) {
                    this.menuList.handleKey(16);
                } else {
                    this.menuList.handleKey(key);
                }
                // After a select in groups 1 to 3, the touch areas are rebuilt, and when a text
                // box exists, arrow areas are added above and below it.
                if (key != 16 && key != 64 || this.menuList.getGroupId() != 1 && this.menuList.getGroupId() != 3 && this.menuList.getGroupId() != 2) break;
                this.refreshOverlay();
                if (this.messageBox == null) break;
                short arrowRW = gameEngine.barSprites[4].width;
                short arrowRH = gameEngine.barSprites[3].height;
                int txtX = this.messageBox.x + this.messageBox.width / 2;
                // dialogLeft is (screenWidth - 360) >> 1, which is 0 on a 360 px wide screen, and
                // it is subtracted from the centre x.
                int dialogLeft = GameCanvasView.screenWidth - 360 >> 1;
                gameEngine.addTouchArea(txtX - dialogLeft - arrowRW / 2 - 20, this.messageBox.y - arrowRH - 15, arrowRW + 40, arrowRH + 30, (byte)18);
                gameEngine.addTouchArea(txtX - dialogLeft - arrowRW / 2 - 20, this.messageBox.y + this.messageBox.height - 15, arrowRW + 40, arrowRH + 30, (byte)24);
            }
        }
    }

    /**
     * Maps the pointer y to a row as scrollOffset + (y - viewY) * visibleCount / viewH. With viewY
     * 100, viewH 144, 4 rows and y 190, that is 360 / 144 = 2, so row 3 when scrollOffset is 1.
     * Tapping the cursor row acts as key 16; tapping any other row in range only moves the cursor.
     * viewH must already be set by updateViewport or resetView, or the division fails.
     */
    public final void handleTouchSelect() {
        int itemY = gameEngine.getPointerY();
        gameEngine.resetPointerQueue();
        int scrollNow = this.scrollOffset;
        int visible = this.visibleCount;
        int foundIdx = scrollNow + (itemY - this.viewY) * visible / this.viewH;
        if (foundIdx >= 0 && foundIdx < this.menuList.groupSize) {
            if (this.menuList.cursor == foundIdx) {
                this.pressKey(16);
            } else {
                this.menuList.cursor = foundIdx;
            }
        }
    }

    /**
     * Loads one phase of resources; phases 4 and 5, and any other number, do nothing.
     */
    public final void loadScreenResources(int phase) {
        switch (phase) {
            case 0: {
                byte[] layoutData = ResourceBank.getBytes(6146);
                this.backgroundSprites = ResourceBank.decodeFrames(6144, layoutData);
                break;
            }
            case 1: {
                this.headerSprites = ResourceBank.loadFrames(4106);
                this.titleSprites = ResourceBank.loadFrames(4107);
                break;
            }
            case 2: {
                this.background = ResourceBank.createImage(4121);
                break;
            }
            case 3: {
                this.iconSprites = ResourceBank.loadFrames(4105);
                break;
            }
            case 6: {
                gameEngine.setFont(GameCanvas2.softKeyFont);
                this.menuList = new Menu(this);
                break;
            }
            case 7: {
                this.characterSprites = ResourceBank.loadFrames(7170);
                gameEngine.loadAnim(7168);
                // The seven base positions come from the offsets of character frames 30 to 36, and
                // the six screen 11 positions come from frames 37 to 42.
                this.focusLayout = new int[]{this.characterSprites[30].offsetX, this.characterSprites[30].offsetY, this.characterSprites[31].offsetX, this.characterSprites[31].offsetY, this.characterSprites[32].offsetX, this.characterSprites[32].offsetY, this.characterSprites[33].offsetX, this.characterSprites[33].offsetY, this.characterSprites[34].offsetX, this.characterSprites[34].offsetY, this.characterSprites[35].offsetX, this.characterSprites[35].offsetY, this.characterSprites[36].offsetX, this.characterSprites[36].offsetY};
                this.detailLayout = new int[]{this.characterSprites[37].offsetX, this.characterSprites[37].offsetY, this.characterSprites[38].offsetX, this.characterSprites[38].offsetY, this.characterSprites[39].offsetX, this.characterSprites[39].offsetY, this.characterSprites[40].offsetX, this.characterSprites[40].offsetY, this.characterSprites[41].offsetX, this.characterSprites[41].offsetY, this.characterSprites[42].offsetX, this.characterSprites[42].offsetY};
                this.itemIndices = new int[7];
                this.itemOffsets = new int[14];
                // Odd entries are y offsets and start at the y where draw puts the header, so
                // headerSprites must already be loaded. Even entries are x offsets and start at 0.
                // update adds the engine cursor motion to both every tick.
                for (int i = 1; i < this.itemOffsets.length; i += 2) {
                    this.itemOffsets[i] = GameCanvasView.screenHeight - this.headerSprites[0].height;
                }
                for (int i = 0; i < 7; ++i) {
                    // -1 marks an id as unset, outside 15..25, so randomizeItem compares only with
                    // ids already chosen.
                    this.itemIndices[i] = -1;
                }
                for (int i = 0; i < 7; ++i) {
                    this.randomizeItem(i);
                }
                break;
            }
            case 8: {
                // The record one past the last level code holds musicVolume in byte 0, and in byte
                // 1 a value of 1 sets noCheer. pressKey case 13 passes the same id to
                // deleteRecord.
                byte[] stateData = GameCanvas2.readRecord(GameCanvas2.levelCodes[19] + 1);
                // Byte 0 sets unlockedLevel, and a byte 1 of 1 sets resetUnlock; the record must
                // hold at least two bytes.
                if (stateData != null) {
                    gameEngine.unlockedLevel = stateData[0];
                    if (stateData[1] == 1) {
                        gameEngine.resetUnlock = true;
                    }
                }
                this.buildMenu();
                this.computeLayout();
                // With several locales, group 5 (the locale rows) is selected first; otherwise
                // group 1 is selected.
                if (GameCanvas2.multiLocale) {
                    this.menuList.select(5, 0);
                    break;
                }
                this.menuList.select(1, 0);
                break;
            }
        }
    }

    /**
     * Turns vertical drags into list steps. Each move of more than 15 px presses and releases key
     * 18 when the pointer goes down, or key 24 when it goes up, then restarts from the current y.
     * Going from 100 to 120 gives a delta of 20, which sends key 18 and moves the origin to 120.
     */
    public final void handleDrag() {
        int pos = gameEngine.getPointerY();
        if (this.dragOrigin == -1) {
            this.dragOrigin = pos;
        }
        int delta = pos - this.dragOrigin;
        if (delta > 15) {
            gameEngine.pressKey((byte)18);
            gameEngine.releaseKey((byte)18);
            this.dragOrigin = pos;
        } else if (delta < -15) {
            gameEngine.pressKey((byte)24);
            gameEngine.releaseKey((byte)24);
            this.dragOrigin = pos;
        }
    }

    /**
     * Ends the drag and ignores its argument; the next handleDrag starts from its own pointer
     * position.
     */
    public final void resetDrag(int dummy) {
        this.dragOrigin = -1;
    }

    /**
     * Replaces every occurrence of token, scanning left to right without overlap; text without the
     * token comes back unchanged. token must not be empty, or indexOf keeps finding the same
     * position and the loop never ends.
     */
    private static String fillTemplate(String text, String token, String value) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        for (int at = text.indexOf(token); at >= 0; at = text.indexOf(token, from)) {
            out.append(text.substring(from, at)).append(value);
            from = at + token.length();
        }
        return out.append(text.substring(from)).toString();
    }
}
