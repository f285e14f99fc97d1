// Stand-in for the status type of Google's ads SDK, which no registry here serves.
package com.google.android.gms.ads.initialization;

/**
 * Declares no methods, unlike the SDK's, which has getAdapterStatusMap.
 */
public interface InitializationStatus {
}
