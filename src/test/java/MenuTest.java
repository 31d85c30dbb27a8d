/*
 * Drives the menus through Phone, which presses a key, steps a frame, releases it and steps
 * another, then checks scene numbers, menu fields and record stores. Every test reuses the one
 * MIDlet the host started. restart() builds a new ScreenSwitcher on it while the in-memory record
 * stores stay, so stored settings and the "FB" header carry from test to test unless a test writes
 * them first. Scenes seen here: 3 main menu, 4 settings, 5 help, 6 about.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1-4: sound prompt, title, main menu, settings, help and about; the "FB" header GameState reads. */
public class MenuTest {
    /**
     * BACK here is the right soft key, not Phone.BACK ('0'). The same key answers the sound prompt
     * with no and leaves a screen.
     */
    private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
        FIRE = Phone.FIRE, BACK = Phone.RIGHT_SOFT;

    @Test
    public void soundYesTitleMusicMenuItemsAndExit() throws Exception {
        // Two frames reach the sound prompt. The left soft key answers yes, which is stored as the
        // single byte 1 in record 1 of "GameEffect".
        Phone p = Phone.start().restart().frames(2).key(Phone.LEFT_SOFT);
        assertEquals(1, p.scene());
        assertArrayEquals(new byte[] {1}, RecordStoreUtil.readRecord("GameEffect", 1));
        // Forty frames carry the game to the title, where track 0 must have started.
        p.frames(40);
        assertTrue(Phone.started(0));
        p.key(FIRE);
        MenuScreen m = p.menu();
        assertArrayEquals(new String[] {"开始游戏", "设置", "帮助", "关于"}, m.menuItems);
        // From the first of four items, UP then four DOWNs end on index 3, the last. Three UPs
        // return to 开始游戏, whose FIRE sets mode 1; BACK resets both mode and cursor to 0.
        p.keys(UP, DOWN, DOWN, DOWN, DOWN);
        assertEquals(3, m.cursor);
        p.keys(UP, UP, UP, FIRE);
        assertEquals(1, m.mode);
        p.key(BACK);
        assertEquals(0, m.mode);
        assertEquals(0, m.cursor);
        p.keys(DOWN, FIRE);
        // Leaving settings with BACK brings back scene 3 with the cursor still on 设置, index 1.
        assertEquals(4, p.scene());
        p.key(BACK);
        assertEquals(3, p.scene());
        assertEquals(1, p.menu().cursor);
        p.key(BACK);
        assertTrue(p.canvas.stopped);
        SoundEffects.setSoundEnabled(false);
    }

    @Test
    public void settingsSwitchesPersistAcrossRestart() throws Exception {
        Phone p = Phone.start().toMenu(BACK);
        // Vibration is switched on first, so turning it off below is a change that has to be
        // stored.
        SoundEffects.setVibrationEnabled(true);
        p.keys(DOWN, FIRE);
        MenuScreen s = p.menu();
        assertEquals(4, p.scene());
        // The items are difficulty, sound and vibration: DOWN DOWN RIGHT turns vibration off, and
        // UP LEFT turns sound on.
        assertArrayEquals(new String[] {"简单", "关闭", "开启"}, s.menuItems);
        p.keys(DOWN, DOWN, RIGHT);
        assertEquals("关闭", s.menuItems[2]);
        p.keys(UP, LEFT);
        assertEquals("开启", s.menuItems[1]);
        p.key(BACK);
        assertEquals(3, p.scene());
        // After the restart, sound reads on and vibration off. Answering the prompt with no then
        // turns sound off, and '5' leaves the title, so settings show 关闭 twice.
        p = p.restart();
        assertEquals(true, SoundEffects.isSoundEnabled());
        assertEquals(false, SoundEffects.isVibrationEnabled());
        p.frames(2).key(BACK).frames(40).key('5').keys(DOWN, FIRE);
        assertArrayEquals(new String[] {"简单", "关闭", "关闭"}, p.menu().menuItems);
    }

