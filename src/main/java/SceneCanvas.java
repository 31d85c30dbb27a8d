/**
 * A concrete game canvas with eleven scene slots and one shared GameState. switchScene frees the
 * previous scene's images and installs a menu or battle scene by index. Construction shows the
 * given scene uncentered, with an 80 ms frame delay.
 */
public final class SceneCanvas extends GameCanvas {

    private GameState state;
    public byte currentScene = 0;

    public SceneCanvas(final GameMidlet _midlet, final byte sceneIndex, final short imageCount, final short soundCount) {
        super(_midlet, imageCount, soundCount);

        state = new GameState();

        scenes = new GameScreen[11];

        switchScene(sceneIndex);

        layout(false, 0);
        setFrameDelay(80);
    }

    public final synchronized void switchScene(final byte index) {
        // Records the outgoing index before sceneIndex is overwritten.
        currentScene = sceneIndex;

        // The outgoing scene is kept when state.sceneId is 6 or 7, so its object survives for a
        // later return.
        if (scenes[sceneIndex] != null
                && state.sceneId != 6 && state.sceneId != 7) {
            scenes[sceneIndex] = null;
        }
        // Frees image slots 0 to 35, so the incoming scene loads its own images on demand.
        for (int i = 0; i < 36; i++) {
            getGraphics().releaseImage(i);
        }
        System.gc();

        switch (index) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                scenes[index] = new MenuScreen(this, state);
                break;

            case 9:
                // When state.sceneId is 4 or 5, the instance already in slot 9 is reused instead
                // of creating a new one.
                if (state.sceneId != 4 && state.sceneId != 5) {
                    scenes[9] = new BattleScreen(this, state);
                }
                break;
        }

        // Set before init, so calls made from init see the new scene as current.
        sceneIndex = index;

        scenes[index].init();
    }
}
