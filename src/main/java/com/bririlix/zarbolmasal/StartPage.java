/*
 * The app's start screen. onCreate sets up the ad SDKs, preferences and databases. After an app
 * upgrade it copies saved preference lists into the story database. On the first creation in a
 * process it starts MainService. It then wires four menu buttons and may schedule an update dialog
 * or a buy popup. Pressing back closes the sliding menu or opens a rating popup, whose cancel
 * button leads to finishWithExitAd. That method may show an interstitial with placement 1, and the
 * ad listener then ends the activity through exitApp. The lifecycle callbacks forward to the ad
 * managers and to Flurry sessions.
 */
package com.bririlix.zarbolmasal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.appbrain.AppBrain;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.magnetadservices.sdk.MagnetSDK;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.AppConstants.AdNetwork;
import com.bririlix.zarbolmasal.util.InstallDates;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellConfiguration;

public class StartPage extends AppCompatActivity {
	private Typeface typeface;
	private SharedPreferences prefs;
	private SettingsDatabase settings;
	private StoryDatabase database;
	private AppUtils utils;

	private Cursor cursor;
	private Dialog dialog;
	/**
	 * Package-private so code outside this class can reach it. It is set by showBuyPopup and
	 * dismissed in onDestroy.
	 */
	Dialog buyDialog;
	private Dialog exitDialog;
	/**
	 * Alias for this, used inside the anonymous listeners in showRatingPopup, where this would
	 * refer to the listener itself.
	 */
	private Activity activity = this;
	/**
	 * Bound to the main looper, so the delayed update dialog runs on the UI thread. onDestroy
	 * removes its pending callbacks.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private Runnable updatePopupRunnable;
	private Runnable hideRunnable;
	private Handler pendingHandler;
	private Runnable pendingRunnable;

	private RelativeLayout mainLayout;

	private AdManager adsHelper;
	private InterstitialAdManager interstitialAds;
	private SlidingMenu slidingMenu;

	/**
	 * Static, so it is shared by every StartPage instance in the process. onCreate clears it at
	 * its end, so later instances in the same process skip starting MainService.
	 */
	private static boolean firstLaunch = true;
	/**
	 * Holds the result of checkVersionChanged: 1 on the first launch after an upgrade, otherwise
	 * 0. onCreate reads it twice, to restore the lists and to keep the buy popup from showing on
	 * that launch.
	 */
	private int versionState = 0;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that view inflation for this activity passes through ViewPump.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		// Toggling only on ACTION_DOWN makes one press and release toggle the menu once. The event
		// still goes on to super either way.
		if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
			slidingMenu.toggle();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		Logger.logDebug("AAA", "onBackPressed");