    @Test
    public void difficultyBoundedByMinOfThreeAndOnePlusUnlockLevel() throws Exception {
        String[] names = {"简单", "正常", "困难", "恶夜"};
        // Pairs of header unlock level and the highest difficulty reachable, min(3, 1 + unlock): 0
        // gives 1, 1 gives 2, 5 gives 3.
        int[][] unlockAndTop = {{0, 1}, {1, 2}, {5, 3}};
        for (int[] c : unlockAndTop) {
            Phone.saveHeader(c[0], 0, 0);
            // In settings, three RIGHTs push difficulty as far as it goes; four LEFTs bring it
            // back to 0 (简单).
            Phone p = Phone.start().toMenu(BACK).keys(DOWN, FIRE, RIGHT, RIGHT, RIGHT, FIRE);
            assertEquals(c[1], p.state.difficulty);
            assertEquals(names[c[1]], p.menu().menuItems[0]);
            p.keys(LEFT, LEFT, LEFT, LEFT);
            assertEquals(0, p.state.difficulty);
        }
    }

    @Test
    public void fbStoreCreatedThenHeaderReadBackAfterRestart() throws Exception {
        Phone.start();
        // start() comes first so the host is running; deleting "FB" makes the restart create it
        // again.
        RecordStore.deleteRecordStore("FB");
        Phone p = Phone.start().restart();
        // The new store holds two equal 429-byte records whose first six bytes are 0,0,0,1,1,0.
        byte[] made = RecordStoreUtil.readRecord("FB", 2);
        assertEquals(429, made.length);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0}, java.util.Arrays.copyOf(made, 6));
        assertArrayEquals(made, RecordStoreUtil.readRecord("FB", 1));
        // Header bytes 0..2 become unlockLevel, chapter and saveFlag on the next restart, while
        // difficulty stays 0.
        Phone.saveHeader(2, 3, 1);
        p = p.restart();
        assertEquals(2, p.state.unlockLevel);
        assertEquals(3, p.state.chapter);
        assertEquals(1, p.state.saveFlag);
        assertEquals(0, p.state.difficulty);
    }

    @Test
    public void helpScrollsWithinItsTextAndAboutShowsItsText() throws Exception {
        Phone p = Phone.start().toMenu(BACK).keys(DOWN, DOWN, FIRE);
        assertEquals(5, p.scene());
        ScrollPanel help = p.menu().panel;
        p.key(DOWN);
        // One DOWN scrolls the text up (offset below 0). Forty DOWNs stop at scrollMin, and forty
        // UPs stop at 0.
        assertTrue(help.scrollOffset < 0);
        for (int i = 0; i < 40; i++) {
            p.key(DOWN);
        }
        assertEquals(help.scrollMin, help.scrollOffset);
        assertTrue(help.scrollMin < 0);
        for (int i = 0; i < 40; i++) {
            p.key(UP);
        }
        assertEquals(0, help.scrollOffset);
        // '0' leaves help for the menu, where the cursor is still on 帮助, so DOWN FIRE opens 关于.
        p.key('0').keys(DOWN, FIRE);
        assertEquals(6, p.scene());
        // The third line is the version text with padding, hence trim().
        assertEquals("V.1.0.1", p.menu().menuItems[2].trim());
        p.key(BACK);
        assertEquals(3, p.scene());
        assertEquals(3, p.menu().cursor);
    }

    @Test
    public void fontWrapsACharWiderThanTheLineAndDrawsFromAnOffset() throws Exception {
        BitmapFont font = Phone.start().state.font;
        // Width 3 is narrower than a char, so each char gets a line of its own.
        assertArrayEquals(new String[] {"a", "b"}, font.wrapText("ab".toCharArray(), 3));
        Image image = Image.createImage(20, 12);
        Painter painter = new Painter((short) 0);
        painter.graphics = image.getGraphics();
        // Starting at offset 1 with one char, only "b" is drawn on the 20x12 image, which starts
        // white as a mutable MIDP image does.
        font.drawChars(painter, 0, 2, "ab".toCharArray(), 1, 1); // the "b" alone
        int[] rgb = new int[20 * 12];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 12);
        int drawn = 0;
        for (int c : rgb) {
            // Any pixel whose RGB is not white counts as drawn; the alpha bits are masked off.
            drawn += (c & 0xffffff) != 0xffffff ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }
}
