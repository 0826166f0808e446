/*
 * Drives the tutorial from the main menu through the running MIDlet until settings[7] turns
 * nonzero, recording each stage met at a page prompt and playing the court stages with CourtBot.
 */
import static org.junit.Assert.*;

import java.util.TreeSet;
import org.junit.Test;

/** The tutorial through the running MIDlet, played with the keys its pages name. */
public class TutorialTest {
    @Test
    public void serveAndEveryReturnDrillComplete() {
        TennisGame game = Phone.start("memory");
        CourtBot.toMainMenu(game);
        Phone.choose(2);
        // Stage 3 aims left, 4 right, 6 long (up), 7 short (down); stage 2 is played without fire.
        int[] aims = {0, 0, 0, Phone.LEFT, Phone.RIGHT, 0, Phone.UP, Phone.DOWN};
        // A TreeSet keeps the stages sorted and without duplicates, so its string matches the
        // fixed list below.
        TreeSet<Integer> stages = new TreeSet<>();
        long end = System.currentTimeMillis() + 300000;
        while (TennisGame.settings[7] == 0) {
            assertTrue("tutorial stuck at stage " + game.tutorialStage, System.currentTimeMillis() < end);
            if (game.screenId != 6 || game.players == null || game.players.players[0] == null) {
                Phone.sleep(30);
            } else if (game.tutorialPhase == 1 || game.tutorialPhase == 3 && game.rallyEnded) {
                stages.add(game.tutorialStage);
                CourtBot.hold();
                Phone.press(Phone.FIRE);
            } else {
                int stage = game.tutorialStage;
                // Stage 3 passes aims[3], LEFT; stages 0 and 8 pass no aim; only stage 2 passes
                // false.
                CourtBot.play(game, stage > 0 && stage < 8 ? aims[stage] : 0, stage != 2);
                Phone.sleep(20);
            }
        }
        CourtBot.hold();
        assertEquals("[0, 1, 2, 3, 4, 6, 7, 8]", stages.toString());
        Phone.menu(3);
    }
}
