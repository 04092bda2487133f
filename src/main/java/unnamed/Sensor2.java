package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A beam of light: a thin wedge from (x, y) reaching length units in direction rotation (1/256
 * turns; 64 points straight down), drawn in the colour given as group. It sways a little about its
 * direction.
 */
public final class Sensor2 {
   // Half the opening of the wedge and the largest sway, both in 1/256 turns.
   private static final int SPREAD = 6;
   private static final int SWAY = 8;
   private GameCanvas2 engine;
   private int x;
   private int y;
   private int rotation;
   private int length;
   private int color;
   private int sway;
   private int[] bounds;
   // Projected apex and far corners, reused by every paint.
   private int[] screen = new int[6];

   public Sensor2(GameCanvas2 engine, int x, int y, int rotation, int length, int group, int kind) {
      this.engine = engine;
      this.x = x;
      this.y = y;
      this.rotation = rotation;
      this.length = length;
      this.color = group & 0xFFFFFF;
   }

   public Sensor2(GameCanvas2 engine, int x, int y, int length, int group, int kind) {
      this(engine, x, y, 64, length, group, kind);
   }

   /**
    * Bounds as x, y, width and height around every place the swaying wedge can reach.
    */
   public final void buildClippedShape() {
      int minX = this.x;
      int minY = this.y;
      int maxX = this.x;
      int maxY = this.y;
      for (int step = -SPREAD - SWAY; step <= SPREAD + SWAY; step += 2) {
         int farX = this.x + (this.length * Trig.cos(this.rotation + step) >> 12);
         int farY = this.y + (this.length * Trig.sin(this.rotation + step) >> 12);
         minX = Math.min(minX, farX);
         minY = Math.min(minY, farY);
         maxX = Math.max(maxX, farX);
         maxY = Math.max(maxY, farY);
      }

      this.bounds = new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
   }

   public final int[] getBounds() {
      return this.bounds;
   }

   /**
    * The sway follows the clock, so the extra calls made when several visible cells list this
    * sensor give the same result.
    */
   public final void update() {
      this.sway = Trig.sin((int) (System.currentTimeMillis() >> 4)) * SWAY >> 12;
   }

   public final void paint(Graphics g, int camX, int camY, int angle, int frame) {
      int[] box = this.bounds;
      if (!this.engine.isVisible(box[0], box[1], box[0] + box[2], box[1] + box[3], camX, camY, angle)) {
         return;
      }

      int direction = this.rotation + this.sway;
      int sin = Trig.sin(angle);
      int cos = Trig.cos(angle);
      int[] screen = this.screen;
      for (int i = 0; i < 6; i += 2) {
         int pointX = this.x;
         int pointY = this.y;
         if (i != 0) {
            int edge = i == 2 ? direction - SPREAD : direction + SPREAD;
            pointX += this.length * Trig.cos(edge) >> 12;
            pointY += this.length * Trig.sin(edge) >> 12;
         }

         int relX = pointX - camX;
         int relY = pointY - camY;
         screen[i] = (relX * cos - relY * sin + 2048 >> 12) + GameCanvasView.canvasWidth / 2;
         screen[i + 1] = (relX * sin + relY * cos + 2048 >> 12) + GameCanvasView.canvasHeight / 2;
      }

      g.setColor(this.color);
      GameCanvas2.fillTriangle(g, screen[0], screen[1], screen[2], screen[3], screen[4], screen[5]);
   }
}
