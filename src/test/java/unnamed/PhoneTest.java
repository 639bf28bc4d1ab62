package unnamed;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet on MicroEmulator's 240x320 phone with no window, stops its frame
 * loop and then runs the game's own frames one at a time.
 */
public abstract class PhoneTest {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public GameMIDlet midlet;
    public Game game;
    public BattleScreen battle;

    @Before
    public void startPhone() throws Exception {
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "unnamed.GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.destroyApp(true);
        Thread.sleep(300);
        game = midlet.game;
        battle = game.battle;
    }

    public final void key(int keyCode) {
        game.keyPressed(keyCode);
        game.tick();
    }

    public final void frames(int n) {
        for (int i = 0; i < n; ++i) {
            game.tick();
        }
    }

    /**
     * Runs frames while the round's actions play: until the next command, the results or the
     * retry prompt.
     */
    public final void runRound() {
        for (int i = 0; i < 2000 && battle.state == 1; ++i) {
            game.tick();
        }
    }

    public final void nextEncounter() {
        game.setState(10, 7, null);
        game.tick();
        battle = game.battle;
    }

    public final Unit unit(int index) {
        for (int i = 0; i < battle.units.length; ++i) {
            if (battle.units[i].index == index) {
                return battle.units[i];
            }
        }
        return null;
    }
}
