/*
 * Runs a full-screen game canvas. A thread launched by start repaints at a fixed period, and each
 * paint first advances the current scene, then draws it into a 176x208 area, offset to the centre
 * when centered and framed by margins in the background color. Key events, pause and update go to
 * scenes[currentScene], so that slot must be filled before start. Every scene call is synchronized
 * on the view, so key handling never overlaps a frame. hideNotify pauses the loop and showNotify
 * resumes it or redoes the layout; stop ends the loop and destroys the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameView extends Canvas implements Runnable {
   protected byte currentScene;
   protected Scene[] scenes;
   private Painter painter;
   private static Random random;
   private int frameDelay = 100;
   private MIDlet midlet;
   protected boolean stopped;
   protected boolean paused;
   protected boolean resumed;
   private boolean centered = true;
   private int updateSteps = 0;
   protected static final Font defaultFont;
   private int offsetX;
   private int offsetY;
   private int backgroundColor;

   public abstract void showScreen(byte event);

   public GameView(MIDlet midlet, short imageCount, short soundCount) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.painter = new Painter(imageCount);
      new SoundEffects(soundCount, Display.getDisplay(midlet));
   }

   public final void start() {
      (new Thread(this)).start();
      Display.getDisplay(this.midlet).setCurrent(this);
   }

   protected final synchronized void pause() {
      this.scenes[this.currentScene].pause();
   }

   protected final synchronized void paint(Graphics g) {
      // Updates run inside paint, so game speed follows the repaint rate, with updateSteps+1
      // updates per frame.
      for(int i = 0; i <= this.updateSteps; ++i) {
         this.update();
      }

      g.setFont(defaultFont);
      this.painter.setGraphics(g);
      this.painter.translate(this.offsetX, this.offsetY);
      this.scenes[this.currentScene].draw(this.painter);
      // Scene drawing uses translated coordinates; undoing the offset lets the margins be filled
      // in screen coordinates.
      if(this.offsetY > 0 || this.offsetX > 0) {
         this.painter.translate(-this.offsetX, -this.offsetY);
         this.painter.setClip(0, 0, this.getWidth(), this.getHeight());
         this.painter.setColor(this.backgroundColor);
      }

      if(this.offsetY > 0) {
         this.painter.fillRect(0, 0, this.getWidth(), this.offsetY);
         // The bottom band starts below the 208-pixel area and is one pixel taller than offsetY to
         // cover an odd remainder.
         this.painter.fillRect(0, 208 + this.offsetY, this.getWidth(), this.offsetY + 1);
      }

      if(this.offsetX > 0) {
         this.painter.fillRect(0, this.offsetY, this.offsetX, 208);
         this.painter.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
      }

   }

   protected final synchronized void keyReleased(int keyCode) {
      this.scenes[this.currentScene].onKeyReleased(keyCode);
   }

   protected final synchronized void keyPressed(int keyCode) {
      this.scenes[this.currentScene].onKeyPressed(keyCode);
   }

   protected final synchronized void update() {
      this.scenes[this.currentScene].update();
   }

   public final void setFrameDelay(int n) {
      this.frameDelay = n;
   }

   public final void run() {
      while(!this.stopped) {
         // The period scales with the updates per paint; a frame that takes longer than the period
         // is followed by no sleep.
         int n = this.frameDelay * (this.updateSteps + 1);
         long start = System.currentTimeMillis();
         if(!this.paused) {
            if(this.resumed) {
               this.resumed = false;
            }

            this.repaint();
            this.serviceRepaints();
            SoundEffects.flashBacklight();
         }

         long elapsed;
         if((elapsed = System.currentTimeMillis() - start) < (long)n) {
            try {
               Thread.sleep((long)n - elapsed);
            } catch (Exception e) {
               ;
            }
         }
      }

      this.midlet.notifyDestroyed();
   }

   public final Painter getPainter() {
      return this.painter;
   }

   public final int getCurrentScene() {
      return this.currentScene;
   }

   /**
    * Returns 0..max-1: |nextInt| % (max+1) is drawn again while 0, then lowered by one, so max 3
    * yields 1..3, returned as 0..2; max must be at least 1, since with 0 every draw is 0.
    */
   public static final int randomInt(int max) {
      if(random == null) {
         random = new Random(System.currentTimeMillis());
      }

      int result;
      while((result = Math.abs(random.nextInt()) % (max + 1)) == 0) {
         ;
      }

      return result - 1;
   }

   public final void stop() {
      this.stopped = true;
   }

   protected final void hideNotify() {
      this.paused = true;
      this.pause();
   }

   protected final void showNotify() {
      if(this.paused) {
         this.paused = false;
         this.resumed = true;
      } else {
         // A show without a preceding hide recomputes the layout with the stored settings; a
         // resume only clears paused.
         this.layout(this.centered, this.backgroundColor);
      }

   }

   public final void layout(boolean centered, int bgColor) {
      this.centered = centered;
      if(this.centered) {
         // The subtraction binds tighter than the shift: a 240-pixel-wide screen gives
         // (240-176)>>1 = 32 pixels of margin on each side.
         this.offsetX = this.getWidth() - 176 >> 1;
         this.offsetY = this.getHeight() - 208 >> 1;
         this.backgroundColor = bgColor;
      } else {
         this.offsetX = 0;
         this.offsetY = 0;
      }

   }

   /**
    * Fixed logical height, which layout also reads, so offsetY comes out 0 unless this is
    * overridden.
    */
   public int getHeight() {
      return 208;
   }

   static {
      defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }
}
