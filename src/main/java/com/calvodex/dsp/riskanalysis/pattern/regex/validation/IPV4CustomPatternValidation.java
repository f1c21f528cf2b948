/*
 * Confirms that a matched IPv4 address has octets no greater than 255. postValidation walks the
 * octets from the match start with checkRange, which returns -1 when an octet is out of range and
 * otherwise an index that is stepped by one before the next call. The fourth octet is
 * range-checked only when at least three characters remain before the match end.
 */
package com.calvodex.dsp.riskanalysis.pattern.regex.validation;

import com.calvodex.dsp.riskanalysis.pattern.RegexFinder;
import com.calvodex.dsp.riskanalysis.pattern.ViolationResult;

public class IPV4CustomPatternValidation extends RegexFinder {

	public IPV4CustomPatternValidation(String pattern) {
		super(pattern);
	}

	@Override
	public Boolean preValidation(char[] arr, int index) {
		// Accepts a start only if a dot sits at offset 1, 2 or 3.
		if (arr.length > index + 3 && (arr[index + 3] == '.' || arr[index + 2] == '.' || arr[index + 1] == '.')) {
			return true;
		}
		return false;
	}

	@Override
	public Boolean postValidation(ViolationResult violationResult) {
		if (violationResult != null) {
			char[] arr = violationResult.getArr();
			int x = violationResult.getPatternStartIndex();
			int endIndex = violationResult.getPatternEndIndex();

			x = checkRange(arr, x);
			if (x == -1) {
				return Boolean.FALSE;
			}
			x = x + 1;
			x = checkRange(arr, x);
			if (x == -1) {
				return Boolean.FALSE;
			}
			x = x + 1;
			x = checkRange(arr, x);
			if (x == -1) {
				return Boolean.FALSE;
			}
			x = x + 1;
			// When fewer than three characters remain, the last octet is accepted without a range
			// check.
			if (x + 3 > endIndex) {
				return Boolean.TRUE;
			}
			x = checkRange(arr, x);
			if (x == -1) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private int checkRange(char[] arr, int x) {
		char ch1 = arr[x];
		x = x + 1;
		// A dot right after the first digit returns at once, so a one-digit octet gets no range
		// check.
		if (arr[x] == '.' || arr[x + 1] == '.') {
			return x;
		}
		char ch2 = arr[x];
		x = x + 1;
		char ch3 = arr[x];

		x = x + 1;

		// A three-digit octet is compared digit by digit. A first digit below '2' means 100-199
		// and passes, and above '2' fails. With a leading '2', a second digit over '5' fails, as
		// does '5' followed by a digit over '5'. Example: 249 passes and 256 returns -1.
		if (ch1 < '2') {
			return x;
		} else if (ch1 > '2') {
			return -1;
		} else if (ch2 > '5') {
			return -1;
		} else if (ch2 == '5' && ch3 > '5') {
			return -1;
		}

		return x;
	}

}
