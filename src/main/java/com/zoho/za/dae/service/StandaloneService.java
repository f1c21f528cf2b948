package com.zoho.za.dae.service;

public class StandaloneService {
}
