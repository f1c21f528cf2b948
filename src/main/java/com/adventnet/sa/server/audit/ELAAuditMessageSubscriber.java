/*
 * Subscribes an ELAUserAuditListener to the "PersistenceTopic" messaging topic with
 * ELAAuditMessageFilter attached, so only matching persistence operations are delivered. Failures
 * are printed and not rethrown.
 */
package com.adventnet.sa.server.audit;

import com.adventnet.mfw.message.Messenger;

public class ELAAuditMessageSubscriber 
{                                                                                                  
  public void subscribeAudit()
  {
	  try
	  {
		  ELAUserAuditListener elaAuditlistener = new ELAUserAuditListener();
		  ELAAuditMessageFilter elaMessageFilter = new ELAAuditMessageFilter();
		  Messenger.subscribe("PersistenceTopic",elaAuditlistener,true,elaMessageFilter);
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }	  
  }
}
