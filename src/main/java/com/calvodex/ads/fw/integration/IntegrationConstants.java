package com.calvodex.ads.fw.integration;

public interface IntegrationConstants {
}
