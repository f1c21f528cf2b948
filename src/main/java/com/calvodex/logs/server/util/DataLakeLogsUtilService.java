/*
 * Sends batches of samples to the data lake. It is a lazily created singleton whose only state is
 * the URL read from conf/datalake.conf. getInstance must give a non-null service before
 * pushPayloadToDataLake can be called. That method turns each payload into JSON and wraps the
 * batch with the application key. It posts the batch in one request and logs, but does not throw,
 * on refusal or I/O failure.
 */
package com.calvodex.logs.server.util;

import com.calvodex.logs.server.dao.DataLakePayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Sends samples to the data lake, the service at the url of ${server.home}/conf/datalake.conf.
 * Without that setting there is no service and getInstance gives null.
 */
public class DataLakeLogsUtilService {

    private static final Logger LOGGER = Logger.getLogger(DataLakeLogsUtilService.class.getName());
    /**
     * Used for both the connect and the read timeout, so each phase may take up to 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile DataLakeLogsUtilService instance;

    private final URL url;

    private DataLakeLogsUtilService(URL url) {
        this.url = url;
    }

    /**
     * While no valid url is configured, instance stays null, so every call takes the lock and
     * reads the file again. A url added later is picked up without a restart.
     */
    public static DataLakeLogsUtilService getInstance() {
        if (instance == null) {
            synchronized (DataLakeLogsUtilService.class) {
                if (instance == null) {
                    String configured = readUrl();
                    if (configured != null) {
                        try {
                            // A malformed url raises MalformedURLException, a subclass of
                            // IOException, so it is logged here and null is returned.
                            instance = new DataLakeLogsUtilService(new URL(configured));
                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Invalid data lake url " + configured, e);
                        }
                    }
                }
            }
        }
        return instance;
    }

    private static String readUrl() {
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "datalake.conf");
        if (!conf.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read " + conf, e);
            return null;
        }
        String configured = props.getProperty("url");
        // A missing or blank url property counts as not configured; a url written with surrounding
        // spaces is trimmed.
        return configured == null || configured.trim().isEmpty() ? null : configured.trim();
    }

    /**
     * Posts the samples to the application with this key as one JSON object, {"appKey": ...,
     * "data": [...]}. A failure is logged and the samples are dropped.
     */
    public void pushPayloadToDataLake(String appKey, List<DataLakePayload> payloads) {
        // Without an application key nothing is sent; only the number of samples dropped is
        // logged.
        if (appKey == null) {
            LOGGER.log(Level.WARNING, "No data lake application to send {0} samples to", payloads.size());
            return;
        }
        JSONArray data = new JSONArray();
        for (DataLakePayload payload : payloads) {
            data.add(payload.toJSON());
        }
        JSONObject body = new JSONObject();
        body.put("appKey", appKey);
        body.put("data", data);
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The stream is closed before getResponseCode, so the whole body is sent before the
            // response is awaited.
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // Integer division accepts the whole 2xx range: 204 / 100 is 2 and passes, while 302 /
            // 100 is 3 and is logged.
            if (status / 100 != 2) {
                LOGGER.log(Level.WARNING, "The data lake refused {0} samples with status {1}", new Object[] {payloads.size(), status});
            }
            con.disconnect();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to send " + payloads.size() + " samples to the data lake", e);
        }
    }
}
