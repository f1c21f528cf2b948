/*
 * A MapDB serializer for ThreatSourceData that writes each field as a presence boolean followed by
 * its value. The reputation is written as a long, and the categories as JSON text through
 * writeUTF. deserialize reads the fields back in the same order, so the two methods must change
 * together.
 */
package com.calvodex.ela.server.threat.data;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.serializer.GroupSerializerObjectArray;

public class ThreatSourceDataSerializer extends GroupSerializerObjectArray<ThreatSourceData> {

    @Override
    public void serialize(DataOutput2 out, ThreatSourceData threatSourceData) throws IOException {

        if (threatSourceData.reputation != null) {
            out.writeBoolean(true);
            out.writeLong(threatSourceData.reputation);
        } else {
            out.writeBoolean(false);
        }

        if (threatSourceData.categories != null) {
            out.writeBoolean(true);
            out.writeUTF(threatSourceData.categories.toString());
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public ThreatSourceData deserialize(DataInput2 input, int available) throws IOException {

        Long reputation = null;
        JSONArray categories = null;

        // The read order must mirror serialize: reputation flag and value first, then categories.
        if (input.readBoolean()) {
            reputation = input.readLong();
        }

        if (input.readBoolean()) {
            try {
                categories = new JSONArray(input.readUTF());
            } catch (JSONException excep) {
                categories = null;
            }
        }

        return new ThreatSourceData(reputation, categories);
    }
}
