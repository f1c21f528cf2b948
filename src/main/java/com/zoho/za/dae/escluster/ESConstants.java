package com.zoho.za.dae.escluster;

public class ESConstants {
}
