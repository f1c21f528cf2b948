/*
 * Checks a user's credentials by starting a PowerShell process, writing it a script that imports
 * MSOnline and runs Connect-MsolService, and then reading the output captured on the error stream
 * handler. The public no-arg instance only holds the status, while authenticate builds a second
 * instance through the command-line constructor, which starts the process and two reader threads.
 * execute writes commands to the process input, and close sends exit and waits for the process and
 * both threads. A null error output returns true; any other output sets eSTATUS and throws
 * Office365Exception.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Exception;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.PowerShellStreamHandler;
import com.calvodex.idmf.fw.util.IDMCommonUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DynamicCRMAuthentication implements AuthenticationInterface{

	

	private static Logger logger = Logger.getLogger("IDMFLogger");
	private JSONObject host;
	/**
	 * Holds the eSTATUS formatted error, which authenticate overwrites before it throws.
	 */
	private JSONObject status;
    private ProcessBuilder pb;
	Process p;
	/**
	 * Set only by close; after that, execute throws IllegalStateException.
	 */
	boolean closed = false;
	PrintWriter writer;
	/**
	 * Static, so authenticate, running on the no-arg instance, can read the handlers that the
	 * process-owning instance it constructs assigns here.
	 */
	static PowerShellStreamHandler outStream, errStream;
	private Thread outThread, errThread;


	public DynamicCRMAuthentication() {
		host = null;
		status = new JSONObject();
	}
	
	
	public String getUserName(String mail,String domain){
		if(!(StrUtil.isValidEmailID(mail)))
		{	
				mail= mail+"@"+domain;

		}

		return mail;
	}
	

	/**
	 * Starts a PowerShell process and pipes its output and error streams to handlers
	 * @param commandList - command line used to start the process
	 */
	 DynamicCRMAuthentication(String[] commandList) {
	        pb = new ProcessBuilder(commandList);
	        try {
	            p = pb.start();
	        } catch (IOException ex) {
	            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
	        }
	        // With autoflush on, each println reaches PowerShell's standard input, which "-Command
	        // -" makes it read as commands.
	        writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(p.getOutputStream())), true);

	        outStream = new PowerShellStreamHandler(p.getInputStream(), System.out);
	        errStream = new PowerShellStreamHandler(p.getErrorStream(), System.out);

	        outThread = new Thread(outStream);
	        errThread = new Thread(errStream);

	        // Reader threads start at once so both pipes are drained while the process runs.
	        outThread.start();
	        errThread.start();
	 }


	
	
/**
	 * This method validate the host with the credentials provided
	 * @param details - JSONObject details
	 */
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		
		String domainName=(String) details.get("DOMAIN_NAME");


    			String email = (String) details.get("USER_NAME");//Enduser username
    			String password = (String) details.get("PASSWORD");
    			email = getUserName(email,domainName);
    			// -NoExit keeps the session alive until close sends exit.
    			DynamicCRMAuthentication pc = new DynamicCRMAuthentication(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
    			String scriptText = "import-module MSOnline\r\n" + "$Username = "+IDMCommonUtil.encodePSParam(email)+"\r\n" + "$Password = ConvertTo-SecureString -AsPlainText "+IDMCommonUtil.encodePSParam(password)+" -Force\r\n"
    					+ "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
    					+ "Connect-MsolService -Credential $Livecred\r\n";
    			pc.execute(scriptText);
    			// close waits for the process and both reader threads, so the error output checked
    			// below is complete.
    			pc.close();
    			if(errStream.output == null){	
    				return true;
    			}
    			else if(errStream.output != null){
    				// The module-import failure text maps to code 00001; every other error text
    				// maps to 00002.
    				if(errStream.output.contains("no valid module file")){
    					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00001"));
    				}
    				else if(errStream.output.contains("Your password must be changed"))
    					status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
    				else
        				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));     				
    			}
    			else 
    				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			// Reached for any non-null error output, carrying the formatted error as its message.
			throw new Office365Exception((String) status.get("eSTATUS"));
		
	}
	
	public void execute(String command) {
		if(!closed) {
			writer.println(command);
			writer.flush();
		}else {
			throw new java.lang.IllegalStateException("Power console has ben closed.");
		}
	}
	
	public void close() throws IOException {
		// Repeated calls do nothing once closed.
		if(closed) {
			return;
		}
		try{
			execute("exit");
			p.waitFor();
			outThread.join();
			errThread.join();
		
		}catch(Exception ex){
			// Failures while waiting are logged, not rethrown, and finally still marks the console
			// closed.
			logger.log(Level.INFO, "Exception :: ",ex);
		}finally{
			closed = true;
		}
	}
	
	

}
