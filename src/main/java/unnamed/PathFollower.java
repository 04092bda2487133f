/*
 * Reads a chain of cubic Bezier segments from the game's data stream and flattens it into a main
 * polyline plus two polylines offset to either side. It then moves vehicles and markers along
 * them. buildCurves must run first, because update and checkCollision use curves, segments and
 * hitZone, which only it creates. checkCollision starts a small state machine when a vehicle
 * touches the circle at the path start. update then splits multi-link vehicles into blobs,
 * releases waiting vehicles one at a time, walks them along the main polyline to its end, and
 * scrolls evenly spaced markers along all three polylines.
 */
package unnamed;

import java.util.Vector;

public final class PathFollower {
  SpriteFrame[] tracks;
  
  /**
   * Three polylines stored as x,y pairs: index 0 is the sampled Bezier chain, and 1 and 2 are
   * copies pushed out to opposite sides.
   */
  private int[][] curves;
  
  /**
   * For each polyline, a run of {x, y, next point index} triples, one per marker; markers start 30
   * units apart.
   */
  int[][] segments;
  
  /**
   * Raw control points, eight values (four x,y pairs) per segment.
   */
  int[] samples;
  
  /**
   * Sums elapsed while state is 1 or 2 and is reset in state 0; it paces the release of waiting
   * vehicles.
   */
  private int timer;
  
  /**
   * The {x, y, radius} circle at the first control point that checkCollision tests against.
   */
  private int[] hitZone;
  
  /**
   * Sum of the extra short that precedes each segment; buildCurves adds to it without clearing, so
   * a second call keeps the old sum.
   */
  private int distance;
  
  private int startX;
  
  private int startY;
  
  Vector items;
  
  /**
   * Result buffer shared by every interpolate call, so callers copy the three values out before
   * calling again.
   */
  int[] scratch = new int[3];
  
  /**
   * 0 idle, 1 split pending, 2 vehicles moving or waiting; set by checkCollision and advanced by
   * update.
   */
  private int state = 0;
  
  int drawnFrame = -1;
  
  private GameCanvas2 game;
  
  private int radius = 5;
  
  public PathFollower(SpriteFrame[] tracks, GameCanvas2 game) {
    this.tracks = tracks;
    this.game = game;
  }
  
  // Walks the given distance along the polyline from (x, y), starting at point index; returns {x, y, index}.
  private int[] interpolate(int[] path, int remaining, int x, int y, int index) {
    // path[index] is the next point to head for. While the distance left exceeds the gap to it,
    // jump onto it. If the distance outlasts the polyline, index ends at path.length, which
    // callers treat as the end of the path.
    for (; index + 1 < path.length; index += 2) {
      int length = Trig.length(path[index] - x, path[index + 1] - y);
      if (remaining > length) {
        x += path[index] - x;
        y += path[index + 1] - y;
        remaining -= length;
        continue;
      } 
      break;
    } 
    if (index + 1 < path.length) {
      int length = Trig.length(path[index] - x, path[index + 1] - y);
      if (length != 0) {
        // Moves the leftover fraction toward the next point in 12-bit fixed point; e.g. from (0,0)
        // toward (10,0) with 4 left: 10*(4<<12)/10>>12 = 4.
        x += (path[index] - x) * (remaining << 12) / length >> 12;
        y += (path[index + 1] - y) * (remaining << 12) / length >> 12;
      } 
    } 
    this.scratch[0] = x;
    this.scratch[1] = y;
    this.scratch[2] = index;
    return this.scratch;
  }
  
