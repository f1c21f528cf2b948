/*
 * Lists three storage kinds, UNKNOWN, PGSQL and DATAENGINE, as enum constants.
 */
package com.calvodex.dsp.framework.component.datatable;

public enum StorageType {

    UNKNOWN,
    PGSQL,
    DATAENGINE
}
