/*
 * Simulates one disc-shaped vehicle in 20.12 fixed point, where 4096 means one unit. advance
 * clears the per-tick collider list, turns the input and track contact into velocity, and sets the
 * time budget in speed. The world then supplies colliders through addCollider. update, steer and
 * jump use simulateStep, which sweeps the circle against those colliders and spends the budget on
 * each resolved hit. update then moves the vehicle, smooths its heading and runs a small state
 * machine that can split it into several vehicles, and draw renders it relative to the offset and
 * the static view rotation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Positions, velocities, radius and track normal all use 4096 per unit; a radius of 40960 is 10
 * units, which is the smallest size drawn with full detail.
 */
public final class Vehicle {

	/**
	 * Starts with heading 0 and a four-entry heading history of zeros.
	 */
	public Vehicle(int x, int y, int radius, GameCanvas2 gameCanvas) {
		init( x, y, radius, gameCanvas);
	}

	// Creates a vehicle with a given heading, a copy of a heading history
	// and a given track normal.
	public Vehicle(int x, int y, int radius, int heading, int history[], int normalX, int normalY, GameCanvas2 gameCanvas) {
		init( x, y, radius, gameCanvas);
		this.heading = heading;
		// The history is copied element by element, so later averaging in update never writes into
		// the caller's array.
		headingHistory = new int[history.length];
		for (int i = 0; i < history.length; i++) {
			headingHistory[i] = history[i];
		}
		trackNormalX = normalX;
		trackNormalY = normalY;
	}

	// Places the vehicle at (x, y) at rest with one link and the default color,
	// and stores the world it belongs to.
	private final void init(int x, int y, int radius, GameCanvas2 gameCanvas) {
		posX = x;
		posY = y;
		this.radius = radius;
		velX = 0;
		velY = 0;
		linkCount = 1;
		color = defaultColor;

		world = gameCanvas;
		// Setting the last position equal to the current one makes the first skid velocity, pos
		// minus last, zero.
		lastX = posX;
		lastY = posY;

		// Wheel offsets depend on the radius, so they are computed only after the radius is
		// stored.
		updateWheels();
	}

	/**
	 * retire removes vehicles from this shared list, so it must be set before any vehicle can
	 * shrink below 10 units.
	 */
	public static void setVehicles(Vector list) {
		vehicles = list;
	}

	// Determines if the vehicle may detach from the track: it must be on a track
	// whose normal points up, move slower than launchThreshold, not brake, have
	// no listener, not stand on a solid tile and no chase may be active.
	private final boolean canDetach(int launchThreshold) {
		// A trackNormalY of -4000 or less out of 4096 means the normal is within about 12 degrees
		// of pointing toward negative y.
		int vel=Trig.length(velX, velY);
		return (onTrack&&trackNormalY<=-4000&&vel<launchThreshold&&!braking&&listener==null&&!world.isBlockingUnit(lastSurfaceId)&&!GameCanvas2.gathering);
	}

