/*
 * Collectable marker that lives at a fixed point in the rotated play view. In state 0 it draws
 * shared animation 7, and StageLayer moves it to state 1 on contact. State 1 plays overlay
 * animation index + 8 until it ends, then switches to state 3, where neither draw method shows
 * anything. StageLayer sets index from its slot in the array and tests collisions against bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Pointer implements Actor
{
    int index;
    /**
     * Collision circle as x, y and radius 6.
     */
    private int[] bounds = new int[3];
    private int x;
    private int y;
    private int state;

    public Pointer(int x, int y)
    {
        this.x = x;
        this.y = y;
        this.state = 0;
        this.bounds[0] = this.x;
        this.bounds[1] = this.y;
        this.bounds[2] = 6;
    }

    @Override
    public final int getState()
    {
        return this.state;
    }

    @Override
    public final void dispose()
    {
        this.bounds = null;
    }

    @Override
    public final void update(int dt)
    {
        if (this.state != 0)
        {
            if (this.state == 1)
            {
                // When updateAnim() reports the animation finished, it is restarted and the marker
                // moves to state 3.
                if (!GameCanvas2.instance.updateAnim(this.index + 8, dt))
                {
                    GameCanvas2.instance.startAnim(this.index + 8, 2048, 1);
                    this.state = 3;
                }
            }
            else if (this.state == 1)
            {
                GameCanvas2.instance.startAnim(this.index + 8, 2048, 1);
                this.state = 1;
            }
        }
    }

    @Override
    public final void draw(Graphics graphics, int camX, int camY, int angle)
    {
        if (this.state == 0)
        {
            int relX = this.x - camX;
            int relY = this.y - camY;
            int sin = Trig.sin(angle);
            int cos = Trig.cos(angle);
            // The offset from the camera is rotated by the view angle; sin and cos carry 12
            // fraction bits, so the product is shifted back by 12, then centred on the canvas.
            int screenX = (relX * cos - relY * sin >> 12) + GameCanvasView.canvasWidth / 2;
            int screenY = GameCanvasView.canvasHeight / 2 + (relX * sin + relY * cos >> 12);
            // pointerOffsetY is a shared vertical offset copied from animation 7 once per frame,
            // so all markers bob together.
            GameCanvas2.instance.drawAnim(graphics, GameCanvas2.blobSprites, 7, screenX, GameCanvas2.pointerOffsetY + screenY, 0);
        }
    }

    @Override
    public final int[] getBounds()
    {
        return this.bounds;
    }

    @Override
    public final void setState(int state)
    {
        this.state = state;
    }

    @Override
    public final void drawOverlay(Graphics graphics, int camX, int camY, int angle)
    {
        if (this.state == 1)
        {
            int relX = this.x - camX;
            int relY = this.y - camY;
            int sin = Trig.sin(angle);
            int cos = Trig.cos(angle);
            int screenX = (relX * cos - relY * sin >> 12) + GameCanvasView.canvasWidth / 2;
            int screenY = GameCanvasView.canvasHeight / 2 + (relX * sin + relY * cos >> 12);
            // index cycles 0 to 2, so pointers draw animations 8, 9 or 10.
            GameCanvas2.instance.drawAnim(graphics, GameCanvas2.blobSprites, this.index + 8, screenX, GameCanvas2.pointerOffsetY + screenY, 0);
        }
    }
}
