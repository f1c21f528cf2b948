package com.calvodex.ela.server.common.data.conversion.util;

import org.json.JSONObject;

/**
 * Status cells with a progress bar, as the client table renders them: ICON, MESSAGE, optional
 * TOOLTIP, PROGRESS (SHOW and PERCENTAGE), and IS_ACTION with the action that opens details.
 */
public class ProgressbarTransformUtil {

    private static final String GREEN_ICON = "fw-icn-green-bullet-lg";
    private static final String RED_ICON = "fw-icn-circle-red1";

    private ProgressbarTransformUtil() {
    }

    /**
     * A green status; with a percentage the progress bar is shown.
     */
    public static JSONObject getSuccessStatusObject(Long sourceId, String message, String tooltip, Float percentage) {
        JSONObject status = getStatusObject(sourceId, message, tooltip, GREEN_ICON);
        if (percentage != null) {
            status.put("PROGRESS", new JSONObject().put("SHOW", true).put("PERCENTAGE", percentage));
        }
        return status;
    }

    public static JSONObject getFailureStatusObject(Long sourceId, String message, String tooltip) {
        return getStatusObject(sourceId, message, tooltip, RED_ICON);
    }

    /**
     * A red status with the action that shows the format mismatch details.
     */
    public static JSONObject getFormatMismatchStatusObject(Long sourceId, String message, String tooltip) {
        return getStatusObject(sourceId, message, tooltip, RED_ICON)
                .put("IS_ACTION", true)
                .put("ACTION_NAME", "viewFormatMismatch");
    }

    public static JSONObject getImportingStatusObject(Long sourceId, String message, Float percentage) {
        return getSuccessStatusObject(sourceId, message, null, percentage == null ? 0F : percentage);
    }

    public static JSONObject getProcessingStatusObject(Long sourceId, String message, String tooltip) {
        return getStatusObject(sourceId, message, tooltip, GREEN_ICON);
    }

    private static JSONObject getStatusObject(Long sourceId, String message, String tooltip, String icon) {
        JSONObject status = new JSONObject();
        if (sourceId != null) {
            status.put("SOURCE_ID", sourceId);
        }
        status.put("ICON", icon);
        status.put("MESSAGE", message);
        if (tooltip != null) {
            status.put("TOOLTIP", tooltip);
        }
        status.put("PROGRESS", new JSONObject().put("SHOW", false));
        status.put("IS_ACTION", false);
        return status;
    }
}
