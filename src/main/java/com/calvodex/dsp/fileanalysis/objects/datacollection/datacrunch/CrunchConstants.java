/*
 * Long status codes for a crunch run, from UNKNOWN_STATE at 0 to SCHEDULED at 8.
 * BrokenInheritanceCrunch.runCrunch returns only SUCCESS or ERROR_OCCURRED.
 */
package com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch;

/**
 * Constants about data crunch
 */
public class CrunchConstants {
    public static class CrunchStatus {
        public static final Long UNKNOWN_STATE = 0L;
        public static final Long RUNNING = 1L;
        public static final Long ERROR_OCCURRED = 2L;
        public static final Long SUCCESS = 3L;
        public static final Long PAUSED = 4L;
        public static final Long CRUNCH_DEPENDENCY_FAILED = 5L;
        public static final Long GEN_ID_ERROR = 6L;
        public static final Long WAITING = 7L;
        public static final Long SCHEDULED = 8L;
    }
}
