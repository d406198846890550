/*
 * Lists articles or child categories from StoryDatabase in a RecyclerView through AdCursorAdapter,
 * filtered by the category, letter or favorites choice that the launching Intent's extras carry.
 * onCreate reads those extras into catId, subset, alefbaId and showFav, then builds the first
 * cursor and the adapter. These fields and searchQuery are passed to queryArticles again on each
 * search change, favorite toggle and resume, and each new cursor is swapped in while the returned
 * one is closed. Back press first closes the sliding menu or search, may show an exit
 * interstitial, and only then leaves.
 */
package com.bririlix.zarbolmasal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appbrain.AppBrain;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.magnetadservices.sdk.MagnetSDK;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellConfiguration;

/**
 * Row and star clicks reach onClick and onClickFav, which are public methods taking a View; the ad
 * manager objects are driven from the lifecycle methods below.
 */
public class CategoryActivity extends AppCompatActivity {

	private ImageView buyButton;
	private SlidingMenu slidingMenu;
	/**
	 * Decrypted purchase state, read in onResume; it is null until the first onResume, and
	 * updateBuyButton needs it set.
	 */
	private String buyStatus;
	private SharedPreferences prefs;
	private StoryDatabase dbHelper;
	/**
	 * Holds the first article cursor, then is reassigned for the category check in onCreate and
	 * the favorite lookup in onClickFav.
	 */
	private Cursor cursor;
	private Toolbar toolbar;
	private TextView titleView;
	/**
	 * Defaults to "0" when the Intent has no cat_id extra.
	 */
	private String catId = "0";
	/**
	 * "1" means rows are child categories that open another CategoryActivity; any other value
	 * means rows open ArticleActivity.
	 */
	private String subset = "0";
	private String headerTitle;
	/**
	 * "1" restricts the list to favorites and picks the favorites title.
	 */
	private String showFav = "0";
	/**
	 * Non-empty means a letter listing; it sets the title and makes back go to AlefbaActivity.
	 */
	private String alefbaId = "";
	/**
	 * Kept so the re-queries in onResume and onClickFav keep the current search filter.
	 */
	private String searchQuery = "";
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created in each onResume and removed in onPause and onDestroy, so no ad refresh fires while
	 * paused.
	 */
	private Runnable refreshRunnable;
	private ImageView menuButton;
	private SearchView searchView;
	private AppUtils uiHelper;
	private AdCursorAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private AdManager adsHelper;

	private InterstitialAdManager interstitialAds;

    // ============================================================
    // Adapter Setup Section
    // ============================================================

    private void setupRecyclerView() {
	    // Defines list of columns from Cursor which will be mapped to view.
	    String[] columnsToBind = { "_id",
			    "title",
			    "visit",
			    "fav" };
	    // Defines list of View IDs which will get the respective columns.
	    int[] viewIdsToBind = { R.id.cat_id, R.id.title, R.id.tv_count, R.id.Fav };
	    // Constructs and binds the adapter to the ListView.
	    adapter = new AdCursorAdapter(this, // Current context (activity)
			    R.layout.cat_item, // View to inflate for each row
			    cursor, // Data cursor
			    columnsToBind, // Column names to bind
			    viewIdsToBind, // View IDs to bind to
			    0, // Flags (usually 0)
			    adsHelper.getNativeAdCount(),
			    adsHelper.getNativeAdWeights());

	    // The adapter above takes the cursor field as it stands and reads native ad settings from
	    // adsHelper, so this runs only after both are set in onCreate.
	    recyclerView = findViewById(R.id.ListView);
	    recyclerView.setHasFixedSize(true);

	    // Set a LayoutManager to manage the position of the items
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Set the adapter to the RecyclerView
	    recyclerView.setAdapter(adapter);
    }

	// ============================================================
	// Helper Methods Section
	// ============================================================

	/** Closes the cursor that swapCursor hands back: the adapter no longer reads it. */
	private static void closeCursor(Cursor old) {
		if (old != null)
			old.close();
	}

