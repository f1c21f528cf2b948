package com.zoho.za.commons.utils.properties;

public class PropertiesHandler {
}
