/*
 * Extends the shared MSSP client adapter with on-premise callbacks that run after a client add
 * succeeds or fails, and after an edit or delete succeeds.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.adapter;

import com.calvodex.ads.fw.common.mssp.adapter.MSSPClientAdapter;

import org.json.JSONObject;

public interface OnPremMSSPClientAdapter extends MSSPClientAdapter
{
    void addClientOnSuccess(JSONObject productSettings) throws Exception;

    void addClientOnFailure(JSONObject productSettings) throws Exception;

    void editClientOnSuccess(JSONObject productSettings) throws Exception;

    void deleteClientOnSuccess(JSONObject productSettings) throws Exception;
}
