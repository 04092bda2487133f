package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a pixel width and drawn visibleCount lines at a time, starting at scrollOffset.
 */
public final class ScrollableText {
    public String[] lines;
    int x;
    /** Y coordinate of the text region */
    int y;
    /** Available width for text wrapping */
    int width;
    /** Available height (used to calculate visible lines) */
    int height;
    private GameCanvas2 canvas;
    private SpriteFrame[] icons;
    /** Pixel height of a single line */
    private int lineHeight = 0;
    /** Vertical padding before first line when vertically centered; negative to scroll text upward when aligned bottom */
    private int topPadding = 0;
    /** Number of lines visible within the region */
    public int visibleCount = 0;
    /** Index of the first visible line (for scrolling) */
    public int scrollOffset = 0;
    /** Per-line horizontal offsets for left/center/right alignment */
    private int[] lineOffsets;
    
    static {
        new Vector();
    }

    public ScrollableText(GameCanvas2 canvas, SpriteFrame[] font, String text, int x, int y, int width, int height, int align) {
        // Initialize text rendering and build the line list
        layout(canvas, font, text, x, y, width, height, 3, true);
    }

    /**
     * Layout the text into lines wrapped to width, stored in {@link #lines}.
     * Used by constructor for the initial styled text display.
     */
    private void layout(GameCanvas2 canvas, SpriteFrame[] icons, String text, int x, int y,
                        int width, int height, int align, boolean centerViewportX) {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.icons = icons;
        this.canvas.setFont(icons);
        Vector lineVec = new Vector();
        int lineStart = 0;   // start index of the current line in the full string
        int lastBreak = -1;  // last word/path break position on this line, -1 for none
        int breakType = 0;   // 0=space break, 1=path break (/./@)
        int lineWidth = 0;
        for (int charIdx = 0; charIdx < text.length(); charIdx++) {
            // A space is a break candidate unless it is the last character or is followed by '?',
            // '!' or ':'. This keeps those marks from starting a line.
            if (text.charAt(charIdx) == ' ' && charIdx < text.length() - 1
                && text.charAt(charIdx + 1) != '?'
                && text.charAt(charIdx + 1) != '!'
                && text.charAt(charIdx + 1) != ':') {
                breakType = 0;
                lastBreak = charIdx;
            }
            // Breaks after '.', '/' or '@' let long addresses wrap. The same rule about the
            // following character applies.
            if ((text.charAt(charIdx) == '.' || text.charAt(charIdx) == '/' || text.charAt(charIdx) == '@')
                    && charIdx < text.length() - 1
                    && text.charAt(charIdx + 1) != '?'
                    && text.charAt(charIdx + 1) != '!'
                    && text.charAt(charIdx + 1) != ':') {
                lastBreak = charIdx;
                breakType = 1;
            }
            lineWidth += this.canvas.measureChar(text.charAt(charIdx));
            if (text.charAt(charIdx) == '\n') {
                // Forces the overflow branch below, so a newline always ends the line and is
                // itself dropped.
                lineWidth = width + 1;
                breakType = 0;
                lastBreak = charIdx;
            }
            if (lineWidth > width) {
                int lineEnd;
                if (lastBreak < lineStart) {
                    // No break on this line: the word is cut before the character that overflowed
                    // (after it when that is the line's first character).
                    lastBreak = Math.max(charIdx - 1, lineStart);
                    breakType = 1;
                }
                if (breakType != 0) {
                    lineEnd = lastBreak + 1;    // +1 keeps the '.', '/' or '@' on this line
                } else {
                    // For a space break, the line ends before the space and the next line starts
                    // after it, so the space is dropped.
                    lineEnd = lastBreak;
                }
                String lineText = text.substring(lineStart, lineEnd);
                // Strips a trailing '\r' left by CRLF line endings.
                if (lineText.length() > 0 && lineText.charAt(lineText.length() - 1) == '\r') {
                    lineText = lineText.substring(0, lineText.length() - 1);
                }
                lineVec.addElement(lineText);
                // Width restarts at 0, and the characters after the break are measured again.
                lineWidth = 0;
                lastBreak = -1;
                if (breakType != 0) {
                    lineStart = lineEnd;
                } else {
                    lineStart = lineEnd + 1;
                }
                breakType = 0;
                // Scanning resumes at the next line's first character
                charIdx = lineStart - 1;
            }
        }
        // The remainder always becomes the last line, possibly empty. Empty text therefore still
        // yields one line.
        lineVec.addElement(text.substring(lineStart, text.length()));
        this.lines = new String[lineVec.size()];
        for (int li = 0; li < lineVec.size(); li++) {
            this.lines[li] = (String) lineVec.elementAt(li);
        }
        this.lineHeight = this.canvas.getFontHeight();
        // For example, height 100 and line height 16 give 6 visible lines, capped at the number of
        // lines.
        this.visibleCount = Math.min(height / lineHeight, this.lines.length);
        // -- Vertical content padding --
        // With LAYOUT_VCENTER: center the visible block vertically
        // With LAYOUT_BOTTOM:  shift up so the last line aligns to bottom
        this.lineOffsets = new int[this.lines.length];
        if ((align & 2) != 0) {
            // For example, height 100 with 6 lines of 16 gives (100 - 96) >> 1 = 2 pixels of
            // padding.
            this.topPadding = (height - this.visibleCount * this.lineHeight) >> 1;
        } else if ((align & 32) != 0) {
            // Subtracts rather than assigns. Starting from 0, this lifts the block by its full
            // height so it ends at y.
            this.topPadding -= this.visibleCount * this.lineHeight;
        }
        // 预计算 每行 水平偏移-> for left/center/right alignment (LAYOUT_HCENTER, LAYOUT_RIGHT, LAYOUT_LEFT)
        for (int li = 0; li < this.lines.length; li++) {
            if ((align & 1) != 0) {
                // Lines without a horizontal flag keep offset 0, which means left-aligned. For
                // example, width 200 and a 150 pixel line centre at 25.
                this.lineOffsets[li] = (width - this.canvas.measureString(this.lines[li])) >> 1;
            } else if ((align & 8) != 0) {
                this.lineOffsets[li] = width - this.canvas.measureString(this.lines[li]);
            }
        }
        GameCanvas2.getInstance().menu.resetView();
    }