	/**
	 * Only the exact string "Purchase done" hides the buy button; any other stored value shows it.
	 */
	private void updateBuyButton() {
		if (!this.buyStatus.equals("Purchase done")) {
			buyButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Finishes first, then starts AlefbaActivity for a letter listing or StartPage otherwise;
	 * CLEAR_TOP removes activities above an existing instance of the target.
	 */
	void navigateBack(boolean isAdShowException) {
		this.finish();
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		Intent intent;
		if (this.alefbaId.length() > 0) {
			intent = new Intent(getBaseContext(), AlefbaActivity.class);
		} else {
			intent = new Intent(getBaseContext(), StartPage.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// ============================================================
	// Override Section
	// ============================================================

    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase)); }

    /**
     * Toggles only on ACTION_DOWN so one press of the menu key opens or closes the menu once, not
     * again on key up; the event still goes to super.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (action == KeyEvent.ACTION_DOWN) {
				slidingMenu.toggle();
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Order matters: open menu, then expanded search, then exit ad, then leaving.
	 */
	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.toggle();
		} else {

			// When searchView.isIconified() is false, back only collapses the search and restores
			// the toolbar views hidden by the search click listener.
			if (!searchView.isIconified()) {
				searchView.onActionViewCollapsed();
				menuButton.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				updateBuyButton();
				return;
			}
			// Type 1 is the exit ad. Leaving happens in onAdFailed or onAdClosed for type 1, so
			// returning here keeps navigateBack from running twice.
			if (interstitialAds.isTimeValidToDisplay() && interstitialAds.hasAdReady()) {
				// showAd returns at once; the actual exit comes later from the listener's
				// placement 1 callbacks.
				interstitialAds.showAd(1, "Exit Ads Show", "exit_ads_show");
				return;
			}

			navigateBack(false);
		}
	}

	/**
	 * With subset "1" this screen finishes and is replaced by a CategoryActivity for the clicked
	 * child, which gets the row's own subset text; otherwise ArticleActivity opens on top and this
	 * screen stays.
	 */
	public void onClick(View view) {

		Intent intent;
		String extraValue;
		String extraKey;
		if (this.subset.equals("1")) {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			intent = new Intent(this.getApplicationContext(), CategoryActivity.class);
			String childCatId = ((TextView) view.findViewById(R.id.cat_id)).getText()
					.toString();
			extraValue = ((TextView) view.findViewById(R.id.subset)).getText()
					.toString();
			intent.putExtra("cat_id", childCatId);
			extraKey = "subset";

		} else {

			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			intent = new Intent(this.getApplicationContext(), ArticleActivity.class);
			intent.putExtra("article_id",
					((TextView) view.findViewById(R.id.cat_id)).getText().toString());
			intent.putExtra("alefba_id", this.alefbaId);
			extraValue = this.showFav;
			extraKey = "ShowFav";
		}

		// The extra's key differs by branch: "subset" for a child category, "ShowFav" for an
		// article.
		intent.putExtra(extraKey, extraValue);

		this.startActivity(intent);
	}

	/**
	 * The clicked view is the star, so the row is its parent and the id comes from the row's
	 * cat_id view.
	 */
	public void onClickFav(View view) {

	    ImageView favView = view.findViewById(R.id.Fav);

        View row = (View) view.getParent();
		TextView tv =  row.findViewById(R.id.cat_id);
		String id = tv.getText().toString();

		// Reuses the cursor field for a one-row lookup, closed at the end of this method.
		cursor = dbHelper.getArticleFavorite(id);
		if (cursor.moveToFirst()) {
			String fav = cursor.getString(cursor.getColumnIndex("fav"));

			// Only "1" counts as favorite; null or any other value is treated as not favorite and
			// set to 1.
			if (fav != null && fav.equals("1")) {
				dbHelper.setFavorite(id, 0);
				uiHelper.setPreferenceValue("FavList", id, 0);
				favView.setImageResource(R.drawable.star2);
				uiHelper.showMessage("از لیست علاقه مندیها حذف شد", Toast.LENGTH_SHORT);

			} else {
				dbHelper.setFavorite(id, 1);
				uiHelper.setPreferenceValue("FavList", id, 1);
				favView.setImageResource(R.drawable.star1);
				uiHelper.showMessage("به لیست علاقه مندیها افزوده شد", Toast.LENGTH_SHORT);
			}
		    // Re-query so a favorites-only list drops an unstarred row at once.
		    closeCursor(adapter.swapCursor(dbHelper.queryArticles(catId, searchQuery, showFav, alefbaId)));
		    adapter.notifyDataSetChanged();
		} else {
			// No database row for this id means nothing was toggled.
			uiHelper.showMessage("بروز اشکال در ذخیره سازی...", Toast.LENGTH_SHORT);
		}
		cursor.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppBrain.init(this);

		// adsHelper has to exist before the ad SDK init that reads its app id and before
		// InterstitialAdManager.
		adsHelper = new AdManager(this, getApplicationContext());


		// Magnet SDK
		MagnetSDK.initialize(getApplicationContext());
		// The AdMob app id comes from adsHelper, so this must follow its creation.
		MobileAds.initialize(this, adsHelper.getAdMobAppId());

		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.cat_main);

