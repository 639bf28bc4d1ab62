package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the one Game and runs its frame loop until the MIDlet is destroyed.
 */
public final class GameMIDlet extends MIDlet {
    public Game game;

    protected final void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        game.running = false;
    }
}
