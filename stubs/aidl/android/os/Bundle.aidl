// Declares the platform's Bundle as a parcelable for Debian's aidl, which ships no framework.aidl.
package android.os;

parcelable Bundle;
