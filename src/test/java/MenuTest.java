import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs through the running MIDlet: language, sound, tournament with a restart, help
 * pages, more games; then the menu files and the paging they rest on. Each test starts the
 * MIDlet afresh; a file RMS under a temporary user.home keeps the "sav" store across restarts.
 */
public class MenuTest {
    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory("menutest").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    TennisGame game;

    @Before
    public void boot() {
        game = Phone.start("file");
        // Past the splash and the title, to the sound menu.
        while (game.screenId != 4) {
            Phone.press(Phone.FIRE);
        }
        Phone.menu(2);
    }

    @After
    public void stop() {
        game.running = false;
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.game == null, 5000);
    }

    /** Sound menu, language menu (row = language), main menu. */
    void toMainMenu(int sound, int language) {
        Phone.choose(sound);
        Phone.menu(0);
        Phone.choose(language);
        Phone.menu(3);
    }

    @Test
    public void languageChosenAtStartAndInOptions() {
        toMainMenu(0, 2);
        assertEquals(2, TennisGame.settings[0]);
        assertEquals("MENU PRINCIPALE", game.headerText);
        assertEquals("Torneo", game.itemLabels[1]);
        Phone.choose(4);
        Phone.menu(47);
        assertEquals("Istruzioni", game.itemLabels[2]);
        Phone.choose(1);
        Phone.menu(20);
        Phone.choose(3);
        Phone.menu(47);
        assertEquals(3, TennisGame.settings[0]);
        assertEquals("Anleitung", game.itemLabels[2]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(3);
        assertEquals("HAUPTMENÜ", game.headerText);
    }

    @Test
    public void soundOnOffPlaysAndStopsTheMusicAndIsKept() {
        toMainMenu(0, 4);
        assertEquals(0, TennisGame.settings[1]);
        Phone.waitFor("the menu music", () -> game.musicPlayer != null && game.musicPlayer.getState() == 400, 5000);
        Phone.choose(4);
        Phone.menu(47);
        assertEquals("Sonido: sí", game.itemLabels[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, TennisGame.settings[1]);
        assertEquals("Sonido: no", game.itemLabels[0]);
        assertNotEquals(400, game.musicPlayer.getState());
        // The last row saves and goes back to the main menu, where the music stays off.
        Phone.choose(5);
        Phone.menu(3);
        Phone.sleep(500);
        assertNotEquals(400, game.musicPlayer.getState());
        // Exit row, then a new start: the sound menu opens on "No".
        Phone.choose(6);
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.game == null, 5000);
        boot();
        assertEquals(1, game.selectedItem);
        toMainMenu(1, 4);
        Phone.sleep(500);
        assertNull(game.musicPlayer);
    }

    @Test
    public void tournamentDrawRoundsAndResumeAfterRestart() {
        TennisGame.settings[7] = 1; // tutorial done
        toMainMenu(1, 0);
        Phone.choose(1);
        Phone.menu(9);
        Phone.choose(2);
        Phone.menu(10);
        assertEquals(0, TennisGame.bracketRound);
        Phone.choose(1);
        Phone.menu(46);
        assertEquals(5, TennisGame.settings[4]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, TennisGame.settings[8]);
        Phone.press(Phone.FIRE);
        Phone.menu(11);
        // The draw: up and down page through the 8 first-round matches.
        Phone.choose(1);
        Phone.menu(13);
        assertEquals(0, game.pageIndex);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.pageIndex);
        Phone.press(Phone.UP);
        assertEquals(0, game.pageIndex);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(11);
        // Next match: matchup, loading, the court; then the match is made to end 2-0.
        Phone.choose(0);
        Phone.menu(12);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", () -> game.screenId == 6 && game.players != null, 8000);
        Phone.sleep(1000);
        game.scoreLeft = 2;
        game.scoreRight = 0;
        game.rallyTimer = -1;
        game.rallyState = 4;
        Phone.press(Phone.FIRE);
        Phone.menu(23);
        Phone.press(Phone.FIRE);
        Phone.menu(11);
        assertEquals(1, TennisGame.bracketRound);
        assertEquals(1, TennisGame.settings[2]);
        int[] second = TennisGame.seedOrder[1].clone();
        // The draw opens on the new round; left shows the first round with its scores.
        Phone.choose(1);
        Phone.menu(13);
        assertEquals(1, TennisGame.displayRound);
        Phone.press(Phone.LEFT);
        assertEquals(0, TennisGame.displayRound);
        Phone.press(Phone.RIGHT);
        assertEquals(1, TennisGame.displayRound);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(11);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu(3);
        Phone.choose(6);
        Phone.waitFor("the MIDlet to end", () -> GameMidlet.game == null, 5000);
        // After a restart the main menu's tournament row offers to continue the same draw.
        boot();
        toMainMenu(1, 0);
        Phone.choose(1);
        Phone.menu(14);
        assertEquals(2, game.courtId);
        Phone.choose(0);
        Phone.menu(11);
        assertEquals(1, TennisGame.bracketRound);
        assertArrayEquals(second, TennisGame.seedOrder[1]);
    }

    @Test
    public void helpPagesPageUpAndDown() {
        toMainMenu(1, 4);
        Phone.choose(4);
        for (int row = 2; row <= 4; row++) {
            Phone.menu(47);
            Phone.choose(row);
            Phone.menu(new int[] {18, 19, 21}[row - 2]);
            int pages = game.menuTextPages[0].length;
            assertTrue(pages > 1);
            for (int page = 1; page < pages; page++) {
                Phone.press(page % 2 == 0 ? Phone.DOWN : Phone.RIGHT);
                assertEquals(page, game.menuItems[0][3]);
            }
            Phone.press(Phone.DOWN);
            assertEquals(pages - 1, game.menuItems[0][3]);
            Phone.press(Phone.UP);
            Phone.press(Phone.LEFT);
            assertEquals(Math.max(0, pages - 3), game.menuItems[0][3]);
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.menu(47);
    }

    @Test
    public void moreGamesOpensTheLinkOrShowsTheFailurePage() {
        toMainMenu(1, 0);
        Phone.choose(5);
        Phone.menu(22);
        assertEquals("MORE GAMES", game.headerText);
        Phone.choose(0);
        Phone.waitFor("the link or menu 33",
            () -> !game.running || game.menuId == 33 && game.menuMode == 3 || game.menuId == 22 && game.menuMode == 3, 5000);
        if (game.menuId == 33) {
            assertTrue(game.itemLabels[0].contains("@@l"));
            Phone.press(Phone.FIRE);
            Phone.menu(22);
            // Once failed, the row goes straight to the failure page.
            Phone.choose(0);
            Phone.menu(33);
            Phone.press(Phone.SOFT_LEFT);
            Phone.menu(22);
        }
        if (game.running) {
            Phone.choose(1);
            Phone.menu(3);
        }
    }

    // What loadMenu must give for each menu in every language: back id, then per row h header,
    // aT action to T, x exit, o option, cT court picker to T, p paged text, b back row.
    static final String[] TREE = {
        "0 -1 a40 a40 a40 a40 a40", "2 -1 h a39 a39", "3 -1 h a5 a9 a8 a34 a41 a22 x", "5 40 a6 a6 a6",
        "6 5 a7 a7 a7", "7 6 c12", "8 -1 h", "9 40 a10 a10 a10", "10 9 a46 a46", "11 40 a12 a13 a40",
        "12 -1 a8", "13 11 b", "14 40 a11 a9", "18 41 p", "19 41 p", "20 41 a41 a41 a41 a41 a41",
        "21 41 p", "22 40 h a-1 a40", "23 -1 a40", "24 -1 p", "25 -1 p", "27 -1 p", "28 -1 p",
        "29 -1 p", "30 -1 p", "31 -1 p", "37 -1 p", "38 -1 p", "45 -1 p", "32 -1 a-1 a40",
        "33 22 a22", "34 40 h a35 a36", "35 34 a34", "36 34 a34", "42 40 a13 a9 a40",
        "43 -1 a44 a44 a44", "44 -1 c8", "46 10 c11", "47 40 o a20 a18 a19 a21 a40",
    };

    Object call(String name, Object... args) throws Exception {
        for (Method m : TennisGame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** loadMenu, called while the game idles in menu 2 (no keys: nothing else reads the menu). */
    String load(int language, int id) throws Exception {
        TennisGame.settings[0] = (byte) language;
        call("loadMenu", id);
        String tree = id + " " + game.backMenuId + (game.headerItems > 0 ? " h" : "");
        for (int[] row : game.menuItems) {
            tree += " " + "?aoxcpb".charAt(row[0]) + (row[0] == 1 || row[0] == 4 ? "" + row[1] : "");
        }
        return tree;
    }

    @Test
    public void everyLanguageFileHoldsTheMenuTreeWithLabelsThatFit() throws Exception {
        // Mode -2 keeps the game thread off the menu meanwhile (menus 43 and 44 would wait for
        // the Bluetooth link).
        game.menuMode = -2;
        for (int language = 0; language < 5; language++) {
            for (String menu : TREE) {
                int id = Integer.parseInt(menu.split(" ")[0]);
                assertEquals("language " + language, menu, load(language, id));
                // The selected row moves 2.5 glyphs and a 6 px pointer left of the right-aligned
                // rows (33 is rewrapped into a box when it opens).
                assertTrue(menu + " " + language, id == 33 || game.slideRightX - game.charWidth * 5 / 2 - 6 >= 0);
                if (game.menuTextPages.length > 0 && id < 24) {
                    for (String[] page : game.menuTextPages[0]) {
                        for (String line : page) {
                            assertTrue(line, game.measureLine(line.replaceFirst("^@@[tw]", "")) <= 176 - game.leftMargin);
                        }
                    }
                }
            }
            // Ids 39, 40, 41 stand for 0, 3, 47; 11 for 42 once the draw is over.
            load(language, 40);
            assertEquals(3, game.menuId);
            // Court pages: one per court, name and surface as two wide lines.
            load(language, 46);
            assertEquals(4, game.menuTextPages[0].length);
            for (String[] page : game.menuTextPages[0]) {
                assertTrue(page[0].startsWith("@@w") && page[1].startsWith("@@w"));
            }
        }
        load(4, 2);
        game.menuMode = 3;
    }

    @Test
    public void paginateKeepsTitlesWithTheirTextAndBreaksOnMarkers() throws Exception {
        int step = game.wrappedLineStep;
        // A page fits a title and three lines. The second title would be the last line of the
        // first page, so it opens the second page with its text.
        String[][] pages = (String[][]) call("paginate", "@@tA@@lone@@ltwo@@lthree@@l@@tB@@lfour", 500, 500, 500,
            game.rowStep + 3 * step);
        assertArrayEquals(new String[] {"@@tA", "one", "two", "three"}, pages[0]);
        assertArrayEquals(new String[] {"@@tB", "four"}, pages[1]);
        // @@p closes a page and stays its last line; @@w lines keep their mark.
        pages = (String[][]) call("paginate", "@@wX@@l@@wY@@l@@p@@wZ", 500, 500, 500, 500);
        assertArrayEquals(new String[] {"@@wX", "@@wY", "@@p"}, pages[0]);
        assertArrayEquals(new String[] {"@@wZ"}, pages[1]);
        // Lines wrap by measured width at spaces.
        String[] lines = (String[]) call("wrapText", "aaa bbb ccc", 7 * game.charWidth);
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, lines);
    }
}
