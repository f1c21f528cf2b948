package com.zoho.za.ela.logsearch.criteria;

public class JSONCriteriaHandler {
}
