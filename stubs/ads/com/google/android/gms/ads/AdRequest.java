// Stand-in for the type of Google's ads SDK, which no registry here serves. AppOpenManager only
// names it: no ad is ever requested or available.
package com.google.android.gms.ads;

/**
 * Empty, unlike the ads SDK's class, which is built through its Builder.
 */
public class AdRequest {
}
