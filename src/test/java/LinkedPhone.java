import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * One phone of BluetoothTest, in its own JVM: boots the MIDlet headless, then reads lines from
 * stdin, "KEY" presses a key and "KEY TICKS" holds it, and after each line prints the game's state
 * on one line that starts with "@".
 */
final class LinkedPhone {
    public static void main(String[] args) throws Exception {
        TennisGame game = Phone.start("memory");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ");
            if (w.length == 2) Phone.hold(Integer.parseInt(w[0]), Integer.parseInt(w[1]));
            else if (w[0].length() > 0) Phone.press(Integer.parseInt(w[0]));
            Athlete[] p = game.screenId == 6 && game.players != null ? game.players.players : null;
            BluetoothSearch search = game.bluetoothSearch;
            System.out.println("@ screen=" + game.screenId + " menu=" + game.menuId + " mode=" + game.menuMode
                + " phase=" + game.screenPhase + " item=" + game.selectedItem + " linked=" + (game.connected ? 1 : 0)
                + " host=" + (game.isHost ? 1 : 0) + " sets=" + game.setCount + " court=" + game.courtId
                + " p1=" + (p == null ? "-" : p[1].centerX() + "," + p[1].centerY())
                + (p == null ? "" : " pts=" + game.pointScores[0] + "-" + game.pointScores[1])
                + " search=" + (search == null ? "" : search.status));
        }
        System.exit(0);
    }
}
