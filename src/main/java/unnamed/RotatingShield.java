/*
 * Circular obstacle that spins at a set speed and carries vehicles around its rim. update()
 * advances the angle, then checks each vehicle in a static list shared by all shields. Vehicles in
 * contact are snapped to the rim and given a velocity tangent to the circle that matches how far
 * the rotation would move them. draw() paints a ring and three rotating bars. setVehicles() must
 * be called before the first update(), since update() reads the list directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RotatingShield
{
	/**
	 * Shared by all shields and set once through setVehicles().
	 */
	private static Vector vehicles;

	private int rotation = 0;

	private int[][] basePoints;

	private int[][] rotatedPoints;

	/**
	 * Contact circle as x, y and radius, in whole units.
	 */
	private int[] bounds;

	private int x;

	private int y;

	private int radius;

	private int outerColor;

	private int innerColor;

	private int speed;

	public RotatingShield(int x, int y, int radius, int innerColor, int outerColor, int speed)
	{
		this.basePoints = new int[4][2];
		this.rotatedPoints = new int[4][2];
		this.bounds = new int[3];
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.outerColor = outerColor;
		this.innerColor = innerColor;
		this.speed = speed;
		this.bounds[0] = this.x;
		this.bounds[1] = this.y;
		this.bounds[2] = this.radius;
	}

	public static void setVehicles(Vector list)
	{
		RotatingShield.vehicles = list;
	}

	public final void dispose()
	{
		this.basePoints = null;
		this.rotatedPoints = null;
		this.bounds = null;
	}

	// pushes touching vehicles out and carries them along with the rotation
	public final void update(int dt)
	{
		// Rotation step for this frame; for example, speed 10 and dt 50 give (640 × 50) / 10000 =
		// 3.
		int step = (this.speed << 6) * dt / 10000;
		this.rotation += step;
		for (int c = 0; c < vehicles.size(); c++)
		{
			Vehicle vehicle = (Vehicle) vehicles.elementAt(c);
			int posX = vehicle.posX >> 12;
			int posY = vehicle.posY >> 12;
			int vehicleRadius = vehicle.radius >> 12;
			int[] bounds = this.bounds;
			int dx = posX - bounds[0];
			int dy = posY - bounds[1];
			int range = bounds[2] + vehicleRadius;
			// The extra 5 lets a vehicle just past the touching distance still count as in
			// contact.
			if (dx * dx + dy * dy <= range * range + 5)
			{
				int length = Trig.length(dx, dy);
				// Unit vector from the shield centre to the vehicle, scaled by 4096.
				int normalX = (dx << 12) / length;
				int normalY = (dy << 12) / length;
				// The rest point is exactly touching distance from the centre; the push point is
				// one vehicle radius further out.
				int restX = (this.radius + vehicleRadius) * normalX;
				int restY = (this.radius + vehicleRadius) * normalY;
				int pushX = (this.radius + (vehicleRadius << 1)) * normalX;
				int pushY = ((vehicleRadius << 1) + this.radius) * normalY;
				// A vehicle that was not attached is snapped to the rim; an attached one is moved
				// out only while its velocity points toward the centre.
				if (!vehicle.attached)
				{
					vehicle.posX = (bounds[0] << 12) + restX;
					vehicle.posY = (bounds[1] << 12) + restY;
				}
				else if (vehicle.velX * normalX + vehicle.velY * normalY < 0)
				{
					vehicle.posX = (bounds[0] << 12) + pushX;
					vehicle.posY = pushY + (bounds[1] << 12);
				}

				int newX = vehicle.posX >> 12;
				int newY = vehicle.posY >> 12;
				vehicle.attached = true;
				vehicle.detached = false;
				// Heading turns twice the step in the opposite direction and wraps into 0 to 255.
				vehicle.heading -= step << 1;
				vehicle.heading &= 0xFF;
				int sin = Trig.sin(step);
				int cos = Trig.cos(step);
				// The vehicle's offset is rotated by the step around the centre, with +2048
				// rounding, to give the point it should reach; carrySpeed is the distance to that
				// point divided by dt.
				int targetX = ((newX - bounds[0]) * cos - (newY - bounds[1]) * sin + 2048 >> 12) + this.x;
				int targetY = ((newX - bounds[0]) * sin + (newY - bounds[1]) * cos + 2048 >> 12) + this.y;
				int carrySpeed = Trig.length(((targetX << 12) - vehicle.posX) / dt, ((targetY << 12) - vehicle.posY) / dt);
				// (-normalY, normalX) is perpendicular to the normal, so the velocity runs along
				// the rim at carrySpeed; a negative step reverses it.
				vehicle.velX = -normalY * carrySpeed >> 12;
				vehicle.velY = normalX * carrySpeed >> 12;
				if (step < 0)
				{
					vehicle.velX = -vehicle.velX;
					vehicle.velY = -vehicle.velY;
				}

				new StringBuffer("LEN: ").append(carrySpeed).toString();
			}
			else if (vehicle.getState() == 7)
			{
				// A vehicle out of contact that is still in state 7 is returned to state 0.
				vehicle.setState(0);
			}
		}
	}

	public final void draw(Graphics graphics, int camX, int camY, int angle)
	{
		int shieldX = this.x;
		int shieldY = this.y;
		// Ring thickness is a sixth of the radius; radius 30 gives an outer circle of 30 and an
		// inner fill of 25.
		int thickness = this.radius / 6 * 100 / 100;
		int relX = shieldX - camX;
		int relY = shieldY - camY;
		int viewSin = Trig.sin(angle);
		int viewCos = Trig.cos(angle);
		int screenX = (relX * viewCos - relY * viewSin >> 12) + GameCanvasView.canvasWidth / 2;
		int screenY = (relX * viewSin + relY * viewCos >> 12) + GameCanvasView.canvasHeight / 2;
		int size = this.radius * 100 / 100;
		graphics.setColor(this.outerColor);
		graphics.fillArc(screenX - size, screenY - size, size << 1, size << 1, 0, 360);
		graphics.setColor(this.innerColor);
		graphics.fillArc(screenX - (size - thickness), screenY - (size - thickness), size - thickness << 1, size - thickness << 1, 0, 360);
		graphics.setColor(this.outerColor);
		// Four corners of a vertical bar, thickness wide, inset twice the thickness from the top
		// and bottom of the circle.
		this.basePoints[0][0] = (thickness >> 1) + screenX;
		this.basePoints[0][1] = screenY + size - (thickness << 1);
		this.basePoints[1][0] = screenX - (thickness >> 1);
		this.basePoints[1][1] = screenY + size - (thickness << 1);
		this.basePoints[2][0] = (thickness >> 1) + screenX;
		this.basePoints[2][1] = screenY - size + (thickness << 1);
		this.basePoints[3][0] = screenX - (thickness >> 1);
		this.basePoints[3][1] = screenY - size + (thickness << 1);
		graphics.setColor(this.outerColor);
		for (int spoke = 0; spoke < 3; spoke++)
		{
			// The three bars are offset by 42 angle units from each other and from the current
			// rotation.
			int sin = Trig.sin(this.rotation + spoke * 42);
			int cos = Trig.cos(this.rotation + spoke * 42);
			for (int j = 0; j < this.basePoints.length; j++)
			{
				this.rotatedPoints[j][0] = this.basePoints[j][0];
				this.rotatedPoints[j][1] = this.basePoints[j][1];
				// Each corner is rotated about the screen centre with +2048 rounding, since sin
				// and cos carry 12 fraction bits.
				int rotatedX = ((this.rotatedPoints[j][0] - screenX) * cos - (this.rotatedPoints[j][1] - screenY) * sin + 2048 >> 12) + screenX;
				int rotatedY = ((this.rotatedPoints[j][0] - screenX) * sin + (this.rotatedPoints[j][1] - screenY) * cos + 2048 >> 12) + screenY;
				this.rotatedPoints[j][0] = rotatedX;
				this.rotatedPoints[j][1] = rotatedY;
			}

			// The four triangles over the rotated quad fill it whichever diagonal it folds along.
			GameCanvas2.fillTriangle(graphics, this.rotatedPoints[0][0], this.rotatedPoints[0][1]
			       , this.rotatedPoints[1][0], this.rotatedPoints[1][1]
			       , this.rotatedPoints[2][0], this.rotatedPoints[2][1]);
			GameCanvas2.fillTriangle(graphics, this.rotatedPoints[1][0], this.rotatedPoints[1][1]
			       , this.rotatedPoints[3][0], this.rotatedPoints[3][1]
			       , this.rotatedPoints[2][0], this.rotatedPoints[2][1]);
			GameCanvas2.fillTriangle(graphics, this.rotatedPoints[0][0], this.rotatedPoints[0][1]
			       , this.rotatedPoints[1][0], this.rotatedPoints[1][1]
			       , this.rotatedPoints[3][0], this.rotatedPoints[3][1]);
			GameCanvas2.fillTriangle(graphics, this.rotatedPoints[0][0], this.rotatedPoints[0][1]
			       , this.rotatedPoints[3][0], this.rotatedPoints[3][1]
			       , this.rotatedPoints[2][0], this.rotatedPoints[2][1]);
		}

		// Leaves the colour white for whatever draws next.
		graphics.setColor(0x00FFFFFF);
	}
}
