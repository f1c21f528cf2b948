package com.zoho.za.dae.schedule;

public class ESClusterStats {
}
