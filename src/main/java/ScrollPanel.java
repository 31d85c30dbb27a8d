/**
 * Draws framed panels and selection corners, and shows a scrollable column of text lines with an
 * optional scrollbar. init stores the text, bounds and font owner and resets the scroll state.
 * drawText paints the lines that fall inside the window and recomputes visibleHeight and
 * scrollMin, which scroll and isAtEnd then read. needsRedraw is set after a frame that drew the
 * scrollbar and is cleared by scroll, so unless alwaysDraw is set, the text is painted again only
 * after a scroll.
 */
public final class ScrollPanel
{
    public int scrollOffset;
    public int scrollMin;
    public int visibleHeight;
    public String[] lines;
    public int x;
    public int top;
    public int scrollbarX;
    public int bottom;
    public int lineHeight;
    public GameState host;
    public boolean clampScroll;
    public boolean alwaysDraw;
    public boolean needsRedraw = false;

    // Draws a bordered panel with image corners.
    public final void drawFrame(Painter painter, int x, int y, int width, int height)
    {
        painter.setColor(-3247447);
        painter.fillRect(x + 4, y + 5, width - 6, height - 9);
        painter.setColor(-8114591);
        // Side lines run from y+8 to y+height-8, leaving both ends to the 8×9 corner images drawn
        // last.
        painter.drawLine(x + 1, y + 8, x + 1, y + height - 8);
        painter.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 8);
        painter.setColor(-8715189);
        painter.drawLine(x + 2, y + 8, x + 2, y + height - 8);
        painter.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 8);
        painter.drawLine(x + 7, y + height - 4, x + width - 7, y + height - 4);
        painter.setColor(-12509856);
        painter.drawLine(x + 7, y + 2, x + width - 7, y + 2);
        painter.drawLine(x + 7, y + height - 3, x + width - 7, y + height - 3);
        painter.setColor(-13432789);
        painter.drawRect(x + 3, y + 4, width - 6, height - 9);
        painter.drawLine(x + 7, y + 4, x + width - 7, y + 4);
        painter.drawLine(x + 7, y + height - 5, x + width - 7, y + height - 5);
        painter.drawLine(x, y + 8, x, y + height - 8);
        painter.drawLine(x + width, y + 8, x + width, y + height - 8);
        painter.setColor(-1345905);
        painter.drawLine(x + 7, y + 3, x + width - 7, y + 3);
        painter.drawFrame(23, x, y, 8, 9, 0, 0);
        painter.drawTiles(23, x + width - 8, y, 8, 9, 0, 0, 1);
        painter.drawTiles(23, x, y + height - 9, 8, 9, -8, 0, 1);
        painter.drawFrame(23, x + width - 8, y + height - 9, 8, 9, -8, 0);
    }

    // Draws four corner markers around a 24-pixel cell, spread apart by gap.
    public final void drawCursor(Painter painter, int x, int y, int gap)
    {
        int cellSize = 24;
        int cornerHeight = 10;
        int cornerWidth = 11;
        // Each corner sits gap pixels outside the cell: for x=10 and gap=2, the left markers start
        // at x 8 and the right ones at 10+2+24-8=28.
        painter.drawFrame(23, x - gap, y - gap, cornerWidth, cornerHeight, -30, 0);
        painter.drawTiles(23, x + gap + cellSize - 8, y - gap, cornerWidth, cornerHeight, -30, 0, 1);
        painter.drawTiles(23, x - gap, y + gap + cellSize - 8, cornerWidth, cornerHeight, -30, 0, 2);
        painter.drawFrame(23, x + gap + cellSize - 8, y + gap + cellSize - 8, cornerWidth, cornerHeight, -41, 0);
    }

    public final void init(String[] text, boolean clamp, int[] bounds, GameState owner, boolean redrawAlways)
    {
        this.needsRedraw = false;
        this.lines = text;
        this.scrollOffset = 0;
        // scrollMin stays -3 until the first drawText recomputes it, so before then scroll moves
        // nothing unless the font's line height is 3 or less.
        this.scrollMin = -3;
        this.visibleHeight = 0;
        this.clampScroll = clamp;
        this.x = bounds[0];
        this.top = bounds[1];
        this.scrollbarX = bounds[2];
        this.bottom = bounds[3];
        this.lineHeight = bounds[4];
        this.host = owner;
        this.alwaysDraw = redrawAlways;
    }

    public final boolean isAtEnd()
    {
        // With visibleHeight 60 and scrollMin -60, this becomes true once scrollOffset reaches
        // -120.
        return this.scrollOffset <= this.scrollMin - this.visibleHeight;
    }

    public final void scroll(int delta)
    {
        if (this.lines == null)
            return;
        // Content that overflows the window by less than one font line cannot be scrolled.
        if (this.scrollMin > -this.host.font.getLineHeight())
            return;
        this.scrollOffset += delta;
        if ((this.clampScroll) && (this.scrollOffset < this.scrollMin))
            this.scrollOffset = this.scrollMin;
        if (this.scrollOffset > 0)
            this.scrollOffset = 0;
        this.needsRedraw = false;
    }

    public final void drawText(Painter painter)
    {
        if (this.lines == null)
            return;
        if ((this.needsRedraw) && (!this.alwaysDraw))
            return;
        for (short j = 0; j < this.lines.length; j = (short)(j + 1))
        {
            // Line j goes at y = top + lineHeight*j + scrollOffset, and is drawn only if that y
            // lies in [top, bottom).
            if (this.top + this.lineHeight * j + this.scrollOffset >= this.top && this.top + this.lineHeight * j + this.scrollOffset < this.bottom)
                this.host.font.drawString(painter, this.x, this.top + this.lineHeight * j + this.scrollOffset, this.lines[j]);
        }
        this.visibleHeight = (short)(this.bottom - this.top);
        short contentHeight = (short)(this.lines.length * this.lineHeight);
        // Example: top 40, bottom 100 and ten 12-pixel lines give visibleHeight 60, contentHeight
        // 120 and scrollMin -60.
        this.scrollMin = (short)(this.visibleHeight - contentHeight);
        if ((this.clampScroll) && (this.scrollMin < -this.host.font.getLineHeight()))
        {
            painter.setClip(0, 0, 1000, 1000);
            painter.setColor(-6745822);
            painter.drawLine(this.scrollbarX - 1, this.top, this.scrollbarX - 1, this.bottom);
            painter.setColor(-7492);
            // The thumb height is the visible share of the track, 60*60/120=30. Its top moves in
            // proportion: at scrollOffset -30 it sits 30*60/120+1=16 pixels below top.
            painter.fillRect(this.scrollbarX - 2, this.top + -this.scrollOffset * this.visibleHeight / contentHeight + 1, 2, this.visibleHeight * this.visibleHeight / contentHeight);
            this.needsRedraw = true;
        }
    }
}
