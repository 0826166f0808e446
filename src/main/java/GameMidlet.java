import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. The game lives in a static field, so it outlives any single startApp call.
 */
public class GameMidlet extends MIDlet {
    public static TennisGame game;
    static boolean loaded; // ¿Se ha podido cargar las opciones?.
    static boolean debugMode = false;

    public final void startApp() {
        // startApp runs again on resume after pauseApp; the null check keeps the running game
        // instead of building a new one.
        if (game == null) game = new TennisGame(this);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        // Guardo los datos del Juego.
        saveState();
        // Libero los recursos del juego.
        game.releaseScreenAssets();
        // saveState reads only static TennisGame fields, so it must run before the game is
        // released and nulled here.
        game.releaseScreen();
        // Nulling the game makes a later startApp build a fresh one.
        game = null;
        // Salgo...
        notifyDestroyed();
    }

    public static void saveState() {
        // Guardo las nuevas opciones (numero de rondas,...).
        TennisGame.settings[5] = (byte)TennisGame.roundCount;

        // Guardo el arbol con los resultados del torneo.
        TennisGame.settings[6] = TennisGame.bracketRound;
        // Byte layout: indexes 0 to 8 hold options, then one (order, score) pair per bracket cell
        // starting at index 9. The pairs must fit in the 4 * 16 bytes that loadState allocates
        // after the options.
        int pos = 9;
        for (int y = 0; y < TennisGame.seedScores.length; y++) {
            for (int x = 0; x < TennisGame.seedScores[y].length; x++) {
                // Both values are cast to byte, so only -128 to 127 survive the round trip.
                TennisGame.settings[pos] = (byte)TennisGame.seedOrder[y][x]; pos++;
                TennisGame.settings[pos] = (byte)TennisGame.seedScores[y][x]; pos++;
            }
        }

        // Guardo las opciones en la memoria del móvil. 
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sav", true);
            // Almaceno las opciones sino existe o machaco el registro existente en caso de que ya exista.
            if (rs.getNumRecords() == 0) {
                // On a new store the first added record gets id 1, which is the id setRecord and
                // getRecord use later.
                rs.addRecord(TennisGame.settings, 0, TennisGame.settings.length);
            }
            else {
                // Overwriting record 1 keeps the store at a single record.
                rs.setRecord(1, TennisGame.settings, 0, TennisGame.settings.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // The store is closed on a failure too.
            try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
    }

    public static void loadState() {
        // Valores por defecto aunque si no existe el registro igualmente en el próximo saveState() se crea. 
        TennisGame.settings = new byte[9 + 4 * 16];
        TennisGame.settings[0] = 4;
        TennisGame.settings[7] = 0;
        TennisGame.startTournament();

        // Recupero de disco los datos guardados.
        try {
            RecordStore rs = RecordStore.openRecordStore("sav", false);
            // The stored array replaces the defaults. If the record is shorter than the bracket
            // layout, the copy loop below throws, and loaded stays false with the cells already
            // copied left in place.
            TennisGame.settings = rs.getRecord(1);
            rs.closeRecordStore();
            // Cargo el número de rondas seleccionada por el usuario en las opciones.
            TennisGame.roundCount = TennisGame.settings[5];
            // El número de la siguiente ronda.
            TennisGame.bracketRound = TennisGame.settings[6];
            // Cargo la estructura de datos del bracket.
            int pos = 9;
            for (int y = 0; y < TennisGame.seedScores.length; y++) {
                for (int x = 0; x < TennisGame.seedScores[y].length; x++) {
                    TennisGame.seedOrder[y][x] = TennisGame.settings[pos]; pos++;
                    TennisGame.seedScores[y][x] = TennisGame.settings[pos]; pos++;
                }
            }
            // Indico que se ha podido cargar el juego salvado.
            loaded = true;
        }
        catch (Exception e) {
            loaded = false; // Indico que no se ha podido cargar el juego salvado. 
        }
    }
}
