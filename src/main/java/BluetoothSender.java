/*
 * Sends byte arrays over an L2CAP connection from a background thread that checks every 50 ms for
 * a queued message. queue hands a buffer over by reference and sets pending; the thread sends it
 * and clears pending, so at most one message waits at a time. A send failure prints the error and
 * stops the loop.
 */
import javax.bluetooth.L2CAPConnection;

public final class BluetoothSender implements Runnable {
    private Thread thread;
    private L2CAPConnection connection;
    private byte[] outBuffer;
    private volatile boolean running;
    private volatile boolean pending;

    public BluetoothSender(L2CAPConnection connection) {
        this.connection = connection;
        outBuffer = new byte[32];
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    public final void run() {
        try {
            while (running) {
                try {
                    thread.sleep(50);
                } catch (Exception exception) {}

                if (pending) {
                    connection.send(outBuffer);
                    pending = false;
                }
            }
        } catch (Exception exception1) {
            System.out.println(connection + " Error in Server data\t" + exception1);
            running = false;
        }
    }

    public final void queue(byte[] buffer) {
        // wait for the message before this one to go out, so that none is dropped
        while (pending && running) {
            try {
                Thread.sleep(5);
            } catch (Exception exception) {}
        }
        // The caller's array itself is sent, so it must stay unchanged until pending clears.
        outBuffer = buffer;
        pending = true;
    }

    public final void close() {
        outBuffer = null;
        running = false;
        connection = null;
        thread = null;
    }

}
