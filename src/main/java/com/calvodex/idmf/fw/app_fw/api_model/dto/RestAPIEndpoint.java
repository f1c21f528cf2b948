package com.calvodex.idmf.fw.app_fw.api_model.dto;

/**
 * An endpoint of an application's REST API in the API model.
 */
public class RestAPIEndpoint extends APIEndpoint {
}
