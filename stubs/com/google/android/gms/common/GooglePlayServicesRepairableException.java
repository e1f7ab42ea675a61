package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "repairable" error (never thrown here, since the services
 * are simply not available).
 */
public class GooglePlayServicesRepairableException extends Exception {
}
