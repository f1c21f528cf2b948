package com.calvodex.ela.server.serialize;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class Serializer.
 */
public class Serializer { 
   
	/** The buffer. */
	private List<Byte> buffer = null;
    
    /**
     * Instantiates a new serializer.
     */
    public Serializer() {
        buffer = new ArrayList<Byte>();
    }
    
    /**
     * Pack parsed data.
     *
     * @param logType the log type
     * @param logData the log data
     * @return the int
     */
    public int packParsedData(String logType, Hashtable<String, String> logData) {
        // Record layout: the type field, then key and value fields in the map's iteration order,
        // then finish() prepends the total length. The buffer is not cleared here, so call reset()
        // between records.
        packField(logType);
        Iterator it = logData.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String value = logData.get(key);
            packPair(key, value);
        }
        finish();
        return getBufferLength();
    }
    
    /**
     * Pack parsed data.
     *
     * @param logType the log type
     * @param logData the log data
     * @return the int
     */
    public int packParsedData(String logType, Map<String, Object> logData) {
        packField(logType);
        for (String key : logData.keySet()) {
            // Values are written via toString(); a null value throws NullPointerException.
            String value = logData.get(key).toString();
            packPair(key, value);
        }
        finish();
        return getBufferLength();
    }
    
    /**
     * Pack pair.
     *
     * @param key the key
     * @param value the value
     * @return the int
     */
    public int packPair(String key, String value) {
        int startLength = getBufferLength();
        
        packField(key);
        packField(value);
        
        return getBufferLength() - startLength;
    }

    /**
     * Pack field.
     *
     * @param data the data
     * @return the int
     */
    public int packField(String data) {
        // Length is counted in default-charset bytes, matching what packString writes, not in
        // chars.
        int dataLength = data.getBytes().length;
        int startLength = getBufferLength();
        
        // Each field is tag byte 3, a 2-byte big-endian length, then the bytes. For example, "ab"
        // becomes 03 00 02 61 62, 5 bytes.
        packI8((byte)3);
        // Only the low 16 bits are written, so lengths above 65535 wrap.
        packI16((short)dataLength);
        packString(data);
        
        return getBufferLength() - startLength;
    }
    
    /**
     * Pack string.
     *
     * @param data the data
     * @return the int
     */
    public int packString(String data) {
        byte[] bytes = data.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            buffer.add(Byte.valueOf(bytes[i]));
        }
        
        return bytes.length;
    }
    
    /**
     * Pack i16.
     *
     * @param value the value
     * @return the int
     */
    public int packI16(short value) {
        // High byte first. For example, 0x0102 is written as 01 02.
        packI8((byte) ((value >> 8) & 0xFF));
        packI8((byte) value);
        
        return 2;
    }
    
    /**
     * Pack i8.
     *
     * @param value the value
     * @return the int
     */
    public int packI8(byte value) {
        buffer.add(Byte.valueOf(value));
        
        return 1;
    }
    
    /**
     * Gets the data.
     *
     * @return the data
     */
    public byte[] getData() {
        byte[] data = new byte[getBufferLength()];
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.get(i);
        }
        
        return data;
    }
    
    /**
     * Finish.
     *
     * @return the byte[]
     */
    public byte[] finish() {
        // Put length first
        int totalLength = getBufferLength() + 2;
        // The total counts the two length bytes themselves. For example, a 5-byte body gives 7,
        // written as 00 07. A second finish() prepends another length.
        buffer.add(0, (byte) ((totalLength >> 8) & 0xFF));
        buffer.add(1,(byte) (totalLength));
        
        return getData();
    }
    
    /**
     * Reset.
     */
    public void reset() {
        // Required before reusing the instance, since finish() leaves the buffer in place.
        buffer.clear();
    }
    
    /**
     * Gets the buffer length.
     *
     * @return the buffer length
     */
    private int getBufferLength() {
        if (buffer != null) {
            return buffer.size();
        }
        
        // The constructor always sets buffer, so -1 is not reached in the shown code.
        return -1;
    }

}