	// Moves the vehicle along its velocity in up to 10 sub-steps. At each step the
	// swept circle is tested against the segments of all colliders and against
	// their end points; the closest hit is resolved by sliding along or bouncing
	// off the surface, then the remaining movement is tested again.
	// Returns the number of hits that occurred.
	private int simulateStep() {
		// These outputs describe only this call: lastSurfaceId stays -1 and collisionCount 0 when
		// nothing is hit.
		collided = false;
		lastSurfaceId = -1;
		collisionCount = 0;

		// Number of colliders near the vehicle
		int collSize = colliders.size();

		int hits = 0;
		boolean skipTriggers = false;

		// Each pass resolves at most one hit and spends part of speed, so at most 10 surfaces are
		// handled per call.
		for (int iter = 0; iter < 10; iter++) {
			// 0.00024414062 is 1/4096, so this converts to float units; bx and by are the whole
			// movement over the remaining time budget speed.
			float sx = this.velX * 0.00024414062F;
			float sy = this.velY * 0.00024414062F;
			float bx = sx * speed;
			float by = sy * speed;
			// The result of this call is discarded.
			Trig.sqrt(sx * sx + sy * sy);

			float cx = posX * 0.00024414062F;
			float cy = posY * 0.00024414062F;
			float r = radius * 0.00024414062F;

			// Bounding box of the swept movement, extended by 1 unit.
			float maxX;
			float minX;
			// The box covers the start and end circles plus a one-unit margin. For example, cx 10,
			// r 2.5 and bx -3 give minX 3.5 and maxX 13.5.
			if (bx < 0.0F) {
				maxX = cx + r + 1.0F;
				minX = cx + bx - r - 1.0F;
			} else {
				maxX = cx + bx + r + 1.0F;
				minX = cx - r - 1.0F;
			}
			float minY;
			float maxY;
			if (by < 0.0F) {
				minY = cy + by - r - 1.0F;
				maxY = cy + r + 1.0F;
			} else {
				minY = cy - r - 1.0F;
				maxY = cy + by + r + 1.0F;
			}

			// The box goes back to fixed point so it can be compared with collider bounds stored
			// as whole units shifted by 12.
			int boxMinX = (int) (4096.0F * minX);
			int boxMaxX = (int) (4096.0F * maxX);
			int boxMinY = (int) (4096.0F * minY);
			int boxMaxY = (int) (4096.0F * maxY);

			// Best intersection found this iteration (closest impact point).
			int intersect[] = null;
			// Candidate times are fractions of the movement in [0,1], so any real hit beats this
			// start value; an overlap sets -1, which no swept hit can beat.
			float nearest = 640000.0F;

			for (int colliderIdx = 0; colliderIdx < collSize; colliderIdx++) {
				// Each collider holds its id in slot 0, its bounds left, right, top and bottom in
				// slots 1 to 4, then nine shorts per segment: start x,y, end x,y, the segment
				// bounds and the segment type.
				short id1[] = (short[]) colliders.elementAt(colliderIdx);

				// Number of line segments in this collider (each seg = 9 shorts).
				int segments = (id1.length - 5) / 9;

				// Collider bounding box in fixed point.
				int left = id1[1] << 12;
				int right = id1[2] << 12;
				int top = id1[3] << 12;
				int bottom = id1[4] << 12;

				// Slot 13 is the type of the first segment. After a type 3 hit, colliders starting
				// with a type 3 segment are skipped for the rest of this call.
				if ((!skipTriggers || id1[13] != 3) && boxMinX < right && left < boxMaxX && boxMinY < bottom
						&& top < boxMaxY) {
					int base = 5;
					while (segments > 0) {
						segments--;
						int segLeft = id1[base + 4] << 12;
						int segRight = id1[base + 5] << 12;
						int segTop = id1[base + 6] << 12;
						int segBottom = id1[base + 7] << 12;

						// Only solid segments (type != 0) inside the movement box are tested.
						if (boxMinX < segRight && segLeft < boxMaxX && boxMinY < segBottom && segTop < boxMaxY
								&& id1[base + 8] != 0) {
							float segMinX = id1[base + 4];
							float segMaxX = id1[base + 5];
							float segMinY = id1[base + 6];
							float segMaxY = id1[base + 7];
							float startX = id1[base];
							float startY = id1[base + 1];
							float endX = id1[base + 2];
							float endY = id1[base + 3];

							// Unit normal of the segment.
							float perpX = id1[base + 3] - id1[base + 1];
							float perpY = -(id1[base + 2] - id1[base]);
							float normLength = Trig.sqrt(perpX * perpX + perpY * perpY);
							float nx = perpX / normLength;
							float ny = perpY / normLength;

							// dotVN: movement along the normal.
							// separation: signed distance from the center to the segment line.
							float dotVN = by * ny + bx * nx;
							float separation = (cx - startX) * nx + (cy - startY) * ny;

							// ---- Swept circle vs. segment line ----
							float entry;
							boolean crossesInTrajectory;
							if (Math.abs(dotVN) < 0.01F) {
								if (!(Math.abs(separation) <= r)) {
									entry = 0.0F;
									crossesInTrajectory = false;
								} else {
									entry = 0.0F;
									crossesInTrajectory = true;
								}
							} else {
								// Solves for when the signed distance separation + t*dotVN equals
								// +r and -r. For example, separation 5, r 2 and dotVN -6 give exit
								// 0.5 and entry 7/6; these are swapped, so entry is 0.5, where the
								// distance is exactly 2.
								float exit = (r - separation) / dotVN;
								entry = (-r - separation) / dotVN;
								if (!(exit > entry)) {
									float swap = exit;
									exit = entry;
									entry = swap;
								}
								// The slab is missed if it is entered after the movement ends or
								// left before it starts; an entry below 0 means the circle is
								// already inside, so it is clamped to 0.
								if (entry > 1.0F || exit < 0.0F) {
									crossesInTrajectory = false;
								} else {
									if (entry < 0.0F) {
										entry = 0.0F;
									}
									crossesInTrajectory = true;
								}
							}

							// ---- Circle already overlaps the segment line ----
							if (Math.abs(separation) < r) {
								float footX = cx - Math.abs(separation) * nx;
								float footY = cy - Math.abs(separation) * ny;
								float contactX = footX + nx * r;
								float contactY = footY + ny * r;
								boolean inX = true;
								boolean inY = true;
								if (footX < segMinX || footX > segMaxX) {
									inX = false;
								}
								if (footY < segMinY || footY > segMaxY) {
									inY = false;
								}
								if (inX && inY && footX >= minX && footX <= maxX && footY >= minY && footY <= maxY) {
									collided = true;
									// hitResult is a single reused array, so each accepted
									// candidate overwrites the previous one. The slots are: 0-1
									// new center, 2-3 touch point, 4-5 normal, 6 segment(0)/end
									// point(1), 7 time used or -1 for overlap, 8-9 a point on the
									// surface, 12 collider id, 13 segment type.
									intersect = hitResult;
									intersect[0] = (int) (contactX * 4096.0F);
									intersect[1] = (int) (4096.0F * contactY);
									intersect[4] = (int) (4096.0F * nx); // surface normal x
									intersect[5] = (int) (4096.0F * ny); // surface normal y
									intersect[2] = (int) (4096.0F * footX);
									intersect[3] = (int) (4096.0F * footY);
									intersect[8] = intersect[2];
									intersect[9] = intersect[3];
									intersect[6] = 0;
									intersect[12] = id1[0];
									intersect[7] = -1; // -1 means overlap
									intersect[13] = id1[base + 8];
									nearest = -1.0F;
								}
								// Type 3 segments with a real id report the overlap to the world
								// right away, even if a later candidate replaces this one.
								if (inX && inY && footX >= minX && footX <= maxX && footY >= minY && footY <= maxY
										&& id1[base + 8] == 3 && id1[0] != -1) {
									world.hitLevelUnit(id1[0], 0, 0);
								}
							}

							if (crossesInTrajectory) {
								// The center at the entry time, moved back by r along the normal,
								// gives the point that touches the line; that point must lie
								// within the segment bounds.
								float hitX = cx + entry * bx;
								float hitY = cy + entry * by;
								float touchX = hitX - nx * r;
								float touchY = hitY - ny * r;
								boolean inX = true;
								boolean inY = true;
								if (touchX < segMinX || touchX > segMaxX) {
									inX = false;
								}
								if (touchY < segMinY || touchY > segMaxY) {
									inY = false;
								}
								if (inX && inY && touchX >= minX && touchX <= maxX && touchY >= minY && touchY <= maxY
										&& entry < nearest) {
									intersect = hitResult;
									intersect[0] = (int) (4096.0F * hitX);
									intersect[1] = (int) (4096.0F * hitY);
									intersect[4] = (int) (4096.0F * nx);
									intersect[5] = (int) (4096.0F * ny);
									intersect[2] = (int) (4096.0F * touchX);
									intersect[3] = (int) (4096.0F * touchY);
									intersect[8] = id1[base] << 12;
									intersect[9] = id1[base + 1] << 12;
									intersect[6] = 0;
									intersect[12] = id1[0];
									// Slot 7 is the part of the time budget used before contact.
									// For example, speed 3 and entry 0.5 give 1 after truncation.
									intersect[7] = (int) (speed * entry);
									intersect[13] = id1[base + 8];
								} else {
									// Resetting to nearest lets the assignment below keep the best
									// time unchanged when this candidate is rejected.
									entry = nearest;
								}
							} else {
								entry = nearest;
							}
							nearest = entry;

							// Test trajectory against each segment end point as a circle.
							for (int k10 = 0; k10 < 2; k10++) {
								float vertexY;
								float vertexX;
								if (k10 == 1) {
									vertexY = endY;
									vertexX = endX;
								} else {
									vertexY = startY;
									vertexX = startX;
								}
								float quadA = by * by + bx * bx;
								float offX = cx - vertexX;
								float offY = cy - vertexY;
								float quadB = 2.0F * (bx * offX + by * offY);
								float quadC = offX * offX + offY * offY - r * r;
								float disc = quadB * quadB - 4.0F * quadA * quadC;
								float t;
								// If the circle already contains the end point, the normal points
								// from the vertex to the center, and the new center is pushed out
								// to distance r. This case does not compare against nearest.
								if (offX * offX + offY * offY < r * r) {
									collided = true;
									float dist = (float) Math.sqrt(offX * offX + offY * offY);
									float dirX = offX / dist;
									float dirY = offY / dist;
									intersect = hitResult;
									intersect[0] = (int) (((r - dist) * dirX + cx) * 4096.0F);
									intersect[1] = (int) (((r - dist) * dirY + cy) * 4096.0F);
									intersect[4] = (int) (dirX * 4096.0F);
									intersect[5] = (int) (4096.0F * dirY);
									intersect[2] = (int) (4096.0F * vertexX);
									intersect[3] = (int) (4096.0F * vertexY);
									intersect[8] = intersect[2];
									intersect[9] = intersect[3];
									intersect[6] = 0;
									intersect[12] = id1[0];
									intersect[7] = -1; // -1 means overlap
									intersect[13] = id1[base + 8];
									t = -1.0F;
								} else if (disc >= 0.0F) {
									// Computes the roots as q/quadA and quadC/q, with q taken from
									// the sign of quadB, which avoids subtracting two nearly equal
									// values.
									float q = -0.5F * ((quadB < 0.0F ? -1.0F : 1.0F) * Trig.sqrt(disc) + quadB);
									float root1 = q / quadA;
									float lower = quadC / q;
									if (lower < root1) {
										t = root1;
									} else {
										t = lower;
										lower = root1;
									}

									// Choose the smaller root if it lies in [0,1], else the larger one.
									boolean canBounce;
									if (lower >= 0.0F && lower <= 1.0F) {
										canBounce = true;
										t = lower;
									} else if (t >= 0.0F && t <= 1.0F) {
										canBounce = true;
									} else {
										canBounce = false;
										t = 0.0F;
									}

									if (canBounce && t < nearest) {
										float hitX = cx + t * bx;
										float hitY = cy + t * by;
										float awayX = hitX - vertexX;
										float awayY = hitY - vertexY;
										float dist = Trig.sqrt(awayX * awayX + awayY * awayY);
										intersect = hitResult;
										intersect[0] = (int) (hitX * 4096.0F);
										intersect[1] = (int) (hitY * 4096.0F);
										intersect[4] = (int) (4096.0F * (awayX / dist));
										intersect[5] = (int) (4096.0F * (awayY / dist));
										intersect[2] = (int) (4096.0F * vertexX);
										intersect[3] = (int) (4096.0F * vertexY);
										intersect[8] = (int) (vertexX * 4096.0F);
										intersect[9] = (int) (vertexY * 4096.0F);
										intersect[6] = 1;
										intersect[12] = id1[0];
										intersect[7] = (int) (speed * lower);
										intersect[13] = id1[base + 8];
									} else {
										t = nearest;
									}
								} else {
									t = nearest;
								}
								nearest = t;
							}
						}
						// Moves to the next nine-short segment record.
						base += 9;
					}
				}
			}

			// With no hit left, the vehicle counts as on the track only if an earlier pass in this
			// call hit something.
			if (intersect == null) {
				if (hits == 0) {
					onTrack = false;
				} else {
					onTrack = true;
				}
				return hits;
			}

			// Type 3 surfaces with an id act as triggers. They notify the world, clear the track
			// normal and are not counted, and the next pass retries the same movement with them
			// skipped.
			if (intersect[13] == 3 && intersect[12] != -1) {
				world.hitLevelUnit(intersect[12], 0, 0);
				lastSurfaceId = intersect[12];
				skipTriggers = true;
				trackNormalY = 0;
				trackNormalX = 0;
			} else {
				lastSurfaceId = intersect[12];

				// While probing from jump, hits are only counted, with no response.
				if (!probing) {

					// A type 5 surface sets inverted, and jump doubles the turn rate when inverted
					// is set.
					if (intersect[13] == 5) {
						inverted = true;
					} else {
						inverted = false;
					}

					if (intersect[13] == 3) {
						if (intersect[12] != -1) {
							world.hitLevelUnit(intersect[12], 0, 0);
						}
					} else {
						// Moving direction
						float dx1 = this.velX / 4096.0F;
						float dy1 = this.velY / 4096.0F;
						int lvx = this.velX;
						int lvy = this.velY;

						// In skid and drift states there is no collision response; the check after
						// the hit ends the loop.
						if (state != STATE_SKID && state != STATE_DRIFT) {
							// Normalize movement
							float len2 = Trig.sqrt(dx1 * dx1 + dy1 * dy1);
							float n1x = dx1 / len2;
							float n1y = dy1 / len2;

							// Movement over the remaining time
							float a1x = dx1 * speed;
							float a1y = dy1 * speed;
							float alen = Trig.sqrt(a1x * a1x + a1y * a1y);

							// Collision normal
							float normNx = intersect[4] * 0.00024414062F;
							float normNy = intersect[5] * 0.00024414062F;
							// rem is where the center would end up if the remaining movement were
							// unobstructed.
							float rem_x = posX * 0.00024414062F + this.velX * 0.00024414062F * speed;
							float rem_y = posY * 0.00024414062F + this.velY * 0.00024414062F * speed;

							// Slots 4-5 hold the unit normal scaled by 4096, so the center is
							// placed one unit off the contact. This keeps the next pass from
							// starting in overlap.
							posX = intersect[0] + intersect[4];
							posY = intersect[1] + intersect[5];

							// The surface normal is stored; advance, canDetach, nudge and update
							// read it as the current track direction.
							trackNormalX = intersect[4];
							trackNormalY = intersect[5];

							// udotn is how far rem lies past the surface plane along the normal.
							// Removing it and one more unit of normal, taken relative to the touch
							// point, gives the slide vector tx, ty.
							float udotn = (rem_x - intersect[8] * 0.00024414062F) * normNx
									+ (rem_y - intersect[9] * 0.00024414062F) * normNy;
							float tx = rem_x - udotn * normNx - normNx - intersect[2] * 0.00024414062F;
							float ty = rem_y - udotn * normNy - normNy - intersect[3] * 0.00024414062F;
							float tlen = Trig.sqrt(tx * tx + ty * ty);

							// A negative slot 7 means overlap. The velocity is then zeroed unless
							// blocked was set by the last jump probe.
							if (intersect[7] >= 0) {
								// When braking on a surface whose normal has negative y, the old
								// speed len2 is kept but redirected along the slide. It is flipped
								// if needed so that velY is not negative.
								if (braking && normNy < 0.0F) {
									velX = (int) (tx * len2 * 4096.0F / tlen);
									velY = (int) (ty * len2 * 4096.0F / tlen);
									if (velY < 0) {
										velX = -velX;
										velY = -velY;
									}
								} else if (normNy > 0.0F && !prevOnTrack) {
									// Reflect the movement off the surface.
									float mdotn = -n1x * normNx + -n1y * normNy;
									velX = (int) ((normNx * 2.0F * mdotn - -n1x) * len2 * 4096.0F / alen);
									velY = (int) ((2.0F * normNy * mdotn - -n1y) * len2 * 4096.0F / alen);
								} else if (speed > intersect[7] && intersect[7] > 0) {
									float comp = speed - intersect[7];
									float u1x = tx / comp;
									float u1y = ty / comp;
									if (Trig.sqrt(u1x * u1x + u1y * u1y) > alen * 3.0F) {
										float steps = speed;
										velX = (int) (u1x * 4096.0F / steps);
										velY = (int) (u1y * 4096.0F / steps);
									} else {
										velX = (int) (4096.0F * u1x);
										velY = (int) (4096.0F * u1y);
									}
								} else {
									float steps = speed;
									velX = (int) (4096.0F * tx / steps);
									velY = (int) (4096.0F * ty / steps);
								}
							} else if (!blocked) {
								velY = 0;
								velX = 0;
							}

							collisionCount++;
							onTrack = true;
							showIndicator = false;

							// Every resolved hit costs at least one unit of budget, so overlaps
							// still make progress toward ending the loop.
							int used = intersect[7];
							if (used <= 0) {
								used = 1;
							}
							speed -= used;
							if (speed < 0) {
								speed = 0;
							}
						}

						// The world gets the velocity from before the response. This happens only
						// for hits from the side where the normal has positive y, or for landings
						// on a surface with a negative-y normal after being off track. A true
						// return lifts the vehicle off and sets hitTarget for the next advance.
						if (intersect[12] != -1) {
							boolean hitshit = false;
							if (intersect[5] > 0) {
								hitshit = true;
							}
							if (intersect[5] < 0 && !prevOnTrack) {
								hitshit = true;
							}
							if (hitshit && world.hitLevelUnit(intersect[12], lvx, lvy)) {
								detached = false;
								onTrack = false;
								hitTarget = true;
							}
						}
					}
				}
				hits++;
				if (detached) {
					return hits;
				}
			}
			// Because velX and velY are ints, the square root is below 0.1 only when both are
			// zero.
			if (state == STATE_SKID || state == STATE_DRIFT
					|| Trig.sqrt((float) (velX * velX + velY * velY)) < 0.1F) {
				return hits;
			}
		}
		// All 10 passes ended in a hit, so the call reports 0 hits and off track.
		onTrack = false;
		hits = 0;
		return hits;
	}

