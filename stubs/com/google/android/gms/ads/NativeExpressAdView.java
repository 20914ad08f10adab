// Stand-in for Google's ad view (play-services-ads is not served here, and ads are not rebuilt).
// VideoListFragment only declares a field of this type; nothing calls any member of it.
package com.google.android.gms.ads;

/**
 * Empty here; the real class is an Android view.
 */
public class NativeExpressAdView {
}
