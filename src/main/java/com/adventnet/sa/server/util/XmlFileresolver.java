package com.adventnet.sa.server.util;

import java.io.FileInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity (the DTD) of a settings file to a local template file.
 */
public class XmlFileresolver implements EntityResolver {

    private final String templatePath;

    public XmlFileresolver(String templatePath) {
        this.templatePath = templatePath;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws java.io.IOException {
        InputSource source = new InputSource(new FileInputStream(templatePath));
        source.setSystemId(systemId);
        return source;
    }
}
