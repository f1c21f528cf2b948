package com.calvodex.dsp.fileanalysis.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of file analysis.
 */
public final class FileAnalysisConstants {

    /**
     * The master file table records NTFS keeps for itself ($MFT, $MFTMirr, $LogFile, $Volume,
     * $AttrDef, $Bitmap, $Boot, $BadClus, $Secure, $UpCase, $Extend and the reserved 12 to 15).
     * Record 5, the root folder, is not among them.
     */
    public static final Set<Integer> NTFS_SYSTEM_FILE_INDICES_SET = Collections.unmodifiableSet(
            new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15)));

    private FileAnalysisConstants() {
    }
}
