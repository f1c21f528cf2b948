package com.zoho.za.dae.migration;

public class LuceneToESManager {
}
