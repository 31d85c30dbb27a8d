/**
 * Draws a decorated panel frame and a vertically scrolling list of strings with an optional scroll
 * bar, using the primary font from the shared GameState. setItems must run first. draw then
 * derives the view height and maxScroll from the item count, and scroll moves scrollY within those
 * bounds. After a scroll bar is drawn, the list marks itself clipped and skips later draws until
 * scroll clears the flag, unless alwaysDraw is set.
 */
public final class ScrollMenu {

    public boolean clipped = false;
    public boolean wrap = false;
    public String[] items;
    public int scrollY;
    public int maxScroll;
    public int contentHeight;
    public int itemX;
    public int itemTop;
    public int barX;
    public int viewBottom;
    public int itemSpacing;
    public GameState state;
    public boolean alwaysDraw;

    public final void drawFrame(final GfxContext g, final int x, final int y,
            final int width, final int height) {
        // Layers a fill and outlined lines in six colours, then adds four corner pieces cut from
        // image 23.
        g.setStrokeColor(0xFFCE72A9);
        g.fillRect(x + 4, y + 5, width - 6, height - 9);

        g.setStrokeColor(0xFF842E61);
        g.drawLine(x + 1, y + 8, x + 1, y + height - 8);
        g.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);

        g.setStrokeColor(0xFF7B044B);
        g.drawLine(x + 2, y + 8, x + 2, y + height - 8);
        g.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
        g.drawLine(x + 7, y + height - 4, x + width - 7, y + height - 4);

        g.setStrokeColor(0xFF411D60);
        g.drawLine(x + 7, y + 2, x + width - 7, y + 2);
        g.drawLine(x + 7, y + height - 3, x + width - 7, y + height - 3);

        g.setStrokeColor(0xFF33082B);
        g.drawRectOutline(x + 3, y + 4, width - 6, height - 9);
        g.drawLine(x + 7, y + 4, x + width - 7, y + 4);
        g.drawLine(x + 7, y + height - 5, x + width - 7, y + height - 5);
        g.drawLine(x, y + 8, x, y + height - 8);
        g.drawLine(x + width, y + 8, x + width, y + height - 8);

        g.setStrokeColor(0xFFEB768F);
        g.drawLine(x + 7, y + 3, x + width - 7, y + 3);

        // corner pieces from image 23
        g.drawImageClipped(23, x, y, 8, 9, 0, 0);
        // The top-right corner is the top-left piece mirrored. The bottom-left mirrors image
        // columns 8 to 15, and the bottom-right draws those same columns unmirrored.
        g.drawTiled(23, x + width - 8, y, 8, 9, 0, 0, 1);
        g.drawTiled(23, x, y + height - 9, 8, 9, -8, 0, 1);
        g.drawImageClipped(23, x + width - 8, y + height - 9, 8, 9, -8, 0);
    }

    public final void drawCorners(final GfxContext g, final int x, final int y, final int dis) {
        // Places four 11x10 corner pieces around a 24-pixel square at (x, y), pushed outward by
        // dis. Three pieces come from columns 30 to 40 of image 23 and the last from columns 41 to
        // 51; drawTiled mirrors the top-right one horizontally and the bottom-left one vertically.
        g.drawImageClipped(23, x - dis, y - dis, 11, 10, -30, 0);
        g.drawTiled(23, x + dis + 24 - 8, y - dis, 11, 10, -30, 0, 1);
        g.drawTiled(23, x - dis, y + dis + 24 - 8, 11, 10, -30, 0, 2);
        g.drawImageClipped(23, x + dis + 24 - 8, y + dis + 24 - 8, 11, 10, -41, 0);
    }

    public final void setItems(final String[] _items, final boolean _wrap, int[] layoutData, final GameState _state, final boolean _alwaysDraw) {
        clipped = false;
        items = _items;
        scrollY = 0;
        // A placeholder until draw computes the real bound. With any font taller than 3 pixels,
        // scroll ignores input until then.
        maxScroll = -3;
        contentHeight = 0;
        wrap = _wrap;
        // layoutData holds, in order: the item x, the list's top y, the scroll bar x, the view's
        // bottom y and the per-item spacing.
        itemX = layoutData[0];
        itemTop = layoutData[1];
        barX = layoutData[2];
        viewBottom = layoutData[3];
        itemSpacing = layoutData[4];
        state = _state;
        alwaysDraw = _alwaysDraw;
    }

    public final boolean canScroll() {
        if (scrollY <= maxScroll - contentHeight) {
            return true;
        }
        return false;
    }

    public final void scroll(final int y) {
        if (items == null) {
            return;
        }

        // content fits without scrolling
        if (maxScroll > -state.primaryFont.getHeight()) {
            return;
        }

        scrollY += y;

        // The lower clamp applies only when wrap is set. The upper clamp always keeps the first
        // item from moving below the top.
        if (wrap) {
            if (scrollY < maxScroll) {
                scrollY = maxScroll;
            }
        }
        if (scrollY > 0) {
            scrollY = 0;
        }
        // Clearing clipped makes the next draw repaint the list.
        clipped = false;
    }

    public final void draw(final GfxContext g) {
        if (items == null) {
            return;
        }

        if (clipped && !alwaysDraw) {
            return;
        }

        for (short i = 0; i < items.length; i++) {
            // Only items whose top lies in [itemTop, viewBottom) are drawn. With itemTop 40,
            // spacing 15 and scrollY -30, item 0 (at y 10) is skipped and item 2 lands at 40.
            if (itemTop + itemSpacing * i + scrollY >= itemTop
                    && itemTop + itemSpacing * i + scrollY < viewBottom) {
                state.primaryFont.drawString(g, itemX, itemTop + itemSpacing * i + scrollY, items[i]);
            }
        }
        contentHeight = (short) (viewBottom - itemTop);
        final short spacing = (short) (items.length * itemSpacing);
        // Negative when the items overflow the view: a 100-pixel view holding 10 items at spacing
        // 15 gives maxScroll -50, the lowest scrollY.
        maxScroll = (short) (contentHeight - spacing);

        // scroll bar
        if (wrap && maxScroll < -state.primaryFont.getHeight()) {
            g.setClip(0, 0, 1000, 1000);
            g.setStrokeColor(0xFF991122);
            g.drawLine(barX - 1, itemTop, barX - 1, viewBottom);
            g.setStrokeColor(0xFFFFE2BC);
            // The thumb's position and length scale by view height over total height. With a view
            // of 100 and a total of 150, scrollY -50 places it 33 pixels down and makes it 66
            // long, so it ends near the bottom.
            g.fillRect(barX - 2, itemTop + (-scrollY * contentHeight / spacing) + 1,
                    2, (contentHeight * contentHeight) / spacing);
            // Later draws are then skipped until scroll clears this, unless alwaysDraw is set.
            clipped = true;
        }
    }
}
