import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The generated resources as the running game loads them: every court opens in a match, and the
 * sprite sheets come with the animations and the palette block each court asks for.
 */
public class ResourcesTest {
    private static TennisGame game;

    @Test
    public void everyCourtOpensWithItsSprites() throws Exception {
        game = Phone.start("memory");
        Phone.waitFor("the splash", () -> game.screenId == 0 && game.titleImages[1] != null, 10000);
        Phone.sleep(600); // keys count from 500 ms into each intro phase
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> game.introPhase == 2, 10000);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.menu(2);
        Phone.choose(1);
        Phone.menu(0);
        Phone.choose(0);
        TennisGame.settings[7] = 1; // tutorial already done, so Match goes to the level menu
        Set<Integer> colourSets = new HashSet<>();
        for (int court = 0; court < 4; court++) {
            Phone.menu(3);
            Phone.choose(0);
            Phone.menu(5);
            Phone.choose(0);
            Phone.menu(6);
            Phone.choose(0);
            Phone.menu(7);
            for (int page = 0; page < court; page++) {
                Phone.press(Phone.DOWN); // down turns the picker's pages
            }
            Phone.choose(0);
            Phone.menu(12);
            Phone.choose(0);
            Phone.waitFor("the match", () -> game.screenId == 6 && TennisGame.animFrames[4] != null, 20000);
            assertEquals(court, game.courtId);
            // The whole court (borders around the court image) fits the camera.
            assertTrue(game.courtImages[1].getWidth() >= 294 && game.courtImages[0].getHeight()
                + game.courtImages[1].getHeight() + game.courtImages[2].getHeight() >= 311);
            int[] anims = {28, 28, 2, 4, 1};
            String[] names = {"/playerfront.bin", "/playerback.bin", "/pelota.bin", "/arbitros.bin", "/lanzapelotas.bin"};
            for (int slot = 0; slot < 5; slot++) {
                assertEquals(names[slot], TennisGame.resourceNames[slot]);
                assertEquals(names[slot], anims[slot], TennisGame.animFrames[slot].length);
            }
            // Palette blocks: court 0 uses 1, 1 uses 3, 2 uses 2, 3 uses 0 (loadSprites).
            int palette = new int[] {1, 3, 2, 0}[court];
            for (int slot = 0; slot < 2; slot++) {
                Set<Integer> block = paletteBlock(names[slot], palette);
                Image sheet = TennisGame.spriteFrames[slot][0];
                int[] argb = new int[sheet.getWidth() * sheet.getHeight()];
                sheet.getRGB(argb, 0, sheet.getWidth(), 0, 0, sheet.getWidth(), sheet.getHeight());
                int colours = 0;
                for (int c : argb) {
                    if (c >>> 24 == 0xFF) {
                        assertTrue(names[slot] + " court " + court, block.contains(c & 0xFFFFFF));
                        colours += c & 0xFFFFFF;
                    }
                }
                colourSets.add(colours);
            }
            while (game.menuId != 32) {
                Phone.press(Phone.SOFT_LEFT); // pause, then quit the match
            }
            Phone.menu(32);
            Phone.choose(1);
        }
        assertEquals("a colour set per court and view", 8, colourSets.size());
    }

    /** The colours of one palette block of a sheet, read from the file. */
    private static Set<Integer> paletteBlock(String name, int index) throws Exception {
        DataInputStream in = new DataInputStream(ResourcesTest.class.getResourceAsStream(name));
        Set<Integer> colours = new HashSet<>();
        for (int i = in.readShort() - 1; i >= 0; i--) {
            byte[] block = new byte[in.readShort()];
            in.readFully(block);
            for (int p = 8; index == 0 && p + 3 <= block.length - 4; p += 3) {
                colours.add((block[p] & 0xFF) << 16 | (block[p + 1] & 0xFF) << 8 | block[p + 2] & 0xFF);
            }
            index--;
        }
        return colours;
    }
}
