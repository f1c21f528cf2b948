/*
 * Gathers the fixed keys, codes and groups of names shared by the SCIM provisioning code:
 * property-name strings used as JSON keys, numeric auth-type and operation-bit codes, per-version
 * schema URNs, and arrays that group property names by role. ProvisioningStatus holds the outcome
 * codes that IDMSCIMHandler compares against a created user's status. The arrays and the list are
 * public and can be changed in place, so every class that uses them shares one instance and sees
 * any change.
 */
package com.calvodex.idmf.fw.iamapps.server.scim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public final class IDMSCIMConstants
{
    /**
     * The three auth-type codes 1, 2 and 3 must stay distinct so that one stored number selects
     * exactly one method.
     */
    public static final Long BEARER_AUTH_TYPE       = 1L; //BearerAuth

    public static final Long BASIC_AUTH_TYPE        = 2L; //BasicAuth

    public static final Long KEY_VAL_PAIR_AUTH_TYPE = 3L; //KeyValuePairAuth

    /**
     * Operation flags are distinct powers of two, so several fit in one number: create plus delete
     * is 1 | 8 = 9, and (value & UPDATE_USER_BIT) != 0 tests for update.
     * IDMSCIMHandler.SCIM_OPERATION repeats the same values.
     */
    public static final Long CREATE_USER_BIT = 1L;

    public static final Long DELETE_USER_BIT = 8L;

    public static final Long UPDATE_USER_BIT = 2L;

    public static final String IS_SCIM_ENABLED                 = "IS_SCIM_ENABLED";

    public static final String IS_SCIM_VERIFIED                = "IS_SCIM_VERIFIED";

    /**
     * Holds the same key text as SUPPORTED_SCIM_OPERATIONS_BIT, so both names read and write the
     * same property.
     */
    public static final String SCIM_SUPPORTED_OPERATIONS_BIT   = "SUPPORTED_SCIM_OPERATIONS_BIT";

    public static final String IS_CREATE_USER                  = "IS_CREATE_USER";

    public static final String IS_DELETE_USER                  = "IS_DELETE_USER";

    public static final String SCIM_API_URL                    = "SCIM_API_URL";

    public static final String SCIM_API_KEY                    = "SCIM_API_KEY";

    public static final String SCIM_VERSION                    = "SCIM_VERSION";

    public static final String SUPPORTED_SCIM_OPERATIONS_BIT   = "SUPPORTED_SCIM_OPERATIONS_BIT";

    public static final String AUTH_METHOD_TYPE                = "AUTH_METHOD_TYPE";

    public static final String CONTENT_TYPE                    = "CONTENT_TYPE";

    public static final String ACCEPT_TYPE                     = "ACCEPT_TYPE";

    public static final String SCIM_DEFAULT_ATTRIBUTE          = "SCIM_DEFAULT_ATTRIBUTE";

    public static final String SCIM_IDENTIFIER                 = "SCIM_IDENTIFIER";

    public static final String REQUEST_END_POINT               = "REQUEST_END_POINT";

    public static final String REQUEST_JSON_DATA               = "REQUEST_JSON_DATA";

    public static final String REQUEST_ID                      = "REQUEST_ID";

    public static final String START_INDEX_PARAM               = "START_INDEX_PARAM";

    /**
     * Users and Groups are the resource endpoint names defined by the SCIM protocol, so their case
     * must stay as written.
     */
    public static final String USERS_END_POINT                 = "Users";

    public static final String GROUPS_END_POINT                = "Groups";

    public static final String FORWARD_SLASH                   = "/";

    public static final String SCIM_VERSION_1                  = "V1";

    public static final String SCIM_VERSION_11                 = "V11";

    public static final String SCIM_VERSION_2                  = "V2";

    /**
     * The 1.0 and 1.1 values name the core schema, while the 2.0 value names the User resource
     * schema, following each SCIM version's URN form.
     */
    public static final String SCHEMAS_V1                      = "urn:scim:schemas:core:1.0";

    public static final String SCHEMAS_V11                     = "urn:scim:schemas:core:1.1";

    public static final String SCHEMAS_V2                      = "urn:ietf:params:scim:schemas:core:2.0:User";

    public static final String FILTER_USER_NAME                = "FILTER_USER_NAME";

    public static final String DEFAULT                         = "DEFAULT";

    public static final String SCIM_ERROR                      = "SCIM_ERROR_";

    /**
     * Kept as an Integer so it matches the Integer entries of SCIM_POSSIBLE_ERRORS.
     */
    public static final Integer RATE_LIMIT                     = 429;

    /**
     * SERVER_DOWN is a Long, and Long.equals never matches an Integer, so
     * SCIM_POSSIBLE_ERRORS.contains(SERVER_DOWN) is false even though 500 is in that list.
     */
    public static final Long SERVER_DOWN                       = 500L;

    public static final String MAX_LICENSE_COUNT               = "MAX_LICENSE_COUNT";

    /**
     * Compared with SCIM_EDITABLE_CONFIG_PROPS, this group adds the supported-operations bit and
     * leaves out the default attribute. Neither group holds SCIM_API_KEY.
     */
    public static final String[] SCIM_CONFIG_PROPS =
    {
        IS_SCIM_VERIFIED, IS_SCIM_ENABLED, SCIM_API_URL, AUTH_METHOD_TYPE, SCIM_VERSION, SCIM_SUPPORTED_OPERATIONS_BIT,
        MAX_LICENSE_COUNT
    };

    public static final String[] SCIM_EDITABLE_CONFIG_PROPS =
    {
        SCIM_API_URL, AUTH_METHOD_TYPE, SCIM_VERSION, SCIM_DEFAULT_ATTRIBUTE, IS_SCIM_VERIFIED,
        IS_SCIM_ENABLED, MAX_LICENSE_COUNT
    };

    /**
     * Only MAX_LICENSE_COUNT is grouped as a client setting.
     */
    public static final String[] SCIM_CLIENT_CONFIG_PROPS =
    {
    	MAX_LICENSE_COUNT
    };

    /**
     * IDMSCIMHandler.fillSCIMDefaultProps reads each of these under a DEFAULT_ prefix, for example
     * DEFAULT_SCIM_VERSION, and copies the value into the form data.
     */
    public static final String[] SCIM_DEFAULT_REPLACEABLE_PROPS =
    {
        SCIM_API_URL, AUTH_METHOD_TYPE, SCIM_VERSION, SCIM_DEFAULT_ATTRIBUTE
    };

    /**
     * Lists every operation bit; combined with OR they give 1 | 2 | 8 = 11.
     */
    public static final Long[] SCIM_DEFAULT_PROVISIONING_VALUE =
    {
            CREATE_USER_BIT, UPDATE_USER_BIT, DELETE_USER_BIT
    };

    /**
     * Holds 400, 401, 408, 409, 429 and 500 as Integer values, so a lookup must pass an Integer to
     * match.
     */
    public static final List<Integer> SCIM_POSSIBLE_ERRORS = new ArrayList<Integer>(Arrays.asList
                                                             (
                                        HttpServletResponse.SC_BAD_REQUEST,
                                        HttpServletResponse.SC_UNAUTHORIZED,
                                        HttpServletResponse.SC_REQUEST_TIMEOUT,
                                        HttpServletResponse.SC_CONFLICT,
                                        RATE_LIMIT,
                                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR
                                                             ));

    /**
     * The media type SCIM defines for its JSON bodies, distinct from plain application/json.
     */
    public static final String SCIM_JSON_CONTENT_TYPE = "application/scim+json";

    /**
     * Codes 1 to 6 are distinct. IDMSCIMHandler.handleCreateUser writes a provisioning row only
     * for SUCCESS and USER_EXISTS.
     */
    public static class ProvisioningStatus
    {
        public static final Long PENDING                  = 1L;
        public static final Long SUCCESS                  = 2L;
        public static final Long FAILURE                  = 3L;
        public static final Long CREATE_OPTION_DISABLED   = 4L;
        public static final Long USER_EXISTS              = 5L;
        public static final Long INVALID_EMAIL_ID         = 6L;
    }
}
