package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * ResourceBank under the names GameCanvas2 uses.
 */
final class Resources {
   static SpriteFrame[] loadSprites(int id) { return ResourceBank.loadFrames(id); }
   static SpriteFrame[] loadTintedSprites(int id, byte[] palette) { return ResourceBank.decodeFrames(id, palette); }
   static byte[] loadPalette(int id) { return ResourceBank.getBytes(id); }
   static Image loadImage(int id) { return ResourceBank.createImage(id); }
   static DataInputStream openStream(int id) { return ResourceBank.openStream(id); }
}
