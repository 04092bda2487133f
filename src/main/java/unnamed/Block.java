package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Square solid block centred on (x, y). The type picks the size and colour. The collider has no
 * unit id (-1), so hits on it are not reported to the level.
 */
public final class Block {
   private static final int[] HALF_SIZES = {8, 12, 16, 24};
   private static final int[] COLORS = {0x8B5A2B, 0x7A4E24, 0x6A431E, 0x5A3818};
   private int x;
   private int y;
   private int type;
   // Corners clockwise on screen: top left, top right, bottom right, bottom left.
   private int[] corners;
   private short[] collider;
   // Projected corners, reused by every draw.
   private int[] screen = new int[8];

   public Block(int x, int y, int type) {
      this.x = x;
      this.y = y;
      this.type = type & 3;
   }

   /**
    * Builds the corners and the collider: 4 solid segments, clockwise so their normals face out.
    */
   public final void init() {
      int half = HALF_SIZES[this.type];
      this.corners = new int[]{this.x - half, this.y - half, this.x + half, this.y - half, this.x + half, this.y + half, this.x - half, this.y + half};
      this.collider = new short[5 + 4 * 9];
      this.collider[0] = -1;
      this.collider[1] = (short) (this.x - half);
      this.collider[2] = (short) (this.x + half);
      this.collider[3] = (short) (this.y - half);
      this.collider[4] = (short) (this.y + half);
      for (int i = 0, j = 5; i < 8; i += 2, j += 9) {
         int startX = this.corners[i];
         int startY = this.corners[i + 1];
         int endX = this.corners[(i + 2) % 8];
         int endY = this.corners[(i + 3) % 8];
         this.collider[j] = (short) startX;
         this.collider[j + 1] = (short) startY;
         this.collider[j + 2] = (short) endX;
         this.collider[j + 3] = (short) endY;
         this.collider[j + 4] = (short) Math.min(startX, endX);
         this.collider[j + 5] = (short) Math.max(startX, endX);
         this.collider[j + 6] = (short) Math.min(startY, endY);
         this.collider[j + 7] = (short) Math.max(startY, endY);
         this.collider[j + 8] = 1;
      }
   }

   public final short[] getCollider() {
      return this.collider;
   }

   public final void draw(Graphics g, int camX, int camY, int angle) {
      int sin = Trig.sin(angle);
      int cos = Trig.cos(angle);
      int[] screen = this.screen;
      for (int i = 0; i < 8; i += 2) {
         int relX = this.corners[i] - camX;
         int relY = this.corners[i + 1] - camY;
         screen[i] = (relX * cos - relY * sin + 2048 >> 12) + GameCanvasView.canvasWidth / 2;
         screen[i + 1] = (relX * sin + relY * cos + 2048 >> 12) + GameCanvasView.canvasHeight / 2;
      }

      g.setColor(COLORS[this.type]);
      GameCanvas2.fillTriangle(g, screen[0], screen[1], screen[2], screen[3], screen[4], screen[5]);
      GameCanvas2.fillTriangle(g, screen[0], screen[1], screen[4], screen[5], screen[6], screen[7]);
   }

   public final void dispose() {
      this.corners = null;
      this.collider = null;
      this.screen = null;
   }
}
