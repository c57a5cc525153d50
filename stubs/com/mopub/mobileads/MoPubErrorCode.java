/*
 * Stand-in for the MoPub ads SDK, which can't be had here: no ad is ever served.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode
{
	/**
	 * The only code here; the real SDK's MoPubErrorCode has many more.
	 */
	NO_FILL
}
