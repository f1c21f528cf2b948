/* Stand-in for the usage-telemetry upload response; this build sends no telemetry, so none is ever received. */
package com.me.tools.upload;

public class Response {
}
