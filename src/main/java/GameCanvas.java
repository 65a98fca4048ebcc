/*
 * Renders and drives one game session on a fixed 128x160 layout: a loading screen, the playfield
 * with its panels and event banners, a pause menu, and initials entry after a high score.
 * startGame selects screen 1, and the first paint lifts loadStep from 0 to 1. Each advanceLoad
 * call then loads one sprite sheet or counts a curtain step, until step 22 resets GameModel and
 * switches to screen 2. Each update call then ticks the model, moves timers and repaints at once,
 * returning 1 when the session is finished. Keys become small action codes that handleAction sends
 * to GameModel, or to the menu while paused. Almost all state is static and shared, including one
 * scratch StringBuffer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * The highlighted pause-menu line uses boldFont and the others use plainFont. The item spacing
     * in paint follows whichever of the two fonts was set last.
     */
    private static final Font plainFont;
    private static final Font boldFont;
    /**
     * Set by the host through pause() and by key code -7. While it or menuOpen is set, paint shows
     * the menu instead of the playfield unless gameOver is true, and handleAction routes actions
     * to the menu.
     */
    private static boolean paused;
    /**
     * Set only by key code -7 and cleared only by the menu's Resume item. resume() alone therefore
     * does not close a menu opened from the keypad. isPlaying reads only this flag.
     */
    private static boolean menuOpen;
    /**
     * Sprite sheet for the play border and several panel pieces, loaded as frm.png at load step 2
     * or in hideNotify. Screen 3 replaces it with alphabet.png on every paint. It is set to null
     * when initials entry starts and when a session finishes, so the next load reads frm.png
     * again.
     */
    private static Image frameImage;
    /**
     * The sheets from here to cursorImage are loaded in advanceLoad steps 1 to 10 and kept between
     * sessions, because each step loads only when its field is null. release clears the frame,
     * element, dot, background and text sheets but leaves the others.
     */
    private static Image stripImage;
    private static Image eleImage;
    private static Image rotImage;
    private static Image dotImage;
    private static Image bkdImage;
    private static Image txtImage;
    private static Image minitxtImage;
    private static Image titImage;
    private static Image cursorImage;
    /**
     * 0 asks paint to draw the border and top strip on its next play frame, and paint sets 1
     * afterwards. showNotify and opening-curtain steps 1..5 put it back to 0.
     */
    private static int frameState;
    /**
     * Sub-state whose meaning depends on the screen. In the pause menu 0 draws the background and
     * title, 1 draws the items or quit prompt, and 2 draws nothing until an action sets 1 again.
     * On screen 3, 1 runs the opening curtain, 2 runs the closing curtain, and 0 means neither.
     */
    private static int menuState;
    /**
     * Set by showNotify, hideNotify, opening-curtain steps and every frame that shows a status
     * event. paint clears it right after drawing the board. In mode 2 it makes every non-null cell
     * draw, not only the active ones.
     */
    private static boolean fullRedraw;
    private static boolean painting;
    /**
     * 1 means sound on. Any other value reads as off in isSoundOn.
     */
    private static int soundFlag;
    /**
     * Receives alerts, help requests, the return to the main menu and high-score calls. Being
     * static, it is shared by every instance.
     */
    private static DieManic midlet;
    /**
     * Created by the constructor and set to null by release. paint and both key callbacks return
     * at once while it is null.
     */
    private static GameModel game;
    // 1 = loading, 2 = playing, 3 = high score entry
    private static int screen;
    /**
     * Once set, every update call drops frameImage and returns 1, until step 22 of advanceLoad
     * clears it.
     */
    private static boolean finished;
    /**
     * Set when the status-10 event reaches timer 1. The play branch of paint then draws even while
     * paused, and the next key press on screen 2 leaves play, either for initials entry or to
     * finish the session.
     */
    private static boolean gameOver;
    /**
     * Counts paint calls. Blinks test its low bits: bit 0 alternates every frame and bit 1 every
     * two frames. A short wraps from 32767 to -32768 with its low bits still alternating, so the
     * blinks carry on across the wrap.
     */
    private static short frameCount;
    /**
     * Scratch text shared by toDigits, parseDigits, drawText, textWidth and many paint steps. Each
     * user clears it first, so its contents do not survive a call to any of those helpers.
     */
    private static StringBuffer buffer;
    /**
     * Loader position, 0 to 22. Both paint and advanceLoad move it forward.
     */
    private static byte loadStep;
    /**
     * Top-left corner of the highlight box on the initials screen, moved 14 px per column. Loading
     * and the final-score event set it to (-104, 220), which lies outside the 128x160 area.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * In mode 2 it is the cursor pulse frame, 0..9. update cycles it, a direction sets it to 4,
     * and a rotation sets it to 0. On screen 3 it is the curtain step, counted down by update from
     * 5 when opening or from 12 when closing.
     */
    private static int animStep;
    /**
     * In the pause menu, 0 shows the item list, and 1 or 2 show the quit prompt with No or Yes
     * highlighted. On screen 3 it is the initial being edited, 0..2, or 3 for the OK button. paint
     * also stores panel numbers in it during play, so it can hold any value.
     */
    private static int selection;
    /**
     * Pause-menu highlight: 0 Resume, 1 Instructions, 2 Sound, 3 Quit Game, wrapping at both ends.
     * On screen 3, up and down set it to 1 or 6, and update counts it on to 5 or 10, where it
     * returns to 0.
     */
    private static byte menuItem;
    /**
     * Letter indexes 0..26 for the three initials, handed to the midlet's insertHighScore. Nothing
     * shown here resets them between sessions.
     */
    private static byte[] initials;
    /**
     * On screen 3 update raises it, and paint shows the HIGH SCORE header while it is positive,
     * sending it to -5 once it passes 15. During play outside mode 0, update counts it down from
     * 20 to 1, and paint draws two small marks in a light colour when it equals 1.
     */
    private static int blinkCounter;
    /**
     * Countdown for a timed overlay. Outside mode 2, paint lowers it on each play frame and draws
     * the overlay at ticks measured from messageTarget. In mode 2, paint flashes a small sprite on
     * odd values up to 9. update lowers it in every mode except 0.
     */
    public int messageTimer;
    /**
     * Reference tick for that overlay. showNotify sets 165 and the idle restart sets 160, each
     * with the timer at 170, so the first overlay tick comes 5 or 10 counts later.
     */
    public int messageTarget;
    /**
     * Pause between overlay runs. When messageTimer and this field are both 0, update loads 70, or
     * 30 outside mode 0 during play. When it counts back to 0, messageTimer restarts.
     */
    public int idleTimer;
    /**
     * True while update ticks the model and after hideNotify. showNotify clears it.
     */
    public boolean updating;
    /**
     * True only for the duration of one keyPressed call.
     */
    public boolean keyHeld;

    static {
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    {
        this.updating = false;
        this.keyHeld = false;
    }

    /**
     * Keeps the midlet in a static field, so the latest constructed canvas decides where alerts,
     * help and high scores go. A new GameModel replaces any earlier one, but all other static
     * state is left as it was; startGame sets what a new session needs.
     */
    public GameCanvas(final DieManic dieManic) {
        midlet = dieManic;
        game = new GameModel();
        this.setFullScreenMode(true);
    }

    /**
     * Right-aligns the decimal digits of value in a 7-byte array, leaving leading zeros. For
     * example 345 becomes {0,0,0,0,3,4,5}. Digits past seven are dropped from the left. A negative
     * value writes -1 for the '-' sign, since Character.digit returns -1 for it.
     */
    public static byte[] toDigits(final int value) {
        final byte[] digits = new byte[7];
        GameCanvas.buffer.setLength(0);
        GameCanvas.buffer.append(value);
        int n = GameCanvas.buffer.length() - 1;
        // Walks the text and the array from their right ends together, so the shorter of the two
        // decides how many slots are written. For example 12345678 keeps 2345678, and 42 fills
        // only the last two slots.
        for (int i = digits.length - 1; n >= 0 && i >= 0; digits[i] = (byte) Character.digit(GameCanvas.buffer.charAt(n), 10), --i, --n) {
        }
        return digits;
    }

    /**
     * Joins length bytes from index start into a decimal string and parses it. For example {0,3,4}
     * with start 0 and length 3 gives "034", which is 34. A null array gives 0. A range that
     * selects nothing leaves the buffer empty, and then Integer.parseInt throws
     * NumberFormatException.
     */
    public static int parseDigits(final byte[] digits, final int start, final int length) {
        if (digits == null) {
            return 0;
        }
        GameCanvas.buffer.setLength(0);
        for (int i = start; i < digits.length && i < start + length; ++i) {
            // append(byte) adds the byte's full decimal text. For example {1,12} gives "112", and
            // a negative byte adds a minus sign that parseInt accepts only at the front.
            GameCanvas.buffer.append(digits[i]);
        }
        return Integer.parseInt(GameCanvas.buffer.toString());
    }

    /**
     * Called by the platform when the canvas becomes visible. Forces a full redraw and restarts
     * the overlay. Mode 0 gets timer 170 with target 165, so its first overlay tick comes after
     * five frames. Other modes get 10, which mode 2 uses for its sprite flash. idleTimer is
     * cleared so update does not restart the overlay early.
     */
    public final void showNotify() {
        GameCanvas.fullRedraw = true;
        if (GameModel.getMode() == 0) {
            this.messageTimer = 170;
            this.messageTarget = 165;
        } else {
            this.messageTimer = 10;
        }
        this.idleTimer = 0;
        GameCanvas.frameState = 0;
        this.updating = false;
    }

    /**
     * Called when the canvas is hidden, for example when showError puts an alert on the display.
     * Reloads frm.png whatever frameImage held, since initials entry swaps in alphabet.png.
     * Setting menuState to 0 makes a pause menu draw from its background again when the canvas
     * returns.
     */
    public final void hideNotify() {
        try {
            GameCanvas.frameImage = Image.createImage("/image/frm.png");
        } catch (IOException N1) {
            System.out.println("Can't find::frm.png");
        }
        GameCanvas.menuState = 0;
        GameCanvas.fullRedraw = true;
        this.updating = true;
    }

    public static void pause() {
        // Like key -7, the host's pause opens the pause menu on its item list, whatever the last
        // quit prompt or a mode 2 frame left in selection.
        if (!GameCanvas.paused && GameCanvas.screen == 2) {
            GameCanvas.selection = 0;
        }
        GameCanvas.paused = true;
    }

    public static void resume() {
        GameCanvas.paused = false;
    }

    /**
     * True only when the canvas is shown and no menu was opened from the keypad. A pause from the
     * host alone still counts as playing here.
     */
    public final boolean isPlaying() {
        if (this.isShown()) {
            if (!GameCanvas.menuOpen) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public final void paint(final Graphics graphics) {
        // release sets game to null, after which paint draws nothing.
        if (GameCanvas.game == null) {
            return;
        }
        // Counted per paint. update forces a paint on each call, so blinks usually step once per
        // update.
        ++GameCanvas.frameCount;
        if (GameCanvas.screen == 1) {
            // Loading screen: clears the whole canvas, allowing for any translation, then draws
            // the label and a 102x12 outline for the progress bar. Anchor 17 is TOP | HCENTER.
            graphics.setColor(0);
            graphics.fillRect(-graphics.getTranslateX(), -graphics.getTranslateY(), this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            graphics.drawString("Loading", 64, 80, 17);
            graphics.drawRect(13, 109, 102, 12);
            graphics.setColor(14211183);
            // advanceLoad does nothing while loadStep is 0, so this first paint after startGame is
            // what lets loading begin.
            if (GameCanvas.loadStep == 0) {
                ++GameCanvas.loadStep;
            }
            // After step 10 the curtain animation takes over. loadStep 11..22 maps to curtain step
            // 13..2 through 12-(loadStep-12), and drawClosingCurtain itself raises loadStep on most
            // of those steps.
            if (GameCanvas.loadStep > 10) {
                graphics.fillRect(14, 10, 100, 10);
                this.drawClosingCurtain(graphics, 1, 12 - (GameCanvas.loadStep - 12));
            } else {
                // Steps 1..10 fill the bar 10 px per step inside the outline. For example step 4
                // gives 40 px and step 10 the full 100.
                graphics.fillRect(14, 110, GameCanvas.loadStep * 10, 10);
            }
        } else if (GameCanvas.screen == 3) {
            try {
                // Loaded on every paint of this screen and kept in frameImage. A failed load is
                // ignored and leaves the previous sheet, which drawLetter then reads.
                GameCanvas.frameImage = Image.createImage("/image/alphabet.png");
            } catch (IOException ex) {
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            // update raises blinkCounter, and the reset below sends it to -5 after 16. The header
            // therefore shows for values 1..16 and hides for the five values -4..0.
            if (GameCanvas.blinkCounter > 0) {
                this.drawText(graphics, "HIGH SCORE", (128 - this.textWidth("HIGH SCORE")) / 2, 20);
            }
            if (GameCanvas.blinkCounter > 15) {
                GameCanvas.blinkCounter = -5;
            }
            GameCanvas.buffer.setLength(0);
            GameCanvas.buffer.append(GameModel.getScore());
            // Centres the score assuming 11 px per large digit: a five-digit score starts at (128
            // - 55) / 2 = 36. The pen still moves by each digit's real width, 7 to 11 px.
            int n = (128 - GameCanvas.buffer.length() * 11) / 2;
            for (int i = 0; i < GameCanvas.buffer.length(); ++i) {
                n += this.drawDigit(graphics, n, 70, Character.digit(GameCanvas.buffer.charAt(i), 10), false, 0);
            }
            // Away from the OK button, the box marks the current initial and the OK sprite shows
            // its steady frame. On OK, the sprite switches its source x between 0 and 28 every two
            // frames.
            if (GameCanvas.selection != 3) {
                graphics.setColor(65535);
                graphics.drawRect(GameCanvas.cursorX, GameCanvas.cursorY, 14, 14);
                this.drawRegion(graphics, GameCanvas.minitxtImage, 93, 103, 20, 40, 28, 12, 7);
            } else if ((GameCanvas.frameCount & 0x2) == 0x2) {
                this.drawRegion(graphics, GameCanvas.minitxtImage, 93, 103, 20, 40, 0, 12, 7);
            } else {
                this.drawRegion(graphics, GameCanvas.minitxtImage, 93, 103, 20, 40, 28, 12, 7);
            }
            if (GameCanvas.selection == 0) {}
            // The three initials sit 14 px apart from x 45, one pixel right of the box positions
            // 44, 58 and 72.
            this.drawLetter(graphics, GameCanvas.frameImage, GameCanvas.initials[0], 45, 100, 20);
            if (GameCanvas.selection == 1) {}
            this.drawLetter(graphics, GameCanvas.frameImage, GameCanvas.initials[1], 59, 100, 20);
            if (GameCanvas.selection == 2) {}
            this.drawLetter(graphics, GameCanvas.frameImage, GameCanvas.initials[2], 73, 100, 20);
            // keyPressed starts the opening curtain at step 5, and FIRE on OK starts the closing
            // one at step 12. update counts animStep down and saves the score when the closing
            // curtain ends.
            if (GameCanvas.menuState == 1) {
                this.drawOpeningCurtain(graphics, 2, GameCanvas.animStep);
            } else if (GameCanvas.menuState == 2) {
                this.drawClosingCurtain(graphics, 3, GameCanvas.animStep);
            }
        } else if (!GameCanvas.paused && !GameCanvas.menuOpen || GameCanvas.gameOver) {
            GameCanvas.painting = true;
            try {
                // Runs once after frameState drops to 0, or whenever takeDirtyFlag returns true.
                // The border pieces come from frameImage and the top strip from stripImage, whose
                // source row is 0 in mode 0 and 10 otherwise.
                if (GameCanvas.frameState == 0 || GameCanvas.game.takeDirtyFlag()) {
                    this.drawRegion(graphics, GameCanvas.frameImage, 0, 144, 20, 0, 0, 64, 16);
                    this.drawRegion(graphics, GameCanvas.frameImage, 64, 144, 20, 0, 16, 64, 16);
                    this.drawRegion(graphics, GameCanvas.frameImage, 0, 75, 20, 18, 32, 9, 69);
                    this.drawRegion(graphics, GameCanvas.frameImage, 119, 75, 20, 27, 32, 9, 69);
                    this.drawRegion(graphics, GameCanvas.frameImage, 0, 0, 20, 0, 32, 9, 75);
                    this.drawRegion(graphics, GameCanvas.frameImage, 119, 0, 20, 9, 32, 9, 75);
                    if (GameModel.getMode() == 0) {
                        this.drawRegion(graphics, GameCanvas.stripImage, 6, 0, 20, 0, 0, 116, 10);
                    } else {
                        this.drawRegion(graphics, GameCanvas.stripImage, 6, 0, 20, 0, 10, 116, 10);
                    }
                    // menuState goes to 0 so the next pause draws its background before the items.
                    GameCanvas.frameState = 1;
                    GameCanvas.menuState = 0;
                }
                graphics.setColor(0);
                // Mode 2 blanks the whole 110x134 board every frame. Other modes rebuild a tiled
                // background every frame: four corners, edges in 15 px steps and a 5 by 6
                // interior, covering x 12..115 and y 12..141.
                if (GameModel.getMode() == 2) {
                    graphics.fillRect(9, 10, 110, 134);
                } else {
                    graphics.fillRect(12, 10, 104, 2);
                    graphics.fillRect(12, 142, 104, 2);
                    graphics.fillRect(9, 10, 3, 134);
                    graphics.fillRect(116, 10, 3, 134);
                    this.drawRegion(graphics, GameCanvas.bkdImage, 12, 12, 20, 72, 0, 14, 18);
                    this.drawRegion(graphics, GameCanvas.bkdImage, 12, 120, 20, 72, 33, 14, 22);
                    this.drawRegion(graphics, GameCanvas.bkdImage, 101, 120, 20, 86, 33, 15, 22);
                    this.drawRegion(graphics, GameCanvas.bkdImage, 101, 12, 20, 86, 0, 15, 18);
                    int i = 30;
                    int n5 = 0;
                    // Left edge: six 15 px tiles from y 30 to 105, between the corners at y 12 and
                    // y 120.
                    while (n5 < 6) {
                        this.drawRegion(graphics, GameCanvas.bkdImage, 12, i, 20, 72, 18, 14, 15);
                        i += 15;
                        ++n5;
                    }
                    int n6 = 26;
                    int n7 = 0;
                    // Top edge: five tiles from x 26 to 86, meeting the right-hand corner at x
                    // 101.
                    while (n7 < 5) {
                        this.drawRegion(graphics, GameCanvas.bkdImage, n6, 12, 20, 101, 0, 15, 18);
                        n6 += 15;
                        ++n7;
                    }
                    int n3 = 30;
                    int n8 = 0;
                    while (n8 < 6) {
                        this.drawRegion(graphics, GameCanvas.bkdImage, 101, n3, 20, 86, 18, 15, 15);
                        n3 += 15;
                        ++n8;
                    }
                    n6 = 26;
                    int n9 = 0;
                    while (n9 < 5) {
                        this.drawRegion(graphics, GameCanvas.bkdImage, n6, 120, 20, 101, 18, 15, 22);
                        n6 += 15;
                        ++n9;
                    }
                    n3 = 26;
                    int j = 30;
                    // Interior tiles start at column x 26 and row y 30, so the last tile ends at
                    // (100, 119).
                    for (int n10 = 0; n10 < 6; ++n10) {
                        for (int n11 = 0; n11 < 5; ++n11) {
                            this.drawRegion(graphics, GameCanvas.bkdImage, n3, j, 20, 43, 10, 15, 15);
                            n3 += 15;
                        }
                        j += 15;
                        n3 = 26;
                    }
                    // Overlay timeline, traced for target 165 starting from 170. It is drawn at
                    // 165, 163, 161 and 160, then on every tick from 157 to 16, then at 13, 12, 9,
                    // 7 and 6. The skipped ticks make it flicker in and out. Ticks above the
                    // target and below 6 show nothing.
                    if (this.messageTimer > 0) {
                        --this.messageTimer;
                        if (this.messageTimer == this.messageTarget || this.messageTimer == this.messageTarget - 2) {
                            this.drawRegion(graphics, GameCanvas.bkdImage, 28, 50, 20, 0, 0, 72, 53);
                        } else if (this.messageTimer != this.messageTarget - 4 && this.messageTimer != this.messageTarget - 5) {
                            if (this.messageTimer < this.messageTarget - 7 && this.messageTimer > this.messageTarget - 150) {
                                this.drawRegion(graphics, GameCanvas.bkdImage, 28, 50, 20, 0, 0, 72, 53);
                            } else if (this.messageTimer != this.messageTarget - 152 && this.messageTimer != this.messageTarget - 153) {
                                if (this.messageTimer == this.messageTarget - 156 || this.messageTimer == this.messageTarget - 158 || this.messageTimer == this.messageTarget - 159) {
                                    this.drawRegion(graphics, GameCanvas.bkdImage, 28, 50, 20, 0, 0, 72, 53);
                                }
                            } else {
                                this.drawRegion(graphics, GameCanvas.bkdImage, 28, 50, 20, 0, 0, 72, 53);
                            }
                        } else {
                            this.drawRegion(graphics, GameCanvas.bkdImage, 28, 50, 20, 0, 0, 72, 53);
                        }
                    }
                }
                // Modes other than 2 draw the two falling pieces at their cursors, passing the
                // Point's row field as x and its col field as y. A rolling piece goes through
                // drawRollingBlock.
                if (GameModel.getMode() != 2) {
                    final DiceState fallingA = GameModel.getFallingPieceA();
                    if (fallingA != null) {
                        final Point posA = GameModel.getCursorA();
                        if (fallingA.isRolling()) {
                            this.drawRollingBlock(graphics, posA.row, posA.col, fallingA);
                        } else {
                            this.drawBlock(graphics, posA.row, posA.col, fallingA);
                        }
                    }
                    final DiceState fallingB = GameModel.getFallingPieceB();
                    if (fallingB != null) {
                        final Point posB = GameModel.getCursorB();
                        if (fallingB.isRolling()) {
                            this.drawRollingBlock(graphics, posB.row, posB.col, fallingB);
                        } else {
                            this.drawBlock(graphics, posB.row, posB.col, fallingB);
                        }
                    }
                }
                final DiceState[][] getBoard = GameModel.getGrid();
                int rowY = 11;
                int stepX = 11;
                int stepY = 11;
                // Row 0 cells whose top is 101 are drawn at pixel positions that GameModel
                // computes from the cell's pendingCount and rollCounter, not from the cell's place
                // in the grid.
                for (int n15 = 0; n15 <= GameModel.maxCol; ++n15) {
                    if (getBoard[0][n15] != null && getBoard[0][n15].top == 101) {
                        this.drawBlock(graphics, GameModel.columnToX(getBoard[0][n15].pendingCount), GameModel.rowToY(getBoard[0][n15].rollCounter), getBoard[0][n15]);
                    }
                }
                // Grid pitch is 11 px from (10, 11) outside mode 2, and 13 px from (13, 13) in
                // mode 2. For example, in mode 0 the third column of the first drawn row lands at
                // x 32, y 11.
                if (GameModel.getMode() == 2) {
                    rowY = 13;
                    stepX = 13;
                    stepY = 13;
                }
                int k = GameModel.minRow;
                while (k <= GameModel.maxRow) {
                    int n17 = GameModel.getMode() == 2 ? 13 : 10;
                    for (int n18 = 0; n18 <= GameModel.maxCol; ++n18) {
                        // In mode 2 a cell draws only when it is active or on a full redraw. Other
                        // modes draw every non-null cell.
                        if (getBoard[k][n18] != null && ((getBoard[k][n18].isActive() && GameModel.getMode() == 2) || GameModel.getMode() != 2 || GameCanvas.fullRedraw)) {
                            if (getBoard[k][n18].isRolling()) {
                                this.drawRollingBlock(graphics, n17, rowY, getBoard[k][n18]);
                            } else {
                                this.drawBlock(graphics, n17, rowY, getBoard[k][n18]);
                            }
                        }
                        n17 += stepX;
                    }
                    rowY += stepY;
                    ++k;
                }
                // Cleared once the board has been drawn. A status event later in the frame sets it
                // again.
                GameCanvas.fullRedraw = false;
                new Point(0, 0);
                // Mode 2 cursor: moveCount 1 and 2 animate a quarter turn of the 2x2 group under
                // the cursor, 3 restarts the pulse, and 0 draws the pulsing cursor over the group.
                // The board is indexed as grid[col][row] from the cursor Point, and the pixel
                // Point again uses row as x.
                if (GameModel.getMode() == 2 && GameModel.isRunning()) {
                    final Point cursorPixel = GameModel.getCursorPixels();
                    final Point getMoveOrigin = GameModel.getCursor();
                    if (getMoveOrigin.moveCount != 1 && getMoveOrigin.moveCount != 2) {
                        if (getMoveOrigin.moveCount == 3) {
                            GameCanvas.animStep = 0;
                        } else if (getMoveOrigin.moveCount == 0) {
                            int n19 = 0;
                            // animStep 0..9 picks source y 0, 29, 58, 87, 116, 116, 87, 58, 29, 0,
                            // a ping-pong over five 29 px cursor frames. Any other step keeps 0,
                            // the first frame.
                            switch (GameCanvas.animStep) {
                                case 0: {
                                    n19 = 0;
                                    break;
                                }
                                case 1: {
                                    n19 = 29;
                                    break;
                                }
                                case 2: {
                                    n19 = 58;
                                    break;
                                }
                                case 3: {
                                    n19 = 87;
                                    break;
                                }
                                case 4: {
                                    n19 = 116;
                                    break;
                                }
                                case 5: {
                                    n19 = 116;
                                    break;
                                }
                                case 6: {
                                    n19 = 87;
                                    break;
                                }
                                case 7: {
                                    n19 = 58;
                                    break;
                                }
                                case 8: {
                                    n19 = 29;
                                    break;
                                }
                                case 9: {
                                    n19 = 0;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (n19 >= 0) {
                                final int n20 = cursorPixel.row + 2;
                                final int n21 = cursorPixel.col + 2;
                                // The cursor sprite sits 1 px outside the cursor cell. The four
                                // cells are drawn at 13 px spacing from 2 px inside it: the origin
                                // top-left, row + 1 to its right, col + 1 below it.
                                this.drawRegion(graphics, GameCanvas.cursorImage, cursorPixel.row - 1, cursorPixel.col - 1, 20, 0, n19, 29, 29);
                                this.drawBlock(graphics, n20, n21 + 13, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n20 + 13, n21 + 13, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n20 + 13, n21, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n20, n21, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            }
                        }
                    } else {
                        // Rotation in progress: the 26x26 area is cleared and the four cells are
                        // placed by the origin cell's cooldown. It runs from 4, the resting layout
                        // at 10 px spacing, through 3 (8 px spacing, shifted 2 px in), 2 (a
                        // diamond with 5 px offsets) and 1, to 0, the layout one quarter turn on.
                        int n23 = cursorPixel.row + 4;
                        int n24 = cursorPixel.col + 4;
                        final byte rotation = getBoard[getMoveOrigin.col][getMoveOrigin.row].cooldown;
                        graphics.fillRect(cursorPixel.row + 1, cursorPixel.col + 1, 26, 26);
                        if (getMoveOrigin.moveCount == 1) {
                            // Trace of moveCount 1 at cooldown 0: the origin moves from top-left
                            // to bottom-left, the cell below it to bottom-right, the opposite
                            // corner to top-right, and the right-hand cell to top-left. Each cell
                            // thus moves one corner anticlockwise on screen.
                            if (rotation == 4) {
                                this.drawBlock(graphics, n23, n24 + 10, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 10, n24 + 10, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 10, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 3) {
                                n23 += 2;
                                n24 += 2;
                                this.drawBlock(graphics, n23, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 8, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 2) {
                                n23 += 2;
                                n24 += 2;
                                this.drawBlock(graphics, n23 + 5, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 8, n24 + 8 - 5, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8 - 5, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24 + 5, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 1) {
                                n23 += 2;
                                n24 += 2;
                                this.drawBlock(graphics, n23 + 8, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 8, n24 + 8 - 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8 - 8, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24 + 8, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 0) {
                                this.drawBlock(graphics, n23 + 10, n24 + 10, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 10, n24, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24 + 10, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            }
                            GameCanvas.animStep = 0;
                        } else if (getMoveOrigin.moveCount == 2) {
                            // moveCount 2 mirrors it. At cooldown 0 the origin goes to top-right,
                            // the right-hand cell to bottom-right, the opposite corner to
                            // bottom-left, and the cell below to top-left, one corner clockwise.
                            if (rotation == 4) {
                                this.drawBlock(graphics, n23, n24 + 10, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 10, n24 + 10, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 10, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 3) {
                                n23 += 2;
                                n24 += 2;
                                this.drawBlock(graphics, n23, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 8, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 2) {
                                n23 += 2;
                                n24 += 2;
                                this.drawBlock(graphics, n23, n24 + 8 - 5, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 8 - 5, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8, n24 + 5, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 5, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 1) {
                                n23 += 2;
                                n24 += 2;
                                this.drawBlock(graphics, n23, n24 + 8 - 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23 + 8 - 8, n24 + 8, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8, n24 + 8, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 8, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            } else if (rotation == 0) {
                                this.drawBlock(graphics, n23, n24, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row]);
                                this.drawBlock(graphics, n23, n24 + 10, getBoard[getMoveOrigin.col + 1][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 10, n24 + 10, getBoard[getMoveOrigin.col][getMoveOrigin.row + 1]);
                                this.drawBlock(graphics, n23 + 10, n24, getBoard[getMoveOrigin.col][getMoveOrigin.row]);
                            }
                        }
                        // Resetting the pulse to frame 0 makes the cursor start its cycle from the
                        // beginning once the turn ends.
                        GameCanvas.animStep = 0;
                    }
                }
                // Mode 2 shows the garbage count as two small digits at x 104 and 115, padded with
                // a leading 0. For example 7 draws 0 then 7, and 23 draws 2 then 3. Other modes
                // show previews of the next pieces A and B.
                if (GameModel.needsPanelRedraw() || GameCanvas.fullRedraw) {
                    if (GameModel.getMode() == 2) {
                        this.drawRegion(graphics, GameCanvas.frameImage, 99, 143, 20, 36, 32, 26, 16);
                        GameCanvas.selection = GameModel.getGarbageCount();
                        if (GameCanvas.selection < 10) {
                            this.drawDigit(graphics, 104, 144, 0, true, 1);
                            this.drawDigit(graphics, 115, 144, GameModel.getGarbageCount(), true, 1);
                        } else {
                            final int tens = GameCanvas.selection / 10;
                            this.drawDigit(graphics, 104, 144, tens, true, 1);
                            this.drawDigit(graphics, 115, 144, GameCanvas.selection - tens * 10, true, 1);
                        }
                    } else {
                        this.drawBlock(graphics, 102, 146, GameModel.getNextPieceA());
                        this.drawBlock(graphics, 114, 146, GameModel.getNextPieceB());
                    }
                }
                if (GameModel.getMode() == 2) {
                    // The mode-2 strip is repainted when markDirty returns true. While
                    // messageTimer counts down from 10, an extra sprite appears on the odd values
                    // 9, 7, 5, 3 and 1, giving five blinks.
                    if (GameCanvas.game.markDirty() || GameCanvas.fullRedraw) {
                        this.drawRegion(graphics, GameCanvas.stripImage, 6, 0, 20, 0, 10, 116, 10);
                        if (this.messageTimer <= 9) {
                            switch (this.messageTimer) {
                                case 1: {
                                    this.drawRegion(graphics, GameCanvas.frameImage, 14, 9, 20, 72, 42, 8, 4);
                                    break;
                                }
                                case 3: {
                                    this.drawRegion(graphics, GameCanvas.frameImage, 14, 9, 20, 72, 42, 8, 4);
                                    break;
                                }
                                case 5: {
                                    this.drawRegion(graphics, GameCanvas.frameImage, 14, 9, 20, 72, 42, 8, 4);
                                    break;
                                }
                                case 7: {
                                    this.drawRegion(graphics, GameCanvas.frameImage, 14, 9, 20, 72, 42, 8, 4);
                                    break;
                                }
                                case 9: {
                                    this.drawRegion(graphics, GameCanvas.frameImage, 14, 9, 20, 72, 42, 8, 4);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        GameCanvas.buffer.setLength(0);
                        // The bank is padded to at least two digits and drawn left to right
                        // from x=17. drawDigit returns each glyph width, which moves the pen.
                        GameCanvas.selection = GameModel.getBank();
                        if (GameCanvas.selection < 10) {
                            GameCanvas.buffer.append(0);
                        }
                        GameCanvas.buffer.append(GameCanvas.selection);
                        GameCanvas.selection = 17;
                        int l = 0;
                        while (l < GameCanvas.buffer.length()) {
                            GameCanvas.selection += this.drawDigit(graphics, GameCanvas.selection, 1, Character.digit(GameCanvas.buffer.charAt(l), 10), true, 7);
                            ++l;
                        }
                        GameCanvas.buffer.setLength(0);
                        // The level is padded the same way and drawn from x 110. For example level
                        // 7 reads 07, and the pen advances 5 px per small digit.
                        if (GameModel.getLevelNumber() < 10) {
                            GameCanvas.buffer.append(0);
                        }
                        GameCanvas.buffer.append(GameModel.getLevelNumber());
                        int n28 = 110;
                        int n29 = 0;
                        while (n29 < GameCanvas.buffer.length()) {
                            n28 += this.drawDigit(graphics, n28, 1, Character.digit(GameCanvas.buffer.charAt(n29), 10), true, 7);
                            ++n29;
                        }
                    }
                    // The two 3 px marks are drawn in a light colour once per 20-update
                    // blinkCounter cycle and in black otherwise.
                    if (GameCanvas.blinkCounter == 1) {
                        graphics.setColor(13949140);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawLine(9, 2, 9, 4);
                    graphics.drawLine(12, 2, 12, 4);
                    graphics.setColor(0);
                    // Time bar: the line below it is blanked, then a 2 px bar getTimeBarLength(66)
                    // pixels long is drawn from x 31. Below 10 it alternates between two colours
                    // every two frames. From 10 to 19 it keeps one of those colours. Exactly 90
                    // flickers every frame, and other lengths use the normal colour.
                    graphics.fillRect(31, 6, 66, 2);
                    if ((GameCanvas.selection = GameCanvas.game.getTimeBarLength(66)) < 10) {
                        if ((GameCanvas.frameCount & 0x2) == 0x2) {
                            graphics.setColor(16298160);
                            graphics.fillRect(31, 4, GameCanvas.selection, 2);
                        } else {
                            graphics.setColor(16500626);
                            graphics.fillRect(31, 4, GameCanvas.selection, 2);
                        }
                    } else if (GameCanvas.selection < 20) {
                        graphics.setColor(16500626);
                        graphics.fillRect(31, 4, GameCanvas.selection, 2);
                    } else if (GameCanvas.selection == 90) {
                        if ((GameCanvas.frameCount & 0x1) == 0x1) {
                            graphics.setColor(16777215);
                            graphics.fillRect(31, 4, GameCanvas.selection, 2);
                        } else {
                            graphics.setColor(16119250);
                            graphics.fillRect(31, 4, GameCanvas.selection, 2);
                        }
                    } else {
                        graphics.setColor(16119250);
                        graphics.fillRect(31, 4, GameCanvas.selection, 2);
                    }
                } else if (GameModel.getMode() == 0) {
                    this.drawRegion(graphics, GameCanvas.stripImage, 6, 0, 20, 0, 0, 116, 10);
                    if (GameCanvas.game.markDirty() || GameCanvas.fullRedraw) {
                        GameCanvas.buffer.setLength(0);
                        if (GameModel.getLevelNumber() < 10) {
                            GameCanvas.buffer.append(0);
                        }
                        GameCanvas.buffer.append(GameModel.getLevelNumber());
                        int n30 = 66;
                        int n31 = 0;
                        while (n31 < GameCanvas.buffer.length()) {
                            n30 += this.drawDigit(graphics, n30, 2, Character.digit(GameCanvas.buffer.charAt(n31), 10), true, 6);
                            ++n31;
                        }
                    }
                    // Four quota bars of up to 35 px, each drawn in two shades on adjacent lines.
                    // Bars 1 and 2 grow left from x 51, so 10 units span x 42..51. Bars 3 and 4
                    // grow right from x 76, so 10 units span x 76..85. A flashing bar blinks at
                    // full width on odd frames, and a length of 0 draws nothing.
                    if (GameModel.needsGaugeRedraw() || GameCanvas.fullRedraw) {
                        final int bar1 = GameCanvas.game.getQuotaBarLength(1, 35);
                        if (bar1 != 0) {
                            if (GameModel.getFlash(1) != 0) {
                                if ((GameCanvas.frameCount & 0x1) == 0x1) {
                                    graphics.setColor(12976128);
                                    graphics.fillRect(17, 2, 35, 2);
                                }
                            } else {
                                graphics.setColor(12976128);
                                graphics.drawLine(51, 2, 17 + (35 - bar1), 2);
                                graphics.setColor(11141120);
                                graphics.drawLine(51, 3, 17 + (35 - bar1), 3);
                            }
                        }
                        final int bar2 = GameCanvas.game.getQuotaBarLength(2, 35);
                        if (bar2 != 0) {
                            if (GameModel.getFlash(2) != 0) {
                                if ((GameCanvas.frameCount & 0x1) == 0x1) {
                                    graphics.setColor(3046190);
                                    graphics.fillRect(17, 6, 35, 2);
                                }
                            } else {
                                graphics.setColor(3046190);
                                graphics.drawLine(51, 6, 17 + (35 - bar2), 6);
                                graphics.setColor(2052639);
                                graphics.drawLine(51, 7, 17 + (35 - bar2), 7);
                            }
                        }
                        final int bar3 = GameCanvas.game.getQuotaBarLength(3, 35);
                        if (bar3 != 0) {
                            if (GameModel.getFlash(3) != 0) {
                                if ((GameCanvas.frameCount & 0x1) == 0x1) {
                                    graphics.setColor(16769592);
                                    graphics.fillRect(76, 2, 35, 2);
                                }
                            } else {
                                graphics.setColor(16769592);
                                graphics.drawLine(76, 2, 76 + bar3 - 1, 2);
                                graphics.setColor(11184640);
                                graphics.drawLine(76, 3, 76 + bar3 - 1, 3);
                            }
                        }
                        final int bar4 = GameCanvas.game.getQuotaBarLength(4, 35);
                        if (bar4 != 0) {
                            if (GameModel.getFlash(4) != 0) {
                                if ((GameCanvas.frameCount & 0x1) == 0x1) {
                                    graphics.setColor(11170274);
                                    graphics.fillRect(76, 6, 35, 2);
                                }
                            } else {
                                graphics.setColor(11170274);
                                graphics.drawLine(76, 6, 76 + bar4 - 1, 6);
                                graphics.setColor(7412906);
                                graphics.drawLine(76, 7, 76 + bar4 - 1, 7);
                            }
                        }
                    }
                }
                // getShakeAmount is called here and again for each score digit below. Its return
                // value picks each digit's glyph row, so the number of calls per frame sets the
                // animation speed.
                GameCanvas.game.getShakeAmount();
                // The 42x8 score area is blanked first, since neither background branch reaches y
                // 151.
                graphics.setColor(0);
                graphics.fillRect(43, 151, 42, 8);
                GameCanvas.buffer.setLength(0);
                GameCanvas.buffer.append(GameModel.getScore());
                // The score is drawn right to left from x 78, each small digit moving the pen 5 px
                // left: 1234 puts 4 at 78, 3 at 73, 2 at 68 and 1 at 63. Shake values 2..6 pick
                // glyph rows 5..1. 7 passes row 0, which drawDigit treats like row 1. 8 and 9 add
                // an outline behind the digit, and any other value uses row 6.
                int n32 = 78;
                for (int n33 = GameCanvas.buffer.length() - 1; n33 >= 0; --n33) {
                    final int digit = Character.digit(GameCanvas.buffer.charAt(n33), 10);
                    switch (GameCanvas.game.getShakeAmount()) {
                        case 2: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 5);
                            break;
                        }
                        case 3: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 4);
                            break;
                        }
                        case 4: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 3);
                            break;
                        }
                        case 5: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 2);
                            break;
                        }
                        case 6: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 1);
                            break;
                        }
                        case 7: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 0);
                            break;
                        }
                        case 8: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 71);
                            break;
                        }
                        case 9: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 49);
                            break;
                        }
                        default: {
                            n32 -= this.drawDigit(graphics, n32, 152, digit, true, 6);
                            break;
                        }
                    }
                }
                // While an event is active, every frame sets fullRedraw, so the board is drawn in
                // full on the next frame. eventY is the banner's top row from the model, and
                // two-line banners step it 16 px.
                if (GameModel.hasStatus()) {
                    GameCanvas.fullRedraw = true;
                    int eventY = GameModel.getStatusY();
                    switch (GameModel.getStatusCode()) {
                        case 1: {
                            // Event 1 plays the opening curtain. An event arg of
                            // 1..5 also resets the frame and menu states.
                            this.drawOpeningCurtain(graphics, 1, GameModel.getStatusTimer());
                            break;
                        }
                        case 2: {
                            // Centres LEVEL and its number, allowing 7 px for one digit or 14 px
                            // for two. LEVEL is 52 px wide, so level 3 starts at (128 - 59) / 2 =
                            // 34. The first digit starts 5 px after the text, and the second after
                            // the first digit's width plus 5.
                            final int value = GameModel.getMessageValue();
                            int n34;
                            if (value < 10) {
                                n34 = (128 - (this.textWidth("LEVEL") + 7)) / 2;
                            } else {
                                n34 = (128 - (this.textWidth("LEVEL") + 14)) / 2;
                            }
                            final int n35 = this.drawText(graphics, "LEVEL", n34, eventY);
                            if (value > 9) {
                                final int n36 = value / 10;
                                this.drawDigit(graphics, n35 + this.drawDigit(graphics, n35 + 5, eventY, n36, false, 0) + 5, eventY, value - n36 * 10, false, 0);
                                break;
                            }
                            this.drawDigit(graphics, n35 + 5, eventY, value, false, 0);
                            break;
                        }
                        case 3: {
                            // In mode 2 the event shows the model's message. On alternate frame
                            // pairs it also shows a non-zero bonus value under BONUS POINTS. Other
                            // modes show LEVEL UP!.
                            final String string = GameModel.getMessage().toString();
                            if (GameModel.getMode() == 2) {
                                this.drawText(graphics, string, (128 - this.textWidth(string)) / 2, eventY);
                                if (GameModel.getMessageValue() != 0 && (GameCanvas.frameCount & 0x2) == 0x2) {
                                    this.drawText(graphics, "BONUS POINTS", (128 - this.textWidth("BONUS POINTS")) / 2, 112);
                                    GameCanvas.buffer.setLength(0);
                                    GameCanvas.buffer.append(GameModel.getMessageValue());
                                    int n37 = (128 - GameCanvas.buffer.length() * 11) / 2;
                                    for (int n38 = 0; n38 < GameCanvas.buffer.length(); ++n38) {
                                        n37 += this.drawDigit(graphics, n37, 128, Character.digit(GameCanvas.buffer.charAt(n38), 10), false, 0);
                                    }
                                }
                                break;
                            }
                            this.drawText(graphics, "LEVEL UP!", (128 - this.textWidth("LEVEL UP!")) / 2, eventY);
                            break;
                        }
                        case 4: {
                            // Combo 2 is one line at eventY. Combos 3, 4, 5 and 6 or more use two
                            // lines at y 54 and 70, which moves the bonus down to y 86. A combo
                            // below 2 draws no words but still shows the bonus 16 px below eventY.
                            final int combo = GameModel.getMessageValue();
                            if (combo == 2) {
                                this.drawText(graphics, "COMBO", (128 - this.textWidth("COMBO")) / 2, eventY);
                            } else if (combo == 3) {
                                eventY = 54;
                                this.drawText(graphics, "COOL", (128 - this.textWidth("COOL")) / 2, 54);
                                eventY += 16;
                                this.drawText(graphics, "COMBO", (128 - this.textWidth("COMBO")) / 2, 70);
                            } else if (combo == 4) {
                                eventY = 54;
                                this.drawText(graphics, "GREAT", (128 - this.textWidth("GREAT")) / 2, 54);
                                eventY += 16;
                                this.drawText(graphics, "COMBO", (128 - this.textWidth("COMBO")) / 2, 70);
                            } else if (combo == 5) {
                                eventY = 54;
                                this.drawText(graphics, "SUPER", (128 - this.textWidth("SUPER")) / 2, 54);
                                eventY += 16;
                                this.drawText(graphics, "COMBO", (128 - this.textWidth("COMBO")) / 2, 70);
                            } else if (combo >= 6) {
                                eventY = 54;
                                this.drawText(graphics, "MANIC", (128 - this.textWidth("MANIC")) / 2, 54);
                                eventY += 16;
                                this.drawText(graphics, "COMBO", (128 - this.textWidth("COMBO")) / 2, 70);
                            }
                            GameCanvas.buffer.setLength(0);
                            GameCanvas.buffer.append(GameModel.getBonus());
                            int n39 = (128 - GameCanvas.buffer.length() * 11) / 2;
                            for (int n40 = 0; n40 < GameCanvas.buffer.length(); ++n40) {
                                n39 += this.drawDigit(graphics, n39, eventY + 16, Character.digit(GameCanvas.buffer.charAt(n40), 10), false, 0);
                            }
                            break;
                        }
                        case 5: {
                            if (GameModel.getMessageValue() == 5) {
                                this.drawText(graphics, "SUPER", (128 - this.textWidth("SUPER")) / 2, eventY);
                            } else {
                                this.drawText(graphics, "MEGA", (128 - this.textWidth("MEGA")) / 2, eventY);
                            }
                            eventY += 16;
                            this.drawText(graphics, "NUMBER", (128 - this.textWidth("NUMBER")) / 2, eventY);
                            break;
                        }
                        case 6: {
                            this.drawText(graphics, "HURRY UP!", (128 - this.textWidth("HURRY UP!")) / 2, eventY);
                            break;
                        }
                        case 7: {
                            this.drawText(graphics, "COME ON!", (128 - this.textWidth("COME ON!")) / 2, eventY);
                            break;
                        }
                        case 10: {
                            // Final score: the digits are skipped for a score of 0. At status
                            // timer 19 the initials cursor is parked, and at timer 1 gameOver is
                            // set, which makes the next key press leave play.
                            this.drawText(graphics, "YOUR SCORE", (128 - this.textWidth("YOUR SCORE")) / 2, eventY);
                            eventY += 16;
                            if (GameModel.getScore() != 0) {
                                GameCanvas.buffer.setLength(0);
                                GameCanvas.buffer.append(GameModel.getScore());
                                int n41 = (128 - GameCanvas.buffer.length() * 11) / 2;
                                for (int n42 = 0; n42 < GameCanvas.buffer.length(); ++n42) {
                                    n41 += this.drawDigit(graphics, n41, eventY, Character.digit(GameCanvas.buffer.charAt(n42), 10), false, 0);
                                }
                            }
                            if (GameModel.getStatusTimer() == 19) {
                                GameCanvas.cursorX = -104;
                                GameCanvas.cursorY = 220;
                            } else if (GameModel.getStatusTimer() == 1) {
                                GameCanvas.gameOver = true;
                            }
                            this.drawClosingCurtain(graphics, 2, GameModel.getStatusTimer());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (Exception ex2) {
                // Any exception while drawing play is printed and shown as an alert through the
                // midlet's display. painting is still cleared afterwards.
                ex2.printStackTrace();
                showError(ex2.getMessage());
            }
            GameCanvas.painting = false;
        } else {
            // The pause menu is drawn in stages. menuState 0 clears the board and writes PAUSED, 1
            // draws the items or the quit prompt, and at 2 a repaint draws nothing until
            // handleAction sets 1 again.
            graphics.setColor(0);
            if (GameCanvas.frameState == 0) {
                GameCanvas.frameState = 1;
            }
            if (GameCanvas.menuState == 0) {
                graphics.fillRect(9, 10, 110, 134);
                this.drawText(graphics, "PAUSED", (128 - this.textWidth("PAUSED")) / 2, 20);
                GameCanvas.menuState = 1;
            }
            if (GameCanvas.menuState == 1) {
                if (GameCanvas.selection == 0) {
                    // Item lines are centred at x 64 (TOP | HCENTER). Each sits one font height
                    // below the previous line, measured with the font that line set, so the gap
                    // after the bold line is the bold font's height.
                    graphics.fillRect(9, 50, 110, 98);
                    int n46 = 50;
                    if (GameCanvas.menuItem == 0) {
                        graphics.setColor(13421721);
                        graphics.setFont(GameCanvas.boldFont);
                        graphics.drawString("Resume", 64, n46, 17);
                    } else {
                        graphics.setColor(12632256);
                        graphics.setFont(GameCanvas.plainFont);
                        graphics.drawString("Resume", 64, n46, 17);
                    }
                    n46 += graphics.getFont().getHeight();
                    if (GameCanvas.menuItem == 1) {
                        graphics.setColor(13421721);
                        graphics.setFont(GameCanvas.boldFont);
                        graphics.drawString("Instructions", 64, n46, 17);
                    } else {
                        graphics.setColor(12632256);
                        graphics.setFont(GameCanvas.plainFont);
                        graphics.drawString("Instructions", 64, n46, 17);
                    }
                    n46 += graphics.getFont().getHeight();
                    if (GameCanvas.menuItem == 2) {
                        graphics.setColor(13421721);
                        graphics.setFont(GameCanvas.boldFont);
                        if (isSoundOn()) {
                            graphics.drawString("Sound: ON", 64, n46, 17);
                        } else {
                            graphics.drawString("Sound: OFF", 64, n46, 17);
                        }
                    } else {
                        graphics.setColor(12632256);
                        graphics.setFont(GameCanvas.plainFont);
                        if (isSoundOn()) {
                            graphics.drawString("Sound: ON", 64, n46, 17);
                        } else {
                            graphics.drawString("Sound: OFF", 64, n46, 17);
                        }
                    }
                    n46 += graphics.getFont().getHeight();
                    if (GameCanvas.menuItem == 3) {
                        graphics.setColor(13421721);
                        graphics.setFont(GameCanvas.boldFont);
                        graphics.drawString("Quit Game", 64, n46, 17);
                    } else {
                        graphics.setColor(12632256);
                        graphics.setFont(GameCanvas.plainFont);
                        graphics.drawString("Quit Game", 64, n46, 17);
                    }
                } else {
                    // Quit prompt: No is right-anchored at x 61 (TOP | RIGHT) and Yes is
                    // left-anchored at x 67, one on each side of the centre. selection 1 makes No
                    // bold, and 2 makes Yes bold.
                    graphics.fillRect(9, 10, 110, 134);
                    graphics.setColor(13421721);
                    graphics.setFont(GameCanvas.boldFont);
                    graphics.drawString("Quit Game", 64, 60, 17);
                    if (GameCanvas.selection == 1) {
                        graphics.drawString("No", 61, 90, 24);
                        graphics.setColor(12632256);
                        graphics.setFont(GameCanvas.plainFont);
                        graphics.drawString("Yes", 67, 90, 20);
                    } else {
                        graphics.drawString("Yes", 67, 90, 20);
                        graphics.setColor(12632256);
                        graphics.setFont(GameCanvas.plainFont);
                        graphics.drawString("No", 61, 90, 24);
                    }
                }
                GameCanvas.menuState = 2;
            }
        }
    }

    /**
     * Steps 5 down to 1 move the two 80 px title halves apart 16 px per step, from 16 px open at
     * step 5 to fully off screen at step 1. Any other step draws the halves closed at y 0 and 80.
     * Steps 1..5 also reset frameState and menuState and set fullRedraw, so the areas the halves
     * uncover are repainted. kind 1 and kind 2 draw a centred logo from two different source
     * columns; other kinds draw only the halves.
     */
    private void drawOpeningCurtain(final Graphics graphics, final int kind, final int n) {
        int n2 = 0;
        int n3 = 80;
        switch (n) {
            case 1: {
                GameCanvas.frameState = 0;
                GameCanvas.menuState = 0;
                GameCanvas.fullRedraw = true;
                n2 = -80;
                n3 = 160;
                break;
            }
            case 2: {
                GameCanvas.frameState = 0;
                GameCanvas.menuState = 0;
                GameCanvas.fullRedraw = true;
                n2 = -64;
                n3 = 144;
                break;
            }
            case 3: {
                GameCanvas.frameState = 0;
                GameCanvas.menuState = 0;
                GameCanvas.fullRedraw = true;
                n2 = -48;
                n3 = 128;
                break;
            }
            case 4: {
                GameCanvas.frameState = 0;
                GameCanvas.menuState = 0;
                GameCanvas.fullRedraw = true;
                n2 = -32;
                n3 = 112;
                break;
            }
            case 5: {
                // Step 5, the first, plays sound 7 when sound is on.
                if (isSoundOn()) {
                    SoundManager.playSound(7);
                }
                GameCanvas.frameState = 0;
                GameCanvas.menuState = 0;
                GameCanvas.fullRedraw = true;
                n2 = -16;
                n3 = 96;
                break;
            }
            default: {
                break;
            }
        }
        this.drawRegion(graphics, GameCanvas.titImage, 0, n2, 20, 0, 0, 128, 80);
        this.drawRegion(graphics, GameCanvas.titImage, 0, n3, 20, 0, 80, 128, 80);
        if (kind == 1) {
            this.drawRegion(graphics, GameCanvas.titImage, 32, n2 + 55, 20, 64, 175, 64, 25);
            this.drawRegion(graphics, GameCanvas.titImage, 32, n3, 20, 64, 200, 64, 26);
        } else {
            if (kind != 2) {
                return;
            }
            this.drawRegion(graphics, GameCanvas.titImage, 32, n2 + 55, 20, 0, 175, 64, 25);
            this.drawRegion(graphics, GameCanvas.titImage, 32, n3, 20, 0, 200, 64, 26);
        }
    }

    /**
     * Curtain that takes the two title halves from open to closed. Steps 2..12 also move loadStep
     * forward. This drives the load sequence from paint as well as from advanceLoad, so the
     * curtain and the loader move ahead together.
     */
    private void drawClosingCurtain(final Graphics graphics, final int kind, final int n) {
        int n2 = -80;
        int n3 = 160;
        if (n >= 0) {
            // Counting down from 12, the halves slide in 16 px per step, with the top half at -64,
            // -48, -32 and -16, and meet at step 8. Steps 7 to 3 bounce them open to 10 px at step
            // 6 and settle back. Steps 2, 1, 0 and any negative step stay closed, and steps above
            // 12 leave both halves fully off screen.
            switch (n) {
                case 0:
                case 1: {
                    n2 = 0;
                    n3 = 80;
                    break;
                }
                case 2: {
                    n2 = 0;
                    n3 = 80;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 3: {
                    n2 = -3;
                    n3 = 83;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 4: {
                    n2 = -5;
                    n3 = 85;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 5: {
                    n2 = -7;
                    n3 = 87;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 6: {
                    n2 = -10;
                    n3 = 90;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 7: {
                    n2 = -5;
                    n3 = 85;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 8: {
                    n2 = 0;
                    n3 = 80;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 9: {
                    n2 = -16;
                    n3 = 96;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 10: {
                    n2 = -32;
                    n3 = 112;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 11: {
                    n2 = -48;
                    n3 = 128;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 12: {
                    // Sound 8 plays at step 12, as the close begins, when sound is on.
                    if (isSoundOn()) {
                        SoundManager.playSound(8);
                    }
                    n2 = -64;
                    n3 = 144;
                    ++GameCanvas.loadStep;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            n2 = 0;
            n3 = 80;
        }
        this.drawRegion(graphics, GameCanvas.titImage, 0, n2, 20, 0, 0, 128, 80);
        this.drawRegion(graphics, GameCanvas.titImage, 0, n3, 20, 0, 80, 128, 80);
        if (kind == 1) {
            this.drawRegion(graphics, GameCanvas.titImage, 32, n2 + 55, 20, 64, 175, 64, 25);
            this.drawRegion(graphics, GameCanvas.titImage, 32, n3, 20, 64, 200, 64, 26);
        } else {
            if (kind != 2) {
                return;
            }
            this.drawRegion(graphics, GameCanvas.titImage, 32, n2 + 55, 20, 0, 175, 64, 25);
            this.drawRegion(graphics, GameCanvas.titImage, 32, n3, 20, 0, 200, 64, 26);
        }
    }

    /**
     * Draws s glyph by glyph from drawChar's advances and returns the x after the last glyph.
     * Event 2 uses that x to place the level digits after LEVEL.
     */
    private int drawText(final Graphics graphics, final String s, int x, final int y) {
        GameCanvas.buffer.setLength(0);
        GameCanvas.buffer.append(s);
        for (int i = 0; i < GameCanvas.buffer.length(); ++i) {
            x += this.drawChar(graphics, x, y, GameCanvas.buffer.charAt(i));
        }
        return x;
    }

    /**
     * Draws digit n3 at (n, n2) and returns how far to move the pen. With b set it uses the small
     * minitxt glyphs, taking the row from i: 1 gives y 0, 2 gives y 7 and so on up to 7 at y 42,
     * and any other i gives y 0. An i above 7 also draws an outline sprite 2 px up and to the
     * left. Small digits always return 5, though they are 3 to 5 px wide. With b clear it draws
     * the large glyph and returns its width, 7 to 11.
     */
    private int drawDigit(final Graphics graphics, final int n, final int n2, final int n3, final boolean b, final int i) {
        int n4 = 0;
        switch (i) {
            case 1: {
                n4 = 0;
                break;
            }
            case 2: {
                n4 = 7;
                break;
            }
            case 3: {
                n4 = 14;
                break;
            }
            case 4: {
                n4 = 21;
                break;
            }
            case 5: {
                n4 = 28;
                break;
            }
            case 6: {
                n4 = 35;
                break;
            }
            case 7: {
                n4 = 42;
                break;
            }
        }
        switch (n3) {
            case 0: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 0, 49, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 0, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 84, 11, 14);
                return 11;
            }
            case 1: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 8, 49, 7, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 4, n4, 3, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 11, 84, 7, 14);
                return 7;
            }
            case 2: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 15, 49, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 7, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 18, 84, 11, 14);
                return 11;
            }
            case 3: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 23, 49, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 11, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 98, 10, 14);
                return 10;
            }
            case 4: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 31, 49, 9, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 15, n4, 5, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 10, 98, 11, 14);
                return 11;
            }
            case 5: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 40, 49, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 20, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 21, 98, 10, 14);
                return 10;
            }
            case 6: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 0, 49, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 24, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 112, 11, 14);
                return 11;
            }
            case 7: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 8, 60, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 28, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 11, 112, 10, 14);
                return 10;
            }
            case 8: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 16, 60, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 32, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 21, 112, 10, 14);
                return 10;
            }
            case 9: {
                if (b) {
                    if (i > 7) {
                        this.drawRegion(graphics, GameCanvas.minitxtImage, n - 2, n2 - 2, 20, 24, 60, 8, 11);
                    }
                    this.drawRegion(graphics, GameCanvas.minitxtImage, n, n2, 20, 36, n4, 4, 7);
                    break;
                }
                this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 126, 11, 14);
                return 11;
            }
            // Values 10 and 11 are drawn only in the small form; the large form returns 0 for
            // them. Any value outside 0..11 draws nothing and returns 5.
            case 10: {
                if (b) {
                    this.drawRegion(graphics, GameCanvas.txtImage, n + 2, n2 + 1, 20, 11, n4 + 1, 1, 5);
                    return 2;
                }
                return 0;
            }
            case 11: {
                if (b) {
                    this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 8, n4 + 7, 4, 7);
                    return 4;
                }
                return 0;
            }
            default: {
                break;
            }
        }
        return 5;
    }

    /**
     * Draws one large glyph from txtImage at (n, n2) and returns its advance. Only the listed
     * capitals, '!' and lowercase 'x' have glyphs. A space advances 3 px, and any other character
     * draws nothing and advances 0. C is drawn 10 px wide but advances 11.
     */
    private int drawChar(final Graphics graphics, final int n, final int n2, final char c) {
        if (c == 'A') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 0, 13, 14);
            return 13;
        }
        if (c == 'P') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 14, 10, 14);
            return 10;
        }
        if (c == 'E') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 28, 10, 14);
            return 10;
        }
        if (c == 'T') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 42, 10, 14);
            return 10;
        }
        if (c == 'L') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 56, 10, 14);
            return 10;
        }
        if (c == 'U') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 70, 11, 14);
            return 11;
        }
        if (c == 'O') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 13, 0, 13, 14);
            return 13;
        }
        if (c == 'C') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 10, 14, 10, 14);
            return 11;
        }
        if (c == 'S') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 10, 28, 10, 14);
            return 10;
        }
        if (c == 'I') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 10, 42, 6, 14);
            return 6;
        }
        if (c == 'V') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 10, 56, 12, 14);
            return 12;
        }
        if (c == 'N') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 11, 70, 12, 14);
            return 12;
        }
        if (c == '!') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 26, 0, 5, 14);
            return 5;
        }
        if (c == 'R') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 21, 14, 11, 14);
            return 11;
        }
        if (c == 'G') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 20, 28, 11, 14);
            return 11;
        }
        if (c == 'M') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 16, 42, 16, 14);
            return 16;
        }
        if (c == 'x') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 22, 56, 11, 14);
            return 11;
        }
        if (c == 'B') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 23, 70, 11, 14);
            return 11;
        }
        if (c == 'F') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 11, 126, 9, 14);
            return 9;
        }
        if (c == 'Y') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 20, 126, 13, 14);
            return 13;
        }
        if (c == 'X') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 0, 140, 12, 14);
            return 12;
        }
        if (c == 'H') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 12, 140, 10, 14);
            return 10;
        }
        if (c == 'D') {
            this.drawRegion(graphics, GameCanvas.txtImage, n, n2, 20, 22, 140, 11, 14);
            return 11;
        }
        if (c == ' ') {
            return 3;
        }
        return 0;
    }

    /**
     * Sums charWidth over s. For example COOL gives 11 + 13 + 13 + 10 = 47, which centres at (128
     * - 47) / 2 = 40. The shared buffer is cleared both before and after.
     */
    private int textWidth(final String s) {
        GameCanvas.buffer.setLength(0);
        GameCanvas.buffer.append(s);
        int width = 0;
        for (int i = 0; i < GameCanvas.buffer.length(); ++i) {
            width += charWidth(GameCanvas.buffer.charAt(i));
        }
        GameCanvas.buffer.setLength(0);
        return width;
    }

    /**
     * Matches drawChar's advance for every character drawChar draws. Every other character, space
     * included, counts as 3 px.
     */
    private static int charWidth(final char c) {
        if (c == 'A') {
            return 13;
        }
        if (c == 'P') {
            return 10;
        }
        if (c == 'E') {
            return 10;
        }
        if (c == 'T') {
            return 10;
        }
        if (c == 'L') {
            return 10;
        }
        if (c == 'U') {
            return 11;
        }
        if (c == 'O') {
            return 13;
        }
        if (c == 'C') {
            return 11;
        }
        if (c == 'S') {
            return 10;
        }
        if (c == 'I') {
            return 6;
        }
        if (c == 'V') {
            return 12;
        }
        if (c == 'N') {
            return 12;
        }
        if (c == '!') {
            return 5;
        }
        if (c == 'R') {
            return 11;
        }
        if (c == 'G') {
            return 11;
        }
        if (c == 'M') {
            return 16;
        }
        if (c == 'x') {
            return 11;
        }
        if (c == 'B') {
            return 11;
        }
        if (c == 'F') {
            return 9;
        }
        if (c == 'Y') {
            return 13;
        }
        if (c == 'X') {
            return 12;
        }
        if (c == 'H') {
            return 10;
        }
        if (c == 'D') {
            return 11;
        }
        return 3;
    }

    /**
     * Draws a dice cell at (n, n2). Null draws nothing. A clearing die shows a rotation frame
     * picked by rotation. Rotations 10 and 20 draw nothing, and any other unknown value fills a
     * 14x14 square in the current colour. A skull on top blinks on odd timer values up to 9.
     * Otherwise the base colour from getColour is drawn with a squash from pendingMove, a bounce
     * offset while timer is above 0, the face pips, and a burst sprite for delay 1..5.
     */
    private void drawBlock(final Graphics graphics, int n, final int n2, final DiceState diceState) {
        if (diceState == null) {
            return;
        }
        // colour picks the sprite column: colour * 10 on the roll sheet and colour * 12 on the
        // element sheet.
        final int colour = diceState.getColour();
        final byte n3 = diceState.top;
        if (diceState.isClearing()) {
            // Clearing frames 4 down to 1 use successively shorter strips from the roll sheet, 11,
            // 10, 10 and 9 px tall. The 14x14 fill for unknown values uses whatever colour is
            // current.
            switch (diceState.cooldown) {
                case 1: {
                    this.drawRegion(graphics, GameCanvas.rotImage, n, n2, 20, colour * 10, 69, 10, 9);
                    break;
                }
                case 2: {
                    this.drawRegion(graphics, GameCanvas.rotImage, n, n2, 20, colour * 10, 59, 10, 10);
                    break;
                }
                case 3: {
                    this.drawRegion(graphics, GameCanvas.rotImage, n, n2, 20, colour * 10, 49, 10, 10);
                    break;
                }
                case 4: {
                    this.drawRegion(graphics, GameCanvas.rotImage, n, n2, 20, colour * 10, 38, 10, 11);
                    break;
                }
                case 10: {
                    break;
                }
                case 20: {
                    break;
                }
                default: {
                    graphics.fillRect(n, n2, 14, 14);
                    break;
                }
            }
        } else {
            if (diceState.isSkullUp()) {
                if (diceState.timer <= 9) {
                    switch (diceState.timer) {
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 9: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n, n2, 20, 58, 0, 10, 10);
                            break;
                        }
                        default: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n, n2, 20, 48, 0, 10, 10);
                            break;
                        }
                    }
                } else {
                    this.drawRegion(graphics, GameCanvas.eleImage, n, n2, 20, 48, 0, 10, 10);
                }
                // isNearlyDone() returning 1 adds two 2x2 marks in a light colour. The colour is
                // then set back to 0, which later fills in paint rely on, such as the rotation
                // fill.
                if (diceState.isNearlyDone() == 1) {
                    graphics.setColor(13949140);
                    graphics.fillRect(n + 2, n2 + 3, 2, 2);
                    graphics.fillRect(n + 5, n2 + 3, 2, 2);
                    graphics.setColor(0);
                }
            } else {
                final int pendingMove = diceState.pendingMove;
                final byte timer = diceState.timer;
                final byte offset = diceState.offset;
                int n4;
                // The bounce offset moves the body, the pips and the burst, and only while timer
                // is above 0.
                if (timer > 0) {
                    n4 = n2 + offset;
                } else {
                    n4 = n2;
                }
                // There is one body sprite per colour 0..3, 12 px apart. pendingMove 1 draws a
                // squashed 12x8 body and 2 a widened 12x10 body, both 1 px to the left. Any other
                // pendingMove draws the plain 10x10 body. A colour outside 0..3 draws no body.
                if (colour == 0) {
                    if (pendingMove == 1) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 0, 1, 12, 8);
                    } else if (pendingMove == 2) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 0, 0, 12, 10);
                    } else {
                        this.drawRegion(graphics, GameCanvas.eleImage, n, n4, 20, 1, 0, 10, 10);
                    }
                } else if (colour == 1) {
                    if (pendingMove == 1) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 12, 1, 12, 8);
                    } else if (pendingMove == 2) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 12, 0, 12, 10);
                    } else {
                        this.drawRegion(graphics, GameCanvas.eleImage, n, n4, 20, 13, 0, 10, 10);
                    }
                } else if (colour == 2) {
                    if (pendingMove == 1) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 24, 1, 12, 8);
                    } else if (pendingMove == 2) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 24, 0, 12, 10);
                    } else {
                        this.drawRegion(graphics, GameCanvas.eleImage, n, n4, 20, 25, 0, 10, 10);
                    }
                } else if (colour == 3) {
                    if (pendingMove == 1) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 36, 1, 12, 8);
                    } else if (pendingMove == 2) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4, 20, 36, 0, 12, 10);
                    } else {
                        this.drawRegion(graphics, GameCanvas.eleImage, n, n4, 20, 37, 0, 10, 10);
                    }
                }
                // Pips for a non-zero top come from x (top - 1) * 10; for example top 3 uses x 20.
                // A squashed body uses a 6 px slice 2 px lower in the sheet, drawn 1 px lower on
                // screen. Top 0 draws no pips.
                if (n3 != 0) {
                    if (pendingMove == 1) {
                        this.drawRegion(graphics, GameCanvas.eleImage, n, n4 + 1, 20, (n3 - 1) * 10, 12, 10, 6);
                    } else {
                        this.drawRegion(graphics, GameCanvas.eleImage, n, n4, 20, (n3 - 1) * 10, 10, 10, 10);
                    }
                }
                // delay 1..5 plays a burst that grows and then shrinks: 5x4 at 1 and 5, 6x8 at 2
                // and 4, and 11x12 at 3. Each is shifted up and left around the die's corner.
                // Other delay values draw nothing.
                if (diceState.delay < 6) {
                    switch (diceState.delay) {
                        case 1: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4 - 1, 20, 44 + colour * 6, 20, 5, 4);
                            break;
                        }
                        case 2: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n - 3, n4 - 5, 20, colour * 6, 32, 6, 8);
                            break;
                        }
                        case 3: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n - 6, n4 - 7, 20, colour * 11, 20, 11, 12);
                            break;
                        }
                        case 4: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n - 3, n4 - 5, 20, colour * 6, 32, 6, 8);
                            break;
                        }
                        case 5: {
                            this.drawRegion(graphics, GameCanvas.eleImage, n - 1, n4 - 1, 20, 44 + colour * 6, 20, 5, 4);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * In mode 2 a 16x16 square reaching 2 px beyond the cell on each side is blanked first. The
     * second face passed on is back when rolling left and front otherwise.
     */
    private void drawRollingBlock(final Graphics graphics, final int n, final int n2, final DiceState diceState) {
        if (GameModel.getMode() == 2) {
            graphics.setColor(0);
            graphics.fillRect(n - 2, n2 - 2, 16, 16);
        }
        if (diceState.isRollingLeft()) {
            this.drawRollFrame(graphics, n, n2, diceState.getColour(), diceState.isRollingLeft(), diceState.top, diceState.back, diceState.rollFrame);
        } else {
            this.drawRollFrame(graphics, n, n2, diceState.getColour(), diceState.isRollingLeft(), diceState.top, diceState.front, diceState.rollFrame);
        }
    }

    /**
     * Draws a die part way through a roll. colour is the colour index (x = colour*10 on the roll
     * sheet), topFace and nextFace are the two visible faces, swapped when rollingLeft is clear,
     * and frame is the roll frame.
     * Frames 2/9, 3/8 and 4/7 are the three tilt poses, and every other frame draws the flat die.
     */
    private void drawRollFrame(final Graphics graphics, final int x, final int y, final int colour, final boolean rollingLeft, final int topFace, final int nextFace, final int frame) {
        final int rollSrcX = colour * 10;
        final int bodySrcX = colour * 12 + 1;
        int upperFaceX;
        int lowerFace;
        if (rollingLeft) {
            upperFaceX = (topFace - 1) * 10;
            lowerFace = nextFace;
        } else {
            upperFaceX = (nextFace - 1) * 10;
            lowerFace = topFace;
        }
        final int lowerFaceX = (lowerFace - 1) * 10;
        // Example: colour 2, rolling left, top 1 and next 4 at frame 3. The 10x14 tilted body
        // comes from the roll sheet at (20, 12) and is drawn 2 px high. The upper face comes from
        // dot x 0 and the lower face from dot x 30.
        switch (frame) {
            case 2:
            case 9: {
                this.drawRegion(graphics, GameCanvas.rotImage, x, y - 1, 20, rollSrcX, 0, 10, 12);
                this.drawRegion(graphics, GameCanvas.eleImage, x, y - 2, 20, upperFaceX, 10, 10, 10);
                break;
            }
            case 3:
            case 8: {
                this.drawRegion(graphics, GameCanvas.rotImage, x, y - 2, 20, rollSrcX, 12, 10, 14);
                this.drawRegion(graphics, GameCanvas.dotImage, x, y - 2, 20, upperFaceX, 0, 10, 7);
                this.drawRegion(graphics, GameCanvas.dotImage, x, y + 6, 20, lowerFaceX, 7, 10, 6);
                break;
            }
            case 4:
            case 7: {
                this.drawRegion(graphics, GameCanvas.rotImage, x, y, 20, rollSrcX, 26, 10, 12);
                this.drawRegion(graphics, GameCanvas.eleImage, x, y + 2, 20, lowerFaceX, 10, 10, 10);
                break;
            }
            default: {
                this.drawRegion(graphics, GameCanvas.eleImage, x, y, 20, bodySrcX, 0, 10, 10);
                this.drawRegion(graphics, GameCanvas.eleImage, x, y, 20, upperFaceX, 10, 10, 10);
                break;
            }
        }
    }

    /**
     * Draws letter tile letter, 0..26, from a sheet four tiles wide with 13 px tiles. For example 5
     * is column 1, row 1, so source (13,13). Values above 26 draw nothing.
     */
    private void drawLetter(final Graphics graphics, final Image image, final byte letter, final int x, final int y, final int anchor) {
        if (letter > 26) {
            return;
        }
        this.drawRegion(graphics, image, x, y, anchor, (letter - letter / 4 * 4) * 13, letter / 4 * 13, 13, 13);
    }

    /**
     * Draws the width x height region at (srcX, srcY) of image at (x, y) by clipping to the target
     * rectangle and offsetting the whole image. A null image draws nothing. A negative y shrinks
     * the clip from the top, so parts above the screen are cut off. The clip is then set back to
     * the full canvas, so callers never keep a clip from here.
     */
    private void drawRegion(final Graphics graphics, final Image image, final int x, final int y, final int anchor, final int srcX, final int srcY, final int width, final int height) {
        if (image == null) {
            return;
        }
        int clipHeight = height;
        int clipY = y;
        // For example y -5 with height 25 clips to screen rows 0..19, the 20 rows left on screen.
        // The clip assumes a top-left anchor, which every caller passes as 20 (TOP | LEFT).
        if (y < 0) {
            clipHeight = height - Math.abs(y);
            clipY = 0;
        }
        graphics.setClip(x, clipY, width, clipHeight);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Replaces whatever the midlet's display shows with an error alert holding the exception
     * message, which can be null.
     */
    private static void showError(final String s) {
        GameCanvas.midlet.display.setCurrent(new Alert("Error", s, null, AlertType.ERROR));
    }

    /**
     * Every release sends action 0 and then clears the model's last input. While a menu is open,
     * action 0 changes nothing but still repaints.
     */
    public final void keyReleased(final int keyCode) {
        if (GameCanvas.game == null) {
            return;
        }
        this.handleAction(0);
        GameCanvas.game.setLastInput(0);
    }

    public final void keyPressed(final int keyCode) {
        if (GameCanvas.game == null) {
            return;
        }
        this.keyHeld = true;
        final int gameAction = this.getGameAction(keyCode);
        if (GameCanvas.screen == 2) {
            // After game over any key ends play. A qualifying score opens initials entry with the
            // cursor on the first letter and the opening curtain at step 5. frameImage is dropped
            // so screen 3 loads its alphabet sheet. Any other score marks the session finished.
            if (GameCanvas.gameOver) {
                if (GameCanvas.midlet.isHighScore(GameModel.getMode(), GameModel.getScore())) {
                    GameCanvas.screen = 3;
                    GameCanvas.cursorX = 44;
                    GameCanvas.cursorY = 99;
                    GameCanvas.selection = 0;
                    GameCanvas.menuItem = 0;
                    GameCanvas.blinkCounter = 0;
                    GameCanvas.menuState = 1;
                    GameCanvas.animStep = 5;
                    GameCanvas.frameImage = null;
                } else {
                    GameCanvas.finished = true;
                }
            } else {
                // Both switches run for every key. Game actions map UP to 3, LEFT to 1, RIGHT to
                // 2, DOWN to 4 and FIRE to 5. Keys 1, 3, 7 and 9 map to 8, 9, 6 and 7.
                switch (gameAction) {
                    case Canvas.UP: {
                        this.handleAction(3);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.handleAction(1);
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.handleAction(2);
                        break;
                    }
                    case Canvas.DOWN: {
                        this.handleAction(4);
                        break;
                    }
                    case Canvas.FIRE: {
                        this.handleAction(5);
                        break;
                    }
                }
                switch (keyCode) {
                    case -7: {
                        // Key -7 opens the menu with its first item highlighted, except while the
                        // opening curtain (event 1) or the final score (event 10) is on screen.
                        if (GameModel.getStatusCode() != 1 && GameModel.getStatusCode() != 10) {
                            GameCanvas.paused = true;
                            GameCanvas.menuOpen = true;
                            if (GameCanvas.menuOpen) {
                                GameCanvas.menuState = 0;
                                GameCanvas.menuItem = 0;
                                GameCanvas.selection = 0;
                            }
                            this.repaint();
                            this.serviceRepaints();
                        }
                        break;
                    }
                    case Canvas.KEY_NUM1: {
                        this.handleAction(8);
                        break;
                    }
                    case Canvas.KEY_NUM3: {
                        this.handleAction(9);
                        break;
                    }
                    case Canvas.KEY_NUM7: {
                        this.handleAction(6);
                        break;
                    }
                    case Canvas.KEY_NUM9: {
                        this.handleAction(7);
                        break;
                    }
                }
            }
        } else if (GameCanvas.screen == 3) {
            // Initials entry: UP steps the current letter down, wrapping from 0 to 26, and DOWN
            // steps it up, wrapping from 26 to 0. LEFT and RIGHT move among the three letters and
            // OK at 14 px per column. FIRE on OK starts the 12-step closing curtain that ends with
            // saving the score.
            switch (gameAction) {
                case Canvas.UP: {
                    if (GameCanvas.selection < 3) {
                        if (GameCanvas.initials[GameCanvas.selection] > 0) {
                            --GameCanvas.initials[GameCanvas.selection];
                            GameCanvas.menuItem = 1;
                            break;
                        }
                        GameCanvas.initials[GameCanvas.selection] = 26;
                        GameCanvas.menuItem = 1;
                    }
                    break;
                }
                case Canvas.LEFT: {
                    if (GameCanvas.selection > 0) {
                        --GameCanvas.selection;
                        GameCanvas.cursorX -= 14;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    if (GameCanvas.selection < 3) {
                        ++GameCanvas.selection;
                        GameCanvas.cursorX += 14;
                    }
                    break;
                }
                case Canvas.DOWN: {
                    if (GameCanvas.selection < 3) {
                        if (GameCanvas.initials[GameCanvas.selection] < 26) {
                            ++GameCanvas.initials[GameCanvas.selection];
                            GameCanvas.menuItem = 6;
                            break;
                        }
                        GameCanvas.initials[GameCanvas.selection] = 0;
                        GameCanvas.menuItem = 6;
                    }
                    break;
                }
                case Canvas.FIRE: {
                    if (GameCanvas.selection == 3) {
                        GameCanvas.menuState = 2;
                        GameCanvas.animStep = 12;
                    }
                    break;
                }
            }
        }
        this.keyHeld = false;
    }

    /**
     * Each repeat counts as a fresh press, so holding a direction repeats its action. After game
     * over, a repeat also ends play.
     */
    public final void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * When play is running, or during event 1, actions go to the model: in mode 2 all go to
     * handleInput, and a direction also restarts the cursor pulse. In other modes 4 is a key-up and
     * the rest are key-downs. When paused, the action drives the menu instead.
     */
    private synchronized void handleAction(final int action) {
        // Event 1 is let through to the model even while a menu is open.
        if (!GameCanvas.paused && !GameCanvas.menuOpen || GameModel.getStatusCode() == 1) {
            if (GameModel.getMode() == 2) {
                // A direction restarts the mode-2 cursor pulse at step 4, the fifth cursor frame
                // at source y 116.
                if (action >= 1 && action <= 4) {
                    GameCanvas.animStep = 4;
                }
                GameCanvas.game.handleInput(action);
                return;
            }
            // Outside mode 2, action 4 only records the last input. Every other action, including
            // 0 from a key release, goes to GameModel.handleAction.
            if (action == 4) {
                GameCanvas.game.setLastInput(action);
                return;
            }
            GameCanvas.game.handleAction(action);
            return;
        }
        // Quit prompt: LEFT highlights No and RIGHT highlights Yes. FIRE on Yes leaves for the
        // main menu. FIRE on No returns to the item list and redraws its background.
        if (GameCanvas.selection != 0) {
            if (action == 1) {
                GameCanvas.selection = 1;
                GameCanvas.menuState = 1;
            } else if (action == 2) {
                GameCanvas.selection = 2;
                GameCanvas.menuState = 1;
            } else if (action == 5) {
                if (GameCanvas.selection != 1) {
                    resetScreen();
                    GameCanvas.midlet.showMainMenu();
                } else {
                    GameCanvas.selection = 0;
                    GameCanvas.menuState = 0;
                }
            }
        } else if (action == 3) {
            // Item list: UP and DOWN wrap through items 0..3 and redraw them.
            if (GameCanvas.selection == 0) {
                GameCanvas.menuItem = GameCanvas.menuItem > 0 ? (byte) (GameCanvas.menuItem - 1) : 3;
                GameCanvas.menuState = 1;
            }
        } else if (action == 4) {
            if (GameCanvas.selection == 0) {
                GameCanvas.menuItem = GameCanvas.menuItem < 3 ? (byte) (GameCanvas.menuItem + 1) : 0;
                GameCanvas.menuState = 1;
            }
        } else if (action == 5) {
            // FIRE: Resume clears both pause flags, and Instructions asks the midlet for help on
            // the current mode. Sound toggles and redraws the items. Quit Game opens the prompt
            // with No highlighted.
            if (GameCanvas.menuItem == 0) {
                GameCanvas.paused = false;
                GameCanvas.menuOpen = false;
            } else if (GameCanvas.menuItem == 1) {
                GameCanvas.midlet.showHelp(GameModel.getMode());
            } else if (GameCanvas.menuItem == 2) {
                setSoundOn(!isSoundOn());
                GameCanvas.menuState = 1;
            } else if (GameCanvas.menuItem == 3) {
                GameCanvas.selection = 1;
                GameCanvas.menuState = 0;
            }
        }
        // The repaint is serviced before returning, so the menu stage set above is drawn straight
        // away.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Runs one loading step per call and returns the new loadStep, or -123 from step 22 after
     * resetting the model and switching to screen 2. Steps 1..10 load one sheet each, only if it
     * is still null. A failed load is printed and leaves the sheet null, which drawRegion skips.
     * Steps 12..21 only count, giving the curtain frames to play. While loadStep is 0 nothing
     * happens. Each call at step 22 repeats the reset, so callers stop on -123.
     */
    public final int advanceLoad() {
        if (GameCanvas.loadStep >= 1) {
            switch (GameCanvas.loadStep) {
                case 1: {
                    if (GameCanvas.eleImage == null) {
                        try {
                            GameCanvas.eleImage = Image.createImage("/image/ele.png");
                        } catch (IOException ex) {
                            System.out.println("Can't find::ele.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 2: {
                    if (GameCanvas.frameImage == null) {
                        try {
                            GameCanvas.frameImage = Image.createImage("/image/frm.png");
                        } catch (IOException ex2) {
                            System.out.println("Can't find::frm.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 3: {
                    if (GameCanvas.rotImage == null) {
                        try {
                            GameCanvas.rotImage = Image.createImage("/image/rot.png");
                        } catch (IOException ex3) {
                            System.out.println("Can't find::rot.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 4: {
                    if (GameCanvas.dotImage == null) {
                        try {
                            GameCanvas.dotImage = Image.createImage("/image/dot.png");
                        } catch (IOException ex4) {
                            System.out.println("Can't find::dot.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 5: {
                    if (GameCanvas.stripImage == null) {
                        try {
                            GameCanvas.stripImage = Image.createImage("/image/stp.png");
                        } catch (IOException ex5) {
                            System.out.println("Can't find::stp.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 6: {
                    if (GameCanvas.txtImage == null) {
                        try {
                            GameCanvas.txtImage = Image.createImage("/image/txt.png");
                        } catch (IOException ex6) {
                            System.out.println("Can't find::txt.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 7: {
                    if (GameCanvas.bkdImage == null) {
                        try {
                            GameCanvas.bkdImage = Image.createImage("/image/bkd.png");
                        } catch (IOException ex7) {
                            System.out.println("Can't find::bkd.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 8: {
                    if (GameCanvas.minitxtImage == null) {
                        try {
                            GameCanvas.minitxtImage = Image.createImage("/image/minitxt.png");
                        } catch (IOException ex8) {
                            System.out.println("Can't find::minitxt.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 9: {
                    if (GameCanvas.titImage == null) {
                        try {
                            GameCanvas.titImage = Image.createImage("/image/tit.png");
                        } catch (IOException ex9) {
                            System.out.println("Can't find::tit.png");
                        }
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 10: {
                    if (GameCanvas.cursorImage == null) {
                        try {
                            GameCanvas.cursorImage = Image.createImage("/image/cursor.png");
                        } catch (IOException ex10) {
                            System.out.println("Can't find::cursor.png");
                        }
                    }
                    // Parks the initials cursor at (-104, 220) until initials entry sets a real
                    // position.
                    GameCanvas.cursorX = -104;
                    GameCanvas.cursorY = 220;
                    ++GameCanvas.loadStep;
                    break;
                }
                case 11: {
                    if (isSoundOn()) {
                        SoundManager.playSound(8);
                    }
                    ++GameCanvas.loadStep;
                    break;
                }
                case 12: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 13: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 14: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 15: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 16: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 17: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 18: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 19: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 20: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 21: {
                    ++GameCanvas.loadStep;
                    break;
                }
                case 22: {
                    GameCanvas.game.reset();
                    GameCanvas.finished = false;
                    GameCanvas.frameCount = 1;
                    GameCanvas.menuState = 0;
                    GameCanvas.screen = 2;
                    return -123;
                }
            }
        }
        return GameCanvas.loadStep;
    }

    /**
     * Sets mode and difficulty on the existing model and rewinds to the loading screen at step 0,
     * clearing game over and both pause flags. The constructor must have created the model first.
     * Sheets kept from an earlier session make steps 1..10 skip reloading. selection, initials and
     * the other screen state keep their old values.
     */
    public static void startGame(final int mode, final int difficulty) {
        if (GameCanvas.game == null) {
            System.out.println("Why is this null?");
        }
        GameCanvas.game.setModeAndDifficulty(mode, difficulty);
        GameCanvas.screen = 1;
        GameCanvas.loadStep = 0;
        GameCanvas.gameOver = false;
        GameCanvas.paused = false;
        GameCanvas.menuOpen = false;
    }

    /**
     * With screen 0, update no longer ticks the model or moves timers, while paint still takes its
     * play-or-menu branch.
     */
    private static void resetScreen() {
        GameCanvas.screen = 0;
    }

    /**
     * Releases the model through GameModel.release and drops five sheets. Clearing game makes
     * paint and the key callbacks return at once. It also removes any command listener and
     * requests a collection. The title, roll, strip, small-text and cursor sheets stay loaded.
     */
    public final void release() {
        if (GameCanvas.game != null) {
            GameModel.release();
        }
        GameCanvas.frameImage = null;
        GameCanvas.eleImage = null;
        GameCanvas.dotImage = null;
        GameCanvas.bkdImage = null;
        GameCanvas.txtImage = null;
        GameCanvas.game = null;
        this.setCommandListener(null);
        System.gc();
    }

    public static boolean isSoundOn() {
        if (GameCanvas.soundFlag == 1) {
            return true;
        }
        return false;
    }

    /**
     * Stores the choice here and passes it to GameModel as 1 or 0.
     */
    public static void setSoundOn(final boolean on) {
        int flag;
        if (on) {
            GameCanvas.soundFlag = 1;
            flag = 1;
        } else {
            GameCanvas.soundFlag = 0;
            flag = 0;
        }
        GameModel.setSoundEnabled(flag);
    }

    public static int timesTen(final int value) {
        return 10 * value;
    }

    /**
     * Advances one frame and repaints at once, returning 1 when the session is finished and 0
     * otherwise. Only screens 2 and 3 change state; on other screens it only repaints.
     */
    public final int update() {
        if (GameCanvas.screen == 2) {
            this.updating = true;
            try {
                // Model exceptions are printed and shown as an alert, and the rest of the frame
                // still runs.
                GameCanvas.game.tick();
            } catch (Exception ex) {
                ex.printStackTrace();
                showError(ex.getMessage());
            }
            // Mode 0: once the overlay has run out, a 70-update pause passes and the overlay
            // restarts at 170 with target 160. paint does the counting down.
            if (GameModel.getMode() == 0) {
                if (this.messageTimer == 0 && this.idleTimer == 0) {
                    this.idleTimer = 70;
                }
                if (this.idleTimer > 0) {
                    --this.idleTimer;
                    if (this.idleTimer == 0) {
                        this.messageTimer = 170;
                        this.messageTarget = 160;
                    }
                }
            } else {
                // Other modes: the cursor pulse cycles 0..9 and blinkCounter cycles from 20 down
                // to 1. messageTimer counts down here and restarts at 10 after a 30-update pause.
                // In mode 1 paint lowers it too, so it can fall by two per update.
                ++GameCanvas.animStep;
                if (GameCanvas.animStep == 10) {
                    GameCanvas.animStep = 0;
                }
                --GameCanvas.blinkCounter;
                if (GameCanvas.blinkCounter <= 0) {
                    GameCanvas.blinkCounter = 20;
                }
                if (this.messageTimer > 0) {
                    --this.messageTimer;
                }
                if (this.messageTimer == 0 && this.idleTimer == 0) {
                    this.idleTimer = 30;
                }
                if (this.idleTimer > 0) {
                    --this.idleTimer;
                    if (this.idleTimer == 0) {
                        this.messageTimer = 10;
                    }
                }
            }
            this.updating = false;
        } else if (GameCanvas.screen == 3) {
            // Screen 3: the up/down counter runs 1..4 or 6..9 and then clears, blinkCounter climbs
            // for the header blink, and animStep counts a curtain down. When the closing curtain
            // reaches 0, the score and initials go to the midlet with the hard-mode flag and the
            // session is finished.
            if (GameCanvas.menuItem != 0) {
                ++GameCanvas.menuItem;
                if (GameCanvas.menuItem < 6 ? GameCanvas.menuItem == 5 : GameCanvas.menuItem == 10) {
                    GameCanvas.menuItem = 0;
                }
            }
            ++GameCanvas.blinkCounter;
            if (GameCanvas.menuState == 1) {
                if (GameCanvas.animStep > 0) {
                    --GameCanvas.animStep;
                    if (GameCanvas.animStep == 0) {
                        GameCanvas.menuState = 0;
                    }
                }
            } else if (GameCanvas.menuState == 2 && GameCanvas.animStep > 0) {
                --GameCanvas.animStep;
                if (GameCanvas.animStep == 0) {
                    GameCanvas.midlet.insertHighScore(GameModel.getMode(), GameModel.getScore(), GameCanvas.initials, GameModel.isHardMode());
                    GameCanvas.frameImage = null;
                    GameCanvas.finished = true;
                }
            }
            // The same 70-update overlay pause as in mode 0 runs on this screen.
            if (this.messageTimer == 0 && this.idleTimer == 0) {
                this.idleTimer = 70;
            }
            if (this.idleTimer > 0) {
                --this.idleTimer;
                if (this.idleTimer == 0) {
                    this.messageTimer = 170;
                    this.messageTarget = 160;
                }
            }
        }
        // serviceRepaints makes paint run before update returns, so paint sees this update's
        // state.
        this.repaint();
        this.serviceRepaints();
        // finished stays set until step 22 of a new load, so later calls keep returning 1.
        // frameImage is dropped so that load reads frm.png again.
        if (GameCanvas.finished) {
            GameCanvas.frameImage = null;
            return 1;
        }
        return 0;
    }

    static {
        // Runs at class initialisation, after the font block, so the buffer exists before any
        // helper is called. paused, menuOpen and menuItem start cleared, and initials start as
        // three zeros, letter 0 each.
        GameCanvas.buffer = new StringBuffer();
        paused = false;
        menuOpen = false;
        menuItem = 0;
        initials = new byte[3];
    }
}
