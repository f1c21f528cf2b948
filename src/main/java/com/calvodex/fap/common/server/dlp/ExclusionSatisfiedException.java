package com.calvodex.fap.common.server.dlp;

/**
 * Thrown while content is matched against a policy once an exclusion rule of the policy matches,
 * so that the rest of the content is not scanned.
 */
public class ExclusionSatisfiedException extends Exception {
}
