/**
 * Draws one of the battle screen's overlay panels, chosen by a type code. The panels include a
 * speaker dialogue box with a portrait, short banners, a seven-entry menu, a spell list, a
 * minimap, a command bar, labels floating over units, hint pages and two-option prompts.
 * paintDialog reads all its input from the BattleScreen it is given and assigns none of its
 * fields. It draws framed backgrounds through ScrollPanel and text through the game's font and
 * labelFont. Most panels are centred by halving the gap between the screen size and the panel
 * size.
 */
public final class DialogPainter {

	public static int keyA = 33653;
	public static int keyB = 12311;
	public static int keyC = 36961;
	public static int keyD = 12311;

/**
 * The type code selects the panel, and an unmatched type draws nothing after the clip reset. Each
 * case indexes BattleScreen arrays without null checks, except for animFrames in the spell list,
 * so the caller must have filled whatever the chosen case reads.
 */
public final void paintDialog(Painter painter, byte type, BattleScreen s)
    {
        // draw nothing unless the guard value matches its table entry
        if(keyA != GuardTable.checks[14])
                return;
        
        // Mode 6 treats the player units as own, and mode 12 swaps the two sides. Any other mode
        // leaves both arrays null, so the spell list (type 2) and the active-unit label in type 1,
        // which index ownUnits, depend on the mode being 6 or 12 when they run.
        Unit ownUnits[] = null;
        Unit otherUnits[] = null;
        switch(s.mode)
        {
        case 6: // '\006'
            ownUnits = s.playerUnits;
            otherUnits = s.enemyUnits;
            break;

        case 12: // '\f'
            ownUnits = s.enemyUnits;
            otherUnits = s.playerUnits;
            break;
        }
        
        painter.resetClip();
        switch(type)
        {
        default:
            break;

        case 0: // '\0'
        {
            // The dialogue text is picked by chosenOption from dialogLines, wrapped at width 120,
            // and drawn inside a 130x36 frame near the bottom of the screen. On a 176-wide screen
            // the frame's x is (176-100)/2 = 38.
            String s1 = s.dialogLines[s.chosenOption];
            String lines[] = s.game.font.wrapText(
                    s1.toCharArray(), 120);
            // offset is always 0, so y is simply screenHeight - 42.
            byte offset = 0;
            int x = (s.screenWidth - 100) / 2;
            int y = s.screenHeight - 42
            - offset;
            painter.resetClip();
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 130, 36);
            }
            painter.resetClip();
            painter.setColor(-8114591);
            // The portrait box is placed against a 176-wide layout, so on a 176 screen it starts
            // at x=6. A 36x36 fill is drawn first, then an inner border, then outer and innermost
            // borders at -1 and +2 pixels.
            painter.fillRect((s.screenWidth - 176) / 2 + 6, s.screenHeight - 52, 36, 36);
            painter.setColor(-1345905);
            painter.drawRect((s.screenWidth - 176) / 2 + 6, s.screenHeight - 52, 34, 34);
            painter.setColor(-13432789);
            painter.drawRect((s.screenWidth - 176) / 2 + 5, s.screenHeight - 53, 37, 37);
            painter.drawRect((s.screenWidth - 176) / 2 + 8, s.screenHeight - 50, 31, 31);
            // Portraits are 30x30 cells of image 34, with moveRange[0] cells per row. For speaker
            // 7 with moveRange[0]=4, the cell is column 7%4=3 and row 7/4=1, which gives offsets
            // -90 and -30.
            painter.drawFrame(34, (s.screenWidth - 176) / 2 + 9, s.screenHeight - 49, 30, 30, -30 * (s.dialogSpeakers[s.chosenOption] % s.moveRange[0]), -30 * (s.dialogSpeakers[s.chosenOption] / s.moveRange[0]));
            for(int line = 0; line < lines.length; line++)
                {
                	// Wrapped lines are spaced 12 pixels apart, starting 10 pixels inside the
                	// frame's top-left corner.
                	s.game.font.drawString(painter, x + 10, y + 10 + 12 * line, lines[line]);
                }
            
            // small arrow when the next message has the same speaker
            if(s.dialogSpeakers.length > s.chosenOption + 1 && s.dialogSpeakers[s.chosenOption] == s.dialogSpeakers[s.chosenOption + 1])
            {
                painter.resetClip();
                painter.setColor(-5955288);
                // Three horizontal strokes of 5, 3 and 1 pixels stack into a small downward
                // triangle near the frame's bottom-right corner, at x+119..x+123 and y+27..y+29.
                painter.drawLine(x + 130 - 11, y + 36 - 9, x + 130 - 7, y + 36 - 9);
                painter.drawLine(x + 130 - 10, y + 36 - 8, x + 130 - 8, y + 36 - 8);
                painter.drawLine(x + 130 - 9, y + 36 - 7, x + 130 - 9, y + 36 - 7);
            }
            return;
        }
        case 8: // '\b'
        {
        	// The banner is 21 high and 80 wide, widened to 170 only in mode 15, which shows the
        	// longest of the three texts. On a 176 screen the wide banner starts at x=3.
        	int width = 80;
            if(s.mode == 15)
                width = 170;
            int x = (s.screenWidth - width) / 2;
            int y = (s.screenHeight - 21) / 2;
            {
			   	ScrollPanel sp = new ScrollPanel();
			   	sp.drawFrame(painter, x, y, width, 21);
            }
            // Modes 15 and 16 each have their own text, and every other mode shows the third.
            String s7 = s.mode == 15 ? "\u6211\u65b9\u519b\u961f\u5df2\u64a4\u9000" : s.mode == 16 ? "\u80dc\u5229" : "\u6218\u8d25";
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, y + 7, s7, (byte)1);
            break;
        }

        case 10: // '\n'
        {
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	// The menu frame is 100x89 and its top is at (screenHeight-75)/2. With a screen height
		   	// of 208 that is y=66.
		   	sp.drawFrame(painter, (s.screenWidth - 100) / 2, (s.screenHeight - 75) / 2, 100, 89);
            }
            painter.resetClip();
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	// The title frame is 22 high and its top is 8 pixels above half of (screenHeight-97).
		   	// With height 208 that is -8 + 111/2 = 47, so it ends at 69 and slightly overlaps the
		   	// menu frame.
		   	sp.drawFrame(painter, (s.screenWidth - 100) / 2, (-8) + (s.screenHeight - 75 - 22) / 2, 100, 22);
            }
            // The title is vertically centred inside the 22-pixel title frame using the font's
            // line height, then nudged down 2 pixels.
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, (-8) + (s.screenHeight - 75 - 22) / 2 + (22 - s.game.font.getLineHeight()) / 2 + 2, "\u6e38\u620f\u6682\u505c\u4e2d", (byte)1);
            
            String s8[] = {
                "\u8fd4\u56de\u6e38\u620f", "\u5c0f\u5730\u56fe", "\u4efb\u52a1", "\u64a4\u9000", "\u4fdd\u5b58\u6e38\u620f", "\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"
            };
            // Menu entries are 11 pixels apart, starting 8 pixels below the menu frame's top, so
            // the seventh entry sits at +74.
            for(int item = 0; item < s8.length; item++)
                s.game.labelFont.drawAligned(painter, s.screenWidth / 2, (s.screenHeight - 75) / 2 + 8 + 11 * item, s8[item], (byte)1);

            // counterFlag selects the highlighted row. The cursor is the same 14x10 piece of image
            // 23 that the spell list uses, placed 2 pixels left of the panel.
            painter.drawFrame(23, (s.screenWidth - 100) / 2 - 2, (s.screenHeight - 75) / 2 + 8 + 11 * s.counterFlag, 14, 10, -16, 0);
            painter.resetClip();
            {
			   	ScrollPanel sp = new ScrollPanel();
			   	// Two 50x20 frames sit in the bottom-left and bottom-right corners, and each label
			   	// is centred at 25 pixels from its edge.
			   	sp.drawFrame(painter, 0, s.screenHeight - 20, 50, 20);
            }
            painter.resetClip();
            {
			   	ScrollPanel sp = new ScrollPanel();
			   	sp.drawFrame(painter, s.screenWidth - 50, s.screenHeight - 20, 50, 20);
            }
            s.game.labelFont.drawAligned(painter, 50 / 2, (s.screenHeight - 20) + 7, "\u9009\u62e9", (byte)1);
            s.game.labelFont.drawAligned(painter, s.screenWidth - 50 / 2, (s.screenHeight - 20) + 7, "\u8fd4\u56de", (byte)1);
            break;
        }
        case 4: // '\004'
        {
        	// The saved name is wrapped at width 80. The box is 20 + 11 per line high, while y is
        	// centred using 8 per line. For 3 lines on a height of 208, y=(208-20-24)/2=82 and the
        	// box is 53 high.
        	String s2 = s.saveName;
            String lines[] = s.game.font.wrapText(
                    s2.toCharArray(), 80);
            int x = (s.screenWidth - 100) / 2;
            int y = (s.screenHeight - 20 - 8 * lines.length) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 100, 20 + 11 * lines.length);
            }

            for(int line = 0; line < lines.length; line++)
            {
            	s.game.font.drawString(painter, x + 10, y + 10 + 11 * line, lines[line]);
            }

            painter.resetClip();
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	// A 20-high title frame sits directly above the text box, ending at its top edge y.
		   	sp.drawFrame(painter, x, y - 20, 100, 20);
            }
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, y - 20 + 7, "\u4efb\u52a1", (byte)1);
            break;
        }

        case 2: // '\002'
        {
            int x = (s.screenWidth - 90) / 2;
            int y = (s.screenHeight - 90) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 90, 90);
            }
            s.game.labelFont.drawAligned(painter, x + 45, y + 8, "- \u6cd5\u672f -", (byte)1);
            painter.setColor(-16777216);
            // This rectangle frames the two-line description area of the selected spell.
            painter.drawRect(x + 7, y + 17, 75, 20);
            // animFrames holds the ids of the listed spells. When it is null only the frame,
            // header and rectangle are drawn, and when it is empty no description or cursor is
            // drawn.
            if(s.animFrames == null)
                break;
            if(s.animFrames.length > 0)
            {
                String infoLines[];
                // If frame equals chosenOption, a fixed string replaces the spell's
                // skillDescriptions entry. The text is wrapped at width 72 and only the first two
                // lines are shown. A single line is dropped 5 pixels to centre it in the 20-high
                // rectangle.
                if((infoLines = s.game.font.wrapText(
                        (s.frame == s.chosenOption ? "\u6cd5\u529b\u4e0d\u8db3" : s.skillDescriptions[s.animFrames[s.frame]]).toCharArray(), 72)).length > 0)
                    s.game.font.drawString(painter, x + 10, y + 20 + 0 + (infoLines.length > 1 ? 0 : 5), infoLines[0]);
                if(infoLines.length > 1)
                    s.game.font.drawString(painter, x + 10, y + 20 + 10, infoLines[1]);
                // menuRow is the cursor's row within the visible window, 10 pixels per row.
                painter.drawFrame(23, x - 4, (y + 40) + 10 * s.menuRow, 14, 10, -16, 0);
            }
            // The list shows a window of four entries starting at frame - menuRow. With frame 5
            // and menuRow 2, entries 3 to 6 are drawn in rows 0 to 3.
            for(int spell = 0; spell < s.animFrames.length; spell++)
                if(spell >= s.frame - s.menuRow && spell < (s.frame - s.menuRow) + 4)
                {
                	s.game.font.drawString(painter, x + 11, (y + 40) + 10 * (spell - (s.frame - s.menuRow)), s.skillNames[s.animFrames[spell]]);
                	// The number is right-aligned at x+80 and uses integer arithmetic:
                	// skillTable[id][0] times frames[1] of the active own unit, divided by 100.
                	// For example, 30 * 150 / 100 = 45.
                	s.game.font.drawAligned(painter, x + 80, (y + 40) + 10 * (spell - (s.frame - s.menuRow)),
                    		"" + s.skillTable[s.animFrames[spell]][0] * ownUnits[s.activeUnitIndex].frames[1] / 100, (byte)2);
                }

            // An upper marker is drawn while entries are hidden above the window, and a lower one
            // while more than four entries remain from the window start.
            if(s.frame - s.menuRow > 0)
                painter.drawTiles(23, (s.screenWidth - 10) / 2, y, 9, 6, 0, -12, 2);
            if(s.frame - s.menuRow < s.animFrames.length - 4)
            {
                painter.drawFrame(23, (s.screenWidth - 10) / 2, (y + 90) - 6, 9, 6, 0, -12);
                break;
            }
            break;
        }

        case 3: // '\003'
        {
        	// Each map cell takes 4 pixels. The panel adds 8 pixels on each side horizontally, 16
        	// on top for the title and 8 at the bottom. A 20x15 map gives a 96x84 panel.
        	int panelWidth = s.terrainMap[0].length * 4 + 16;
        	int panelHeight = s.terrainMap.length * 4 + 24;
            int x = (s.screenWidth - panelWidth) / 2;
            int y = (s.screenHeight - panelHeight) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, panelWidth, panelHeight);
            }
            // stage is used 1-based, both for the saveNames title and to choose image 24 + stage -
            // 1.
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, y + 8, s.game.saveNames[s.game.stage - 1], (byte)1);
            painter.resetClip();
            painter.drawImage(24 + s.game.stage - 1, x + 8, y + 16);
            // ownUnits is reused for two passes, player units first and then enemy units, each
            // with its own colour.
            for(int side = 0; side < 2; side++)
            {
                switch(side)
                {
                case 0: // '\0'
                    ownUnits = s.playerUnits;
                    painter.setColor(-15911236);
                    break;

                case 1: // '\001'
                    ownUnits = s.enemyUnits;
                    painter.setColor(-3078912);
                    break;
                }
                // mark each unit on the minimap with a small cross
                for(int unit = 0; unit < ownUnits.length; unit++)
                    if(ownUnits[unit].state != 5 && ownUnits[unit].state != 3 && ownUnits[unit].state != 4)
                    {
                        // Unit pixel coordinates divided by 24 give the map cell, which is scaled
                        // by 4. A unit at x=100 lands in cell 4, at x+8+16. A 3-pixel horizontal
                        // stroke and a 3-pixel vertical stroke cross at (+1,+2).
                        painter.drawLine(x + 8 + (ownUnits[unit].x / 24) * 4 + 0, y + 16 + (ownUnits[unit].y / 24) * 4 + 2, x + 8 + (ownUnits[unit].x / 24) * 4 + 2, y + 16 + (ownUnits[unit].y / 24) * 4 + 2);
                        painter.drawLine(x + 8 + (ownUnits[unit].x / 24) * 4 + 1, y + 16 + (ownUnits[unit].y / 24) * 4 + 1, x + 8 + (ownUnits[unit].x / 24) * 4 + 1, y + 16 + (ownUnits[unit].y / 24) * 4 + 3);
                    }

            }

            return;
        }
        case 12: // '\f'
        {
            painter.setColor(-3247447);
            // A 50x12 box with a rounded border sits just above the top-left of the command bar
            // image 33. It holds actionNames[aiRole].
            painter.fillRect(2, (s.screenHeight - painter.imageHeight(33)) - 13, 50, 12);
            painter.setColor(-13432789);
            painter.drawRoundRect(1, (s.screenHeight - painter.imageHeight(33)) - 14, 51, 13, 4, 4);
            painter.drawImage(33, (s.screenWidth - painter.imageWidth(33)) / 2, s.screenHeight - painter.imageHeight(33));
            s.game.labelFont.drawAligned(painter, 25, (s.screenHeight - painter.imageHeight(33)) - 10, s.actionNames[s.aiRole], (byte)1);
            painter.resetClip();
            painter.setColor(-1728053247);
            // hatch the disabled command slots
            for(int slot = 0; slot < 6; slot++)
            {
                if(s.choiceFlags[slot] != 0)
                    continue;
                for(int row = 0; row < 24; row++)
                    if(row % 2 == 0)
                        painter.drawLine((s.screenWidth - painter.imageWidth(33)) / 2 + 8 + slot * 27, ((s.screenHeight - painter.imageHeight(33)) + 3) + row, (s.screenWidth - painter.imageWidth(33)) / 2 + 8 + slot * 27 + 23, ((s.screenHeight - painter.imageHeight(33)) + 3) + row);

            }
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	// The cursor sits on the aiRole slot, 2 pixels left of it. Its phase flips every 300
		   	// ms: millis%600 above 300 gives 1, otherwise 2.
		   	sp.drawCursor(painter, (s.screenWidth - painter.imageWidth(33)) / 2 + 6 + s.aiRole * 27, (s.screenHeight - painter.imageHeight(33)) + 3, System.currentTimeMillis() % 600L > 300L ? 1 : 2);
            }
            break;
        }
        
        case 1: // '\001'
            // Labels show for 10 ticks after lastEffectTick and rise one pixel for each tick of
            // baseTurn that passes.
            if(s.baseTurn - s.lastEffectTick < 10)
            {
                // Each entry with actionDone equal to 1 picks its side from targetSides, 0 for
                // player and 1 for enemy. Any other value keeps the previous otherUnits.
                for(int entry = 0; entry < s.targetIds.length; entry++)
                    if(s.actionDone[entry] == 1)
                    {
                        switch(s.targetSides[entry])
                        {
                        case 0: // '\0'
                            otherUnits = s.playerUnits;
                            break;

                        case 1: // '\001'
                            otherUnits = s.enemyUnits;
                            break;
                        }
                        // The label box is centred on unit x + 12 and is the string's measured
                        // width plus 2 wide. A border is drawn first, then the fill colour is set
                        // and the same rectangle is filled before the text.
                        painter.drawRect(otherUnits[s.targetIds[entry]].x - s.scrollX + 12 - 1 - s.game.font.measureString("\u5347\u7ea7") / 2, (otherUnits[s.targetIds[entry]].y - s.scrollY - (s.baseTurn - s.lastEffectTick)) - 1, s.game.font.measureString("\u5347\u7ea7") + 2, s.game.font.getLineHeight() + 2);
                        painter.setColor(-2);
                        painter.fillRect(otherUnits[s.targetIds[entry]].x - s.scrollX + 12 - 1 - s.game.font.measureString("\u5347\u7ea7") / 2, (otherUnits[s.targetIds[entry]].y - s.scrollY - (s.baseTurn - s.lastEffectTick)) - 1, s.game.font.measureString("\u5347\u7ea7") + 2, s.game.font.getLineHeight() + 2);
                        s.game.font.drawAligned(painter, otherUnits[s.targetIds[entry]].x - s.scrollX + 12, otherUnits[s.targetIds[entry]].y - s.scrollY - (s.baseTurn - s.lastEffectTick), "\u5347\u7ea7", (byte)1);
                    }

                // Slot 4 of actionDone is for the active own unit rather than a target entry.
                if(s.actionDone[4] == 1)
                {
                    painter.drawRect(ownUnits[s.activeUnitIndex].x - s.scrollX + 12 - 1 - s.game.font.measureString("\u5347\u7ea7") / 2, (ownUnits[s.activeUnitIndex].y - s.scrollY - (s.baseTurn - s.lastEffectTick)) - 1, s.game.font.measureString("\u5347\u7ea7") + 2, s.game.font.getLineHeight() + 2);
                    painter.setColor(-2);
                    painter.fillRect(ownUnits[s.activeUnitIndex].x - s.scrollX + 12 - 1 - s.game.font.measureString("\u5347\u7ea7") / 2, (ownUnits[s.activeUnitIndex].y - s.scrollY - (s.baseTurn - s.lastEffectTick)) - 1, s.game.font.measureString("\u5347\u7ea7") + 2, s.game.font.getLineHeight() + 2);
                    s.game.font.drawAligned(painter, ownUnits[s.activeUnitIndex].x - s.scrollX + 12, (ownUnits[s.activeUnitIndex].y - s.scrollY) - (s.baseTurn - s.lastEffectTick), "\u5347\u7ea7", (byte)1);
                }
            }
            break;

        case 13: // '\r'
        {
            // turn is a 1-based index into helpTexts, and a turn past the end draws nothing.
            if(s.turn > s.helpTexts.length)
                return;
            int panelWidth = 116;
            String lines[] = s.game.font.wrapText(
                    s.helpTexts[s.turn - 1].toCharArray(), 96);
            // Text that wraps to 10 or more lines at width 96 is rewrapped at 106 in a 126-wide
            // panel.
            if(lines.length >= 10)
            {
                panelWidth = 126;
                lines = s.game.font.wrapText(
                        s.helpTexts[s.turn - 1].toCharArray(), 106);
            }
            // The height is (lines + 2 + extra) * 11 + 16 + 15, and since type is always 13 here
            // the +15 always applies. extra is 1 only in mode 18, unless stage >= lastStage with
            // saveFlag 0. For 6 lines outside mode 18 the height is 8*11+16+15 = 119.
            int panelHeight = ((lines.length + 2 + (s.mode != 18 ? 0 : (s.game.stage >= s.lastStage) & (s.game.saveFlag == 0) ? 0 : 1)) * 11 + 16) + (type == 13 ? 15 : 0);
            int x = (s.screenWidth - panelWidth) / 2;
            int y = (s.screenHeight - panelHeight) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, panelWidth, panelHeight);
            }
            s.game.font.drawAligned(painter, s.screenWidth / 2, y + 10, "--- \u63d0\u793a #" + s.turn + " ---", (byte)1);
            for(int line = 0; line < lines.length; line++)
            {
                // Body lines start 15 pixels below the header line.
                s.game.font.drawString(painter, x + 10, y + 10 + 11 * line + 15, lines[line]);
            }

            // The prompt is drawn only on even baseTurn values, so it blinks as the count
            // advances.
            if(s.baseTurn % 2 == 0)
                s.game.font.drawAligned(painter, s.screenWidth / 2, (y + panelHeight) - 10 - 11, "\u6309[#] \u786e\u8ba4", (byte)1);
            break;
        }

        case 5: // '\005'
        {
            // The panel is 80x30, with the two options on one row, the left one drawn from x+10
            // and the right one right-aligned at x+70.
            byte panelHeight = 30;
            int x = (s.screenWidth - 80) / 2;
            int y = (s.screenHeight - panelHeight) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 80, panelHeight);
            }
            s.game.font.drawAligned(painter, s.screenWidth / 2, y + 8, "\u64a4\u9000?", (byte)1);
            s.game.font.drawString(painter, x + 10, y + 16, "#: \u662f");
            s.game.font.drawAligned(painter, x + 80 - 10, y + 16, "0: \u5426", (byte)2);
            break;
        }

        case 6: // '\006'
        {
            byte panelHeight = 21;
            int x = (s.screenWidth - 100) / 2;
            int y = (s.screenHeight - panelHeight) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 100, panelHeight);
            }
            // actionMode 19 selects the first text, and any other value selects the second.
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, y + 7, s.actionMode == 19 ? "\u6e38\u620f\u4fdd\u5b58\u4e2d..." : "\u6e38\u620f\u5df2\u4fdd\u5b58!", (byte)1);
            break;
        }

        case 7: // '\007'
        {
            int x = (s.screenWidth - 110) / 2;
            int y = (s.screenHeight - 28) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 110, 35);
            }
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, y + 8, "\u56de\u5408" + s.turn, (byte)1);
            // Modes 6 and 14 select the first text, and every other mode selects the second. The
            // line above appends the turn number to its fixed prefix.
            s.game.labelFont.drawAligned(painter, s.screenWidth / 2, y + 20, s.mode == 6 || s.mode == 14 ? "\u6211\u65b9\u56de\u5408!" : "\u654c\u65b9\u56de\u5408!", (byte)1);
            break;
        }

        case 9: // '\t'
        {
            byte panelHeight = 80;
            int x = (s.screenWidth - 100) / 2;
            int y = (s.screenHeight - panelHeight) / 2;
            {
		   	ScrollPanel sp = new ScrollPanel();
		   	sp.drawFrame(painter, x, y, 100, panelHeight);
            }
            String lines[];
            int line;
            for(lines = s.game.font.wrapText(
                    "\u590d\u4ec7\u8ba1\u5212\u5931\u8d25\u4e86,\u96be\u9053\u9ed1\u6697\u52bf\u529b\u4ece\u6b64\u6d88\u5931?".toCharArray(), 80), line = 0; line < lines.length; line++)
                s.game.font.drawString(painter, x + 10, y + 10 + 8 * line, lines[line]);

            s.game.font.drawAligned(painter, s.screenWidth / 2, y + 10 + 36, "\u518d\u6218?", (byte)1);
            s.game.font.drawAligned(painter, s.screenWidth / 2, y + 10 + 45, "(\u4eba\u7269\u7b49\u7ea7\u5c06\u4fdd\u7559)", (byte)1);
            s.game.font.drawString(painter, x + 10, y + 10 + 54, "#: \u662f");
            s.game.font.drawAligned(painter, (x + 100) - 10, y + 10 + 54, "0: \u5426", (byte)2);
            break;
        }
        }
    }
}
