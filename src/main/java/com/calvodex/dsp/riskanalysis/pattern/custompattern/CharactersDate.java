package com.calvodex.dsp.riskanalysis.pattern.custompattern;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternConstant;

import java.util.HashMap;

/**
 * This class represent date validator. Validation can be configure with date format types containing day, month
 * and year parts. Ex: DD/MM/YYYY, YYYY-MM-DD etc... But all delimiter must the same character.
 * Date day,month,year are represent by the predefined character( {D for day},{M for month},{Y for year}). This class
 * store the delimiter to validation the proper formation of date text. YearEndIndex,YearStartIndex, MonthEndIndex,
 * MonthStartIndex, dateEndIndex, dateStartIndex will be yearly or monthly or dately part of array length range. So,
 * these character should not be optional.
 *
 */
class CharactersDate extends CharValidator {

	private boolean hasDelimiter;
	private char delimiter;
	private int dateStartIndex = -1;
	private int dateEndIndex = -1;
	private int monthStartIndex = -1;
	private int monthEndIndex = -1;
	private int yearStartIndex = -1;
	private int yearEndIndex = -1;
	private String format;

	public CharactersDate(HashMap<String, Object> values) {
		super(values);
		hasDelimiter = Boolean.FALSE;
		format = (String) values.get(CustomPatternConstant.DATE_FORMAT);
		char chArr[] = format.toCharArray();

		// For "DD/MM/YYYY" this gives day 0-1, month 3-4, year 6-9, delimiter '/' and rank 40. The
		// first occurrence of a letter sets the start and the last sets the end, so a part written
		// with one letter keeps its end at -1. Only the last non-letter is kept as the delimiter.
		for (int index = 0; index < chArr.length; index++) {
            		if ('D' == chArr[index] && dateStartIndex == -1) {
				dateStartIndex = index;
			} else if ('D' == chArr[index]) {
				dateEndIndex = index;
			}
			if ('M' == chArr[index] && monthStartIndex == -1) {
				monthStartIndex = index;
			} else if ('M' == chArr[index]) {
				monthEndIndex = index;
			}
			if ('Y' == chArr[index] && yearStartIndex == -1) {
				yearStartIndex = index;
			} else if ('Y' == chArr[index]) {
				yearEndIndex = index;
			}
			if ('Y' != chArr[index] && 'M' != chArr[index] && 'D' != chArr[index]) {
				delimiter = chArr[index];
				hasDelimiter = Boolean.TRUE;
			}
		}
		setRank(chArr.length * 4);
	}

	@Override
	public boolean validate(final char[] arr, final int startIndex, final int endIndex) {
		int len = endIndex - startIndex;
		// Optional characters are not used here. The length must equal noOfChar exactly.
		if (len != getNoOfChar()) {
            		return Boolean.FALSE;
		}
		try {
			boolean isLeapYear = Boolean.FALSE;
			// Month and year are read before the day, because the day limit depends on both.
			int start = startIndex + monthStartIndex;
			int end = startIndex + monthEndIndex + 1;
			int month = getInt(arr, start, end);
            		if (month < 1 || month > 12) {
                		return Boolean.FALSE;
			}
			start = startIndex + yearStartIndex;
			end = startIndex + yearEndIndex + 1;
			int year = getInt(arr, start, end);
			// Years below 100 count as leap years when they are divisible by 4. Above that, 2000
			// is a leap year, 1900 is not, and 2024 is.
			if (year < 100 && year % 4 == 0) {
				isLeapYear = Boolean.TRUE;
			} else if ((year % 4 == 0) && (year % 400 == 0)) {
				isLeapYear = Boolean.TRUE;
			} else if ((year % 4 == 0) && (year % 100 != 0)) {
				isLeapYear = Boolean.TRUE;
			}
			start = startIndex + dateStartIndex;
			end = startIndex + dateEndIndex + 1;
			int noOfDays = 31;
			int days = getInt(arr, start, end);
            		if (month == 2) {
				noOfDays = 28;
				if (isLeapYear) {
					noOfDays++;
				}
			} else if (month == 4 || month == 6 || month == 9 || month == 11) {
				noOfDays = 30;
			}
            		if (days <= 0 || days > noOfDays) {
                		return Boolean.FALSE;
			}
		} catch (Exception ex) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	@Override
	public boolean validateChar(char ch) {
		if ((ch >= '0') && (ch <= '9')) {
			return Boolean.TRUE;
		}
        	if (hasDelimiter && delimiter == ch) {
            		return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Reads the digits in [startIndex, endIndex). The characters '0','7' give 7, and an empty
	 * range gives 0.
	 */
	public int getInt(char ch[], int startIndex, int endIndex) throws NumberFormatException {
		int val = 0;
		int multiplyier = 1;
		for (int index = endIndex - 1; index >= startIndex; index--) {
			if (ch[index] < '0' || ch[index] > '9') {
				throw new NumberFormatException(ch[index] + " is not an number");
			}
			val += multiplyier * (ch[index] - '0');
			multiplyier *= 10;
		}
		return val;
	}
}
