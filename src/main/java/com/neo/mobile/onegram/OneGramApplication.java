/*
 * Sets up process-wide state at startup: the ad SDK, screen sizes, two notification channels, the
 * default Realm database, bar heights and the audio converter. Static fields expose the app
 * context and the measured bar heights. Other static fields hold state shared with the receivers,
 * such as headset plug state and the last headset-button time.
 */
package com.neo.mobile.onegram;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import cafe.adriel.androidaudioconverter.callback.ILoadCallback;

import com.bumptech.glide.Glide;
import com.facebook.ads.AudienceNetworkAds;
import com.neo.mobile.onegram.db.Migration;
import com.neo.mobile.onegram.utils.CommonUtils;
import com.neo.mobile.onegram.utils.ConverterUtils;
import com.neo.mobile.onegram.utils.NotificationChannelUtil;
import com.neo.mobile.onegram.utils.SizeUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class OneGramApplication extends MultiDexApplication implements Protocol1Gram {
	/**
	 * Null until onCreate runs, so getAppContext cannot be relied on before then.
	 */
	static private Context context;

	final int PlayerInfoDbVersion = 3;
	final String ONEGRAM_DB_NAME = "onegram.realm";
	public static long clickTime;
	public static int headSetState;
	public static Realm realm;
	public static int gStatusBarHeight;
	public static int gSoftKeyNavigationHeight;

	public static Context getAppContext(){
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		AudienceNetworkAds.initialize(this);
		AudienceNetworkAds.isInAdsProcess(this);

		context = getApplicationContext();
		//SizeUtils
		SizeUtils.getInstance().initSizeUtils(context);
		//Notification Channel
		NotificationChannelUtil.setNotiChannel(this, "musicChannel", getString(R.string.str_noti_music_channel));
		NotificationChannelUtil.setNotiChannel(this, "mediaChannel", getString(R.string.str_noti_media_channel));
		//Init Realm
		Realm.init(this);
		// Realm.init must come first. Raising PlayerInfoDbVersion makes Realm run Migration on a
		// database file stored with a lower version.
		RealmConfiguration config = new RealmConfiguration.Builder().name(ONEGRAM_DB_NAME).schemaVersion(PlayerInfoDbVersion).migration(new Migration()).build();
		Realm.setDefaultConfiguration(config);
		//Status Bar Height
		gStatusBarHeight = CommonUtils.getStatusBarHeight(this);
		gSoftKeyNavigationHeight = CommonUtils.getSoftKeyNavigationHeight(this);

		// Both callbacks are empty, so a failed load is ignored and startup continues.
		ConverterUtils.load(this, new ILoadCallback() {
			public void onSuccess() {
			}
			public void onFailure(Exception error) {
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Memory callbacks are passed on to Glide so it can free its image caches.
		Glide.get(this).clearMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		Glide.get(this).trimMemory(level);
	}

}
