package com.adventnet.sym.adsm.security.server;

import java.io.File;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves the DTDs that configuration files name to the copies in the web folder, so that
 * parsing never goes to the network; an unknown DTD resolves to nothing.
 */
public class ADMPResolver implements EntityResolver {

    private final String webPath;

    public ADMPResolver(String webPath) {
        this.webPath = webPath;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        if (systemId != null) {
            String name = systemId.substring(systemId.lastIndexOf('/') + 1);
            File local = new File(webPath, name);
            if (local.isFile()) {
                return new InputSource(local.toURI().toString());
            }
        }
        return new InputSource(new StringReader(""));
    }
}
