/*
 * Runs a fixed-rate game loop on its own thread and forwards painting, key events and visibility
 * changes to the entry of scenes that sceneIndex selects. Subclasses fill scenes and implement
 * switchScene. Each frame, the loop requests a repaint and waits for it to finish. paint first
 * advances the scene through update, then draws it through a GfxContext wrapper shifted by the
 * centering offsets that layout computes. The synchronized scene methods share one lock, so
 * updating, drawing and key handling do not interleave. start begins the loop, and stop ends it,
 * after which the MIDlet is destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {

    protected byte sceneIndex;
    protected GameScreen[] scenes;
    private GfxContext graphics;
    private static Random random;
    private int frameDelay = 100;
    private MIDlet midlet;
    protected boolean stopped;
    protected boolean paused;
    protected boolean needsRedraw;
    private boolean centered = true;
    private int extraFrames;
    protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private int offsetX;
    private int offsetY;
    private int backgroundColor;

    public GameCanvas(final MIDlet _midlet, final short imageCount, final short soundCount) {
        midlet = _midlet;
        setFullScreenMode(true);

        graphics = new GfxContext(imageCount);
        // The new instance is not kept here, because its constructor stores itself in a static
        // field used by the static sound methods.
        new SoundManager(soundCount, Display.getDisplay(midlet));
    }

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public abstract void switchScene(byte index);

    protected final synchronized void hideScene() {
        scenes[sceneIndex].onHide();
    }

    protected final synchronized void paint(final Graphics g) {
        // Advances the scene extraFrames + 1 times per paint, matching the longer frame delay that
        // run uses for the same count.
        for (int i = 0; i <= extraFrames; i++) {
            updateScene();
        }
        g.setFont(font);
        graphics.setGraphics(g);

        graphics.translate(offsetX, offsetY);

        scenes[sceneIndex].paint(graphics);

        // Fill the borders around the centered 176x208 game area.
        if (offsetY > 0 || offsetX > 0) {
            // Undoes the centering shift and widens the clip, so the border fills land in screen
            // coordinates outside the area the scene drew.
            graphics.translate(-offsetX, -offsetY);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(backgroundColor);
        }
        if (offsetY > 0) {
            graphics.fillRect(0, 0, getWidth(), offsetY);
            graphics.fillRect(0, offsetY + 208, getWidth(), offsetY + 1);
        }
        if (offsetX > 0) {
            graphics.fillRect(0, offsetY, offsetX, 208);
            // The right strip is offsetX + 1 wide to cover the extra pixel when the spare width is
            // odd: with width 241, offsetX is 32 and the strip spans 208 to 240.
            graphics.fillRect(offsetX + 176, offsetY, offsetX + 1, 208);
        }
    }

    protected final synchronized void keyReleased(final int keyCode) {
        scenes[sceneIndex].keyReleased(keyCode);
    }

    protected final synchronized void keyPressed(final int keyCode) {
        scenes[sceneIndex].keyPressed(keyCode);
    }

    protected final synchronized void updateScene() {
        scenes[sceneIndex].update();
    }

    public final void setFrameDelay(final int delay) {
        frameDelay = delay;
    }

    public final void run() {
        while (!stopped) {
            // Frame budget in ms: a frameDelay of 80 with extraFrames 0 gives 80, so a frame that
            // took 30 ms then sleeps 50. A frame that overruns skips the sleep, and the next frame
            // begins at once.
            final int delay = frameDelay * (extraFrames + 1);
            final long beginTime = System.currentTimeMillis();

            if (!paused) {
                if (needsRedraw) {
                    needsRedraw = false;
                }
                repaint();
                // serviceRepaints blocks until paint returns, so the measured time includes
                // drawing.
                serviceRepaints();

                SoundManager.flashBacklight();
            }
            long elapsedTime;
            if ((elapsedTime = System.currentTimeMillis() - beginTime) < delay) {
                try {
                    Thread.sleep(delay - elapsedTime);
                } catch (final Exception e) {
                }
            }
        }

        // Reached only after stop sets stopped, which the loop checks once per frame.
        midlet.notifyDestroyed();
    }

    public final GfxContext getGraphics() {
        return graphics;
    }

    public final int getSceneIndex() {
        return sceneIndex;
    }

    /**
     * Returns a value in 0..limit-1: the remainder lies in 0..limit, zero is rejected and redrawn,
     * and 1 is subtracted. For limit 3 it yields 0, 1 or 2. The generator is seeded from the clock
     * on first use.
     */
    public static final int randomInt(final int limit) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int r;
        while ((r = Math.abs(random.nextInt()) % (limit + 1)) == 0);
        return r - 1;
    }

    public final void stop() {
        stopped = true;
    }

    protected final void hideNotify() {
        // While paused, the loop skips repainting, and the scene is told it was hidden.
        paused = true;
        hideScene();
    }

    protected final void showNotify() {
        // Returning from a pause only resumes. Otherwise the layout is recomputed from the stored
        // centering flag and colour.
        if (paused) {
            paused = false;
            needsRedraw = true;
        } else {
            layout(centered, backgroundColor);
        }
    }

    /**
     * When centered, the offsets split the spare space evenly around a 176x208 area. Precedence
     * makes this (width - 176) >> 1, so width 240 gives offsetX 32. Because getHeight here returns
     * 208, offsetY comes out 0. When not centered, the previous backgroundColor is kept.
     */
    public final void layout(final boolean centered2, final int backgroundColor2) {
        centered = centered2;
        if (centered) {
            offsetX = getWidth() - 176 >> 1;
            offsetY = getHeight() - 208 >> 1;
            backgroundColor = backgroundColor2;
        } else {
            offsetX = 0;
            offsetY = 0;
        }
    }

    /**
     * Fixed at 208, so vertical centering and the border fills treat the screen as exactly the
     * game area's height.
     */
    public int getHeight() {
        return 208;
    }
}
