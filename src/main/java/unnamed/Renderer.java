package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A rising air column at x, from y1 (bottom) up to y2 (top). Every blob inside is lifted. A blob
 * it holds has mode 1 with this column's index as the mode parameter; leaving frees it (mode 3).
 */
public final class Renderer {
   private static final int HALF_WIDTH = 16;
   // Upward pull per millisecond, twice the pull of gravity at rest, and the fastest rise.
   private static final int LIFT = 12;
   private static final int MAX_RISE = 1024;
   private static GameCanvas2 canvas;
   private static Vector blobs;
   private int x;
   private int bottom;
   private int top;
   // The frame last drawn; the column is listed in every cell along it.
   private int drawnFrame = -1;

   public static void setCanvas(GameCanvas2 canvas) {
      Renderer.canvas = canvas;
   }

   public static void setBlobs(Vector blobs) {
      Renderer.blobs = blobs;
   }

   public Renderer(int x, int y1, int y2) {
      this.x = x;
      this.bottom = y1;
      this.top = y2;
   }

   public final void update(int dt, int index) {
      Vector list = blobs;
      for (int i = 0; i < list.size(); ++i) {
         Vehicle vehicle = (Vehicle) list.elementAt(i);
         int posX = vehicle.posX >> 12;
         int posY = vehicle.posY >> 12;
         if (posX > this.x - HALF_WIDTH && posX < this.x + HALF_WIDTH && posY > this.top && posY < this.bottom) {
            vehicle.setMode(1, index);
            vehicle.velY -= LIFT * dt;
            if (vehicle.velY < -MAX_RISE) {
               vehicle.velY = -MAX_RISE;
            }
         } else {
            // Frees the blob only if this column holds it.
            vehicle.setMode(3, index);
         }
      }
   }

   /**
    * Dashes rise along the column; frame moves them 2 units per painted frame.
    */
   public final void paint(Graphics g, int camX, int camY, int frame) {
      if (this.drawnFrame == frame) {
         return;
      }

      this.drawnFrame = frame;
      int angle = GameCanvas2.rotation;
      if (!canvas.isVisible(this.x - HALF_WIDTH, this.top, this.x + HALF_WIDTH, this.bottom, camX, camY, angle)) {
         return;
      }

      int sin = Trig.sin(angle);
      int cos = Trig.cos(angle);
      g.setColor(0xD8F0FF);
      int side = 0;
      for (int posY = this.bottom - (frame << 1) % 24; posY - 8 > this.top; posY -= 24) {
         int relX = this.x + (side == 0 ? -8 : 8) - camX;
         int relY = posY - camY;
         int startX = (relX * cos - relY * sin >> 12) + GameCanvasView.canvasWidth / 2;
         int startY = (relX * sin + relY * cos >> 12) + GameCanvasView.canvasHeight / 2;
         relY -= 8;
         int endX = (relX * cos - relY * sin >> 12) + GameCanvasView.canvasWidth / 2;
         int endY = (relX * sin + relY * cos >> 12) + GameCanvasView.canvasHeight / 2;
         g.drawLine(startX, startY, endX, endY);
         side ^= 1;
      }
   }
}
