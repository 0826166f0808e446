import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes src/main/resources/menusBody{language}.bin from tools/menus/{language}.txt, in the
 * format TennisGame.loadMenu reads. Run from the repository root:
 * java -Dfile.encoding=ISO-8859-1 tools/MakeMenus.java
 *
 * The structure (back menu and records) is the same in every language and lives in MENUS below;
 * the language files hold only the texts, one per record, in the same order.
 */
public class MakeMenus {
    static final String[] LANGUAGES = {"english", "french", "italiano", "aleman", "spanish"};

    // "id back record...": h header [0], aT action to menu T [1,T], x exit [3,-1], o option [2],
    // cT court picker to T [4,T], p paged text [5,-1], b back to the back menu [6,-1].
    // Ids not listed (1, 4, 15-17, 26, 39-41) get empty bodies.
    static final String[] MENUS = {
        "0 -1 a40 a40 a40 a40 a40",         // language at start
        "2 -1 h a39 a39",                   // sound at start: yes (sound on), no
        "3 -1 h a5 a9 a8 a34 a41 a22 x",    // main menu
        "5 40 a6 a6 a6",                    // exhibition: CPU level
        "6 5 a7 a7 a7",                     // exhibition: 1, 3, 5 sets
        "7 6 c12",                          // exhibition: court
        "8 -1 h",                           // loading
        "9 40 a10 a10 a10",                 // tournament: CPU level (new draw)
        "10 9 a46 a46",                     // tournament: 3, 5 sets
        "11 40 a12 a13 a40",                // tournament hub
        "12 -1 a8",                         // matchup: the middle box
        "13 11 b",                          // draw: the champion line
        "14 40 a11 a9",                     // tournament in progress
        "18 41 p",                          // instructions
        "19 41 p",                          // controls
        "20 41 a41 a41 a41 a41 a41",        // language from options
        "21 41 p",                          // credits
        "22 40 h a-1 a40",                  // more games
        "23 -1 a40",                        // match result
        "24 -1 p", "25 -1 p", "27 -1 p", "28 -1 p", "29 -1 p", // tutorial stages 0, 2, 3, 4, 5
        "30 -1 p", "31 -1 p", "37 -1 p", "38 -1 p", "45 -1 p", // stages 6, 7, 1, end, intro
        "32 -1 a-1 a40",                    // pause
        "33 22 a22",                        // link failed
        "34 40 h a35 a36",                  // Bluetooth
        "35 34 a34",                        // Bluetooth: waiting
        "36 34 a34",                        // Bluetooth: searching
        "42 40 a13 a9 a40",                 // tournament over
        "43 -1 a44 a44 a44",                // Bluetooth: sets
        "44 -1 c8",                         // Bluetooth: court
        "46 10 c11",                        // tournament: court
        "47 40 o a20 a18 a19 a21 a40",      // options
    };

    // Glyph width of the bitmap fonts: the sheets are 20 cells wide.
    static int cell;

    public static void main(String[] args) throws IOException {
        cell = ImageIO.read(new File("src/main/resources/tipo_naranja.png")).getWidth() / 20;
        for (String language : LANGUAGES) {
            Map<Integer, List<String>> texts = readTexts(Path.of("tools/menus", language + ".txt"));
            Path out = Path.of("src/main/resources", "menusBody" + language + ".bin");
            Files.createDirectories(out.getParent());
            Files.write(out, build(language, texts));
            System.out.println("wrote " + out + " (" + Files.size(out) + " bytes)");
        }
    }

