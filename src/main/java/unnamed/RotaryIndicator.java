/*
 * Draws a small black figure of twelve triangles around a fixed world point, with some triangle
 * tips swinging in and out. update advances a phase and turns two cosines into the swing lengths,
 * which draw and render both read. draw moves the figure into rotated screen space around the
 * camera and fills each vertex triple. render lays out the same vertices in world coordinates and
 * hands each triple to a Projector. The state and overlay methods do nothing, and dispose drops
 * the arrays that update and draw need.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RotaryIndicator implements Actor {
  /**
   * How far the moving tips reach: swing[0] drives three tips and swing[1] the other three.
   */
  private int[] swing = new int[2];
  
  /**
   * Total elapsed time; divided by 3 and by 5 it feeds the two cosines, so the argument for
   * swing[1] grows more slowly.
   */
  private int phase;
  
  private int size = 8;
  
  /**
   * With size 8 both values are 2 (280/100 and 200/100), so the two tip groups swing equally far.
   */
  private int[] amplitudes = new int[] { this.size * 35 / 100, this.size * 25 / 100 };
  
  /**
   * 36 points read in threes as 12 triangles. draw and render each rebuild all of them, so neither
   * depends on what the other left behind.
   */
  private int[][] vertices;
  
  private int centerY;
  
  private int centerX;
  
  /**
   * {centerX, centerY, size}, handed out directly by getBounds.
   */
  private int[] bounds = new int[3];
  
  /**
   * Example: divideBySqrt3(18) = 18*7094/3 >> 12 = 10.
   */
  private static int divideBySqrt3(int value) { return value * 7094 / 3 >> 12; }
  
  public RotaryIndicator(int centerX, int centerY) {
    int[] periods = { 500, 700 };
    this.centerX = centerX;
    this.centerY = centerY;
    this.bounds[0] = this.centerX;
    this.bounds[1] = this.centerY;
    this.bounds[2] = this.size;
    this.vertices = new int[36][2];
  }
  
  @Override
  public final void update(int elapsed) {
    this.phase += elapsed;
    for (int i = 0; i < this.swing.length; i++) {
      // swing = (cosine >> 8) * amplitude / 10 + 2 + 16; e.g. a cosine of 4096 gives 16*2/10 + 18
      // = 21, and a cosine of 0 gives 18.
      this.swing[0] = Trig.cos(this.phase / 3) >> 8;
      this.swing[0] = this.swing[0] * this.amplitudes[0] / 10 + (this.size >> 2) + 16;
      this.swing[1] = Trig.cos(this.phase / 5) >> 8;
      this.swing[1] = this.swing[1] * this.amplitudes[1] / 10 + (this.size >> 2) + 16;
    } 
  }
  
  @Override
  public final void draw(Graphics graphics, int cameraX, int cameraY, int angle) {
    // The camera-relative offset of the center is rotated by angle in 12-bit fixed point, then
    // moved to the middle of the canvas.
    int dx = this.centerX;
    int dy = this.centerY;
    dx -= cameraX;
    dy -= cameraY;
    int side = this.size;
    // Here cos holds Trig.sin and sin holds Trig.cos; the formulas below depend on that pairing.
    int cos = Trig.sin(angle);
    int sin = Trig.cos(angle);
    int cx = ((dx * sin - dy * cos) >> 12) + (GameCanvasView.canvasWidth >> 1);
    int cy = (GameCanvasView.canvasHeight >> 1) + (dx * cos + dy * sin >> 12);
    // Height of the fixed triangles; with side 8 it is 8*7094/2>>12 = 6.
    int rise = side * 7094 / 2 >> 12;
    int swingA = this.swing[0];
    int swingB = this.swing[1];
    // Triangles 0 to 3 sit below the center. Each fixed triangle (center, a corner at ±side, a
    // base point at ±side/2 and +rise) is followed by one that shares its outer two corners and
    // moves its tip out to swingA.
    this.vertices[0][0] = cx;
    this.vertices[0][1] = cy;
    this.vertices[1][0] = cx + side;
    this.vertices[1][1] = cy;
    this.vertices[2][0] = (side >> 1) + cx;
    this.vertices[2][1] = cy + rise;
    this.vertices[3][0] = cx + swingA;
    this.vertices[3][1] = cy + divideBySqrt3(swingA);
    this.vertices[4][0] = cx + side;
    this.vertices[4][1] = cy;
    this.vertices[5][0] = (side >> 1) + cx;
    this.vertices[5][1] = cy + rise;
    this.vertices[6][0] = cx;
    this.vertices[6][1] = cy;
    this.vertices[7][0] = cx - side;
    this.vertices[7][1] = cy;
    this.vertices[8][0] = cx - (side >> 1);
    this.vertices[8][1] = cy + rise;
    this.vertices[9][0] = cx - swingA;
    this.vertices[9][1] = cy + divideBySqrt3(swingA);
    this.vertices[10][0] = cx - side;
    this.vertices[10][1] = cy;
    this.vertices[11][0] = cx - (side >> 1);
    this.vertices[11][1] = cy + rise;
    this.vertices[12][0] = cx;
    this.vertices[12][1] = cy;
    // Triangles 4 to 7 mirror that layout above the center; the last of them reaches out by swingB
    // instead of swingA.
    this.vertices[13][0] = cx + side;
    this.vertices[13][1] = cy;
    this.vertices[14][0] = (side >> 1) + cx;
    this.vertices[14][1] = cy - rise;
    this.vertices[15][0] = cx + swingA;
    this.vertices[15][1] = cy - divideBySqrt3(swingA);
    this.vertices[16][0] = cx + side;
    this.vertices[16][1] = cy;
    this.vertices[17][0] = (side >> 1) + cx;
    this.vertices[17][1] = cy - rise;
    this.vertices[18][0] = cx;
    this.vertices[18][1] = cy;
    this.vertices[19][0] = cx - side;
    this.vertices[19][1] = cy;
    this.vertices[20][0] = cx - (side >> 1);
    this.vertices[20][1] = cy - rise;
    this.vertices[21][0] = cx - swingB;
    this.vertices[21][1] = cy - divideBySqrt3(swingB);
    this.vertices[22][0] = cx - side;
    this.vertices[22][1] = cy;
    this.vertices[23][0] = cx - (side >> 1);
    this.vertices[23][1] = cy - rise;
    // Triangles 8 to 11 are vertical pairs. A fixed triangle runs from the center to the two base
    // points below (then above). A moving triangle puts its tip swingB straight below (then above)
    // the center.
    this.vertices[24][0] = cx;
    this.vertices[24][1] = cy;
    this.vertices[25][0] = (side >> 1) + cx;
    this.vertices[25][1] = cy + rise;
    this.vertices[26][0] = cx - (side >> 1);
    this.vertices[26][1] = cy + rise;
    this.vertices[27][0] = cx;
    this.vertices[27][1] = cy + swingB;
    this.vertices[28][0] = (side >> 1) + cx;
    this.vertices[28][1] = cy + rise;
    this.vertices[29][0] = cx - (side >> 1);
    this.vertices[29][1] = cy + rise;
    this.vertices[30][0] = cx;
    this.vertices[30][1] = cy;
    this.vertices[31][0] = cx - (side >> 1);
    this.vertices[31][1] = cy - rise;
    this.vertices[32][0] = (side >> 1) + cx;
    this.vertices[32][1] = cy - rise;
    this.vertices[33][0] = cx;
    this.vertices[33][1] = cy - swingB;
    this.vertices[34][0] = cx - (side >> 1);
    this.vertices[34][1] = cy - rise;
    this.vertices[35][0] = (side >> 1) + cx;
    this.vertices[35][1] = cy - rise;
    // rotate every vertex around the screen-space center
    for (int v = 0; v < this.vertices.length; v++) {
      // Offsets from (cx, cy) go through the same matrix used for the center, so the shape turns
      // with the view.
      int rx = ((this.vertices[v][0] - cx) * sin - (this.vertices[v][1] - cy) * cos >> 12) + cx;
      int ry = ((this.vertices[v][0] - cx) * cos + (this.vertices[v][1] - cy) * sin >> 12) + cy;
      this.vertices[v][0] = rx;
      this.vertices[v][1] = ry;
    } 
    // In MIDP an RGB value of 0 is black; each consecutive vertex triple becomes one filled
    // triangle.
    graphics.setColor(0);
    for (int v = 0; v < this.vertices.length; v += 3)
      GameCanvas2.fillTriangle(graphics, this.vertices[v][0], this.vertices[v][1], this.vertices[v + 1][0], this.vertices[v + 1][1], this.vertices[v + 2][0], this.vertices[v + 2][1]); 
  }
  
  /**
   * Builds the same twelve triangles in world coordinates, with no camera offset or rotation, and
   * passes each triple to the Projector; the swing values come from the latest update.
   */
  public final void render(Projector projector) {
    int x = this.centerX;
    int y = this.centerY;
    int side = this.size;
    int rise = side * 7094 / 2 >> 12;
    int swingA = this.swing[0];
    int swingB = this.swing[1];
    this.vertices[0][0] = x;
    this.vertices[0][1] = y;
    this.vertices[1][0] = x + side;
    this.vertices[1][1] = y;
    this.vertices[2][0] = (side >> 1) + x;
    this.vertices[2][1] = y + rise;
    this.vertices[3][0] = x + swingA;
    this.vertices[3][1] = y + divideBySqrt3(swingA);
    this.vertices[4][0] = x + side;
    this.vertices[4][1] = y;
    this.vertices[5][0] = (side >> 1) + x;
    this.vertices[5][1] = y + rise;
    this.vertices[6][0] = x;
    this.vertices[6][1] = y;
    this.vertices[7][0] = x - side;
    this.vertices[7][1] = y;
    this.vertices[8][0] = x - (side >> 1);
    this.vertices[8][1] = y + rise;
    this.vertices[9][0] = x - swingA;
    this.vertices[9][1] = y + divideBySqrt3(swingA);
    this.vertices[10][0] = x - side;
    this.vertices[10][1] = y;
    this.vertices[11][0] = x - (side >> 1);
    this.vertices[11][1] = y + rise;
    this.vertices[12][0] = x;
    this.vertices[12][1] = y;
    this.vertices[13][0] = x + side;
    this.vertices[13][1] = y;
    this.vertices[14][0] = (side >> 1) + x;
    this.vertices[14][1] = y - rise;
    this.vertices[15][0] = x + swingA;
    this.vertices[15][1] = y - divideBySqrt3(swingA);
    this.vertices[16][0] = x + side;
    this.vertices[16][1] = y;
    this.vertices[17][0] = (side >> 1) + x;
    this.vertices[17][1] = y - rise;
    this.vertices[18][0] = x;
    this.vertices[18][1] = y;
    this.vertices[19][0] = x - side;
    this.vertices[19][1] = y;
    this.vertices[20][0] = x - (side >> 1);
    this.vertices[20][1] = y - rise;
    this.vertices[21][0] = x - swingB;
    this.vertices[21][1] = y - divideBySqrt3(swingB);
    this.vertices[22][0] = x - side;
    this.vertices[22][1] = y;
    this.vertices[23][0] = x - (side >> 1);
    this.vertices[23][1] = y - rise;
    this.vertices[24][0] = x;
    this.vertices[24][1] = y;
    this.vertices[25][0] = (side >> 1) + x;
    this.vertices[25][1] = y + rise;
    this.vertices[26][0] = x - (side >> 1);
    this.vertices[26][1] = y + rise;
    this.vertices[27][0] = x;
    this.vertices[27][1] = y + swingB;
    this.vertices[28][0] = (side >> 1) + x;
    this.vertices[28][1] = y + rise;
    this.vertices[29][0] = x - (side >> 1);
    this.vertices[29][1] = y + rise;
    this.vertices[30][0] = x;
    this.vertices[30][1] = y;
    this.vertices[31][0] = x - (side >> 1);
    this.vertices[31][1] = y - rise;
    this.vertices[32][0] = (side >> 1) + x;
    this.vertices[32][1] = y - rise;
    this.vertices[33][0] = x;
    this.vertices[33][1] = y - swingB;
    this.vertices[34][0] = x - (side >> 1);
    this.vertices[34][1] = y - rise;
    // Written as x + (side >> 1), the same point as in draw.
    this.vertices[35][0] = x + (side >> 1);
    this.vertices[35][1] = y - rise;
    projector.setColor(0);
    for (int v = 0; v < this.vertices.length; v += 3)
      projector.drawTransformedLine(this.vertices[v][0], this.vertices[v][1], this.vertices[v + 1][0], this.vertices[v + 1][1], this.vertices[v + 2][0], this.vertices[v + 2][1]); 
  }
  
  /**
   * Returns the internal array, so a caller's writes change these bounds; after dispose it returns
   * null.
   */
  @Override
  public final int[] getBounds() { return this.bounds; }
  
  /**
   * Always 0, and setState ignores its argument, so the state never changes.
   */
  @Override
  public final int getState() { return 0; }
  
  @Override
  public final void drawOverlay(Graphics graphics, int cameraX, int cameraY, int angle) {}
  
  @Override
  public final void setState(int key) {}
  
  @Override
  public final void dispose() {
    this.swing = null;
    this.amplitudes = null;
    this.bounds = null;
  }
}
