/*
 * Plays a timed intro in stages, four when variant is 0 and two otherwise. start loads the sprite
 * sheets and background, starts one engine animation per slot, and sets each stage's slot range,
 * position offset and time limit. Each update steps the current stage's slots through
 * engine.updateAnim, adds the engine's reported step to each slot's x,y pair, and moves on once
 * elapsed passes the limit. draw paints the stage's backdrop and then each slot at its summed
 * position. Callers run start, then update and draw until isFinished is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScene {
   private GameCanvas2 engine;
   private int variant;
   private int elapsed;
   private SpriteFrame[] skyFrames;
   private SpriteFrame[] hillFrames;
   /**
    * Set by draw for the current stage: sky frames for stages 0 and 2, hill frames for 1 and 3.
    */
   private SpriteFrame[] drawFrames;
   private Image background;
   /**
    * Per stage, the first and last animation slot, inclusive.
    */
   private int[][] stageRanges;
   /**
    * Per stage, the index in positions of its first slot's x.
    */
   private int[] stageOffsets;
   /**
    * Per stage, the elapsed time after which update moves on.
    */
   private int[] stageLimits;
   /**
    * Two ints per slot, summed from engine steps.
    */
   private int[] positions;
   private int stage;
   private boolean finished = false;

   public TitleScene(GameCanvas2 engine) {
      this.engine = engine;
   }

   /**
    * After dispose, start must run again before draw, which reads the background size.
    */
   public final void dispose() {
      this.background = null;
      SpriteFrame.release(this.hillFrames);
      SpriteFrame.release(this.skyFrames);
   }

   public final void start(int variant) {
      this.variant = variant;
      // Ids pack bank and entry: 3074 and 3075 are bank 3, entries 2 and 3; 8198 is bank 8, entry
      // 6.
      this.skyFrames = ResourceBank.loadFrames(3074);
      this.hillFrames = ResourceBank.loadFrames(3075);
      this.background = ResourceBank.createImage(8198);
      this.engine.loadAnim(3072);
      this.engine.loadAnim(3073);
      if (variant == 0) {
         this.stageLimits = new int[4];
         this.positions = new int[50];
         // Ranges and offsets line up: 3 slots take 6 ints from 0, 6 take 12 from 6, 10 take 20
         // from 18 and 6 take 12 from 38, filling all 50.
         this.stageRanges = new int[][]{{49, 51}, {52, 57}, {58, 67}, {68, 73}};
         this.stageOffsets = new int[]{0, 6, 18, 38};
         // Each slot from 49 to 73 is started here once.
         this.engine.startAnim(49, 3072, 0);
         this.engine.startAnim(50, 3072, 1);
         this.engine.startAnim(51, 3072, 2);
         this.engine.startAnim(52, 3073, 0);
         this.engine.startAnim(53, 3073, 1);
         this.engine.startAnim(54, 3073, 2);
         this.engine.startAnim(55, 3073, 3);
         this.engine.startAnim(56, 3073, 4);
         this.engine.startAnim(57, 3073, 5);
         this.engine.startAnim(58, 3072, 3);
         this.engine.startAnim(59, 3072, 4);
         this.engine.startAnim(60, 3072, 5);
         this.engine.startAnim(61, 3072, 6);
         this.engine.startAnim(62, 3072, 7);
         this.engine.startAnim(63, 3072, 8);
         this.engine.startAnim(64, 3072, 9);
         this.engine.startAnim(65, 3072, 10);
         this.engine.startAnim(66, 3072, 11);
         this.engine.startAnim(67, 3072, 12);
         this.engine.startAnim(68, 3073, 6);
         this.engine.startAnim(73, 3073, 7);
         this.engine.startAnim(69, 3073, 8);
         this.engine.startAnim(70, 3073, 9);
         this.engine.startAnim(71, 3073, 10);
         this.engine.startAnim(72, 3073, 11);
         // Each limit ends as the largest value in its chain: 5900, 11051, 12375 and 13295.
         this.stageLimits[0] = Integer.MIN_VALUE;
         this.stageLimits[0] = Math.max(this.stageLimits[0], 5300);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 5900);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 5400);
         this.stageLimits[1] = Integer.MIN_VALUE;
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4001);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 11051);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 11051);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 11051);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 11051);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4001);
         this.stageLimits[2] = Integer.MIN_VALUE;
         this.stageLimits[2] = Math.max(this.stageLimits[2], 12275);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 12275);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 12075);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 12275);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 4900);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 4700);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 4125);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 2000);
         this.stageLimits[2] = Math.max(this.stageLimits[2], 12375);
         this.stageLimits[3] = Integer.MIN_VALUE;
         this.stageLimits[3] = Math.max(this.stageLimits[3], 1000);
         this.stageLimits[3] = Math.max(this.stageLimits[3], 13205);
         this.stageLimits[3] = Math.max(this.stageLimits[3], 13295);
         this.stageLimits[3] = Math.max(this.stageLimits[3], 13245);
         this.stageLimits[3] = Math.max(this.stageLimits[3], 13270);
         this.stageLimits[3] = Math.max(this.stageLimits[3], 5050);
         // Resets progress, so start can replay the intro.
         this.finished = false;
         this.elapsed = 0;
         this.stage = 0;
      } else {
         this.stageLimits = new int[2];
         this.positions = new int[28];
         // 8 slots take 16 ints from 0 and 6 slots take 12 from 16, filling all 28.
         this.stageRanges = new int[][]{{74, 81}, {82, 87}};
         this.stageOffsets = new int[]{0, 16};
         // Each slot from 74 to 87 is started here once.
         this.engine.startAnim(74, 3072, 13);
         this.engine.startAnim(75, 3072, 14);
         this.engine.startAnim(76, 3072, 15);
         this.engine.startAnim(77, 3072, 16);
         this.engine.startAnim(78, 3072, 17);
         this.engine.startAnim(79, 3072, 18);
         this.engine.startAnim(80, 3072, 19);
         this.engine.startAnim(81, 3072, 20);
         this.engine.startAnim(82, 3073, 12);
         this.engine.startAnim(83, 3073, 17);
         this.engine.startAnim(84, 3073, 13);
         this.engine.startAnim(85, 3073, 14);
         this.engine.startAnim(86, 3073, 15);
         this.engine.startAnim(87, 3073, 16);
         // These limits end as 6000 and 4900.
         this.stageLimits[0] = Integer.MIN_VALUE;
         this.stageLimits[0] = Math.max(this.stageLimits[0], 6000);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 2000);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 5800);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 2800);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 2500);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 2100);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 2630);
         this.stageLimits[0] = Math.max(this.stageLimits[0], 4900);
         this.stageLimits[1] = Integer.MIN_VALUE;
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4900);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4900);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4900);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4900);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4900);
         this.stageLimits[1] = Math.max(this.stageLimits[1], 4900);
         this.finished = false;
         this.elapsed = 0;
         this.stage = 0;
      }

   }

   public final void draw(Graphics graphics) {
      // update sets finished as soon as stage passes the last entry of stageRanges, so draw never
      // indexes past it.
      if (!this.finished) {
         // Variant 1 uses only stages 0 and 1, so it shows the fill and then the background.
         if (this.stage == 0) {
            graphics.setColor(3493451);
            graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
            this.drawFrames = this.skyFrames;
         } else if (this.stage == 1) {
            graphics.drawImage(this.background, 0, 0, 20);
            // Tiles a second copy to the right when the screen is wider than the image.
            if (GameCanvasView.screenWidth > this.background.getWidth()) {
               graphics.drawImage(this.background, this.background.getWidth(), 0, 20);
            }

            graphics.drawImage(this.background, 0, 0, 20);
            // Stage 1 also tiles a row below the first.
            graphics.drawImage(this.background, 0, this.background.getHeight(), 20);
            if (GameCanvasView.screenWidth > this.background.getWidth()) {
               graphics.drawImage(this.background, this.background.getWidth(), 0, 20);
               graphics.drawImage(this.background, this.background.getWidth(), this.background.getHeight(), 20);
            }

            this.drawFrames = this.hillFrames;
         } else if (this.stage == 2) {
            graphics.setColor(3493451);
            graphics.fillRect(0, 0, GameCanvasView.screenWidth, GameCanvasView.screenHeight);
            this.drawFrames = this.skyFrames;
         } else if (this.stage == 3) {
            graphics.drawImage(this.background, 0, 0, 20);
            if (GameCanvasView.screenWidth > this.background.getWidth()) {
               graphics.drawImage(this.background, this.background.getWidth(), 0, 20);
            }

            this.drawFrames = this.hillFrames;
         }

         int anim = this.stageRanges[this.stage][0];

         int pos;
         for(pos = this.stageOffsets[this.stage]; anim <= this.stageRanges[this.stage][1]; pos += 2) {
            // y is shifted by screen height minus background height, so positions are relative to
            // a bottom-aligned background; this reads background in every stage.
            this.engine.drawAnim(graphics, this.drawFrames, anim, this.positions[pos], this.positions[pos + 1] + GameCanvasView.screenHeight - this.background.getHeight(), 0);
            ++anim;
         }

      }
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void update(int delta) {
      // elapsed restarts at 0, dropping any overshoot: in variant 1, elapsed 6010 at stage 0 moves
      // to stage 1 with elapsed 0.
      if (this.elapsed > this.stageLimits[this.stage]) {
         ++this.stage;
         this.elapsed = 0;
      }

      if (this.variant == 0) {
         // Stage 4 and stage 2 are one past the last stage of each variant.
         if (this.stage == 4) {
            this.finished = true;
            return;
         }
      } else if (this.stage == 2) {
         this.finished = true;
         return;
      }

      int anim = this.stageRanges[this.stage][0];

      int pos;
      for(pos = this.stageOffsets[this.stage]; anim <= this.stageRanges[this.stage][1]; pos += 2) {
         // animDeltaX and animDeltaY are read right after this slot's updateAnim, before the next
         // slot's call.
         this.engine.updateAnim(anim, delta);
         this.positions[pos] += this.engine.animDeltaX;
         this.positions[pos + 1] += this.engine.animDeltaY;
         ++anim;
      }

      // elapsed grows after the slots move, so a stage's first update runs at elapsed 0.
      this.elapsed += delta;
      // Pressing key 29 skips the rest of the intro.
      if (this.engine.isKeyPressed((byte)29)) {
         this.finished = true;
      }

   }
}
