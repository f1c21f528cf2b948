package com.calvodex.dsp.fileaudit.objects.server;

/**
 * Domain File server object, used to implement logic and perform server operations for the same. 
 */
public class DomainFileServer extends MachineTypeObject {
	/**
	 * Constructor; the wrapped audit server supplies the IDs returned below.
	 */
	public DomainFileServer(AuditServerObject auditServerObj) {
		super(auditServerObj);
	}

	@Override
	public int getMachineType() {
		return 2;
	}

	@Override
	public Long[] getAuditServerIDs() {
		return new Long[] { auditServerObject.getAuditServerID() };
	}

	@Override
	public Long[] getAgentIDs() {
		// A domain file server is its own agent, so the agent ID is the audit server ID.
		return new Long[] { auditServerObject.getAuditServerID() };
	}

	@Override
	public int delete() throws Exception {
		// Configuration rows are removed before this machine type is taken off the server.
		deleteServerBasedConfigurations();
		return super.delete();
	}
}
