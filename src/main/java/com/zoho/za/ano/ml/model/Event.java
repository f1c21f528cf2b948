package com.zoho.za.ano.ml.model;

public class Event {
}
