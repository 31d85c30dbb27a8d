/*
 * Caches MIDP images by numeric index and wraps a Graphics object with drawing helpers. Images
 * load lazily on first use, either from a "/<index>.png" resource or, if that fails, from a packed
 * archive read from "/image.dat" and sliced by an offset table. The owning canvas must call
 * setGraphics with the current Graphics before any drawing call, since every helper draws through
 * that field. A clip set by the clipped-draw helpers persists until the next setClip or resetClip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxContext {

    protected Image[] images;
    private Graphics graphics;
    private boolean cached;
    private byte[] imageData;
    private int[] imageOffsets;

    protected GfxContext(final short capacity) {
        images = new Image[capacity];
    }

    /**
     * Any failure leaves images[index] null, so a later getImage retries the load.
     */
    public final void loadImage(final int index) {
        try {
            images[index] = Image.createImage("/" + index + ".png");
        } catch (final Exception e) {
            // fall back to the packed image archive
            loadImageData();
            try {
                // Image i spans archive bytes imageOffsets[i] up to imageOffsets[i + 1]. With
                // offsets 0, 100 and 250, image 1 is the 150 bytes starting at 100.
                images[index] = Image.createImage(imageData, imageOffsets[index],
                        imageOffsets[index + 1] - imageOffsets[index]);
            } catch (final Exception ex) {
            }
            // Unless cached is set, the archive bytes are dropped after each fallback load, so the
            // next fallback rereads the stream. The offset table is kept.
            if (!cached) {
                imageData = null;
            }
        }
    }

    private Image getImage(final int index) {
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    public final int getWidth2(final int index) {
        return getImage(index).getWidth();
    }

    public final int getHeight2(final int index) {
        return getImage(index).getHeight();
    }

    public final void releaseImage(final int index) {
        // Dropping the reference lets the image be collected; the next draw or size query reloads
        // it.
        images[index] = null;
    }

    public final void releaseAll() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    protected final void setGraphics(final Graphics g) {
        graphics = g;
    }

    public final void drawImage(final int index, final int x, final int y) {
        // MIDP treats anchor 0 as top-left.
        graphics.drawImage(getImage(index), x, y, 0);
    }

    /**
     * Clips to the target rectangle, then draws the whole image shifted by dx and dy, so a
     * negative offset selects a sub-region: dx of -8 shows image columns 8 onward inside the clip.
     */
    public final void drawImageClipped(final int index, final int x, final int y, final int width, final int height, final int dx, final int dy) {
        setClip(x, y, width, height);
        drawImage(index, x + dx, y + dy);
    }

    public final void drawRectOutline(final int x, final int y, final int width, final int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void setClip(final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void resetClip() {
        graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setColor(final int color) {
        graphics.setColor(color);
    }

    public final void setStrokeColor(final int color) {
        graphics.setColor(color);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(final int dx, final int dy) {
        graphics.translate(dx, dy);
    }

    // orientation 1 mirrors horizontally, 2 vertically, by drawing one-pixel strips
    public final void drawTiled(final int index, final int x, final int y,
            final int width, final int height, final int borderLeft,
            final int borderTop, final int orientation) {

        switch (orientation) {
            case 0:
                drawImage(index, x + borderLeft, y + borderTop);
                break;

            case 1:
                // Screen column x + tile shows image column width - 1 - tile - borderLeft. For
                // width 8 and borderLeft 0, tile 0 shows column 7 and tile 7 shows column 0. A
                // borderLeft of -8 mirrors columns 8 to 15 instead.
                for (int tile = 0; tile < width; tile++) {
                    drawImageClipped(index, x + tile, y, 1, height, tile - width + 1 + borderLeft, borderTop);
                }
                break;

            case 2:
                for (int tile = 0; tile < height; tile++) {
                    // The same mapping applied to rows: screen row y + tile shows image row height
                    // - 1 - tile - borderTop.
                    drawImageClipped(index, x, y + tile, width, 1, borderLeft, tile - height + 1 + borderTop);
                }
                break;
        }

        // Leaves the clip on the whole target rectangle for whatever is drawn next.
        setClip(x, y, width, height);
    }

    public final void drawRoundedRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    private void loadImageData() {
        if (imageData == null) {
            final DataInputStream stream;
            try {
                // Archive layout: an int count, then count + 1 int offsets, then the image bytes,
                // whose length equals the last offset. Failures are swallowed and leave imageData
                // null.
                final int size = (stream = RecordStore.openStream("/image.dat")).readInt() + 1;
                imageOffsets = new int[size];
                for (int i = 0; i < size; i++) {
                    imageOffsets[i] = stream.readInt();
                }
                imageData = new byte[imageOffsets[size - 1]];
                stream.readFully(imageData);
                stream.close();
            } catch (final Exception ex) {
            }
        }
    }
}
