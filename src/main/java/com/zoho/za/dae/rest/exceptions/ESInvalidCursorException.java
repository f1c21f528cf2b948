package com.zoho.za.dae.rest.exceptions;

public class ESInvalidCursorException extends Exception {
}
