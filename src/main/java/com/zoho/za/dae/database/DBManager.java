package com.zoho.za.dae.database;

public class DBManager {
}
