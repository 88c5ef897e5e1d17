/*
 * Receives data over an L2CAP connection on its own thread and hands it to the caller one read at
 * a time. The readReady flag passes turns between the two sides: takeData clears it, and within
 * about 50 ms the thread blocks in receive, fills the shared 64-byte buffer and sets the flag
 * again. A failed receive drops the shared Bluetooth server and, when the state is 1, starts the
 * loading screen on scene 1.
 */
import javax.bluetooth.L2CAPConnection;

public final class BluetoothReceiver implements Runnable {
    private Thread thread;
    private L2CAPConnection connection;
    private byte[] buffer;
    private volatile boolean running;
    private volatile boolean readReady = true;

    public BluetoothReceiver(L2CAPConnection connection) {
        try {
            this.connection = connection;
            this.buffer = new byte[64];
            thread = new Thread(this);
            running = true;
            thread.start();
        }
        catch (Exception exception1) {
        }
    }

    public final void run() {
        try {
            while (running) {
                try {
                    thread.sleep(50);
                }
                catch (Exception exception) {
                }

                if (!readReady) {
                    // Blocks until a packet arrives and overwrites the same array takeData handed
                    // out, so callers must finish with it before asking again.
                    connection.receive(buffer);
                    readReady = true;
                }
            }
        }
        catch (Exception e) {
            BaseScreen.bluetoothServer = null;

            if (Derby.state == 1) {
                MainCanvas.createLoadingScreen();
                MainCanvas.loadingScreen.start();
                MainCanvas.setScene(1);
            }
        }
    }

    /**
     * Returns the receive buffer once per completed read and asks for the next one.
     * @return the buffer, or null while a read is pending
     */
    public final byte[] takeData() {
        byte[] data = null;

        if (readReady) {
            readReady = false;
            data = buffer;
        }

        return data;
    }

    public final void close() {
        buffer = null;
        running = false;
        readReady = false;
        thread = null;

        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        connection = null;
    }
}
