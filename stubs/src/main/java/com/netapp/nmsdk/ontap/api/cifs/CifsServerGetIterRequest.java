/* Stand-in for the NetApp Manageability SDK (ONTAPI) request CifsServerGetIterRequest: holds the values the caller sets; ApiRunner cannot send it. */
package com.netapp.nmsdk.ontap.api.cifs;

import com.netapp.nmsdk.common.api.annotation.APIRequest;

public class CifsServerGetIterRequest implements APIRequest<CifsServerGetIterResponse> {
}
