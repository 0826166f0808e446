import java.util.HashSet;
import java.util.Set;

/**
 * Test helper: plays the near player (index 0) with key presses, as a user would: runs to the
 * ball's second arc, then holds fire and an aiming key as the ball comes near.
 */
final class CourtBot {
    private static final Set<Integer> held = new HashSet<>();

    /** Holds exactly these keys (releases the others). */
    static void hold(int... keys) {
        TennisGame game = GameMidlet.game;
        Set<Integer> wanted = new HashSet<>();
        for (int k : keys) if (k != 0) wanted.add(k);
        for (Integer k : new HashSet<>(held)) if (!wanted.contains(k)) { game.keyReleased(k); held.remove(k); }
        for (Integer k : wanted) if (held.add(k)) game.keyPressed(k);
    }

    /** From the start of the MIDlet to the main menu (fire past splash, title, sound, language). */
    static void toMainMenu(TennisGame game) {
        while (!(game.screenId == 4 && game.menuMode == 3 && game.menuId == 3)) {
            if (game.screenId == 0 || game.screenId == 4 && game.menuMode == 3) Phone.press(Phone.FIRE);
            else Phone.sleep(50);
        }
    }

    /** Starts an exhibition match from the main menu: CPU level, 1 set, first court. */
    static void startMatch(TennisGame game, int level) {
        Phone.choose(0);
        Phone.menu(5);
        Phone.choose(level);
        Phone.menu(6);
        Phone.choose(0);
        Phone.menu(7);
        Phone.press(Phone.FIRE);
        Phone.menu(12);
        Phone.choose(0);
        Phone.waitFor("the match", () -> game.screenId == 6 && game.players != null && game.players.players[1] != null, 20000);
    }

    /** One step of play while the ball is the near player's: keys toward the ball, aim and fire. */
    static void play(TennisGame game, int aim, boolean fire) {
        Athlete p = game.players.players[0];
        BallTrail ball = game.ball;
        Ball now = ball.frames[ball.current];
        if (p.state == 3 && !p.served) {
            hold(p.serveDelay >= 0 ? Phone.FIRE : 0, aim);
            return;
        }
        if (!p.serving || !now.visible || ball.hitIndices[0] < 0) {
            hold();
            return;
        }
        // Aim a third of the way into the arc between the first two bounces.
        int first = ball.hitIndices[0], arc = ball.hitIndices[1] < 0 ? 30 : (ball.hitIndices[1] - first + 75) % 75;
        Ball to = ball.frames[(first + arc / 3 + 1) % 75];
        int dx = (to.x >> 8) - p.centerX(), dy = Math.max(p.minY, Math.min(p.maxY, to.y >> 8)) - p.centerY();
        if (Math.abs((now.y >> 8) - p.centerY()) < 90 && game.bounceCount >= 1) {
            hold(fire ? Phone.FIRE : 0, aim);
        } else {
            hold(dx > 14 ? Phone.RIGHT : dx < -14 ? Phone.LEFT : 0, dy > 10 ? Phone.DOWN : dy < -10 ? Phone.UP : 0);
        }
    }
}
