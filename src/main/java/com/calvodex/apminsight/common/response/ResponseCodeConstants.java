package com.calvodex.apminsight.common.response;

/**
 * A response sent to an agent: its numeric code, message and type.
 */
public interface ResponseCodeConstants {

    Integer RESPONSE_MESSAGE = 0;
    Integer RESPONSE_SEVERE = 1;

    Integer getResponseCode();

    String getResponseMessage();

    Integer getResponseCodeType();
}
