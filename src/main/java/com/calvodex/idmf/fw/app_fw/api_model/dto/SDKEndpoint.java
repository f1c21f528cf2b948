package com.calvodex.idmf.fw.app_fw.api_model.dto;

/**
 * An endpoint of an application's SDK in the API model; its arguments are SDKArguments.
 */
public class SDKEndpoint extends APIEndpoint {
}
