/*
 * Provides an AS400Adapter whose fetchTask takes a DNS name and device id and does no work.
 */
package com.calvodex.ela.server.logsource.device.impl;

import com.calvodex.itsf.common.settings.logsourceconfig.adapter.AS400Adapter;

public class OPAS400Impl implements AS400Adapter {

    @Override
    public void fetchTask(String dnsName, long deviceId) {

    }
}
