/* Stand-in for the NetApp Manageability SDK response type: the reply to a request of type S. */
package com.netapp.nmsdk.common.api.annotation;

public interface APIResponse<S> {
}
