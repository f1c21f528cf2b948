/*
 * Builds the selection list of device statuses for one product. It reads that product's
 * LOG360DeviceStatus rows and gathers their STATUS values into a sorted set. It then pairs each
 * value with its translated label from the caller's locale bundle. The result is returned under
 * "statusList".
 */
package com.calvodex.log360.server.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostHandler {

    /**
     * The statuses the product's devices have (LOG360DeviceStatus), as selection list entries:
     * {"statusList": [{SERVER_VALUE, CLIENT_VALUE}]}.
     */
    public static JSONObject getDeviceStatus(Long productId, Locale locale) throws Exception {
        // The TreeSet removes duplicate statuses across rows and puts the list in natural string
        // order, so the output does not depend on row order.
        Set<String> statuses = new TreeSet<String>();
        Criteria criteria = new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        for (Iterator<?> rows = CommonUtil.getPersistence().get("LOG360DeviceStatus", criteria).getRows("LOG360DeviceStatus"); rows.hasNext();) {
            Object status = ((Row) rows.next()).get("STATUS");
            // Rows with no STATUS are skipped rather than listed as an entry with a null value.
            if (status != null) {
                statuses.add(status.toString());
            }
        }
        JSONArray list = new JSONArray();
        for (String status : statuses) {
            // The label key is built from the lower-cased status, so a status ABC reads key
            // ads.admin.device_allocation.filter.value.abc. Locale.ENGLISH keeps that lower-casing
            // the same under any default locale, such as Turkish with its dotless i.
            list.put(new JSONObject().put("SERVER_VALUE", status)
                    .put("CLIENT_VALUE", I18N.getInstance().getBundle(locale).getString("ads.admin.device_allocation.filter.value." + status.toLowerCase(Locale.ENGLISH))));
        }
        return new JSONObject().put("statusList", list);
    }
}
