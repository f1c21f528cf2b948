package com.zoho.za.dae.elastic;

public class ESErrorCodes {
}
