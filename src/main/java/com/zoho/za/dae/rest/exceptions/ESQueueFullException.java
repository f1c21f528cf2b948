package com.zoho.za.dae.rest.exceptions;

public class ESQueueFullException extends Exception {
}
