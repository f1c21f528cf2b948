package com.zoho.za.dae.rest.search;

public class ESSearchServiceAPI {
}
