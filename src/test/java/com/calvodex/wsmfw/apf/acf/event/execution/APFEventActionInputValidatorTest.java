/*
 * Criteria strings name event properties joined by AND, OR and brackets. infixToPostfix orders
 * them for evaluation, and validate checks them against the property map.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** The parameter criteria that decide whether an event runs an action. */
public class APFEventActionInputValidatorTest {

	@Test
	public void anActionRunsOnlyWhenItsCriteriaHoldForTheEventProperties() throws Exception {
		HashMap<Object, Object> properties = new HashMap<>();
		properties.put("USER_NAME", "jdoe");
		properties.put("GROUP", "HR");

		// AND binds tighter than OR: "A OR B AND C" becomes A B C AND OR.
		assertEquals(Arrays.asList("A", "B", "C", "AND", "OR"), APFEventActionInputValidator.infixToPostfix("A OR B AND C"));
		// With USER_NAME and GROUP in the map and MAIL absent, the bracketed OR holds and
		// "USER_NAME AND MAIL" does not.
		assertTrue(APFEventActionInputValidator.validate(null, properties, null, "USER_NAME AND (MAIL OR GROUP)"));
		assertFalse(APFEventActionInputValidator.validate(null, properties, null, "USER_NAME AND MAIL"));
		assertTrue("no criteria always holds", APFEventActionInputValidator.validate(null, properties, null, ""));
		// An unbalanced bracket must throw. Any exception type is accepted.
		try {
			APFEventActionInputValidator.validate(null, properties, null, "USER_NAME AND (MAIL");
			fail("unbalanced criteria were accepted");
		} catch (Exception expected) {
			// refused
		}
	}
}
