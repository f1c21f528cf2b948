/*
 * Groups under which troubleshoots are registered so they can run together.
 */
package com.calvodex.dsp.framework.component.troubleshoot;

public enum DspTroubleshootGroupName {
    FRAMEWORK(),
    FILE_AUDIT(),
    FILE_ANALYSIS(),
    RISK_ANALYSIS(),
    END_POINT(),
    AGENT();
}
