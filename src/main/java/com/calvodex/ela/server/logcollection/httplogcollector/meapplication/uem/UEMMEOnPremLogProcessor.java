/*
 * Turns one queued batch of UEM events into stored log records. process resolves the field
 * extractor for the batch's format, then for each event tracks the latest eventTime, bumps the
 * per-format, per-host flow counter, builds a record through serializeFields and hands it to
 * RecordStore. A bad event is logged and skipped without stopping the batch. After the loop the
 * configured collection's LAST_MSG_TIME is updated from the newest event time.
 */
package com.calvodex.ela.server.logcollection.httplogcollector.meapplication.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sa.server.lc.RecordStore;
import com.calvodex.ela.server.common.io.file.parser.ExtractedResultListener;
import com.calvodex.ela.server.importlog.datasource.FormatUtil;
import com.calvodex.ela.server.importlog.parser.field.extractor.BaseFieldExtractor;
import com.calvodex.ela.server.log.converters.SyslogSeverityConverter;
import com.calvodex.ela.server.logcollection.httplogcollector.HttpLogProcessor;
import com.calvodex.ela.server.logcollection.httplogcollector.OnPremLogCollectorUtil;
import com.calvodex.ela.server.serialize.Serializer;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MEConstants;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEMMEOnPremLogProcessor implements HttpLogProcessor {

    private static final Logger LOGGER = Logger.getLogger(UEMMEOnPremLogProcessor.class.getName());
    private final JSONObject events;
    /**
     * Set at the start of process and used by serializeFields, so serializeFields must not run
     * before process has resolved it.
     */
    private BaseFieldExtractor fieldExtractor;
    private final Serializer serializer;
    /**
     * Largest eventTime seen in this batch; for event times 100, 250, 180 it goes 100, 250, 250.
     */
    private Long lastMessageTime = null;

    public UEMMEOnPremLogProcessor(JSONObject events) {
        this.events = events;
        this.serializer = new Serializer();
    }

    @Override
    public void process() {
        JSONArray ja = null;
        try {
            fieldExtractor = ExtractedResultListener.getFieldExtractor(FormatUtil.getFormatId(events.getString("formatName")), null);
            ja = events.getJSONArray("data");
            for (int i = 0; i < ja.length(); i++) {
                try {
                    JSONObject jo = ja.getJSONObject(i);
                    // The time and the flow count are taken before the record is stored, so an
                    // event whose serialization fails still counts toward both.
                    lastMessageTime = (lastMessageTime == null) ? jo.getLong("eventTime") : Math.max(jo.getLong("eventTime"), lastMessageTime);
                    ELALFCacheHandler.incrementCount(events.get("formatName").toString(), events.getLong("hostId"));
                    RecordStore.getInstance().storeRecord(serializeFields(jo));
                } catch (JSONException e) {
                    LOGGER.log(Level.INFO, "Parsing failed due to {0}", e);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Exception occurred during log processing", e);
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "Parsing failed due to {0}", e);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred during log processing", e);
        } finally {

            // Runs even when the loop threw, but only if the data array was read and holds at
            // least one event.
            if (!JSONUtil.isEmpty(ja)) {
                try {
                    // The row is picked by formatConfigId and only changed when its stored
                    // LAST_MSG_TIME passes a comparison against lastMessageTime or is still null.
                    Criteria cr = new Criteria(new Column("ELAConfiguredLogCollection", "FORMAT_CONFIG_ID"), events.get("formatConfigId").toString(), 0);
                    cr.and(new Criteria(new Column("ELAConfiguredLogCollection", "LAST_MSG_TIME"), lastMessageTime, 7)
                            .or(new Criteria(new Column("ELAConfiguredLogCollection", "LAST_MSG_TIME"), null, 0)));
                    ITSFDBUtil.updateColumnValue("ELAConfiguredLogCollection", new String[]{"LAST_MSG_TIME"}, new Object[]{lastMessageTime}, cr);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Exception occurred while updating last message time", e);
                }
            }
        }
    }

    /**
     * These fields come from the merged request and are the same for every event in the batch.
     */
    private Map<String, Object> getDefaultFields() throws JSONException {
        Map<String, Object> map = new HashMap<>();
        map.put("HOSTNAME", events.getString("deviceName"));
        map.put("APPID", events.get("formatConfigId").toString());
        map.put("FORMATID", events.get("formatId").toString());
        map.put("HOSTTYPE", events.get("formatName").toString());
        map.put("HOSTID", events.get("hostId").toString());
        map.put("SOURCE", "Unified Endpoint Management");
        map.put("TYPE", "Application");
        return map;
    }

    /**
     * The serializer is reset per record because one Serializer instance is reused for the whole
     * batch.
     */
    private byte[] serializeFields(JSONObject dataJsonObject) throws Exception {
        serializer.reset();
        Map<String, Object> packingMapObject = getDefaultFields();
        for (String field : MEConstants.FIELD_MAPPING.getDataFields()) {
            String value;
            // optString falls back to "--", so a field that is missing, or whose value is
            // literally "--", is left out of the record.
            if ((value = dataJsonObject.optString(field, "--")).equals("--")) {
                continue;
            }
            if (field.equals("remarks")) {
                value = OnPremLogCollectorUtil.removeHTMLTags(value);
            }
            if (field.equals("priority")) {
                // Priority text is converted by SyslogSeverityConverter, with 6 passed as the
                // fallback argument.
                value = String.valueOf(SyslogSeverityConverter.convertString(value, 6));
            }
            packingMapObject.put(MEConstants.FIELD_MAPPING.DATA_FIELDS_VS_LOG_FIELDS.get(field), value);
        }

        String log = dataJsonObject.toString();
        packingMapObject.put("MESSAGE", log);

        // TIME is renamed to TIME_STRING; if no event field mapped to TIME, remove returns null
        // and TIME_STRING is stored as null.
        packingMapObject.put("TIME_STRING", packingMapObject.remove("TIME"));
        // The extractor sees both the built map and the raw JSON text, which is also kept in full
        // as MESSAGE.
        fieldExtractor.extractFields(packingMapObject, log);
        serializer.packParsedData(events.getString("formatName"), packingMapObject);
        return serializer.getData();
    }
}
