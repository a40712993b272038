// Stand-in for the ad SDK, which no registry serves: it has no fill, so it shows no ad.
package com.startapp.sdk.adsbase;

/** An ad handed to listeners. */
public interface Ad {}
