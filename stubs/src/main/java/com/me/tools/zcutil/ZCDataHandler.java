/* Stand-in for the usage-telemetry data provider that products implement; nothing in this build collects from it. */
package com.me.tools.zcutil;

import com.me.tools.upload.Response;

import java.util.Properties;

public interface ZCDataHandler {

    Properties getInstallationDetails();

    void uploadODData(long timeDifference);

    ApplicationData uploadData();

    Response getRecentResponse();

    void setResponse(Response response);

    int getProductVersion();

    String getMultiQueryFile();
}
