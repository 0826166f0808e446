import javax.bluetooth.L2CAPConnection;

/**
 * Uses one thread to send and one to receive per connection. An exception in either thread calls
 * close, which stops both loops and closes the connection.
 */
public final class BluetoothChannel {
    private MessageQueue outbox;
    private L2CAPConnection connection;
    private TennisGame game;

    private Thread sendThread;
    private boolean sendActive = true;
    private Thread receiveThread;
    private boolean receiveActive = true;

    public BluetoothChannel(MessageQueue out, L2CAPConnection con, TennisGame g) {
        outbox = out;
        connection = con;
        game = g;

        /* Hilo que se encarga del envio de los datos al otro dispositivo (toma los datos de la cola y los envia). */
        sendThread = new Thread() {
            public void run() {
                byte[] data, toSend; int maxSize, index;

                try {
                    while (sendActive) {
                        // Obtiene el siguiente mensaje de la cola.
                        String message = outbox.take();

                        // Obtenemos el tamaño máximo a enviar, definido por el dispositivo.
                        maxSize = connection.getTransmitMTU();

                        // Comprobamos que haya un mensaje que enviar.
                        if (message != null) {
                            data = message.getBytes("ISO-8859-1");
                            // Se separan los datos en bloques según el tamaño máximo permitido.
                            for (index = 0; index < data.length; index += maxSize) {
                                if (data.length - index < maxSize) {
                                    // Se crea un bloque del tamaño restante.
                                    toSend = new byte[data.length - index];
                                    System.arraycopy(data, index, toSend, 0, data.length - index);
                                }
                                else {
                                    // Se crea un bloque con un tamaño máximo.
                                    toSend = new byte[maxSize];
                                    System.arraycopy(data, index, toSend, 0, maxSize);
                                }
                                // Envio el bloque.
                                connection.send(toSend);
                            }
                        }

                        // Cedo tiempo a otros thread.
                        Thread.yield();
                    }
                }
                catch (Exception e) {
                    // Ha habido un problema con la comunicación
                    close();
                }
            }
        };
        /* Hilo que se encarga de la recepción de datos */
        receiveThread = new Thread() {
            public void run() {
                byte[] data; int maxSize, index;

                try {
                    while (receiveActive) {
                        // Espero a que haya datos disponibles.
                        while(!connection.ready()) Thread.yield();

                        // Obtenemos el tamaño máximo a recibir, definido por el dispositivo.
                        maxSize = connection.getReceiveMTU();
                        // Se crea un bloque con un tamaño máximo.
                        data = new byte[maxSize];
                        // Se espera la recepción de los bytes (función bloqueante).
                        index = connection.receive(data);
                        // Creo el mensaje recibido.
                        String message = new String(data, 0, index, "ISO-8859-1");
                        // Entrego el mensaje a TennisGame.
                        game.handleMessage(message);

                        // Cedo tiempo a otros thread.
                        Thread.yield();
                    }
                }
                catch (Exception e) {
                    // Ha habido un problema con la comunicación.
                    close();
                }
            }
        };
        // Inicializo los threads.
        sendThread.start(); receiveThread.start();
    }

    /**
     * The flags stop each loop only at its next check. A thread blocked in send or receive ends
     * when the connection close makes that call throw.
     */
    public void close() {
        // Cierro la cola.
        if (outbox != null) outbox.release();

        // Cierro el hilo de envío.
        if (sendThread.isAlive()) sendActive = false;

        // Cierro el hilo de recepción.
        if (receiveThread.isAlive()) receiveActive = false;

        // Cierro la conexión
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception e) {}
        }
        connection = null;
    }
    
    /**
     * Static accessors for the channel's private state.
     */
    static boolean isSendActive(BluetoothChannel bc) { return(bc.sendActive); }
    static MessageQueue getOutbox(BluetoothChannel bc) { return(bc.outbox); }
    static L2CAPConnection getConnection(BluetoothChannel bc) { return(bc.connection); }
    static boolean isReceiveActive(BluetoothChannel bc) { return(bc.receiveActive); }
    static TennisGame getGame(BluetoothChannel bc) { return(bc.game); }
}
