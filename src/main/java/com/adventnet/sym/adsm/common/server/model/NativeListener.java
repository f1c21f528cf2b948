package com.adventnet.sym.adsm.common.server.model;

import java.util.Properties;

/**
 * Receives the objects of a directory search one at a time. Each property is an attribute name
 * mapped to the list of its values.
 */
public interface NativeListener {

    void addRow(Properties prop);
}
