/**
 * Polls a scanner's connection every 50 ms and receives into the scanner's buffer whenever
 * consumeData has taken the previous one, with the ready flag passing turns between the two. The
 * loop ends once the scanner has no connection. A failed receive resets the scanner, clears the
 * shared reference and returns to scene 1 through the loading screen.
 */
final class ReceiverThread implements Runnable {
    private volatile boolean ready;
    private final BluetoothScanner owner;

    public ReceiverThread(BluetoothScanner bluetoothScanner) {
        this.owner = bluetoothScanner;
        this.ready = true;
    }

    public final void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }

                if (BluetoothScanner.getConnection(owner) == null) {
                    break;
                }

                if (!ready) {
                    BluetoothScanner.getConnection(owner).receive(BluetoothScanner.getReceiveBuffer(owner));
                    ready = true;
                }
            }
        } catch (Exception e) {
            // connection lost: close it and go back to scene 1
            owner.resetState();
            BaseScreen.bluetoothScanner = null;
            MainCanvas.createLoadingScreen();
            MainCanvas.loadingScreen.start();
            MainCanvas.setScene(1);
        }
    }

    public final byte[] consumeData() {
        byte[] data = null;

        if (ready) {
            ready = false;
            data = BluetoothScanner.getReceiveBuffer(owner);
        }

        return data;
    }

}
