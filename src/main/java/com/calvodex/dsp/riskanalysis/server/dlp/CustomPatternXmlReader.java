/*
 * Builds pattern criteria objects from the DOM elements of a custom pattern XML file.
 * getPatternCriteria reads the size and optional attributes of a criteria element and asks
 * getCriteriaObject for the matching criteria class. For the four character-based types it then
 * calls an update method that reads the child elements into that object. Each update method throws
 * an Exception naming the bad value when values are missing or wrongly sized, so one bad element
 * yields no criteria object.
 */
package com.calvodex.dsp.riskanalysis.server.dlp;

import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.EqualsPatternCriteria;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.FixedLengthStringInPatternCriteria;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.InPatternCriteria;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.PatternBuilder;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.PatternCriteria;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.RangePatternCriteria;
import com.calvodex.dsp.riskanalysis.pattern.custompattern.construct.RangePatternPreDefinedCriteria;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CustomPatternXmlReader
{
	public CustomPatternXmlReader()
	{

	}

	public static void main(String[] args) throws Exception
	{
		String path = "E:\\build_test\\performanceTest\\AdventNet_FAP_64bit_windows\\conf\\DsRiskAnalysis\\Policies\\CustomPatternDetails.xml";
		getCustomPatternsFromXML(path, "test");
	}

	public static PatternBuilder getCustomPatternsFromXML(String path, String patternName) throws Exception
	{
		PatternBuilder patternBuilder = null;
		File xmlFile = new File(path);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		return patternBuilder;
	}

	private static PatternCriteria getPatternCriteria(Element criteriaElement) throws Exception
	{
		String type = criteriaElement.getAttribute(CustomPatternXmlKeys.CriteriaAttribute.TYPE);
		Integer minChar = null;
		Integer maxChar = null;
		Boolean isOptional = false;
		if (criteriaElement.hasAttribute(CustomPatternXmlKeys.CriteriaAttribute.MIN_CHAR))
		{
			String val = criteriaElement.getAttribute(CustomPatternXmlKeys.CriteriaAttribute.MIN_CHAR);
			// An empty MIN_CHAR counts as absent (null). Any other non-integer text throws
			// NumberFormatException.
			minChar = val.equals("") ? null : Integer.parseInt(val);

		}

		if (criteriaElement.hasAttribute(CustomPatternXmlKeys.CriteriaAttribute.MAX_CHAR))
		{
			String val = criteriaElement.getAttribute(CustomPatternXmlKeys.CriteriaAttribute.MAX_CHAR);
			maxChar = val.equals("") ? null : Integer.parseInt(val);
		}

		if (criteriaElement.hasAttribute(CustomPatternXmlKeys.CriteriaAttribute.IS_OPTIONAL))
		{
			String val = criteriaElement.getAttribute(CustomPatternXmlKeys.CriteriaAttribute.IS_OPTIONAL);
			// The test is case-insensitive, so "TRUE" and "True" both mark the criteria optional.
			// Any other value, including an empty one, leaves it required.
			isOptional = val.toLowerCase().equals("true");
		}

		// With no MAX_CHAR the criteria is fixed width: MIN_CHAR="4" alone gives a minimum and
		// maximum of 4. If both attributes are absent, both stay null.
		if (maxChar == null)
		{
			maxChar = minChar;
		}

		// getCriteriaObject matches the upper-cased type, whereas the branches below compare the
		// type as written.
		PatternCriteria patternCriteria = getCriteriaObject(type);
		// Sizes and the optional flag are set before the update step because
		// updateFixedLengthStringCriteria validates against getMinCharSize.
		patternCriteria.setMinCharSize(minChar);
		patternCriteria.setMaxCharSize(maxChar);
		patternCriteria.setOptional(isOptional);
		// Only these four types read child elements; the RANGE_ types arrive already preset from
		// getCriteriaObject.
		if (type.equals(CustomPatternXmlKeys.CriteriaTypes.CHAR_EQUAL))
		{
			updateEqualCriteria((EqualsPatternCriteria) patternCriteria, criteriaElement);
		}
		else if (type.equals(CustomPatternXmlKeys.CriteriaTypes.CHAR_IN))
		{
			updateInCriteria((InPatternCriteria) patternCriteria, criteriaElement);
		}
		else if (type.equals(CustomPatternXmlKeys.CriteriaTypes.CHAR_RANGE))
		{
			updateRangeCriteria((RangePatternCriteria) patternCriteria, criteriaElement);
		}
		else if (type.equals(CustomPatternXmlKeys.CriteriaTypes.FIXED_LENGTH_STRING_IN))
		{
			updateFixedLengthStringCriteria((FixedLengthStringInPatternCriteria) patternCriteria, criteriaElement);
		}

		return patternCriteria;
	}

	private static void updateFixedLengthStringCriteria(FixedLengthStringInPatternCriteria patternCriteria, Element criteriaElement) throws Exception
	{
		// getElementsByTagName returns matching descendants at any depth, in document order, not
		// only direct children.
		NodeList nodeList = criteriaElement.getElementsByTagName(CustomPatternXmlKeys.IN_STRING);
		if (nodeList.getLength() > 0)
		{
			for (int index = 0; index < nodeList.getLength(); index++)
			{
				Element ele = (Element) nodeList.item(index);
				String str = ele.getAttribute(CustomPatternXmlKeys.InStringAttribute.VALUE);
				// Both bounds compare against the minimum size, so each string must be exactly
				// that long. With MIN_CHAR 3, "ABC" is accepted while "AB" and "ABCD" throw.
				if (str.length() < patternCriteria.getMinCharSize() || str.length() > patternCriteria.getMinCharSize())
					throw new Exception("The given In String is not valid -" + str);
				patternCriteria.addString(str);
			}
		}
		else
			throw new Exception("In string values are not found");

	}

	private static void updateRangeCriteria(RangePatternCriteria patternCriteria, Element criteriaElement) throws Exception
	{
		// Every rangeChar element adds one start-to-end pair, and at least one is required.
		NodeList nodeList = criteriaElement.getElementsByTagName(CustomPatternXmlKeys.RANGE_CHAR);
		if (nodeList.getLength() > 0)
		{
			for (int index = 0; index < nodeList.getLength(); index++)
			{
				Element ele = (Element) nodeList.item(index);
				String startVal = ele.getAttribute(CustomPatternXmlKeys.RangeCharAttribute.START_VALUE);
				String endVal = ele.getAttribute(CustomPatternXmlKeys.RangeCharAttribute.END_VALUE);
				// Exactly one character is required. A missing attribute reads as an empty string
				// from getAttribute and is rejected here.
				if (startVal.length() < 1 || startVal.length() > 1)
					throw new Exception("The given start Range character is not valid -" + startVal);
				if (endVal.length() < 1 || endVal.length() > 1)
					throw new Exception("The given end Range character is not valid -" + endVal);
				char[] startarr = startVal.toCharArray();
				char[] endArr = endVal.toCharArray();
				// START_VALUE "a" and END_VALUE "f" add the pair a to f.
				patternCriteria.addRangeCharacters(startarr[0], endArr[0]);
			}
		}
		else
			throw new Exception("Range characters are not found");

	}

	private static void updateInCriteria(InPatternCriteria patternCriteria, Element criteriaElement) throws Exception
	{
		// Each inChar element contributes one allowed character; if there are none, the method
		// throws.
		NodeList nodeList = criteriaElement.getElementsByTagName(CustomPatternXmlKeys.IN_CHAR);
		if (nodeList.getLength() > 0)
		{
			for (int index = 0; index < nodeList.getLength(); index++)
			{
				Element ele = (Element) nodeList.item(index);
				String val = ele.getAttribute(CustomPatternXmlKeys.INCharAttribute.VALUE);
				if (val.length() < 1 || val.length() > 1)
					throw new Exception("The given In character is not valid -" + val);
				char[] arr = val.toCharArray();
				patternCriteria.addCharacter(arr[0]);
			}
		}
		else
			throw new Exception("In characters are not found");
	}

	private static void updateEqualCriteria(EqualsPatternCriteria patternCriteria, Element criteriaElement) throws Exception
	{
		NodeList nodeList = criteriaElement.getElementsByTagName(CustomPatternXmlKeys.EQUAL_CHAR);
		// Exactly one equalChar element is required. None throws "Equal character not found", and
		// two or more throw "Multiple Equal characters are present".
		if (nodeList.getLength() == 1)
		{
			Element ele = (Element) nodeList.item(0);
			String val = ele.getAttribute(CustomPatternXmlKeys.EqualCharAttribute.VALUE);
			if (val.length() < 1 || val.length() > 1)
				throw new Exception("The given equal character is not valid -" + val);
			char[] arr = val.toCharArray();
			patternCriteria.setEqualChar(arr[0]);
		}
		else if (nodeList.getLength() > 1)
		{
			throw new Exception("Multiple Equal characters are present");
		}
		else
		{
			throw new Exception("Equal character not found");
		}

	}

	private static PatternCriteria getCriteriaObject(String type) throws Exception
	{

		// Matching ignores the case of the input, so "char_in" yields an InPatternCriteria.
		// Unknown types fall through to the exception at the end.
		if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.CHAR_EQUAL))
		{
			return new EqualsPatternCriteria();
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.CHAR_IN))
		{
			return new InPatternCriteria();
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.CHAR_RANGE))
		{
			return new RangePatternCriteria();
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.FIXED_LENGTH_STRING_IN))
		{
			return new FixedLengthStringInPatternCriteria();
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.RANGE_ALPHA))
		{
			// The RANGE_ types get a preset range from RangePatternCriteria instead of a new,
			// empty instance.
			return RangePatternCriteria.getPreDefinedPattern(RangePatternPreDefinedCriteria.ALPHABET);
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.RANGE_ASCII))
		{
			return RangePatternCriteria.getPreDefinedPattern(RangePatternPreDefinedCriteria.ASCII);
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.RANGE_ALPHA_NUMERIC))
		{
			return RangePatternCriteria.getPreDefinedPattern(RangePatternPreDefinedCriteria.ALPHA_NUMERIC);
		}
		else if (type.toUpperCase().equals(CustomPatternXmlKeys.CriteriaTypes.RANGE_NUMERIC))
		{
			return RangePatternCriteria.getPreDefinedPattern(RangePatternPreDefinedCriteria.NUMERIC);
		}
		throw new Exception("Invalid criteria type -" + type);
	}
}
