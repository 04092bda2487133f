package unnamed;

/**
 * One terrain polygon of the level. It reads its own record from the level stream: prepare reads
 * it and finish builds the collider and the cell box from it. Record, in stream order (world
 * units, big-endian): byte kind, int colour 0xRRGGBB, short n, then n outline points (short x,
 * short y, byte type), then short m and m strip points (short x, short y). The type of a point is
 * the collider type of the segment from it to the next point; the last point joins point 0. The
 * outline runs clockwise on screen, so every segment has the solid on its right.
 */
public final class Unit {
   /**
    * 0 plain terrain, 1 passable while claimed, 2 broken (claimed for good) after 3 hits.
    */
   public int kind;
   public int color;
   /**
    * x, y, width and height over outline and strip, for registering in cells. Level drops it
    * after that.
    */
   public int[] cellBox;
   /**
    * Collider in Vehicle's format: id (the unit index), minX, maxX, minY, maxY, then 9 shorts per
    * segment: start x, y, end x, y, minX, maxX, minY, maxY, type.
    */
   public short[] box;
   public int stamp;
   public boolean claimed;
   public int hits;
   public SpriteFrame[] sprites;
   public SpriteFrame[] animFrames;
   /**
    * The triangle strip as x, y pairs: each point after the first two fills a triangle with the
    * two before it.
    */
   public short[] layout;
   private int index;
   // Outline points as x, y, type triples; only needed until finish.
   private short[] outline;
   private int left;
   private int top;
   private int right;
   private int bottom;
   // The frame last drawn; a unit listed in several visible cells is drawn once per frame.
   private int drawnFrame = -1;

   public Unit(GameCanvas2 engine, int index) {
      this.index = index;
   }

   public final void prepare() {
      this.kind = GameCanvas2.readByte();
      this.color = GameCanvas2.readInt() & 0xFFFFFF;
      int count = GameCanvas2.readShort();
      this.outline = new short[count * 3];
      for (int i = 0; i < this.outline.length; i += 3) {
         this.outline[i] = GameCanvas2.readShort();
         this.outline[i + 1] = GameCanvas2.readShort();
         this.outline[i + 2] = GameCanvas2.readByte();
      }

      count = GameCanvas2.readShort();
      this.layout = new short[count << 1];
      for (int i = 0; i < this.layout.length; ++i) {
         this.layout[i] = GameCanvas2.readShort();
      }
   }

   public final void finish() {
      short[] points = this.outline;
      int count = points.length / 3;
      this.box = new short[5 + count * 9];
      this.box[0] = (short) this.index;
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (int i = 0, j = 5; i < count; ++i, j += 9) {
         int next = (i + 1) % count * 3;
         short startX = points[i * 3];
         short startY = points[i * 3 + 1];
         short endX = points[next];
         short endY = points[next + 1];
         this.box[j] = startX;
         this.box[j + 1] = startY;
         this.box[j + 2] = endX;
         this.box[j + 3] = endY;
         this.box[j + 4] = (short) Math.min(startX, endX);
         this.box[j + 5] = (short) Math.max(startX, endX);
         this.box[j + 6] = (short) Math.min(startY, endY);
         this.box[j + 7] = (short) Math.max(startY, endY);
         this.box[j + 8] = points[i * 3 + 2];
         minX = Math.min(minX, startX);
         maxX = Math.max(maxX, startX);
         minY = Math.min(minY, startY);
         maxY = Math.max(maxY, startY);
      }

      this.box[1] = (short) minX;
      this.box[2] = (short) maxX;
      this.box[3] = (short) minY;
      this.box[4] = (short) maxY;
      // The drawn strip may reach past the outline, so the cell box and the view box cover both.
      for (int i = 0; i < this.layout.length; i += 2) {
         minX = Math.min(minX, this.layout[i]);
         maxX = Math.max(maxX, this.layout[i]);
         minY = Math.min(minY, this.layout[i + 1]);
         maxY = Math.max(maxY, this.layout[i + 1]);
      }

      this.left = minX;
      this.top = minY;
      this.right = maxX;
      this.bottom = maxY;
      this.cellBox = new int[]{minX, minY, maxX - minX, maxY - minY};
      this.outline = null;
   }

   /**
    * The projector already holds the graphics, the camera offset and the angle.
    */
   public final void render(Projector projector, int frame, int camX, int camY, int angle) {
      if (this.drawnFrame == frame) {
         return;
      }

      this.drawnFrame = frame;
      // A kind 2 unit claimed by its third hit is broken and no longer shown.
      if (this.kind == 2 && this.claimed) {
         return;
      }

      int count = this.layout.length >> 1;
      if (count >= 3 && projector.isVisible(this.left, this.top, this.right, this.bottom)) {
         projector.setColor(this.color);
         projector.drawPolyline(this.layout, 0, count - 2);
      }
   }
}
