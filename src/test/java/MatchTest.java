import static org.junit.Assert.*;

import org.junit.Test;

/** An exhibition match against the CPU through the running MIDlet, played with key presses. */
public class MatchTest {
    TennisGame game;
    int shots;

    /** Plays (and dismisses the point messages) until the condition holds. */
    void playUntil(String what, Phone.Condition done, long ms) {
        int[] aims = {0, Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN};
        boolean mine = false;
        long end = System.currentTimeMillis() + ms;
        while (!done.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (game.screenId != 6 || game.players == null) {
                Phone.sleep(30);
                continue;
            }
            Athlete me = game.players.players[0];
            if (me.serving != mine) {
                mine = me.serving;
                shots++;
            }
            if (game.rallyState != 0) {
                CourtBot.hold();
                if (game.rallyEnded) Phone.press(Phone.FIRE);
            } else {
                CourtBot.play(game, aims[shots / 2 % aims.length], true);
            }
            Phone.sleep(20);
        }
        CourtBot.hold();
    }

    @Test
    public void matchPlaysToTheResult() {
        game = Phone.start("memory");
        TennisGame.settings[7] = 1; // tutorial already done: no forced tutorial
        CourtBot.toMainMenu(game);
        CourtBot.startMatch(game, 0);
        assertEquals(3, game.players.players[0].state); // the human serves first
        // The first points: serves and returns from both sides, the points counted.
        playUntil("two points", () -> game.pointScores[0] + game.pointScores[1] >= 30 && shots >= 6
            || game.roundScores[0][0] + game.roundScores[0][1] > 0, 120000);
        // Then the CPU serves at 5 games to 0 and 0-40: the match ends with its next game.
        playUntil("a point's end", () -> game.rallyState != 0, 60000);
        game.roundScores[0][0] = 0;
        game.roundScores[0][1] = 5;
        game.pointScores[0] = 0;
        game.pointScores[1] = 40;
        game.serverSide = 1;
        playUntil("the result", () -> game.screenId == 4 && game.menuId == 23, 180000);
        assertEquals(1, game.scoreLeft + game.scoreRight);
        assertEquals(game.scoreLeft > 0 ? "\u00a1HAS GANADO!" : "HAS PERDIDO", game.resultText);
        Phone.menu(23);
        Phone.choose(0);
        Phone.menu(3);
    }
}
