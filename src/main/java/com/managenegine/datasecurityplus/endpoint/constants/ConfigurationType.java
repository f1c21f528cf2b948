package com.managenegine.datasecurityplus.endpoint.constants;

/**
 * The parts of an endpoint agent's configuration that are pushed to it.
 */
public enum ConfigurationType {
    DEVICES, INCIDENT;
}
