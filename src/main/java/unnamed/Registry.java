package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** Keeps the last banner list in the record store, so that it is shown again after a restart. */
final class Registry {

    private static final String STORE_NAME = "ImMIDPBanners";

    /** Replaces the stored banners with these. */
    static synchronized void update(Vector banners) {
        try {
            // The whole store is dropped first, so no banner of an older list stays behind. With
            // no store yet this fails and is ignored.
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = (Banner) banners.elementAt(i);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(banner.getUrl());
                out.writeInt(banner.getImageData().length);
                out.write(banner.getImageData());
                // Record layout is UTF URL, int length, then image bytes; load reads them in this
                // order. A failure stops the writing, and the records already added stay.
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** The stored banners, in the order they were stored. */
    static synchronized Vector load() {
        // Any failure returns the banners read so far, possibly none.
        Vector banners = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            Vector ids = new Vector();
            while (records.hasNextElement()) {
                ids.addElement(new Integer(records.nextRecordId()));
            }
            // Ids are tried as 1, 2, 3 until every listed id has been read. Because update
            // recreates the store, record ids follow the order of insertion.
            for (int n = 1; !ids.isEmpty(); n++) {
                if (ids.removeElement(new Integer(n))) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(n)));
                    Banner banner = new Banner();
                    banner.setUrl(in.readUTF());
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    banner.setImageData(data);
                    banners.addElement(banner);
                }
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
        return banners;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
