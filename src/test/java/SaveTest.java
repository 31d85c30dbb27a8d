/*
 * Plays stages to their end, saves from the pause menu, uses encounter mode and 清除存档, and checks
 * the bytes written to the "FB" store. Each "FB" record starts with nine header bytes followed by
 * 28-byte unit records. The player slots come first, so the first enemy sits in slot 15 and enemy
 * i's hp is at 9 + (15 + i) * 28 + 8. saveProgress and loadProgress take a type byte that decides
 * which record is written or read, and how much of it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 9 (end of the last stage), 10, 11, 12 and the layout of the "FB" store. */
public class SaveTest {
    private static final int FIRE = Phone.FIRE, DOWN = Phone.DOWN, LEFT = Phone.LEFT;

    /** Every enemy fallen, turn 5; the unit under the cursor waits (待机): won; then the closing text. */
    private static void win(Phone p, BattleScreen b) {
        // State 3 marks every enemy fallen. Turn 5 is past a four-turn hold-out too, so both stage
        // 1's fallen-enemy goal and a hold-out goal count as met.
        for (Unit u : b.enemyUnits) {
            u.state = 3;
        }
        b.turn = 5;
        // Ten frames let the screen settle. FIRE then opens the unit's actions and three LEFTs
        // reach 待机. Mode 16 is the win and 18 the closing text, which FIRE pages through, capped
        // at ten presses.
        p.frames(10).keys(FIRE, LEFT, LEFT, LEFT, FIRE);
        assertEquals(16, b.mode);
        p.frames(10);
        assertEquals(18, b.mode);
        for (int i = 0; i < 10 && p.scene() == 9 && b.mode == 18; i++) {
            p.key(FIRE);
        }
    }

    /**
     * Reads a four-byte int at offset at, in RecordStoreUtil.bytesToInt's byte order.
     */
    private static int intAt(byte[] d, int at) {
        return RecordStoreUtil.bytesToInt(d[at], d[at + 1], d[at + 2], d[at + 3]);
    }

    @Test
    public void winningAStageSavesTheLevelsAndGoesToTheNext() throws Exception {
        Phone p = Phone.intro(Phone.RIGHT_SOFT);
        BattleScreen b = p.play(1);
        // 777 lands at 9 + 28 + 16, the progress field of the second player slot in record 2, and
        // the unit still has it in the next stage.
        b.playerUnits[1].progress = 777;
        win(p, b);
        assertEquals(2, p.state.stage);
        assertEquals(777, intAt(RecordStoreUtil.readRecord("FB", 2), 9 + 28 + 16));
        // Forty frames later, the same BattleScreen holds stage 2 in its script mode 3.
        p.frames(40);
        assertSame(b, p.battle());
        assertEquals(3, b.mode);
        assertEquals(777, b.playerUnits[1].progress);
    }

    @Test
    public void lastStageShowsTheEndingAndUnlocks() throws Exception {
        Phone p = Phone.intro(Phone.RIGHT_SOFT);
        // Winning stage 3, the last, shows the ending (scene 8) and raises unlockLevel to 1, which
        // the restart reads back. FIRE leaves the ending for the main menu.
        win(p, p.play(3));
        assertEquals(8, p.scene());
        assertEquals(1, p.state.unlockLevel);
        p.key(FIRE);
        assertEquals(3, p.scene());
        assertEquals(1, p.restart().state.unlockLevel);
    }

    @Test
    public void pauseMenuSaveIsOfferedAndResumedAfterRestart() throws Exception {
        Phone p = Phone.intro(Phone.RIGHT_SOFT);
        BattleScreen b = p.play(1);
        // These values differ from a fresh stage 1, so the reload can be told apart.
        b.playerUnits[0].hp = 7;
        b.playerUnits[2].progress = 350;
        b.enemyUnits[1].hp = 3;
        b.turn = 2;
        // The right soft key pauses, four DOWNs reach 保存游戏, and actionMode 20 means it saved.
        p.frames(10).keys(Phone.RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE).frames(2);
        assertEquals(20, b.actionMode);
        // Back on the main menu, 开始游戏 now offers the save first, named with its stage.
        p = p.toMenu(Phone.RIGHT_SOFT).key(FIRE);
        assertEquals("读取存档: 关卡1", p.menu().slotItems[0]);
        p.key(FIRE).frames(40);
        BattleScreen c = p.battle();
        // Loading builds a new BattleScreen in mode 4 with the saved hp, progress, enemy hp and
        // turn. Max hp is rebuilt for level 3, from progress 350 / 100.
        assertNotSame(b, c);
        assertEquals(4, c.mode);
        assertEquals(7, c.playerUnits[0].hp);
        assertEquals(350, c.playerUnits[2].progress);
        assertEquals(c.getScaledStats(c.playerUnits[2].kind, 3)[0], c.playerUnits[2].frames[0]);
        assertEquals(3, c.enemyUnits[1].hp);
        assertEquals(2, c.turn);
    }

