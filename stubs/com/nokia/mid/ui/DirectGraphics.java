/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only what the game calls: drawPixels of 16-bit ARGB 4444 pixels. Each run of visible pixels
 * of one colour is filled through MIDP's Graphics, so the clip applies; with transparency on,
 * pixels whose alpha is 0 are skipped.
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
        int color = graphics.getColor();
        for (int row = 0; row < height; row++) {
            int start = 0;
            for (int col = 1; col <= width; col++) {
                int p = pixels[offset + row * scanlength + start] & 0xFFFF;
                if (col < width && (pixels[offset + row * scanlength + col] & 0xFFFF) == p) {
                    continue;
                }
                if (p >> 12 != 0 || !transparency) {
                    // Each 4-bit channel times 17 spans 0..255.
                    graphics.setColor(((p >> 8) & 0xF) * 17, ((p >> 4) & 0xF) * 17, (p & 0xF) * 17);
                    graphics.fillRect(x + start, y + row, col - start, 1);
                }
                start = col;
            }
        }
        graphics.setColor(color);
    }
}
