/*
 * Wraps the Graphics of the current paint with drawing and clipping helpers and a lazily filled
 * image cache indexed by number. An image is read from "/<index>.png" or, if that fails, cut from
 * the packed image.dat, whose offsets table gives each image's byte range. setGraphics must be
 * called before any drawing, since every helper draws through graphics.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
   protected Image[] images;
   public Graphics graphics;
   private boolean keepData;
   private byte[] imageData;
   private int[] imageOffsets;

   protected Painter(short count) {
      this.images = new Image[count];
   }

   public final void loadImage(int index) {
      try {
         this.images[index] = Image.createImage("/" + index + ".png");
         return;
      } catch (Exception e) {
         this.loadImageData();

         try {
            // Image index spans imageOffsets[index] up to imageOffsets[index+1]; a failure leaves
            // the slot null.
            this.images[index] = Image.createImage(this.imageData, this.imageOffsets[index], this.imageOffsets[index + 1] - this.imageOffsets[index]);
         } catch (Exception ignored) {
            ;
         }

         // Unless keepData is set, the pack is dropped after each fallback load and read again for
         // the next one.
         if(!this.keepData) {
            this.imageData = null;
         }

      }
   }

   private Image getImage(int index) {
      if(this.images[index] == null) {
         this.loadImage(index);
      }

      return this.images[index];
   }

   public final int imageWidth(int index) {
      return this.getImage(index).getWidth();
   }

   public final int imageHeight(int index) {
      return this.getImage(index).getHeight();
   }

   public final void unloadImage(int index) {
      this.images[index] = null;
   }

   public final void unloadAll() {
      for(int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }

   }

   protected final void setGraphics(Graphics g) {
      this.graphics = g;
   }

   public final void drawImage(int i, int x, int y) {
      this.graphics.drawImage(this.getImage(i), x, y, 0);
   }

   public final void drawFrame(int image, int x, int y, int width, int height, int frameOffsetX, int frameOffsetY) {
      // Clips to the target rectangle and draws the whole sheet shifted; a frame whose left edge
      // is at x 32 in the sheet needs frameOffsetX -32.
      this.setClip(x, y, width, height);
      this.drawImage(image, x + frameOffsetX, y + frameOffsetY);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void setClip(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public final void resetClip() {
      // Clip of 1000 by 1000 from the current translated origin.
      this.graphics.setClip(0, 0, 1000, 1000);
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void setColorValue(int color) {
      this.graphics.setColor(color);
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void translate(int offsetX, int offsetY) {
      this.graphics.translate(offsetX, offsetY);
   }

   public final void drawTiles(int resourceId, int x, int y, int width, int height, int offsetX, int offsetY, int clipMode) {
      switch(clipMode) {
      case 0:
         this.drawImage(resourceId, x + offsetX, y + offsetY);
         break;
      case 1:
         // Each one-pixel column i shows image column width-1-i, mirroring the image: width 3 and
         // offsetX 0 put image columns 2, 1, 0 at x, x+1, x+2.
         for(int i = 0; i < width; ++i) {
            this.drawFrame(resourceId, x + i, y, 1, height, i - width + 1 + offsetX, offsetY);
         }
         break;
      case 2:
         // Rows are reversed the same way, flipping the image vertically.
         for(int i = 0; i < height; ++i) {
            this.drawFrame(resourceId, x, y + i, width, 1, offsetX, i - height + 1 + offsetY);
         }
      }

      // Leaves the clip on the whole tile rectangle.
      this.setClip(x, y, width, height);
   }

   public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   private void loadImageData() {
      if(this.imageData == null) {
         try {
            DataInputStream dis = RecordStoreUtil.openDataInput("/image.dat");
            // Pack layout: an int count n, then n+1 int offsets whose last is the data length,
            // then the image bytes.
            int count = dis.readInt() + 1;
            this.imageOffsets = new int[count];

            int i;
            for(i = 0; i < count; ++i) {
               this.imageOffsets[i] = dis.readInt();
            }

            this.imageData = new byte[this.imageOffsets[count - 1]];
            dis.readFully(this.imageData);
            dis.close();
         } catch (Exception e) {
            // A read failure is ignored and leaves imageData null, so loadImage's fallback fails
            // and the next call retries.
            ;
         }

      }
   }
}
