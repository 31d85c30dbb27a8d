import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host, stops the frame thread from
 * painting and steps the frames by hand, so that tests run the game's own loop deterministically.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int POUND = '#', BACK = '0', NEXT = '9';

    private static boolean hostStarted;
    final GameMidlet midlet;
    final ScreenSwitcher canvas;
    final GameState state;
    private final Graphics g = Image.createImage(176, 208).getGraphics();

    private Phone(GameMidlet midlet, ScreenSwitcher canvas) throws Exception {
        this.midlet = midlet;
        this.canvas = canvas;
        Field f = ScreenSwitcher.class.getDeclaredField("state");
        f.setAccessible(true);
        this.state = (GameState) f.get(canvas);
        synchronized (canvas) {
            canvas.paused = true;
        }
    }

    /** The MIDlet the host started (once per test JVM; its record stores live in memory). */
    static synchronized Phone start() throws Exception {
        if (!hostStarted) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            hostStarted = true;
        }
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        Field f = GameMidlet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        return new Phone(midlet, (ScreenSwitcher) f.get(midlet));
    }

    /** A fresh start of the game on the same phone (the record stores are kept), as after a restart. */
    Phone restart() throws Exception {
        synchronized (canvas) {
            canvas.paused = true;
        }
        ScreenSwitcher again = new ScreenSwitcher(midlet, (byte) 0, (short) 36, (short) 4);
        return new Phone(midlet, again);
    }

    Phone frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
        return this;
    }

    Phone key(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        return frames(1);
    }

    Phone keys(int... keyCodes) {
        for (int k : keyCodes) {
            key(k);
        }
        return this;
    }

    int scene() {
        return canvas.getCurrentScene();
    }

    MenuScreen menu() {
        return (MenuScreen) canvas.scenes[canvas.getCurrentScene()];
    }

    BattleScreen battle() {
        return (BattleScreen) canvas.scenes[9];
    }

    /** Shows screen n directly, as the game's own switch does. */
    Phone show(int screen) {
        canvas.showScreen((byte) screen);
        return this;
    }

    /** Header bytes 0..2 (unlockLevel, chapter, saveFlag) in both "FB" records, the rest as 清除存档 leaves them. */
    static void saveHeader(int unlock, int chapter, int flag) throws Exception {
        start();
        byte[] d = new byte[429];
        d[0] = (byte) unlock;
        d[1] = (byte) chapter;
        d[2] = (byte) flag;
        d[3] = d[4] = 1;
        RecordStoreUtil.updateRecord("FB", 1, d);
        RecordStoreUtil.updateRecord("FB", 2, d);
    }

    /** A restart answered with the given soft key at the sound prompt, then splash and title: the main menu. */
    Phone toMenu(int soundAnswer) throws Exception {
        Phone q = restart().frames(2).key(soundAnswer).frames(40).key('5');
        if (q.scene() != 3) {
            throw new AssertionError("not on the main menu: scene " + q.scene());
        }
        return q;
    }

    /** Blank "FB" records, restart, the sound prompt answered with the given soft key, title, 开始游戏 -> 故事模式. */
    static Phone intro(int answer) throws Exception {
        saveHeader(0, 0, 0);
        Phone p = start().toMenu(answer).keys(FIRE, FIRE);
        if (p.scene() != 7) {
            throw new AssertionError("not in the intro: scene " + p.scene());
        }
        return p;
    }

    /** Whether SoundEffects' player for track i has started, waiting up to 3 s for its thread. */
    static boolean started(int i) throws Exception {
        Field f = SoundEffects.class.getDeclaredField("players");
        f.setAccessible(true);
        for (int n = 0; n < 30; n++) {
            Player player = ((Player[]) f.get(null))[i];
            if (player != null && player.getState() == Player.STARTED) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** From the intro (scene 7), the given stage loaded, its script, minimap, mission and hint passed: the player's turn. */
    BattleScreen play(int stage) {
        state.stage = (byte) stage;
        key(FIRE).frames(30);
        BattleScreen b = battle();
        for (int i = 0; i < 12 && b.mode != 6; i++) {
            key(FIRE);
        }
        frames(6);
        if (b.mode != 6) {
            throw new AssertionError("not the player's turn: mode " + b.mode);
        }
        return b;
    }
}
