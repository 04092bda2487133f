/*
 * Holds one rectangle of a shared sheet image and the offsets that place it relative to a draw
 * point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
   short regionX;
   short regionY;
   public short offsetX;
   public short offsetY;
   public short width;
   public short height;
   public short anchorX;
   public short anchorY;
   public short extraX;
   public short extraY;
   private Image sheet;

   SpriteFrame(Image sheet) {
      this.sheet = sheet;
   }

   /** Drops every frame of the array, which may be null. */
   static void release(SpriteFrame[] frames) {
      if (frames != null) {
         for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
         }
      }
   }

   public final void draw(Graphics graphics, int x, int y, int transform) {
      // Transform bit 2 mirrors horizontally, so the offset is mirrored about x: offsetX 3 and
      // width 10 put the left edge at x - 13; bit 1 does the same vertically.
      int drawX = x + ((transform & 2) != 0 ? -(this.offsetX + this.width) : this.offsetX);
      int drawY = y + ((transform & 1) != 0 ? -(this.offsetY + this.height) : this.offsetY);
      short w = this.width;
      short h = this.height;
      short srcX = this.regionX;
      short srcY = this.regionY;
      if (w > 0 && h > 0) {
         // Anchor 20 is TOP|LEFT; frames of zero width or height draw nothing.
         graphics.drawRegion(this.sheet, srcX, srcY, w, h, transform, drawX, drawY, 20);
      }

   }
}
