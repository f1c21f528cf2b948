package com.zoho.za.dae.rest.exceptions;

public class ESRequestIdNotFoundException extends Exception {
}
