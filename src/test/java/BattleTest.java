import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 5-9 and 13 in the battle (story start, player turn, enemy turn, pause menu, end of a stage, sound), then the rules under them. */
public class BattleTest {
    private static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT,
        RIGHT = Phone.RIGHT, BACK = Phone.BACK, PAUSE = Phone.RIGHT_SOFT, NO = Phone.RIGHT_SOFT, YES = Phone.LEFT_SOFT;

    private static boolean between(int lo, int v, int hi) {
        return lo <= v && v <= hi;
    }

    /** SoundEffects' last request: the track, and whether it loops. */
    private static String request() throws Exception {
        Field index = SoundEffects.class.getDeclaredField("pendingIndex");
        Field loop = SoundEffects.class.getDeclaredField("loopEnabled");
        index.setAccessible(true);
        loop.setAccessible(true);
        return index.get(null) + (loop.getBoolean(null) ? " loop" : " once");
    }

    @Test
    public void storyModeLoadsStageOneAndPlaysItsScript() throws Exception {
        Phone p = Phone.intro(NO);
        p.key(FIRE);
        assertEquals(10, p.scene());
        p.frames(30);
        assertEquals(9, p.scene());
        BattleScreen b = p.battle();
        assertEquals(1, p.state.stage);
        assertEquals(3, b.playerUnits.length);
        assertEquals(2, b.enemyUnits.length);
        assertEquals(3, b.mode);
        assertArrayEquals(new byte[] {0, 1, 2, 0}, b.dialogSpeakers);
        assertEquals("山贼来袭了!", b.dialogLines[b.chosenOption]);
        p.keys(FIRE, FIRE, FIRE);
        assertEquals("大家上吧!", b.dialogLines[b.chosenOption]);
        p.key(FIRE);
        assertEquals(4, b.mode);
        assertEquals(15, b.actionMode);
        p.key(FIRE);
        assertEquals(17, b.actionMode);
        p.key(FIRE);
        assertEquals(21, b.mode);
        p.key(FIRE);
        assertEquals(6, b.mode);
        assertEquals(1, p.state.phase);
    }

    @Test
    public void playerMovesAttacksTakesTheCounterAndLevelsUp() throws Exception {
        Phone p = Phone.intro(NO);
        BattleScreen b = p.play(1);
        Unit sword = b.playerUnits[0];
        Unit bandit = b.enemyUnits[0];
        sword.progress = 195;
        p.keys(FIRE, FIRE); // the 剑士 under the cursor, 移动
        assertEquals(4, b.actionMode);
        p.keys(RIGHT, RIGHT, FIRE).frames(3); // walks two tiles, next to a 山贼
        assertEquals(4 * 24, sword.x);
        assertEquals(6, b.actionMode);
        assertEquals(1, b.aiRole);
        assertEquals(0, b.choiceFlags[0]);
        p.keys(FIRE, FIRE); // 攻击, the 山贼 the cursor jumped to
        assertEquals(8, b.actionMode);
        int damage = b.attackDamages[0];
        assertTrue(between(-13, damage, -11));
        p.frames(40);
        assertEquals(0, b.actionMode);
        assertEquals(22 + damage, bandit.hp);
        assertEquals(2, sword.progress / 100);
        assertEquals(54, sword.frames[0]);
        assertTrue(between(51, sword.hp, 53));
        assertEquals(2, sword.state);
    }

    @Test
    public void skillsCostMpHealAndDamageThenStatusAndWait() throws Exception {
        Phone p = Phone.intro(NO);
        BattleScreen b = p.play(1);
        Unit sword = b.playerUnits[0];
        Unit mage = b.playerUnits[1];
        sword.hp = 10;
        p.keys('9', FIRE, RIGHT, FIRE); // next unit (法师), 法术
        assertEquals(1, b.activeUnitIndex);
        assertEquals(10, b.actionMode);
        assertArrayEquals(new int[] {0, 1, 3, 5}, b.animFrames);
        p.keys(DOWN, DOWN, FIRE); // 治疗: the cursor goes to the hurt 剑士
        assertEquals(11, b.actionMode);
        assertEquals(sword.x, b.cursorX);
        p.key(FIRE).frames(30);
        assertEquals(10 + 22, sword.hp);
        assertEquals(24 - 24 * 20 / 100, mage.mp);
        assertEquals(2, mage.state);
        p.keys('9', '9', FIRE, FIRE, RIGHT, FIRE).frames(3); // the 剑士 moves a tile right
        p.keys(FIRE, FIRE, FIRE).frames(30); // 法术, 雷击 (2 x MP) on the 山贼
        assertEquals(22 - 2 * 10, b.enemyUnits[0].hp);
        assertEquals(10 - 10 * 60 / 100, sword.mp);
        b.cursorX = mage.x; // the 法师 has acted: confirm shows its description, not the 剑士's
        b.cursorY = mage.y;
        p.key(FIRE);
        assertEquals(13, b.actionMode);
        assertTrue(b.labels[mage.kind].startsWith(b.battleScreen.lines[0].trim()));
        p.key(BACK);
        p.keys('9', FIRE, LEFT, LEFT, FIRE); // the last 剑士: 状态
        assertEquals(13, b.actionMode);
        assertEquals(2, b.targetIds[0]);
        p.keys(BACK, LEFT, FIRE); // 待机: nobody left to act, so the enemies' turn
        assertEquals(12, b.mode);
    }

