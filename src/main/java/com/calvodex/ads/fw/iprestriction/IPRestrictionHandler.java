/*
 * Keeps a single settings row and answers, request by request, whether a client address is covered
 * by it. saveSettings checks every address and range through toNumber and getRange before it
 * writes. It stores a normalized JSON text in which both arrays are always present.
 * isAddressAllowed reads the settings again on each call and lets the product's adapter accept its
 * own servers first. It then compares the client address as an unsigned number with each unique
 * address and each inclusive range. An error during the check refuses the address.
 */
package com.calvodex.ads.fw.iprestriction;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The addresses allowed to reach the product when IP restriction is on. The settings are one
 * ADSIPRestriction row: IS_ENABLED and IP_ADDRESS, a JSON text
 * {"ipRange":[{"FROM":a,"TO":b}...],"uniqueAddress":[a...]}.
 */
public class IPRestrictionHandler {

    private static final Logger LOGGER = Logger.getLogger(IPRestrictionHandler.class.getName());
    private static final String TABLE = "ADSIPRestriction";
    /**
     * Returned when no row exists or IP_ADDRESS is null, so readers can always parse IP_ADDRESS as
     * JSON with both arrays.
     */
    private static final String EMPTY_ADDRESSES = "{\"ipRange\":[],\"uniqueAddress\":[]}";

    private IPRestrictionHandler() {
    }

