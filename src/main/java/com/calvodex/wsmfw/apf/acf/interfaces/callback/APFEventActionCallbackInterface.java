package com.calvodex.wsmfw.apf.acf.interfaces.callback;

import java.io.Serializable;

/**
 * Told when an event or action group has finished. The instance is stored serialized with the
 * group, so implementations must be serializable; the reference id keys the stored results and
 * the stop signal.
 */
public interface APFEventActionCallbackInterface extends Serializable {

	void onInit(Object refId, boolean isEvent) throws Exception;

	Object getRefId();

	void onComplete();
}
