/* Stand-in for the NetApp Manageability SDK (ONTAPI) response FpolicyPolicyEventCreateResponse (never received: ApiRunner cannot reach the filer). */
package com.netapp.nmsdk.ontap.api.fpolicy;

import com.netapp.nmsdk.common.api.annotation.APIResponse;

public class FpolicyPolicyEventCreateResponse implements APIResponse<FpolicyPolicyEventCreateRequest> {
}