    /**
     * "[id id ...] note" starts the texts of one or more menus; every other line is one text. A line starting with two spaces
     * continues the text above after an @@l line break. Blank lines and lines starting with #
     * are skipped.
     */
    static Map<Integer, List<String>> readTexts(Path file) throws IOException {
        Map<Integer, List<String>> menus = new HashMap<>();
        List<String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                current = new ArrayList<>();
                for (String id : line.substring(1, line.indexOf(']')).split(" ")) {
                    menus.put(Integer.parseInt(id), current);
                }
            } else if (line.startsWith("  ")) {
                int last = current.size() - 1;
                current.set(last, current.get(last) + "@@l" + line.trim());
            } else {
                current.add(line.trim());
            }
        }
        return menus;
    }

    static byte[] build(String language, Map<Integer, List<String>> texts) throws IOException {
        byte[][] bodies = new byte[48][0];
        for (String menu : MENUS) {
            String[] f = menu.split(" ");
            int id = Integer.parseInt(f[0]);
            List<String> t = texts.remove(id);
            if (t == null || t.size() != f.length - 2) {
                throw new IllegalStateException(language + ": menu " + id + " needs " + (f.length - 2) + " texts");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeByte(0);
            d.writeByte(Integer.parseInt(f[1]));
            d.writeByte(t.size());
            for (int i = 0; i < t.size(); i++) {
                String s = t.get(i);
                for (char c : s.toCharArray()) {
                    // The bitmap fonts hold glyphs for bytes 33 to 252, plus the blank space.
                    if (c < 32 || c > 252) {
                        throw new IllegalStateException(language + ": menu " + id + ": no glyph for '" + c + "'");
                    }
                }
                // Menu 33 is rewrapped by the game.
                if (id != 33) {
                    checkWidth(language, id, f[2 + i].charAt(0), s);
                }
                byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
                d.writeShort(bytes.length);
                d.write(bytes);
            }
            d.writeByte(t.size());
            for (int i = 2; i < f.length; i++) {
                String r = f[i];
                int target = r.length() > 1 ? Integer.parseInt(r.substring(1)) : -1;
                switch (r.charAt(0)) {
                    case 'h': d.write(new byte[] {1, 0}); break;
                    case 'o': d.write(new byte[] {1, 2}); break;
                    case 'a': d.write(new byte[] {2, 1, (byte) target}); break;
                    case 'x': d.write(new byte[] {2, 3, -1}); break;
                    case 'c': d.write(new byte[] {2, 4, (byte) target}); break;
                    case 'p': d.write(new byte[] {2, 5, -1}); break;
                    case 'b': d.write(new byte[] {2, 6, -1}); break;
                    default: throw new IllegalStateException("menu " + id + ": record " + r);
                }
            }
            bodies[id] = body.toByteArray();
        }
        if (!texts.isEmpty()) {
            throw new IllegalStateException(language + ": texts for unknown menus " + texts.keySet());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        d.writeByte(bodies.length);
        for (byte[] body : bodies) {
            d.writeShort(body.length);
        }
        for (byte[] body : bodies) {
            d.write(body);
        }
        return file.toByteArray();
    }

    /**
     * Row labels sit right-aligned with 7 px to spare, and the selected row moves 2.5 glyphs and
     * a 6 px pointer further left; headers share the line with the 22 px racket; court names
     * and surfaces stay on one line of the column beside the 44 px court thumbnail.
     */
    static void checkWidth(String language, int id, char record, String text) {
        int max;
        switch (record) {
            case 'a': case 'x': case 'b': max = 176 - 7 - cell * 5 / 2 - 6; break;
            case 'o': max = 176 - 7 - cell * 5 / 2 - 6; text = text.replace("@@s", "@@l"); break;
            case 'h': max = 176 - 22; break;
            case 'c': max = 176 - (8 + 44 + 5 + 2); text = text.replace("@@p", ""); break;
            case 'p':
                // TennisGame.paginate reads past the end of a text whose last line is a title.
                if (text.substring(text.lastIndexOf("@@l") + 3).startsWith("@@t")) {
                    throw new IllegalStateException(language + ": menu " + id + ": ends with a title");
                }
                return;
            default: return;
        }
        for (String line : text.split("@@l")) {
            if (line.replace("@@w", "").length() * cell > max) {
                throw new IllegalStateException(language + ": menu " + id + ": too wide: " + line);
            }
        }
    }
}