    /** IS_ENABLED and IP_ADDRESS (the JSON text of the allowed addresses). */
    public static JSONObject getSettings() {
        // These defaults, restriction off with no addresses, are returned when there is no row or
        // the read throws.
        JSONObject settings = new JSONObject();
        settings.put("IS_ENABLED", false);
        settings.put("IP_ADDRESS", EMPTY_ADDRESSES);
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(TABLE);
                settings.put("IS_ENABLED", Boolean.TRUE.equals(row.get("IS_ENABLED")));
                String addresses = (String) row.get("IP_ADDRESS");
                settings.put("IP_ADDRESS", addresses == null ? EMPTY_ADDRESSES : addresses);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the IP restriction settings", e);
        }
        return settings;
    }

    /**
     * Saves IS_ENABLED and the addresses, given as IP_ADDRESS or as ipRange and uniqueAddress.
     * Returns sSTATUS, or eSTATUS when an address or range is invalid.
     */
    public static JSONObject saveSettings(JSONObject ipDetails) {
        JSONObject status = new JSONObject();
        try {
            // IP_ADDRESS, when given, must itself be JSON text. A parse error there is a
            // JSONException, which ends in the general failure branch, not the invalid address
            // one.
            JSONObject addresses = ipDetails.has("IP_ADDRESS") ? new JSONObject(ipDetails.getString("IP_ADDRESS")) : new JSONObject();
            // Separate ipRange and uniqueAddress keys take precedence over the arrays inside
            // IP_ADDRESS.
            JSONArray ranges = ipDetails.has("ipRange") ? ipDetails.getJSONArray("ipRange") : addresses.optJSONArray("ipRange");
            JSONArray uniqueAddresses = ipDetails.has("uniqueAddress") ? ipDetails.getJSONArray("uniqueAddress") : addresses.optJSONArray("uniqueAddress");
            JSONObject normalized = new JSONObject();
            normalized.put("ipRange", ranges == null ? new JSONArray() : ranges);
            normalized.put("uniqueAddress", uniqueAddresses == null ? new JSONArray() : uniqueAddresses);
            // Each address is parsed only to check it. A non-literal address gives
            // IllegalArgumentException and so the invalid_address message; a non-string entry
            // makes getString throw a JSONException and so the failure message.
            for (int i = 0; i < normalized.getJSONArray("uniqueAddress").length(); i++) {
                toNumber(normalized.getJSONArray("uniqueAddress").getString(i));
            }
            for (int i = 0; i < normalized.getJSONArray("ipRange").length(); i++) {
                BigInteger[] bounds = getRange(normalized.getJSONArray("ipRange").get(i));
                if (bounds[0].compareTo(bounds[1]) > 0) {
                    throw new IllegalArgumentException("Range start after its end: " + normalized.getJSONArray("ipRange").get(i));
                }
            }
            // All checks end before this read, so an invalid entry never changes the stored row.
            DataObject dataObject = DBHandler.getPersistenceObject().get(TABLE, (Criteria) null);
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
            // A missing IS_ENABLED saves the restriction as off.
            row.set("IS_ENABLED", ipDetails.optBoolean("IS_ENABLED", false));
            // Only the outer shape is fixed; entries are stored as given, ranges as objects or as
            // "a-b" text.
            row.set("IP_ADDRESS", normalized.toString());
            if (isNew) {
                dataObject.addRow(row);
                DBHandler.getPersistenceObject().add(dataObject);
            } else {
                dataObject.updateRow(row);
                DBHandler.getPersistenceObject().update(dataObject);
            }
            status.put("sSTATUS", "ads.admin.logonsettings.message.success");
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.INFO, "Invalid IP restriction settings", e);
            status.put("eSTATUS", "ads.admin.iprestriction.invalid_address");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to save the IP restriction settings", e);
            status.put("eSTATUS", "ads.admin.logonsettings.message.failure");
        }
        return status;
    }

    /**
     * Whether the request's client may reach the product: always when the restriction is off or
     * the request comes from one of the product's own servers, else only from an allowed address.
     */
    public static boolean isRequestAllowed(HttpServletRequest request) {
        return isAddressAllowed(request.getRemoteAddr());
    }

    public static boolean isAddressAllowed(String address) {
        // The settings are read from the database on every call; nothing is cached.
        JSONObject settings = getSettings();
        if (!settings.optBoolean("IS_ENABLED")) {
            return true;
        }
        try {
            // A null adapter only skips this step. A configured object that is not an
            // IPRestrictionAdapter throws ClassCastException, and the catch turns that into a
            // refusal.
            IPRestrictionAdapter adapter = (IPRestrictionAdapter) ObjectFactory.getInstance().getImpl("IP_RESTRICTION_ADAPTER");
            if (adapter != null && adapter.isOtherInternalRequest(InetAddress.getByName(address))) {
                return true;
            }
            // Addresses are compared as numbers, so different spellings of one address match; e.g.
            // IPv6 ::1 and 0:0:0:0:0:0:0:1 both give 1.
            BigInteger value = toNumber(address);
            JSONObject addresses = new JSONObject(settings.getString("IP_ADDRESS"));
            JSONArray uniqueAddresses = addresses.optJSONArray("uniqueAddress");
            for (int i = 0; uniqueAddresses != null && i < uniqueAddresses.length(); i++) {
                if (value.equals(toNumber(uniqueAddresses.getString(i)))) {
                    return true;
                }
            }
            JSONArray ranges = addresses.optJSONArray("ipRange");
            for (int i = 0; ranges != null && i < ranges.length(); i++) {
                BigInteger[] bounds = getRange(ranges.get(i));
                if (value.compareTo(bounds[0]) >= 0 && value.compareTo(bounds[1]) <= 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a malformed client address or stored entry, ends the checks
            // and refuses the request.
            LOGGER.log(Level.WARNING, "Address " + address + " refused", e);
        }
        return false;
    }

    /** A range as {"FROM":a,"TO":b} or as the text "a-b". */
    private static BigInteger[] getRange(Object range) throws UnknownHostException {
        String from;
        String to;
        if (range instanceof JSONObject) {
            JSONObject json = (JSONObject) range;
            // FROM/TO are read first, then START_IP/END_IP, then lower-case from/to; if none is
            // present, the missing bound makes toNumber throw IllegalArgumentException.
            from = json.optString("FROM", json.optString("START_IP", json.optString("from")));
            to = json.optString("TO", json.optString("END_IP", json.optString("to")));
        } else {
            String[] parts = String.valueOf(range).split("-");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid range " + range);
            }
            from = parts[0];
            to = parts[1];
        }
        return new BigInteger[]{toNumber(from), toNumber(to)};
    }

    /** The address as a number; only literal IPv4 or IPv6 addresses are taken, no host names. */
    private static BigInteger toNumber(String address) throws UnknownHostException {
        String trimmed = address == null ? "" : address.trim();
        // Text with a colon is left to InetAddress to parse as IPv6. Anything else must be only
        // digits and dots, so host names are refused before any lookup.
        if (!trimmed.matches("[0-9.]+") && !trimmed.contains(":")) {
            throw new IllegalArgumentException("Not an IP address: " + address);
        }
        if (trimmed.matches("[0-9.]+")) {
            // The -1 limit keeps empty parts, so 10.0..1 is refused for its empty octet and
            // 1.2.3.4. for having five parts.
            String[] octets = trimmed.split("\\.", -1);
            if (octets.length != 4) {
                throw new IllegalArgumentException("Not an IP address: " + address);
            }
            for (String octet : octets) {
                // Length is checked before parseInt, so a long run of digits is refused instead of
                // overflowing an int.
                if (octet.isEmpty() || octet.length() > 3 || Integer.parseInt(octet) > 255) {
                    throw new IllegalArgumentException("Not an IP address: " + address);
                }
            }
        }
        byte[] bytes = InetAddress.getByName(trimmed).getAddress();
        return new BigInteger(1, bytes);
    }
}
