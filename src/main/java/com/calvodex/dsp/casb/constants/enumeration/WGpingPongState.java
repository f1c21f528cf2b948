/*
 * Stages of a TCP then HTTP ping-pong check, with an error state for each ping, ending at
 * COMPLETED.
 */
package com.calvodex.dsp.casb.constants.enumeration;

public enum WGpingPongState
{
    INITIATED,
    
    TCP_PING_SENT,
    ERROR_IN_TCP_PING,
    TCP_PONG_RCVD,
    WAITING_FOR_HTTP_PING,
    HTTP_PING_RCVD,
    ERROR_IN_HTTP_PING,
    
    HTTP_PONG_SENT,
    
    COMPLETED;
}
