/* Stand-in for the update agent's description of one downloadable patch (the update service is absent). */
package com.zoho.delta.agent;

public class PatchInfo {
}
