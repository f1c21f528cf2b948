package com.zoho.za.dae.rest.search.async;

public class AsyncRequestStatus {
}
