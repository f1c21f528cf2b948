/*
 * Builds responses with ResponseBuilder and checks the JSON keys for success and for failure, and
 * how a BaseStatusCode reports, compares and describes its code.
 */
package com.calvodex.ads.fw.common.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The JSON the handlers answer with: STATUS_CODE, STATUS_MSG and the data under "response".
 */
public class ResponseBuilderTest {

    @Test
    public void successCarriesCodeZeroAndTheData() {
        // The setters chain. With no status set, the code is 0 and the data lands under RESPONSE.
        JSONObject json = new ResponseBuilder().setResponse(new JSONObject().put("NAME", "x")).setTotalCount(3).getResponseJson();
        assertEquals(0, json.getInt(ResponseBuilder.STATUS_CODE));
        assertEquals("x", json.getJSONObject(ResponseBuilder.RESPONSE).getString("NAME"));
        assertEquals(3, json.getLong(ResponseBuilder.TOTAL_COUNT));
    }

    @Test
    public void failureCarriesTheStatusCodeAndItsMessage() {
        BaseStatusCode status = BaseStatusCode.getBaseStatusCode(0x1F03, "Device is unreachable");
        // resolveStatusMsg fills STATUS_MSG for the given locale from the status set before it.
        ResponseBuilder builder = new ResponseBuilder().setStatus(status).resolveStatusMsg(Locale.ENGLISH);
        // getResponse returns text, which is parsed back into JSON here.
        JSONObject json = new JSONObject(builder.getResponse());
        assertFalse(builder.isSuccess());
        assertEquals(0x1F03, json.getLong(ResponseBuilder.STATUS_CODE));
        assertEquals("Device is unreachable", json.getString(ResponseBuilder.STATUS_MSG));
        // Clients read the code back as hexadecimal text.
        assertEquals("1f03", status.getStatusCode());
        // 0x1F03 is 7939; getStatusCode gives lowercase hex without a prefix, so adding "0x" lets
        // Long.decode restore the number.
        assertEquals(0x1F03, Long.decode("0x" + status.getStatusCode()).longValue());
    }

    @Test
    public void thrownStatusCodeIsTheSameCode() {
        try {
            // BaseStatusCode is throwable, so a status can be thrown and caught as an exception.
            throw BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED, "failed");
        } catch (BaseStatusCode caught) {
            // Equality follows the code: an instance made without a message equals the thrown one
            // that has one.
            assertTrue(caught.equals(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED)));
            assertEquals("failed", caught.getErrorJson(Locale.ENGLISH).getString("ERROR_MESSAGE"));
        }
    }
}
