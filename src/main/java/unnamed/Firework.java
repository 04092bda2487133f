package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One firework of the goal show. After its launch delay it bursts at a random spot of its area
 * and shows the frames of sprites once, one every FRAME_TIME ms; then update reports it over.
 */
final class Firework {
   /** The burst frames, loaded once per level (load step 8) and released when play ends. */
   static SpriteFrame[] sprites;
   private static final int FRAME_TIME = 100;
   private final Random random = new Random();
   private int delay;
   private int time;
   private int x;
   private int y;

   static void init(GameCanvas2 engine) {
      sprites = ResourceBank.loadFrames(2058);
   }

   Firework(GameCanvas2 engine) {
   }

   /**
    * Waits delay ms, then bursts somewhere in the width x height area centred on (centerX,
    * centerY).
    */
   final void launch(int delay, int centerX, int centerY, int width, int height) {
      this.delay = delay;
      this.time = 0;
      this.x = centerX - width / 2 + (random.nextInt() & 0x7fffffff) % width;
      this.y = centerY - height / 2 + (random.nextInt() & 0x7fffffff) % height;
   }

   /** Returns true once the burst has shown its last frame. */
   final boolean update(int elapsed) {
      time += elapsed;
      return time >= delay + sprites.length * FRAME_TIME;
   }

   final void draw(Graphics graphics) {
      if (time >= delay) {
         int frame = (time - delay) / FRAME_TIME;
         if (frame < sprites.length) {
            sprites[frame].draw(graphics, x, y, 0);
         }
      }
   }
}
