/*
 * Runs one enemy that moves back and forth near its start, chases and grabs the first Vehicle in
 * the shared targets list, and can be knocked away. Positions are fixed point with 12 fraction
 * bits, so x << 12 is pixel x. update drives a mode machine (1 back-and-forth, 2 chase, 3 hold, 4
 * release, 5 falling, 6 gone), and setState does the entry work of each mode. draw rotates the
 * position into screen space and turns a falling chaser into mode 6 once it leaves the screen.
 * Both statics must be set before update runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Chaser implements Actor {
   /**
    * Shared by every Chaser; only element 0 is used, cast to Vehicle, and an empty list makes
    * update do nothing.
    */
   static Vector targets;
   int posX;
   int posY;
   private int startX;
   private int startY;
   /**
    * Heading along x in mode 1: -1 left, 1 right; it flips once the chaser is more than 200 px
    * past its start.
    */
   private int direction;
   /**
    * Ring of 20 x,y pixel pairs for the falling trail, allocated only on entering mode 5.
    */
   private int[] trail;
   /**
    * posX before the last chase step; draw compares it with posX to pick a facing frame.
    */
   private int lastX;
   /**
    * Fixed-point x step added on each falling update, set from the clock to between -10 and 10 px.
    */
   private int drift;
   private int trailIndex;
   private int trailCount;
   /**
    * Reused by getBounds, so each call overwrites the array the previous call returned.
    */
   private int[] snapshot;
   private int angle;
   int mode;
   /**
    * Milliseconds spent in the current mode, read by modes 3, 4 and 5.
    */
   private int stateTimer;
   private SpriteFrame[] frames;
   static GameCanvas2 engine;

   public Chaser(int x, int y, SpriteFrame[] frames) {
      this.direction = -1;
      this.snapshot = new int[3];
      this.posX = (this.startX = x << 12);
      this.posY = (this.startY = y << 12);
      this.mode = 1;
      this.angle = 125;
      this.frames = frames;
   }

   @Override
   public final int getState() {
      return this.mode;
   }

   @Override
   public final void dispose() {
   }

   @Override
   public final void update(int delta) {
      // Nothing moves while no target exists or once draw has marked a falling chaser gone (mode
      // 6).
      if (targets.size() != 0 && this.mode != 6) {
         Vehicle target = (Vehicle)targets.elementAt(0);
         switch(this.mode) {
         case 1:
            engine.updateAnim(0, delta);
            // Speed is 307200/1000 fixed-point units per millisecond, 75 px per second: delta 20
            // gives 6144, i.e. 1.5 px.
            this.posX += this.direction * delta * 307200 / 1000;
            // Eases y back toward the start row by the pixel gap times delta/1000: a 10 px gap at
            // delta 50 moves 2048 units, 0.5 px.
            this.posY += ((this.startY - this.posY >> 12) * delta << 12) / 1000;
            // Turning restores angle 125, the value getBounds reports; leaving a chase sets it to
            // 20 instead.
            if (this.direction == -1 && this.startX - this.posX >> 12 > 200) {
               this.direction = 1;
               this.angle = 125;
            }

            if (this.direction == 1 && this.posX - this.startX >> 12 > 200) {
               this.direction = -1;
               this.angle = 125;
            }
            return;
         case 2:
            engine.updateAnim(1, delta);
            engine.updateAnim(2, delta);
            // Speed per second equals the pixel distance, so the chaser slows as it closes in.
            int dx = target.posX - this.posX >> 12;
            int dy = target.posY - this.posY >> 12;
            // A zero gap becomes 1 so that axis still moves a little each update.
            if (dx == 0) {
               dx = 1;
            }

            if (dy == 0) {
               dy = 1;
            }

            this.lastX = this.posX;
            this.posX += (dx * delta << 12) / 1000;
            this.posY += (dy * delta << 12) / 1000;
            // Contact means within the target's radius plus 10 px; a fast target knocks the chaser
            // off, a slow one is grabbed.
            if (Trig.length(dx, dy) < (target.radius >> 12) + 10) {
               if (Trig.length(target.velX, target.velY) > 1024) {
                  // With more than one target, a fast contact does nothing.
                  if (targets.size() == 1) {
                     this.setState(5);
                     // Clock in ms modulo 21, minus 10, shifted to fixed point: a clock of 1000
                     // gives 13 - 10 = 3 px per update.
                     this.drift = (int)(System.currentTimeMillis() % 21L - 10L) << 12;
                     GameCanvas2.addSecret();
                     target.velX = 0;
                     target.velY = 0;
                  }
               } else {
                  this.setState(3);
                  target.setState(9);
               }
            }

            // This runs after the contact test, so it can replace a mode just set there with mode
            // 1.
            if (Trig.length(this.posX - this.startX >> 12, this.posY - this.startY >> 12) > 200) {
               this.setState(1);
               this.angle = 20;
            }
            return;
         case 3:
            engine.updateAnim(3, delta);
            this.stateTimer += delta;
            // Halves the horizontal gap on every update, pulling the target onto the chaser's x.
            target.posX += (this.posX - target.posX) / 2;
            // setState(4) retires the target and clears the timer.
            if (this.stateTimer > 3000) {
               this.setState(4);
               target.setState(0);
            }
            return;
         case 4:
            engine.updateAnim(3, delta);
            this.stateTimer += delta;
            if (this.stateTimer > 5000) {
               this.setState(1);
            }

            dx = target.posX - this.posX >> 12;
            dy = target.posY - this.posY >> 12;
            if (dx == 0) {
               dx = 1;
            }

            if (dy == 0) {
               dy = 1;
            }

            // Cleared on every release update, not just once.
            target.onTrack = false;
            // Here the target must be faster than 2048, twice the chase-mode threshold, and the
            // new blob gets an upward velY.
            if (targets.size() == 1 && Trig.length(dx, dy) < (target.radius >> 12) + 10 && Trig.length(target.velX, target.velY) > 2048) {
               this.setState(5);
               GameCanvas2.addSecret();
               target.velX = 0;
               target.velY = 0;
               engine.addBlob(this.posX, this.posY, 40960).velY = -1024;
               // Unlike return, break reaches the stateTimer reset below; setState(5) does not
               // clear the timer.
               break;
            }
            return;
         case 5:
            engine.updateAnim(5, delta);
            // Falls delta/4 px per update: delta 20 adds 20 << 10 = 20480 units, 5 px.
            this.posY += delta << 10;
            this.posX += this.drift;
            this.stateTimer += delta;
            // After more than 50 ms, two points jittered around the pixel position are stored; for
            // a non-negative clock each offset lies in -11..9.
            if (this.stateTimer > 50) {
               int now = (int)System.currentTimeMillis();
               // (trailIndex % 20) << 1 is the pair's x slot and +1 its y; trailIndex keeps
               // growing and the modulo wraps it.
               this.trail[(this.trailIndex + 0) % 20 << 1] = (this.posX >> 12) + (now % 383 % 21 - 11);
               this.trail[((this.trailIndex + 0) % 20 << 1) + 1] = (this.posY >> 12) + (now % 827 % 21 - 11);
               ++this.trailIndex;
               this.trail[(this.trailIndex + 0) % 20 << 1] = (this.posX >> 12) + (now % 733 % 21 - 11);
               this.trail[((this.trailIndex + 0) % 20 << 1) + 1] = (this.posY >> 12) + (now % 531 % 21 - 11);
               ++this.trailIndex;
               // trailCount caps at 20, the ring's size, so the whole ring is drawn after ten
               // samples.
               if (this.trailCount < 20) {
                  this.trailCount += 2;
               }
               break;
            }
            return;
         default:
            return;
         }

         // Restarts the 50 ms trail interval after each falling sample.
         this.stateTimer = 0;
      }

   }

   @Override
   public final void draw(Graphics graphics, int cameraX, int cameraY, int rotation) {
      int frame = 3;
      if (this.mode != 6) {
         int worldX = this.posX >> 12;
         int worldY = this.posY >> 12;
         int relX = worldX - cameraX;
         int relY = worldY - cameraY;
         int sin = Trig.sin(rotation);
         int cos = Trig.cos(rotation);
         // Rotates the camera-relative pixel offset by rotation, shifting the sin and cos products
         // right 12, then centres it on the canvas.
         int screenX = (relX * cos - relY * sin >> 12) + (GameCanvasView.canvasWidth >> 1);
         int screenY = (relX * sin + relY * cos >> 12) + (GameCanvasView.canvasHeight >> 1);
         // A falling chaser whose screen point reaches an edge becomes mode 6; this call still
         // draws it once, with frame 0 from the default branch.
         if (this.mode == 5 && (screenX <= 0 || screenX >= GameCanvasView.canvasWidth || screenY <= 0 || screenY >= GameCanvasView.canvasHeight)) {
            this.mode = 6;
         }

         switch(this.mode) {
         case 1:
            frame = 0;
            break;
         case 2:
            // Frame 1 when the last chase step moved left, 2 otherwise.
            frame = this.lastX - this.posX > 0 ? 1 : 2;
            break;
         case 3:
         // Modes 3 and 4 keep frame 3.
         case 4:
            break;
         case 5:
            for(int i = 0; i < this.trailCount; ++i) {
               // The trailCount points written last, oldest first.
               int slot = (this.trailIndex - this.trailCount + i + 20) % 20;
               int trailX = ((this.trail[slot << 1] - cameraX) * cos - (this.trail[(slot << 1) + 1] - cameraY) * sin >> 12) + (GameCanvasView.canvasWidth >> 1);
               int trailY = ((this.trail[slot << 1] - cameraX) * sin + (this.trail[(slot << 1) + 1] - cameraY) * cos >> 12) + (GameCanvasView.canvasHeight >> 1);
               // i*3/20 is 0 for points 0-6, 1 for 7-13 and 2 for 14-19, picking sprite 4, 9 or 14
               // from oldest to newest.
               GameCanvas2.effectSprites[i * 3 / 20 * 5 + 4].draw(graphics, trailX, trailY, 0);
            }

            frame = 5;
            break;
         default:
            frame = 0;
         }

         engine.drawAnim(graphics, this.frames, frame, screenX, screenY, 0);
      }

   }

   @Override
   public final void drawOverlay(Graphics graphics, int cameraX, int cameraY, int rotation) {
   }

   @Override
   public final int[] getBounds() {
      // Pixel x, pixel y and the current angle value.
      this.snapshot[0] = this.posX >> 12;
      this.snapshot[1] = this.posY >> 12;
      this.snapshot[2] = this.angle;
      return this.snapshot;
   }

   @Override
   public final void setState(int newMode) {
      // Chasing is refused beyond 200 px from the start, so the chaser stays in mode 1.
      if (newMode == 2 && Trig.length(this.posX - this.startX >> 12, this.posY - this.startY >> 12) > 200) {
         newMode = 1;
      }

      if (newMode == 3) {
         this.stateTimer = 0;
      }

      // Entering mode 4 retires the first target, so targets must not be empty.
      if (newMode == 4) {
         ((Vehicle)targets.elementAt(0)).retire();
         this.stateTimer = 0;
      }

      if (newMode == 5) {
         this.trailIndex = 0;
         this.trailCount = 0;
         // A fresh zeroed ring, so points from an earlier fall never show.
         this.trail = new int[40];
      }

      this.mode = newMode;
   }
}
