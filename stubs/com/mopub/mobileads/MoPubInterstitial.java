/*
 * Stand-in for the MoPub ads SDK, which can't be had here: no ad is ever served, so a load
 * always fails with NO_FILL and the interstitial is never ready.
 */
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial
{
	public interface InterstitialAdListener
	{
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;

	public MoPubInterstitial(Activity activity, String adUnitId)
	{
	}

	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	public void load()
	{
		// Fails at once with NO_FILL, inside load itself, whereas the real SDK requests an ad over
		// the network first.
		if (listener != null)
			listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
	}

	public boolean isReady()
	{
		return false;
	}

	public void show()
	{
	}

	public void destroy()
	{
	}
}
