import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

/**
 * Start, exit and the saved game: the MIDlet runs in MicroEmulator with a file RMS under a
 * temporary user.home, so the "sav" store outlives a restart in this JVM.
 */
public class StartupTest {
    @Test
    public void startShowsSplashTitleThenSoundMenuAndExitSavesForTheNextStart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("startup").toString());
        TennisGame game = Phone.start("file");
        assertFalse("a first start finds no saved game", GameMidlet.loaded);
        Phone.waitFor("the splash", () -> game.screenId == 0 && game.introPhase == 0, 5000);
        // The splash gives way to the title by itself, the title to the menus on a key.
        Phone.waitFor("the title", () -> game.introPhase == 2, 8000);
        assertEquals(0, game.screenId);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.menu(2);

        // Sound off, German, then a tournament draw at level 2, back to the main menu and exit.
        Phone.choose(1);
        Phone.menu(0);
        Phone.choose(3);
        Phone.menu(3);
        TennisGame.settings[7] = 1; // the tutorial counts as done, or the tournament forces it
        Phone.choose(1);
        Phone.menu(9);
        Phone.choose(2);
        Phone.menu(10);
        int[] draw = TennisGame.seedOrder[0].clone();
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(3);
        while (game.menuItems[game.selectedItem][0] != 3) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.game == null, 5000);

        TennisGame.startTournament(); // another draw in memory, which the load must replace
        TennisGame next = Phone.start("file");
        assertTrue(GameMidlet.loaded);
        assertEquals(3, TennisGame.settings[0]);
        assertEquals(1, TennisGame.settings[1]);
        assertEquals(2, TennisGame.settings[3]);
        assertEquals(1, TennisGame.settings[7]);
        assertArrayEquals(draw, TennisGame.seedOrder[0]);
        Phone.waitFor("the title", () -> next.introPhase == 2, 8000);
    }
}