    @Test
    public void encounterModeIsLockedUntilUnlockedThenStartsTheChosenStage() throws Exception {
        Phone.saveHeader(0, 0, 0);
        // With unlock level 0, choosing 遭遇模式 gives mode 2 with no left label, and one more FIRE
        // stays on the main menu.
        Phone p = Phone.start().toMenu(Phone.RIGHT_SOFT).keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(2, p.menu().mode);
        assertEquals("", p.menu().leftLabel);
        assertEquals(3, p.scene());
        // With unlock 1, the same choice lists the stage names in saveNames. DOWN FIRE starts
        // stage 2 with encounterMode 1, straight into mode 4.
        Phone.saveHeader(1, 0, 0);
        p = p.toMenu(Phone.RIGHT_SOFT).keys(FIRE, DOWN, FIRE);
        assertArrayEquals(new String[] {"01. 初战山道", "02. 突破城门", "03. 坚守营地"}, p.state.saveNames);
        p.keys(DOWN, FIRE).frames(40);
        assertEquals(9, p.scene());
        assertEquals(2, p.state.stage);
        assertEquals(1, p.state.encounterMode);
        assertEquals(4, p.battle().mode);
    }

    @Test
    public void clearSaveAsksThenDropsTheSaveAndTheLoadEntry() throws Exception {
        // Chapter 2 and save flag 1 make the menu show four entries, the load entry among them.
        // Three DOWNs pick 清除存档, and mode 3 asks for confirmation.
        Phone.saveHeader(1, 2, 1);
        Phone p = Phone.start().toMenu(Phone.RIGHT_SOFT).keys(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, p.menu().mode);
        // The right soft key declines: nothing changes, and record 2 still holds chapter 2.
        p.key(Phone.RIGHT_SOFT);
        assertEquals(1, p.menu().mode);
        assertEquals(4, p.menu().slotItems.length);
        assertEquals(2, RecordStoreUtil.readRecord("FB", 2)[1]);
        // Asking again and confirming with the left soft key leaves three entries. Both records
        // keep unlock level 1 but zero the chapter and flag, and a restart still shows three.
        p.keys(FIRE, Phone.LEFT_SOFT);
        assertEquals(1, p.menu().mode);
        assertArrayEquals(new String[] {"故事模式", "遭遇模式", "清除存档"}, p.menu().slotItems);
        for (int r = 1; r <= 2; r++) {
            assertArrayEquals(new byte[] {1, 0, 0, 1, 1, 0}, java.util.Arrays.copyOf(RecordStoreUtil.readRecord("FB", r), 6));
        }
        assertEquals(3, p.toMenu(Phone.RIGHT_SOFT).key(FIRE).menu().slotItems.length);
    }

    /** A battle object with stage 1 loaded (tables and units), not started. */
    private static BattleScreen stage1(Phone p) {
        // The screen is built but never shown. The stage tables have to be loaded before
        // loadStage(1) places the units.
        BattleScreen b = new BattleScreen(p.canvas, p.state);
        b.loadStageTables();
        b.loadStage(1);
        return b;
    }

