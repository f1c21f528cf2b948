package com.calvodex.ads.fw.sms;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An SMS gateway, named by ADSSMSProvider.CLASS_NAME and made with its no-argument constructor.
 * It gets the provider's settings (the ADSSMSAPISettings columns, and PROXY_SETTINGS when a proxy
 * is set) and the message (NUMBERS, a String[], and MESSAGE), then sends.
 */
public abstract class SMSProvider {

    protected Properties smsProperties = new Properties();
    protected Properties msgProperties = new Properties();
    protected boolean msgSent = true;
    protected String deliveryStatus = "";
    protected List<String> failedNumbers = new ArrayList<String>();

    public void setSMSProperties(Properties smsProperties, Properties msgProperties) {
        this.smsProperties = smsProperties;
        this.msgProperties = msgProperties;
    }

    public abstract void sendSMS() throws Exception;

    public boolean isMsgSent() {
        return msgSent;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    /** The numbers the message could not be sent to. */
    public List<String> getFailedNumbers() {
        return failedNumbers;
    }
}
