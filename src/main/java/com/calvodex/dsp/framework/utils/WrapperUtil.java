/*
 * Helpers for a service-wrapper setup. One checks the output of the Windows sc query command to
 * see whether a named service exists. The other writes a parameter line into
 * ../conf/additional_wrapper.conf and makes sure ../conf/wrapper.conf references that file.
 */
package com.calvodex.dsp.framework.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class WrapperUtil {
	
	public static boolean isServiceInstalled = false;
	/**
	 * Stays 0 until a query completes without an exception; after that, each call returns the
	 * cached isServiceInstalled without running the command again, whatever serviceName is passed.
	 */
	private static int setInstallStatus = 0;
	private static final Logger LOGGER = Logger.getLogger(WrapperUtil.class.getName());
	
	public static boolean isInstalledAsService(String serviceName)
	{

		try
		{
			if (setInstallStatus == 0)
			{
				Process p = Runtime.getRuntime().exec("sc query \""+serviceName+"\"");

				BufferedReader reader = new BufferedReader (new InputStreamReader (p.getInputStream()));
				String line = reader.readLine();
				boolean isService = false;
				boolean serviceState = false;
				while (line != null)
				{
					if (line.contains(serviceName))
					{
						isService = true;
					}
					// A state keyword counts only on or after the line where the service name
					// appeared, because lines are scanned in order and isService is never reset.
					if (isService && (line.contains("START_PENDING") || line.contains("RUNNING") || line.contains("STOP_PENDING") || line.contains("STOPPED")))
					{
						serviceState = true;
					}
					if (isService && serviceState)
					{
						isServiceInstalled = true;
						break;
					}
					line = reader.readLine();
				}
				setInstallStatus = 1;
			}
		}	
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return isServiceInstalled;
	}
	
	public static void updateAdditionalConfiguration(String paramName, String paramValue){
		
		String origwrapper = "../conf/wrapper.conf";
		String addwrapper = "../conf/additional_wrapper.conf";
		String owcheck = "wrapper.java.additional_file";
		try {
			
		Path awpath = Paths.get(addwrapper);
			if (!Files.exists(awpath)){
				Files.createFile(awpath);
			}
			// Existing lines containing paramName are dropped and the file is rewritten.
			// paramValue is then appended as is, with no line separator added here, so repeated
			// calls keep one entry per parameter.
			List<String> out = Files.lines(awpath).filter(line -> !line.contains(paramName)).collect(Collectors.toList());
			Files.write(awpath, out, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
			Files.write(awpath, paramValue.getBytes(), StandardOpenOption.APPEND);
			
			Path owpath = Paths.get(origwrapper);
			long count = Files.lines(owpath).filter(lines -> lines.contains(owcheck)).count();
			
			// The include line is appended only when no line of wrapper.conf contains
			// wrapper.java.additional_file, so it is never added twice.
			if (count == 0){
				Files.write(owpath, (System.lineSeparator()+"wrapper.java.additional_file=../conf/additional_wrapper.conf").getBytes(), StandardOpenOption.APPEND);
			}
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while setting timezone id in wrapper", e);
			}
	}
}
