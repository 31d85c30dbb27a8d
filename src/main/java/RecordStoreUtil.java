/*
 * Wraps single RecordStore operations, each of which opens the store by name, does one operation
 * and closes it. Exceptions are swallowed and replaced by return values: false, record id -1, or a
 * one-byte array holding -1. It also converts ints to and from four big-endian bytes, and opens a
 * resource stream through GameMidlet.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

	
    public RecordStoreUtil(){}
    
    //create
    public static final boolean createRecordStore(String key) {
        try {
        	// Opening with true creates the store when it does not yet exist.
        	RecordStore r = RecordStore.openRecordStore(key, true);
            r.closeRecordStore();
            
            return true;
        } catch(Exception e) {
			return false;
        }
    }
    
    //exists
    public static final boolean recordStoreExists(String key) {
        try {
        	// Opening with false throws when the store is missing, and that case is reported as
        	// false.
        	RecordStore r = RecordStore.openRecordStore(key, false);
            r.closeRecordStore();
            
            return true;
        } catch(Exception e) {
			return false;
        }
    }
    
    //add
    public static final int addRecord2(String dep, byte[] data) {
        int recordId = -1;
        try {
        	RecordStore r = RecordStore.openRecordStore(dep, false);

            // The id of the new record is returned, and it stays -1 if opening or adding fails.
            recordId = r.addRecord(data, 0, data.length);
            
            r.closeRecordStore();
        } catch(Exception e) {
        }
        
        return recordId;
    }

    //update
    public static final boolean updateRecord(String key, int rid, byte[] data) {
        boolean b = false;
        try {
        	RecordStore r = RecordStore.openRecordStore(key, false);
       		
            r.setRecord(rid, data, 0, data.length);

            r.closeRecordStore();
            b = true;
        } catch(Exception e) {
			b = false;
        }
        
        return b;
    }
    
    //read
    public static final byte[] readRecord(String dep, int i) {
    	byte[] data;
        try {
            RecordStore r = RecordStore.openRecordStore(dep, false);
            data = new byte[r.getRecordSize(i)];

            r.getRecord(i, data, 0);
            r.closeRecordStore();
        } catch(Exception e){
        	// On any failure the method returns a one-byte array holding -1.
        	data = new byte[]{(byte)-1};
        }
        
        return data;
    }
    
    //bytes to int
    public static final int bytesToInt(byte b1,byte b2,byte b3,byte b4){
		int value;
		// Masking each byte with 0xff stops sign extension, so byte -1 counts as 255. The bytes 1,
		// 2, 3, 4 give 16909060.
		value = (int)((b1 & 0xff)<<24) + (int)((b2 & 0xff) << 16) + (int)((b3 & 0xff) << 8) + (int)(b4 & 0xff);
		
		return value;
    }
    
    //int to bytes
    public static final byte[] intToBytes(int value){
		// This is the inverse of bytesToInt, most significant byte first, so 258 becomes {0, 0, 1,
		// 2}.
		byte[] src = new byte[4];
		src[0] = (byte) ((value>>24)&0xff);
		src[1] = (byte) ((value>>16)&0xff);
		src[2] = (byte) ((value>>8)&0xff);
		src[3] = (byte) (value & 0xff);
		
		return src;
    }
    
    //open input stream
    public static final DataInputStream openDataInput(String dep) {
        try {
            // dep.getClass() is always String.class, which is the class handed to openResource
            // together with the name.
            Class c = dep.getClass();
            return new DataInputStream(GameMidlet.openResource(c, dep));
        } catch(Exception e) {
			return null;
        }
    }
}
