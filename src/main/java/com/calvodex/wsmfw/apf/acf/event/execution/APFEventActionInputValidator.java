package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Checks an action's input criteria before it runs. A criteria names source params joined by AND
 * (or &amp;) and OR (or |), with parentheses, for example "USER_ID AND (MAIL OR PHONE)". A name is
 * true when its source map holds a non-null value for it. The source map is the one its
 * APFEventsVsActionInputParams row reads from: the event properties, or the previous action's
 * result for SOURCE_LOCATION 2 and 3. A name with no row is looked up in the properties. An empty
 * criteria always passes.
 */
public class APFEventActionInputValidator {

	private static final String AND = "AND";
	private static final String OR = "OR";

	public static boolean validate(DataObject inputParamsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, String paramsCriteria) throws Exception {
		return evaluatePostfix(inputParamsDO, properties, previousActionResult, infixToPostfix(paramsCriteria));
	}

	/**
	 * Shunting-yard conversion; AND binds tighter than OR. "A OR B AND C" gives [A, B, C, AND, OR].
	 */
	public static List<String> infixToPostfix(String criteria) throws Exception {
		List<String> output = new ArrayList<>();
		if (criteria == null || criteria.trim().isEmpty()) {
			return output;
		}
		Deque<String> operators = new ArrayDeque<>();
		for (String token : tokenize(criteria)) {
			if (AND.equals(token) || OR.equals(token)) {
				while (!operators.isEmpty() && !"(".equals(operators.peek()) && precedence(operators.peek()) >= precedence(token)) {
					output.add(operators.pop());
				}
				operators.push(token);
			} else if ("(".equals(token)) {
				operators.push(token);
			} else if (")".equals(token)) {
				while (!operators.isEmpty() && !"(".equals(operators.peek())) {
					output.add(operators.pop());
				}
				if (operators.isEmpty()) {
					throw new Exception("Unbalanced parentheses in criteria :: " + criteria);
				}
				operators.pop();
			} else {
				output.add(token);
			}
		}
		while (!operators.isEmpty()) {
			String operator = operators.pop();
			if ("(".equals(operator)) {
				throw new Exception("Unbalanced parentheses in criteria :: " + criteria);
			}
			output.add(operator);
		}
		return output;
	}

	private static int precedence(String operator) {
		return AND.equals(operator) ? 2 : 1;
	}

	private static List<String> tokenize(String criteria) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (char c : criteria.toCharArray()) {
			if (c == '(' || c == ')' || c == '&' || c == '|' || Character.isWhitespace(c)) {
				addOperand(tokens, current);
				if (c == '(' || c == ')') {
					tokens.add(String.valueOf(c));
				} else if (c == '&') {
					addOperator(tokens, AND);
				} else if (c == '|') {
					addOperator(tokens, OR);
				}
			} else {
				current.append(c);
			}
		}
		addOperand(tokens, current);
		return tokens;
	}

	private static void addOperand(List<String> tokens, StringBuilder current) {
		if (current.length() == 0) {
			return;
		}
		String token = current.toString();
		current.setLength(0);
		if (AND.equalsIgnoreCase(token) || OR.equalsIgnoreCase(token)) {
			addOperator(tokens, token.toUpperCase());
		} else {
			tokens.add(token);
		}
	}

	/**
	 * "&&" and "||" arrive as two characters; the repeat is dropped.
	 */
	private static void addOperator(List<String> tokens, String operator) {
		if (tokens.isEmpty() || !operator.equals(tokens.get(tokens.size() - 1))) {
			tokens.add(operator);
		}
	}

	public static boolean evaluatePostfix(DataObject inputParamsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, List<String> postfix) throws Exception {
		if (postfix == null || postfix.isEmpty()) {
			return true;
		}
		Deque<Boolean> stack = new ArrayDeque<>();
		for (String token : postfix) {
			if (AND.equals(token) || OR.equals(token)) {
				if (stack.size() < 2) {
					throw new Exception("Malformed criteria :: " + postfix);
				}
				boolean right = stack.pop();
				boolean left = stack.pop();
				stack.push(AND.equals(token) ? left && right : left || right);
			} else {
				stack.push(isParamPresent(inputParamsDO, properties, previousActionResult, token));
			}
		}
		if (stack.size() != 1) {
			throw new Exception("Malformed criteria :: " + postfix);
		}
		return stack.pop();
	}

	private static boolean isParamPresent(DataObject inputParamsDO, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult, String paramName) throws Exception {
		HashMap<Object, Object> source = properties;
		if (inputParamsDO != null && !inputParamsDO.isEmpty()) {
			Iterator<Row> rows = inputParamsDO.getRows("APFEventsVsActionInputParams");
			while (rows.hasNext()) {
				Row row = rows.next();
				if (paramName.equals(row.get("SOURCE_PARAM_NAME"))) {
					Object location = row.get("SOURCE_LOCATION");
					int sourceLocation = location == null ? APFEventEngineUtil.SOURCE_LOCATION.EVENT_PROPERTIES : ((Number) location).intValue();
					source = sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.EVENT_PROPERTIES ? properties : previousActionResult;
					break;
				}
			}
		}
		return source != null && source.get(paramName) != null;
	}
}
