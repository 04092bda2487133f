/*
 * Holds every object in one 240 by 240 cell of the stage, grouped in typed arrays plus a list of
 * chasers. The loader fills the arrays through the add overloads and the table writers, which all
 * share one cursor that resetWriteIndex() rewinds. tick() advances the cell each frame,
 * checkCollisions() resolves contacts for one vehicle, and drawAll(), drawOverlays() and
 * drawHaloMarkers() render it. dispose() releases everything, so no other method may run on the
 * layer afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageLayer
{
	public int hitterStateCount;

	public Vector chasers;

	public WireframeShape[] wireframes;

	public HaloMarker[] haloMarkers;

	public Block[] blocks;

	public Actor[] pointers;

	public Sensor2[] sensors;

	public RotatingShield[] shields;

	public Wall[] walls;

	public Zone[] sceneries;

	public short[] heights;

	public int heightCount;

	public Actor[] bumpers;

	public short[] bumperStates;

	public int bumperStateCount;

	public Actor[] pickups;

	public short[] hitterStates;

	public Actor[] indicators;

	public short[] firstTable;

	public Actor[] effects;

	public short[] secondTable;

	public short[] thirdTable;

	/**
	 * Single cursor shared by every add method; resetWriteIndex() must come before filling each
	 * array, or entries land after the previous array's count.
	 */
	private int writeIndex;

	private GameCanvas2 engine;

	private int x, y, cellWidth, cellHeight;

	/**
	 * Arrays are not created here; each must be assigned before its add method is used.
	 */
	public StageLayer(GameCanvas2 engine, int x, int y, int extra1, int extra2)
	{
		this.engine = engine;
		this.x = x;
		this.y = y;
		// The cell is 240 by 240 units; overlaps tests against this square.
		this.cellWidth = 0xF0;
		this.cellHeight = 0xF0;
	}

	// mode 0 draws the actors, any other mode draws their overlays
	private static void drawActors(Graphics graphics, Actor[] actors, int camX, int camY, int angle, int mode)
	{
		if (actors != null)
		{
			for (int c = 0; c < actors.length; c++)
			{
				Actor actor = actors[c];
				if (actor != null)
				{
					if (mode == 0)
					{
						actor.draw(graphics, camX, camY, angle);
					}
					else
					{
						actor.drawOverlay(graphics, camX, camY, angle);
					}
				}
			}
		}
	}

	private static void disposeActors(Actor[] actors)
	{
		if (actors != null)
		{
			for (int c = 0; c < actors.length; c++)
			{
				if (actors[c] != null)
				{
					actors[c].dispose();
					actors[c] = null;
				}
			}
		}
	}

	private static void updateActors(Actor[] actors, int dt)
	{
		if (actors != null)
		{
			int length = actors.length;
			for (int c = 0; c < length; c++)
			{
				Actor actor = actors[c];
				if (actor != null)
				{
					actor.update(dt);
					// Pointers take overlay variant 0, 1 or 2 from their position in the array.
					if (actor instanceof Pointer)
					{
						((Pointer) actor).index = c % 3;
					}
				}
			}
			// This runs once for every non-null array passed in. pointerOffsetY copies the result
			// for the draw calls, which add it to each pointer's y.
			GameCanvas2.instance.updateAnim(7, dt);
			GameCanvas2.pointerOffsetY = GameCanvas2.instance.animDeltaY;
		}
	}

	private void collideActors(Actor[] actors, Vehicle vehicle)
	{
		if (actors != null)
		{
			// pointers and pickups are tested against the whole path moved this frame
			boolean swept = false;
			// Compared by reference, so only these two exact arrays get the swept test.
			if (actors == this.pointers || actors == this.pickups)
			{
				swept = true;
			}

			// Highlight-coloured vehicles, including split blobs made below, skip these
			// collisions.
			if (vehicle.color != Vehicle.highlightColor)
			{
				int length = actors.length;
				// positions are in 20.12 fixed point
				int posX = vehicle.posX >> 12;
				int posY = vehicle.posY >> 12;
				int prevX = vehicle.lastX >> 12;
				int prevY = vehicle.lastY >> 12;
				int deltaX = posX - prevX;
				int deltaY = posY - prevY;
				int reach = vehicle.radius >> 12;
				// (-deltaY, deltaX) is perpendicular to the frame's movement and is scaled to
				// length 4096 when there was movement; otherwise it is left unscaled.
				int normalX = -deltaY;
				int moved = Trig.length(normalX, deltaX);
				int normalY;
				if (moved != 0)
				{
					normalX = (normalX << 12) / moved;
					normalY = (deltaX << 12) / moved;
				}
				else
				{
					normalY = deltaX;
				}

				if (swept)
				{
					// Moving from (0,0) to (10,0) with radius 4 gives reach 10, and the test
					// centre becomes the midpoint (5,0), so the circle covers the whole path.
					reach = moved <= reach ? reach : moved;
					posX -= deltaX >> 1;
					posY -= deltaY >> 1;
				}

				for (int c = 0; c < length; c++)
				{
					Actor actor = actors[c];
					if (actor != null)
					{
						int[] bounds = actor.getBounds();
						int dx = posX - bounds[0];
						int dy = posY - bounds[1];
						int range = bounds[2] + reach;
						if (dx * dx + dy * dy < range * range)
						{
							// A swept hit also needs the object's distance from the line of travel
							// to be under the vehicle's radius.
							if (swept && Math.abs((normalX * dx >> 12) + (normalY * dy >> 12)) < vehicle.radius >> 12)
							{
								if (actor instanceof Pointer)
								{
									// Only the first contact, in state 0, scores; state 3 is never
									// reset to 1.
									if (actor.getState() == 0)
									{
										engine.addFruit();
									}
									if (actor.getState() != 3)
									{
										actor.setState(1);
									}
								}
								else if (actor instanceof Marker2)
								{
									if (actor.getState() == 0)
									{
										engine.addRescue();
										// The rescue is counted and the vehicle nudged only on the
										// first contact.
										vehicle.nudge(1);
									}
									if (actor.getState() != 2)
									{
										actor.setState(1);
									}
								}
							}
							else if (actor instanceof Bumper)
							{
								if (actor.getState() == 0)
								{
									actor.setState(1);
								}
							}
							else if (actor instanceof RotaryIndicator)
							{
								if (!vehicle.active)
								{
									// An inactive vehicle ends the whole pass over this array, so
									// later entries, including the medal check, are skipped.
									return;
								}

								long speed = Trig.length(vehicle.velX, vehicle.velY);
								int oldX = vehicle.posX;
								int oldY = vehicle.posY;
								int oldVelX;
								int oldVelY;
								if (speed != 0L)
								{
									int stepX = vehicle.posX - vehicle.lastX;
									int stepY = vehicle.posY - vehicle.lastY;
									long step = Trig.length(stepX, stepY);
									// The vehicle is pulled back 20 units along its last step and
									// stopped; a step of (3, 4) units gives 20 × 3 / 5 = 12 and 20
									// × 4 / 5 = 16 units back.
									vehicle.posX = (int) (vehicle.posX - (stepX * 20 / step << 12));
									vehicle.posY = (int) (vehicle.posY - (stepY * 20 / step << 12));
									oldVelX = vehicle.velX;
									oldVelY = vehicle.velY;
									vehicle.velX = 0;
									vehicle.velY = 0;
								}
								else
								{
									oldVelX = vehicle.velX;
									oldVelY = vehicle.velY;
									// A stationary vehicle returns to its previous position and
									// gets 2048 (0.5) per axis times Trig.direction of the
									// offset.
									int dirX = Trig.direction(dx);
									int dirY = Trig.direction(dy);
									vehicle.velX = dirX << 11;
									vehicle.velY = dirY << 11;
									vehicle.posX = vehicle.lastX;
									vehicle.posY = vehicle.lastY;
								}

								// The vehicle is retired and a highlighted split blob starts at
								// its old position.
								vehicle.retire();

								Vehicle split = engine.addBlob(oldX, oldY, 32768);
								split.setColor(Vehicle.highlightColor);
								if (vehicle.velX >= 512 && vehicle.velY >= 512)
								{
									int dirX = Trig.direction(oldVelX);
									int dirY = Trig.direction(oldVelY);
									split.velX = dirX << 11;
									split.velY = dirY << 11;
									// The split keeps the vehicle's velocity with X negated,
									// tripled when either component is below 512.
									split.velX = -vehicle.velX;
									split.velY = vehicle.velY;
								}
								else
								{
									int dirX = Trig.direction(oldVelX);
									int dirY = Trig.direction(oldVelY);
									split.velX = dirX << 11;
									split.velY = dirY << 11;
									split.velX = vehicle.velX * -3;
									split.velY = vehicle.velY * 3;
								}
							}
							else if (actor instanceof Chaser)
							{
								Chaser chaser = (Chaser) actor;
								if (chaser.mode == 1)
								{
									chaser.setState(2);
								}
							}
						}

						// Checked for every bumper on every call, not only those in range; a
						// bumper in state 2 scores a medal and is removed from the array.
						if (actor instanceof Bumper && actor.getState() == 2)
						{
							engine.addMedal();
							actors[c] = null;
						}
					}
				}
			}
		}
	}

	public final void dispose()
	{
		this.heights = null;
		this.bumperStates = null;
		this.hitterStates = null;
		this.firstTable = null;
		this.secondTable = null;
		this.thirdTable = null;
		disposeActors(this.pointers);
		this.pointers = null;
		disposeActors(this.bumpers);
		this.bumpers = null;
		disposeActors(this.pickups);
		this.pickups = null;
		disposeActors(this.indicators);
		this.indicators = null;
		if (this.chasers != null)
		{
			this.chasers.removeAllElements();
		}

		this.chasers = null;
		if (this.sensors != null)
		{
			for (int c = 0; c < this.sensors.length; c++)
			{
				this.sensors[c] = null;
			}
		}

		this.sensors = null;
		if (this.shields != null)
		{
			for (int c = 0; c < this.shields.length; c++)
			{
				// Shield, wireframe and block entries must all be non-null here, unlike the actor
				// arrays.
				this.shields[c].dispose();
				this.shields[c] = null;
			}
		}

		this.shields = null;
		if (this.wireframes != null)
		{
			for (int c = 0; c < this.wireframes.length; c++)
			{
				this.wireframes[c].release();
				this.wireframes[c] = null;
			}
		}

		this.wireframes = null;
		if (this.effects != null)
		{
			disposeActors(this.effects);
		}

		this.effects = null;
		if (this.blocks != null)
		{
			for (int c = 0; c < this.blocks.length; c++)
			{
				this.blocks[c].dispose();
				this.blocks[c] = null;
			}
		}

		this.blocks = null;
		if (this.sceneries != null)
		{
			for (int c = 0; c < this.sceneries.length; c++)
			{
				this.sceneries[c] = null;
			}
		}

		this.sceneries = null;
		this.engine = null;
	}

	public final void addFirstValue(int value)
	{
		this.firstTable[this.writeIndex] = (short) value;
		this.writeIndex++;
	}

	public final void add(WireframeShape shape)
	{
		this.wireframes[this.writeIndex] = shape;
		this.writeIndex++;
	}

	public final void add(Chaser chaser)
	{
		if (this.chasers == null)
		{
			this.chasers = new Vector();
		}

		this.chasers.addElement(chaser);
	}

	public final void add(HaloMarker marker)
	{
		this.haloMarkers[this.writeIndex] = marker;
		this.writeIndex++;
	}

	public final void add(Block block)
	{
		this.blocks[this.writeIndex] = block;
		this.writeIndex++;
	}

	public final void checkCollisions(Vehicle vehicle)
	{
		collideActors(this.pickups, vehicle);
		collideActors(this.pointers, vehicle);
		collideActors(this.bumpers, vehicle);
		collideActors(this.indicators, vehicle);
		// Chasers are tested with a plain circle at the current position, without the swept test.
		Vector chasers = this.chasers;
		int posX = vehicle.posX >> 12;
		int posY = vehicle.posY >> 12;
		int reach = vehicle.radius >> 12;
		if (chasers != null)
		{
			for (int c = 0; c < chasers.size(); c++)
			{
				Chaser chaser = (Chaser) chasers.elementAt(c);
				int[] bounds = chaser.getBounds();
				int dx = posX - bounds[0];
				int dy = posY - bounds[1];
				int range = bounds[2] + reach;
				if (dx * dx + dy * dy < range * range && chaser.mode == 1)
				{
					chaser.setState(2);
				}
			}
		}
	}

	public final void add(Seeker effect)
	{
		this.effects[this.writeIndex] = effect;
		this.writeIndex++;
	}

	public final void add(Sensor2 sensor)
	{
		this.sensors[this.writeIndex] = sensor;
		this.writeIndex++;
	}

	public final void drawAll(Graphics graphics, int camX, int camY, int angle)
	{
		drawActors(graphics, this.pickups, camX, camY, angle, 0);
		drawActors(graphics, this.bumpers, camX, camY, angle, 0);
		drawActors(graphics, this.pointers, camX, camY, angle, 0);
		drawActors(graphics, this.effects, camX, camY, angle, 0);
	}

	public final void drawHaloMarkers(Graphics graphics, int camX, int camY, int angle, int frame, boolean highlight)
	{
		if (this.haloMarkers != null)
		{
			HaloMarker[] markers = this.haloMarkers;
			for (int c = 0; c < markers.length; c++)
			{
				HaloMarker marker = markers[c];
				if (marker != null)
				{
					int[] bounds = marker.getBounds();
					GameCanvas2 world = this.engine;
					int left = bounds[0];
					int top = bounds[1];
					int right = bounds[0] + bounds[2];
					int rowTop = bounds[1];
					// Marker bounds are x, y, width and height; the marker is drawn only if that
					// box is visible to the camera.
					if (world.isVisible(left, top, right, bounds[3] + rowTop, camX, camY, angle))
					{
						marker.draw(graphics, camX, camY, angle, frame, highlight);
					}
				}
			}
		}
	}

	public final void add(Bumper bumper)
	{
		this.bumpers[this.writeIndex] = bumper;
		this.writeIndex++;
	}

	public final void add(RotatingShield shield)
	{
		this.shields[this.writeIndex] = shield;
		this.writeIndex++;
	}

	public final void add(Pointer pointer)
	{
		this.pointers[this.writeIndex] = pointer;
		this.writeIndex++;
	}

	public final void add(RotaryIndicator indicator)
	{
		this.indicators[this.writeIndex] = indicator;
		this.writeIndex++;
	}

	public final void add(Marker2 pickup)
	{
		this.pickups[this.writeIndex] = pickup;
		this.writeIndex++;
	}

	public final void add(Wall wall)
	{
		this.walls[this.writeIndex] = wall;
		this.writeIndex++;
	}

	public final void add(Zone scenery)
	{
		this.sceneries[this.writeIndex] = scenery;
		this.writeIndex++;
	}

	public final boolean overlaps(int left, int top, int width, int height)
	{
		// Strict comparisons mean touching edges do not overlap; a rectangle at left 240 misses a
		// cell at x 0.
		return (this.x < left + width) &&
		       (left < this.x + this.cellWidth) &&
		       (this.y < top + height) &&
		       (top < this.y + this.cellHeight);
	}

	public final void resetWriteIndex()
	{
		this.writeIndex = 0;
	}

	public final void addSecondValue(int value)
	{
		this.secondTable[this.writeIndex] = (short) value;
		this.writeIndex++;
	}

	public final void drawOverlays(Graphics graphics, int camX, int camY, int angle)
	{
		drawActors(graphics, this.pickups, camX, camY, angle, 1);
		drawActors(graphics, this.bumpers, camX, camY, angle, 1);
		drawActors(graphics, this.pointers, camX, camY, angle, 1);
	}

	public final void addThirdValue(int value)
	{
		this.thirdTable[this.writeIndex] = (short) value;
		this.writeIndex++;
	}

	/**
	 * Shields move vehicles before walls bounce them and before the actor arrays update.
	 */
	public final void tick(int dt)
	{
		Sensor2[] sensors = this.sensors;
		if (sensors != null)
		{
			for (int c = 0; c < sensors.length; c++)
			{
				// Every sensor entry must be non-null, since none is skipped.
				sensors[c].update();
			}
		}

		RotatingShield[] shields = this.shields;
		if (shields != null)
		{
			for (int c = 0; c < shields.length; c++)
			{
				shields[c].update(dt);
			}
		}

		// Walls push sunken vehicles back up while vehicle.speed holds this frame's step.
		Wall[] walls = this.walls;
		if (walls != null)
		{
			for (int c = 0; c < walls.length; c++)
			{
				walls[c].bounce();
			}
		}

		if (this.chasers != null)
		{
			for (int c = 0; c < this.chasers.size(); c++)
			{
				((Chaser) this.chasers.elementAt(c)).update(dt);
			}
		}

		// Each of these calls also advances animation 7 when its array is non-null.
		updateActors(this.bumpers, dt);
		updateActors(this.indicators, dt);
		updateActors(this.effects, dt);
		updateActors(this.pointers, dt);
		updateActors(this.pickups, dt);
	}
}