	// Updates the wheel and indicator offsets for the current radius.
	// Called whenever the vehicle grows or shrinks.
	private final void updateWheels() {
		// Works in whole units. Slots 0-1 and 2-3 of wheelOffX are the two wheel positions, and
		// wheelOffY holds the indicator point and the arc center.
		int radius = this.radius >> 12;
		if (radius == 10) {
			wheelOffX[0] = -3;
			wheelOffX[1] = -4;
			wheelOffX[2] = 4;
			wheelOffX[3] = -4;
			wheelOffY[0] = 0;
			wheelOffY[1] = 3;
			wheelOffY[2] = -7;
			wheelOffY[3] = -10;
		} else {
			int width = 4;
			wheelOffX[0] = -width;
			// For example, radius 14 gives wheelOffX[1] and wheelOffX[3] of -6, wheelOffY[1] of 2
			// and wheelOffY[3] of -11.
			wheelOffX[1] = 10 - radius - 2;
			wheelOffX[2] = width;
			wheelOffX[3] = 10 - radius - 2;

			wheelOffY[0] = 0;
			wheelOffY[1] = 10 - radius + 6;

			wheelOffY[2] = -7;
			wheelOffY[3] = 10 - radius - 7;
		}
	}

	/**
	 * The sine goes into cosHeading and the cosine into sinHeading, and draw uses them in exactly
	 * that pairing. The angle uses the same 256-step scale as heading.
	 */
	public static void setAngle(int angle) {
		cosHeading = Trig.sin(angle);
		sinHeading = Trig.cos(angle);
	}

