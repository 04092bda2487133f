package unnamed;

/**
 * Fixed-point helpers shared by the game: angles in 1/256 of a turn, sine and cosine scaled by
 * 4096, lengths, the level stream's seek and reset over GameCanvas2.dataBuf, and releasing
 * sprite arrays. Util, MathUtil and FixedMath are this class under the names other files use, and
 * the one-line members at the end are the other names its members are called by.
 */
class Trig {
   private static int[] SIN;

   /** Builds the 256-entry sine table; called once before anything is drawn or loaded. */
   static void init() {
      SIN = new int[256];
      for (int i = 0; i < 256; i++) {
         SIN[i] = (int) Math.round(4096 * Math.sin(2 * Math.PI * i / 256));
      }
   }

   static int sin(int angle) {
      return SIN[angle & 255];
   }

   static int cos(int angle) {
      return SIN[(angle + 64) & 255];
   }

   /** Euclidean length of (x, y), truncated. */
   static int length(int x, int y) {
      return (int) Math.sqrt((double) x * x + (double) y * y);
   }

   /** The sign of v: -1, 0 or 1. */
   static int direction(int v) {
      return v > 0 ? 1 : (v < 0 ? -1 : 0);
   }

   static float sqrt(float v) {
      return (float) Math.sqrt(v);
   }

   /** Points the level stream at a copy of resource id, from its first byte. */
   static void seek(int id) {
      GameCanvas2.dataBuf = ResourceBank.getBytes(id);
      GameCanvas2.dataPos = 0;
   }

   /** Drops the level stream once loading is over. */
   static void reset() {
      GameCanvas2.dataBuf = null;
      GameCanvas2.dataPos = 0;
   }

   static void release(SpriteFrame[] frames) {
      if (frames != null) {
         for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
         }
      }
   }

   static String fillTemplate(String text, String token, String value) {
      StringBuffer out = new StringBuffer();
      int from = 0;
      for (int at = text.indexOf(token); at >= 0; at = text.indexOf(token, from)) {
         out.append(text.substring(from, at)).append(value);
         from = at + token.length();
      }
      return out.append(text.substring(from)).toString();
   }

   // Other names the callers use for the members above and for GameCanvas2's stream readers.
   static byte readByte() { return GameCanvas2.readByte(); }
   static short readShort() { return GameCanvas2.readShort(); }
   static int readInt() { return GameCanvas2.readInt(); }
   static byte readCount() { return GameCanvas2.readByte(); }
   static int nextSample() { return GameCanvas2.readShort(); }
   static void openResource(int id) { seek(id); }
   static void closeResource() { reset(); }
   static int sinScaled(int angle) { return sin(angle); }
   static int cosScaled(int angle) { return cos(angle); }
   static int sinPrecise(int angle) { return sin(angle); }
   static int cosPrecise(int angle) { return cos(angle); }
   static int viewSin(int angle) { return sin(angle); }
   static int viewCos(int angle) { return cos(angle); }
   static int sinTable(int angle) { return sin(angle); }
   static int cosTable(int angle) { return cos(angle); }
   static int distance(int x, int y) { return length(x, y); }
   static int hypot(int x, int y) { return length(x, y); }
   static int cross(int x, int y) { return length(x, y); }
   static float abs(float v) { return Math.abs(v); }
   static void releaseArray(SpriteFrame[] frames) { release(frames); }
   static void releaseFrames(SpriteFrame[] frames) { release(frames); }
}
