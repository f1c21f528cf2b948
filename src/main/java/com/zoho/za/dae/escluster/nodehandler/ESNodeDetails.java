package com.zoho.za.dae.escluster.nodehandler;

public class ESNodeDetails {
}
