package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Medal lying in a cell. State 0 idle, drawn as a disc; state 1 touched (set by StageLayer), shown
 * as a widening ring in the overlay for 400 ms; then state 2, after which StageLayer counts and
 * drops it.
 */
public final class Bumper implements Actor {
   private static final int RADIUS = 10;
   private static final int FADE_TIME = 400;
   private int x;
   private int y;
   private int state;
   private int timer;
   private int[] bounds = new int[3];

   public Bumper(int x, int y) {
      this.x = x;
      this.y = y;
      this.bounds[0] = x;
      this.bounds[1] = y;
      this.bounds[2] = RADIUS;
   }

   public final int getState() {
      return this.state;
   }

   public final void setState(int state) {
      this.state = state;
      this.timer = 0;
   }

   public final void update(int dt) {
      if (this.state == 1) {
         this.timer += dt;
         if (this.timer >= FADE_TIME) {
            this.state = 2;
         }
      }
   }

   public final void draw(Graphics g, int camX, int camY, int angle) {
      if (this.state == 0) {
         paint(g, camX, camY, angle, RADIUS);
      }
   }

   public final void drawOverlay(Graphics g, int camX, int camY, int angle) {
      if (this.state == 1) {
         // The ring grows from the disc's size to twice that while the state lasts.
         paint(g, camX, camY, angle, RADIUS + RADIUS * this.timer / FADE_TIME);
      }
   }

   /** The disc (state 0) or the ring (state 1) of the given radius, at the turned screen position. */
   private void paint(Graphics g, int camX, int camY, int angle, int radius) {
      int relX = this.x - camX;
      int relY = this.y - camY;
      int sin = Trig.sin(angle);
      int cos = Trig.cos(angle);
      int screenX = (relX * cos - relY * sin >> 12) + GameCanvasView.canvasWidth / 2;
      int screenY = (relX * sin + relY * cos >> 12) + GameCanvasView.canvasHeight / 2;
      if (this.state == 1) {
         g.setColor(0xFFD700);
         g.drawArc(screenX - radius, screenY - radius, radius << 1, radius << 1, 0, 360);
      } else {
         g.setColor(0xB8860B);
         g.fillArc(screenX - radius, screenY - radius, radius << 1, radius << 1, 0, 360);
         g.setColor(0xFFD700);
         g.fillArc(screenX - radius + 2, screenY - radius + 2, radius - 2 << 1, radius - 2 << 1, 0, 360);
      }
   }

   public final int[] getBounds() {
      return this.bounds;
   }

   public final void dispose() {
      this.bounds = null;
   }
}