	public final int getGroup() {
		return group;
	}

	public final Vector getAttachments() {
		return attachments;
	}

	public final void retire() {
		// Each link lost shrinks the radius by 2 units (8192). For example, 11 units become 9, and
		// a default-colored vehicle is then dropped from the shared list.
		linkCount--;
		this.radius -= 8192;
		detached = false;
		if ((radius >> 12) < 10 && color == defaultColor) {
			vehicles.removeElement(this);
		}
		updateWheels();
	}

	public final void setState(int state) {

		// Side effects run only on a real change of state.
		if (this.state != state) {
			if (this.state == STATE_SKID) {
				// Leaving skid resyncs the last position, so the next skid velocity, pos minus
				// last, does not include the skid's travel.
				lastX = posX;
				lastY = posY;
			}
			if (state == STATE_DEAD || state == STATE_DRIFT || state == STATE_SKID || state == STATE_JUMP_BASIC) {
				GameCanvas2.splitting = false;
			}
			if (state == STATE_DEAD) {
				resetPending = true;
				showIndicator = false;
			}

			if (state == STATE_CAMERA_CHASE) {
				// update's split in state 3 reads pendingHits, so that state must be entered
				// through this method.
				pendingHits = new Vector();
			}
			this.state = state;
		}
	}

	// Sets the vehicle's steering mode and its parameter, storing the previous mode.
	// Mode 3 only applies if its parameter matches the current one.
	public final void setMode(int mode, int modeParam) {
		// Modes other than 3 always apply, and prevMode is overwritten even when the mode does not
		// change.
		if (mode != MODE_FOLLOW_TOUCH || modeParam == this.modeParam) {
			prevMode = this.mode;
			this.mode = mode;
			this.modeParam = modeParam;
		}
	}