    /**
     * Scroll the text up or down if unvisible part exists.
     *
     * @param direction 1 scrolls up, 2 scrolls down
     */
    public final void scroll(int direction) {
        if (direction == 1) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        }
        if (direction == 2) {
            // Together with the check above, this keeps scrollOffset between 0 and lines.length -
            // visibleCount.
            if (scrollOffset + visibleCount < lines.length) {
                scrollOffset++;
            }
        }
    }

    /** Draw the visible portion of the text */
    public final void draw(Graphics g) {
        drawWithArrows(g, null, null);
    }

    /**
     * Draw the visible text with optional scroll arrows.
     * Arrows are only shown if scrolling is possible.
     */
    public final void drawWithArrows(Graphics g, SpriteFrame upArrow, SpriteFrame downArrow) {
        this.canvas.setFont(icons);
        // Relies on scrollOffset + visibleCount <= lines.length, which scroll maintains. A larger
        // value assigned directly to the public field would index past the array.
        for (int lineIdx = scrollOffset; lineIdx < visibleCount + scrollOffset; lineIdx++) {
            this.canvas.drawString(
                g,
                this.lines[lineIdx],
                x + lineOffsets[lineIdx],
                y + topPadding + (lineIdx - scrollOffset) * lineHeight,
                0
            );
        }
        // Draw up arrow if there are lines above the visible area
        if (scrollOffset > 0) {
            if (upArrow != null) {
                // Arrows are centred horizontally: the up one on the top edge and the down one at
                // y + height.
                upArrow.draw(g, x + (width / 2), y, 0);
            }
        }
        // Draw down arrow if there are lines below the visible area
        if (scrollOffset + visibleCount < lines.length) {
            if (downArrow != null) {
                downArrow.draw(g, x + (width / 2), y + height, 0);
            }
        }
    }
}
