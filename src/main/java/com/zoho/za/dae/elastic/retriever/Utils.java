package com.zoho.za.dae.elastic.retriever;

public class Utils {
}
