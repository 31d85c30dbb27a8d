/*
 * Draws and measures text from bitmap glyph resources. An index pak maps string keys to glyph
 * numbers and sets the glyph sizes. An English pak holds a width byte plus one byte per row for
 * printable ASCII, and a Chinese pak holds two bytes per row for indexed glyphs. lookupCode turns
 * a one-character string into a code whose range picks the source, drawText paints that glyph
 * through Nokia DirectGraphics or with the system font, and the instance methods lay out, align,
 * measure and wrap text one character at a time. The caches and size fields are static and shared
 * by all instances.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
   /**
    * Whole Chinese glyph pak, filled once by loadCnData and shared by every instance.
    */
   public static byte[] cnData = null;
   public static byte[] enData = null;
   /**
    * Glyph key to Integer position in the index file; null until loadIndex succeeds and reset to
    * null on failure, so a later call retries.
    */
   public static Hashtable indexTable = null;
   
   private byte[] glyphWidths;
   private short[] glyphOffsets;
   private byte lineHeight;
   private short baseIndex;
   private int tracking;
   /**
    * Maps each char code below 255 to its first position in the constructor's chars array; codes
    * that appear nowhere stay 0.
    */
   private int[] charIndex = new int[255];
   private boolean useImages;
   public static int guard18 = 48054;
   public static int guard19 = 27830;

   /**
    * bitMasks[k] isolates bit 7-k, so bit 7 of a row byte is the leftmost pixel column.
    */
   static int[] bitMasks = new int[]{128, 64, 32, 16, 8, 4, 2, 1};
   static short[] pixelColors = new short[]{-4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096, -4096};
   /**
    * loadIndex overwrites cnSize and enSize from the index file, and the pak resource names are
    * built from them, so a pak loaded before the index is chosen by the default 10.
    */
   static int cnSize = 10;
   static int enSize = 10;
   /**
    * Kept equal to cnSize because drawText fills Chinese rows with stride cnSize but passes
    * charSize as the scan length.
    */
   static int charSize;
   static int errorWidth;
   /**
    * Extra bytes per English record beyond enSize, for its leading width byte.
    */
   static int indexOffset;
   static int minChar;
   static int maxChar;

   static {
      charSize = cnSize;
      errorWidth = 6;
      indexOffset = 1;
      // The upper bound is compared with <, so '~' (126) is looked up in the index table instead
      // of the English pak.
      minChar = 32;
      maxChar = 126;
   }

   public BitmapFont(short index, byte[] widths, byte height, char[] chars) {
      this.baseIndex = index;
      this.glyphWidths = widths;
      this.lineHeight = height;
      this.glyphOffsets = new short[widths.length];

      // Prefix sums of widths: widths {3, 5, 4} give offsets {0, 3, 8}.
      for(int i = 1; i < widths.length; ++i) {
         this.glyphOffsets[i] += this.glyphOffsets[i - 1] + widths[i - 1];
      }

      for(int i = 0; i < this.charIndex.length; ++i) {
         for(int j = 0; j < chars.length; ++j) {
            if(i == chars[j]) {
               this.charIndex[i] = j;
               break;
            }
         }
      }

   }

   public final void drawString(Painter painter, int x, int y, String text) {
      if(guard19 == GuardTable.codes[19]) {
         this.drawChars(painter, x, y, text.toCharArray(), 0, text.length());
      }
   }

   public final void drawChars(Painter painter, int x, int y, char[] chars, int offset, int length) {
      if(guard18 == GuardTable.codes[18]) {
         // Opens the clip wide so glyphs are not cut by a clip left from earlier drawing; the
         // second reset leaves it wide afterwards.
         painter.resetClip();
         int width = 0;

         for(int i = offset; i < offset + length; ++i) {
            if(!this.useImages) {
               // Glyphs are drawn two pixels above y and anchored top-left (20 is Graphics.TOP |
               // Graphics.LEFT).
               width = drawText(painter.graphics, chars[i] + "", x, y - 2, 20);
            } else {
               painter.drawImage((int)(this.baseIndex + this.charIndex[chars[i]]), x, y);
            }

            // Advances by the drawn width plus a one-pixel gap, which the measuring methods do not
            // include.
            x += width + 1;
         }

         painter.resetClip();
      }
   }

   public static Hashtable loadIndex() {
      if(guard18 == GuardTable.codes[18]) {
         if(indexTable != null) {
            return indexTable;
         } else {
            try {
               // Layout: one byte cnSize, one byte enSize, a short count, then count UTF strings;
               // each string's position becomes its code.
               DataInputStream dis = new DataInputStream(GameMidlet.openResource("a".getClass(), "/minisoyo_index.pak"));
               cnSize = dis.readByte();
               charSize = cnSize;
               enSize = dis.readByte();
               int size = dis.readShort();
               indexTable = new Hashtable(size);

               for(int i = 0; i < size; ++i) {
                  String key = dis.readUTF();
                  indexTable.put(key, new Integer(i));
               }

               dis.close();
               return indexTable;
            } catch (Exception e) {
               e.printStackTrace();
               indexTable = null;
               return null;
            }
         }
      } else {
         return null;
      }
   }

   public static byte[] loadCnData() {
      if(guard18 == GuardTable.codes[18]) {
         if(cnData != null) {
            return cnData;
         } else {
            try {
               String resource = "/minisoyo_cn_" + cnSize + ".pak";
               DataInputStream dis = new DataInputStream(GameMidlet.openResource("a".getClass(), resource));
               byte[] buffer = new byte[1024];
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();

               int count;
               // Reads to end of stream in 1 KB chunks because the pak length is not stored; a
               // failure returns null and leaves cnData null, so the next call tries again.
               while((count = dis.read(buffer)) != -1) {
                  bytes.write(buffer, 0, count);
               }

               cnData = bytes.toByteArray();
               dis.close();
               bytes.close();
               return cnData;
            } catch (Exception e) {
               e.printStackTrace();
               return null;
            }
         }
      } else {
         return null;
      }
   }

   public static byte[] loadEnData() {
      if(guard19 == GuardTable.codes[19]) {
         if(enData != null) {
            return enData;
         } else {
            try {
               // Same scheme as loadCnData, with the name taken from enSize.
               String resource = "/minisoyo_en_" + enSize + ".pak";
               DataInputStream dis = new DataInputStream(GameMidlet.openResource("a".getClass(), resource));
               byte[] buffer = new byte[1024];
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();

               int count;
               while((count = dis.read(buffer)) != -1) {
                  bytes.write(buffer, 0, count);
               }

               enData = bytes.toByteArray();
               dis.close();
               bytes.close();
               return enData;
            } catch (Exception e) {
               e.printStackTrace();
               return null;
            }
         }
      } else {
         return null;
      }
   }

   // Returns -255 for unsupported characters, the negated ASCII offset for
   // printable ASCII, and the index table entry plus one for other glyphs.
   public static int lookupCode(String str) {
      if(guard19 == GuardTable.codes[19]) {
         Hashtable indexTable = loadIndex();
         // Only the first character is classified, and an empty string throws from charAt.
         if(str.charAt(0) < minChar) {
            return -255;
         } else if(str.charAt(0) < maxChar) {
            // Example: space (32) gives 0, '!' (33) gives -1 and 'A' (65) gives -33.
            return 0 - (str.charAt(0) - minChar);
         } else {
            // The whole string is the key, not just its first character.
            Integer index = (Integer)indexTable.get(str);
            if(index == null) {
               return -255;
            } else {
               int i = index.intValue();
               return i + 1;
            }
         }
      } else {
         return 0;
      }
   }

   public static int drawText(Graphics g, String text, int x, int y, int anchor) {
      if(guard18 == GuardTable.codes[18]) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         int code = lookupCode(text);
         byte[] data;
         // Codes from -254 to 0 are printable ASCII drawn from the English pak.
         if(code <= 0 && code > -255) {
            try {
               // Each English record is one width byte followed by enSize row bytes; with enSize
               // 10, '!' (code -1) starts at byte 11.
               int i = (0 - code) * (enSize + indexOffset);
               data = loadEnData();
               int width = data[i++];
               int size = width * enSize;
               // pixels starts all zero and drawPixels is asked to use transparency, so only set
               // bits are painted, in the row's pixelColors entry.
               short[] pixels = new short[size];

               for(int j = 0; j < enSize; ++j) {
                  int octet = data[i++];
                  if(octet != 0) {
                     for(int k = 0; k < width; ++k) {
                        if((octet & bitMasks[k]) == bitMasks[k]) {
                           pixels[j * width + k] = pixelColors[j];
                        }
                     }
                  }
               }

               // 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB, the format of the short pixel
               // values.
               directGraphics.drawPixels(pixels, true, 0, width, x, y, width, enSize, 0, 4444);
               return width;
            } catch (Exception e) {
               e.printStackTrace();
               // A missing pak or unreadable record ends here with the fixed width of 6.
               return errorWidth;
            }
         } else if(code == -255) {
            // Unknown glyphs use the system font: four copies shifted one pixel each way in one
            // color form an outline, then the text is drawn on top in a second color.
            g.setColor(2117632);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.setColor(16777215);
            g.drawString(text, x, y, anchor);
            return g.getFont().stringWidth(text);
         } else {
            // Positive codes are index positions plus one; subtracting one gives the glyph number.
            code = code - 1;
            int offset = 0;

            try {
               int size = cnSize * charSize;
               short[] pixels = new short[size];
               // Each Chinese glyph takes two bytes per row, 2 * cnSize bytes in all; with cnSize
               // 10, glyph 3 starts at byte 60.
               int i = code * 2 * cnSize;
               data = loadCnData();

               int j;
               for(j = 0; j < cnSize; ++j) {
                  // The first byte of a row holds columns 0 to 7.
                  offset = data[i++];
                  if(offset != 0) {
                     for(int k = 0; k < 8; ++k) {
                        if((offset & bitMasks[k]) == bitMasks[k]) {
                           pixels[j * cnSize + k] = pixelColors[j];
                        }
                     }
                  }

                  // The second byte holds columns 8 to cnSize-1, read from its high bits.
                  offset = data[i++];
                  if(offset != 0) {
                     for(int k = 0; k < cnSize - 8; ++k) {
                        if((offset & bitMasks[k]) == bitMasks[k]) {
                           pixels[j * cnSize + k + 8] = pixelColors[j];
                        }
                     }
                  }
               }

               directGraphics.drawPixels(pixels, true, 0, charSize, x, y, charSize, cnSize, 0, 4444);
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Returns charSize whether or not drawing succeeded.
            return charSize;
         }
      } else {
         return 0;
      }
   }

   public final void drawAligned(Painter painter, int x, int y, String text, byte alignment) {
      if(guard18 == GuardTable.codes[18]) {
         this.drawAlignedChars(painter, x, y, text.toCharArray(), 0, text.length(), alignment);
      }
   }

   public final void drawAlignedChars(Painter painter, int x, int y, char[] chars, int offset, int length, byte alignment) {
      if(guard19 == GuardTable.codes[19]) {
         // Alignment 1 shifts left by half the measured width, centring on x; 2 shifts by the full
         // width, ending at x; any other value draws from x.
         switch(alignment) {
         case 1:
            x -= this.measureRange(chars, offset, length) / 2;
            break;
         case 2:
            x -= this.measureRange(chars, offset, length);
         }

         this.drawChars(painter, x, y, chars, offset, length);
      }
   }

   public final int charWidth(char c) {
      if(guard19 == GuardTable.codes[19]) {
         // Uses only the static glyph data, so tracking and lineHeight do not affect it.
         return measureEnglish(c + "");
      } else {
         return 0;
      }
   }

   public static int measureEnglish(String str) {
      if(guard18 == GuardTable.codes[18]) {
         char[] charArray = str.toCharArray();
         int size = 0;

         for(int n = 0; n < charArray.length; ++n) {
            int code = lookupCode(charArray[n] + "");
            // Index-table glyphs count a fixed 10 and unsupported characters 7, not their drawn
            // widths; only ASCII reads its real width byte from the English pak.
            if(code > 0 || code <= -255) {
               if(code == -255) {
                  size += 7;
               } else {
                  size += 10;
               }
            } else {
               int i = (0 - code) * (enSize + indexOffset);
               byte[] data = loadEnData();
               int width = data[i++];
               size += width;
            }
         }

         return size;
      } else {
         return 0;
      }
   }

   public final int measure(char[] chars) {
      if(guard18 == GuardTable.codes[18]) {
         return this.measureRange(chars, 0, chars.length);
      } else {
         return 0;
      }
   }

   public final int measureRange(char[] chars, int start, int length) {
      if(guard18 == GuardTable.codes[18]) {
         int width = 0;

         for(int i = start; i < length + start; ++i) {
            int charWidth;
            // A width of -1 is skipped rather than added.
            if((charWidth = this.charWidth(chars[i])) != -1) {
               width += charWidth;
            }
         }

         return width;
      } else {
         return 0;
      }
   }

   public final int measureString(String text) {
      if(guard19 == GuardTable.codes[19]) {
         return this.measure(text.toCharArray());
      } else {
         return 0;
      }
   }

   public final int getLineHeight() {
      if(guard18 == GuardTable.codes[18]) {
         return this.lineHeight;
      } else {
         return 0;
      }
   }

   /**
    * Splits text into lines no wider than maxWidth, with tracking subtracted per character. The
    * caller's array is changed: each '\n' becomes a space that ends its line. A break keeps the
    * last space at the end of the line; with no space after the line start, the overflowing
    * character begins the next line. Empty input gives no lines.
    * A character wider than maxWidth at a line start stays on that line.
    */
   public final String[] wrapText(char[] chars, int maxWidth) {
      if(guard19 == GuardTable.codes[19]) {
         int maxLines = 0;
         // marks holds each line's exclusive end index; every line holds at least one character,
         // so chars.length entries are enough.
         int[] marks = new int[chars.length];

         int start;
         for(start = 0; start < chars.length;) {
            int width = 0;
            // lastSpace starts at 0 and only counts when above start, so a space that opens a line
            // is never a break point.
            int lastSpace = 0;

            int i;
            for(i = start; i < chars.length; ++i) {
               if(chars[i] == '\n') {
                  chars[i] = ' ';
                  marks[maxLines++] = i + 1;
                  start = i + 1;
                  break;
               }

               width += this.charWidth(chars[i]) - this.tracking;
               // Example, each character 5 wide, maxWidth 12, text "a bc": 'b' brings the width to
               // 15, the space at index 1 is past start, so the first line is "a " and the next
               // starts at 'b'.
               if(width > maxWidth && i > start) {
                  if(lastSpace > start) {
                     marks[maxLines++] = lastSpace + 1;
                     start = lastSpace + 1;
                  } else {
                     marks[maxLines++] = i;
                     start = i;
                  }
                  break;
               }

               if(chars[i] == ' ') {
                  lastSpace = i;
               }
            }

            // Running off the end without a break leaves start at the last line's beginning; that
            // tail is added below.
            if(i == chars.length) {
               break;
            }
         }

         // Text ending in '\n' already has a mark at chars.length, so no empty line is added.
         if(start != chars.length) {
            marks[maxLines++] = chars.length;
         }

         String[] lines = new String[maxLines];
         start = 0;

         for(int i = 0; i < maxLines; ++i) {
            int res = marks[i];
            lines[i] = new String(chars, start, res - start);
            start = res;
         }

         return lines;
      } else {
         return null;
      }
   }

   public final void setTracking(int n) {
      if(guard18 == GuardTable.codes[18]) {
         // Only wrapText reads tracking; drawing and measuring ignore it.
         this.tracking = n;
      }
   }
}
