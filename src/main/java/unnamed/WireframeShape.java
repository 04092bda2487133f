package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fan-shaped outline whose position is fixed point with 12 fractional bits (x << 12). draw renders
 * it, and getEdgeData gives edges for collision.
 */
public final class WireframeShape {
    private int posX;
    private int posY;
    private int color;
    private int[] rotatedPoints;  // 其它角度偏移坐标
    private int[] screenPoints;  // 屏幕旋转坐标

    private short[] edgeData;

    public WireframeShape(int x, int y, int color) {
        this.posX = x << 12;
        this.posY = y << 12;
        this.color = color;
        // 11 outline points, each an x/y pair, hence 22 entries.
        this.rotatedPoints = new int[22];
        this.screenPoints = new int[22];
        {
            int cx = 100;
            int cy = 0;
            int sinA = Trig.sin(192 + GameCanvas2.rotation);
            int cosA = Trig.cos(192 + GameCanvas2.rotation);
            // Offset of a point 100 units out at angle 192, turned by the scroll angle as the
            // points are. Subtracting it makes every outline point relative to that pivot.
            int ox = (cx * cosA - cy * sinA) >> 12;
            int oy = (cx * sinA + cy * cosA) >> 12;
            for (int i = 0; i < 11; ++i) {
                // Eleven angles spread over 43 units from 170. Integer division gives steps of 4
                // or 5; for example, i = 3 adds 129 / 10 = 12.
                int px = 170 + GameCanvas2.rotation + 43 * i / 10;
                int py = 115;

                sinA = Trig.sin(px);
                cosA = Trig.cos(px);
                // Adding 1 << 11 before the shift rounds to nearest instead of flooring.
                rotatedPoints[i << 1] = ((py * cosA - 0 * sinA + (1 << 11)) >> 12) - ox;
                rotatedPoints[(i << 1) + 1] = ((py * sinA + 0 * cosA + (1 << 11)) >> 12) - oy;
            }
        }
        // 5 header entries plus a 9-entry record for each of the 10 edges: 5 + 10 * 9 = 95.
        this.edgeData = new short[95];
        this.buildEdges();
    }

    private void buildEdges() {
        // Adding 2048, half of 1 << 12, rounds the fixed-point position to the nearest pixel.
        int x = (posX + 2048) >> 12;
        int y = (posY + 2048) >> 12;

        // j advances by 2 per pass. Each pass joins point j / 2 to the next point, so 11 points
        // give 10 edges.
        for (int i = 5, j = 0; j < rotatedPoints.length - 3; ++j, j++) {
            int x0 = rotatedPoints[j] + x;
            int y0 = rotatedPoints[j + 1] + y;
            int x1 = rotatedPoints[j + 2] + x;
            int y1 = rotatedPoints[j + 3] + y;
            // The header stays -1 while records are written and becomes 5 only after the overall
            // bounds are stored.
            edgeData[0] = -1;
            edgeData[i] = (short) x0;
            edgeData[i + 1] = (short) y0;
            edgeData[i + 2] = (short) x1;
            edgeData[i + 3] = (short) y1;
            edgeData[i + 8] = 5;

            // Per-edge bounding box, only filled when the sign test is positive
            int sign = Trig.length(y1 - y0, -(x1 - x0));
            // Edges that fail this test keep their box entries as allocated, which is zero.
            if (sign > 0) {
                if (x1 < x0) {
                    edgeData[i + 4] = (short) x1;
                    edgeData[i + 5] = (short) x0;
                } else {
                    edgeData[i + 5] = (short) x1;
                    edgeData[i + 4] = (short) x0;
                }

                if (y1 < y0) {
                    edgeData[i + 6] = (short) y1;
                    edgeData[i + 7] = (short) y0;
                } else {
                    edgeData[i + 7] = (short) y1;
                    edgeData[i + 6] = (short) y0;
                }
            }

            i += 9;
        }

        int count = (edgeData.length - 5) / 9;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // The overall bounds come from the end points, since edges that fail the sign test have
        // zero boxes.
        for (int i = 5; count-- > 0; i += 9) {
            minX = Math.min(minX, Math.min(edgeData[i], edgeData[i + 2]));
            maxX = Math.max(maxX, Math.max(edgeData[i], edgeData[i + 2]));
            minY = Math.min(minY, Math.min(edgeData[i + 1], edgeData[i + 3]));
            maxY = Math.max(maxY, Math.max(edgeData[i + 1], edgeData[i + 3]));
        }
        edgeData[1] = (short) minX;
        edgeData[2] = (short) maxX;
        edgeData[3] = (short) minY;
        edgeData[4] = (short) maxY;
        edgeData[0] = 5;
    }

    public final void release() {
        // After release, draw throws NullPointerException and getEdgeData returns null.
        rotatedPoints = null;
        screenPoints = null;
        edgeData = null;
    }

    /**
     * Render wireframe shape to graphics context.
     *
     * @param g          graphics context
     * @param viewX      view X position
     * @param viewY      view Y position
     * @param frameIndex rotation angle of the shape and the view
     */
    public final void draw(Graphics g, int viewX, int viewY, int frameIndex) {
        // Outline points rotated by the angle
        int cx = 100;
        int cy = 0;
        // Recomputed every frame because the angles include frameIndex. Unlike the constructor, no
        // rounding term is added.
        int sinA = Trig.sin(frameIndex + 192);
        int cosA = Trig.cos(frameIndex + 192);
        int ox = (cx * cosA - cy * sinA) >> 12;
        int oy = (cx * sinA + cy * cosA) >> 12;
        for (int i = 0; i < 11; ++i) {
            int px = frameIndex + 170 + 43 * i / 10;
            int py = 115;

            sinA = Trig.sin(px);
            cosA = Trig.cos(px);
            screenPoints[i << 1] = ((py * cosA - 0 * sinA) >> 12) - ox;
            screenPoints[(i << 1) + 1] = ((py * sinA + 0 * cosA) >> 12) - oy;
        }

        // Fan of triangles around the shape's screen position
        g.setColor(color);
        cx = ((posX + 2048) >> 12) - viewX;
        cy = ((posY + 2048) >> 12) - viewY;
        sinA = Trig.sin(frameIndex);
        cosA = Trig.cos(frameIndex);
        // Rotates the shape's offset from the view by frameIndex, then centres it on the canvas.
        int sx = ((cx * cosA - cy * sinA) >> 12) + (GameCanvasView.canvasWidth / 2);
        int sy = ((cx * sinA + cy * cosA) >> 12) + (GameCanvasView.canvasHeight / 2);
        // 10 triangles share the centre and join consecutive outline points; i = 9 reads entries
        // 18 to 21, ending at the last point.
        for (int i = 0; i < 10; ++i) {
            GameCanvas2.fillTriangle(g, sx, sy,
                sx + screenPoints[i << 1], sy + screenPoints[(i << 1) + 1],
                sx + screenPoints[(i << 1) + 2],
                sy + screenPoints[(i << 1) + 3]);
        }
    }

    /**
     * Get edge data for collision testing.
     * Returns packed short array in format:
     * [0]      = 5 once built
     * [1]      = minX over all edges
     * [2]      = maxX over all edges
     * [3]      = minY over all edges
     * [4]      = maxY over all edges
     * [5+]     = one 9-element edge record per edge:
     * [+0,1] = x0, y0 start vertex
     * [+2,3] = x1, y1 end vertex
     * [+4,5] = minX, maxX of the edge
     * [+6,7] = minY, maxY of the edge
     * [+8]   = 5
     *
     * @return packed edge data array
     */
    public final short[] getEdgeData() {
        return edgeData;
    }
}
