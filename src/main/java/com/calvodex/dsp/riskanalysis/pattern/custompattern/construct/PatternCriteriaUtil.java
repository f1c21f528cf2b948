/*
 * Escapes regex metacharacters for the criteria classes, plus the space, by putting a backslash
 * before any char found in the fixed list.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

class PatternCriteriaUtil {
	private static char[] escapeCharacters = new char[] { '\\', '^', '$', '.', '|', '?', '*', '+', '(', ')', '[', ']',
			'{', '}', ' ' };

	public static Boolean isEscapeCharacter(char ch) {
		for (int index = 0; index < escapeCharacters.length; index++) {
			if (ch == escapeCharacters[index]) {
				return true;
			}
		}
		return false;
	}

	public static String getRegexCharacter(char ch) {
		// '+' becomes \+ while 'a' stays a. getRegexString applies this to each char, so "a+b"
		// becomes a\+b, and null is returned as null.
		String regexCharacter = "" + ch;
		if (isEscapeCharacter(ch)) {
			regexCharacter = "\\" + ch;
		}
		return regexCharacter;
	}

	public static String getRegexString(String str) {
		if(str==null)
		{
			return null;
		}
		String regexString = "";
		final char[] arr = str.toCharArray();
		for (int index = 0; index < arr.length; index++) {
			regexString += PatternCriteriaUtil.getRegexCharacter(arr[index]);
		}
		return regexString;
	}
}
