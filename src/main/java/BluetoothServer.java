/*
 * Runs an L2CAP server on its own thread that makes the local device discoverable, waits for one
 * incoming connection and wraps it in the shared static sender and receiver. The constructor
 * starts the thread at once. run opens the notifier, then loops until an accept attempt either
 * succeeds or fails. Success publishes the connection, stops any loading screen and sets
 * BaseScreen.hostState to 2; failure sets it to -1. stop can be called from another thread to
 * close the connection and end the loop.
 */
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer
    implements Runnable
{
    /**
     * Static so other classes can reach the link once run publishes it; it stays null until a
     * connection has been accepted.
     */
    public static BluetoothReceiver receiver = null;
    public static BluetoothSender sender = null;
    private L2CAPConnectionNotifier notifier;
    private LocalDevice localDevice;
    private L2CAPConnection connection;
    private boolean running;
    private Thread thread;
    private boolean accepted = false;

    public BluetoothServer() {
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    public final void run() {
        try {
            StringBuffer connectionUrl = new StringBuffer("btl2cap://localhost:");
            // Fixed service identifier that a client must use in its URL to reach this server.
            connectionUrl.append("F0E0D0C0B0A000908070");
            connectionUrl.append(";ReceiveMTU=").append(96);
            connectionUrl.append(";TransmitMTU=").append(96);

            localDevice = LocalDevice.getLocalDevice();
            localDevice.getDiscoveryAgent();
            // GIAC makes the device visible to any general inquiry, so clients can find it without
            // pairing first.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);

            // If any step above throws, notifier stays null, so the first acceptAndOpen below
            // throws and the loop ends with hostState -1.
            notifier = (L2CAPConnectionNotifier)Connector.open(connectionUrl.toString());
        } catch (Exception e) {
            try
            {
                if (notifier != null)
                {
                    notifier.close();
                    notifier = null;
                }
            } catch (Exception ignored)
            {
            }
        }
        while (running) {
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
            connection = null;
            try {
                // Blocks this thread until a client connects or the notifier is closed.
                connection = notifier.acceptAndOpen();
                accepted = true;
            } catch (Exception e) {
                running = false;
                BaseScreen.hostState = -1;
            } finally {
                // The notifier is closed after the first accept attempt whatever its outcome, so
                // at most one client is ever accepted.
                try {
                    if (notifier != null) {
                        notifier.close();
                        notifier = null;
                    }
                } catch (Exception ignored) {
                }
            }
            if (accepted) {
                L2CAPConnection connection = this.connection;
                try
                {
                    sender = new BluetoothSender(connection);
                    receiver = new BluetoothReceiver(connection);
                    // Clearing running here ends the loop once both wrappers exist; if a
                    // constructor throws, the next pass finds notifier null and ends with
                    // hostState -1.
                    running = false;
                    if (MainCanvas.loadingScreen != null)
                        MainCanvas.loadingScreen.stop();
                    BaseScreen.hostState = 2;
                    accepted = false;
                } catch (Exception ignored)
                {
                }
            }
        }
    }

    public final void stop() {
        try {
            if (connection != null)
                connection.close();
        } catch (Exception ignored) {
        }
        localDevice = null;
        notifier = null;
        connection = null;

        // A blocked acceptAndOpen is not interrupted by this flag; the loop only sees it after the
        // current accept returns.
        running = false;

        thread = null;
    }
}
