/*
 * Encodes a set of longs for MapDB as an int count followed by each value as a long, and decodes
 * it back into a new HashSet sized to that count.
 */
package com.calvodex.ela.server.dataenrichment.uem.store;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.Serializer;

public class SetOfLongSerializer implements Serializer<Set<Long>> {

    @Override
    public void serialize(DataOutput2 out, Set<Long> setOfLong) throws IOException {
        out.writeInt(setOfLong.size());
        for (Long longVal : setOfLong)
        {
            out.writeLong(longVal);
        }
    }

    @Override
    public Set<Long> deserialize(DataInput2 input, int available) throws IOException {

        int size = input.readInt();
        // Reads exactly the count written first; an empty set is written as 0 and comes back as an
        // empty HashSet, and element order is not kept.
        Set<Long> list = new HashSet<>(size);

        for (int i = 0; i < size; i++)
        {
            list.add(input.readLong());
        }
        return list;
    }
}
