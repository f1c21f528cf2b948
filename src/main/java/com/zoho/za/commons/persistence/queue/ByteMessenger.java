package com.zoho.za.commons.persistence.queue;

public class ByteMessenger {
}
