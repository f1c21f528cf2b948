package com.zoho.za.dae.escluster.notifications;

public class ESLowHeapAllocatedNotification {
}