	// Starts a physics tick: stores the input (tx, ty) and the time step, then
	// applies the input, damping and the pull along the track normal to the
	// velocity. While skidding, the velocity follows the change of position.
	public final void advance(int tx, int ty, int delta) {
	    int rollY = 0;
	    targetX = tx;
	    targetY = ty;

	    // Colliders are cleared each tick, so they must be re-added with addCollider after this
	    // call and before update, steer or jump.
	    zones.removeAllElements();
	    colliders.removeAllElements();
	    attached = false;
	    timerStep = delta;
	    // speed is the time budget that simulateStep spends on hits; update moves the vehicle by
	    // what remains.
	    speed = delta;
	    // The snapshot lets simulateStep tell a landing from continued contact.
	    prevOnTrack = onTrack;

	    if (isSkidding()) {
	        // In skid states the velocity is last tick's displacement, applied over a budget of 1.
	        velX = posX - lastX;
	        velY = posY - lastY;
	        speed = 1;
	    } else {
	        // Damping is the negated velocity divided by 100 on track, 200 when braking or after a
	        // jump, and 400 off track. For example, velX 1000 gives -10, -5 or -2.
	        int dx = -velX;
	        int dy = -velY;

	        if (canDetach(110)) detached = true;
	        if (hitTarget) {
	            detached = false;
	            onTrack = false;
	            hitTarget = false;
	        }

	        if (GameCanvas2.goalTimer > 0) {
	            detached = false;
	            onTrack = false;
	        }

	        // Only a vehicle on a track can stay detached
	        if (!onTrack) detached = false;

	        int tiltX;
	        int tiltY;
	        int rollX;
	        if (onTrack) {
	            // Horizontal input is boosted on the track; for example, tx 30 becomes 50.
	            tx = tx * 5 / 3;
	            int trackLen = Trig.length(tx, ty);

	            if (!jumped) {
	                if (!braking) {
	                    tiltX = dx / 100;
	                    tiltY = dy / 100;
	                } else {
	                    tiltX = dx / 200;
	                    tiltY = dy / 200;
	                }
	            } else {
	                tiltX = dx / 200;
	                tiltY = dy / 200;
	            }

	            // Leave the detached state when the input is strong enough
	            if (detached && Trig.length(trackNormalX * trackLen + (tx << 12), trackNormalY * trackLen + (ty << 12)) > 1000) {
	                detached = false;
	                onTrack = true;
	            }

	            // Pull along the track normal
	            if (trackNormalY >= 0) {
	                rollX = trackNormalX * trackLen >> 12;
	                rollY = trackNormalY * trackLen >> 12;
	            } else {
	                rollX = 0;
	            }
	        } else {
	            tiltX = dx / 400;
	            tiltY = dy / 400;
	            rollX = 0;
	        }

	        // Detached vehicles keep their velocity; input, damping and pull are ignored.
	        if (!detached) {
	            velX = (tiltX + tx + rollX) * delta + velX;
	            velY = (tiltY + ty + rollY) * delta + velY;
	        }

	        int v = Trig.length(velX, velY);

	        // Speed limit while off the track
	        if (!onTrack && v > 256) {
	            // Off the track, velocity above 256 is scaled by 220/256 each tick; for example,
	            // 512 becomes 440.
	            velX = (velX * 220) >> 8;
	            velY = (velY * 220) >> 8;
	        }
	    }

	    lastX = posX;
	    lastY = posY;
	}

	public final void attach(Seeker n) {
		attachments.addElement(n);
	}

