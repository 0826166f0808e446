import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;

/**
 * Server side. It makes the device discoverable, opens an L2CAP notifier under gameUuid, and
 * blocks until a client connects.
 */
public final class BluetoothHost implements Runnable {
    // Variables relacionadas con el servidor Bluetooth.
    String address = "";
    /**
     * Any failure sets this to false, which skips every later stage.
     */
    protected boolean running = true;
    public boolean waiting = false;
    // Otras variables.
    public Thread thread;
    private TennisGame game;
    public String status = "";

    public BluetoothHost(TennisGame g) {
        game = g;
        // Inicializo el thread.
        thread = new Thread(this);
    }

    public void run() {
        /* Creación del Servicio Bluetooth. */
        if (running) {
            // Servicio BT: Aviso al usuario.
            status = game.joinWrapped("Obteniendo dirección BT", game.percentWidth(80));

            // Creación del Servicio BT.
            LocalDevice local = null;
            try {
                // Obtengo el dispositivo Bluetooth.
                local = LocalDevice.getLocalDevice();
                // Obtengo la dirección BT del servidor.
                address = local.getBluetoothAddress();
                // Hago el dispositivo visible.
                local.setDiscoverable(DiscoveryAgent.GIAC);
            } 
            catch(BluetoothStateException bexc) {
                // Indico el fallo al usuario.
                running = false;
                status = game.joinWrapped("Error al crear el servicio BT:@@l" + bexc.getMessage(), game.percentWidth(80));
            }
        }

        /* Creación de la Conexión Bluetooth. */
        if (running) {
            // Conexión BT: Aviso al usuario.
            status = game.joinWrapped("Abriendo conexión BT", game.percentWidth(80));
            try {
                // URL del Servicio BT del Juego. The accepted connection may report this TransmitMTU
                // as is (-1 if unset), and the send thread cuts messages by it; 48 is the L2CAP minimum.
                String url = "btl2cap://localhost:" + TennisGame.gameUuid + ";authenticate=true;authorize=true;encrypt=false;TransmitMTU=48";

                // Creo el serverNotifier a partir de la URL.
                game.serverNotifier = (L2CAPConnectionNotifier)Connector.open(url);
                // Conexión BT: Aviso al usuario.
                status = game.joinWrapped("Esperando...", game.percentWidth(80));
            }
            catch(Exception e) {
                // Indico el fallo al usuario.
                running = false;
                status = game.joinWrapped("Error de conexión BT:@@l" + e.getMessage(), game.percentWidth(80));
            }
        }

        /* Establecimiento de la conexión Bluetooth (esperando a que se conecte un cliente). */
        if (running) {
            try {
                // Establezco el clientConnection (la propia para el Host), una vez me he conectado con el cliente.
                waiting = true;
                // Blocks this thread until a client connects or the accept fails.
                game.clientConnection = game.serverNotifier.acceptAndOpen();
            }
            catch(Exception e) {
                // Indico el fallo al usuario.
                if (running) status = game.joinWrapped("Error esperando jugador:@@l" + e.getMessage(), game.percentWidth(80));
                running = false;
            }
        }

        /* Inicio el juego (Host). */
        if (running) game.startOnlineSession();
    }

    /**
     * Called from the drawing code. The address is shown only once the host is waiting for a
     * client.
     */
    public void draw(Graphics g) {
        // BTServer status.
        game.drawTextBox(g, status, (game.getHeight() - game.measureText(status)) / 3, false, 2);

        // Dirección Bluetooth.
        if (waiting) {
            // Both lines are centred horizontally.
            game.drawText(g, "Dirección BT:", (game.getWidth() - game.measureLine("Dirección BT:")) / 2, game.getHeight() / 2 + game.lineHeight * 4, 4);
            game.drawText(g, address, (game.getWidth() - game.measureLine(address)) / 2, game.getHeight() / 2 + game.lineHeight * 5 + 2, 3);
        }
    }
}
