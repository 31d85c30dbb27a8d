/**
 * Screen callbacks; GameView forwards pause, update, key and draw calls to the current scene.
 */
public interface Scene {
   void start();

   void pause();

   void update();

   void onKeyReleased(int keyCode);

   void onKeyPressed(int keyCode);

   void draw(Painter painter);
}
