package com.zoho.za.commons.controller;

public class ESQueryController {
}
