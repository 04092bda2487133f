package unnamed;

/**
 * Fixed-point helpers shared by the game: angles in 1/256 of a turn, sine and cosine scaled by
 * 4096, lengths and signs.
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
}
