package com.calvodex.o365.server.restapi;

import org.json.JSONObject;

/**
 * Work queued on a REST API queue: it is given its properties before it runs.
 */
public interface RestAPILifeCycleListener extends Runnable {

    void setProps(JSONObject props);
}
