/*
 * Holds the argument names, argument values and class name for one field transform. A static cache
 * creates each transform class by name once and returns that same instance on every later lookup.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.data;

import com.calvodex.itsf.common.logcollection.importlog.xml.parser.transform.base.XMLFieldTransform;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds Field transformer details for xml fields
 */
public class XMLFieldTransformParams {

    private String argValues;

    private String argNames;

    private String transformClass;

    private static final Hashtable<String, XMLFieldTransform> FIELDTRANSFORMINSTANCEMAP = new Hashtable<>();

    private static final Logger LOGGER = Logger.getLogger(XMLFieldTransformParams.class.getName());

    public static XMLFieldTransform getTransformInstance( String transformClass) {

        // Hashtable's computeIfAbsent runs under the table's lock, so only one instance is made
        // per name, and the class needs a public no-arg constructor. If loading fails, the error
        // is logged and null is returned without being cached, so the next call tries again.
        return FIELDTRANSFORMINSTANCEMAP.computeIfAbsent(transformClass, k -> {
            try {
                return (XMLFieldTransform) Class.forName(transformClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return null;
        });
    }

    public String getTransformClass() {
        return transformClass;
    }

    public void setTransformClass(String transformClass) {
        this.transformClass = transformClass;
    }

    public String getArgValues() {
        return argValues;
    }

    public void setArgValues(String argValues) {
        this.argValues = argValues;
    }

    public String getArgNames() {
        return argNames;
    }

    public void setArgNames(String argNames) {
        this.argNames = argNames;
    }
}
