package com.calvodex.dsp.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTD that the web application's descriptors name to the local copy, so that parsing
 * never reaches the network. When the copy is missing, the DTD is read as empty.
 */
public class FAPResolver implements EntityResolver {

    private final String dtdPath;

    public FAPResolver(String dtdPath) {
        this.dtdPath = dtdPath;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException {
        File dtd = new File(dtdPath.replace('\\', File.separatorChar));
        InputSource source = dtd.isFile() ? new InputSource(new FileInputStream(dtd)) : new InputSource(new StringReader(""));
        source.setSystemId(systemId);
        return source;
    }
}
