/*
 * Builds the source of a per-profile filter class for ClassTemplate. It declares a logger and the
 * two severity lists, then adds one static doFilter(Map) method. The constructor has to run
 * generateCriteria before getMethodBody, because the criteria call fills keysList, which sets the
 * size of the arg array and which log fields fill it.
 */
package com.calvodex.ela.server.common.logforwarder.core;

import com.calvodex.ads.fw.common.util.ClassTemplate;
import com.calvodex.ela.server.common.logforwarder.LogForwarderUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ForwarderClassTemplate extends ClassTemplate
{

    private static final Logger LOGGER = Logger.getLogger(ForwarderClassTemplate.class.getName());

    public ForwarderClassTemplate(String className, boolean writeClassToFile, JSONObject criteria, String forwarderType)
    {
        LOGGER.log(Level.INFO, "Going to create class template for Forwarder : "+className);
        setClassName(className);
        setClassFileLocation(ForwarderConstants.CLASS_FILE_LOCATION);
        setWriteToFile(writeClassToFile);
        ArrayList<String> newClassFieldList = new ArrayList<>();
        // Gives the generated class its own logger and the WIN_SEVERITY and SYS_SEVERITY fields
        // that the severity expressions refer to by name.
        newClassFieldList.add("private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(" + className + ".class.getName());");
        newClassFieldList.add("private static final java.util.List WIN_SEVERITY = com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler.WIN_SEVERITY;");
        newClassFieldList.add("private static final java.util.List SYS_SEVERITY = com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler.SYS_SEVERITY;");
        setFields(newClassFieldList);

        ArrayList<String> keysList = new ArrayList<>();
        String generatedCriteria = CriteriaGenerator.generateCriteria(criteria, keysList);
        setMethod(getMethodBody(keysList, generatedCriteria,forwarderType));
        LOGGER.log(Level.FINE, "Forwarder Criteria generated for {0} is {1}", new Object[]
        {
            className, generatedCriteria
        });
    }

    private String getMethodBody(ArrayList<String> keysList, String criteria, String forwarderType)
    {
        StringBuilder methodBody = new StringBuilder();
        methodBody.append("public static boolean doFilter(java.util.Map log) throws java.lang.Exception {");
        // The start is pushed 20 ms ahead so the later startTime <= endTime check logs only calls
        // that took 20 ms or more. With a real start of 1000, startTime is 1020. An end at 1025
        // logs 25 ms; an end at 1010 logs nothing.
        methodBody.append("long startTime=java.lang.System.currentTimeMillis()+20L;\n");
        // Slot i holds keysList[i]. This matches the indexes that generateCriteria wrote into the
        // expression.
        methodBody.append("String arg[]=new String[" + keysList.size() + "];\n");
        for (int index = 0; index < keysList.size(); index++)
        {
            // String.valueOf turns a missing field into the text null. Values are lower-cased, so
            // case-sensitive operators such as startsWith only match criteria values written in
            // lower case.
            methodBody.append("\t\targ[" + index + "]=String.valueOf(log.get(\"" + LogForwarderUtils.getEscapedString(keysList.get(index)) + "\")).toLowerCase();\n");
        }
        // An exclude profile returns true when the criteria do not match.
        String forwarderCondition = forwarderType.equals("exclude") ? "!" : "";
        methodBody.append("\t\tif("+forwarderCondition+"(" + criteria + ")){\n");
        methodBody.append("long endTime=java.lang.System.currentTimeMillis();\n");
        methodBody.append("\t\t\tif(startTime <= endTime){LOGGER.log(java.util.logging.Level.INFO,\"check criteria end for "+getClassName()+" with timetaken \"+(endTime-(startTime-20))+\" return true Log :\" + log.toString());}\n");
        methodBody.append("\t\t\treturn true;\n");
        methodBody.append("\t\t}\n");
        methodBody.append("long endTime=java.lang.System.currentTimeMillis();\n");
        methodBody.append("\t\tif(startTime <= endTime){LOGGER.log(java.util.logging.Level.INFO,\"check criteria end for "+getClassName()+" with timetaken \"+(endTime-(startTime-20))+\"return false Log :\" + log.toString());}\n");
        methodBody.append("\t\treturn false;\n");
        methodBody.append("\t}");
        LOGGER.log(Level.FINE, "Method body generated: {0}", methodBody);
        return methodBody.toString();
    }
}
