/*
 * Describes the source of a generated filter class for ClassTemplate: its name, output location, a
 * LOGGER field and one static doFilter(Map) method. The constructor calls CriteriaGenerator first,
 * because that call fills keysList, which getMethodBody then needs to size and load the arg array.
 * The generated doFilter lowercases each referenced field, evaluates the criteria expression, and
 * logs the outcome only for slow calls.
 */
package com.calvodex.ela.server.common.log.filter.core;

import com.calvodex.ads.fw.common.util.ClassTemplate;
import com.calvodex.ela.server.common.log.filter.core.util.FilterConstants;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Template for Filter Class
 *
 */
public class FilterClassTemplate extends ClassTemplate
{

	private static final Logger LOGGER = Logger.getLogger(FilterClassTemplate.class.getName());

	/**
	 * Constructor for Filter Class Template
	 * @param className name of the to be generated class.
	 * @param writeClassToFile write class content to file
	 * @param criteria filter information
	 */
	public FilterClassTemplate(String className, boolean writeClassToFile,JSONObject criteria)
	{
		LOGGER.log(Level.INFO,"Going to create class template for Filter : "+className);
		this.setClassName(className);
		this.setClassFileLocation(FilterConstants.CLASS_FILE_LOCATION);
		this.setWriteToFile(writeClassToFile);
				
		ArrayList<String> newClassFieldList = new ArrayList<>();
		// The generated class names itself in this field, so className must be a valid Java class
		// name.
		newClassFieldList.add("private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("+className+".class.getName());");
		this.setFields(newClassFieldList);
		
		ArrayList<String> keysList = new ArrayList<>();
		String generatedCriteria = CriteriaGenerator.generateCriteria(criteria,keysList);
		this.setMethod(getMethodBody(keysList,generatedCriteria));
		LOGGER.log(Level.INFO,"Filter Criteria generated for "+className+" is "+generatedCriteria);
	}

	/**
	 * Creates method body, used to evaluate log
	 * @param keysList log fields referenced by the criteria
	 * @param criteria generated criteria expression
	 * @return source of the doFilter method
	 */
	private String getMethodBody(ArrayList<String> keysList, String criteria)
	{
		StringBuilder methodBody = new StringBuilder();
		methodBody.append("public static boolean doFilter(java.util.Map log) throws java.lang.Exception {");
		// startTime is offset by 20 ms, so startTime <= endTime holds only when the call took at
		// least 20 ms. The log then prints endTime-(startTime-20), which is the real duration.
		// Example: a start at 1000 gives 1020; ending at 1025 logs 25, and ending at 1010 logs
		// nothing.
		methodBody.append("long startTime=java.lang.System.currentTimeMillis()+20L;\n");
		methodBody.append("String arg[]=new String[" + keysList.size() + "];\n");

		for (int i = 0; i < keysList.size(); i++) {
			// A missing field becomes the text "null" through String.valueOf. Keys are escaped
			// because they sit inside a string literal.
			methodBody.append("\t\targ["+i+"]=String.valueOf(log.get(\"" + CriteriaGenerator.escapeLiteral(keysList.get(i)) + "\")).toLowerCase();\n");
		}
		methodBody.append("\t\tif(" + criteria + "){\n");
		methodBody.append("long endTime=java.lang.System.currentTimeMillis();\n");
		methodBody.append("\t\t\tif(startTime <= endTime){LOGGER.log(java.util.logging.Level.INFO,\"check criteria end for "+getClassName()+" with timetaken \"+(endTime-(startTime-20))+\" return true Log :\" + log.toString());}\n");
		methodBody.append("\t\t\treturn true;\n");
		methodBody.append("\t\t}\n");
		methodBody.append("long endTime=java.lang.System.currentTimeMillis();\n");
		methodBody.append("\t\tif(startTime <= endTime){LOGGER.log(java.util.logging.Level.INFO,\"check criteria end for "+getClassName()+" with timetaken \"+(endTime-(startTime-20))+\"return false Log :\" + log.toString());}\n");
		methodBody.append("\t\treturn false;\n");
		methodBody.append("\t}");
		LOGGER.log(Level.INFO,"Method body generated : "+methodBody);
		return methodBody.toString();
	}
}
