/*
 * Stores a string array as one record in a named RMS record store and reads it back. saveStrings
 * deletes every record and then writes one record holding the count followed by each string.
 * loadStrings decodes the first record it enumerates. Failures are swallowed: saving simply stops,
 * and loading returns null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private String storeName;

    public RecordStorage(String storeName) {
        this.storeName = storeName;
    }

    private void clearRecords() {
        try {
            RecordStore r =
                    RecordStore.openRecordStore(storeName, true);
            RecordEnumeration re = r.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                r.deleteRecord(re.nextRecordId());
            }
            r.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void saveStrings(String[] list) {
        try {
            clearRecords();
            RecordStore r =
                    RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bas);
            // The layout is a 4-byte count, then each string in writeUTF form with a 2-byte length
            // prefix; ["a", "bc"] takes 4 + 3 + 4 = 11 bytes.
            ds.writeInt(list.length);
            for (int i=0; i<list.length; i++) {
                ds.writeUTF(list[i]);
            }
            byte[] rec = bas.toByteArray();
            r.addRecord(rec, 0, rec.length);
            bas.close();
            r.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final String[] loadStrings() {
        RecordStore r = null;
        try {
            // With create set to false, a store that was never saved makes this throw, which ends
            // in the null return.
            r = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration re = r.enumerateRecords(null, null, false);
            // Only the first record is read; an empty store makes nextRecord throw, which also
            // leads to the null return.
            ByteArrayInputStream bas = new ByteArrayInputStream(re.nextRecord());
            DataInputStream ds = new DataInputStream(bas);
            String[] result = new String[ds.readInt()];
            for (int i=0; i<result.length; i++) {
                result[i] = ds.readUTF();
            }
            bas.close();
            r.closeRecordStore();
            return result;
        } catch (Exception e) {
            try {
                r.closeRecordStore();
            } catch (Exception ex) {
            }
            return null;
        }
    }
}
