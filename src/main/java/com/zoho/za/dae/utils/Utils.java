package com.zoho.za.dae.utils;

public class Utils {
}
