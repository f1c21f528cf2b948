/*
 * Builds JSON:API documents with the payload builder and reads back what they hold. One test sets
 * a resource as the data and adds meta. Another gives a resource one to-one and one to-many
 * relationship. The same test then adds an error and checks that the error replaces the data in
 * the output.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The documents the JSON:API handlers build and read. */
public class JSONAPIPayloadTest {

    @Test
    public void dataGivenAsADocumentIsItsData() {
        JSONObject resource = JSONAPIUtil.getResourceObject("apps", "7", new JSONObject().put("NAME", "mail"));
        // The resource JSON is turned back into a resource object before it is given as the data.
        JSONAPIPayload payload = new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(resource)).setMeta(new JSONObject().put("count", 1)).build();
        JSONObject document = payload.getAsJsonObject();
        assertEquals("7", document.getJSONObject("data").getString("id"));
        assertEquals(1, document.getJSONObject("meta").getInt("count"));
        // getData gives back the resource, so its attributes are readable without going through
        // the JSON.
        assertEquals("mail", payload.getData().getAttributes().getString("NAME"));
    }

    @Test
    public void errorsReplaceTheDataAndResourcesCarryTheirRelationships() {
        JSONAPIResource app = new JSONAPIResource("7", "apps", new JSONObject());
        // A to-one relationship puts its identifier under data as an object, and a to-many one
        // puts it as an array, as the checks below show.
        app.setRelationships(Arrays.asList(new JSONAPIRelationship.Builder().setToOneRelationship("owner", new JSONAPIResourceIdentifier("3", "users")).build(),
                new JSONAPIRelationship.Builder().setToManyRelationship("groups", Arrays.asList(new JSONAPIResourceIdentifier("1", "groups"))).build()));
        JSONObject relationships = new JSONAPIPayload.Builder().setData(app).build().getAsJsonObject().getJSONObject("data").getJSONObject("relationships");
        assertEquals("users", relationships.getJSONObject("owner").getJSONObject("data").getString("type"));
        assertEquals("1", relationships.getJSONObject("groups").getJSONArray("data").getJSONObject(0).getString("id"));

        // The data set here is left out of the output because an error is present.
        JSONObject failed = new JSONAPIPayload.Builder().setData(app).setError(new JSONAPIError.Builder().setDetail("not.found").setSource("APP_ID").build())
                .build().getAsJsonObject();
        assertFalse(failed.has("data"));
        assertEquals("not.found", failed.getJSONArray("errors").getJSONObject(0).getString("detail"));
        // The error's source is written as a plain string.
        assertEquals("APP_ID", failed.getJSONArray("errors").getJSONObject(0).getString("source"));
    }
}
