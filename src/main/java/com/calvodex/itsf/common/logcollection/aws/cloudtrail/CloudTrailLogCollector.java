/*
 * Turns CloudTrail log files into flat, indexed records, one per event. Each line that `process`
 * receives must be a JSON object whose "Records" array holds CloudTrail events. For each event,
 * `process` parses its UTC eventTime and passes it to the static `convertCTLogToJSON`, which
 * builds the base record through the `LogProcessor`. `addAWSCloudTrailFields` then copies event,
 * caller and request details, and `setFieldsForDashBoard` derives OUTCOME, IEGROUP, ACTION, TYPE
 * and EVENT from those copied fields. `init` must run before `process`, because it sets the trail
 * ARN and the processor's module labels that every record carries.
 */
package com.calvodex.itsf.common.logcollection.aws.cloudtrail;

import com.calvodex.itsf.common.log.converters.AWSCommonSeverityConverter;
import com.calvodex.itsf.common.logcollection.LogProcessor;
import com.calvodex.itsf.common.logcollection.aws.AWSBaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.logcollection.util.LogIndexerUtil;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.util.AWSAccountsUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects CloudTrail events for one trail and returns the newest event time seen in each
 * processed line, so the caller can track progress.
 */
public class CloudTrailLogCollector extends AWSBaseAccessLogCollector {

	private static final Logger LOGGER = Logger.getLogger(CloudTrailLogCollector.class.getName());
	
	/**
	 * Values written to the ACTION field by setFieldsForDashBoard, one per create, delete, read or
	 * update category.
	 */
	private static final String AWS_CREATE = "aws_create";
	private static final String AWS_DELETE = "aws_delete";
	private static final String AWS_READ = "aws_read";
	private static final String AWS_UPDATE = "aws_update";
	
	/**
	 * Substrings searched for in the lowercased event name to fill IEGROUP.
	 */
	private static final String[] NETSEC_EVENTS = { "network", "security" };
	/**
	 * Prefixes are matched against the lowercased event name, and create prefixes are tried before
	 * read, update and delete, so "generatecredentialreport" counts as a create even though it
	 * shares "ge" with the read prefix "get".
	 */
	private static final String[] CREATE_EVENT_PREFIXES = { "add", "create", "initiate", "batchcreate", "deploy", "generate", "adminadd", "admincreate" };
	/**
	 * A read match sets only ACTION; unlike the other categories, no EVENT or TYPE is written.
	 */
	private static final String[] READ_EVENT_PREFIXES = { "get", "list", "batchdescribe", "check", "describe", "discover", "query", "read", "search", "adminget", "adminlist" };
    /**
     * Tried only after create and read have failed; for example "modifyvpcattribute" matches
     * "modify" and yields ACTION aws_update with EVENT "modify".
     */
    private static final String[] UPDATE_EVENT_PREFIXES = { "abort", "activate", "disable", "enable", "forget", "reset", "update", "alter", "associate", "batchdisable", "batchenable", "batchput", "batchupdate", "batchupsert", "batchwriteIiem", "cancel", "change", "deactivate", "decline", "decrease", "deprecate", "disassociate", "modify", "put", "reject", "renew", "replace", "suspend", "undeprecate", "upgrade", "adminupdate", "adminenable", "admindisable", "adminreset" };
    /**
     * Tried last; for example "revokesecuritygroupingress" matches none of the earlier lists and
     * then matches "revoke", so it is classed as aws_delete.
     */
    private static final String[] DELETE_EVENT_PREFIXES = { "delete", "remove", "batchdelete", "clear", "close", "drop", "revoke", "terminate", "adminremove", "admindelete" };

    /**
     * Exact, case-sensitive event names that earn an IENAME; lookup uses the event name as
     * CloudTrail sent it, not lowercased.
     */
    private static final Set<String> EVENT_NAMES = new HashSet<>();
	
