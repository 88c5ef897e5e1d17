import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	public static int[] values = { 200, 200, 200, 200 };

	public static byte[][] labels = {
			{ (byte) 42, (byte) 47, (byte) 40, (byte) 46 },
			{ (byte) 45, (byte) 33, (byte) 50, (byte) 43 },
			{ (byte) 48, (byte) 47, (byte) 52, (byte) 52, (byte) 37, (byte) 50 },
			{ (byte) 51, (byte) 33, (byte) 45 },
			{ (byte) 35, (byte) 50, (byte) 37, (byte) 33, (byte) 52,
					(byte) 37, (byte) 0, (byte) 48, (byte) 50, (byte) 47,
					(byte) 38, (byte) 41, (byte) 44, (byte) 37 } };

	public static int[] counts = { 1, 1, 1, 1 };

	public static int total = 0;

	private RecordStore store = null;

	public SaveStore() {
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", true);
			if (this.store.getNumRecords() == 0)
				this.initStore();
			this.store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private final void initStore() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", true);
			Object ex = null;
			for (int i = 0; i < 4; i++) {
				out.writeInt(SaveStore.values[i]);
				out.writeInt(SaveStore.counts[i]);
				out.write(SaveStore.labels[i]);
				byte[] record;
				this.store.addRecord(record = buffer.toByteArray(), 0,
						record.length);
				buffer.reset();
				out.flush();
			}
			out.writeInt(SaveStore.total);
			byte[] record;
			this.store.addRecord(record = buffer.toByteArray(), 0,
					record.length);
			buffer.reset();
			out.flush();
		} catch (Exception ex) {
		} finally {
			try {
				this.store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public final void saveEntry(int index) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
			Object ex = null;
			out.writeInt(SaveStore.values[index]);
			out.writeInt(SaveStore.counts[index]);
			out.write(SaveStore.labels[index]);
			byte[] record;
			this.store.setRecord(index + 1, record = buffer.toByteArray(), 0,
					record.length);
			buffer.reset();
			out.flush();
		} catch (Exception ex) {
		} finally {
			try {
				this.store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public final void saveTotal() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
			Object ex = null;
			out.writeInt(SaveStore.total);
			byte[] record;
			this.store.setRecord(5, record = buffer.toByteArray(), 0,
					record.length);
			buffer.reset();
			out.flush();
		} catch (Exception ex) {
		} finally {
			try {
				this.store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public final void loadAll() {
		byte[] recordData = new byte[400];
		ByteArrayInputStream buffer = new ByteArrayInputStream(recordData);
		DataInputStream in = new DataInputStream(buffer);
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
			if (this.store.getNumRecords() > 0) {
				this.store.getRecord(5, recordData, 0);
				SaveStore.total = in.readInt();
				buffer.reset();
				for (int i = this.store.getNumRecords() - 2; i >= 0; i--) {
					this.store.getRecord(i + 1, recordData, 0);
					SaveStore.values[i] = in.readInt();
					SaveStore.counts[i] = in.readInt();
					SaveStore.labels[i] = new byte[this.store
							.getRecordSize(i + 1) - 8];
					in.read(SaveStore.labels[i]);
					buffer.reset();
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				buffer.close();
				in.close();
				this.store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	public static boolean matchName(byte[] name) {
		for (int i = 0; i < 4; i++) {
			if (name.length == SaveStore.labels[i].length) {
				int j = 0;
				while (j < name.length)
					if (name[j] == SaveStore.labels[i][j])
						j++;
					else
						break;
				if (name.length == j) {
					RaceMenuScreen.matchedIndex = i;
					return true;
				}
			}
		}
		return false;
	}
}