    @Test
    public void enemyTurnMovesAttacksCastsAndPassesBack() throws Exception {
        Phone p = Phone.intro(NO);
        BattleScreen b = p.play(3);
        Unit bandit = b.enemyUnits[0];
        Unit caster = b.enemyUnits[4];
        for (int i = 0; i < 3; i++) {
            // sturdy 山贼: no counter-attack leaves one needing the caster's 治疗
            b.enemyUnits[i].frames[0] = 99;
            b.enemyUnits[i].hp = 99;
        }
        caster.x = 5 * 24;
        caster.y = 7 * 24;
        b.updateOccupancy(caster); // a 妖道 two tiles from the party
        p.keys(FIRE, LEFT, FIRE); // 结束回合
        assertEquals(12, b.mode);
        for (int i = 0; i < 600 && b.mode != 6; i++) {
            p.frames(1);
        }
        assertEquals(6, b.mode);
        assertEquals(2, b.turn);
        assertTrue(bandit.x != 24);
        int hurt = 0;
        int sealed = 0;
        for (Unit u : b.playerUnits) {
            hurt += u.hp < u.frames[0] ? 1 : 0;
            sealed += u.statusTurns == 3 ? 1 : 0;
        }
        assertTrue(hurt > 0);
        assertEquals(1, sealed);
        assertEquals(16 - 16 * 30 / 100 + 16 / 10, caster.mp);
    }

    @Test
    public void pauseMenuEntriesSettingsAndMainMenuResumeTheSameBattle() throws Exception {
        Phone p = Phone.intro(NO);
        BattleScreen b = p.play(1);
        p.key(PAUSE);
        assertEquals(6, p.state.phase);
        p.key(FIRE);
        assertEquals(1, p.state.phase);
        p.keys(PAUSE, DOWN, FIRE); // 小地图
        assertEquals(15, b.actionMode);
        p.keys(FIRE, DOWN, FIRE); // 任务
        assertEquals(17, b.actionMode);
        p.keys(BACK, DOWN, FIRE); // 撤退? (kept for the end)
        assertEquals(18, b.actionMode);
        p.keys(BACK, DOWN, FIRE); // 保存游戏: saved
        assertEquals(20, b.actionMode);
        p.keys(FIRE, DOWN, FIRE); // 设置
        assertEquals(4, p.scene());
        p.key(BACK).frames(40);
        assertSame(b, p.battle());
        assertEquals(6, b.mode);
        assertEquals(1, p.state.phase);
        p.key(Phone.LEFT_SOFT);
        assertEquals(3, p.scene());
        assertEquals("返回游戏", p.menu().menuItems[0]);
        p.key(FIRE).frames(40);
        assertSame(b, p.battle());
        assertEquals(6, b.mode);
        p.keys(PAUSE, UP, FIRE); // 返回主菜单
        assertEquals(3, p.scene());
        p.key(FIRE).frames(40);
        assertSame(b, p.battle());
        p.keys(PAUSE, UP, UP, UP, UP, FIRE, Phone.POUND); // 撤退, #: 是
        assertEquals(15, b.mode);
        p.frames(10);
        assertEquals(19, b.mode);
    }

    @Test
    public void reachingTheGoalAreaWinsAndLeadsToTheNextStage() throws Exception {
        Phone p = Phone.intro(NO);
        BattleScreen b = p.play(2);
        Unit lead = b.playerUnits[0];
        lead.x = 9 * 24;
        lead.y = 24;
        b.updateOccupancy(lead);
        b.scrollTo(new int[] {lead.x, lead.y}); // a 剑士 that may reach the goal, one tile short of it
        p.keys(FIRE, FIRE, RIGHT, FIRE).frames(3); // 移动 into the goal area
        assertEquals(10 * 24, lead.x);
        p.keys(RIGHT, RIGHT, FIRE); // 待机
        assertEquals(16, b.mode);
        p.frames(10);
        assertEquals(18, b.mode);
        for (int i = 0; i < 5 && b.mode == 18; i++) {
            p.key(FIRE);
        }
        p.frames(30);
        assertEquals(3, p.state.stage);
        assertEquals(3, b.mode);
        assertEquals("敌人包围了营地.", b.dialogLines[0]);
    }

