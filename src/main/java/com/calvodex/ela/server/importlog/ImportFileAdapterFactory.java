/*
 * Picks the adapter for a rotation type code: RENAME_FILE yields the rename-rotation singleton,
 * any other value the default implementation's instance.
 */
package com.calvodex.ela.server.importlog;

public class ImportFileAdapterFactory {

    public static ImportFileAdapter getInstance(int type) {
        LogRotation logRotation = LogRotation.getValue(type);
        switch (logRotation){
            case RENAME_FILE:
                return (FileRenameRotationImpl.getInstance());
            default:
                return DefaultImportFileImpl.getInstance();
        }
    }
}
