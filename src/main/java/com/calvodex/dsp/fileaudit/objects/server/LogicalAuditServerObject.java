/*
 * Represents an audit server that is not a physical machine, built from a computer row. Its agent
 * list is gathered from each logical machine type the server holds, and deleting it removes its
 * DspServerConfig rows.
 */
package com.calvodex.dsp.fileaudit.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.constants.ServerConfigConstants;
import com.calvodex.dsp.framework.utils.CommonUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogicalAuditServerObject extends AuditServerObject {
	 private static Logger logger=Logger.getLogger(LogicalAuditServerObject.class.getName());
	public LogicalAuditServerObject(Row computerRow) {
		super(computerRow);
	}

	@Override
	public Long[] getAgentIdList() {
		// A set, so an agent shared by two machine types appears only once; the order of the
		// returned array is not fixed.
		HashSet<Long>  agentIds = new HashSet<Long>();
		
		int [] machineTypes = ServerConfigConstants.getAllLogicalServerMachineTypes();
		for(int machineType : machineTypes){
			if(hasMachineTypeObject(machineType)){
				// A failure for one machine type is logged and that type is skipped, so the
				// remaining types still contribute their agents.
				try {
					MachineTypeObject obj = getMachineTypeObject(machineType);
					Collections.addAll(agentIds, obj.getAgentIDs());
				} catch (Exception ex) {
					logger.log(Level.SEVERE,"Exception  while getting agent id from machine object", ex);
				}
			
			}
		}
		return agentIds.toArray(new Long[] {});
	}

	@Override
	protected int deleteServer() throws Exception {
		int status = 1;
        // Selects this server's DspServerConfig rows by FILE_SERVER_ID; the returned status is 1
        // whenever the delete does not throw.
        Criteria file_server_criteria = new Criteria(Column.getColumn("DspServerConfig", "FILE_SERVER_ID"), getAuditServerID(), 0);
        CommonUtil.getPersistence().delete(file_server_criteria);
		return status;
	}


	@Override
	public Boolean isPhysicalServer() {
		return Boolean.FALSE;
	}

	@Override
	public Long[] getConfiguredServerIds() {
		return new Long[] { getAuditServerID() };
	}

}
