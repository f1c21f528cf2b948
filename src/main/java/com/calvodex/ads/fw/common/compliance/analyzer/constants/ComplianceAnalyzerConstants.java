package com.calvodex.ads.fw.common.compliance.analyzer.constants;

/**
 * The outcomes of a compliance rule analysis.
 */
public class ComplianceAnalyzerConstants {

    private ComplianceAnalyzerConstants() {
    }

    /** The result a rule analyser reports for a rule on a source. */
    public static class ResponseConstants {

        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        public static final int UNABLE_TO_VERIFY = 3;

        private ResponseConstants() {
        }
    }

    /** A stored analysis status, by its STATUS_ID. */
    public enum ResponseStatusCode {
        NOT_ANALYZED(0), COMPLIANT(ResponseConstants.SUCCESS), VIOLATED(ResponseConstants.FAILURE), UNABLE_TO_VERIFY(ResponseConstants.UNABLE_TO_VERIFY);

        private final int code;

        ResponseStatusCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** The status of the id; NOT_ANALYZED for an unknown id. */
        public static ResponseStatusCode getCode(int code) {
            for (ResponseStatusCode status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return NOT_ANALYZED;
        }
    }
}
