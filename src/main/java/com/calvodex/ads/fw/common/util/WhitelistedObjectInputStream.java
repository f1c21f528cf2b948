/*
 * Deserialises from a stream but refuses any class whose name is not in the given collection,
 * before that class is loaded.
 */
package com.calvodex.ads.fw.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;

/**
 * Reads serialized objects of the listed classes only.
 */
public class WhitelistedObjectInputStream extends ObjectInputStream {

    private final Collection<String> whitelist;

    public WhitelistedObjectInputStream(InputStream in, Collection<String> whitelist) throws IOException {
        super(in);
        this.whitelist = whitelist;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
        // resolveClass runs for every class descriptor in the stream, superclasses included, so
        // each one must be listed by its binary name, for example java.util.ArrayList.
        if (!this.whitelist.contains(description.getName())) {
            throw new InvalidClassException(description.getName(), "Class is not allowed to be read");
        }
        return super.resolveClass(description);
    }
}
