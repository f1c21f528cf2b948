/*
 * Contract for an implementation that adds, edits, deletes and enables or disables technicians,
 * each call getting its JSON input wrapped in MSSPTechnicianAdapterParams.
 */
package com.calvodex.ads.fw.common.mssp.adapter;

import org.json.JSONObject;

public interface MSSPTechnicianAdapter {
    JSONObject addTechnician(MSSPTechnicianAdapterParams technicianParams)throws Exception;

    void editTechnician(MSSPTechnicianAdapterParams technicianParams)throws Exception;

    void deleteTechnician(MSSPTechnicianAdapterParams technicianParams)throws Exception;

    void enableDisableTechnician(MSSPTechnicianAdapterParams technicianParams)throws Exception;
}