	static {
		// Filled once when the class loads, so every instance and the static conversion path share
		// the same set.
		EVENT_NAMES.addAll(Arrays.asList("ConsoleLogin", "DeleteUser", "CreateUser", "UpdateUser",
                "AddUserToGroup", "AttachUserPolicy", "DeleteUserPolicy", "DetachUserPolicy", "PutUserPolicy",
                "RemoveUserFromGroup", "CreateGroup", "DeleteGroup", "UpdateGroup", "AttachGroupPolicy",
                "DeleteGroupPolicy", "DetachGroupPolicy", "PutGroupPolicy", "CreateRole", "DeleteRole",
                "DeleteRolePolicy", "DetachRolePolicy", "PutRolePolicy", "RemoveRoleFromInstanceProfile",
                "UpdateAssumeRolePolicy", "AddRoleToInstanceProfile", "AttachRolePolicy", "CreatePolicy",
                "CreatePolicyVersion", "SetDefaultPolicyVersion", "SimulateCustomPolicy", "SimulatePrincipalPolicy",
                "DeletePolicy", "DeletePolicyVersion", "CreateVirtualMFADevice", "DeactivateMFADevice",
                "DeleteVirtualMFADevice", "EnableMFADevice", "ResyncMFADevice", "DeleteAccessKey", "UpdateAccessKey",
                "CreateAccessKey", "AuthorizeSecurityGroupIngress", "AuthorizeSecurityGroupEgress",
                "RevokeSecurityGroupIngress", "RevokeSecurityGroupEgress", "CreateSecurityGroup", "DeleteSecurityGroup",
                "CreateNetworkAcl", "CreateNetworkAclEntry", "DeleteNetworkAcl", "DeleteNetworkAclEntry",
                "ReplaceNetworkAclEntry", "ReplaceNetworkAclAssociation", "CreateVpc", "DeleteVpc",
                "ModifyVpcAttribute", "AcceptVpcPeeringConnection", "CreateVpcPeeringConnection",
                "DeleteVpcPeeringConnection", "RejectVpcPeeringConnection", "AttachClassicLinkVpc",
                "DetachClassicLinkVpc", "DisableVpcClassicLink", "EnableVpcClassicLink", "CreateCustomerGateway",
                "DeleteCustomerGateway", "AttachInternetGateway", "CreateInternetGateway", "DeleteInternetGateway",
                "DetachInternetGateway", "CreateEgressOnlyInternetGateway", "DeleteEgressOnlyInternetGateway",
                "AttachVpnGateway", "CreateVpnGateway", "DeleteVpnGateway", "DetachVpnGateway", "CreateVpcEndpoint",
                "DeleteVpcEndpoints", "ModifyVpcEndpoint", "CreateRouteTable", "DeleteRouteTable",
                "AssociateRouteTable", "DisassociateRouteTable", "CreateRoute", "DeleteRoute", "ReplaceRoute",
                "CreateSubnet", "DeleteSubnet", "AssociateSubnetCidrBlock", "DisassociateSubnetCidrBlock", "CreateRule",
                "DeleteRule", "UpdateRule", "CreateIPSet", "DeleteIPSet", "UpdateIPSet", "CreateSqlInjectionMatchSet",
                "DeleteSqlInjectionMatchSet", "UpdateSqlInjectionMatchSet", "CreateWebACL", "DeleteWebACL",
                "UpdateWebACL", "AssociateWebACL", "DisassociateWebACL", "AssumeRole", "AssumeRoleWithSAML",
                "AssumeRoleWithWebIdentity", "DecodeAuthorizationMessage", "GetUSERNAMEIdentity", "GetFederationToken",
                "GetSessionToken", "PutConfigRule", "DeleteConfigRule", "PutEvaluations", "PutConfigurationRecorder",
                "DeleteConfigurationRecorder", "PutDeliveryChannel", "DeleteDeliveryChannel", "DeleteEvaluationResults",
                "StartConfigurationRecorder", "StopConfigurationRecorder", "StartInstances", "StopInstances",
                "RebootInstances", "CreateKeyPair", "DeleteKeyPair", "ImportKeyPair", "AssignIpv6Addresses",
                "AssignPrivateIPADDRESSes", "UnassignIpv6Addresses", "UnassignPrivateIPADDRESSes",
                "AttachNetworkInterface", "CreateNetworkInterface", "DeleteNetworkInterface", "DetachNetworkInterface",
                "ModifyNetworkInterfaceAttribute", "ResetNetworkInterfaceAttribute", "AllocateAddress",
                "ReleaseAddress", "AssociateAddress", "DisassociateAddress", "MoveAddressToVpc",
                "RestoreAddressToClassic", "AttachInstances", "DetachInstances", "AttachLoadBalancers",
                "DetachLoadBalancers", "AttachLoadBalancerToSubnets", "DeregisterInstancesFromLoadBalancer",
                "DetachLoadBalancerFromSubnets", "DisableAvailabilityZonesForLoadBalancer",
                "EnableAvailabilityZonesForLoadBalancer", "ModifyLoadBalancerAttributes",
                "RegisterInstancesWithLoadBalancer", "RemoveTags", "AddTags", "SetLoadBalancerPoliciesForBackendServer",
                "DeleteLoadBalancer", "CreateLoadBalancer", "AuthorizeDBSecurityGroupIngress",
                "RevokeDBSecurityGroupIngress", "CreateDBSecurityGroup", "DeleteDBSecurityGroup", "CreateDBInstance",
                "DeleteDBInstance", "RestoreDBInstanceFromDBSnapshot", "RestoreDBInstanceToPointInTime",
                "AddRoleToDBCluster", "CreateDBCluster", "DeleteDBCluster", "RestoreDBClusterFromS3",
                "RestoreDBClusterFromSnapshot", "RestoreDBClusterToPointInTime", "CreateDBSnapshot", "DeleteDBSnapshot",
                "ModifyDBSnapshotAttribute", "AssociateVPCWithHostedZone", "DisassociateVPCFromHostedZone",
                "CreateVPCAssociationAuthorization", "DeleteVPCAssociationAuthorization", "CreateHostedZone",
                "DeleteHostedZone", "ChangeResourceRecordSets", "CreateTrafficPolicy", "CreateTrafficPolicyVersion",
                "DeleteTrafficPolicy", "UpdateTrafficPolicyComment", "CheckDomainAvailability",
                "DisableDomainAutoRenew", "DisableDomainTransferLock", "EnableDomainAutoRenew",
                "EnableDomainTransferLock", "RegisterDomain", "RenewDomain", "ResendContactReachabilityEmail",
                "RetrieveDomainAuthCode", "TransferDomain", "UpdateDomainContact", "UpdateDomainContactPrivacy",
                "CreateTrafficPolicyInstance", "DeleteTrafficPolicyInstance", "UpdateTrafficPolicyInstance"));
	}
	