	public final void draw(Graphics g) {

	    // Adding 2048, which is half a unit, before shifting rounds to whole pixels.
	    int sx = (((posX - offsetX) + 2048) >> 12);
	    int sy = (((posY - offsetY) + 2048) >> 12);

	    int r = radius >> 12;

	    int heading = this.heading;

	    // View rotation
	    int cosView = cosHeading;
	    int sinView = sinHeading;

	    // Body rotation
	    int cosA = Trig.sin(heading);
	    // Like the view pair, the body pair takes sin into cosA and cos into sinA.
	    int sinA = Trig.cos(heading);

	    // Wobble of the body outline while drifting
	    int shakeX = 0;
	    int shakeY = 0;

	    if (drifting) {
	        // The wobble amplitude is linkCount/4 pixels; for example, 8 links give up to 2
	        // pixels.
	        int bumpUnit = linkCount / 4;

	        shakeX = (Trig.cos(rollDrift >> 1) * bumpUnit) >> 12;
	        shakeY = (bumpUnit * Trig.sin(rollDrift >> 1)) >> 12;
	    }

	    if (state == STATE_FINISH) {
	        // At the finish the radius pulses from r-3 to r+2 as timer grows, never drawn below
	        // 10.
	        r = ((radius >> 12) - 3) + ((timer / 100) % 6);
	        if (r < 10) r = 10;
	    }

	    // The offset position is rotated by the view pair and centered on the canvas.
	    int dx = (((sx * sinView - sy * cosView) + 2048) >> 12) + (GameCanvasView.canvasWidth / 2);
	    int dy = (((sx * cosView + sy * sinView) + 2048) >> 12) + (GameCanvasView.canvasHeight / 2);

	    if (r >= 10) {

	        int wradius = ((shakeX + r) * 100) / 100;
	        int wheight = ((shakeY + r) * 100) / 100;

	        // BODY
	        g.setColor(color);
	        g.fillArc(dx - wradius, dy - wheight, wradius << 1, wheight << 1, 0, 360);

	        // DETAILS
	        if (r == 10) {

	            g.setColor(color);
	            // Draws one dot r pixels out along the heading and two more just behind the
	            // opposite edge.
	            g.fillArc(((r * cosA + 2048) >> 12) + dx - 2,
	                      ((-r * sinA + 2048) >> 12) + dy - 2,
	                      4, 4, 0, 360);

	            g.fillArc(((sinA * 2 - (-r - 2) * cosA + 2048) >> 12) + dx - 2,
	                      ((cosA * 2 + (-r - 2) * sinA + 2048) >> 12) + dy - 2,
	                      4, 4, 0, 360);

	            g.fillArc(((sinA * 4 - (-r - 2) * cosA + 2048) >> 12) + dx - 2,
	                      ((cosA * 4 + (-r - 2) * sinA + 2048) >> 12) + dy - 2,
	                      4, 4, 0, 360);

	        } else {

	            g.setColor(color);

	            g.fillArc(((r * cosA + 2048) >> 12) + dx - 2,
	                      ((-r * sinA + 2048) >> 12) + dy - 2, 4, 4, 0, 360);

	            // Runs for i = 2 and i = 4 only.
	            for (int i = 2; i < 5; i += 2) {
	                g.fillArc(((i * sinA - (-r - 2 - i / 3) * cosA + 2048) >> 12) + dx - 2,
	                          ((i * cosA + (-r - 2 - i / 3) * sinA + 2048) >> 12) + dy - 2,
	                          4, 4, 0, 360);

	                g.fillArc(((sinA * -2 - (-r - 2) * cosA + 2048) >> 12) + dx - 2,
	                          ((cosA * -2 + (-r - 2) * sinA + 2048) >> 12) + dy - 2,
	                          4, 4, 0, 360);
	            }
	        }

	        // WHEELS
	        for (int i = 0; i < 4; i += 2) {

	            int p1 = wheelOffX[i];
	            int p2 = wheelOffX[i + 1];

	            // Each wheel offset pair is rotated by the body heading; the second sprite is
	            // shifted one pixel.
	            int px = ((p1 * sinA - p2 * cosA + 2048) >> 12) + dx;
	            int py = ((p1 * cosA + p2 * sinA + 2048) >> 12) + dy;

	            GameCanvas2.blobSprites[0].draw(g, px, py, 0);

	            GameCanvas2.blobSprites[1].draw(g,
	                    px + ((cosA * -1 + 2048) >> 12),
	                    py + ((sinA * 1 + 2048) >> 12),
	                    0);
	        }

	        if (showIndicator) {

	            int px = ((wheelOffY[0] * sinA - wheelOffY[1] * cosA + 2048) >> 12) + dx;
	            int py = ((wheelOffY[0] * cosA + wheelOffY[1] * sinA + 2048) >> 12) + dy;

	            // The indicator sprite switches to the larger one from radius 16 pixels up.
	            if (r >= 16) {
	                GameCanvas2.itemSprites[1].draw(g, px, py, 0);
	            } else {
	                GameCanvas2.itemSprites[0].draw(g, px, py, 0);
	            }

	        } else {

	            g.setColor(0xA77C1E);

	            int arcCX = ((wheelOffY[2] + 7) * sinA
	                      - (wheelOffY[3] + 7) * cosA + 2048) >> 12;

	            int arcCY = ((wheelOffY[2] + 7) * cosA
	                      + (wheelOffY[3] + 7) * sinA + 2048) >> 12;

	            // Without the indicator, a 93-degree arc rotates with the heading. For example,
	            // heading 64 starts the arc at 225 - 90 = 135 degrees.
	            g.drawArc(arcCX + dx - 7,
	                      arcCY + dy - 7,
	                      14, 14,
	                      225 - (heading * 360 >> 8),
	                      93);
	        }

	    } else {

	        int wradius = ((shakeX + r) * 100) / 100;
	        int wheight = ((shakeY + r) * 100) / 100;

	        // Vehicles smaller than 10 pixels are a plain ellipse, except on 128-pixel-wide
	        // screens, where a sprite is drawn instead.
	        if (GameCanvasView.screenWidth != 128) {
	            g.setColor(color);
	            g.fillArc(dx - wradius, dy - wheight, wradius << 1, wheight << 1, 0, 360);
	        } else {
	            GameCanvas2.blobSprites[8].draw(g, dx, dy, 0);
	        }
	    }

	    // ATTACHMENTS
	    for (int i = 0; i < attachments.size(); i++) {
	        Seeker n = (Seeker) attachments.elementAt(i);
	        // Attachments get the vehicle's pixel offset, the shared rotation, the heading and the
	        // radius in pixels.
	        n.drawAt(g,
	            (offsetX - posX) >> 12,
	            (offsetY - posY) >> 12,
	            GameCanvas2.rotation,
	            heading,
	            radius >> 12);
	    }
	}

	public final void setListener(Zone listener) {
		this.listener = listener;
	}

	// Adds a collider (track segment chain) to this vehicle's per-frame collision list.
	public final void addCollider(short collider[]) {
		colliders.addElement(collider);
	}

	public final boolean isSkidding() {
		int state = this.state;
		return state == STATE_SKID || state == STATE_DRIFT;
	}

	public final int getMode() {
		return mode;
	}

	// Runs the collision step, stops the vehicle and turns its heading.
	public final void steer() {
		simulateStep();
		velX = 0;
		velY = 0;

		// Velocity was just zeroed, so when the length is 0 the turn below is ((0 + 2048) >> 12) +
		// 1) * 10 / 2 = 5 steps.
		int tlen = Trig.length(velX * speed, velY * speed);

		if (tlen > 2048) {
			velX = (velX * 220) >> 8;
			velY = (velY * 220) >> 8;
			tlen = 4096;
		}

		lastX = posX;
		lastY = posY;
		if (velX > 0) {
			int oldHeading = heading;
			tlen += 2048;
			heading = ((tlen >> 12) + 1) * 10 / 2 + oldHeading;
		} else {
			int oldHeading = heading;
			tlen += 2048;
			heading = oldHeading - ((tlen >> 12) + 1) * 10 / 2;
		}
		// Headings wrap to 0..255.
		heading &= 255;
	}

	public final void setGroup(int group) {
		this.group = group;
	}

	public final void setOffset(int ox, int oy) {
		offsetX=ox;
		offsetY=oy;
	}

	// Adds a vector of Seekers to this vehicle's attachments list.
	public final void attachAll(Vector n) {
		for (int i = 0; i < n.size(); i++) {
			Seeker e = (Seeker)n.elementAt(i);
			attachments.addElement(e);
		}
	}

	public final int getPrevMode() {
		return prevMode;
	}

