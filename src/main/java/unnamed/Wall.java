/*
 * Keeps an axis-aligned wall rectangle, given by two corners and a colour, in a view rotated by
 * GameCanvas2.rotation. bounce turns the corners about the midpoint and pushes each vehicle in the
 * shared segments list that sits below the turned top edge back up, emptying its attachments.
 * paint turns only the midpoint and fills an unrotated rectangle. setSegments must be called
 * before bounce, because segments starts null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Wall
{

	public Wall(int x1, int y1, int x2, int y2, int color)
	{
		
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.color = color;
		midX = (x1 + x2) / 2;
		midY = (y1 + y2) / 2;
		halfW = (Math.abs(x1 - x2) / 2) * 100 / 100;
		halfH = (Math.abs(y1 - y2) / 2) * 100 / 100;
	}

	public static void setSegments(Vector vector)
	{
		segments = vector;
	}

	// pushes vehicles that sink below the wall's rotated top edge back up
	public final void bounce()
	{
		// Uses the negated view rotation, the opposite sense to paint.
		int sin = Trig.sin(-GameCanvas2.rotation);
		int cos = Trig.cos(-GameCanvas2.rotation);
		
		int midX1 = midX;
		int midY1 = midY;
		
		
		// Rotates (x1, y1) about the midpoint; the next block rotates (x2, y1), the other top
		// corner.
		int dx = x1 - midX1;
		int dy = y1 - midY1;
		int coordX = (dx * cos - dy * sin >> 12) + midX1;
		int coordY = (dx * sin + dy * cos >> 12) + midY1;
		
		dx = x2 - midX1;
		dy = y1 - midY1;
		int coordX2 = (dx * cos - dy * sin >> 12) + midX1;
		int coordY2 = (dx * sin + dy * cos >> 12) + midY1;
		
		dx = x1 - midX1;
		dy = y2 - midY1;
		// coordX3 holds the turned Y of (x1, y2) and coordY3 that of (x2, y2); the larger bounds
		// the wall from below.
		int coordX3 = (dx * sin + dy * cos >> 12) + midY1;
		
		int coordY3 = (sin * (x2 - midX1) + cos * (y2 - midY1) >> 12) + midY1;
		
		int bottomEdgeY = Math.max(coordX3, coordY3);
		int leftEdgeX = coordX;
		int topEdgeY = coordY;
		int rightEdgeX = coordX2;
		if (segments.size() > 0)
		{
			segments.elementAt(0);
			for (int i = 0; i < segments.size(); i++)
			{
				Vehicle vehicle = (Vehicle)segments.elementAt(i);
				int vX = vehicle.posX >> 12;
				int vY = vehicle.posY >> 12;
				
				boolean collisionFound = false;
				int intersectionY = 0;
				int penetrationDepth = 0;
				
				// The vertical range starts at whichever top corner has the smaller Y.
				if (coordY > coordY2)
				{
					// left top corner lies below the right one
					if (vX > leftEdgeX && vX < rightEdgeX && vY > coordY2 && vY < bottomEdgeY)
					{
						collisionFound = true;
						
						// Interpolates the top edge's Y at the vehicle's X in 12-bit fixed point.
						// Example: corners at Y 100 and 80, X from 0 to 40, vehicle X 10 gives 100
						// - 5 = 95 pixels.
						intersectionY = (coordY << 12) + ((coordY2 - coordY) * ((vehicle.posX >> 12) - leftEdgeX) << 12) / (rightEdgeX - leftEdgeX);
						penetrationDepth = intersectionY >> 12;
					}
				} else
				{
					// left top corner lies at or above the right one
					if (vX > leftEdgeX && vX < rightEdgeX && vY > coordY && vY < bottomEdgeY)
					{
						collisionFound = true;
						
						intersectionY = (coordY << 12) + ((coordY2 - coordY) * ((vehicle.posX >> 12) - leftEdgeX) << 12) / (rightEdgeX - leftEdgeX);
						penetrationDepth = intersectionY >> 12;
					}
				}
				
				if (collisionFound && vehicle.posY > intersectionY)
				{
					// Adds a negative step proportional to the depth below the edge divided by
					// speed; if that step truncates to zero, vertical velocity is stopped instead.
					vehicle.velY += ((penetrationDepth << 12) - vehicle.posY) / vehicle.speed;
					if (((penetrationDepth << 12) - vehicle.posY) / vehicle.speed == 0)
					{
						vehicle.velY = 0;
					}
					vehicle.attachments.removeAllElements();
				}
			}

		}
	}

	public final void paint(Graphics graphics, int cameraX, int cameraY)
	{
		int sin = Trig.sin(GameCanvas2.rotation);
		int cos = Trig.cos(GameCanvas2.rotation);
		int screenX = (midX - cameraX) * cos - (midY - cameraY) * sin >> 12;
		int screenY = (sin * (midX - cameraX) + cos * (midY - cameraY)) >> 12;
		screenX += GameCanvasView.canvasWidth / 2;
		screenY += GameCanvasView.canvasHeight / 2;
		graphics.setColor(color);
		
		// Fills the rectangle as two triangles split along the top-left to bottom-right diagonal.
		GameCanvas2.fillTriangle(graphics, screenX - halfW, screenY - halfH, screenX + halfW, screenY - halfH, screenX + halfW, screenY + halfH);
		GameCanvas2.fillTriangle(graphics, screenX - halfW, screenY - halfH, screenX + halfW, screenY + halfH, screenX - halfW, screenY + halfH);
	}

	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private int color;
	private int midX;
	private int midY;
	private int halfW;
	private int halfH;
	private static Vector segments;

}
