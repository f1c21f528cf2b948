/*
 * Declares only a static logger; it has no methods or instance state.
 */
package com.calvodex.dsp.framework.objects.adobjects;

import java.util.logging.Logger;

public class FapWellKnownSidHandler {

    private static Logger logger=Logger.getLogger(FapWellKnownSidHandler.class.getName());

}
