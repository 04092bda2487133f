package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A spring pad standing on (x, y). A free blob (mode 3) that touches it is thrown upward and held
 * in mode 2, with this pad's index as the mode parameter, until it leaves the pad; so each touch
 * throws once.
 */
public final class Marker {
   private static final int RADIUS = 12;
   private static final int LAUNCH = 8192;
   private static final int PRESS_TIME = 300;
   private static GameCanvas2 canvas;
   private static Vector blobs;
   private int x;
   private int y;
   // Time left to show the pad pressed down.
   private int pressed;
   private int[] screen = new int[8];

   public static void setCanvas(GameCanvas2 canvas) {
      Marker.canvas = canvas;
   }

   public static void setBlobs(Vector blobs) {
      Marker.blobs = blobs;
   }

   public Marker(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void update(int dt, int index) {
      if (this.pressed > 0) {
         this.pressed -= dt;
      }

      Vector list = blobs;
      for (int i = 0; i < list.size(); ++i) {
         Vehicle vehicle = (Vehicle) list.elementAt(i);
         int dx = (vehicle.posX >> 12) - this.x;
         int dy = (vehicle.posY >> 12) - this.y;
         int range = (vehicle.radius >> 12) + RADIUS;
         if (dx * dx + dy * dy < range * range) {
            if (vehicle.getMode() == 3) {
               vehicle.setMode(2, index);
               vehicle.velY = -LAUNCH;
               this.pressed = PRESS_TIME;
            }
         } else {
            // Frees the blob only if this pad holds it.
            vehicle.setMode(3, index);
         }
      }
   }

   /**
    * The pad is a plate RADIUS wide on a post, drawn with the view rotation.
    */
   public final void paint(Graphics g, int camX, int camY) {
      int angle = GameCanvas2.rotation;
      if (!canvas.isVisible(this.x - RADIUS, this.y - RADIUS, this.x + RADIUS, this.y, camX, camY, angle)) {
         return;
      }

      int sin = Trig.sin(angle);
      int cos = Trig.cos(angle);
      int plateY = this.pressed > 0 ? this.y - 3 : this.y - 8;
      g.setColor(0x606060);
      fill(g, this.x - 2, plateY, this.x + 2, this.y, camX, camY, sin, cos);
      g.setColor(0xE03020);
      fill(g, this.x - RADIUS, plateY - 3, this.x + RADIUS, plateY, camX, camY, sin, cos);
   }

   // Fills the world rectangle (left, top)-(right, bottom) after rotating it into the view.
   private void fill(Graphics g, int left, int top, int right, int bottom, int camX, int camY, int sin, int cos) {
      int[] screen = this.screen;
      for (int i = 0; i < 8; i += 2) {
         int relX = (i == 0 || i == 6 ? left : right) - camX;
         int relY = (i < 4 ? top : bottom) - camY;
         screen[i] = (relX * cos - relY * sin + 2048 >> 12) + GameCanvasView.canvasWidth / 2;
         screen[i + 1] = (relX * sin + relY * cos + 2048 >> 12) + GameCanvasView.canvasHeight / 2;
      }

      GameCanvas2.fillTriangle(g, screen[0], screen[1], screen[2], screen[3], screen[4], screen[5]);
      GameCanvas2.fillTriangle(g, screen[0], screen[1], screen[4], screen[5], screen[6], screen[7]);
   }
}
