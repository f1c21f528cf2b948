package com.zoho.za.commons.utils;

public class FileUtils {
}
