package com.calvodex.wsmfw.apf.acf.impl.callback;

import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default callback: it remembers the reference id and whether it belongs to an event, and only
 * logs completion. Subclasses read the stored results in onComplete.
 */
public class APFEventActionCallBack implements APFEventActionCallbackInterface {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(APFEventActionCallBack.class.getName());

	private Object refId = null;
	private boolean isEvent = false;

	@Override
	public void onInit(Object refId, boolean isEvent) throws Exception {
		this.refId = refId;
		this.isEvent = isEvent;
	}

	@Override
	public Object getRefId() {
		return refId;
	}

	public boolean isEvent() {
		return isEvent;
	}

	@Override
	public void onComplete() {
		LOGGER.log(Level.INFO, "{0} completed for reference :: {1}", new Object[] { isEvent ? "Event" : "Action", refId });
	}
}
