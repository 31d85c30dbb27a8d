/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: drawPixels of 16-bit ARGB 4444 pixels, drawn through MIDP's
 * Graphics.drawRGB; with transparency on, pixels whose alpha is 0 are skipped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = (p >> 12) & 0xF;
                if (a == 0 && transparency) {
                    continue;
                }
                if (!transparency) {
                    a = 0xF;
                }
                // Each 4-bit channel times 17 spans 0..255.
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                        | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
