/* Stand-in for the sign-in service's protocol message type. */
package com.zoho.protobuf;

public interface Message {
}
