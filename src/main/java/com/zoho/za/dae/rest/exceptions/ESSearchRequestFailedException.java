package com.zoho.za.dae.rest.exceptions;

public class ESSearchRequestFailedException extends Exception {
}