  public final void buildCurves() {
    // The count is a signed byte and must be at least 1, since samples[0] is read below; a
    // negative count makes the allocation throw.
    byte count = GameCanvas2.readByte();
    int total = count << 3;
    this.samples = new int[total];
    for (int i = 0; i < total; i++) {
      // The stream holds, per segment, one short added to distance and then eight shorts of
      // control points.
      if (i % 8 == 0)
        this.distance += GameCanvas2.readShort(); 
      this.samples[i] = GameCanvas2.readShort();
    } 
    this.startX = this.samples[0];
    this.startY = this.samples[1];
    int out = 0;
    int offset = 0;
    this.curves = new int[3][count << 3 << 1];
    for (int left = count; left-- > 0; offset += 8) {
      int x0 = this.samples[offset];
      int y0 = this.samples[offset + 1];
      int x1 = this.samples[offset + 2];
      int y1 = this.samples[offset + 3];
      int x2 = this.samples[offset + 4];
      int y2 = this.samples[offset + 5];
      int x3 = this.samples[offset + 6];
      int y3 = this.samples[offset + 7];
      // cubic Bezier in 12-bit fixed point, 8 points per segment
      for (int t = 0; t < 4096; t += 512) {
        // t runs 0, 512 … 3584, so t=4096 is never sampled and each segment's last control point
        // is not emitted itself.
        int u = 4096 - t;
        // u and t are 12-bit fractions that sum to 4096. The weights sum to 4096^3 = 2^36, hence
        // the >>36, and the cubes need long.
        long u2 = u * u;
        long u3 = u * u2;
        long t2 = t * t;
        long t3 = t * t2;
        this.curves[0][out++] = (int)(x0 * u3 + t * 3 * u2 * x1 + x2 * 3L * t2 * u + x3 * t3 >> 36);
        this.curves[0][out++] = (int)(y0 * u3 + t * 3 * u2 * y1 + y2 * 3L * t2 * u + y3 * t3 >> 36);
      } 
    } 
    // side curves offset along the normal of the main curve
    for (int i = 0; i < this.curves[0].length - 2; i += 2) {
      // The normal has length 12: (-ny, nx) is added for curves[1] and (ny, -nx) for curves[2].
      // Example: dx=30, dy=0 gives nx=12, ny=0.
      int dx = this.curves[0][i] - this.curves[0][i + 2];
      int dy = this.curves[0][i + 1] - this.curves[0][i + 3];
      // Consecutive points must differ; a zero length throws ArithmeticException in the divisions
      // below.
      int length = Trig.length(dx, dy);
      int nx = dx * 12 * 4096 / length >> 12;
      int ny = dy * 12 * 4096 / length >> 12;
      this.curves[1][i] = this.curves[0][i] - ny;
      this.curves[1][i + 1] = this.curves[0][i + 1] + nx;
      this.curves[2][i] = ny + this.curves[0][i];
      this.curves[2][i + 1] = this.curves[0][i + 1] - nx;
    } 
    // The last point has no successor, so it reuses the direction from the point before it, with
    // the same earlier-minus-later orientation.
    int last = this.curves[0].length - 2;
    int dx = this.curves[0][last - 2] - this.curves[0][last];
    int dy = this.curves[0][last - 1] - this.curves[0][last + 1];
    int length = Trig.length(dx, dy);
    int nx = dx * 12 * 4096 / length >> 12;
    int ny = dy * 12 * 4096 / length >> 12;
    this.curves[1][last] = this.curves[0][last] - ny;
    this.curves[1][last + 1] = this.curves[0][last + 1] + nx;
    this.curves[2][last] = ny + this.curves[0][last];
    this.curves[2][last + 1] = this.curves[0][last + 1] - nx;
    int[] path = this.curves[0];
    int pathLength = 0;
    for (int i = 0; i + 3 < path.length; pathLength += Trig.length(path[i] - path[i + 2], path[i + 1] - path[i + 3]), i += 2);
    // One marker per 30 units, plus two; e.g. a length of 95 gives 95/30+2 = 5 markers. The side
    // polylines reuse this count.
    this.segments = new int[3][3 * (pathLength / 30 + 2)];
    for (int track = 0; track < this.segments.length; track++) {
      for (int i = 0; i < this.segments[0].length; i += 3) {
        // i*30/3 puts marker k (i = 3k) at distance 30k; markers past the end land on the last
        // point with the end index.
        int[] point = interpolate(this.curves[track], i * 30 / 3, this.curves[track][0], this.curves[track][1], 0);
        this.segments[track][i] = point[0];
        this.segments[track][i + 1] = point[1];
        this.segments[track][i + 2] = point[2];
      } 
    } 
    this.hitZone = new int[3];
    this.hitZone[0] = this.startX;
    this.hitZone[1] = this.startY;
    this.hitZone[2] = this.radius;
    this.scratch = new int[3];
  }
  
