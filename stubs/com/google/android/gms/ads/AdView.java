/*
 * Stand-in for the ads SDK's AdView (an ad service is not rebuilt): it keeps its size and unit id
 * and, on loadAd, shows a plain grey box of the banner's size; nothing goes to a network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize _adSize;
	private String _adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		_adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		_adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return _adUnitId;
	}

	public void loadAd(AdRequest request) {
		// Without setAdSize this throws NullPointerException; the SDK throws
		// IllegalStateException.
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (_adSize._width * density + 0.5f));
		setMinimumHeight((int) (_adSize._height * density + 0.5f));
		setBackgroundColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
	}
}
