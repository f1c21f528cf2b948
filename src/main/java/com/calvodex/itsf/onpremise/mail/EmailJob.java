/*
 * Runs as a scheduled task that sends one notification mail from its task inputs and records the
 * outcome. Inputs are gathered into a JSON object and sent through OnpremMailUtil. The result is
 * stored against the notification before the task fails on an unsent mail.
 */
package com.calvodex.itsf.onpremise.mail;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.itsf.common.notification.util.NotificationUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailJob implements Task{
	private static final Logger LOGGER = Logger.getLogger(EmailJob.class.getName());	
	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try{
			Iterator iter = taskContext.getDefaultTaskInputs();
			JSONObject jobInputs = new JSONObject();
			while(iter.hasNext()){
				Row jobInputsRow = (Row) iter.next();
				// When a VARIABLE_NAME repeats, the last value wins. TO_ADDRESS and CC_ADDRESS
				// must hold JSON array text. A missing SUBJECT, BODY, address or NOTIFICATION_ID
				// makes the getters below throw.
				jobInputs.put((String) jobInputsRow.get("VARIABLE_NAME"), jobInputsRow.get("VARIABLE_VALUE"));
		     }
				
			JSONObject status = OnpremMailUtil.sendMail(jobInputs.getString("SUBJECT"), jobInputs.getString("BODY"), new JSONArray(jobInputs.getString("TO_ADDRESS")), new JSONArray(jobInputs.getString("CC_ADDRESS")));
			
			// The status is recorded before the check below, so an unsent mail is still stored
			// against its notification.
			NotificationUtils.updateTaskStatus("MAIL", status, jobInputs.getLong("NOTIFICATION_ID"), new JSONObject().put("MAIL_TO", new JSONArray(jobInputs.getString("TO_ADDRESS"))).put("MAIL_CC", new JSONArray(jobInputs.getString("CC_ADDRESS"))));
			
			if(!status.getBoolean("isMailSent")){
				throw new Exception("Email not sent :: taskContext : "+taskContext);
			}
		}
		catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception while executing email task", exp);
			// Every failure, including an unsent mail, becomes a TaskExecutionException that
			// carries only the context text; the cause is kept in the log.
			throw new TaskExecutionException("Exception while executing email task :: taskContext: "+taskContext.toString());
		}
	}

	public void stopTask() throws TaskExecutionException {
		
	}

	
}