		// Back never finishes the activity directly. It only closes an open menu or opens the
		// rating popup, whose cancel button starts the exit path.
		if (slidingMenu.isMenuShowing())
			slidingMenu.toggle();
		else
			showRatingPopup();
	}

	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// adsHelper must exist before MobileAds.initialize, which takes its AdMob app id.
		adsHelper = new AdManager(this, getApplicationContext());

		AppBrain.init(this);
		MagnetSDK.initialize(getApplicationContext());
		MobileAds.initialize(this, adsHelper.getAdMobAppId());

		setContentView(R.layout.start_page_fancy);

		TapsellConfiguration tapsellConfig = new TapsellConfiguration(getApplicationContext());
		tapsellConfig.setDebugMode(false);
		Tapsell.initialize(getApplicationContext(), tapsellConfig, "YOUR_TAPSELL_APP_KEY");
		// Caps Tapsell's bandwidth use at 30 percent.
		Tapsell.setMaxAllowedBandwidthUsagePercentage(getApplicationContext(), 30);

		typeface = AppUtils.getTypeface(getBaseContext(), "ANafis.ttf");

		prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
		utils = new AppUtils(this, getApplicationContext());
		database = StoryDatabase.getInstance(this);
		settings = SettingsDatabase.getInstance(getApplicationContext());

		// Must run after prefs is assigned, because checkVersionChanged reads and writes it.
		versionState = checkVersionChanged();

		// After an upgrade, the comma-separated id lists kept in preferences are replayed into the
		// database. Favorites use mode 1.
		if (versionState == 1) {
			restoreList("FavList", 1);
			restoreList("ReadList", 1);
			restoreList("ReadTimeList", 1);
			restoreList("SendList", 1);
		}

		if (firstLaunch) {
			boolean fetchInStart = true;

			try {
				// Both the setting key and its default are stored in encrypted form through
				// UpdateFetcher. The stored value is decrypted and parsed: 1 means fetch at start,
				// and any other number means don't. A non-numeric value leaves the default of
				// true.
				int settingResult = Integer.parseInt(UpdateFetcher.decrypt(settings.getString(UpdateFetcher.encrypt("FetchSettingInStartApp"), UpdateFetcher.encrypt("1"))));

				if (settingResult == 1)
					fetchInStart = true;
				else
					fetchInStart = false;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// From API 26 onward startForegroundService is used, which requires MainService to
			// call startForeground soon after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(new Intent(getApplicationContext(), MainService.class)
						.putExtra("force_fetch_setting", fetchInStart));
			} else {
				startService(new Intent(getApplicationContext(), MainService.class)
						.putExtra("force_fetch_setting", fetchInStart));
			}
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
			actionBar.hide();

		slidingMenu = new SideMenuManager(this, getApplicationContext()).createSlidingMenu();
		// Highlights the start entry in the side menu, marking the current screen.
		slidingMenu.findViewById(R.id.rel_Start).setBackgroundResource(R.drawable.menu_backg_isselected);

		interstitialAds = new InterstitialAdManager(this, adsHelper, 2);
		interstitialAds.setEventNames(
				"In App Ads Show", "in_app_ads_show",
				"In App Ads Show Preload", "in_app_ads_show_preload");

		// Placement 1 is the exit ad shown by finishWithExitAd. When it closes, the app exits with
		// the message and delay. When it fails, the app exits at once. For any other placement, a
		// new ad is loaded after a close or a failure.
		interstitialAds.setAdStateListener(new InterstitialAdManager.AdStateListener() {
			@Override
			public void onAdClosed(int placement) {
				if (placement == 1) {
					Logger.logDebug("AAA", "interstitial_ads_exit onClose : " + interstitialAds.getCurrentAdType());

					exitApp(true);
				} else {
					Logger.logDebug("AAA", "interstitial_ads onClose : " + interstitialAds.getCurrentAdType());

					interstitialAds.loadAd();
				}
			}

			@Override
			public void onAdLoaded(int placement) {
				Logger.logDebug("AAA", "interstitial_ads onReady : " + interstitialAds.getCurrentAdType());
			}

			@Override
			public void onAdShown(int placement) {
				Logger.logDebug("AAA", "interstitial_ads onOpen : " + interstitialAds.getCurrentAdType());
			}

			@Override
			public void onAdFailed(int placement) {
				if (placement == 1) {
					Logger.logDebug("AAA", "interstitial_ads_exit onFail : " + interstitialAds.getCurrentAdType());

					exitApp(false);
				} else {
					Logger.logDebug("AAA", "interstitial_ads onFail : " + interstitialAds.getCurrentAdType());

					interstitialAds.loadAd();
				}
			}
		});

		Intent intent = getIntent();

		if (intent.hasExtra("fromUpdateNotify")) {
			intent.getBooleanExtra("fromUpdateNotify", false);
		}

		mainLayout = findViewById(R.id.layout_main);

		TextView txt_menu_1 = findViewById(R.id.tv_menu1);
		TextView txt_menu_2 = findViewById(R.id.tv_menu2);
		TextView txt_menu_3 = findViewById(R.id.tv_menu3);
		TextView txt_menu_4 = findViewById(R.id.tv_menu4);
		txt_menu_1.setTypeface(typeface);
		txt_menu_2.setTypeface(typeface);
		txt_menu_3.setTypeface(typeface);
		txt_menu_4.setTypeface(typeface);

		LinearLayout btn_menu_1 = findViewById(R.id.btn_menu1);
		LinearLayout btn_menu_2 = findViewById(R.id.btn_menu2);
		LinearLayout btn_menu_3 = findViewById(R.id.btn_menu3);
		LinearLayout btn_menu_4 = findViewById(R.id.btn_menu4);

		// The first three buttons call exitApp(false), which calls finish(), before starting the
		// next screen. finish only marks the activity as finishing, so startActivity still works,
		// and StartPage does not stay in the back stack.
		btn_menu_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitApp(false);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

				Intent categoryIntent = new Intent(getApplicationContext(), CategoryActivity.class);
				categoryIntent.putExtra("cat_id", "1");
				categoryIntent.putExtra("subset", "0");
				startActivity(categoryIntent);
			}
		});

		btn_menu_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitApp(false);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

				Intent alefbaIntent = new Intent(getApplicationContext(), AlefbaActivity.class);
				alefbaIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(alefbaIntent);
			}
		});

		btn_menu_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitApp(false);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

				// Favorites reuse CategoryActivity, with ShowFav set to "1" and cat_id set to "0".
				Intent favoritesIntent = new Intent(getApplicationContext(), CategoryActivity.class);
				favoritesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				favoritesIntent.putExtra("ShowFav", "1");
				favoritesIntent.putExtra("cat_id", "0");
				startActivity(favoritesIntent);
			}
		});

		btn_menu_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				slidingMenu.toggle();
			}
		});

		prefs.getInt("firstRun1", 0);
		prefs.getInt("firstRun2", 0);

		if (!AppUtils.hasWriteStoragePermission(this)) {
			AppUtils.showPermissionRationale(this);
		}

		// Opening from the update notification goes straight to the market. Otherwise the dialog
		// appears at most once per 3,600,000 ms (60 * 60 * 1000), and only when the remote version
		// is higher than the default. For example, if it was last shown 1,800,000 ms ago, it is
		// skipped.
		long updatePopupLastTime = prefs.getLong("UpdatePopupLastTime", 0);
		boolean updatePopupShown = false;

		if (intent.hasExtra("fromUpdateNotify") && intent.getBooleanExtra("fromUpdateNotify", false)) {
			AppUtils.openMarket(this, false);
			updatePopupShown = true;
		} else {
			if ((System.currentTimeMillis() - updatePopupLastTime) > (60 * (60 * 1000)) &&
					(AppUtils.getDefaultVersion() < AppUtils.getRemoteVersion(getApplicationContext(), settings))) {

				updatePopupShown = true;
				long currentTime = System.currentTimeMillis();
				// The timestamp is saved when the dialog is scheduled, not when it appears, so the
				// hour counts from here.
				prefs.edit().putLong("UpdatePopupLastTime", currentTime).apply();

				updatePopupRunnable = new Runnable() {
					@Override
					public void run() {
						utils.showUpdateDialog(StartPage.this);
					}
				};

				uiHandler.postDelayed(updatePopupRunnable, 1200);
			}
		}

		// The purchase flag is read and compared in its decrypted form. The buy popup needs four
		// things together: no purchase, no update dialog on this launch, FromSplash equal to 1,
		// and a launch that is not the first after an upgrade.
		String buyStatus = UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("0")));

		if (!buyStatus.equals("Purchase done") && !updatePopupShown) {
			intent = getIntent();

			if (intent.hasExtra("FromSplash")) {
				int fromSplash = intent.getIntExtra("FromSplash", 0);

				if (fromSplash == 1 && versionState != 1) {
					// Posting to mainLayout delays the dialog until the view's message queue runs,
					// after onCreate returns.
					mainLayout.post(new Runnable() {
						@Override
						public void run() {
							showBuyPopup(StartPage.this);
						}
					});
				}
			}
		}

		firstLaunch = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


		// Dismissing the dialogs here keeps their windows from outliving the activity. Removing
		// the posted runnables stops the delayed dialog from running on a destroyed activity.
		if (cursor != null) {
			cursor.close();
		}

		if (database != null) {
			database.close();
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (buyDialog != null) {
			buyDialog.dismiss();
			buyDialog = null;
		}

		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}

		if (pendingHandler != null && pendingRunnable != null) {
			pendingHandler.removeCallbacks(pendingRunnable);
		}

		uiHandler.removeCallbacks(updatePopupRunnable);
		uiHandler.removeCallbacks(hideRunnable);

		interstitialAds.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with the same broadcast in onResume, with true, so listeners can track whether
		// this screen is in the foreground.
		AppUtils.sendActivityOpenBroadcast(this, false);

		adsHelper.onPause();

		interstitialAds.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// onRestart runs only when a stopped activity comes back, never on first creation, which
		// makes it the hook to tell interstitialAds about the return.
		interstitialAds.markLaunchedFromHistory();
	}

	@Override
	public void onResume() {
		super.onResume();

		AppUtils.sendActivityOpenBroadcast(this, true);

		adsHelper.onResume();

		interstitialAds.onResume();

		refreshContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session is bracketed by onStart and onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		adsHelper.onStop();

		FlurryAgent.onEndSession(this);
	}

	// Returns 1 when the stored version code is older than the installed one
	int checkVersionChanged() {
		int currentVersion = InstallDates.getVersionCode(getApplicationContext());
		// A stored 0 means nothing was saved before. The current code is written and 0 is
		// returned, so a fresh install restores nothing. For example, stored 5 with installed 6
		// writes 6 and returns 1. An equal or higher stored code returns 0 and writes nothing.
		int previousVersion = prefs.getInt("VersionCode", 0);

		if (previousVersion == 0) {
			prefs.edit().putInt("VersionCode", currentVersion).apply();
			return 0;
		}

		if (previousVersion < currentVersion) {
			prefs.edit().putInt("VersionCode", currentVersion).apply();
			return 1;
		}

		return 0;
	}

	public void finishWithExitAd() {
		boolean handled = false;

		// Exits straight away unless the display window allows it, ads are on and an ad is ready;
		// when the ad is shown, the exit happens later in onAdClosed or onAdFailed with code 1.
		if (interstitialAds.isTimeValidToDisplay() && adsHelper.isAdsEnabled()) {
			handled = true;

			// Under the AdMob exit restriction, the exit ad is shown only when the ready ad is not
			// from AdMob. Otherwise handled falls back to false and the app exits at once.
			if (adsHelper.isAdMobExitRestricted()) {
				if (interstitialAds.hasAdReady()) {
					if (interstitialAds.getCurrentAdType() != AdNetwork.AD_GoogleAdMob) {
						interstitialAds.showAd(1, "Exit Ads Show", "exit_ads_show");
					} else {
						handled = false;
					}
				} else {
					handled = false;
				}
			} else if (interstitialAds.hasAdReady()) {
				interstitialAds.showAd(1, "Exit Ads Show", "exit_ads_show");
			} else {
				handled = false;
			}
		}

		if (!handled) {
			exitApp(false);
		}
	}

	void exitApp(boolean showExitMessage) {
		if (showExitMessage) {
			// Touch is disabled while the toast shows, and finish runs 800 ms later, so the user
			// sees the message and cannot tap during the delay.
			utils.showMessage("در حال خروج...", Toast.LENGTH_SHORT);

			AppUtils.disableWindowTouch(this);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 800);
		} else {
			finish();
		}
	}

	void refreshContent() {

	}

	void restoreList(String prefKey, int mode) {
		String savedIds = prefs.getString(prefKey, "");
		// Splits on commas and trims each piece. Empty pieces are skipped, so "12, 7,,3" gives
		// three database calls, and an empty string gives none. Keys other than the four listed do
		// nothing. mode is used only for FavList.
		String id_str[] = savedIds.trim().split("[,]");

		if (id_str.length > 0) {
			for (int i = 0; i < id_str.length; i++) {
				id_str[i] = id_str[i].trim();
				if (id_str[i] != null && id_str[i].length() > 0) {
					if (prefKey.equals("FavList")) {
						database.setFavorite(id_str[i], mode);
					} else if (prefKey.equals("ReadList")) {
						database.setReadAndVisits(id_str[i]);
					} else if (prefKey.equals("ReadTimeList")) {
						database.setReadTime(id_str[i]);
					} else if (prefKey.equals("SendList")) {
						database.setSendCount(id_str[i]);
					}
				}
			}
		}
	}

	public void showBuyPopup(Context context) {
		buyDialog = new Dialog(context);
		buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		buyDialog.setContentView(R.layout.buy_popup);
		buyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		buyDialog.setCancelable(true);
		buyDialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(buyDialog.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		buyDialog.show();

		Typeface layoutTypeface = AppUtils.getTypeface(context, "");

		TextView txt_buy = buyDialog.findViewById(R.id.tv_buy);
		TextView txt_msg = buyDialog.findViewById(R.id.tv_main_text);
		TextView txt_title = buyDialog.findViewById(R.id.tv_title);

		txt_buy.setTypeface(layoutTypeface);
		txt_msg.setTypeface(layoutTypeface);
		txt_title.setTypeface(layoutTypeface);

		LinearLayout btnBuy = buyDialog.findViewById(R.id.btn_buy);

		// Logs a timed Flurry event, opens the buy screen, then cancels the popup.
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlurryAgent.logEvent("StartPage: Click Buy App", true);
				startActivity(AppUtils.getBuyActivityIntent(getApplicationContext()));
				buyDialog.cancel();
			}
		});
	}

	public void showRatingPopup() {
		dialog = new Dialog(activity); // the field, so that onDestroy dismisses it
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_market_comment_show);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(dialog.getWindow().getAttributes());
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		dialog.show();

		LinearLayout btnCancel = dialog.findViewById(R.id.btnCancel);
		LinearLayout btnOk = dialog.findViewById(R.id.btnOk);


		// If no app can handle the market intent, a toast is shown and the popup stays open.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					activity.startActivity(utils.getMarketIntent());
				} catch (ActivityNotFoundException e) {
					utils.showMessage("مارکتی یافت نشد!", Toast.LENGTH_LONG);
					e.printStackTrace();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel closes the popup and enters the exit path, which may show the exit ad
				// first.
				dialog.cancel();
				finishWithExitAd();
			}
		});
	}
}
