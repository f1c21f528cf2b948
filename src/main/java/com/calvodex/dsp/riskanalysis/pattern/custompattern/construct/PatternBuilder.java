/*
 * Collects pattern criteria in insertion order and turns them into one regex string or into an
 * array of character validators. The validators come from CharValidatorManager, one per criterion,
 * using its search type and detail map. Criteria are added directly or by parsing compact pattern
 * text in constructPatternBuilder. That text holds plain or backslash-escaped characters and
 * backslash codes, each followed by a {min} or {min,max} count and an optional ?. One criterion
 * can be marked for pre-validation, and its list position can be read back. Word boundary flags
 * wrap the built regex in \b anchors.
 */
package com.calvodex.dsp.riskanalysis.pattern.custompattern.construct;

import com.calvodex.dsp.riskanalysis.pattern.constant.CustomPatternSearchType;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.CharValidator;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.CharValidatorManager;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatternBuilder {

	private String patternName;
	private ArrayList<PatternCriteria> patternList;
	/**
	 * build fills this with one validator per criterion; each call replaces the array.
	 */
	private CharValidator[] validatorList = null;
	private Boolean hasWordBoundaryAtFirst = false;
	private Boolean hasWordBoundaryAtLast = false;
	/**
	 * Keeps only the first criterion offered with the pre-validation flag; that criterion is also
	 * added to patternList like every other one.
	 */
	private PatternCriteria preValidationPatternCriteria = null;

	private static Logger logger = Logger.getLogger("com.adventnet");

	public PatternBuilder(String name) {
		setPatternName(name);
		patternList = new ArrayList<PatternCriteria>();
	}

	public Boolean addPatternCriteria(PatternCriteria pattern) {
		return this.patternList.add(pattern);
	}

	public Boolean addPatternCriteria(PatternCriteria pattern, Boolean isPreValidationPattern) {
		if (isPreValidationPattern && preValidationPatternCriteria == null) {
			preValidationPatternCriteria = pattern;
		} else {
			logger.log(Level.WARNING, "Pre-validation criteria is already set for builder -" + this.getPatternName());
		}
		return this.patternList.add(pattern);
	}

	public String getPatternName() {
		return patternName;
	}

	public void setPatternName(String patternName) {
		this.patternName = patternName;
	}

	public Boolean getHasWordBoundaryAtFirst() {
		return hasWordBoundaryAtFirst;
	}

	public void setHasWordBoundary(Boolean hasWordBoundaryAtFirst, Boolean hasWordBoundaryAtLast) {
		this.hasWordBoundaryAtFirst = hasWordBoundaryAtFirst;
		this.hasWordBoundaryAtLast = hasWordBoundaryAtLast;
	}

	public Boolean getHasWordBoundaryAtLast() {
		return hasWordBoundaryAtLast;
	}

	private PatternCriteria getPreValidationPatternCriteria() {
		return preValidationPatternCriteria;
	}

	public CharValidator[] build() throws Exception {
		// The array index matches the list index, so validator i checks criterion i. A criterion
		// whose getPatternDetails throws stops the build.
		this.validatorList = new CharValidator[this.patternList.size()];
		for (int index = 0; index < this.patternList.size(); index++) {
			PatternCriteria pattern = this.patternList.get(index);
			this.validatorList[index] = CharValidatorManager.getValidator(pattern.getFinderSearchType(),
					pattern.getPatternDetails());
		}
		return this.validatorList;
	}

	/**
	 * Returns null when no pre-validation criterion was set. Otherwise it returns the position of
	 * the first entry equal to it; with the inherited Object equals, that is the slot where the
	 * same object was added.
	 */
	public Integer getPreValidationPatternIndex() throws Exception {
		if (preValidationPatternCriteria != null) {
			int index = 0;
			for (PatternCriteria criteria : patternList) {
				if (criteria.equals(getPreValidationPatternCriteria())) {
					return index;
				}
				index++;
			}
		}
		return null;
	}

	/**
	 * Joins the criterion regexes in list order, then adds the anchors: a{2} followed by [xy]{1}
	 * with both flags on gives \ba{2}[xy]{1}\b.
	 */
	public String buildRegex() throws Exception {
		String regex = "";
		for (int index = 0; index < this.patternList.size(); index++) {
			PatternCriteria pattern = this.patternList.get(index);
			regex += pattern.buildRegex();
		}
		if (getHasWordBoundaryAtFirst()) {
			regex = "\\b" + regex;
		}
		if (getHasWordBoundaryAtLast()) {
			regex += "\\b";
		}
		return regex;
	}

	/*
	 * Parses the given pattern string and adds the resulting criteria to this
	 * builder.
	 */

	public void constructPatternBuilder(String pattern) throws Exception {

		// Null text adds nothing and returns quietly. Empty text skips the loop and fails the
		// final check.
		if (pattern != null) {
			CharSequence charList = pattern;
			int length = charList.length();
			Boolean isFoundPatternFirstLevel = false;
			Boolean isEqualOrPredefinedRangeChar = false;
			Boolean isRangeOrIn = false;
			Boolean isFixedLengthStringIn = false;

			Boolean checkFirstPredefinedChar = false;
			Boolean checkSecondPredefinedChar = false;

			Boolean checkRange = false;
			Boolean calculateMinRange = false;
			Boolean calculateMaxRange = false;
			Boolean checkOptional = false;
			Boolean createCriteria = false;
			Boolean isCriteriaCreated = false;

			Integer minRange = null;
			Integer maxRange = null;
			Boolean isoptional = false;
			Character equalChar = null;
			CustomPatternSearchType searchtype = null;
			// Works as a state machine over one token at a time. The first char of a token is only
			// classified; later steps read it back through index - 1. So "a{3}" yields an equals
			// criterion on 'a' with min and max 3.
			for (int index = 0; index < length; index++) {
				if (!isFoundPatternFirstLevel) {
					isEqualOrPredefinedRangeChar = false;
					isRangeOrIn = false;
					isFixedLengthStringIn = false;
					checkFirstPredefinedChar = false;
					checkSecondPredefinedChar = false;

					/*
					 * '[' starts a range or in-list, '(' starts a fixed length string list, anything
					 * else is an equal char or a predefined range.
					 */

					if (charList.charAt(index) == '[') {
						isRangeOrIn = true;
					} else if (charList.charAt(index) == '(') {
						isFixedLengthStringIn = true;
					} else {
						isEqualOrPredefinedRangeChar = true;
					}
					isFoundPatternFirstLevel = true;
					isCriteriaCreated = false;
				} else {

					/*
					 * Equal char (plain or escaped) or a predefined range such as \al, \an, \as or
					 * \nu.
					 */

					if (isEqualOrPredefinedRangeChar) {
						// A backslash followed by 'a' or 'n' may open a two-letter code, so the
						// decision waits for the next char. An unknown second letter throws.
						if (!checkFirstPredefinedChar && charList.charAt(index - 1) == '\\'
								&& (charList.charAt(index) == 'a' || charList.charAt(index) == 'n')) {
							checkFirstPredefinedChar = true;
						} else {
							if (checkFirstPredefinedChar && charList.charAt(index - 1) == 'a') {
								if (charList.charAt(index) == 'l') {
									searchtype = CustomPatternSearchType.RANGE_ALPHA_ONLY;
								} else if (charList.charAt(index) == 'n') {
									searchtype = CustomPatternSearchType.RANGE_ALPHA_NUMERIC_ONLY;
								} else if (charList.charAt(index) == 's') {
									searchtype = CustomPatternSearchType.RANGE_ASCII_ONLY;
								} else {
									throw new Exception("Error while parsing pattern-" + pattern + " at index-" + index
											+ " while finding predefined types");
								}
							} else if (checkFirstPredefinedChar && charList.charAt(index - 1) == 'n') {
								if (charList.charAt(index) == 'u') {
									searchtype = CustomPatternSearchType.RANGE_NUMERIC_ONLY;
								} else {
									throw new Exception("Error while parsing pattern-" + pattern + " at index-" + index
											+ " while finding predefined types");
								}
							} else if (!checkFirstPredefinedChar && charList.charAt(index - 1) == '\\') {
								// A backslash before any other char must escape a metacharacter
								// from PatternCriteriaUtil's list. "\.{2}" gives two dots, while
								// "\q" throws.
								if (PatternCriteriaUtil.isEscapeCharacter(charList.charAt(index))) {
									equalChar = charList.charAt(index);
									searchtype = CustomPatternSearchType.CHAR_EQUAL;
								} else {
									throw new Exception("Error while parsing pattern-" + pattern + " at index-" + index
											+ " - It is not an Escape char");
								}
							} else {
								// The previous char is the plain character. Stepping the index
								// back makes the range check re-read the current char, which
								// should be the '{' of the count.
								equalChar = charList.charAt(index - 1);
								index -= 1;
								searchtype = CustomPatternSearchType.CHAR_EQUAL;
							}
							checkRange = true;
							isEqualOrPredefinedRangeChar = false;
						}
					} else if (checkRange) {
						// Chars ordered below '{' fail, so a count block has to follow every
						// character or code.
						if (charList.charAt(index) >= '{') {
							checkRange = false;
							calculateMinRange = true;
						} else {
							throw new Exception(
									"Error while parsing pattern-" + pattern + " at index-" + index + " for Finding range");
						}
					} else if (calculateMinRange) {
						// The minimum starts at 0 once the count opens, so "{,5}" gives min 0 and
						// max 5, and "{}" gives 0 for both.
						if (minRange == null) {
							minRange = 0;
						}
						if (charList.charAt(index) >= '0' && charList.charAt(index) <= '9') {
							// Digits accumulate in decimal: "{12}" reads 1, then 1*10+2 = 12.
							minRange = minRange * 10 + (charList.charAt(index) - '0');
						} else if (charList.charAt(index) == ',') {
							calculateMaxRange = true;
							calculateMinRange = false;
						} else if (charList.charAt(index) == '}') {
							calculateMinRange = false;
							checkOptional = true;
						} else {
							throw new Exception("Error while parsing pattern-" + pattern + " at index-" + index
									+ " for Finding minimum range");
						}
					} else if (calculateMaxRange) {
						if (maxRange == null) {
							maxRange = 0;
						}
						if (charList.charAt(index) >= '0' && charList.charAt(index) <= '9') {
							maxRange = maxRange * 10 + (charList.charAt(index) - '0');
						} else if (charList.charAt(index) == '}') {
							calculateMaxRange = false;
							checkOptional = true;
						} else {
							throw new Exception("Error while parsing pattern-" + pattern + " at index-" + index
									+ " for Finding maximum range");
						}
					} else {
						// After '}', a '?' marks the criterion optional and is consumed. Any other
						// char is stepped back so it starts the next token once the state resets.
						if (checkOptional && charList.charAt(index) == '?') {
							isoptional = true;
							createCriteria = true;
							checkOptional = false;
						} else {
							index -= 1;
							createCriteria = true;
							checkOptional = false;
						}
						if (createCriteria) {
							// A single count such as {3} leaves the maximum unset, so it copies
							// the minimum.
							if (maxRange == null) {
								maxRange = minRange;
							}

							EqualsPatternCriteria equalPattern = new EqualsPatternCriteria(minRange, maxRange,
									isoptional, equalChar);
							this.addPatternCriteria(equalPattern);

							createCriteria = false;
							isFoundPatternFirstLevel = false;
							minRange = null;
							maxRange = null;
							isoptional = false;
							isCriteriaCreated = true;
							searchtype = null;
							equalChar = null;
						}
					}
				}
			}
			// When the text ends right after '}', the last criterion is still pending and is added
			// here. Text ending in '?' already added it inside the loop.
			if (checkOptional) {
				if (maxRange == null) {
					maxRange = minRange;
				}
				if (searchtype.equals(CustomPatternSearchType.CHAR_EQUAL)) {
					EqualsPatternCriteria equalPattern = new EqualsPatternCriteria(minRange, maxRange, isoptional, equalChar);
					this.addPatternCriteria(equalPattern);
				} else {
					EqualsPatternCriteria equalPattern = new EqualsPatternCriteria(minRange, maxRange, isoptional, 'a');
					this.addPatternCriteria(equalPattern);
				}
				isCriteriaCreated = true;
			}
			// The flag is cleared whenever a new token starts, so the final token must be
			// complete. "a{2}b{3" throws here, though the a{2} criterion stays in the builder.
			if (!isCriteriaCreated) {
				throw new Exception("Error while parsing pattern-" + pattern);
			}
		}
	}

}
