import org.microemu.app.Headless;

/**
 * Test helper: boots GameMidlet in MicroEmulator, in this JVM and headless, as the host starts it,
 * and presses the phone's keys on the running game.
 */
final class Phone {
    // Key codes as MicroEmulator's device sends them to the canvas.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet and waits for its game; RMS in memory unless rms is "file". */
    static TennisGame start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMidlet"});
        waitFor("the game to start", () -> GameMidlet.game != null, 10000);
        return GameMidlet.game;
    }

    /** One tap: down, held over a tick, then up. */
    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    /** Holds a key for a number of game ticks (66 ms each). */
    static void hold(int keyCode, int ticks) {
        TennisGame game = GameMidlet.game; // the key may end the MIDlet
        game.keyPressed(keyCode);
        sleep(66L * ticks + 40);
        game.keyReleased(keyCode);
        sleep(140);
    }

    /** Waits until menu id is shown and takes input. */
    static void menu(int id) {
        waitFor("menu " + id, () -> GameMidlet.game.menuId == id && GameMidlet.game.menuMode == 3, 20000);
    }

    /**
     * Moves the selection to a row of the menu shown and presses fire on it, again (three times at
     * most) while the menu stays, in case a busy machine let the tick miss the press.
     */
    static void choose(int row) {
        TennisGame game = GameMidlet.game;
        int id = game.menuId;
        while (game.selectedItem != row) {
            press(game.selectedItem < row ? DOWN : UP);
        }
        int presses = 0;
        do {
            press(FIRE);
        } while (++presses < 3 && GameMidlet.game == game && game.menuId == id && game.menuMode == 3
                && game.menuItems[row][0] != 2);
    }

    interface Condition { boolean holds(); }

    /** Waits until the condition holds; fails the test after ms milliseconds. */
    static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (condition.holds()) return;
            } catch (RuntimeException e) {
                // Read while the game thread changes it: look again.
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
