/*
 * Keeps four player profiles and a language setting in the record store, and copies them to and
 * from static fields. Records 1 to 4 each hold a balance int, an unlocked-tracks int and the name
 * bytes; record 5 holds the language int. The constructor writes the defaults on first run, and
 * each method opens and closes the store itself.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	public static int[] balances = { 200, 200, 200, 200 };

	/**
	 * Name bytes as stored. Only the first four entries are saved and loaded.
	 */
	public static byte[][] names = {
			{ (byte) 42, (byte) 47, (byte) 40, (byte) 46 },
			{ (byte) 45, (byte) 33, (byte) 50, (byte) 43 },
			{ (byte) 48, (byte) 47, (byte) 52, (byte) 52, (byte) 37, (byte) 50 },
			{ (byte) 51, (byte) 33, (byte) 45 },
			{ (byte) 35, (byte) 50, (byte) 37, (byte) 33, (byte) 52,
					(byte) 37, (byte) 0, (byte) 48, (byte) 50, (byte) 47,
					(byte) 38, (byte) 41, (byte) 44, (byte) 37 } };

	public static int[] unlockedTracks = { 1, 1, 1, 1 };

	public static int language = 0;

	private RecordStore store = null;

	public SaveStore() {
		try {
			// An empty store gets the default records; initStore reopens the store itself.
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
			// On a new store, addRecord gives the IDs 1, 2, 3, 4 and then 5 in this order, and
			// saveEntry, saveTotal and loadAll rely on those IDs.
			for (int i = 0; i < 4; i++) {
				out.writeInt(SaveStore.balances[i]);
				out.writeInt(SaveStore.unlockedTracks[i]);
				out.write(SaveStore.names[i]);
				byte[] record;
				this.store.addRecord(record = buffer.toByteArray(), 0,
						record.length);
				// The buffer is emptied so that the next record starts at byte 0.
				buffer.reset();
				out.flush();
			}
			out.writeInt(SaveStore.language);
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

	/**
	 * Overwrites profile index, from 0 to 3, in record index + 1. The store must already exist.
	 */
	public final void saveEntry(int index) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
			out.writeInt(SaveStore.balances[index]);
			out.writeInt(SaveStore.unlockedTracks[index]);
			out.write(SaveStore.names[index]);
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
			out.writeInt(SaveStore.language);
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
		// One 400-byte buffer is reused for every record, and reset rewinds the stream to its
		// start before each read.
		byte[] recordData = new byte[400];
		ByteArrayInputStream buffer = new ByteArrayInputStream(recordData);
		DataInputStream in = new DataInputStream(buffer);
		try {
			this.store = RecordStore.openRecordStore("7s_Derby_3D", false);
			if (this.store.getNumRecords() > 0) {
				this.store.getRecord(5, recordData, 0);
				SaveStore.language = in.readInt();
				buffer.reset();
				// With five records, this reads records 4 down to 1 into slots 3 down to 0.
				for (int i = this.store.getNumRecords() - 2; i >= 0; i--) {
					this.store.getRecord(i + 1, recordData, 0);
					SaveStore.balances[i] = in.readInt();
					SaveStore.unlockedTracks[i] = in.readInt();
					// The name length is the record size minus the two 4-byte ints. Example: a
					// 12-byte record holds a 4-byte name.
					SaveStore.names[i] = new byte[this.store
							.getRecordSize(i + 1) - 8];
					in.read(SaveStore.names[i]);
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

	/**
	 * Compares the bytes with the first four names. On the first exact match it stores that index
	 * in RaceMenuScreen.matchedIndex and returns true.
	 */
	public static boolean matchName(byte[] name) {
		for (int i = 0; i < 4; i++) {
			if (name.length == SaveStore.names[i].length) {
				int j = 0;
				while (j < name.length)
					if (name[j] == SaveStore.names[i][j])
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
