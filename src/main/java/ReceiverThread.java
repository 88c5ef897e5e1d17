final class ReceiverThread implements Runnable {
    private volatile boolean ready;
    private final BluetoothScanner connection;

    public ReceiverThread(BluetoothScanner connection) {
        this.connection = connection;
        this.ready = true;
    }

    public final void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }

                if (BluetoothScanner.getConnection(connection) == null) {
                    break;
                }

                if (!ready) {
                    BluetoothScanner.getConnection(connection).receive(BluetoothScanner.getWriteBuffer(connection));
                    ready = true;
                }
            }
        } catch (Exception e) {
            // connection lost: close it and go back to scene 1
            connection.resetState();
            BaseScreen.currentDialog = null;
            MainCanvas.createSession();
            MainCanvas.session.start();
            MainCanvas.setScene(1);
        }
    }

    public final byte[] consumeData() {
        byte[] data = null;

        if (ready) {
            ready = false;
            data = BluetoothScanner.getWriteBuffer(connection);
        }

        return data;
    }

}
