package com.zoho.za.ela.utils;

public class Utils {
}
