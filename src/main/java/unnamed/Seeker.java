/*
 * Places a pickup image at a world point, checks on each update whether any vehicle in the shared
 * targets list touches it, and draws it rotated about the camera. On contact it hands itself to
 * the canvas through attachPickup and jumps near the origin. setTargets replaces the list for
 * every seeker; until then it is empty and update returns at once.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pickup that tells the canvas when a vehicle touches it
public final class Seeker implements Actor
{
	public final int getState()
	{
		return 0;
	}

	public final void dispose()
	{
		image = null;
	}

	public Seeker(int x, int y, GameCanvas2 gamecanvas2, Image image)
	{
		phase = 0;
		this.x = x;
		this.y = y;
		listener = gamecanvas2;
		// The clock-based phase lies in 0 to 255, so seekers created at different moments orbit
		// out of step.
		phase = Math.abs((int)System.currentTimeMillis()) % 256;
		this.image = image;
	}

	public final void update(int inputState)
	{
		if (targets.size() == 0)
		{
			return;
		}
		
		for (int i = 0; i < targets.size(); i++)
		{
			Vehicle target = (Vehicle)targets.elementAt(i);
			// Vehicle positions carry 12 fraction bits, so the shift gives pixels, and the touch
			// radius is the vehicle's plus 6. Example: radius 10, dx 10, dy 12 gives 244 < 256, a
			// hit.
			int dx = (target.posX >> 12) - x;
			int dy = (target.posY >> 12) - y;
			int targetRadius = (target.radius >> 12) + 6;
			if (dx * dx + dy * dy < targetRadius * targetRadius)
			{
				listener.attachPickup(target, this);
				Random random = new Random();
				random.setSeed(System.currentTimeMillis());
				// nextInt() % 5 keeps the sign, so each new coordinate lies in -4 to 4.
				x = random.nextInt() % 5;
				y = random.nextInt() % 5;
			}
		}

	}

	public final int[] getBounds()
	{
		return null;
	}

	public final void setState(int i)
	{
	}

	/**
	 * The last argument becomes the rotation angle, with no orbit.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY, int y)
	{
		drawAt(g, cameraX, cameraY, y, 0, 0);
	}

	public final void drawAt(Graphics g, int cameraX, int cameraY, int angle, int spinSpeed, int orbitRadius)
	{
		int worldX = x;
		int worldY = y;
		worldX -= cameraX;
		worldY -= cameraY;
		int sinAngle = Trig.sin(angle);
		int cosAngle = Trig.cos(angle);
		// Rotates the camera-relative offset by angle around the screen centre; anchor 3 centres
		// the image on that point.
		int rotX = worldX * cosAngle - worldY * sinAngle >> 12;
		int rotY = worldX * sinAngle + worldY * cosAngle >> 12;
		rotX += GameCanvasView.canvasWidth >> 1;
		rotY += GameCanvasView.canvasHeight >> 1;
		if (orbitRadius != 0)
		{
			int orbitSin = Trig.sin(phase + spinSpeed);
			int orbitCos = Trig.cos(phase + spinSpeed);
			// With a radius, the image is shifted by half of the vector (orbitRadius, orbitRadius)
			// turned through phase + spinSpeed.
			int orbitCenterX = orbitCos * orbitRadius - orbitSin * orbitRadius >> 12;
			int orbitCenterY = orbitSin * orbitRadius + orbitCos * orbitRadius >> 12;
			int drawX = rotX + (orbitCenterX >> 1);
			int drawY = rotY + (orbitCenterY >> 1);
			g.drawImage(image, drawX, drawY, 3);
		} else
		{
			g.drawImage(image, rotX, rotY, 3);
		}
	}

	public final void drawOverlay(Graphics g, int i, int j, int k)
	{
	}

	private int x;
	private int y;
	private int phase;
	private static Vector targets = new Vector();
	private GameCanvas2 listener;
	private Image image;

	static
	{
		new Vector();
	}

	public static void setTargets(Vector vector)
	{
		targets = vector;
	}

}
