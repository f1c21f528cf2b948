package com.zoho.za.commons.data;

public class DAEJSONObject {
}
