/* Stand-in for the NetApp Manageability SDK (ONTAPI) request SystemNodeGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.system;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class SystemNodeGetIterRequest implements APIRequest<SystemNodeGetIterResponse> {
}
