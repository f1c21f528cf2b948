/*
 * Maps the integer datatype codes stored with attribute definitions to the three conversion kinds,
 * through a lookup table built once when the enum loads.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.attribute;

import java.util.HashMap;
import java.util.Map;

public enum IDMAttributeDataType {
    BIGINT(1000),
    CHAR(2000),
    BOOLEAN(3000);

    public final int dataTypeValue;

    private IDMAttributeDataType(int dataTypeValue) {
        this.dataTypeValue = dataTypeValue;
    }

    /**
     * The static block fills this from values(), so every constant is registered without further
     * code.
     */
    private static final Map<Integer, IDMAttributeDataType> LOOKUP = new HashMap<Integer, IDMAttributeDataType>();

    static {
        for (IDMAttributeDataType dataType : IDMAttributeDataType.values()) {
            LOOKUP.put(dataType.getDataTypeValue(), dataType);
        }
    }

    public int getDataTypeValue() {
        return this.dataTypeValue;
    }

    /**
     * Returns null for any code other than 1000, 2000 or 3000.
     */
    public static IDMAttributeDataType getDataType(int dataTypeValue) {
        return LOOKUP.get(dataTypeValue);
    }
}
