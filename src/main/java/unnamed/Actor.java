package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object held in a StageLayer cell: updated, drawn (body and overlay), hit-tested by its
 * bounds {x, y, radius} and disposed with its cell.
 */
public interface Actor {
   int getState();

   void setState(int state);

   void update(int dt);

   void draw(Graphics g, int camX, int camY, int angle);

   void drawOverlay(Graphics g, int camX, int camY, int angle);

   int[] getBounds();

   void dispose();
}
