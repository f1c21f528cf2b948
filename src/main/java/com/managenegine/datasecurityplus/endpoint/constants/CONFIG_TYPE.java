package com.managenegine.datasecurityplus.endpoint.constants;

/**
 * Where an application-control configuration applies.
 */
public enum CONFIG_TYPE {
    NON_ENDPOINT;
}
