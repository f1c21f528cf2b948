package com.calvodex.ads.fw.roboupdate;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Finds the service packs newer than the running build. The robo update manager answers with
 * JSON: an array of patches, or an object holding that array (under any key). A patch has
 * PRODUCT_NAME, PRODUCT_VERSION, BUILD_NO, FILE_NAME, DOWNLOAD_URL and CHECKSUM (SHA-256), in any
 * letter case. Each listed patch also gets EXISTING_VERSION and EXISTING_BUILD_NO.
 */
public class CheckPatchVersion {

    private static final Logger LOGGER = Logger.getLogger(CheckPatchVersion.class.getName());

    private JSONObject proxySettings;

    /** The product's newer patches, oldest first. */
    private List<Properties> patchList = new ArrayList<>();

    public void setProxy(JSONObject proxySettings) {
        this.proxySettings = proxySettings;
    }

    /**
     * Asks the robo update manager for the product's patches; true when a newer one is not yet
     * downloaded. Throws when the manager cannot be reached.
     */
    public boolean isPatchAvailableForDownload(String productName) throws Exception {
        String creatorURL = RoboUpdateUtil.getRUMParam();
        if (creatorURL == null) {
            throw new IllegalStateException("No robo update URL configured");
        }
        String url = creatorURL + (creatorURL.contains("?") ? "&" : "?") + "PRODUCT_NAME=" + URLEncoder.encode(productName, "UTF-8")
                + "&BUILD_NO=" + URLEncoder.encode(String.valueOf(getCurrentBuild()), "UTF-8");
        HttpURLConnection connection = RoboUpdateUtil.openConnection(url, proxySettings);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Robo update manager answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                setPatchList(productName, IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
        return getLatestPatchDetailsForDownload() != null;
    }

    /**
     * Takes the patch list fetched elsewhere (by the browser, when the server has no internet).
     */
    public void updatePatchDetail(String creatorURL, String patchString) {
        try {
            setPatchList(CommonUtil.getProductName(), patchString);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Patch details from " + creatorURL + " could not be read", e);
            patchList = new ArrayList<>();
        }
    }

    /**
     * The newer patches of the product, oldest first.
     */
    public List<Properties> getPatchList() {
        return new ArrayList<>(patchList);
    }

    /**
     * The newest patch, or null when the product is up to date.
     */
    public Properties getLatestPatchDetails() {
        return patchList.isEmpty() ? null : patchList.get(patchList.size() - 1);
    }

    /**
     * The newest patch when some newer patch is not downloaded yet, else null.
     */
    public Properties getLatestPatchDetailsForDownload() {
        for (Properties patch : patchList) {
            if (!DownloadPatch.isDownloaded(patch)) {
                return getLatestPatchDetails();
            }
        }
        return null;
    }

    void setPatchList(String productName, String response) {
        List<Properties> patches = new ArrayList<>();
        long currentBuild = getCurrentBuild();
        for (JSONObject patch : readPatches(response)) {
            Properties properties = new Properties();
            for (String key : patch.keySet()) {
                Object value = patch.get(key);
                if (value != null && value != JSONObject.NULL) {
                    properties.setProperty(key.toUpperCase(Locale.ENGLISH), String.valueOf(value));
                }
            }
            String patchProduct = properties.getProperty("PRODUCT_NAME");
            if (patchProduct != null && !patchProduct.equalsIgnoreCase(productName)) {
                continue;
            }
            long build;
            try {
                build = Long.parseLong(properties.getProperty("BUILD_NO", "").trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (build <= currentBuild || properties.getProperty("FILE_NAME") == null) {
                continue;
            }
            properties.setProperty("PRODUCT_NAME", productName);
            properties.setProperty("EXISTING_VERSION", String.valueOf(CommonUtil.getProductVerion()));
            properties.setProperty("EXISTING_BUILD_NO", String.valueOf(currentBuild));
            if (!properties.containsKey("PRODUCT_VERSION")) {
                properties.setProperty("PRODUCT_VERSION", String.valueOf(CommonUtil.getProductVerion()));
            }
            patches.add(properties);
        }
        patches.sort((a, b) -> Long.compare(Long.parseLong(a.getProperty("BUILD_NO").trim()), Long.parseLong(b.getProperty("BUILD_NO").trim())));
        patchList = patches;
    }

    static List<JSONObject> readPatches(String response) {
        List<JSONObject> patches = new ArrayList<>();
        if (response == null || response.trim().isEmpty()) {
            return patches;
        }
        String text = response.trim();
        JSONArray array = null;
        if (text.startsWith("[")) {
            array = new JSONArray(text);
        } else {
            JSONObject object = new JSONObject(text);
            Iterator<String> keys = object.keys();
            while (keys.hasNext() && array == null) {
                array = object.optJSONArray(keys.next());
            }
            if (array == null) {
                array = new JSONArray().put(object);
            }
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject patch = array.optJSONObject(i);
            if (patch != null) {
                patches.add(patch);
            }
        }
        return patches;
    }

    static long getCurrentBuild() {
        try {
            return Long.parseLong(com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil.getBuildNumber().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    static File getPatchFile(Properties patch) {
        return new File(RoboUpdateUtil.getPatchDirectory(), new File(patch.getProperty("FILE_NAME")).getName());
    }
}
