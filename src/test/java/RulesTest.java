import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the match rests on, through the game's own code (updateRally, awardPoint,
 * awardGame, BallTrail, Athlete) on a running match, paused so that its loop leaves them alone.
 */
public class RulesTest {
    static TennisGame game;

    @BeforeClass
    public static void pausedMatch() {
        game = Phone.start("memory");
        TennisGame.settings[7] = 1;
        CourtBot.toMainMenu(game);
        CourtBot.startMatch(game, 0);
        Phone.sleep(500);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(32);
    }

    static void call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = int.class;
        Method m = TennisGame.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(game, args);
    }

    static void points(int side, int n) throws Exception {
        for (int i = 0; i < n; i++) call("awardPoint", side);
    }

    /** A first bounce at (x, y) after a shot by hitter, judged by updateRally. */
    static void bounce(int hitter, int x, int y) throws Exception {
        game.players.players[hitter].serving = false;
        game.players.players[1 - hitter].serving = true;
        game.ball.frames[game.ball.current].x = x << 8;
        game.ball.frames[game.ball.current].y = y << 8;
        game.rallyState = 0;
        game.bounceCount = 1;
        game.bouncePending = true;
        call("updateRally");
    }

    @Test
    public void scoringThroughDeuceAdvantageGamesSetsAndTiebreak() throws Exception {
        call("resetMatchState");
        points(0, 3);
        points(1, 3);
        assertArrayEquals(new int[] {40, 40}, game.pointScores);
        assertEquals(3, game.rallyState); // deuce
        points(0, 1);
        assertArrayEquals(new int[] {50, 40}, game.pointScores);
        points(1, 1);
        assertArrayEquals(new int[] {40, 40}, game.pointScores);
        assertEquals(3, game.rallyState);
        points(0, 2);
        assertEquals(1, game.roundScores[0][0]);
        assertEquals(2, game.rallyState); // game
        assertArrayEquals(new int[] {0, 0}, game.pointScores);
        for (int i = 0; i < 4; i++) call("awardGame", 0);
        for (int i = 0; i < 5; i++) call("awardGame", 1);
        call("awardGame", 0);
        assertEquals(0, game.roundIndex); // 6-5 is not a set
        assertFalse(game.tieBreak);
        call("awardGame", 1);
        assertTrue(game.tieBreak); // 6-6
        assertEquals(6, game.rallyState);
        points(1, 6);
        points(0, 6);
        points(1, 1);
        assertEquals(0, game.roundIndex); // 6-7 in the tiebreak: two points ahead are needed
        points(0, 3);
        assertEquals(1, game.roundIndex);
        assertEquals(4, game.rallyState); // one set played, the match is over
        assertEquals("\u00a1HAS GANADO!", game.resultText);
    }

    @Test
    public void bestOfThreeCountsEachSetOnceAndEndsWhenOneSideHasTwo() throws Exception {
        call("resetMatchState");
        game.totalRounds = 3;
        game.roundScores = new int[3][2];
        game.scoreLeft = 0;
        game.scoreRight = 0;
        for (int i = 0; i < 5; i++) {
            call("awardGame", 0);
            call("awardGame", 1);
        }
        call("awardGame", 0);
        call("awardGame", 0);
        assertEquals("7-5 is one set", 1, game.scoreLeft);
        assertEquals(1, game.roundIndex);
        for (int i = 0; i < 6; i++) call("awardGame", 1);
        assertEquals(1, game.scoreRight);
        assertEquals("one set all: a third set follows", 2, game.rallyState);
        for (int i = 0; i < 6; i++) call("awardGame", 1);
        assertEquals(4, game.rallyState);
        assertEquals("HAS PERDIDO", game.resultText);
    }

    /** Shots fired at every point of the ring, so that the prediction wraps round its end. */
    @Test
    public void predictionAcrossTheRingEnd() throws Exception {
        call("resetMatchState");
        BallTrail trail = game.ball;
        int wrapped = 0;
        for (int start = 0; start < trail.frameCount; start++) {
            trail.reset();
            trail.current = start;
            trail.fire(512, 900, 120, 0, -50, 65, 40);
            if (trail.hitIndices[1] >= 0 && trail.hitIndices[1] < trail.hitIndices[0]) {
                wrapped++;
                assertTrue("the hit point is the arc's top, not a bounce", trail.findHit().height >> 8 > 0);
            }
            // Each frame added as the ball moves on counts the bounces of the frame before it.
            for (int k = 0; k < 30; k++) trail.next();
            for (int k = 1; k < trail.frameCount - 1; k++) {
                int at = (trail.current + k) % trail.frameCount;
                assertTrue("bounces never decrease along the prediction",
                    trail.frames[(at + 1) % trail.frameCount].bounces >= trail.frames[at].bounces);
            }
        }
        assertTrue(wrapped > 0);
    }

    @Test
    public void serveBoxFaultsAndOuts() throws Exception {
        call("resetMatchState");
        game.serverTurn = true;
        // The near player serves into the far box: x from 512, y from homeY - 26 to the net.
        bounce(0, 700, 400);
        assertEquals(0, game.rallyState);
        assertEquals(0, game.faultCount);
        game.contactChecked = false;
        bounce(0, 700, 200); // past the service line
        assertEquals(7, game.rallyState);
        assertEquals(1, game.faultCount);
        game.contactChecked = false;
        bounce(0, 400, 400); // the wrong box: double fault
        assertEquals(1, game.rallyState);
        assertArrayEquals(new int[] {0, 15}, game.pointScores);
        // In a rally: in, then out, then into the hitter's own half.
        game.contactChecked = true;
        bounce(1, 300, 900);
        assertEquals(0, game.rallyState);
        bounce(1, 1100, 900);
        assertArrayEquals(new int[] {15, 15}, game.pointScores);
        bounce(0, 500, 700);
        assertArrayEquals(new int[] {15, 30}, game.pointScores);
        // A second bounce gives the point to the last hitter.
        game.rallyState = 0;
        game.bounceCount = 2;
        game.bouncePending = true;
        call("updateRally");
        assertArrayEquals(new int[] {30, 30}, game.pointScores);
    }

    /** Where the near player's return of a ball at (600, 900) first lands, aimed with keys. */
    static int[] returnLanding(int keys) throws Exception {
        call("resetMatchState");
        Athlete me = game.players.players[0];
        me.prepareReceive(false);
        me.state = 1;
        me.serving = true;
        me.serveDelay = 0;
        Ball ball = game.ball.frames[game.ball.current];
        ball.x = me.centerX() << 8;
        ball.y = me.centerY() << 8;
        ball.height = 100 << 8;
        ball.visible = true;
        game.bounceCount = 1;
        me.applyInput((short) (16 | keys));
        assertFalse("the ball is the other's to play", me.serving);
        assertTrue(game.players.players[1].serving);
        assertTrue(game.resetBall);
        for (int i = 0; i < 75 && game.bounceCount == 0; i++) game.ball.next();
        game.contactChecked = true;
        call("updateRally");
        assertEquals("the return is in", 0, game.rallyState);
        ball = game.ball.frames[game.ball.current];
        return new int[] {ball.x >> 8, ball.y >> 8};
    }

    @Test
    public void returnsLandInTheOtherHalfWhereAimed() throws Exception {
        int[] normal = returnLanding(0), left = returnLanding(132), right = returnLanding(520);
        int[] up = returnLanding(8193), down = returnLanding(1026);
        for (int[] at : new int[][] {normal, left, right, up, down}) {
            assertTrue("lands in the far half: " + at[0] + "," + at[1], at[1] >= 0 && at[1] < 512 && at[0] >= 0 && at[0] <= 1024);
        }
        assertTrue(left[0] < normal[0] - 100 && right[0] > normal[0] + 100);
        assertTrue(up[1] < normal[1] - 40 && down[1] > normal[1] + 40);
    }
}
