import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;

/**
 * Client side. It runs a device inquiry, then one service search per device, then tries to
 * connect. The callbacks set flags and call notifyAll to wake the waiting run thread.
 */
public final class BluetoothSearch implements DiscoveryListener, Runnable {
    // Variables relacionadas con la búsqueda y conexión de dispositivos Bluetooth.
    private boolean inquiryDone = false, serviceSearchDone = false, failed = false;
    private DiscoveryAgent agent = null;
    private RemoteDevice remoteDevice = null;
    private String currentAddress = "";
    private Vector devices = null;
    private Hashtable services = new Hashtable();
    /**
     * Keys are assigned 0, 1, 2 and so on, so run can fetch each record with new Integer(index).
     */
    private Integer serviceIndex = new Integer(0);
    // Otras variables.
    public boolean searching = true;
    private TennisGame game;
    public Thread thread;
    public String status = "";

    public BluetoothSearch(TennisGame tennis_game) {
        // Inicializo los atributos.
        devices = new Vector(); game = tennis_game;
        thread = new Thread(this);

        // Inicializo el Bluetooth.
        LocalDevice local = null;
        try {
            // Obtengo el dispositivo Bluetooth.
            local = LocalDevice.getLocalDevice();

            // No dejo que el dispositivo se vea (cliente).
            local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

            // Inicializo el Agente del Bluetooth.
            agent = local.getDiscoveryAgent();
        } 
        catch (BluetoothStateException e) {
            // With searching false, run skips every stage and agent stays null.
            searching = false; failed = true; status = game.joinWrapped("Tu móvil no soporta (o no tienes activado) el Bluetooth.", game.percentWidth(80));
        }
    }

    public void run() {
        // Búsqueda dispositivos BT.
        if (searching) {
            try {
                // The thread holds the lock from startInquiry until wait(), so the completion
                // notifyAll cannot be delivered before the wait begins. The flag loop also covers
                // early completion.
                synchronized (this) {
                    // Lanzo la búsqueda de dispositivos BT.
                    inquiryDone = false;
                    agent.startInquiry(DiscoveryAgent.GIAC, this);
                    // Espero a que la búsqueda termine.
                    try {
                        while (!inquiryDone) wait();
                    }
                    catch (Exception e) {}
                }
            } catch (BluetoothStateException e) {
                searching = false; failed = true; status = game.joinWrapped("Buscando juego en dispositivo: @@l" + e.getMessage(), game.percentWidth(80));
            }
        }

        // Búsqueda servicio del juego.
        int index = 0;
        // With no devices found, services stays empty and the failure branch below reports it.
        if (searching && devices.size() > 0) {
            while (index < devices.size()) {
                if (searching) {
                    try {
                        // Solo busco el serviceUUID del Juego.
                        UUID[] uuids = { TennisGame.gameUuid };
                        synchronized (this) {
                            // Busco servicios en un dispositivo BT.
                            serviceSearchDone = false;
                            remoteDevice = (RemoteDevice)devices.elementAt(index);
                            currentAddress = remoteDevice.getBluetoothAddress();
                            // Only one service search runs at a time; the next device is tried
                            // after serviceSearchCompleted wakes this thread.
                            agent.searchServices(null, uuids, remoteDevice, this);
                            // Espero a que la búsqueda termine.
                            while (!serviceSearchDone) {
                                try {
                                    wait();
                                }
                                catch (InterruptedException e) {}
                            }
                        }
                    } catch (BluetoothStateException e) {}
                }
                index++;
            }
        }

        // ¿He encontrado el servicio del juego?.
        index = 0;
        // Si no.
        if (searching && services.isEmpty()) {
            searching = false; failed = true; status = game.joinWrapped("No se encuentra el servicio del juego. Inténtalo de nuevo.", game.percentWidth(80));
            return;
        }
        // Si los he encontrado.
        else if (searching) {
            // Búsqueda del juego en la lista de servicios encontrados.
            while (index < services.size()) {
                // Intento establecer una conexión con el servicio del juego.
                try {
                    ServiceRecord serviceRecord = (ServiceRecord)services.get(new Integer(index));
                    // Requests authentication without encryption, with no master role required.
                    String url = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
                    game.clientConnection = (L2CAPConnection)Connector.open(url);
                }
                catch(Exception e) {}

                // Si he podido establecer conexión.
                if (game.clientConnection != null) game.startOnlineSession();
                // Si no he podido establecer conexión.
                else { searching = false; failed = true; status = game.joinWrapped("No se ha podido conectar al dispositivo. Inténtalo de nuevo.", game.percentWidth(80)); }

                index++;
            }
            return;
        }
    }

    /**
     * Called from the drawing code. Unless a failure message is set, status is rebuilt from the
     * flags on every call.
     */
    public void draw(Graphics g) {
        // Actualizo el status de la búsqueda.
        if (!failed) {
            // Dispositivos encontrados.
            if (!inquiryDone) status = game.joinWrapped("Dispositivos BT encontrados: " + devices.size(), game.percentWidth(80));
            // Buscando servicio del juego.
            else if (!serviceSearchDone) status = game.joinWrapped("Buscando juego en dispositivo: " + currentAddress, game.percentWidth(80));
            // Conectando...
            else status = game.joinWrapped("Conectando...", game.percentWidth(80));
        }
        // Status de la búsqueda.
        game.drawTextBox(g, "Buscando...", (game.getHeight() - game.measureText("Buscando...")) / 3, false, 2);
        game.drawTextBox(g, status, game.getHeight() / 2 + game.lineHeight * 4, false, 2);
    }

    public void stop() {
        // Paro la búsqueda.
        searching = false;

        // Cancelo la búsqueda BT.
        try { agent.cancelInquiry(this); Thread.sleep(20); } catch (Exception e) {}
        // Libero los recursos.
        services.clear(); devices.removeAllElements();
    }

    // Eventos de búsqueda de dispositivos.
    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) { devices.addElement(btDevice); }

    public void inquiryCompleted(int discType) {
        // Inquiry finalizado.
        inquiryDone = true;
        // Notifico que he terminado.
        synchronized (this) {
            this.notifyAll();
        }
    }

    // Eventos de búsqueda de servicios.
    public void serviceSearchCompleted(int transID, int respCode) {
        // Búsqueda de servicios finalizado.
        serviceSearchDone = true;
        // Notifico que he terminado.
        synchronized (this) {
            this.notifyAll();
        }
    }
    
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // Servicios encontrados.
        services.put(serviceIndex, servRecord[0]);
        serviceIndex = new Integer(serviceIndex.intValue() + 1);
    }
}
