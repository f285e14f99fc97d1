// Stand-in for the callback type of Google's ads SDK, which no registry here serves. GalmeLin
// makes one and passes it nowhere.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
