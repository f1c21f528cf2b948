package com.zoho.za.ano.ml.model;

import java.util.HashMap;

/**
 * An observation given to the anomaly models: its fields by name, e.g. TIME.
 */
public class Event extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
