/*
 * Turns breach records read from a line-delimited JSON stream into flat JSON objects with
 * uppercase field names. processAllLogs reads the stream line by line and passes every object
 * after the first line to skipOrAddLog. skipOrAddLog keeps only records whose raw information.date
 * is later than lastBreachTime, maps them through processLog and tags each with the dark-web log
 * type. processLog copies selected fields, derives the breach subtype and category, and hashes
 * card numbers. The one stateful member is the static DATE_FORMAT, which every skipOrAddLog call
 * shares.
 */
package com.calvodex.itsf.common.threat.analytics.breach.processor;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConstellaLogProcessor {

    private static final Logger LOGGER = Logger.getLogger(ConstellaLogProcessor.class.getName());
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DOMAIN_PATTERN = Pattern.compile("@(.+)");

    public static JSONObject processLog(JSONObject jsonObject) {
        JSONObject log = new JSONObject();

        try {

            // SOURCE, INFORMATION and SCORES must all be present objects; if any is missing,
            // getJSONObject throws before anything is put, and the empty result is later dropped
            // by skipOrAddLog.
            JSONObject obj = JSONUtil.convertKeysToUppercase(jsonObject);
            JSONObject source = obj.getJSONObject("SOURCE");
            JSONObject information = obj.getJSONObject("INFORMATION");
            JSONObject scores = obj.getJSONObject("SCORES");

            if (source.has("SOURCE"))
                log.put("SOURCE_REGION", source.getString("SOURCE"));

            if (source.has("KEY"))
                log.put("KEY",source.getString("KEY"));

            if (source.has("TYPE"))
                log.put("SOURCETYPE",source.getString("TYPE"));

            if (information.has("DOMAIN"))
                log.put("DOMAIN",information.getString("DOMAIN"));

            if (information.has("EMAIL"))
                log.put("EMAIL",information.getString("EMAIL"));

            if (scores.has("BREACH RECORD EXPOSURE SCORE") && scores.getJSONObject("BREACH RECORD EXPOSURE SCORE").has("VALUE"))
                log.put("SEVERITYLEVEL", scores.getJSONObject("BREACH RECORD EXPOSURE SCORE").getString("VALUE"));

            if (obj.has("VALIDATED"))
                log.put("CONFIDENCE_LEVEL", String.valueOf(obj.getInt("VALIDATED")));

            if (information.has("EMAIL") && information.has("DOMAIN")) {
                String emailDomain = extractDomain(information.getString("EMAIL"));
                if (information.getString("DOMAIN").equalsIgnoreCase(emailDomain))
                    log.put("SUBTYPE", "Self Breach");
                else
                    log.put("SUBTYPE", "Supply Chain Breach");
            }

            // The category depends only on a PASSWORD key being present, not on PASSWORD_INFO.
            if (information.has("PASSWORD"))
                log.put("CATEGORY","Credential Leaks");
            else
                log.put("CATEGORY","Personal Info Leaks");

            if (information.has("PASSWORD_INFO")) {
                JSONObject passInfo = information.getJSONObject("PASSWORD_INFO");
                // getString throws if PASSWORD_LAST_CHARS is absent, and the catch below then
                // returns the fields put so far, so DESCRIPTION and later fields are lost; an
                // empty encryption array also throws at get(0).
                log.put("PASSWORD", passInfo.getString("PASSWORD_LAST_CHARS"));
                if (passInfo.has("PASSWORD_ENCRYPTION_METHOD")) {
                    log.put("ENCRYPTIONTYPE", passInfo.getJSONArray("PASSWORD_ENCRYPTION_METHOD").get(0).toString());
                }
            }

            if(source.has("DESCRIPTION"))
                log.put("DESCRIPTION",source.getString("DESCRIPTION"));

            if(information.has("USERNAME"))
                log.put("USERNAME",information.getString("USERNAME"));

            if (source.has("NAME"))
                log.put("SOURCE", source.getString("NAME"));
            else
                log.put("SOURCE", "Unknown Source");

            if (information.has("DATE"))
                log.put("DATE",information.getString("DATE"));

            if (source.has("BREACH_TYPE"))
                log.put("TYPE", source.getString("BREACH_TYPE"));

            if (source.has("URL"))
                log.put("REQUEST_URI", source.getString("URL"));

            if (source.has("RECOMMENDATIONS"))
                log.put("RECOMMENDATION", source.getString("RECOMMENDATIONS"));

            if (information.has("NETWORK_IPV4_NUMBER"))
                log.put("IPADDRESS", information.getString("NETWORK_IPV4_NUMBER"));

            if (information.has("DEVICE_SERIALNUMBER"))
                log.put("SERIALNUMBER", information.getString("DEVICE_SERIALNUMBER"));

            if (information.has("CREDIT_CARD")) {
                String cardNumber = information.getString("CREDIT_CARD");

                // A value the helper accepts as already hashed is stored as is; any other value is
                // stored as its SHA-256 hex, so a plain card number is not copied into the output.
                if (StringUtil.isSHA265HashedString(cardNumber))
                    log.put("CARD_NUMBER", cardNumber);
                else
                    log.put("CARD_NUMBER", DigestUtils.sha256Hex(cardNumber));
            }

        } catch (Exception e) {
            // The exception is swallowed, and the caller receives whatever was put before the
            // failure.
            LOGGER.log(Level.SEVERE,"Log processing failed :: ",e);
        }
        return log;
    }

    public static List<JSONObject> processAllLogs(InputStream inputStream, long lastBreachTime) throws Exception {
        LOGGER.log(Level.INFO,"Processing threat breach logs starts");
        List<JSONObject> logs = new ArrayList<>();
        // The try-with-resources block closes the reader and, through it, the given input stream.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            // First line is added to logs without processing
            if ((line = bufferedReader.readLine()) != null) {
                // The first line bypasses the date filter and processLog; if it is not a JSON
                // object, the constructor throws out of this method.
                logs.add(new JSONObject(line));
            }
            // Process remaining lines
            while ((line = bufferedReader.readLine()) != null) {
                // A line may hold one object or an array of objects; any other JSON value is
                // ignored.
                Object obj = new JSONTokener(line).nextValue();
                // Check if it's a JSONObject
                if (obj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) obj;
                    skipOrAddLog(jsonObject, lastBreachTime, logs);
                } else if (obj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) obj;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws if an array element is not an object, ending the
                        // whole read.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        skipOrAddLog(jsonObject, lastBreachTime, logs);
                    }
                }

            }
        }
        // The count includes the unprocessed first line.
        LOGGER.log(Level.INFO,"Processing threat breach logs ends, logs processed count:"+logs.size());
        return logs;
    }

    private static void skipOrAddLog(JSONObject jsonObject, long lastBreachTime, List<JSONObject> logs) throws Exception {
        // These keys are lowercase because this check runs on the raw record, before processLog
        // uppercases keys; records without a date are dropped.
        if(jsonObject.getJSONObject("information").has("date")) {
            String breachDate = jsonObject.getJSONObject("information").getString("date");
            // The pattern is parsed in the default time zone; a malformed date throws a
            // ParseException out to processAllLogs.
            long breachTimestamp = DATE_FORMAT.parse(breachDate).getTime();
            // The comparison is strict, so a record dated exactly at lastBreachTime is skipped.
            if(lastBreachTime < breachTimestamp) {
                JSONObject processObject = processLog(jsonObject);
                if(!processObject.isEmpty()) {
                    processObject.put("LOGTYPE",LogFormats.DARKWEB.getFormatName());
                    logs.add(processObject);
                }
            }
        }
    }

    private static String extractDomain(String email) {
        Matcher matcher = DOMAIN_PATTERN.matcher(email);
        return matcher.find() ? matcher.group(1) : null;
    }

}
