/*
 * Runs a group membership sub-operation once per group. It first checks the input against the
 * availability rule, then builds parallel arrays of group values and display identities from the
 * input or parameter defaults, choosing the source by whether the sub-operation type is ADD. Each
 * group is written into the input as "Group" and passed to the parent's
 * executeOperationWithOutValidation. Per-group status levels and [identity, message] pairs are
 * collected and merged into one result through updateResult.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembershipRestImpl extends RestImpl {

	public MembershipRestImpl(Long executionId, RestAPIRequest objCreateRestAPIRequest, String appName) {
		super(executionId, objCreateRestAPIRequest, appName);
	}

	@Override
	public JSONObject executeOperation(JSONObject inputObj, JSONObject opInfoStatus) throws Exception {
		JSONArray status = new JSONArray();
		String[] groups = null, identity = null;
		List<Parameter> parameters = getParameterList();
	  	List<String> attribsModified = new ArrayList<>();
		List<String> err = new ArrayList<>();
		JSONArray paramVsError = new JSONArray();
        boolean isValid = this.getAvailabilityRule().validate(inputObj, err);

    	if (!isValid) {
    		String errorMsg = this.getAvailabilityRule().getErrorMsg();
            // The rule's own message takes precedence; otherwise a generic mandatory-attribute
            // error is raised when no messages were collected, or all collected messages as one
            // JSON array.
            if (errorMsg != null) {
            	throw new SubOperationImpl.TaskRuleValidationException(paramVsError.put(errorMsg).toString(), 0);
            } else if (err.isEmpty()) {
				err.add("o365.mgmt.error_msg.error.mandatory_attib_missing");
				errorMsg = paramVsError.put(err.get(0)).toString();
				throw new SubOperationImpl.TaskRuleValidationException(errorMsg, 0);
			} else {
            	paramVsError = JSONUtil.concatJSONArray(paramVsError, new JSONArray(err));
				throw new SubOperationImpl.TaskRuleValidationException(paramVsError.toString(), 0);
			}
		}
    	
		if (SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(this.getSubOperationType())) {
			for (Parameter parameter : parameters) {
				if (ColumnDataType.IDENTITY_COLLECTION == parameter.getDataType()) {
					attribsModified.add(parameter.getName());
					if (inputObj.has(parameter.getName())) {
						// Values are comma-separated, so "g1,g2" yields two groups.
						groups =  inputObj.getString(parameter.getName()).split(",");
						if (parameter.getValueDisplayName() != null && !parameter.getValueDisplayName().isEmpty()) {
							identity = parameter.getValueDisplayName().split(",");
						}
						// Display names are used only when their count matches the groups: groups
						// "g1,g2" with display name "G1" mismatch, so ADD_REMOVE_GRP_MEMBERS falls
						// back to the input Identity and other tasks reuse the group values.
						if(identity == null || identity.length !=  groups.length) {
							if (this.getInputProperties().getString("TASK_NAME").equalsIgnoreCase("ADD_REMOVE_GRP_MEMBERS")) {
								identity = inputObj.getString("Identity").split(",");
							} else {
								identity = groups;
							}
						}
					} else {
						if (parameter.getDefaultValue() != null) {
							groups =  parameter.getDefaultValueAsString().split(",");
							identity = parameter.getValueDisplayName().split(",");
						}
					}
					// The identity-collection parameter is set to ignored after supplying groups,
					// while the Group parameter is kept active so the per-group value reaches the
					// parent call.
					parameter.setIgnored(true);
				}
				if (parameter.getName().equalsIgnoreCase("Group")) {
					parameter.setIgnored(false);
				}
			}
			// An ADD with no groups from input or defaults is rejected as a missing mandatory
			// attribute.
			if (groups == null) {
				err.add("o365.mgmt.error_msg.error.mandatory_attib_missing");
				JSONArray paramError = new JSONArray();
				paramError.put(err.get(0));
				throw new SubOperationImpl.TaskRuleValidationException(paramError.toString(), 0);
			}
		} else {
			//Remove from all groups and ignore the parameter so that it wont be sent to input object.
			for (Parameter parameter : parameters) {
				// Groups come from the defaults of these removal parameters or from a Group input;
				// whichever matching parameter appears later in the list sets the final arrays.
				if (parameter.getName().equalsIgnoreCase("RemoveFromGroups") || parameter.getName().equalsIgnoreCase("RemoveFromSPGroups")) {
					attribsModified.add(parameter.getName());
					parameter.setIgnored(true);
					if (parameter.getDefaultValueAsString() != null && parameter.getValueDisplayName() != null) {
						groups = parameter.getDefaultValueAsString().split(",");
						identity = parameter.getValueDisplayName().split(",");
					}
				}
				if (parameter.getName().equalsIgnoreCase("Group")) {
					if (inputObj.has(parameter.getName())) {
						groups = inputObj.getString(parameter.getName()).split(",");
						identity = inputObj.getString("Identity").split(",");
					}
					parameter.setIgnored(false);
				}
			}
		}
		// Records which parameters were consumed here as the operation's modified attributes.
		opInfoStatus.put("ATTRIBUTES", (Object) attribsModified);

		List<TaskStatus> statusList = new ArrayList<>();

		// identity[i] is paired with groups[i] by index, and each pass overwrites "Group" in the
		// shared input and reuses the status object the parent returned.
		for (int i = 0; i < groups.length; i++) {
			String group = groups[i];
			String identityStr = identity[i];
			JSONArray paramVsMsg = new JSONArray();
			inputObj.put("Group", group);
			opInfoStatus = super.executeOperationWithOutValidation(inputObj, opInfoStatus);
			// Each group's STATUS_LEVEL is kept so TaskStatus.getTaskStatus can combine them into
			// one overall level.
			statusList.add((TaskStatus) opInfoStatus.get("STATUS_LEVEL"));
			paramVsMsg.put(identityStr);
			paramVsMsg.put(opInfoStatus.getJSONObject("STATUS").get("MESSAGE"));
			status.put(paramVsMsg);
		}

		// The combined level and the per-group messages are written into the status object
		// returned by the last group's call.
		updateResult(opInfoStatus, status, TaskStatus.getTaskStatus(statusList), TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());

		return opInfoStatus;
	}
}
