package com.calvodex.ads.fw.common.compliance.analyzer.data;

/**
 * One finding behind a rule result: its status (a ResponseConstants value) and what was found.
 */
public class ComplianceRuleResultDetails {

    private final int status;
    private final String responseData;

    public ComplianceRuleResultDetails(int status, String responseData) {
        this.status = status;
        this.responseData = responseData;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseData() {
        return responseData;
    }
}
