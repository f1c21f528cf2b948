/*
 * An attribute model holds a name and a dotted path, and transform reads the value at that path
 * from an answer.
 */
package com.calvodex.wsmfw.apf.acf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

/** Reading an attribute of an application's answer by its configured path. */
public class JSONTransformerUtilTest {

	@Test
	public void anAttributeIsReadAtItsPathAndAMissingOneIsNotFound() {
		JSONObject answer = new JSONObject("{\"user\":{\"emails\":[{\"value\":\"a@x\"},{\"value\":\"b@x\"}],\"manager\":null}}");
		// The dotted path with a zero-based index picks the second email, b@x.
		HashMap<String, String> model = JSONTransformerUtil.getAttributeModel("MAIL", "{\"ATTRIBUTE_NAME\":\"SECONDARY_MAIL\",\"ATTRIBUTE_PATH\":\"user.emails[1].value\"}");

		assertEquals("SECONDARY_MAIL", model.get("ATTRIBUTE_NAME"));
		assertEquals("b@x", JSONTransformerUtil.transform(model.get("ATTRIBUTE_PATH"), answer));
		// An explicit JSON null returns JSONObject.NULL, distinct from NOT_FOUND for an
		// out-of-range index or a missing key, so callers can tell the two apart.
		assertSame(JSONObject.NULL, JSONTransformerUtil.transform("user.manager", answer));
		assertSame(JSONTransformerUtil.NOT_FOUND, JSONTransformerUtil.transform("user.emails[5].value", answer));
		assertSame(JSONTransformerUtil.NOT_FOUND, JSONTransformerUtil.transform("user.phone", answer));
		// The one-argument form uses its argument as the path.
		assertEquals("user.title", JSONTransformerUtil.getAttributeModel("user.title").get("ATTRIBUTE_PATH"));
	}
}
