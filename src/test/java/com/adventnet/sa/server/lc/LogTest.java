/*
 * Packs a field map with the Serializer under the IIS type, loads the bytes into a Log with
 * putData and checks what parseLog makes of them. One test checks a full record's fields,
 * including the numbers and the day derived from TIME; the other checks that a record cut short is
 * refused.
 */
package com.adventnet.sa.server.lc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.ela.server.serialize.Serializer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** A collector's record, packed by the Serializer, as the RecordReader parses it. */
public class LogTest {

    /**
     * Packs the fields in map order under the IIS type.
     */
    private static byte[] pack(Map<String, Object> fields) {
        Serializer serializer = new Serializer();
        serializer.packParsedData("IIS", fields);
        return serializer.getData();
    }

    @Test
    public void packedRecordParsesWithNumbersAndDay() {
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 10, 30, 0);
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        // HOSTID goes in as an int and is expected back as a Long, while FORMATID is a string.
        fields.put("HOSTID", 7);
        fields.put("FORMATID", "12");
        fields.put("TIME", time.getTimeInMillis());
        fields.put("MESSAGE", "GET /index.html 200");

        Log log = new Log();
        log.putData(pack(fields));

        assertTrue(log.parseLog());
        assertEquals("IIS", log.getType());
        assertEquals(Long.valueOf(7), log.getHostId());
        // A packed IIS record is expected to count as an application record.
        assertTrue(log.isApp());
        assertEquals(Long.valueOf(time.getTimeInMillis()), log.getTime());
        // DATE is the day of TIME as one yyyyMMdd integer, in the local time zone the Calendar
        // used.
        assertEquals(20240305, log.get("DATE"));
        assertEquals("GET /index.html 200", log.get("MESSAGE"));
    }

    @Test
    public void cutRecordIsRefused() {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("HOSTID", 7);
        fields.put("MESSAGE", "a message");
        byte[] data = pack(fields);

        Log log = new Log();
        // Dropping the last three bytes ends the record inside its data; parseLog must return
        // false rather than throw.
        log.putData(Arrays.copyOf(data, data.length - 3));
        assertFalse(log.parseLog());
    }
}
