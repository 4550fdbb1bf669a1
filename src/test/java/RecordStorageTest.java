/*
 * Exercises RecordStorage against the MIDP record store named "b". Constructing it seeds a 21-byte
 * record that starts with 3. accessRecord reads with mode 1, overwrites with mode 2 and deletes
 * the store with mode 3. A second construction must not reseed over the saved bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 33: store "b" is seeded once, read, written and deleted. */
public class RecordStorageTest {

    private static boolean exists() {
        // listRecordStores returns null when the MIDlet owns no stores, hence the null check.
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains("b");
    }

    @Test
    public void seedsReadsWritesAndDeletesStoreB() throws Exception {
        Game.toMainMenu();
        RecordStorage storage = new RecordStorage();
        byte[] seeded = storage.accessRecord(null, 1);
        assertEquals(21, seeded.length);
        assertEquals(3, seeded[0]);

        byte[] saved = {9, 8, 7};
        assertNull(storage.accessRecord(saved, 2));
        assertArrayEquals(saved, storage.accessRecord(null, 1));
        // A second seeding leaves the saved record alone.
        assertArrayEquals(saved, new RecordStorage().accessRecord(null, 1));

        storage.accessRecord(null, 3);
        assertFalse(exists());
        // Once the store is deleted, a read yields null rather than throwing.
        assertNull(storage.accessRecord(null, 1));
    }
}
