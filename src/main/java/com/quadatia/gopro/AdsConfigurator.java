/*
 * Fetches a comma-separated ad command string over HTTP in the background and, depending on its
 * first token, puts either an AdMob banner or a JavaScript-enabled WebView into the host's banner
 * layout. load() starts a fetch only when no ad has loaded and none is in flight;
 * onAsyncGetFinished caches the text and hands it to handleAds, which dispatches on the first
 * token. Null data, an unknown token or a failed handler leads to handleOfflineAd, which schedules
 * load() again after 60 seconds. Once a handler succeeds, _loaded blocks all later fetches.
 */
package com.quadatia.gopro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;

public class AdsConfigurator implements WebUtils.GetUrlListener
{
	String _appId = "steady_camera";
	BannerActivity _activity;
	private boolean _loaded;
	private boolean _connectionStarted;
	private String _dataString;
	
	public AdsConfigurator(BannerActivity activity)
	{
		_activity = activity;
	}

	public void load()
	{
		if (!_loaded && !_connectionStarted)
		{
			// Text cached from an earlier response is replayed before a new fetch starts, so a
			// banner can appear without waiting for the network.
			if (_dataString != null)
			{
				handleAds(_dataString);
			}
			_connectionStarted = true;
			WebUtils.getUrlAsync("http://www.adconfig.example/ads/puzzle_config/"+_appId, this);
		}
	}
	
	/**
	 * Lines are joined with no separator, so line breaks vanish: a body of "admob,\nX" becomes
	 * "admob,X".
	 */
	private static String readString(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder b = new StringBuilder();
		for(String line; (line = reader.readLine()) != null; )
		{
		    b.append(line);
		}
		return b.toString();
	}

	@Override
	public void onAsyncGetFinished(HttpEntity data)
	{
		Log.i("AdsConfigurator", "Received ad data: "+data);
		// Cleared first so the retry that handleOfflineAd schedules can pass the guard in load().
		_connectionStarted = false;
		
		String dataString = null;
		if (data == null)
		{
			handleAds(null);
		}
		else
		{
			try
			{
				InputStream is = data.getContent();
				dataString = readString(is);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A read failure leaves dataString null, which clears the cache and routes to the
			// offline retry.
			_dataString = dataString;
			handleAds(dataString);
		}
	}

	private void handleAds(String dataString)
	{
		if (dataString == null)
		{
			handleOfflineAd();
		}
		else
		{
			// For "admob,X" this gives ["admob","X"], and cmds[1] is the ad unit id; the match on
			// the first token is exact and case-sensitive.
			String[] cmds = dataString.split(",");
			Log.i("AdsConfigurator", "Received ad commands: "+dataString);
			if (cmds[0].equals("admob"))
			{
				if (handleAdmob(cmds))
				{
					onAdLoaded();
					return;
				}
			}
			else if (cmds[0].equals("quadatia"))
			{
				if (handleQuadatiaAd(cmds))
				{
					onAdLoaded();
					return;
				}
			}
			handleOfflineAd();
		}
	}
	
	/**
	 * Returns true as soon as the work is posted, before the page has loaded.
	 */
	private boolean handleQuadatiaAd(final String[] cmds)
	{
		if (cmds.length < 2)
		{
			return false;
		}
		
		_activity.getBannerView().post(new Runnable() {
			
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void run()
			{
				WebView view = new WebView(_activity.getContext());
				float x = _activity.getResources().getDisplayMetrics().density;
				
				// Converts a 320x50 dp banner to pixels with rounding: at density 1.5 this is
				// 480x75, and at 2.0 it is 640x100.
				_activity.getBannerView().addView(view, (int)(320*x+0.5f), (int)(50*x+0.5f));
				
				view.getSettings().setJavaScriptEnabled(true);
				view.loadUrl(cmds[1]);
			}
		});
		
		return true;
	}

	/**
	 * Without a banner view no retry is scheduled, so ad loading stops.
	 */
	private void handleOfflineAd()
	{
		RelativeLayout parent = _activity.getBannerView();
		
		if (parent != null)
		{
			_activity.getBannerView().postDelayed(
				new Runnable()
				{
					@Override
					public void run()
					{
						load();
					}
				},
				60000);
		}
	}

	/**
	 * Reports success whenever the banner view exists, even if the posted work later finds the
	 * layout occupied and adds nothing.
	 */
	private boolean handleAdmob(final String[] cmds)
	{
		if (cmds.length < 2)
		{
			return false;
		}
		
		RelativeLayout parent = _activity.getBannerView();
		if (parent != null)
		{
			_activity.getContext().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Skips the add when the layout already holds a view, so replayed or repeated
					// commands don't stack banners.
					if (_activity.getBannerView().getChildCount() == 0)
					{
						AdView adView = new AdView(_activity.getContext());
						// Create an ad.
						adView.setAdSize(AdSize.BANNER);
						adView.setAdUnitId(cmds[1]);
						// Create an ad request.
						AdRequest adRequest = new AdRequest.Builder().build();

						// Start loading the ad in the background.
						adView.loadAd(adRequest);
						// Add the AdView to the view hierarchy.
						_activity.getBannerView().addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						_activity.getBannerView().requestLayout();
					}
				}
			});

			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void onAdLoaded()
	{
		_loaded = true;
	}
	
	/**
	 * The host supplies the layout that receives ad views, the Activity used for UI-thread work
	 * and view construction, and the resources that give the display density.
	 */
	public interface BannerActivity
	{
		RelativeLayout getBannerView();
		Activity getContext();
		Resources getResources();
	}

}
