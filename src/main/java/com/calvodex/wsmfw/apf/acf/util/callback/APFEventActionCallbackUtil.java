/*
 * Obtains the callback object from ObjectFactory under APF_ACTION_CALLBACK_IMPL, initializes it
 * with the caller's reference id and event flag, and returns it, or null on any failure.
 */
package com.calvodex.wsmfw.apf.acf.util.callback;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFEventActionCallbackUtil {

    private static final Logger LOGGER = Logger.getLogger(APFEventActionCallbackUtil.class.getName());

    public static APFEventActionCallbackInterface initialize(Object refId, boolean isEvent) {
        try {
            APFEventActionCallbackInterface callbackImpl =  (APFEventActionCallbackInterface) ObjectFactory.getInstance().getImpl("APF_ACTION_CALLBACK_IMPL");
            // onInit runs before the return, so a non-null result has been initialized; a failed
            // cast or onInit goes to the catch and yields null.
            callbackImpl.onInit(refId, isEvent);
            return callbackImpl;
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initialising callback instance :: " + e.getMessage(), e);
        }
        return null;
    }

}
