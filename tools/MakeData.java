// Writes the game's data into src/main/resources: resource packs RP1-RP4 and RP6-RP30 (read by
// ResourceBank), /loco.png and /dual.png. All art is placeholder: one solid shape per thing; fonts
// are DejaVu Sans glyphs drawn with java.awt; music is short MIDI made with javax.sound.midi.
// To re-make the data, run from the project root: java tools/MakeData.java
// (JDK 17 single-file launch, no dependencies; needs the DejaVu fonts, e.g. Debian fonts-dejavu-core).
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;
import javax.sound.midi.*;

public class MakeData {
   static final File OUT = new File("src/main/resources");

   // Colours that tell the things apart.
   static final int BLOB = 0xFFD21E, FRUIT = 0xFF6A00, BERRY = 0xC0279B, ENEMY = 0x4B2A7A, HAZARD = 0xE01010,
         GOAL = 0x1FA33A, BUTTON = 0x2850A0, PRESSED = 0xF0A030, PANEL = 0xFFF4D0, DARK = 0x202020, WHITE = 0xFFFFFF;
   // Terrain colour per world (level % 5); the same colours tint the track sprites 2079-2083.
   static final int[] WORLD = {0x8C5A2B, 0x3C7D3C, 0x505A8C, 0xA03C3C, 0x6E4696};

   /** A palette PNG sheet; shapes are packed in shelves, index 0 is transparent. */
   static class Sheet {
      int w, x, y, rowH, np = 1;
      int[] pal = new int[256];
      List<int[]> items = new ArrayList<>();
      List<byte[]> raws = new ArrayList<>();
      Map<String, int[]> seen = new HashMap<>();

      Sheet(int w, int... colours) {
         this.w = w;
         for (int c : colours) ci(c);
      }

      int ci(int rgb) {
         for (int i = 1; i < np; i++) if (pal[i] == rgb) return i;
         pal[np] = rgb;
         return np++;
      }

      int[] place(int iw, int ih) {
         if (x + iw > w) { x = 0; y += rowH; rowH = 0; }
         int[] at = {x, y};
         x += iw;
         rowH = Math.max(rowH, ih);
         return at;
      }

      /** Shapes: r rectangle, o oval, ^ v < > triangles pointing that way, 0-7 arrows clockwise from up. */
      int[] add(int rgb, int iw, int ih, char shape) {
         String key = rgb + "," + iw + "," + ih + shape;
         if (!seen.containsKey(key)) {
            int[] at = place(iw, ih);
            items.add(new int[]{at[0], at[1], iw, ih, shape, ci(rgb), raws.size()});
            raws.add(null);
            seen.put(key, at);
         }
         return seen.get(key);
      }

      int[] raw(byte[] px, int iw, int ih) {
         int[] at = place(iw, ih);
         items.add(new int[]{at[0], at[1], iw, ih, 0, 0, raws.size()});
         raws.add(px);
         return at;
      }

      byte[] png() {
         int h = Math.max(1, y + rowH);
         byte[] px = new byte[w * h];
         for (int[] it : items) {
            byte[] raw = raws.get(it[6]);
            for (int j = 0; j < it[3]; j++)
               for (int i = 0; i < it[2]; i++)
                  if (raw != null ? raw[j * it[2] + i] != 0 : inside((char) it[4], i, j, it[2], it[3]))
                     px[(it[1] + j) * w + it[0] + i] = raw != null ? raw[j * it[2] + i] : (byte) it[5];
         }
         return MakeData.png(w, h, px, Arrays.copyOf(pal, np));
      }
   }

   static boolean inside(char s, int i, int j, int w, int h) {
      double u = (i + 0.5) / w, v = (j + 0.5) / h;
      switch (s) {
         case 'o': return (u - .5) * (u - .5) + (v - .5) * (v - .5) <= .25;
         case '^': return Math.abs(u - .5) <= v / 2;
         case 'v': return Math.abs(u - .5) <= (1 - v) / 2;
         case '<': return Math.abs(v - .5) <= u / 2;
         case '>': return Math.abs(v - .5) <= (1 - u) / 2;
         case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7':
            double dx = Math.sin((s - '0') * Math.PI / 4), dy = -Math.cos((s - '0') * Math.PI / 4);
            double along = (u - .5) * dx + (v - .5) * dy, across = (v - .5) * dx - (u - .5) * dy;
            return along >= -.35 && Math.abs(across) <= (.5 - along) / 2.2;
         default: return true;
      }
   }

