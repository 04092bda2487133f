/*
 * Draws a filled circle of a set radius and colour at a world point, turned into screen space by
 * camera and rotation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HaloMarker {
   private int centerX;
   private int centerY;
   private int radius;
   private int color;
   /**
    * When set, draw skips this marker while its busy argument is true.
    */
   private boolean skipIfBusy;
   private int lastPhase;
   private int[] bounds;

   public HaloMarker(int centerX, int centerY, int radius, int color, boolean skipIfBusy) {
      this.centerX = centerX;
      this.centerY = centerY;
      this.radius = radius * 100 / 100;
      this.color = color;
      this.skipIfBusy = skipIfBusy;
      this.bounds = new int[]{centerX - radius, centerY - radius, radius << 1, radius << 1};
   }

   public final void dimColor(int factor) {
      int red = this.color >> 16 & 255;
      int green = this.color >> 8 & 255;
      int blue = this.color & 255;
      // Scales each channel by factor/256, clamped at 255: factor 128 turns 200 into 100, factor
      // 512 turns 200 into 255.
      this.color = Math.min(red * factor >> 8, 255) << 16 | Math.min(green * factor >> 8, 255) << 8 | Math.min(blue * factor >> 8, 255);
   }

   public final void draw(Graphics graphics, int cameraX, int cameraY, int rotation, int phase, boolean busy) {
      if (!busy || !this.skipIfBusy) {
         // Draws only when phase differs from the last drawn one, so repeated calls with one phase
         // draw once.
         if (this.lastPhase != phase) {
            this.lastPhase = phase;
            int relX = this.centerX - cameraX;
            int relY = this.centerY - cameraY;
            int sin = Trig.sin(rotation);
            int cos = Trig.cos(rotation);
            int screenX = (relX * cos - relY * sin >> 12) + GameCanvasView.canvasWidth / 2;
            int screenY = (relX * sin + relY * cos >> 12) + GameCanvasView.canvasHeight / 2;
            graphics.setColor(this.color);
            // Arcs equal to the diameter round the square into a circle.
            graphics.fillRoundRect(screenX - this.radius, screenY - this.radius, this.radius << 1, this.radius << 1, this.radius << 1, this.radius << 1);
         }

      }
   }

   public final int[] getBounds() {
      return this.bounds;
   }
}
