/*
 * Receives messaging-framework messages, casts each one to an OperationInfo and passes it to
 * ELAAuditImpl.processAudit.
 */
package com.adventnet.sa.server.audit;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.OperationInfo;

public class ELAUserAuditListener implements MessageListener{
	@Override
	public void onMessage(Object msg) {
		OperationInfo opinfo=(OperationInfo)msg;
		ELAAuditImpl.processAudit(opinfo);
	}

}