   static byte[] png(int w, int h, byte[] px, int[] pal) {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      for (int j = 0; j < h; j++) { raw.write(0); raw.write(px, j * w, w); }
      ByteArrayOutputStream z = new ByteArrayOutputStream();
      try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) { raw.writeTo(d); } catch (IOException e) { throw new UncheckedIOException(e); }
      Bytes b = new Bytes().i(0x89504E47).i(0x0D0A1A0A);
      chunk(b, "IHDR", new Bytes().i(w).i(h).b(8).b(3).b(0).b(0).b(0).get());
      chunk(b, "PLTE", plte(pal));
      chunk(b, "tRNS", new byte[]{0});
      chunk(b, "IDAT", z.toByteArray());
      chunk(b, "IEND", new byte[0]);
      return b.get();
   }

   static byte[] plte(int[] pal) {
      Bytes b = new Bytes();
      for (int c : pal) b.b(c >> 16).b(c >> 8).b(c);
      return b.get();
   }

   static void chunk(Bytes b, String type, byte[] data) {
      CRC32 crc = new CRC32();
      crc.update(type.getBytes());
      crc.update(data);
      b.i(data.length).a(type.getBytes()).a(data).i((int) crc.getValue());
   }

   /** Palette patch for a tinted sheet: the new PLTE data and its CRC (ResourceBank swaps it in). */
   static byte[] patch(int... pal) {
      byte[] d = plte(pal);
      CRC32 crc = new CRC32();
      crc.update("PLTE".getBytes());
      crc.update(d);
      return new Bytes().a(d).i((int) crc.getValue()).get();
   }

   static class Bytes {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      Bytes b(int v) { o.write(v); return this; }
      Bytes s(int v) { return b(v >> 8).b(v); }
      Bytes i(int v) { return s(v >> 16).s(v); }
      Bytes a(byte[] v) { o.write(v, 0, v.length); return this; }
      Bytes u(int v) { return v < 255 ? b(v) : b(255).s(v); }                 // readUnsigned
      Bytes sg(int v) { return v >= -127 && v <= 127 ? b(v) : b(0x80).s(v); } // readSigned
      byte[] get() { return o.toByteArray(); }
   }

   /** Frame: offsetX, offsetY, regionX, regionY, width, height, anchorX, anchorY, extraX, extraY. */
   static short[] fr(Sheet s, int rgb, int w, int h, char shape, int ox, int oy) {
      int[] at = s.add(rgb, w, h, shape);
      return new short[]{(short) ox, (short) oy, (short) at[0], (short) at[1], (short) w, (short) h, 0, 0, 0, 0};
   }

   /** A frame that only carries geometry or a layout position (nothing drawn when w or h is 0). */
   static short[] geo(int ox, int oy, int w, int h) {
      return new short[]{(short) ox, (short) oy, 0, 0, (short) w, (short) h, 0, 0, 0, 0};
   }

   /** Frame table as ResourceBank.decodeFrames reads it: all ten fields present, 2 bytes each. */
   static byte[] table(int sheetId, List<short[]> frames) {
      Bytes b = new Bytes().s(sheetId).b(0).s(4 + 20 * frames.size()).s(0).s(frames.size());
      for (int f = 0; f < 10; f++) for (short[] fr : frames) b.s(fr[f]);
      return b.get();
   }

   static List<short[]> pad(int n, short[]... frames) {
      List<short[]> l = new ArrayList<>(Arrays.asList(frames));
      while (l.size() < n) l.add(frames[frames.length - 1]);
      return l;
   }

   /** Animation set (GameCanvas2.loadAnim): anim i = one 100 ms frame showing header i, whose one
    * part draws sprite parts[i][0] at (parts[i][1], parts[i][2]); loops[i]: -1 forever, n > 0 times. */
   static byte[] anim(int[] loops, int[][] parts) {
      int a = parts.length;
      Bytes b = new Bytes().b(0).s(a);
      for (int i = 0; i < a; i++) b.u(1);
      for (int i = 0; i < a; i++) b.sg(loops[i % loops.length]);
      for (int i = 0; i < a; i++) b.u(0);
      for (int i = 0; i < a; i++) b.u(i);
      for (int i = 0; i < 2 * a; i++) b.sg(0);
      b.s(a);
      for (int i = 0; i < a; i++) b.u(1);
      for (int i = 0; i < (a + 3) / 4; i++) b.u(0);
      for (int k = 0; k < 3; k++) for (int[] p : parts) if (k == 0) b.u(p[0]); else b.sg(p[k]);
      for (int i = 0; i < a; i++) b.u(0);
      return b.s(1).u(100).get();
   }

   /** Font table with its glyphs drawn into sheet s (palette 0 clear, 1 outline, 2 ink). Glyphs
    * 0-3 are dummies for codes 1-4 whose extraX/extraY carry line height, baseline, fallback
    * advance and the 255 "not unpacked" mark; then ' '..'~' and Latin-1. */
   static byte[] font(Sheet s, int sheetId, int size, boolean bold) {
      BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setFont(new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size));
      FontMetrics fm = g.getFontMetrics();
      int lh = fm.getHeight() + 2, base = fm.getAscent() + 1;
      List<short[]> frames = new ArrayList<>();
      int[] metric = {lh, base, fm.charWidth(' ') + 1, 255};
      for (int i = 0; i < 4; i++) frames.add(new short[]{0, 1, 0, 0, 0, (short) (i == 0 ? lh : 0), 0, 0, (short) metric[i], (short) metric[i]});
      int prev = 4;
      for (int c = 32; c < 256; c++) {
         if (c > 126 && c < 160) continue;
         int adv = fm.charWidth(c), w = adv + 2;
         BufferedImage gi = new BufferedImage(w, lh, BufferedImage.TYPE_INT_ARGB);
         Graphics2D gg = gi.createGraphics();
         gg.setFont(g.getFont());
         gg.setColor(Color.BLACK);
         gg.drawString(String.valueOf((char) c), 1, base);
         byte[] px = new byte[w * lh];
         for (int j = 0; j < lh; j++)
            for (int i = 0; i < w; i++)
               if ((gi.getRGB(i, j) >>> 24) > 110) px[j * w + i] = 2;
         for (int j = 0; j < lh; j++)
            for (int i = 0; i < w; i++)
               for (int d = 0; d < 9 && px[j * w + i] == 0; d++) {
                  int ii = i + d % 3 - 1, jj = j + d / 3 - 1;
                  if (ii >= 0 && jj >= 0 && ii < w && jj < lh && px[jj * w + ii] == 2) px[j * w + i] = 1;
               }
         int[] at = s.raw(px, w, lh);
         int delta = c - prev;
         prev = c;
         frames.add(new short[]{(short) (delta >> 8), (short) (delta & 255), (short) at[0], (short) at[1], (short) w, (short) lh, 0, 0, (short) (adv + 1), (short) (adv + 1)});
      }
      return table(sheetId, frames);
   }

   static byte[] fontSheetPng(Sheet s, int outline, int ink) {
      s.pal[1] = outline;
      s.pal[2] = ink;
      s.np = 3;
      return s.png();
   }

   /** String table (GameCanvas2.loadStrings): s16 count, then per string s16 length and UTF-8 bytes.
    * The six language tables differ only in the sound prompt (26). */
   static byte[] strings(String soundPrompt) {
      String[] t = new String[103];
      String[][] known = {
         {"0", "English"}, {"1", "Deutsch"}, {"2", "Fran\u00e7ais"}, {"3", "Italiano"}, {"4", "Espa\u00f1ol"}, {"85", "Portugu\u00eas"},
         {"5", "About"}, {"6", "Help"}, {"7", "More games"}, {"8", "Exit"}, {"9", "Options"},
         {"12", "Roll the blob through 20 levels to each goal flag.\nPlaceholder art and text."},
         {"13", "Controls"}, {"14", "How to play"}, {"15", "Tips"},
         {"18", "Touch: the side buttons tilt the world, the middle strip jumps. Hold it to gather, tap it to split."},
         {"19", "Keys 4 and 6 (or left and right) tilt the world. 2 (or up) jumps: hold it longer to jump higher. "
               + "Tap 5 (or fire) to split the blob, hold the left soft key to gather the parts."},
         {"21", "Roll to the goal flag. Eat fruit to grow, pick up berries, keep away from enemies and spikes."},
         {"22", "Tips:"},
         {"23", "OK"}, {"24", "Back"}, {"25", "Select"}, {"27", "Yes"}, {"28", "No"},
         {"29", "Welcome"}, {"30", "Press any key"}, {"31", "Splash text (placeholder)."}, {"89", "Second splash text (placeholder)."},
         {"83", "Idle screen text (placeholder)."},
         {"32", "Skip"}, {"33", "Main menu"}, {"34", "Resume"}, {"35", "Restart"}, {"36", "Sound: on"}, {"37", "Sound: off"},
         {"38", "Change"}, {"39", "Menu"}, {"40", "Continue"}, {"41", "Play"}, {"42", "Reset progress"},
         {"43", "Reset all progress?"}, {"44", "Open the games site?"}, {"45", "Exit the game?"},
         {"48", "Tilt with 4 and 6 or the side buttons to roll."},
         {"50", "Press 2 or up, or the middle button, to jump. Hold it longer to jump higher."},
         {"51", "Eat fruit to grow bigger."}, {"55", "Tap 5 or fire to split the blob. Hold the left soft key to gather the parts."},
         {"57", "Berries count toward the score."}, {"59", "Enemies catch small blobs. Roll fast to knock them off."},
         {"63", "Spikes knock blobs loose."}, {"64", "Reach the flag to finish the level."},
         {"70", "Hints: on"}, {"71", "Hints: off"}, {"72", "Exit"}, {"73", "Retry"},
         {"74", "Quit to the main menu?"}, {"75", "Restart this level?"}, {"76", "Saving failed. Free some memory and try again."},
         {"77", "Game over"}, {"78", "Score: "}, {"79", "Time: "}, {"81", "Please wait"}, {"82", "Level "}, {"84", "Version "},
         {"90", "Buy the full game"}, {"91", "The demo has %U levels."}, {"93", "Buy full game"}, {"94", "Thanks for playing"},
         {"95", "Demo"}, {"96", "Back"}, {"97", "Play demo"}, {"98", "Play"}, {"100", "OK"}, {"101", "Cheats on"}, {"102", "-"}};
      for (String[] k : known) t[Integer.parseInt(k[0])] = k[1];
      String[] tips = {"Tilt the world to roll.", "Jump over gaps.", "Eat fruit to grow.", "Pick up berries.", "Split to fit through gaps.",
         "Gather before the goal.", "Roll fast past enemies.", "Spikes knock blobs loose.", "Bumpers count as medals.", "Carry items to the goal."};
      for (int i = 1; i <= 40; i++) t[22] += "\n" + i + ". " + tips[(i - 1) % 10];
      t[26] = soundPrompt;
      Bytes b = new Bytes().s(t.length);
      for (int i = 0; i < t.length; i++) {
         byte[] s = (t[i] != null ? t[i] : "Text " + i).getBytes(java.nio.charset.StandardCharsets.UTF_8);
         b.s(s.length).a(s);
      }
      return b.get();
   }

   /** Writes /RP<n>: u8 flags (1 = u32 sizes), u16 count, sizes, type bytes, s32 blob length, blob. */
   static void pack(int n, Map<Integer, byte[]> entries) throws IOException {
      int count = entries.isEmpty() ? 0 : Collections.max(entries.keySet()) + 1;
      Bytes b = new Bytes().b(1).s(count), blob = new Bytes();
      for (int e = 0; e < count; e++) b.i(entries.getOrDefault(e, new byte[0]).length);
      for (int e = 0; e < count; e++) b.b(0);   // type 0: MusicPlayer plays it as audio/midi
      for (int e = 0; e < count; e++) blob.a(entries.getOrDefault(e, new byte[0]));
      byte[] data = blob.get();
      write("RP" + n, b.i(data.length).a(data).get());
   }

   static void write(String name, byte[] data) throws IOException {
      try (FileOutputStream o = new FileOutputStream(new File(OUT, name))) { o.write(data); }
   }

   static byte[] midi(String notes, int tempoTicks) throws Exception {
      Sequence seq = new Sequence(Sequence.PPQ, 96);
      Track tr = seq.createTrack();
      tr.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 0, 0), 0));
      long t = 0;
      for (String n : notes.split(" ")) {
         int key = Integer.parseInt(n);
         if (key > 0) {
            tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 90), t));
            tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), t + tempoTicks - 8));
         }
         t += tempoTicks;
      }
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      MidiSystem.write(seq, 0, o);
      return o.toByteArray();
   }

   public static void main(String[] args) throws Exception {
      OUT.mkdirs();
      Map<Integer, byte[]> p;

      // RP1: logos 1024-1030 (tinted by 1040-1045 per language), soft-key/menu bar 1031, strings 1046-1051.
      p = new HashMap<>();
      Sheet logo = new Sheet(200, BLOB);
      short[] logoFrame = fr(logo, BLOB, 200, 24, 'r', 0, -14);
      for (int e = 0; e <= 6; e++) p.put(e, table(1032, pad(1, logoFrame)));
      p.put(8, logo.png());
      int[] tints = {0xFFD21E, 0x3C8CE6, 0x2EB82E, 0xE6463C, 0xF08C1E, 0x9650C8};
      for (int e = 0; e < 6; e++) p.put(16 + e, patch(0, tints[e]));
      Sheet bar = new Sheet(64);
      p.put(7, table(1033, pad(5, fr(bar, BUTTON, 8, 32, 'r', 0, 0), fr(bar, BUTTON, 16, 32, 'r', 0, 0), fr(bar, BUTTON, 8, 32, 'r', 0, 0),
            fr(bar, PRESSED, 24, 12, '^', -12, -12), fr(bar, PRESSED, 24, 12, 'v', -12, 0))));
      p.put(9, bar.png());
      String[] prompt = {"Enable sound?", "Activer le son ?", "Attivare l'audio?", "Ton einschalten?", "\u00bfActivar el sonido?", "Ativar o som?"};
      for (int e = 0; e < 6; e++) p.put(22 + e, strings(prompt[e]));   // en, fr, it, de, es, pt
      pack(1, p);

      // RP2: in-play sprites and animations. 2054, 2061 and 2062 share one list of things by index.
      p = new HashMap<>();
      Sheet s2 = new Sheet(256);
      short[] dot = fr(s2, 0xD0D0D0, 4, 4, 'o', -2, -2);
      short[] spark = fr(s2, PRESSED, 6, 6, 'o', -3, -3);
      List<short[]> common = Arrays.asList(fr(s2, WHITE, 6, 6, 'o', -3, -3), fr(s2, DARK, 3, 3, 'r', -1, -1),
            fr(s2, FRUIT, 14, 14, 'o', -7, -7), fr(s2, BLOB, 8, 8, 'o', -4, -4), dot,
            fr(s2, GOAL, 24, 40, 'r', -12, -40), fr(s2, WHITE, 40, 40, 'o', -20, -20), fr(s2, 0x8B0000, 6, 3, 'r', -3, -1),
            fr(s2, BLOB, 20, 20, 'o', -10, -10), dot, fr(s2, BERRY, 10, 10, 'o', -5, -5), fr(s2, 0x2E7D32, 6, 20, 'r', -3, -20),
            fr(s2, HAZARD, 20, 20, '^', -10, -20), fr(s2, 0x00B8D4, 12, 12, 'r', -6, -6), dot, fr(s2, HAZARD, 20, 20, 'v', -10, -10),
            fr(s2, BLOB, 24, 24, 'o', 8, 8), spark, fr(s2, 0xFFFFA0, 6, 6, 'o', -3, -3), fr(s2, 0xFF80C0, 6, 6, 'o', -3, -3),
            fr(s2, 0x80FF80, 6, 6, 'o', -3, -3), fr(s2, 0x80C0FF, 6, 6, 'o', -3, -3), spark, spark);
      for (int e : new int[]{6, 14}) p.put(e, table(2066, common));
      List<short[]> items = new ArrayList<>(common);                                       // 2061: [0], [1] small and big mouth
      items.set(0, common.get(7));
      items.set(1, fr(s2, 0x8B0000, 10, 5, 'o', -5, -2));
      p.put(13, table(2066, items));
      List<short[]> burst = new ArrayList<>();                                             // 2058 firework, 100 ms a frame
      for (int i = 0; i < 10; i++) burst.add(fr(s2, new int[]{PRESSED, 0xFFFFA0, 0xFF80C0}[i % 3], 8 + 6 * i, 8 + 6 * i, 'o', -4 - 3 * i, -4 - 3 * i));
      p.put(10, table(2066, burst));
      p.put(0, anim(new int[]{-1, 1}, new int[][]{{2, 0, 0}, {3, 0, 0}}));                 // 2048 fruit idle, eaten
      p.put(1, anim(new int[]{1}, new int[][]{{1, 0, 0}}));                                // 2049 berry picked
      p.put(2, anim(new int[]{-1}, new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}));          // 2050 split
      p.put(3, anim(new int[]{-1}, new int[][]{{0, 0, 0}}));                               // 2051 goal flag
      int[][] arrows = new int[10][];                                                      // anim k draws 2063 frame k
      for (int k = 0; k < 10; k++) arrows[k] = new int[]{k, 0, 0};
      p.put(4, anim(new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, 1}, arrows));            // 2052 lost-blob arrows
      int[][] chaser = new int[6][];
      Arrays.fill(chaser, new int[]{0, 0, 0});
      p.put(5, anim(new int[]{-1, -1, -1, -1, -1, 1}, chaser));                             // 2053 enemy
      p.put(7, table(2066, pad(24, fr(s2, BERRY, 10, 10, 'o', -5, -10), fr(s2, 0xF0A0E0, 6, 6, 'o', -3, -13))));  // 2055 berry
      p.put(8, p.get(7));                                                                  // 2056 marker sprites
      p.put(9, table(2066, pad(24, fr(s2, BLOB, 24, 24, 'o', 8, 8))));                     // 2057 HUD counter icon
      p.put(11, table(2066, pad(24, fr(s2, BLOB, 60, 60, 'o', 0, 290))));                  // 2059 split effect
      p.put(12, table(2066, pad(24, fr(s2, GOAL, 24, 40, 'r', -12, -40))));                // 2060 goal flag
      List<short[]> arrowFrames = new ArrayList<>();                                       // 2063: 0-7 arrows by direction
      for (int k = 0; k < 8; k++) arrowFrames.add(fr(s2, HAZARD, 20, 20, (char) ('0' + k), -10, -10));
      arrowFrames.add(geo(0, 0, 0, 0));                                                     // 8 edge (nothing), 9 removal burst
      arrowFrames.add(fr(s2, HAZARD, 20, 20, 'o', -10, -10));
      p.put(15, table(2066, pad(24, arrowFrames.toArray(new short[0][]))));                 // 2063 lost-blob arrows
      p.put(16, table(2066, pad(24, fr(s2, ENEMY, 28, 22, 'o', -14, -11))));               // 2064 enemy
      p.put(18, s2.png());                                                                 // 2066 sheet
      Sheet track = new Sheet(16, 0x808080);
      p.put(17, table(2067, pad(24, fr(track, 0x808080, 8, 8, 'r', -4, -4))));             // 2065 tinted track
      p.put(19, track.png());                                                              // 2067 track sheet
      Sheet item = new Sheet(12);
      item.add(0x00B8D4, 12, 12, 'r');
      p.put(22, item.png());                                                               // 2070 carried item image
      for (int e = 0; e < 5; e++) p.put(31 + e, patch(0, WORLD[e]));                       // 2079-2083
      pack(2, p);

      // RP3: cutscene animations 3072 (21) and 3073 (18), sky sprites 3074, hill sprites 3075.
      p = new HashMap<>();
      Sheet s3 = new Sheet(128);
      p.put(2, table(3076, pad(24, fr(s3, WHITE, 60, 24, 'o', -30, -12), fr(s3, BLOB, 40, 40, 'o', -20, -20))));
      p.put(3, table(3076, pad(24, fr(s3, BLOB, 30, 30, 'o', -15, -30), fr(s3, FRUIT, 14, 14, 'o', -7, -14), fr(s3, ENEMY, 28, 22, 'o', -14, -22))));
      p.put(4, s3.png());
      int[][] a3 = new int[21][], b3 = new int[18][];
      for (int i = 0; i < 21; i++) a3[i] = new int[]{i % 2, 40 + i * 47 % 280, -250 + i * 31 % 200};
      for (int i = 0; i < 18; i++) b3[i] = new int[]{i % 3, 30 + i * 53 % 300, 150 + i * 7 % 60};
      p.put(0, anim(new int[]{-1}, a3));
      p.put(1, anim(new int[]{-1}, b3));
      pack(3, p);

      // RP4: result fonts 4096/4097, digits 4099, icons 4105, header 4106, title 4107, result titles, level-select image 4121.
      p = new HashMap<>();
      Sheet fl = new Sheet(256), fs = new Sheet(256), fd = new Sheet(256);
      p.put(0, font(fl, 4100, 22, true));
      p.put(1, font(fs, 4101, 13, true));
      p.put(3, font(fd, 4102, 16, true));
      p.put(4, fontSheetPng(fl, WHITE, DARK));
      p.put(5, fontSheetPng(fs, WHITE, DARK));
      p.put(6, fontSheetPng(fd, DARK, WHITE));
      Sheet s4 = new Sheet(360);
      int[] worldBg = {0xF2E9F4, 0xE7F4FF, 0xDBF0EF, 0x63A6FF, 0x7B3042};
      short[] badge = fr(s4, HAZARD, 40, 16, 'r', 0, -8);
      List<short[]> icons = new ArrayList<>(Arrays.asList(badge, fr(s4, PRESSED, 24, 12, '^', -12, -12), fr(s4, PRESSED, 24, 12, 'v', -12, 0),
            fr(s4, 0x808080, 4, 20, 'r', -2, -10), fr(s4, BLOB, 16, 16, 'o', -8, -8), fr(s4, FRUIT, 16, 16, 'o', -8, -8),
            fr(s4, 0xC8A000, 16, 16, 'o', -8, -8), fr(s4, 0x808080, 16, 16, 'o', -8, -8)));
      for (int w = 0; w < 5; w++) icons.add(fr(s4, worldBg[w], 300, 100, 'r', 30, 150));
      icons.addAll(Arrays.asList(fr(s4, BLOB, 14, 14, 'o', 0, 0), fr(s4, PRESSED, 32, 40, '<', 10, 327), fr(s4, BUTTON, 32, 40, '<', 10, 327),
            fr(s4, PRESSED, 32, 40, '>', 318, 327), fr(s4, BUTTON, 32, 40, '>', 318, 327), badge, badge, badge, badge, badge));
      p.put(9, table(4108, icons));
      p.put(10, table(4108, pad(1, fr(s4, 0x2E6B2E, 360, 640, 'r', 0, 0))));
      p.put(11, table(4108, pad(1, fr(s4, FRUIT, 320, 60, 'r', -160, 20))));
      p.put(12, s4.png());
      String[] titles = {"Results", "R\u00e9sultats", "Ergebnisse", "Risultati", "Resultados", "Resultados"};
      int[] titleEntry = {15, 17, 18, 19, 20, 21};   // en 4111, fr 4113, de 4114, it 4115, es 4116, pt 4117
      for (int k = 0; k < 6; k++) p.put(titleEntry[k], titleImage(titles[k]));
      Sheet bg = new Sheet(360);
      bg.add(0xBFE3FF, 360, 640, 'r');
      p.put(25, bg.png());
      pack(4, p);

      // RP6: the tinted font 6144 (sheet 6145) and its palettes 6146 (menus, game over), 6147 (soft keys),
      // 6148 (selected menu row), 6149 (dialog text).
      p = new HashMap<>();
      Sheet f6 = new Sheet(256);
      p.put(0, font(f6, 6145, 16, true));
      p.put(1, fontSheetPng(f6, DARK, WHITE));
      p.put(2, patch(0, DARK, 0xFFF0A0));
      p.put(3, patch(0, DARK, WHITE));
      p.put(4, patch(0, DARK, 0xFFE040));
      p.put(5, patch(0, WHITE, DARK));
      pack(6, p);

      // RP7: menu characters 7168 (11 anims) drawn with 7170 (frames 30-42 are layout points),
      // dialog and hint boxes 7169 (6 anims) drawn with 7171 (frames 4, 5, 8, 9 give box geometry, measured
      // from the bottom right: dialogs at y 240-560, hints at the top, y 50-190).
      p = new HashMap<>();
      Sheet s7 = new Sheet(360);
      List<short[]> chars = new ArrayList<>();
      for (int i = 0; i < 11; i++) chars.add(fr(s7, i % 3 == 2 ? FRUIT : BLOB, 24 + i * 3, 20 + i * 2, 'o', -(12 + i * 3 / 2), -(20 + i * 2)));
      while (chars.size() < 30) chars.add(geo(0, 0, 0, 0));
      int[] layout = {27, 148, 201, 119, 20, 226, 87, 272, 127, 276, 163, 277, 214, 276, 24, 259, 81, 279, 129, 279, 163, 276, 216, 273, 116, 153};
      // The header (4106) and the level-select image (4121) fill the screen, so the points are moved down.
      for (int i = 0; i < 26; i += 2) chars.add(geo(layout[i] * 3 / 2, layout[i + 1] + (i < 14 ? 330 : 250), 0, 0));
      p.put(2, table(7172, chars));
      p.put(3, table(7172, Arrays.asList(fr(s7, PANEL, 320, 340, 'r', -160, -410), fr(s7, PANEL, 320, 160, 'r', -340, -600),
            geo(0, 0, 0, 0), geo(0, 0, 0, 0), geo(0, -400, 300, 0), geo(0, -80, 0, 0), geo(0, 0, 0, 0), geo(0, 0, 0, 0),
            geo(-330, -590, 300, 0), geo(0, -450, 0, 0))));
      p.put(4, s7.png());
      int[][] c7 = new int[11][];
      for (int i = 0; i < 11; i++) c7[i] = new int[]{i, 0, 0};
      p.put(0, anim(new int[]{-1}, c7));
      p.put(1, anim(new int[]{1, -1, 1, 1, -1, 1}, new int[][]{{1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}}));
      pack(7, p);

      // RP8: cutscene backdrop 8198.
      p = new HashMap<>();
      Sheet s8 = new Sheet(360);
      s8.add(0x9CD67A, 360, 320, 'r');
      p.put(6, s8.png());
      pack(8, p);

      // RP9: music, type 0 = audio/midi: 9216 goal (once), 9217 and 9218 levels, 9219 menu.
      p = new HashMap<>();
      p.put(0, midi("60 64 67 72 0 72", 48));
      p.put(1, midi("57 60 64 60 57 60 64 67 65 64 62 60", 96));
      p.put(2, midi("60 62 64 65 67 65 64 62 60 64 67 64", 96));
      p.put(3, midi("67 64 60 64 65 62 59 62 64 60 55 60", 144));
      pack(9, p);

      // RP10-RP29: the 20 levels, entry 0 each (GameCanvas2.levelCodes).
      int[] codes = {0x4800, 0x3800, 0x6800, 0x5800, 0x2800, 0x4C00, 0x3C00, 0x6C00, 0x5C00, 0x2C00,
            0x5000, 0x4000, 0x7000, 0x6000, 0x3000, 0x5400, 0x4400, 0x7400, 0x6400, 0x3400};
      for (int lv = 0; lv < 20; lv++) pack(codes[lv] >> 10, Map.of(0, level(lv)));

      // RP30: touch controls 30721: [0] line above the bar, [1] bar, [2] side button, [3] middle buttons.
      p = new HashMap<>();
      Sheet s30 = new Sheet(360);
      p.put(1, table(30720, pad(4, fr(s30, 0x606060, 360, 2, 'r', 0, 0), fr(s30, 0x303030, 360, 56, 'r', 0, 0),
            fr(s30, BUTTON, 80, 56, 'r', 0, 0), fr(s30, 0x3C6EC8, 40, 56, 'r', 0, 0))));
      p.put(0, s30.png());
      pack(30, p);

      Sheet loco = new Sheet(160);
      loco.add(BLOB, 160, 80, 'o');
      write("loco.png", loco.png());
      Sheet dual = new Sheet(240);
      dual.add(0x808080, 240, 135, 'r');
      write("dual.png", dual.png());
   }

   /** A title picture: the word in DejaVu on an orange band. */
   static byte[] titleImage(String word) {
      BufferedImage img = new BufferedImage(200, 36, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      g.setFont(new Font("DejaVu Sans", Font.BOLD, 22));
      g.setColor(Color.BLACK);
      g.drawString(word, (200 - g.getFontMetrics().stringWidth(word)) / 2, 27);
      byte[] px = new byte[200 * 36];
      for (int i = 0; i < px.length; i++) px[i] = (byte) ((img.getRGB(i % 200, i / 200) >>> 24) > 110 ? 2 : 1);
      return png(200, 36, px, new int[]{0, FRUIT, WHITE});
   }

   // ---- Levels (Level.loadStep phases 6-22; Unit records as decided by H3 in decisions.md) ----

   static final int CELL = 240, COLS = 5, ROWS = 2;

   /**
    * What levels 1-3 hold beside the shared layout, so that every kind Level reads stands in play:
    * [0] units of kind 1 and 2 (as in level()), [1] pipes {x, y, w, h, then per curve piece: length,
    * x0, y0 .. x3, y3}, [2] air columns {x, bottom, top}, [3] spring pads {x, y}, [4] walls {x, y, w,
    * h, colour}, [5] wheels {x, y, radius, colour, speed}, [6] domes {x, y, colour}, [7] blocks {x, y,
    * type}, [8] light beams {kind, colour, x, y[, direction, length when kind 12]}, [9] halos {x, y,
    * radius, colour, bright}, [10] to [12] zones of kind 2 (no sticking), 3 (split) and 4 (brake).
    */
   static int[][][] extras(int lv, int[][] objects) {
      int[][][] e = new int[13][0][];
      if (lv == 1) {
         objects[3] = new int[]{160, 384, 560, 384};   // a second berry early, so the pipe splits
         objects[1] = new int[]{220, 370, 380, 320, 540, 370, 760, 370, 900, 300};
         e[4] = new int[][]{{200, 384, 40, 16, 0x707070}};
         e[1] = new int[][]{{280, 240, 240, 160, 0, 280, 386, 330, 250, 460, 250, 520, 386}};
         e[11] = new int[][]{{580, 376, 20, 20}};
         e[12] = new int[][]{{480, 300, 80, 100}};
         e[10] = new int[][]{{20, 300, 100, 100}};
      } else if (lv == 2) {
         objects[2] = new int[0];
         e[5] = new int[][]{{200, 380, 40, 0xF0E0B0, 20}};
         e[3] = new int[][]{{540, 400}};
         e[2] = new int[][]{{670, 370, 150}};
      } else if (lv == 3) {
         objects[2] = new int[0];
         e[0] = new int[][]{{2, 0xB05050, 40, 300, 40, 280, 140, 280, 140, 300},
               {1, 0x70A0F0, 470, 344, 470, 336, 590, 336, 590, 344}};
         e[7] = new int[][]{{250, 388, 1}};
         e[6] = new int[][]{{800, 400, 0xE8C070}};
         e[8] = new int[][]{{0, 0xFFF0A0, 380, 240}, {12, 0xFFF0A0, 780, 250, 70, 90}};
         e[9] = new int[][]{{330, 250, 16, 0x80C0FF, 1}};
      }
      return e;
   }

   static byte[] level(int lv) {
      int ground = WORLD[lv % 5];
      // units: kind, colour, outline from the bottom left, clockwise on screen (solid on the right of each segment)
      List<int[]> units = new ArrayList<>(List.of(
         new int[]{0, ground, 0, 480, 0, 400, 1200, 400, 1200, 480},   // floor
         new int[]{0, ground, 0, 400, 0, 0, 20, 0, 20, 400},           // left wall
         new int[]{0, ground, 1180, 400, 1180, 0, 1200, 0, 1200, 400}, // right wall
         new int[]{0, ground, 300, 400, 460, 330, 460, 400},           // ramp
         new int[]{0, ground, 600, 400, 650, 370, 690, 370, 740, 400}));// mound
      // objects by kind (0 spikes = hazard, 1 fruit, 2 bumper, 4 enemy, 3 berry, 5 carried item)
      int[][] objects = new int[6][];
      objects[0] = new int[]{1000, 392};
      objects[1] = new int[]{160, 386, 220, 370, 380, 320, 540, 370, 760, 370, 900, 300};
      objects[2] = new int[]{270, 390};
      objects[4] = new int[]{850, 380};
      objects[3] = new int[]{560, 384};
      objects[5] = new int[]{120, 390};
      int[][][] e = extras(lv, objects);
      units.addAll(List.of(e[0]));
      int[][] hints = lv == 0 ? new int[][]{{30, 240, 150, 160, 1}, {250, 240, 100, 160, 2}, {500, 240, 100, 160, 5},
            {500, 240, 100, 160, 6}, {500, 240, 100, 160, 7}, {1010, 240, 60, 160, 8}} : new int[0][];
      // per-cell counts: [0] kind-0 units, [1] kind-2, [2] kind-1, [3] pipes, [4] air columns, [5] spring
      // pads, [6..11] objects kinds 0,1,2,4,3,5, [12] zones, [13] blocks, [14] domes, [15] wheels,
      // [16] walls, [17] beams, [18] halos
      int[][] cell = new int[COLS * ROWS][19];
      for (int[] u : units) {
         int minX = 9999, maxX = -9999, minY = 9999, maxY = -9999;
         for (int k = 2; k < u.length; k += 2) {
            minX = Math.min(minX, u[k]); maxX = Math.max(maxX, u[k]);
            minY = Math.min(minY, u[k + 1]); maxY = Math.max(maxY, u[k + 1]);
         }
         rect(cell, minX, minY, maxX - minX, maxY - minY, new int[]{0, 2, 1}[u[0]]);
      }
      int[] order = {0, 1, 2, 4, 3, 5};
      for (int k = 0; k < 6; k++)
         for (int i = 0; i < objects[order[k]].length; i += 2) at(cell, objects[order[k]][i], objects[order[k]][i + 1], 6 + k);
      for (int[] m : e[1]) rect(cell, m[0], m[1], m[2], m[3], 3);
      for (int[] c : e[2]) for (int r = c[1] / CELL; r >= c[2] / CELL; r--) cell[r * COLS + c[0] / CELL][4]++;
      for (int[] p : e[3]) at(cell, p[0], p[1], 5);
      for (int[] h : hints) at(cell, h[0] + h[2] / 2, h[1] + h[3] / 2, 12);
      for (int[] z : e[10]) rect(cell, z[0], z[1], z[2], z[3], 12);
      for (int k = 11; k <= 12; k++) for (int[] z : e[k]) at(cell, z[0] + z[2] / 2, z[1] + z[3] / 2, 12);
      for (int[] b : e[7]) at(cell, b[0], b[1], 13);
      for (int[] d : e[6]) at(cell, d[0], d[1], 14);
      for (int[] w : e[5]) at(cell, w[0], w[1], 15);
      for (int[] w : e[4]) at(cell, w[0] + w[2] / 2, w[1] + w[3] / 2, 16);
      for (int[] s : e[8]) {
         // the beam's reach as Sensor2.buildClippedShape works it out (sine table as Trig's)
         int dir = s[0] == 12 ? s[4] : 64, len = s[0] == 12 ? s[5] : 75, minX = s[2], maxX = s[2], minY = s[3], maxY = s[3];
         for (int step = -14; step <= 14; step += 2) {
            minX = Math.min(minX, s[2] + (len * cos(dir + step) >> 12)); maxX = Math.max(maxX, s[2] + (len * cos(dir + step) >> 12));
            minY = Math.min(minY, s[3] + (len * sin(dir + step) >> 12)); maxY = Math.max(maxY, s[3] + (len * sin(dir + step) >> 12));
         }
         rect(cell, minX, minY, maxX - minX + 1, maxY - minY + 1, 17);
      }
      for (int[] h : e[9]) rect(cell, h[0] - h[2], h[1] - h[2], h[2] * 2, h[2] * 2, 18);

      Bytes b = new Bytes().s(objects[1].length / 2).b(COLS).b(ROWS).s(0).s(0);
      for (int[] c : cell) {
         int objs = c[6] + c[7] + c[8] + c[9] + c[10] + c[11];
         b.b((c[0] > 0 ? 1 : 0) | (c[1] + c[2] > 0 ? 2 : 0) | (c[3] > 0 ? 4 : 0) | (c[4] + c[5] > 0 ? 8 : 0) | (objs > 0 ? 16 : 0)
               | (c[12] > 0 ? 32 : 0) | (c[13] + c[14] + c[15] + c[16] > 0 ? 64 : 0) | (c[17] + c[18] > 0 ? 128 : 0));
         if (c[0] > 0) b.b(c[0]);
         if (c[1] + c[2] > 0) b.b(c[1]).b(c[2]);
         if (c[3] > 0) b.b(c[3]);
         if (c[4] + c[5] > 0) b.b(c[4]).b(c[5]);
         if (objs > 0) for (int k = 6; k <= 11; k++) b.b(c[k]);
         if (c[12] > 0) b.b(c[12]);
         if (c[13] + c[14] + c[15] + c[16] > 0) b.b(c[13]).b(c[14]).b(c[15]).b(c[16]);
         if (c[17] + c[18] > 0) b.b(c[17]).b(c[18]);
      }
      b.s(units.size());
      for (int[] u : units) {
         int n = (u.length - 2) / 2;
         b.b(u[0]).i(u[1]).s(n);
         for (int k = 2; k < u.length; k += 2) b.s(u[k]).s(u[k + 1]).b(1);
         // triangle strip: a quad as 0,3,1,2, a triangle as 2,0,1 (each starts with its two bottom points)
         int[] strip = n == 4 ? new int[]{0, 3, 1, 2} : new int[]{2, 0, 1};
         b.s(strip.length);
         for (int k : strip) b.s(u[2 + 2 * k]).s(u[3 + 2 * k]);
      }
      for (int k = 0; k < 6; k++) {
         int[] o = objects[order[k]];
         b.s(o.length / 2);
         for (int i = 0; i < o.length; i += 2) {
            b.b(o[i] >> 8).b(o[i]).s(o[i + 1]);   // absolute record: high bit of the first byte clear
            if (order[k] == 3) b.b(0);            // berry lean
         }
      }
      b.s(80).s(340);                  // start
      b.s(1080).s(300).s(80).s(100);   // goal box; the flag stands at its bottom centre
      b.b(e[1].length);
      for (int[] m : e[1]) {
         b.s(m[0]).s(m[1]).s(m[2]).s(m[3]).b((m.length - 4) / 9);
         for (int k = 4; k < m.length; k++) b.s(m[k]);
      }
      b.b(e[2].length);
      for (int[] c : e[2]) b.s(c[0]).s(c[1]).s(c[2]);
      b.b(e[3].length);
      for (int[] p : e[3]) b.s(p[0]).s(p[1]).s(p[1]);
      b.b(e[4].length);
      for (int[] w : e[4]) b.s(w[0]).s(w[1]).s(w[2]).s(w[3]).i(w[4]);
      b.b(e[5].length);
      for (int[] w : e[5]) b.s(w[0]).s(w[1]).b(w[2]).i(w[3]).b(0).b(w[4]);
      b.b(e[6].length);
      for (int[] d : e[6]) b.s(d[0]).s(d[1]).i(d[2]);
      b.b(e[7].length);
      for (int[] k : e[7]) b.s(k[0]).s(k[1]).b(k[2]);
      b.b(e[8].length);
      for (int[] s : e[8]) {
         b.b(s[0]).i(s[1]).s(s[2]).s(s[3]);
         if (s[0] == 12) b.s(s[4]).s(s[5]);
      }
      b.s(e[9].length);
      for (int[] h : e[9]) b.s(h[0]).s(h[1]).s(h[2]).i(h[3]).b(h[4]);
      b.b(hints.length);
      for (int[] h : hints) b.s(h[0]).s(h[1]).s(h[2]).s(h[3]).b(h[4]);
      for (int k = 10; k <= 12; k++) {
         b.b(e[k].length);
         for (int[] z : e[k]) b.s(z[0]).s(z[1]).s(z[2]).s(z[3]);
      }
      return b.get();
   }

   /** Counts an entry in every cell the box touches, as Level.cellsInRect: right and bottom edges on a cell border are exclusive. */
   static void rect(int[][] cell, int x, int y, int w, int h, int k) {
      int c1 = (x + w) / CELL - ((x + w) % CELL == 0 ? 1 : 0), r1 = (y + h) / CELL - ((y + h) % CELL == 0 ? 1 : 0);
      for (int r = y / CELL; r <= r1; r++) for (int c = x / CELL; c <= c1; c++) cell[r * COLS + c][k]++;
   }

   /** Counts an entry in the cell that holds the point, as Level.cellAt. */
   static void at(int[][] cell, int x, int y, int k) {
      cell[y / CELL * COLS + x / CELL][k]++;
   }

   static int sin(int a) { return (int) Math.round(4096 * Math.sin(2 * Math.PI * (a & 255) / 256)); }

   static int cos(int a) { return sin(a + 64); }
}