  public final void update(int elapsed) {
    switch (this.state) {
      case 0:
        this.timer = 0;
        break;
      case 1:
        this.timer += elapsed;
        for (int i = 0; i < this.items.size(); i++) {
          Vehicle vehicle = (Vehicle)this.items.elementAt(i);
          vehicle.posX = this.startX << 12;
          vehicle.posY = this.startY << 12;
        } 
        for (int i = 0; i < this.items.size(); i++) {
          Vehicle vehicle = (Vehicle)this.items.elementAt(i);
          // With one link, pieces is 0 and the loop never runs, so 256/pieces is never evaluated.
          int pieces = vehicle.linkCount - 1;
          for (int j = 0; j < pieces; j++) {
            vehicle.retire();
            Vehicle blob = this.game.addBlob(this.startX << 12, this.startY << 12, 40960);
            int angle = 256 / pieces * j;
            int sin = Trig.sin(angle);
            int cos = Trig.cos(angle);
            // Rotates the vector (1300, 1300) by angle in 12-bit fixed point, so the blobs spread
            // out evenly.
            blob.velX = (1300 * cos - 1300 * sin) >> 12;
            blob.velY = (1300 * sin + 1300 * cos) >> 12;
            blob.setState(5);
          } 
        } 
        this.state = 2;
        break;
      case 2:
        this.timer += elapsed;
        for (int i = 0; i < this.items.size(); i++) {
          Vehicle vehicle = (Vehicle)this.items.elementAt(i);
          if (vehicle.getState() == 4) {
            // brake climbs 18 per update and wraps to 0 every sixth update (6*18 = 108); a vehicle
            // already at the path end is then stopped.
            vehicle.brake += 18;
            if (vehicle.brake >= 100) {
              vehicle.brake = 0;
              if (vehicle.throttle == this.curves[0].length) {
                vehicle.throttle = 0;
                vehicle.showIndicator = false;
                vehicle.setState(0);
              } 
            } 
          } 
          if (vehicle.getState() == 4) {
            // Moves 25 units per 100 elapsed from the vehicle's position and stored index; elapsed
            // 40 gives 10 units, elapsed 3 gives 0.
            int[] point = interpolate(this.curves[0], 25 * elapsed / 100, vehicle.posX >> 12, vehicle.posY >> 12, vehicle.throttle);
            if (vehicle.posX > point[0] << 12) {
              vehicle.heading += 7;
            } else {
              vehicle.heading -= 7;
            } 
            vehicle.posX = point[0] << 12;
            vehicle.posY = point[1] << 12;
            vehicle.throttle = point[2];
            vehicle.showIndicator = true;
            if (vehicle.throttle == this.curves[0].length) {
              vehicle.throttle = 0;
              vehicle.showIndicator = false;
              vehicle.setState(0);
            } 
            // Velocity is zeroed so that only the path moves the vehicle.
            vehicle.velX = 0;
            vehicle.velY = 0;
          } 
        } 
        // state stays 2 while any vehicle is in state 4 or 5 and otherwise drops to 0; with no
        // items this loop never runs and state stays 2.
        for (int i = 0; i < this.items.size(); i++) {
          if ((((Vehicle)this.items.elementAt(i)).getState() == 4) || (((Vehicle)this.items.elementAt(i)).getState() == 5)) {
            this.state = 2;
            break;
          } 
          this.state = 0;
        } 
        // Vehicle i is released once (timer-500)/100 >= 5i. Division truncates toward zero, so
        // vehicle 0 goes at 401, vehicle 1 at 1000 and vehicle 2 at 1500.
        for (int i = 0; i < this.items.size(); i++) {
          if (((Vehicle)this.items.elementAt(i)).getState() == 5)
            if ((this.timer - 500) / 100 >= 5 * i)
              ((Vehicle)this.items.elementAt(i)).setState(4);  
        } 
        break;
      default:
        break;
    } 
    // Markers move in every state, at 25, 30 and 20 units per 100 elapsed on tracks 0, 1 and 2.
    for (int track = 0; track < this.segments.length; track++) {
      for (int i = 0; i < this.segments[0].length; i += 3) {
        int speed;
        if (track == 0) {
          speed = 25;
        } else if (track == 1) {
          speed = 30;
        } else {
          speed = 20;
        } 
        int[] point = interpolate(this.curves[track], speed * elapsed / 100, this.segments[track][i], this.segments[track][i + 1], this.segments[track][i + 2]);
        this.segments[track][i] = point[0];
        this.segments[track][i + 1] = point[1];
        this.segments[track][i + 2] = point[2];
        // A marker at the end restarts at (startX, startY) with index 0.
        if (this.segments[track][i + 2] == this.curves[track].length) {
          this.segments[track][i] = this.startX;
          this.segments[track][i + 1] = this.startY;
          this.segments[track][i + 2] = 0;
        } 
      } 
    } 
  }
  
  public final void checkCollision(Vehicle vehicle) {
    if (vehicle.color == Vehicle.highlightColor)
      return; 
    int x = vehicle.posX >> 12;
    int y = vehicle.posY >> 12;
    int r = vehicle.radius >> 12;
    if (vehicle.getState() == 5 || vehicle.getState() == 5)
      return; 
    // Circle overlap in whole units; e.g. an offset of (6, 8) with a vehicle radius of 6 gives 100
    // < 121, which is a hit.
    int dx2 = (x - this.hitZone[0]) * (x - this.hitZone[0]),
      dy2 = (y - this.hitZone[1]) * (y - this.hitZone[1]),
      reach2 = (r + this.hitZone[2]) * (r + this.hitZone[2]);
    if (dx2 + dy2 < reach2) {
      // Multi-link vehicles go to state 1 so that update splits them.
      if (vehicle.linkCount > 1) {
        this.state = 1;
      } else {
        this.state = 2;
      } 
      if (vehicle.getState() != 4)
        vehicle.setState(5); 
      GameCanvas2.gathering = false;
      GameCanvas2.gatherTimer = 0;
      vehicle.velX = 0;
      vehicle.velY = 0;
      vehicle.turnRate = 0;
      vehicle.onTrack = false;
      vehicle.resetPending = false;
    } 
  }
}
