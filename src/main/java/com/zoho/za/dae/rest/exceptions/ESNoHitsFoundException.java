package com.zoho.za.dae.rest.exceptions;

public class ESNoHitsFoundException extends Exception {
}
