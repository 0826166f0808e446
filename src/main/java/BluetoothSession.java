import javax.bluetooth.L2CAPConnection;

/**
 * Owns the queue and channel for one connection. close releases the queue and closes the
 * connection again after the channel's close has, with any close exception ignored.
 */
public final class BluetoothSession {
    public MessageQueue messages;
    public L2CAPConnection connection;
    public BluetoothChannel channel;

    public BluetoothSession(L2CAPConnection con, TennisGame g) {
        connection = con;
        messages = new MessageQueue();
        channel = new BluetoothChannel(messages, con, g);
    }

    public void close() {
        if (channel != null) channel.close();
        if (messages != null) messages.release();
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception e) {}
            connection = null;
        }
    }

    public void addMessage(String msg) {
        messages.put(msg);
    }
}
