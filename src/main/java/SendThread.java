/**
 * Sends messages over the owner's connection from a background loop. Every 50 ms it sends the
 * owner's send buffer if a message is pending. It stops when the connection is null or when a send
 * throws, which sets failed. queueMessage waits for the previous message to go out, then stores
 * the new one and flags it as pending.
 */
final class SendThread implements Runnable {
	private volatile boolean hasPending;

	private volatile boolean failed;

	private final BluetoothScanner owner;

	public SendThread(BluetoothScanner bluetoothScanner) {
		this.owner = bluetoothScanner;
	}

	public final void run() {
		try {
			while (true) {
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
				if (BluetoothScanner.getConnection(this.owner) == null)
					break;
				if (this.hasPending) {
					BluetoothScanner.getConnection(this.owner).send(
							BluetoothScanner.getSendBuffer(this.owner));
					this.hasPending = false;
				}
			}
		} catch (Exception ex) {
			this.failed = true;
		}
	}

	public final void queueMessage(byte[] data) {
		// wait for the message before this one to go out, so that none is dropped
		while (this.hasPending && !this.failed && BluetoothScanner.getConnection(this.owner) != null) {
			try {
				Thread.sleep(5);
			} catch (Exception ex) {
			}
		}
		BluetoothScanner.setSendBuffer(this.owner, data);
		this.hasPending = true;
	}
}
