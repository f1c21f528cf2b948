/*
 * Only constants; classes that implement this interface use them unqualified.
 */
package com.calvodex.ads.fw.integration;

/**
 * Names shared by the integration classes.
 */
public interface IntegrationConstants {

    String UPDATE_TYPE = "UPDATE_TYPE";
    /**
     * The lower-case values that processProductSettingsParams accepts once it has lowered
     * UPDATE_TYPE.
     */
    String UPDATE_TYPE_SAVE = "save";
    String UPDATE_TYPE_UPDATE = "update";
    String UPDATE_TYPE_REMOVE = "remove";

    String PRODUCT_DETAILS_TABLE = "ADSProductDetails";

    String INTEGRATION_SETTINGS_CHANGE_LISTENER = "INTEGRATION_SETTINGS_CHANGE_LISTENER";
}
