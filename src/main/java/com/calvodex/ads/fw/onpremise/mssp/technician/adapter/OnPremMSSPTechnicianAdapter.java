package com.calvodex.ads.fw.onpremise.mssp.technician.adapter;

import com.calvodex.ads.fw.common.mssp.adapter.MSSPTechnicianAdapter;
import com.calvodex.ads.fw.common.mssp.adapter.MSSPTechnicianAdapterParams;

public interface OnPremMSSPTechnicianAdapter extends MSSPTechnicianAdapter {
	/**
	 * This method triggered when parent product start using new technician license
	 * @param params
	 * @throws Exception
	 */
	void syncTechnician(MSSPTechnicianAdapterParams params) throws Exception;

	/**
	 * get technician details like number of available technician, max technical,
	 * expire date etc..
	 *
	 * @throws Exception
	 */
	void getTechnicianDetails(MSSPTechnicianAdapterParams params) throws Exception;

	/**
	 * get synced technician details like MSP technician id and client Component Technician details
	 * @param params
	 * @throws Exception
	 */
	void getTechnicianSyncDetails(MSSPTechnicianAdapterParams params) throws Exception;
}
