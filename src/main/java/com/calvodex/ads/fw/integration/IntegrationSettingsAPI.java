package com.calvodex.ads.fw.integration;

public class IntegrationSettingsAPI {
}
