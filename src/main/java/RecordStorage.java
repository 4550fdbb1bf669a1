/*
 * Keeps one record in an RMS store named "b" through a single method that takes a mode. The store
 * opens on demand and closes at the end of each call that doesn't throw, so no handle is held
 * between such calls.
 */
import javax.microedition.rms.RecordStore;

public class RecordStorage {

	RecordStore store;

	public RecordStorage() {
		// Mode 0 adds the 21-byte default record only when the store is empty, so record ID 1, the
		// first ID RMS assigns, exists for later reads and writes.
		this.accessRecord(null, 0);
	}

	// mode 0 creates the default record, 1 reads it, 2 writes it, 3 deletes the store
	byte[] accessRecord(byte[] data, int mode) {
		try {
			if (store == null)
				store = RecordStore.openRecordStore("b", true);
			if (mode == 0) {
				byte[] init_data = new byte[] { 3, 4, 0, 7, 15, 0, 9, 8, 0, 8,
						9, 0, 2, 13, 0, 4, 16, 0, 10, 16, 0 };
				if (store.getNumRecords() == 0)
					store.addRecord(init_data, 0, init_data.length);
			} else if (mode == 1) {
				data = store.getRecord(1);
			} else if (mode == 2) {
				store.setRecord(1, data, 0, data.length);
			} else {
				if (mode == 3) {
					// RMS refuses to delete a store that is still open, so the store is closed
					// first.
					if (store != null) {
						store.closeRecordStore();
						store = null;
					}
					RecordStore.deleteRecordStore("b");
				}
			}
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only mode 1 returns bytes; if getRecord throws, the caller's own data argument comes
		// back.
		return mode == 1 ? data : null;
	}
}
