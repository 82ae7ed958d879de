// Declares the framework's Bundle for aidl, as the SDK's framework.aidl does.
package android.os;

parcelable Bundle;
