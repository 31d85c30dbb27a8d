/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: drawPixels of 16-bit ARGB 4444 pixels, drawn through MIDP's
 * Graphics.drawRGB, one run of visible pixels at a time; with transparency on, pixels whose
 * alpha is 0 are skipped.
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
        int[] argb = new int[width];
        for (int row = 0; row < height; row++) {
            int run = 0;
            for (int col = 0; col <= width; col++) {
                int p = col < width ? pixels[offset + row * scanlength + col] & 0xFFFF : 0;
                if (col < width && (p >> 12 != 0 || !transparency)) {
                    // Each 4-bit channel times 17 spans 0..255.
                    argb[run++] = 0xFF000000 | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
                } else if (run > 0) {
                    graphics.drawRGB(argb, 0, width, x + col - run, y + row, run, 1, false);
                    run = 0;
                }
            }
        }
    }
}
