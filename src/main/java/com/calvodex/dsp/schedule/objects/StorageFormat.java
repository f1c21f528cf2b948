/*
 * Lists the four export formats a storage configuration can offer.
 */
package com.calvodex.dsp.schedule.objects;

public enum StorageFormat {
    PDF,
    HTML,
    CSV,
    XLSX
}
