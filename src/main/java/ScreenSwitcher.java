/**
 * Keeps one scene per screen id in an 11-slot table and switches between them. showScreen drops
 * the current scene unless the shared GameState phase is 6 or 7, unloads image indices 0 to 35,
 * then builds a MenuScreen (or a BattleScreen for id 9) and starts it.
 */
public final class ScreenSwitcher extends GameView
{
    private GameState state;
    public byte previousScreen = 0;

    public ScreenSwitcher(GameMidlet midlet, byte screen, short imageCount, short soundCount)
    {
        super(midlet, imageCount, soundCount);
        this.state = new GameState();
        this.scenes = new Scene[11];
        showScreen(screen);
        layout(false, 0);
        setFrameDelay(80);
    }

    public final synchronized void showScreen(byte screen)
    {
        this.previousScreen = this.currentScene;
        if ((this.scenes[this.currentScene] != null) && (this.state.phase != 6) && (this.state.phase != 7))
            this.scenes[this.currentScene] = null;
        for (int i = 0; i < 36; i++)
            getPainter().unloadImage(i);
        System.gc();
        switch (screen)
        {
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
                this.scenes[screen] = new MenuScreen(this, this.state);
                break;
            case 9:
                // In phase 4 or 5 no BattleScreen is built, so whatever scene is already stored in
                // slot 9 is started again.
                if ((this.state.phase == 4) || (this.state.phase == 5))
                    break;
                this.scenes[9] = new BattleScreen(this, this.state);
        }
        this.currentScene = screen;
        this.scenes[screen].start();
    }
}