    @Test
    public void lastUnitFallingLosesThenTheStageIsReplayed() throws Exception {
        Phone p = Phone.intro(NO);
        BattleScreen b = p.play(1);
        for (int i = 1; i < 3; i++) {
            b.playerUnits[i].state = 4;
            b.updateOccupancy(b.playerUnits[i]);
        }
        b.playerUnits[0].hp = 1; // the last 剑士, at 1 hp, attacks and falls to the counter
        p.keys(FIRE, FIRE, RIGHT, RIGHT, FIRE).frames(3);
        p.keys(FIRE, FIRE).frames(30);
        assertEquals(0, b.playerUnits[0].hp);
        assertEquals(17, b.mode);
        p.frames(10);
        assertEquals(19, b.mode);
        p.key(Phone.POUND).frames(30); // 再战? #: 是
        assertEquals(1, p.state.stage);
        assertEquals(3, b.mode);
        for (Unit u : b.playerUnits) {
            assertEquals(1, u.state);
            assertEquals(u.frames[0], u.hp);
        }
    }

    @Test(timeout = 20000) // a deadlocked sound request fails the test instead of hanging it
    public void turnMusicAndTheAttackSoundPlayThroughSoundEffects() throws Exception {
        Phone p = Phone.intro(YES);
        BattleScreen b = p.play(1);
        assertEquals("2 loop", request());
        assertTrue(Phone.started(2));
        p.keys(FIRE, FIRE, RIGHT, RIGHT, FIRE).frames(3);
        p.keys(FIRE, FIRE).frames(12); // the attack's effect has ended, its sound plays
        int sound = b.attackPower[b.spriteIndexTable[b.playerUnits[0].kind][6]];
        assertEquals(sound + " once", request());
        assertTrue(Phone.started(sound));
        p.frames(30).keys('9', FIRE, LEFT, FIRE); // 结束回合
        assertEquals(12, b.mode);
        assertEquals("1 loop", request());
        Field f = SoundEffects.class.getDeclaredField("players");
        f.setAccessible(true);
        Player[] players = (Player[]) f.get(null);
        assertTrue(Phone.started(1));
        players[3] = null;
        synchronized (SoundEffects.class) { // held as queuePlay holds it while it waits on busy
            SoundEffects.play(3, false); // three requests in a row: none waits forever, each plays its own track
            Thread.sleep(300);
            SoundEffects.play(1, false);
            SoundEffects.play(0, true);
        }
        assertTrue(Phone.started(0));
        assertTrue(players[3] != null);
        SoundEffects.setSoundEnabled(false);
    }

    @Test
    public void damageFollowsAttackTerrainFlankCounterAndLevelFloor() throws Exception {
        BattleScreen b = Phone.intro(NO).play(1);
        Unit sword = b.playerUnits[0];
        Unit bandit = b.enemyUnits[0];
        // 剑士 attack 24 against 山贼 defence 6 on grass: (24 - 6 / 2) / 2 = 10, then 1..3 at random
        assertTrue(between(-13, b.computeDamage(bandit, sword, 0, (byte) 0), -11));
        assertTrue(between(-6, b.computeDamage(bandit, sword, 0, (byte) 1), -4)); // counter: a third
        Unit other = b.playerUnits[2];
        other.x = 5 * 24;
        b.updateOccupancy(other); // a second 剑士 beside the 山贼: +33%
        assertEquals(33, b.moveCost(sword, new int[] {5, 4}));
        assertTrue(between(-16, b.computeDamage(bandit, sword, 33, (byte) 0), -14));
        sword.x = 8 * 24;
        sword.y = 0; // attacking from a hill: attack +30%
        assertTrue(between(-17, b.computeDamage(bandit, sword, 0, (byte) 0), -15));
        bandit.progress = 500; // (12 - 14 / 2) / 2 = 2 is raised to the attacker's level 5
        assertTrue(between(-8, b.computeDamage(other, bandit, 0, (byte) 0), -6));
    }

    @Test
    public void reachCountsTerrainStopsBesideFoesAndThePathAvoidsTheForest() throws Exception {
        BattleScreen b = Phone.intro(NO).play(1);
        Unit sword = b.playerUnits[0];
        // the 剑士 (move 4) at (2,4): forest costs 2, hill 3, river is impassable, and a tile
        // beside a 山贼 is reached with nothing left
        b.markReachable(new int[] {2, 4}, (byte) 4, (byte) 1, (byte) 0);
        assertEquals(0, b.firstColumn);
        assertEquals(0, b.enemyCount);
        byte[][] reach = b.mapLayout;
        assertEquals(4, reach[4][2]);
        assertEquals(3, reach[3][2]);
        assertEquals(1, reach[3][1]);
        assertEquals(1, reach[5][2]);
        assertEquals(0, reach[4][4]);
        assertEquals(-100, reach[4][5]);
        assertEquals(-100, reach[7][1]);
        b.buildPath(sword, new int[] {24, 48}); // to (1,2) round the forest at (1,3)
        assertArrayEquals(new byte[][] {{2, 3}, {2, 2}, {1, 2}}, b.pathTiles);
        // the 法师's attack: two tiles straight, not diagonal, not its own tile
        b.markReachable(new int[] {1, 5}, b.getTierValue(b.playerUnits[1]), (byte) 3, (byte) 0);
        assertEquals(-100, b.mapLayout[5 - b.enemyCount][1 - b.firstColumn]);
        assertEquals(-100, b.mapLayout[4 - b.enemyCount][2 - b.firstColumn]);
        assertEquals(0, b.mapLayout[5 - b.enemyCount][3 - b.firstColumn]);
    }

