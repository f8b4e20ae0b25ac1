/*
 * Stand-in for the Google consent library (com.google.android.ads.consent:consent-library, not served): the
 * statuses that the ad consent pump, dialog and screens read.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
