/*
 * Storage settings for a schedule: path, chosen format, offered formats and whether exports are
 * overwritten.
 */
package com.calvodex.dsp.schedule.objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Storage {

    private String storagePath;
    private String storageformat;
    /**
     * This default applies only through the no-args constructor; the all-args constructor replaces
     * it.
     */
    private String placeHolder = "eg: C:\\John\\Data "
            + "Security Plus\\audit-data";

    private List<StorageFormat> storageFormatlist;
    private boolean isoverWriteExportedFile;
}