	public final void releaseBrake() {
		braking = false;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final int getState() {
		return state;
	}

	public final void jump(int turn) {

	    // Only when on a track or after a reset
	    if (resetPending || onTrack) {
	        // update later subtracts turnRate from velY when it processes kicked.
	        turnRate = turn;
	        kicked = true;
	        resetPending = false;
	        onTrack = false;

	        probing = true;

	        // Save velocity
	        int oldVelY = velY;

	        // Probe upwards
	        velY = -240;

	        int t = simulateStep();

	        probing = false;

	        // Restore velocity
	        velY = oldVelY;

	        // Collision probe detection
	        if (t != 0) {
	            // blocked lets the jump velocity survive later overlap hits in simulateStep.
	            blocked = true;
	        } else {
	            blocked = false;
	        }
	    }

	    // Handle inverted state
	    if (inverted) {
	        // Doubling happens before the attachment penalty; for example, 300 becomes 600 and
	        // then 200 with attachments.
	        turnRate = (turnRate << 1);
	        inverted = false;
	    }

	    // Attachment penalty
	    if (attachments.size() > 0) {
	        turnRate /= 3;
	    }

	    detached = false;
	}

	public final void applyBrake() {
		braking = true;
	}

	public final void nudge(int delta) {
		// Each step of delta adds one link and 2 units of radius.
		radius += (delta << 1) << 12;
		linkCount += delta;
		detached = false;
		// trackNormal is scaled by 4096, so this moves delta + 2 units along the normal; for
		// example, delta 1 moves 3 units, which clears the 2-unit growth.
		posX += (delta + 2) * trackNormalX;
		posY += (delta + 2) * trackNormalY;

		updateWheels();
	}

	// Per-frame update, skipped in states 1 and 9. Handles:
	//   - collision step, distance for the highlight color, idle timer
	//   - detaching when slow, moving by the velocity
	//   - heading from the movement relative to the track normal
	//   - jump kick
	//   - state 2: timer, then state 3
	//   - state 3: split into linkCount vehicles spreading outward in a ring
	//   - drift wobble and the listener callback
	public final void update(int moveDir) {
		if (state != STATE_FLYING && state != STATE_JUMP_BASIC) {

			// Detached vehicles skip collision entirely and report no hits.
			int hits = !detached ? simulateStep() : 0;

			if (color == highlightColor) {
				// Distance accumulates the remaining budget only while the vehicle has the
				// highlight color.
				distance += speed;
			}

			// Once inactive, a vehicle becomes active again after 10 updates.
			if (!active)
				idleTimer++;
			if (idleTimer == 10) {
				idleTimer = 0;
				active = true;
			}

			// ----------------------------------------------------------------
			// Velocity / position update
			// ----------------------------------------------------------------

			int motionMul = Trig.length(this.velX, this.velY);
			int moveVelX, moveVelY;

			if (motionMul > 120) {
				moveVelX = this.velX;
				moveVelY = this.velY;
			} else {
				// Steering input lowers the threshold; for example, moveDir 4 gives 108.
				int threshold = 120 - Math.abs(moveDir) * 3;

				if (!detached && Math.abs(moveDir) < 5 && canDetach(threshold) && !kicked) {
					detached = true;
					// Steps one unit against the normal, undoing the one-unit push-off that
					// simulateStep adds on contact.
					posX -= trackNormalX;
					posY -= trackNormalY;
				}
				moveVelY = 0;
				moveVelX = 0;
			}
			if (!detached) {
				posX += speed * moveVelX;
				posY += speed * moveVelY;

				// The turn amount comes from the pixels moved this tick. For example, 3 units give
				// (3 + 1) * 5 / 2 = 10 steps.
				int speedMagnitude = (((Trig.length(posX - lastX, posY - lastY) + 2048) >> 12) + 1) * 5 / 2;

				if (speedMagnitude > 15 && !onTrack) {
					speedMagnitude = 15;
				}
				// A vehicle wedged between two or more surfaces and moving slowly does not turn.
				if (hits >= 2 && motionMul < 512) {
					speedMagnitude = 0;
				}

				if (state != STATE_DEAD && state != STATE_TWEEN) {
					// historyIndex points at the entry written last tick, so this reads the latest
					// unsmoothed heading.
					int oldHeadingAngle = headingHistory[historyIndex];

					historyIndex = historyIndex + 1 & 3;

					int dp = Integer.MAX_VALUE;
					int mvmLength = Trig.length(moveVelX, moveVelY);

					if (mvmLength != 0) {
						int nx = (moveVelX << 12) / mvmLength;
						int nz = (moveVelY << 12) / mvmLength;
						dp = ((nx * trackNormalX + 2048) >> 12)
								+ ((nz * trackNormalY + 2048) >> 12);
						// A movement direction within 200 of ±4096 along the normal counts as
						// parallel to it, and the turn side is not recomputed.
						if (Math.abs(4096 - Math.abs(dp)) < 200) {
							dp = 1;
						}
					}

					// Keep the previous turn side when moving along the normal
					int sign;
					if (dp == 1) {
						sign = steerSign;
					} else {
						// The sign of this cross product picks the turn direction, so the vehicle
						// rolls along the surface.
						sign = moveVelY * trackNormalX - moveVelX * trackNormalY;
					}
					steerSign = sign;

					// Entries are left unwrapped and only the average is masked to 0..255, so
					// smoothing stays continuous across the 255-to-0 boundary.
					headingHistory[historyIndex] = (sign < 0 ? oldHeadingAngle
							- speedMagnitude : speedMagnitude + oldHeadingAngle);
					heading = 0;
					for (int i = 0; i < headingHistory.length; i++) {
						heading += headingHistory[i];
					}
					heading /= headingHistory.length;
					heading &= 255;
				}
			}
			if (jumped) {
				jumped = false;
				showIndicator = true;
			}
			if (kicked) {
				// The kick is applied one update after jump. The following update clears jumped
				// and keeps the indicator shown.
				velX += (GameCanvas2.rotation * 60);
				velY -= turnRate;

				kicked = false;

				jumped = true;
				showIndicator = true;
			}

			// ----------------------------------------------------------------
			// State machine
			// ----------------------------------------------------------------

			if (state == STATE_FINISH) {
				// timer grows by the delta from advance. After 800, the chase state starts, and
				// goalTimer keeps advance from leaving vehicles on the track.
				if (timer > 800) {
					setState(STATE_CAMERA_CHASE);
					timer = 0;

					GameCanvas2.splitting = false;
					GameCanvas2.goalTimer = 5;
				} else {
					timer += timerStep;
				}

			} else if (state == STATE_CAMERA_CHASE) {

			    Vector targetsToAdd = this.attachments;

			    // Move attachments to pending
			    for (int i = 0, n = targetsToAdd.size() - 1; i < n; i++) {
			        pendingHits.addElement(targetsToAdd.elementAt(0));
			        targetsToAdd.removeElementAt(0);
			    }

			    // With one link, splits is 0; the loop below does not run, so the division by
			    // splits is never reached.
			    int splits = linkCount - 1;

			    // Reset flags
			    detached = false;
			    onTrack = false;
			    airHistory[0] = false;
			    airHistory[1] = false;
			    airHistory[2] = false;

			    for (int i = 0; i < splits; i++) {

			        retire(); // reduces segments

			        // Each child starts at 10 units of radius with this vehicle's position,
			        // heading history and last input.
			        Vehicle newCar = world.addBlobWithHeading(posX, posY, 40960, heading, headingHistory, targetX, targetY);

			        // Reset new car state
			        newCar.airHistory[0] = false;
			        newCar.airHistory[1] = false;
			        newCar.airHistory[2] = false;

			        newCar.heading = heading;
			        newCar.detached = false;
			        newCar.onTrack = false;

			        // Attach next target
			        if (pendingHits.size() > 0) {
			            newCar.attach((Seeker) pendingHits.elementAt(0));
			            pendingHits.removeElementAt(0);
			        }

			        // Last car gets remaining attachments
			        if (i == splits - 1 && pendingHits.size() > 0) {
			            for (int k = 0; k < pendingHits.size(); k++) {
			                newCar.attach((Seeker) pendingHits.elementAt(k));
			            }
			            pendingHits.removeAllElements();
			            pendingHits = null;
			        }

			        // Spread outward
			        int sinA = Trig.sin(256 / splits * i);
			        int cosA = Trig.cos(256 / splits * i);

			        newCar.velX = (cosA * 1300 - sinA * 1300) >> 12;
			        newCar.velY = (sinA * 1300 + cosA * 1300) >> 12;

			        newCar.setState(STATE_ALIVE);
			    }

			    // Assigning directly skips setState's side effects.
			    state = STATE_ALIVE;

			    detached = false;
			    onTrack = false;
			}

			// ----------------------------------------------------------------
			// Drift wobble after leaving or touching the track
			// ----------------------------------------------------------------

			if (drifting) {
				rollDrift += speed;
			}
			// The wobble phase advances by the remaining budget until it passes 500 or a reset is
			// pending.
			if (rollDrift > 500 || resetPending) {
				rollDrift = 0;
				drifting = false;
			}

			// The three-entry history starts a wobble when the track contact changed between the
			// two previous ticks.
			airHistory[2] = airHistory[1];
			airHistory[1] = airHistory[0];
			airHistory[0] = onTrack;

			if (airHistory[1] != airHistory[2]) {
				drifting = true;
			}

			// canDetach requires no listener, so releasing the zone here allows detaching again.
			if (listener != null && !listener.contains(this, 0)) {
				listener = null;
			}
		}
	}

	private static final int STATE_ALIVE = 0;
	private static final int STATE_FLYING = 1;
	private static final int STATE_FINISH = 2;
	private static final int STATE_CAMERA_CHASE = 3;
	private static final int STATE_SKID = 4;
	private static final int STATE_DRIFT = 5;
	private static final int STATE_DEAD = 6;
	private static final int STATE_TWEEN = 7;
	/**
	 * No state 8 is defined; update skips physics in states 1 and 9.
	 */
	private static final int STATE_JUMP_BASIC = 9;

	private static final int MODE_FOLLOW_TOUCH = 3;

	public static int defaultColor = 0xF6BA1C;
	/**
	 * Only vehicles with this color accumulate distance.
	 */
	public static int highlightColor = 0xB5945F;

	/**
	 * Set by setAngle and shared by every vehicle's draw.
	 */
	private static int cosHeading;
	private static int sinHeading;

	private static Vector vehicles;

	/**
	 * The last input from advance, passed on to vehicles created by a split.
	 */
	private int targetX;
	private int targetY;
	/**
	 * The time step from advance, added to the finish timer.
	 */
	private int timerStep;
	private int group;
	/**
	 * -1 when the last simulateStep hit nothing; otherwise the id of the last surface, which
	 * canDetach checks for blocking.
	 */
	private int lastSurfaceId;
	private int collisionCount;
	private int rollDrift;
	private int modeParam;

	private GameCanvas2 world;

	public Zone listener;

	public boolean detached;

	public int posX;
	public int posY;

	private Vector pendingHits;

	public int radius;

	protected int offsetX;
	protected int offsetY;

	private boolean hitTarget;

	public int velX;
	protected int velY;

	/**
	 * The time budget for the tick: set to delta by advance, reduced by hits, then used to scale
	 * the move in update.
	 */
	protected int speed;

	public int distance;

	private boolean braking;

	public int quadrant;

	/**
	 * Grows with nudge and shrinks with retire, in step with the radius; state 3 splits off
	 * linkCount - 1 vehicles.
	 */
	public int linkCount;
	public int color;

	int timer;

	public int lastX;
	public int lastY;

	private int steerSign;

	private Vector zones = new Vector();
	private Vector colliders = new Vector();

	public Vector attachments = new Vector();

	public boolean active = true;

	private int idleTimer = 0;

	public int heading = 0;

	/**
	 * A four-entry ring averaged into heading; update indexes it with & 3.
	 */
	private int headingHistory[] = new int[4];
	private int historyIndex = 0;

	public boolean onTrack = false;
	private boolean prevOnTrack = false;

	/**
	 * Track contact for the last three ticks, newest first.
	 */
	private boolean airHistory[] = new boolean[3];

	public boolean kicked = false;
	public boolean jumped = false;

	private boolean blocked = false;
	private boolean probing = false;

	public boolean inverted = false;
	public boolean resetPending = false;

	boolean showIndicator = false;

	private int[] wheelOffX = new int[4];
	private int[] wheelOffY = new int[4];

	public boolean collided = false;

	boolean attached = false;

	private int state = 0;

	int turnRate = 0;
	int throttle = 0;
	int brake = 0;

	private boolean drifting = false;

	/**
	 * Reused for every hit, so a result is only valid until the next simulateStep.
	 */
	private int[] hitResult = new int[14];

	private int mode = MODE_FOLLOW_TOUCH;
	private int prevMode = MODE_FOLLOW_TOUCH;

	/**
	 * The unit normal of the last surface hit, scaled by 4096; it is cleared when a trigger is
	 * hit.
	 */
	public int trackNormalX;
	public int trackNormalY;

}
