package com.me.dsp.casb.op.component.eventcollection;

import com.calvodex.dsp.casb.constants.CasbPath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps what the gateways sent but could not be used, as JSON files: data that was not a list of
 * records (Tmp/casb_temp/invalidData) and requests that failed (Tmp/casb_temp/invalidRequest).
 */
public class CasbDumpToFile {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String writeInvalidData(Map<String, Object> data) {
        return write(CasbPath.invalidData, data);
    }

    public static String writeInvalidRequest(HashMap<String, Object> request) {
        return write(CasbPath.invalidRequest, request);
    }

    /** Writes the map as JSON into the folder; the file's path, or null when it could not be written. */
    static String write(String folder, Map<String, ?> data) {
        try {
            File file = new File(folder, System.currentTimeMillis() + "_" + COUNTER.incrementAndGet() + ".json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
            return file.getPath();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb_Op - data of a gateway not kept", ex);
            return null;
        }
    }
}