    @Test
    public void experienceScalesByLevelGapAndLevelsScaleTheStats() throws Exception {
        BattleScreen b = Phone.intro(NO).play(1);
        Unit u = b.playerUnits[0];
        u.progress = 180; // same level: (30 * 50% + 10 for a kill) in full
        assertTrue(u.advanceProgress(30, 50, 10, 1));
        assertEquals(180 + 25, u.progress);
        u.progress = 300; // two levels above the foe: 60%
        assertTrue(!u.advanceProgress(30, 50, 0, 1));
        assertEquals(300 + 15 * 60 / 100, u.progress);
        u.progress = 900; // nine above: no less than 10%
        u.advanceProgress(30, 50, 0, 0);
        assertEquals(901, u.progress);
        u.progress = 9890;
        u.advanceProgress(30, 100, 10, 99);
        assertEquals(9900, u.progress);
        // 剑士 45/10/24/14, move 4: 80% at level 0, +20% a level
        assertArrayEquals(new short[] {36, 8, 19, 11, 4}, b.getScaledStats(0, 0));
        assertArrayEquals(new short[] {63, 14, 33, 19, 4}, b.getScaledStats(0, 3));
    }

    @Test
    public void aiSkillChoiceByNeedKindAndLevel() throws Exception {
        BattleScreen b = Phone.intro(NO).play(1);
        Unit mage = b.playerUnits[1];
        // 0 heal (治疗; 复苏 once unlocked), 1 cure (净化), 2 one-tile attack (火球), 3 area (烈焰)
        assertEquals(3, b.pickTrapType(mage, (byte) 0));
        assertEquals(5, b.pickTrapType(mage, (byte) 1));
        assertEquals(0, b.pickTrapType(mage, (byte) 2));
        assertEquals(1, b.pickTrapType(mage, (byte) 3));
        mage.progress = 200;
        assertEquals(4, b.pickTrapType(mage, (byte) 0));
        Unit sword = b.playerUnits[0];
        assertEquals(-1, b.pickTrapType(sword, (byte) 2)); // 雷击 is never the AI's; 封印 from level 2
        sword.progress = 200;
        assertEquals(6, b.pickTrapType(sword, (byte) 2));
        Unit enemy = b.enemyUnits[0];
        assertEquals(-1, b.pickTrapType(enemy, (byte) 0));
        enemy.kind = 3; // 妖道: 封印 over 火球
        assertEquals(6, b.pickTrapType(enemy, (byte) 2));
        assertEquals(3, b.pickTrapType(enemy, (byte) 0));
    }

    @Test
    public void stageGoalsAndDefeatAreCheckedByUpdateState() throws Exception {
        BattleScreen b = Phone.intro(NO).play(1);
        // stage 1: every key enemy (-2) fallen
        b.enemyUnits[0].state = 4;
        b.updateState();
        assertEquals(6, b.mode);
        b.enemyUnits[1].state = 3;
        b.updateState();
        assertEquals(16, b.mode);
        b.enemyUnits[1].state = 1;
        b.mode = 6;
        b.endFlag = -2; // goal area: a unit marked -4 inside it
        b.goalMinX = b.goalMaxX = 2;
        b.goalMinY = b.goalMaxY = 4;
        b.updateState();
        assertEquals(6, b.mode);
        b.playerUnits[0].dir = -4;
        b.updateState();
        assertEquals(16, b.mode);
        b.mode = 6;
        b.playerUnits[0].dir = -2;
        b.endFlag = 4; // hold out 4 turns
        b.turn = 4;
        b.updateState();
        assertEquals(6, b.mode);
        b.turn = 5;
        b.updateState();
        assertEquals(16, b.mode);
        b.mode = 6;
        b.turn = 1;
        for (Unit u : b.playerUnits) {
            u.state = 2; // all done: the turn ends
        }
        b.updateState();
        assertEquals(8, b.mode);
        for (Unit u : b.playerUnits) {
            u.state = 3; // all fallen: lost
        }
        b.updateState();
        assertEquals(17, b.mode);
    }
}