	/**
	 * Checked against the event name in its original case, so any event whose name begins with
	 * "Put" or "Delete" (for example "PutObject") also gets an IENAME without being listed above.
	 */
	private static final String[] BUCKET_ACTIVITY_PREFIX = { "Put", "Delete" };
	
	/**
	 * Matches CloudTrail's eventTime layout, in which 'Z' is a quoted literal and not a zone
	 * pattern; the UTC zone is therefore set in the constructor, and without it times would be
	 * read in the JVM's default zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Set by init from the "trailARN" parameter and stamped into TRAILARN on every record this
     * instance converts.
     */
    protected String trailARN;

    public CloudTrailLogCollector() {
		// Needed because the format treats the trailing Z as plain text and would otherwise apply
		// the local zone.
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    /**
     * Calls super.init first, because logProcessor and the config used below come from the base
     * collector; getString throws if "trailARN" is absent, so init fails rather than leaving the
     * ARN unset.
     */
    @Override
    public void init(CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig, JSONObject params) throws Exception {
        super.init(cloudSourcesFileReaderConfig, params);
        this.trailARN = params.getString("trailARN");

        // Labels records from this collector with the AWS category module and the "cloudtrail"
        // submodule.
        this.logProcessor.setModule(DeviceCategory.AWS.getCategoryName());
        this.logProcessor.setSubModule("cloudtrail");
    }

    /**
     * Returns the largest eventTime in milliseconds among the records reached, or null if the line
     * yields none; records need not be in time order.
     */
    @Override
    public Long process(String line) throws Exception {
    	
		Long lastMsgTime = null;
		
		// A single try wraps the whole loop, so the first failure stops the remaining records in
		// this line. The failure may be bad JSON, a missing eventTime, an unparsable date or a
		// processor refusal. The catch logs it, and the time gathered so far is still returned.
		try {
            JSONArray records = new JSONObject(line).getJSONArray("Records");
            for (int i = 0; i < records.length(); i++) {
				JSONObject log = records.getJSONObject(i);
				// get throws when eventTime is missing, and parse throws on any other layout; both
				// end the loop through the catch below.
				Date eventTime = dateFormat.parse(log.get("eventTime").toString());
				long msgTime = eventTime.getTime();
				// The time is recorded before conversion and indexing, so a record that later
				// fails still counts toward the returned maximum.
				if (lastMsgTime == null || msgTime > lastMsgTime) {
					lastMsgTime = msgTime;
				}

                // "s3" is written into SOURCETYPE; the other arguments are this collector's
                // account, host, source and trail identifiers.
                log = convertCTLogToJSON(log, eventTime, cloudSourcesFileReaderConfig.getCloudAccountName(), this.hostId, cloudSourcesFileReaderConfig.getSource(), this.trailARN,
                        cloudSourcesFileReaderConfig.getAccountId(), this.collectionConfigId, "s3", logProcessor);
                if (!this.logProcessor.processLog(log)) {
                    // This exception is caught by the handler around the loop, so it stops the
                    // remaining records but does not leave process; the caller only sees the
                    // returned time.
                    throw new RuntimeException("Log is not getting indexed, Stopping the current process");
                }
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing cloudtrail logs", e);
		}

		return lastMsgTime;
    }

    /**
     * Static so it can be used without a collector instance; returns the enriched record, or null
     * when the event lacks an ID or any step throws. Order matters: addAWSCloudTrailFields writes
     * ERRORCODE and LOG_EVENT_NAME, which both setFieldsForDashBoard and the severity line read.
     */
    public static JSONObject convertCTLogToJSON(JSONObject obj, Date eventTime, String cloudAccountName, String hostId, String dataSource, String trailARN, String awsAccountId, String collectionConfigId, String logMode, LogProcessor logProcessor) {

        try {
            // Both "eventID" and "eventId" spellings are accepted as proof that the object is an
            // event.
            if (obj.has("eventID") || obj.has("eventId")) {
                JSONObject log = logProcessor.setRequiredFields(cloudAccountName, eventTime, LogFormats.AWS_CLOUD_TRAIL.getFormatName(), LogIndexerUtil.extractMessageFieldFromJson(obj), dataSource,
                        hostId, awsAccountId, collectionConfigId);
                log.put("TRAILARN", trailARN);
                log.put("SOURCETYPE", logMode);
                // Keeps the untouched source event alongside the flattened fields.
                log.put("RAWLOG_NS", obj.toString());

                addAWSCloudTrailFields(log, obj);
                setFieldsForDashBoard(log);

                // When the event had no errorCode, ERRORCODE is absent, so optString yields "" and
                // the converter receives an empty string.
                log.put("SEVERITY", AWSCommonSeverityConverter.getInstance().convert(log.optString("ERRORCODE").toLowerCase()));
                return log;
            } else {
                LOGGER.log(Level.SEVERE, "No event ID found for the record");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while parsing CloudTrail Events", ex);
        }

        return null;
    }

    /**
     * Derives the dashboard fields from values already copied into the record. An exception here
     * is logged and leaves any fields set before it in place.
     */
    private static void setFieldsForDashBoard(JSONObject logObject) {
        try {
            String errorCode = logObject.optString("ERRORCODE");
            // The match is case-sensitive and looks only for "AccessDenied"; a missing ERRORCODE
            // gives "" and so "allow", as do error codes without that substring.
            if (errorCode.contains("AccessDenied")) {
                logObject.put("OUTCOME", "deny");
            } else {
                logObject.put("OUTCOME", "allow");
            }

            // LOG_EVENT_NAME is always present after addAWSCloudTrailFields (possibly ""), so
            // getString does not fail here when that method ran to the point of setting it.
            String eventName = logObject.getString("LOG_EVENT_NAME").toLowerCase();

            logObject.put("IEGROUP", StringUtil.containsWhat(eventName, NETSEC_EVENTS));

            // Only the first matching category applies; an event matching no prefix (such as
            // "consolelogin") gets no ACTION, EVENT or TYPE.
            String event;
            // Create Events
            if ((event = StringUtil.startsWithWhat(eventName, CREATE_EVENT_PREFIXES)) != null) {
                logObject.put("ACTION", AWS_CREATE);
                // The prefix is removed from the start, so "createaccesskey" gives TYPE
                // "accesskey" and EVENT "create"; replaceFirst treats the prefix as a regex, which
                // works because the prefixes are plain letters.
                logObject.put("TYPE", eventName.replaceFirst(event, ""));
                logObject.put("EVENT", event);
            }
            // Read Events
            else if (StringUtil.startsWithAny(eventName, READ_EVENT_PREFIXES)) {
                logObject.put("ACTION", AWS_READ);
            }
            // Update Events
            else if ((event = StringUtil.startsWithWhat(eventName, UPDATE_EVENT_PREFIXES)) != null) {
                logObject.put("ACTION", AWS_UPDATE);
                logObject.put("EVENT", event);
            }
            // Delete Events
            else if ((event = StringUtil.startsWithWhat(eventName, DELETE_EVENT_PREFIXES)) != null) {
                logObject.put("ACTION", AWS_DELETE);
                logObject.put("EVENT", event);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while setting Field For DashBoard ", e);
        }
    }

    /**
     * Copies CloudTrail fields into the upper-case record keys. Because org.json's put removes a
     * key when given null, absent source fields leave no key behind. The caller section sits in
     * the outer try, so a failure there skips the request-parameter and login sections. Those two
     * inner sections each catch their own errors at FINE level.
     */
    private static void addAWSCloudTrailFields(JSONObject log, JSONObject obj) {
        try {
            log.put("EVENTVERSION", obj.opt("eventVersion"));
            log.put("EVENTSOURCE", obj.opt("eventSource"));
            String eventName = obj.optString("eventName");
            log.put("LOG_EVENT_NAME", eventName);

            // The name is tested in its original case, unlike the lowercased matching in
            // setFieldsForDashBoard.
            if (EVENT_NAMES.contains(eventName) || StringUtil.startsWithAny(eventName, BUCKET_ACTIVITY_PREFIX)) {
                log.put("IENAME", eventName);
            }

            log.put("SOURCE_REGION", obj.opt("awsRegion"));
            log.put("IPADDRESS", obj.opt("sourceIPAddress"));
            log.put("USERAGENT", obj.opt("userAgent"));
            log.put("ERRORCODE", obj.opt("errorCode"));
            log.put("ERRORMESSAGE", obj.opt("errorMessage"));
            log.put("EVENT_TYPE", obj.opt("eventType"));
            log.put("APIVERSION", obj.opt("apiVersion"));
            log.put("READONLY", obj.opt("readOnly"));
            log.put("VPCENDPOINTID", obj.opt("vpcEndpointId"));
            log.put("EVENTCATEGORY", obj.opt("eventCategory"));

            JSONObject userIdentity = obj.optJSONObject("userIdentity");
            if (userIdentity != null) {
                // Reads "type", falling back to "identityType"; null only when both are missing,
                // which sends control to the invokedBy branch below.
                String type = userIdentity.optString("type", userIdentity.optString("identityType", null));
                if (type != null) {
                    // Identity types not listed here leave CALLER unset. getString in any branch
                    // throws when its key is missing, which ends the whole method through the
                    // outer catch.
                    switch (type) {
                        case "Root":
                            log.put("CALLER", "Root_account");
                            break;
                        case "WebIdentityUser":
                        case "SAMLUser":
                            log.put("CALLER", userIdentity.getString("userName"));
                            break;
                        case "AWSAccount":
                            log.put("CALLER", userIdentity.getString("accountId"));
                            break;
                        case "AWSService":
                            log.put("CALLER", userIdentity.getString("invokedBy"));
                            break;
                        case "AssumedRole":
                        case "FederatedUser":
                            // With a session context, the caller comes from its issuer. A missing
                            // issuer leaves CALLER unset, an issuer type that is a JSON null (read
                            // by optString as "null") is skipped, and a missing or unlisted type
                            // becomes "unknown".
                            JSONObject sessionContext = userIdentity.optJSONObject("sessionContext");
                            if (sessionContext != null) {
                                JSONObject sessionIssuer = sessionContext.optJSONObject("sessionIssuer");
                                if (sessionIssuer != null) {
                                    String sessionIssuerType = sessionIssuer.optString("type");
                                    if (!"null".equals(sessionIssuerType)) {
                                        switch (sessionIssuerType) {
                                            case "Role":
                                            case "IAMUser":
                                                log.put("CALLER", sessionIssuer.getString("userName"));
                                                break;
                                            case "Root":
                                                log.put("CALLER", "Assumed role of Root");
                                                break;
                                            default:
                                                log.put("CALLER", "unknown");
                                                break;
                                        }
                                    }
                                }
                            } else {
                                // Without a session context, the full ARN of the identity is used
                                // as the caller.
                                log.put("CALLER", userIdentity.getString("arn"));
                            }
                            break;
                        case "IAMUser":
                            // Uses userName unless it holds the string "null", in which case the
                            // account helper derives a name from the identity object.
                            if (!"null".equals(userIdentity.opt("userName"))) {
                                log.put("CALLER", userIdentity.getString("userName"));
                            } else {
                                log.put("CALLER", AWSAccountsUtil.getUserNameFromUserIdentity(userIdentity));
                            }
                            break;
                    }
                } else {
                    // With no type at all, the invoking service is used when present, otherwise
                    // "unknown".
                    if (userIdentity.has("invokedBy")) {
                        log.put("CALLER", userIdentity.getString("invokedBy"));
                    } else {
                        log.put("CALLER", "unknown");
                    }
                }
            }

            try {
                // optString yields "" when the field is absent, which skips the block; any value
                // that is not a JSON object fails at the parse below and is logged at FINE.
                String requestparametersStr = obj.optString("requestParameters");

                if (!requestparametersStr.equals("")) {

                    // Stored with double quotes stripped and before parsing, so this flattened
                    // text is kept even if the value cannot be parsed as an object.
                    log.put("REQUESTPARAMETERS", requestparametersStr.replaceAll("\"", ""));
                    JSONObject requestparameters = new JSONObject(requestparametersStr);

                    // Falls back from "bucketName" to "bucket"; a non-string "bucket" makes the
                    // cast throw, ending this block.
                    log.put("BUCKETNAME", requestparameters.optString("bucketName", (String)requestparameters.opt("bucket")));
                    log.put("ROLE", requestparameters.opt("roleName"));
                    log.put("USERNAME", requestparameters.opt("userName"));
                    if (requestparameters.opt("policyArn") != null) {
                        // Keeps the text after "policy/", so
                        // "arn:aws:iam::aws:policy/ReadOnlyAccess" gives "ReadOnlyAccess". An ARN
                        // without that marker makes index 1 out of range, which ends this block.
                        log.put("POLICY_NAME", ((String)requestparameters.get("policyArn")).split("policy/")[1]);
                    } else {
                        log.put("POLICY_NAME", requestparameters.opt("policyName"));
                    }
                    log.put("GROUPNAME", requestparameters.opt("groupName"));

                    JSONObject changeBatch = requestparameters.optJSONObject("changeBatch");
                    if (changeBatch != null) {
                        JSONArray value = changeBatch.optJSONArray("changes");
                        if (value != null) {
                            // One change reports its own action; several report "EDIT". An empty
                            // changes array throws at getJSONObject(0), leaving no record fields.
                            log.put("RECORDACTION", value.length() > 1 ? "EDIT" : value.getJSONObject(0).getString("action"));
                            // With several changes the second change's record set is used, and its
                            // name and records fall back to the first change's. For a DELETE then
                            // CREATE pair, the values reported come from the CREATE.
                            JSONObject resourceRecordSet = value.length() > 1 ? value.getJSONObject(1).optJSONObject("resourceRecordSet") : value.getJSONObject(0).optJSONObject("resourceRecordSet");
                            log.put("RECORDNAME", resourceRecordSet.optString("name", value.length() > 1 ? value.getJSONObject(0).getJSONObject("resourceRecordSet").getString("name") : null));

                            JSONArray resourceRecords = resourceRecordSet.optJSONArray("resourceRecords");
                            if (resourceRecords == null && value.length() > 1) {
                                resourceRecords = value.getJSONObject(0).getJSONObject("resourceRecordSet").getJSONArray("resourceRecords");
                            }

                            // Joins the record values with commas, so values "a" and "b" give
                            // "a,b". If no records list is found, the loop throws and RECORDVALUE
                            // is not set.
                            String result = "";
                            for (int i = 0; i < resourceRecords.length(); i++) {
                                result += resourceRecords.getJSONObject(i).getString("value");
                                if (i + 1 != resourceRecords.length()) {
                                    result += ",";
                                }
                            }
                            log.put("RECORDVALUE", result);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while processing requestParameters field", e);
            }

            try {
                // A failed login needs the exact message "Failed authentication". A success needs
                // no ERRORMESSAGE at all, so logins with any other message get no report name.
                if ("ConsoleLogin".equals(log.opt("IENAME"))) {
                    if (log.has("ERRORMESSAGE") && (log.get("ERRORMESSAGE").equals("Failed authentication"))) {
                        log.put("COMMON_REPORT_NAME", "failed cloud logon");
                    } else {
                        if (!log.has("ERRORMESSAGE")) {
                            log.put("COMMON_REPORT_NAME", "successful cloud logon");
                        }
                    }
                }

                // Runs after the login report step in the same try. A missing additionalEventData
                // throws on toString and is logged at FINE, which leaves only LOGINTO unset.
                JSONObject additionalEventData = new JSONObject(obj.opt("additionalEventData").toString());
                log.put("LOGINTO", additionalEventData.opt("LoginTo"));
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Exception while processing additionalEventData field", e);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding AWSSQS Fields", ex);
        }
    }

}