		// Tapsell SDK
		TapsellConfiguration configuration = new TapsellConfiguration(getApplicationContext());
		configuration.setDebugMode(false);

		Tapsell.initialize(getApplicationContext(), configuration, "YOUR_TAPSELL_APP_KEY");
		Tapsell.setMaxAllowedBandwidthUsagePercentage(getApplicationContext(), 30);
		// ===========

		this.prefs = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Kept in a local because the title block below still uses it to mark the favorites entry.
		SideMenuManager menuManager = new SideMenuManager(this, this.getApplicationContext());
		this.slidingMenu = menuManager.createSlidingMenu();
        this.uiHelper = new AppUtils(this, this.getApplicationContext());
		this.dbHelper = StoryDatabase.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
		}
		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(this.toolbar);

		buyButton = (ImageView) findViewById(R.id.toolbar_btn_buy);
		menuButton = (ImageView) findViewById(R.id.toolbar_btn1);

		titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText("لیست");
		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CategoryActivity.this.slidingMenu.toggle();
			}
		});


		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CategoryActivity.this.startActivity(AppUtils.getBuyActivityIntent(getApplicationContext()));
			}
		});

		// Event names must be set before ads show so the tracked events carry them.
		interstitialAds = new InterstitialAdManager(this, adsHelper, 2);

		interstitialAds.setEventNames(
				"In App Ads Show", "in_app_ads_show",
				"In App Ads Show Preload", "in_app_ads_show_preload");

		// Placement 1 is the exit ad: failure or close leaves the screen. Other placements load
		// the next ad after failure or close, so one stays ready.
		interstitialAds.setAdStateListener(new InterstitialAdManager.AdStateListener() {
			@Override
			public void onAdLoaded(int placement) {
				Logger.logDebug("AAA", "interstitial_ads onReady : " + interstitialAds.getCurrentAdType());
			}

			@Override
			public void onAdFailed(int placement) {
				if (placement == 1) {
					Logger.logDebug("AAA", "interstitial_ads_exit onFail : " + interstitialAds.getCurrentAdType());
					navigateBack(false);
				} else {
					Logger.logDebug("AAA", "interstitial_ads onFail : " + interstitialAds.getCurrentAdType());
					interstitialAds.loadAd();
				}
			}

			@Override
			public void onAdShown(int placement) {
				Logger.logDebug("AAA", "interstitial_ads onOpen : " + interstitialAds.getCurrentAdType());

			}

			@Override
			public void onAdClosed(int placement) {
				if (placement == 1) {
					Logger.logDebug("AAA", "interstitial_ads_exit onClose : " + interstitialAds.getCurrentAdType());
					navigateBack(true);
				} else {
					Logger.logDebug("AAA", "interstitial_ads onClose : " + interstitialAds.getCurrentAdType());
					interstitialAds.loadAd();
				}
			}
		});

		// Search Action
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setVisibility(View.VISIBLE);
		searchView.setIconified(true);
		// Restores the toolbar views the search click listener hid; returning false keeps
		// SearchView's own collapse behaviour.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				updateBuyButton();
				menuButton.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				return false;
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides toolbar views only when the search has just expanded from its iconified
				// default.
				if (searchView.isIconfiedByDefault() && !searchView.isIconified()) {
					buyButton.setVisibility(View.GONE);
					menuButton.setVisibility(View.GONE);
					titleView.setVisibility(View.GONE);
				}
			}
		});

		SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
			// Query text changed
			@Override
			public boolean onQueryTextChange(String newText) {
				searchQuery = newText;
				Logger.logDebug("AAA", "onQueryTextChange ===" + newText);
				// Each keystroke re-queries; an empty string lists the unfiltered category again.
				closeCursor(adapter.swapCursor(dbHelper.queryArticles(catId, newText, showFav, alefbaId)));
				adapter.notifyDataSetChanged();
				return true;
			}

			// Query submitted
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				Logger.logDebug("AAA", "onQueryTextSubmit");
				closeCursor(adapter.swapCursor(dbHelper.queryArticles(catId, query, showFav, alefbaId)));
				// Clearing focus removes focus from the query field after submit.
				searchView.clearFocus();
				return true;
			}
		};
		searchView.setOnQueryTextListener(listener);


		// Get the intent and read its extras
		final Intent intent = getIntent();
		if (intent.hasExtra("cat_id")) {
			this.catId = intent.getStringExtra("cat_id");
		}

		if (intent.hasExtra("subset")) {
			this.subset = intent.getStringExtra("subset");
		} else {
			this.subset = "0";
		}
		if (intent.hasExtra("alefba_id")) {
			this.alefbaId = intent.getStringExtra("alefba_id");
			// Null or empty becomes "", so the length checks here and in navigateBack always work
			// on a string.
			if (this.alefbaId == null || this.alefbaId.length() == 0) {
				this.alefbaId = "";
			}
		} else {
			this.alefbaId = "";
		}

		if (intent.hasExtra("ShowFav")) {
			this.showFav = intent.getStringExtra("ShowFav");
			// A present but null extra falls back to "0", as an absent one does.
			if (this.showFav == null) {
				this.showFav = "0";
			}
		} else {
			this.showFav = "0";
		}

		Logger.logDebug("AAA", "subset:" + this.subset + "    cat_id:" + this.catId);


		// The letter listing wins over favorites, which wins over the category title, even if more
		// than one extra is set.
		if (alefbaId.length() > 0) {
			titleView.setText("نمایش حرف \" " + alefbaId + " \"");
			slidingMenu.findViewById(R.id.rel_alefba).setBackgroundResource(R.drawable.menu_backg_isselected);
		} else if (this.showFav.equals("1")) {
			headerTitle = "علاقه مندی ها";
			titleView.setText("علاقه مندی ها");
			slidingMenu.findViewById(R.id.rel_Fav).setBackgroundResource(R.drawable.menu_backg_isselected);
			menuManager.setCurrentCategory("1");
		} else  {
			slidingMenu.findViewById(R.id.rel_Start).setBackgroundResource(R.drawable.menu_backg_isselected);
			// This cursor only confirms the category exists. The title is the same generic text
			// for every category, and the cursor is closed and replaced below.
			cursor = this.dbHelper.getCategory(this.catId);
			if (cursor.moveToFirst()) {
				headerTitle = "همه ضرب المثل ها";
				titleView.setText(headerTitle);
			}
			cursor.close();
		}

		// Search starts empty; setupRecyclerView below binds this cursor.
		cursor = this.dbHelper.queryArticles(this.catId, "", this.showFav, this.alefbaId);
		setupRecyclerView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items; the toolbar buttons act as the menu.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes whichever cursor the field last held; adapter cursors are closed when swapped
		// out.
		if (cursor != null) {
			cursor.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}

		handler.removeCallbacks(refreshRunnable);

		interstitialAds.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case 10:
			startActivity(AppUtils.getBuyActivityIntent(getApplicationContext()));
			break;
		// Home toggles the menu and then reaches the default break; every case still goes to
		// super.
		case android.R.id.home:
			this.slidingMenu.toggle();

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		AppUtils.sendActivityOpenBroadcast(this, false);

		// Cancels a pending ad refresh posted less than 1500 ms before pausing.
		handler.removeCallbacks(refreshRunnable);
		interstitialAds.onPause();
		adsHelper.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Tells the interstitial manager the activity is restarting from stopped rather than being
		// created fresh.
		interstitialAds.markLaunchedFromHistory();
	}

	@Override
	public void onResume() {
		super.onResume();

		AppUtils.sendActivityOpenBroadcast(this, true);

		adsHelper.onResume();
		// Purchase state is stored encrypted; read on each resume, as a screen above may buy
		this.buyStatus = UpdateFetcher.decrypt(this.prefs.getString(
				UpdateFetcher.encrypt("BUY_AND_SUPPORT"), 
				UpdateFetcher.encrypt("0")));
		this.updateBuyButton();
		// Ad
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (adsHelper != null) {
					adsHelper.refreshAds();
				}
			}
		};

		handler.postDelayed(refreshRunnable, 1500);
		// Re-queries with the current search text so rows show database changes made while another
		// screen was on top.
		closeCursor(adapter.swapCursor(this.dbHelper.queryArticles(this.catId, searchQuery, this.showFav, this.alefbaId)));
		adapter.notifyDataSetChanged();

		interstitialAds.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period is one Flurry session.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Ad stuff
		adsHelper.onStop();

		FlurryAgent.onEndSession(this);
	}

}