    @Test
    public void unitRecordKeepsItsFieldsAtTheirOffsets() throws Exception {
        BattleScreen b = stage1(Phone.start());
        Unit u = new Unit(new byte[] {1, 4, 5, -2, 3, 0, 0, 0, 9});
        u.hp = 300;
        u.mp = -1;
        u.statusTurns = 2;
        u.state = 3;
        u.fainted = true;
        byte[] d = u.toBytes();
        // A unit record is 28 bytes: eight single bytes, then hp at 8, mp at 12 as a signed int so
        // -1 survives, and at 16 the int that type 1 restores as progress, here 300.
        assertEquals(28, d.length);
        assertArrayEquals(new byte[] {1, 4, 5, 2, 0, 3, 1, 9}, java.util.Arrays.copyOf(d, 8));
        assertEquals(300, intAt(d, 8));
        assertEquals(-1, intAt(d, 12));
        assertEquals(300, intAt(d, 16));

        // Copying the record to offset 12 of a larger array checks that loadFrom honours its start
        // offset.
        byte[] rec = new byte[40];
        System.arraycopy(d, 0, rec, 12, 28);
        Unit full = new Unit(new byte[9]);
        // Type 2 restores all 28 bytes and sets max hp to kind 1's scaled hp at level 3.
        full.loadFrom(rec, 12, (byte) 2, b);
        assertArrayEquals(d, full.toBytes());
        assertEquals(b.getScaledStats(1, 3)[0], full.frames[0]);
        // Type 1 restores only the fainted mark and the progress.
        Unit party = new Unit(new byte[9]);
        party.loadFrom(rec, 12, (byte) 1, b);
        assertEquals(true, party.fainted);
        assertEquals(300, party.progress);
        assertEquals(0, party.hp);
        assertEquals(0, party.x);
    }

    @Test
    public void saveWritesTheHeaderAndEachLoadTypeReadsItsPart() throws Exception {
        Phone p = Phone.start();
        // Deleting "FB" makes the restart create it afresh before the save.
        RecordStore.deleteRecordStore("FB");
        p = p.restart();
        byte[] fresh = RecordStoreUtil.readRecord("FB", 2);
        assertEquals(429, fresh.length);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 0}, java.util.Arrays.copyOf(fresh, 6));

        BattleScreen b = stage1(p);
        GameState g = p.state;
        g.unlockLevel = 2;
        g.stage = 1;
        g.chapter = 0;
        g.thirdSetting = 4;
        b.turn = 6;
        b.battleResult = 1;
        b.playerUnits[0].hp = 11;
        b.enemyUnits[1].hp = 22;
        // Type 2 writes both records: 9 header bytes, then 15 player and 2 enemy records. Header
        // bytes 0, 1, 2, 5 and 6 hold unlockLevel 2, stage 1, save flag 1, thirdSetting 4 and turn
        // 6.
        b.saveProgress((byte) 2);
        byte[] r1 = RecordStoreUtil.readRecord("FB", 1);
        assertEquals(9 + (15 + 2) * 28, r1.length);
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1, 4, 6, 2, 1}, java.util.Arrays.copyOf(r1, 9));
        assertEquals(22, intAt(r1, 9 + 16 * 28 + 8));
        assertArrayEquals(r1, RecordStoreUtil.readRecord("FB", 2));
        // saveProgress(1) rewrites record 2 only, without the enemies.
        b.playerUnits[0].progress = 450;
        b.saveProgress((byte) 1);
        // Record 1 still has progress 0 and record 2 has no enemy hp, so only record 2 was
        // rewritten.
        assertEquals(0, intAt(RecordStoreUtil.readRecord("FB", 1), 9 + 16));
        assertEquals(0, intAt(RecordStoreUtil.readRecord("FB", 2), 9 + 16 * 28 + 8));

        BattleScreen c = stage1(p);
        g.unlockLevel = g.chapter = g.saveFlag = g.thirdSetting = 0;
        // Type 0 reads the header only: unlockLevel, thirdSetting and turn come back, but unit hp
        // does not.
        c.loadProgress((byte) 0);
        assertEquals(2, g.unlockLevel);
        assertEquals(4, g.thirdSetting);
        assertEquals(6, c.turn);
        assertEquals(0, c.playerUnits[0].hp);
        g.thirdSetting = 0;
        c.turn = 1;
        // Type 1 reads chapter and flag from the header but not thirdSetting or turn. From record
        // 2's units it reads only progress, so progress is 450 while hp stays 0.
        c.loadProgress((byte) 1);
        assertEquals(1, g.chapter);
        assertEquals(1, g.saveFlag);
        assertEquals(0, g.thirdSetting);
        assertEquals(1, c.turn);
        assertEquals(450, c.playerUnits[0].progress);
        assertEquals(0, c.playerUnits[0].hp);
        // Type 2 reads record 1 in full: turn, battle result, hp 11 and enemy hp 22 return, and
        // progress is the 0 saved there.
        c.loadProgress((byte) 2);
        assertEquals(6, c.turn);
        assertEquals(1, c.battleResult);
        assertEquals(0, c.playerUnits[0].progress);
        assertEquals(11, c.playerUnits[0].hp);
        assertEquals(22, c.enemyUnits[1].hp);
    }
}
