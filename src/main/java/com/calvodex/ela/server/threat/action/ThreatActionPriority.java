/*
 * Ordinals serve as action priorities; lower values leave queues first.
 */
package com.calvodex.ela.server.threat.action;

public enum ThreatActionPriority
{
    POLL,
    CONFIG;
}
