/* Stand-in for the NetApp Manageability SDK request type: a request whose reply is of type T. */
package com.netapp.nmsdk.common.api.annotation;

public interface APIRequest<T> {
}
