/*
 * An RMS filter that keeps a record when its first four bytes, read as the big-endian int written
 * by HistoryStore.addEntry, equal the sender id. An id of 0 matches every record.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final class SenderFilter implements RecordFilter {	
	private int senderId = 0;

    public SenderFilter(HistoryStore historyStore, int senderId) {
        this.senderId = senderId;
    }

    public final boolean matches(byte[] b)
    {
    	if (this.senderId == 0)
        {
            return true;
        }
    	
    	int num = (b[0] << 24)+((b[1]&255)<<16)+((b[2]&255)<<8)+(b[3]&255);
        if (num == this.senderId)
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }
}
