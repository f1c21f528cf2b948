/*
 * Holds, for one LogCollector exit status, the thresholds and message keys that
 * LogCollectorProcess reads in troubleShoot. These cover the attempt that sends the first mail and
 * how often mail follows, how many restarts to allow, when to zip logs and when to raise a UI
 * notification, plus resource keys for the notification text, its action and the mail. Instances
 * are built only inside this package, by LCStatusDetails, and have no setters.
 */
package com.adventnet.sa.server.logcollector;

public class LCHealthProperties {
    // Different parameter details of each Exit status of LogCollector
    private int firstMailOnCount;
    private int successiveMailOnCount;
    private int maxRestartCount;
    private int zipLogsOnCount;
    private int uiNotifyOnCount;

    private String uiNotifMsg;
    private String uiNotifActionText;
    private String uiNotifAction;
    private String mailNotifText;
    // Method to Fill properties of each status of LogCollector
    LCHealthProperties(int firstMailOnCount, int successiveMailOnCount, int maxRestartCount, int zipLogsOnCount, int uiNotifyOnCount, String uiNotifMsg, String uiNotifActionText, String uiNotifAction, String mailNotifText) {
        this.firstMailOnCount = firstMailOnCount;
        this.successiveMailOnCount = successiveMailOnCount;
        this.maxRestartCount = maxRestartCount;
        this.zipLogsOnCount = zipLogsOnCount;
        this.uiNotifyOnCount = uiNotifyOnCount;
        this.uiNotifMsg = uiNotifMsg;
        this.uiNotifActionText = uiNotifActionText;
        this.uiNotifAction = uiNotifAction;
        this.mailNotifText = mailNotifText;
    }

    public int getFirstMailOnCount() {
        return firstMailOnCount;
    }

    public int getSuccessiveMailOnCount() {
        return successiveMailOnCount;
    }

    public int getMaxRestartCount() {
        return maxRestartCount;
    }

    public int getZipLogsOnCount() {
        return zipLogsOnCount;
    }

    public int getUINotifyOnCount() {
        return uiNotifyOnCount;
    }

    public String getUiNotifMsg() {
        return uiNotifMsg;
    }

    public String getUiNotifActionText() {
        return uiNotifActionText;
    }

    public String getUiNotifAction() {
        return uiNotifAction;
    }

    public String getMailNotifText() {
        return mailNotifText;
    }
}
