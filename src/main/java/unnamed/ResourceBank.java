/*
 * Serves resources packed into bank files named /RP and a number. The bits of an id above the low
 * ten choose the bank and the low ten the entry, e.g. 3074 is bank 3, entry 2. Only one bank is
 * held at a time: ensureBank parses its header into a size table and one byte blob, and each
 * accessor finds an entry's start by summing the sizes before it. decodeFrames builds SpriteFrame
 * arrays from a packed field table and a sheet image, and loadImage can swap patch bytes into
 * image data while the image is built.
 */
package unnamed;

import com.zzcs.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceBank {
   private static int scanOffset;
   /**
    * Byte length of each entry in the current bank, in blob order.
    */
   static int[] sizes;
   private static boolean[] flags;
   private static byte[] blob;
   protected static byte[] resourceData;
   private static ResourceBank instance;
   /**
    * Bank currently parsed, -1 for none; ids in bank 0 never trigger a load.
    */
   private static int loadedBank = -1;
   private static StringBuffer nameBuilder = new StringBuffer(8);

   private ResourceBank() {
   }

   /**
    * Start offset of entry count in blob: the sum of sizes[0..count-1], 0 for count 0.
    */
   private static int sumSizesBefore(int count) {
      int total = 0;

      while(--count >= 0) {
         total += sizes[count];
      }

      return total;
   }

   public static DataInputStream openStream(int id) {
      ensureBank(id);
      int index = id & 1023;
      return newStream(blob, sumSizesBefore(index), sizes[index]);
   }

   private static DataInputStream newStream(byte[] data, int offset, int length) {
      return new DataInputStream(new ByteArrayInputStream(data, offset, length));
   }

   public static Image createImage(int id) {
      return loadImage(id, (byte[])null);
   }

   private static Image loadImage(int id, byte[] patch) {
      ensureBank(id);
      int index = id & 1023;
      int offset = sumSizesBefore(index);
      // patchSection swaps bytes, so the second call restores both blob and patch; a null patch
      // leaves both untouched.
      patchSection(blob, offset, patch);
      Image image = Image.createImage(blob, offset, sizes[index]);
      patchSection(blob, offset, patch);
      return image;
   }

   private static void ensureBank(int id) {
      // the upper bits select the resource pack
      id >>= 10;
      // The old bank is cleared first, so a failed load leaves the arrays null.
      if (id != 0 && id != loadedBank) {
         parseHeader((DataInputStream)null);
         if (id > 0) {
            try {
               StringBuffer builder = nameBuilder;
               builder.setLength(0);
               String path = builder.append('/').append("RP").append(id).toString();
               if (instance == null) {
                  instance = new ResourceBank();
               }

               InputStream resource = VM.getResourceAsStream(instance.getClass(), path);
               DataInputStream in = new DataInputStream(resource);
               parseHeader(in);
               in.close();
            } catch (Exception e) {
            }
         }

         // Recorded even when loading threw, so the same bank is not reloaded.
         loadedBank = id;
      }

   }

   private static void patchSection(byte[] data, int start, byte[] patch) {
      if (patch != null) {
         DataInputStream in = newStream(data, start, data.length - start);

         try {
            // Skips the 8-byte PNG signature; scanOffset counts bytes from start.
            in.skip(8L);
            scanOffset = 8;

            // walk the PNG chunks up to the PLTE or IDAT chunk
            while(true) {
               int chunkLength = in.readInt();
               int chunkType = in.readInt();
               // Each chunk has 8 header bytes, then its data and a 4-byte CRC.
               scanOffset += 8;
               if (1347179589 == chunkType || 1229209940 == chunkType) {
                  break;
               }

               in.skip((long)(chunkLength + 4));
               scanOffset += chunkLength + 4;
            }

            int i = 0;

            // Swaps patch.length bytes starting just after the found chunk's type field; if no
            // such chunk is found, reading throws before any swap.
            for(start += scanOffset; i < patch.length; ++start) {
               byte saved = data[start];
               data[start] = patch[i];
               patch[i] = saved;
               ++i;
            }
         } catch (Exception e) {
         }

      }
   }

   private static boolean parseHeader(DataInputStream in) {
      boolean loaded = false;
      sizes = null;
      resourceData = null;
      blob = null;
      if (in == null) {
         loadedBank = -1;
      } else {
         loadedBank = 0;

         try {
            // each size entry is 2 or 4 bytes wide
            int entryWidth = (in.read() & 1) + 1 << 1;
            // Low bit of the first byte 0 gives 2-byte entries, 1 gives 4; the entry count follows
            // as an unsigned 16-bit char.
            char count = in.readChar();
            byte[] table = new byte[entryWidth * count];
            in.readFully(table);
            sizes = new int[count];
            int tableIndex = 0;

            for(int entry = 0; entry < count; ++entry) {
               for(int shift = entryWidth - 1; shift >= 0; --shift) {
                  // Big-endian: with width 2, bytes 0x01 0x2C make 300.
                  sizes[entry] |= (table[tableIndex++] & 255) << (shift << 3);
               }
            }

            // One byte per entry follows the size table.
            resourceData = new byte[count];
            in.readFully(resourceData);
            // Then an int length and all entry bytes back to back.
            blob = new byte[in.readInt()];
            in.readFully(blob);
            loaded = true;
         } catch (Exception e) {
         }
      }

      return loaded;
   }

   public static byte[] getBytes(int id) {
      ensureBank(id);
      id &= 1023;
      byte[] bytes = new byte[sizes[id]];
      // Returns a copy, so callers may change it without touching blob.
      System.arraycopy(blob, sumSizesBefore(id), bytes, 0, bytes.length);
      return bytes;
   }

   public static SpriteFrame[] loadFrames(int id) {
      return decodeFrames(id, (byte[])null);
   }

   public static SpriteFrame[] decodeFrames(int id, byte[] patch) {
      SpriteFrame[] frames;
      try {
         DataInputStream in = openStream(id);
         // Record layout: char sheet image id, one skipped byte, a short length that counts the
         // two masks below, the two masks, then the field data.
         char imageId = in.readChar();
         in.readByte();
         byte[] data = new byte[in.readShort() - 4];
         char presentBits = in.readChar();
         char countBits = in.readChar();
         in.readFully(data);
         if (flags == null) {
            flags = new boolean[17];
         }

         int count = countBits & 4095;

         int bit;
         for(bit = 0; bit < 16; ++bit) {
            // A clear bit counts as set: bits 0-2 mark each field group present, and bits from 5
            // on give each present field 2 bytes, else 1.
            flags[bit] = (presentBits >> bit & 1) == 0;
         }

         // byte width of each of the ten per-frame fields (0 = absent)
         byte flagIndex = 5;
         int fieldIndex = 0;
         int[] fieldWidths = new int[9 + 1];

         int index;
         for(int group = 0; group < 3; ++group) {
            // Group 0 holds two fields and groups 1 and 2 four each, ten in all; fields of an
            // absent group read as 0.
            for(index = 0; index < (group != 0 ? 4 : 2); ++index) {
               int target = fieldIndex++;
               int width = 0;
               if (flags[group]) {
                  width = flags[flagIndex++] ? 2 : 1;
               }

               fieldWidths[target] = width;
            }
         }

         // All record bytes are read before this call, which may load a different bank.
         Image sheet = loadImage(imageId, patch);
         short[] values = new short[fieldWidths.length];
         frames = new SpriteFrame[count];

         for(index = 0; index < frames.length; ++index) {
            frames[index] = new SpriteFrame(sheet);
            short valueIndex = 0;
            int offset = 0;

            for(int field = 0; field < values.length; ++field) {
               short value = 0;
               int shift = fieldWidths[field] - 1;
               if (shift >= 0) {
                  // Fields are stored column by column: frame index's value sits index*width into
                  // its field, and the second add moves to the next field. With count 3 and width
                  // 2, frame 1 reads bytes 2-3 and offset ends at 6.
                  offset += index << shift;
                  if (shift == 0) {
                     value = data[offset];
                     // One-byte values stay signed for offsetX, offsetY, anchorX and anchorY
                     // (fields 0, 1, 6, 7) and unsigned for the rest.
                     if (field > 1 && field != 6 && field != 7) {
                        value &= 255;
                     }
                  } else {
                     value = (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
                  }

                  offset += count - index << shift;
               }

               values[field] = value;
            }

            SpriteFrame frame = frames[index];
            frame.offsetX = values[valueIndex++];
            frame.offsetY = values[valueIndex++];
            frame.regionX = values[valueIndex++];
            frame.regionY = values[valueIndex++];
            frame.width = values[valueIndex++];
            frame.height = values[valueIndex++];
            frame.anchorX = values[valueIndex++];
            frame.anchorY = values[valueIndex++];
            frame.extraX = values[valueIndex++];
            frame.extraY = values[valueIndex++];
         }
      } catch (Exception e) {
         // Any read or decode error yields null instead of frames.
         frames = null;
      }

      return frames;
   }
}
