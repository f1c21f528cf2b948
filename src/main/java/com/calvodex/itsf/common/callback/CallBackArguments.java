package com.calvodex.itsf.common.callback;

import java.util.HashMap;

/**
 * Named values handed to a {@link CommonCallBack}.
 */
public class CallBackArguments extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
