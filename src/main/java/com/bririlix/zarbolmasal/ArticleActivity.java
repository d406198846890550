/*
 * Shows one stored story from StoryDatabase, reached by article id through the launch intent, and
 * handles the reader's actions on it: favourites, sharing, moving to the next or previous story,
 * and a timer-driven auto scroll. onCreate reads the intent extras and SharedPreferences, styles
 * the views, loads the article row through loadArticle, and finds the neighbouring ids by scanning
 * the same list query the category screen would use. Leaving the screen by back, next or previous
 * may first show an exit interstitial; the ad listener then calls navigateAway, which acts on the
 * exitMode field set beforehand. Lifecycle callbacks pair ad, analytics-session and read-time
 * bookkeeping, and onPause/onResume stop and restart auto scrolling from the stored settings.
 */
package com.bririlix.zarbolmasal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.appbrain.AppBrain;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.magnetadservices.sdk.MagnetSDK;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.common.AppHelper;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.bririlix.zarbolmasal.view.InteractiveScrollView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellConfiguration;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAd;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoadListener;
import ir.tapsell.sdk.nativeads.TapsellNativeBannerAdLoader;
import ir.tapsell.sdk.nativeads.views.RatioImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the article row cursor open for the whole life of the screen; onClickFav swaps it and
 * onDestroy closes whichever one is current.
 */
public class ArticleActivity extends AppCompatActivity {

    /**
     * Runs delayedRunnable on the main thread; onPause and onDestroy remove it so an ad refresh
     * does not fire after the screen is gone.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable delayedRunnable;
    private Typeface typeface;
    private TextView titleText, bodyText, sourceText;
    private TextView bodyText2;
    /**
     * articleText holds the body as shared and shown from an asset; shareSubject mirrors the
     * title; articleId comes from the intent and is parsed as an int when searching neighbours.
     */
    private String categoryId = "0", articleText = "", articleTitle, sourceName, shareSubject = "", articleId = "", alefbaId;
    /**
     * Ids of the neighbouring stories in the current list; 0 means there is none, and the
     * next/previous buttons then show an end-of-list message.
     */
    private int nextId = 0, prevId = 0;
    private Toolbar shareToolbar;
    private ImageView menuButton;
    private TextView toolbarTitle;
    private boolean fromNotify;
    private SettingsDatabase settingsDatabase;
    private StoryDatabase database;
    private SharedPreferences prefs;
    private String assetLink;
    private Cursor articleCurLoad;
    private long readStartTime;
    private AppUtils utils;
    private String showFav = "0";
    private String assetPic;
    FrameLayout topAdBox, middleAdBox;
    private Activity thisActivity = this;
    private LinearLayout bottomMenu;
    String adPlacementId;
    /**
     * Set to the time onCreate ran and compared against the exit ad delay, so an exit ad is only
     * considered after the reader has stayed that many seconds.
     */
    private long openTime = 0;
    private InterstitialAdManager interstitialHelper;
    private String fontName;
    private AdManager adsManager;
    private boolean autoScroll = false;
    public ReaderSettings menuHelper;
    // Slide menu
    private SlidingMenu slidingMenu;
    // Scrolling
    private int scrollPeriod = 3;
    private TimerTask scrollTask;
    /**
     * Chosen just before leaving; navigateAway reads it, including when it is called later from
     * the interstitial close or fail callback.
     */
    private AppConstants.ExitMode exitMode = AppConstants.ExitMode.Exit_Normal;
    private int scrollPosition = 0;
    private Timer scrollTimer = null;
    private InteractiveScrollView storyScroll;
    /**
     * Scroll offset recorded when the bottom was reached; nonzero makes scrollStep stop auto
     * scrolling once it gets back to that point.
     */
    private int savedScrollY = 0;

    /**
     * Null-safe cancel, so callers can pass a task or timer that was never created.
     */
    private void cancelTask(TimerTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    private void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Reads the "source", "asset_pic", "asset_link" and "text" columns from the current row of
     * articleCurLoad, so that cursor must already be loaded; titleText, bodyText and bodyText2
     * must also be bound.
     */
    @SuppressLint("NewApi")
    private void loadArticle() {

        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("article_cat", categoryId);
        articleParams.put("article_id", articleId);
        articleParams.put("article_title", articleTitle);
        // Logs one analytics event per opened article with its category, id and title.
        FlurryAgent.logEvent("Article", articleParams);

        // Set Source Name
        sourceName = articleCurLoad.getString(articleCurLoad.getColumnIndex("source"));

        // Sources of two characters or fewer are treated as absent and the whole source box is
        // hidden, not just the text.
        if (sourceName != null && sourceName.length() > 2) {
            sourceText.setText(sourceName);
        } else {
            sourceText.setText("");
            LinearLayout container = (LinearLayout) findViewById(R.id.source_box);
            container.setVisibility(View.GONE);
        }


        // Set Article Title
        titleText.setText(articleTitle);
        shareSubject = articleTitle;
        assetPic = articleCurLoad.getString(articleCurLoad.getColumnIndex("asset_pic"));
        ImageView storyPic = (ImageView) findViewById(R.id.story_pic);

        // A null or empty picture name hides the image view; so do a missing asset (IOException)
        // and a stream that fails to decode (null bitmap).
        if (assetPic == null || assetPic.equals("")) {
            storyPic.setVisibility(View.GONE);
        } else {

            Bitmap bmp = null;

            try {
                InputStream picStream = getAssets().open("content/" + assetPic);
                bmp = BitmapFactory.decodeStream(picStream);
                picStream.close();
                if (bmp != null) {

                    int[] screenSize = AppUtils.getScreenSize(getApplicationContext());

                    storyPic.setImageBitmap(bmp);
                    int screenWidthPixel = screenSize[0];
                    Logger.logDebug("AAA", "  screenWidthPixel=" + screenSize[0] + "     h=" + bmp.getHeight() + "   w=" + bmp.getWidth());

                    ViewGroup.LayoutParams picParams = storyPic.getLayoutParams();

                    // A bitmap wider than half the screen keeps its natural size: with a 1080 px
                    // screen, an 800 px bitmap passes 800 > 540 and gets WRAP_CONTENT both ways.
                    if (bmp.getWidth() > (0.5f * screenWidthPixel)) {
                        picParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        picParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        // An image narrower than half the screen is stretched to exactly half the
                        // screen width, keeping its aspect ratio. Screen 1080, bitmap 300x200: scale =
                        // 540 / 300 = 1.8, so the view is 540x360.
                        float scale = screenSize[0] / 2.0f / bmp.getWidth();
                        picParams.width = (int) (0.5f * screenSize[0]);
                        picParams.height = (int) (scale * bmp.getHeight());
                    }

                    storyPic.setLayoutParams(picParams);
                } else {
                    storyPic.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                storyPic.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }


        // Set Article Content
        assetLink = articleCurLoad.getString(articleCurLoad.getColumnIndex("asset_link")).trim();
        InputStream inputStream = null;

        if (assetLink.equals("no")) {

            String textContent = articleCurLoad.getString(articleCurLoad.getColumnIndex("text"));
            articleText = replaceFontCodes(textContent);
            // This path shows the trimmed raw column text, while articleText, used for sharing,
            // gets the code replacement instead.
            bodyText.setText(formatText(textContent));

        } else {

            assetLink = "content/" + assetLink;

            try {
                AssetManager assetManager = getApplicationContext().getAssets();
                inputStream = assetManager.open(assetLink);

                // Sizes the buffer from available() and decodes the bytes with the platform
                // default charset.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);

                String fileContent = new String(buffer);
                articleText = replaceFontCodes(fileContent);

                bodyText.setText(articleText);
                bodyText2.setVisibility(View.GONE);
                // Returns early after success, so the hide of bodyText2 below only runs for the
                // database path and after a read error; this line does the hiding itself.
                return;

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading the asset leaves articleText unchanged and shows a
                // fixed error line in place of the story.
                bodyText.setText("Error: can't show content.");
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        bodyText2.setVisibility(View.GONE);

    }

    /**
     * Builds a plain-text send intent: subject is the title, body is the title, a newline,
     * articleText and a fixed footer ending in the store URL from AppUtils.
     */
    private Intent createShareIntent() {
        String more_info = "\nمنبع: برنامه اندروید داستان شب\n" + AppUtils.getPlayStoreUrl(getApplicationContext());
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        share.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject + "\n" + articleText + more_info);
        share.setType("text/plain");
        return share;
    }

    /*
     * Get rid of trailing empty lines
     */

    private CharSequence trimTrailingNewlines(CharSequence charSequence) {
        // Strips only '\n' characters from the end, one at a time: "abc\n\n" becomes "abc",
        // "abc\r\n" becomes "abc\r", and an all-newline string becomes empty.
        while (charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n') {
            charSequence = charSequence.subSequence(0, charSequence.length() - 1);
        }

        return charSequence;
    }

    /*
     * Converts a pixel size to dp and scales it by the given factor
     */

    public static int scaleSize(int size, float scaleTo) {

        // Uses the system display density, not this activity's resources: with density 2.0, size
        // 40 and scaleTo 1.408, 40 / 2 = 20, times 1.408 = 28.16, truncated to 28.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (scaleTo * (size / density));
    }

    /**
     * Shared across the ad callback: set by loadTapsellBanner before the request and read when the
     * ad is filled.
     */
    boolean animateBanner = false;

    /**
     * Picks one of three layouts at random, each with its own placement id; variants 2 and 3
     * animate the banner, and variant 3 uses the big3 templates and a close button.
     */
    private void loadTapsellBanner(FrameLayout bannerBox, FrameLayout boxContainer) {

        // Any value other than 2 or 3 falls to the else branch and uses variant 1 settings.
        int variant = AppHelper.randomInRange(1, 3);

        int contentTemp = R.layout.tapsell_content_banner_ad_template_big2;
        int appTemp = R.layout.tapsell_app_installation_banner_ad_template_big2;


        if (variant == 2) {
            adPlacementId = "YOUR_TAPSELL_ZONE_ID_2";
            animateBanner = true;

        } else if (variant == 3) {
            adPlacementId = "YOUR_TAPSELL_ZONE_ID_3";
            animateBanner = true;
            contentTemp = R.layout.tapsell_content_banner_ad_template_big3;
            appTemp = R.layout.tapsell_app_installation_banner_ad_template_big3;

        } else {
            adPlacementId = "YOUR_TAPSELL_ZONE_ID_1";
            animateBanner = false;
        }


        final TapsellNativeBannerAdLoader.Builder builder = new TapsellNativeBannerAdLoader.Builder();
        builder.setContentViewTemplate(contentTemp);
        builder.setAppInstallationViewTemplate(appTemp);

        builder.loadAd(thisActivity, adPlacementId, new TapsellNativeBannerAdLoadListener() {

            @Override
            public void onRequestFilled(TapsellNativeBannerAd ad) {
                Logger.logInfo("AAA", "tapsell Banner AdView Available");
                FlurryAgent.logEvent("Tapsell:Reading Top Banner" + variant + " show", true);
                // The ad is placed into bannerBox while the outer boxContainer, hidden in
                // onCreate, is only made visible once an ad has actually arrived.
                ad.addToParentView(bannerBox);
                boxContainer.setVisibility(View.VISIBLE);

                if (variant == 3) {
                    ImageView closeBtn = (ImageView) ad.findViewById(R.id.tapsell_close);
                    closeBtn.setVisibility(View.VISIBLE);

                    closeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing empties the inner banner box; the outer container keeps its
                            // VISIBLE state.
                            if (bannerBox != null) {
                                bannerBox.removeAllViews();
                            }
                        }
                    });
                }


                if (animateBanner) {


                    // Waits one second after the ad is added before finding its logo and banner
                    // views and animating them.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (ad == null) {
                                return;
                            }

                            final ImageView logo = (ImageView) ad.findViewById(R.id.tapsell_nativead_logo);
                            final RatioImageView mainBanner = (RatioImageView) ad.findViewById(R.id.tapsell_nativead_banner);

                            // Slides the banner image up by half its own height and back, 7 s each
                            // way, repeating forever; fillAfter keeps the shifted position between
                            // frames.
                            TranslateAnimation ta = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.5f);
                            ta.setInterpolator(new LinearInterpolator());
                            ta.setRepeatCount(Animation.INFINITE);
                            ta.setRepeatMode(Animation.REVERSE);
                            ta.setFillAfter(true);
                            ta.setDuration(7000);
                            mainBanner.startAnimation(ta);

                            //Badge Animation
                            if (variant == 2) {
                                // Variant 2 pulses the logo between full size and 92% around its
                                // centre every 1.3 s; variant 3 hides the logo instead.
                                ScaleAnimation sa = new ScaleAnimation(1.0f, 0.92f, 1.0f, 0.92f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                sa.setInterpolator(new LinearInterpolator());
                                sa.setRepeatCount(Animation.INFINITE);
                                sa.setRepeatMode(Animation.REVERSE);
                                sa.setFillAfter(true);
                                sa.setDuration(1300);
                                logo.startAnimation(sa);
                            } else {
                                logo.setVisibility(View.GONE);
                            }
                        }
                    }, 1000);
                }


            }

            // Failures and empty fills are only logged and counted, leaving the ad box hidden.
            @Override
            public void onError(String error) {
                Logger.logInfo("AAA", "tapsel banner Error: " + error);
                FlurryAgent.logEvent("Tapsell:Reading Top Banner" + variant + " Error", true);
            }

            @Override
            public void onNoAdAvailable() {
                Logger.logInfo("AAA", "No tapsell Banner Ad Available!");
                FlurryAgent.logEvent("TapSell:Reading Top Banner" + variant + " NoAd", true);
            }

            @Override
            public void onNoNetwork() {
                Logger.logInfo("AAA", "No Network Available");
            }

        });
    }

    /**
     * Called from onResume, so returning from the settings menu picks up both the on/off switch
     * and the speed level.
     */
    void applyScrollSettings() {
        autoScroll = prefs.getBoolean("ReadingScrollControl", false);
        scrollPeriod = prefs.getInt("ReadingScrollPeriodPercent", 3);

        if (autoScroll) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    // Replaces the numeric codes stored in the text with their Persian letters
    String replaceFontCodes(String text) {

        return text
                .replace("328950", "ب")
                .replace("15098", "ر")
                .replace("6703", "د")
                .replace("1287", "ش")
                .toString();
    }

    /**
     * First-run hint: the int flag "firstRun4" is written as 1 before the menu opens, so the
     * sliding menu pops open once, 800 ms after the screen is built.
     */
    void showMenuHint() {
        boolean firstRunFlag4 = prefs.getInt("firstRun4", 0) < 1;

        if (firstRunFlag4) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    prefs.edit().putInt("firstRun4", 1).apply();
                    slidingMenu.showMenu();
                }
            }, 800);
        }
    }

    /**
     * One auto-scroll tick, run on the UI thread: moves the scroll view down by one pixel from its
     * current offset.
     */
    public void scrollStep() {

        scrollPosition = storyScroll.getScrollY() + 1;

        // After the bottom was reached, savedScrollY holds that offset; if it is 2400 and the next
        // position would be 2400 or more, scrolling stops and the marker is cleared so a later run
        // can scroll freely.
        if (savedScrollY != 0 && scrollPosition >= savedScrollY) {
            stopAutoScroll();
            savedScrollY = 0;
        } else {
            storyScroll.scrollTo(0, scrollPosition);
        }


    }

    /**
     * Finishes this screen first, then starts the target; for next or previous it passes the same
     * letter, favourite filter and notify flag so the new screen builds the same list and can keep
     * navigating.
     */
    void navigateAway(boolean switchActivity) {

        Intent intent;

        switch (exitMode) {
            case Exit_Next:
                // Close Current activity
                finish();
                // Next slides in from the right, previous from the left.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

                // Launch next article
                intent = new Intent(getApplicationContext(), ArticleActivity.class);
                intent.putExtra("alefba_id", alefbaId);
                intent.putExtra("article_id", nextId + "");
                intent.putExtra("ShowFav", showFav);
                intent.putExtra("FromNotify", fromNotify);
                startActivity(intent);
                break;

            case Exit_Prev:
                // Close Current activity
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                // Launch previous article
                intent = new Intent(getApplicationContext(), ArticleActivity.class);
                intent.putExtra("alefba_id", alefbaId);
                intent.putExtra("article_id", prevId + "");
                intent.putExtra("ShowFav", showFav);
                intent.putExtra("FromNotify", fromNotify);
                startActivity(intent);
                break;

            default:
                // Close Current activity
                finish();
                // Launch last category
                if (!fromNotify) return;

                intent = new Intent(getApplicationContext(), CategoryActivity.class);
                intent.putExtra("alefba_id", alefbaId);
                intent.putExtra("cat_id", categoryId);
                intent.putExtra("subset", "0");
                intent.putExtra("FromNotify", fromNotify);
                startActivity(intent);
                break;
        }
    }

    /**
     * Increments the share count in the database, reads the new value back and mirrors it into the
     * "SendList" preference entry keyed by article id.
     */
    void markSent() {
        database.incrementSendCount(articleId);
        Cursor cursor = database.getArticleStats(articleId);
        int value = cursor.getInt(cursor.getColumnIndex("send"));
        utils.updatePreferenceValue("SendList", articleId, value);
        cursor.close();
    }

    /**
     * Same pattern for the visit counter, mirrored into "ReadList"; onCreate calls it once per
     * opened story.
     */
    void markVisited() {
        database.markVisited(articleId);
        Cursor cursor = database.getArticleStats(articleId);
        int value = cursor.getInt(cursor.getColumnIndex("visit"));
        utils.updatePreferenceValue("ReadList", articleId, value);
        cursor.close();
    }

    /**
     * Adds the seconds to the stored total and mirrors the new total into "ReadTimeList".
     */
    void saveReadTime(int seconds) {
        database.addReadTime(articleId, seconds);
        Cursor cursor = database.getArticleStats(articleId);
        int value = cursor.getInt(cursor.getColumnIndex("read_time"));
        utils.updatePreferenceValue("ReadTimeList", articleId, value);
        cursor.close();
    }

    public void setLineSpacing(int value) {
        // The setting maps to a line-spacing multiplier of 1 + value / 10: a value of 5 gives 1.5
        // times the normal spacing.
        bodyText.setLineSpacing(0, 1 + (value / 10.0f));
        bodyText2.setLineSpacing(0, 1 + (value / 10.0f));
    }

    /**
     * Stops before restarting because startAutoScroll does nothing while a timer exists, so the
     * new period would otherwise not take effect.
     */
    public void setScrollPeriod(int value) {
        autoScroll = prefs.getBoolean("ReadingScrollControl", false);
        scrollPeriod = value;
        stopAutoScroll();
        if (autoScroll) {
            startAutoScroll();
        }
    }

    public void setTextSize(int value) {
        float size = value;
        // TextView.setTextSize(float) uses scaled pixels, so the value is in sp; the title gets
        // the same size as the body.
        bodyText.setTextSize(size);
        bodyText2.setTextSize(size);
        titleText.setTextSize(size);
    }

    void applyFullScreen() {

        // Defaults to full screen (1): the toolbar is hidden and the share icon in the bottom menu
        // takes its place; any other value shows the toolbar and hides that icon.
        int fullScreen = prefs.getInt("FullScreen", 1);

        if (fullScreen == 1) {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.menuShare)).setVisibility(View.VISIBLE);
            // Clears the opposite window flag before adding one, since both flags set at once
            // would conflict.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            AppUtils.setImmersiveMode(this);
        } else {
            findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.menuShare)).setVisibility(View.GONE);
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            AppUtils.setLayoutStable(this);
        }

    }

    /**
     * Reads titleText, bodyText, bodyText2 and sourceText, so it must run after onCreate binds
     * them.
     */
    void applyTheme() {
        int nightMode = prefs.getInt("NightMode", 0);
        int theme = prefs.getInt("Theme", 3);

        RelativeLayout main = (RelativeLayout) findViewById(R.id.layout_linear);
        LinearLayout titleBox = (LinearLayout) findViewById(R.id.title_box);
        LinearLayout storyBox = (LinearLayout) findViewById(R.id.story_box);

        // Night mode 0 uses dark text on a light title box; any other value uses light text on a
        // dark title box.
        if (nightMode == 0) {
            titleBox.setBackgroundResource(R.drawable.bg_article_title_light);
            titleText.setTextColor(getResources().getColor(R.color.gray1));
            bodyText.setTextColor(getResources().getColor(R.color.gray1));
            bodyText2.setTextColor(getResources().getColor(R.color.gray1));
            sourceText.setLinkTextColor(getResources().getColor(R.color.gray1));
        } else {
            titleBox.setBackgroundResource(R.drawable.bg_article_title_dark);
            titleText.setTextColor(getResources().getColor(R.color.white1));
            bodyText.setTextColor(getResources().getColor(R.color.white1));
            bodyText2.setTextColor(getResources().getColor(R.color.white1));
            sourceText.setLinkTextColor(getResources().getColor(R.color.white1));
        }

        int[] screenSize = AppUtils.getScreenSize(getApplicationContext());
        int screenWidthPixel = screenSize[0];
        int screenHeightPixel = screenSize[1];

        // Padding scales with the screen relative to the fixed reference size: a 1080 px wide
        // screen gives 1080 / 767 ≈ 1.408.
        float screenScaleModelW = screenWidthPixel / 767f;
        float screenScaleModelH = screenHeightPixel / 988f;

        // Default theme is 3; themes 1 to 7 replace the title background with the borderless one,
        // and a value outside 0 to 7 leaves background and padding as the layout set them.
        switch (theme) {
            case 0:
                storyBox.setPadding(0, 0, 0, 0);
                // Theme 0 is the only plain colour background and the only one that keeps the
                // night-mode title background.
                main.setBackgroundColor(nightMode == 0 ? getResources().getColor(R.color.white1) : getResources().getColor(R.color.gray0));
                break;

            case 1:
                main.setBackgroundResource(R.drawable.bg1);
                storyBox.setPadding(scaleSize(40, screenScaleModelW), scaleSize(70, screenScaleModelH), scaleSize(40, screenScaleModelW), scaleSize(20, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;

            case 2:
                main.setBackgroundResource(R.drawable.bg2);
                storyBox.setPadding(scaleSize(30, screenScaleModelW), scaleSize(30, screenScaleModelH), scaleSize(30, screenScaleModelW), scaleSize(20, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;

            case 3:
                main.setBackgroundResource(R.drawable.bg3);
                storyBox.setPadding(scaleSize(30, screenScaleModelW), scaleSize(30, screenScaleModelH), scaleSize(30, screenScaleModelW), scaleSize(20, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;

            case 4:
                main.setBackgroundResource(R.drawable.bg4);
                storyBox.setPadding(scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH), scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;

            case 5:
                main.setBackgroundResource(R.drawable.cat_bg);
                storyBox.setPadding(scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH), scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;

            case 6:
                main.setBackgroundResource(R.drawable.bg6);
                storyBox.setPadding(scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH), scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;

            case 7:
                main.setBackgroundResource(R.drawable.bg7);
                storyBox.setPadding(scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH), scaleSize(5, screenScaleModelW), scaleSize(5, screenScaleModelH));
                titleBox.setBackgroundResource(R.drawable.bg_article_title_no_border);
                break;
        }

    }


    /**
     * Creates a timer only when none is running, so repeated calls from touch moves do not stack
     * timers.
     */
    public void startAutoScroll() {
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            final Runnable tickRunnable = new Runnable() {
                public void run() {
                    scrollStep();
                }
            };

            cancelTask(scrollTask);
            scrollTask = new TimerTask() {
                public void run() {
                    // The timer thread must not touch views, so each tick is posted to the UI
                    // thread.
                    runOnUiThread(tickRunnable);
                }
            };

            // Speed levels 1 to 6 map to 70, 50, 35, 20, 10 and 5 ms per one-pixel step; any other
            // value uses 30 ms. Level 4 moves 1 px every 20 ms, about 50 px per second.
            int period = 30;

            if (scrollPeriod == 6) {
                period = 5;
            } else if (scrollPeriod == 5) {
                period = 10;
            } else if (scrollPeriod == 4) {
                period = 20;
            } else if (scrollPeriod == 3) {
                period = 35;
            } else if (scrollPeriod == 2) {
                period = 50;
            } else if (scrollPeriod == 1) {
                period = 70;
            }

            // First tick after 30 ms, then at a fixed period.
            scrollTimer.schedule(scrollTask, 30, period); //execute in every period ms
        }
    }

    public void stopAutoScroll() {
        if (scrollTimer != null) {
            // Only the timer is dropped; the old task is cancelled by cancelTask before the next
            // one is created.
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept inflation of this screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Shows the bottom menu, keeps it for 3 s, fades it out over 0.5 s and then removes it;
     * clearAnimation first makes a repeated call restart the timing instead of finishing the old
     * fade.
     */
    void fadeOutMenu() {
        bottomMenu.clearAnimation();
        bottomMenu.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(500);
        anim.setStartOffset(3000);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomMenu.setVisibility(View.GONE);
            }
        });
        bottomMenu.startAnimation(anim);
    }

    CharSequence formatText(String textContent) {
        return trimTrailingNewlines(textContent);
    }

    /**
     * Only the key-down of the hardware menu key toggles the sliding menu; the event still goes to
     * the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN) {
            slidingMenu.toggle();
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Order matters: an open sliding menu closes first; otherwise an exit ad is tried when the
     * interstitial manager allows it, openTime is past the fixed threshold and the reader has
     * stayed at least the exit delay in seconds; in every other case the screen leaves at once.
     */
    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();

        } else if (interstitialHelper.isTimeValidToDisplay() && openTime > 1378993700000f && ((System.currentTimeMillis() - openTime) / 1000.0) >= adsManager.getExitAdDelay()) {

            // With no ad loaded the exit happens now; when an ad is shown, navigateAway runs later
            // from the listener's close or fail callback for placement 1.
            if (!interstitialHelper.hasAdReady()) {
                navigateAway(false);
                return;
            }

            interstitialHelper.showAd(1, "Exit Ads Show", "exit_ads_show");

        } else {
            navigateAway(false);
        }

    }

    /**
     * Toggles the favourite flag: re-reads the row, flips "fav" between 1 and 0 in the database
     * and in the "FavList" preference, and swaps the icon to match.
     */
    public void onClickFav(View v) {

        // Update current article
        ImageView imageView = (ImageView) findViewById(R.id.menuFav);

        // The result replaces articleCurLoad, closed first, so that onDestroy closes it.
        articleCurLoad.close();
        articleCurLoad = database.getArticleFavorite(articleId);

        // An empty result shows a storage error and changes nothing.
        if (!articleCurLoad.moveToFirst()) {
            utils.showMessage("بروز اشکال در ذخیره سازی...", Toast.LENGTH_SHORT);
        } else {
            String fav = articleCurLoad.getString(articleCurLoad.getColumnIndex("fav"));
            // Any value other than "1", null included, counts as not favourite, so the click adds
            // it.
            if (fav != null && fav.equals("1")) {
                database.setFavorite(articleId, 0);
                utils.setPreferenceValue("FavList", articleId, 0);
                imageView.setImageResource(R.drawable.i_btn_fav);
                utils.showMessage("از لیست علاقه مندیها حذف شد", Toast.LENGTH_SHORT);
            } else {
                database.setFavorite(articleId, 1);
                utils.setPreferenceValue("FavList", articleId, 1);
                imageView.setImageResource(R.drawable.i_btn_fav_enable);
                utils.showMessage("به لیست علاقه مندیها افزوده شد", Toast.LENGTH_SHORT);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // SDKs are initialised before the layout is set; the AdManager is created before MobileAds
        // since it supplies the app id.
        AppBrain.init(this);

        adsManager = new AdManager(this, getApplicationContext());
        MagnetSDK.initialize(getApplicationContext());
        MobileAds.initialize(this, adsManager.getAdMobAppId());
        setContentView(R.layout.article);


        TapsellConfiguration tapsellConfiguration = new TapsellConfiguration(getApplicationContext());
        tapsellConfiguration.setDebugMode(false);
        Tapsell.initialize(getApplicationContext(), tapsellConfiguration, "YOUR_TAPSELL_APP_KEY");
        Tapsell.setMaxAllowedBandwidthUsagePercentage(getApplicationContext(), 30);

        prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        settingsDatabase = SettingsDatabase.getInstance(getApplicationContext());
        utils = new AppUtils(this, getApplicationContext());
        // Starts with the ad manager inactive; onResume and the delayed refresh drive it
        // afterwards.
        adsManager.setActive(false);

        // Get user settings
        AppUtils.getTypeface(this, "");
        // Falls back to the bundled font name when none is stored; the same typeface is applied to
        // title and both body views.
        fontName = prefs.getString("ArticleFont", "ANafis.ttf");
        typeface = AppUtils.getTypeface(getApplicationContext(), fontName);
        String alignStr = prefs.getString("TextAlign", "");
        boolean showFirstRunFlag1 = prefs.getInt("firstRun1", 0) < 1;

        // Initialize components
        bottomMenu = (LinearLayout) findViewById(R.id.menuBottom);

        sourceText = (TextView) findViewById(R.id.source);
        titleText = (TextView) findViewById(R.id.main_title);
        bodyText = (TextView) findViewById(R.id.main_text);
        bodyText2 = (TextView) findViewById(R.id.main_text2);
        titleText.setTypeface(typeface);
        bodyText.setTypeface(typeface);
        bodyText2.setTypeface(typeface);

        menuHelper = new ReaderSettings(this, getApplicationContext());
        // Set before createSlidingMenu so the flag is in place when the menu is built.
        menuHelper.touchModeAbove = false;
        slidingMenu = menuHelper.createSlidingMenu();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        }

        shareToolbar = (Toolbar) findViewById(R.id.toolbar_share);
        setSupportActionBar(shareToolbar);

        // Builds the interstitial manager before the buttons below, since their click handlers and
        // onBackPressed call it.
        interstitialHelper = new InterstitialAdManager(this, adsManager, 2);

        interstitialHelper.setEventNames(
                "In App Ads Show",
                "in_app_ads_show",
                "In App Ads Show Preload",
                "in_app_ads_show_preload");

        interstitialHelper.setAdStateListener(new InterstitialAdManager.AdStateListener() {

            @Override
            public void onAdClosed(int placement) {

                // Placement 1 is the exit ad: closing it completes the pending exit with
                // navigateAway, while any other placement just loads the next ad.
                if (placement == 1) {

                    Logger.logDebug("AAA", "interstitial_ads_exit onClose : " + interstitialHelper.getCurrentAdType());
                    navigateAway(true);

                } else {

                    Logger.logDebug("AAA", "interstitial_ads onClose : " + interstitialHelper.getCurrentAdType());
                    interstitialHelper.loadAd();
                }
            }

            @Override
            public void onAdLoaded(int placement) {
                Logger.logDebug("AAA", "interstitial_ads onReady : " + interstitialHelper.getCurrentAdType());
            }

            @Override
            public void onAdShown(int placement) {
                Logger.logDebug("AAA", "interstitial_ads onOpen : " + interstitialHelper.getCurrentAdType());
            }

            @Override
            public void onAdFailed(int placement) {
                // A failed exit ad still lets the reader leave; other placements retry loading.
                if (placement == 1) {

                    Logger.logDebug("AAA", "interstitial_ads_exit onFail : " + interstitialHelper.getCurrentAdType());
                    navigateAway(false);

                } else {

                    Logger.logDebug("AAA", "interstitial_ads onFail : " + interstitialHelper.getCurrentAdType());
                    interstitialHelper.loadAd();
                }
            }
        });

        ImageView buyButton = (ImageView) findViewById(R.id.toolbar_btn_buy);
        menuButton = (ImageView) findViewById(R.id.toolbar_btn1);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText("داستان");

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });

        // check store state
        String storeValue = prefs.getString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("0"));

        if (!UpdateFetcher.decrypt(storeValue).equals("Purchase done")) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(AppUtils.getBuyActivityIntent(getApplicationContext()));
                }
            });
        } else {
            buyButton.setVisibility(View.GONE);
        }


        final FrameLayout tapsellTop = (FrameLayout) findViewById(R.id.tapsell_ads_top);

        topAdBox = (FrameLayout) findViewById(R.id.tapsell_ads_box_top);
        topAdBox.setVisibility(View.GONE);

        middleAdBox = (FrameLayout) findViewById(R.id.tapsell_ads_box_middle);
        middleAdBox.setVisibility(View.GONE);

        // Recorded before any ad check so the exit-ad delay counts from when the screen was
        // created.
        openTime = System.currentTimeMillis();

        Intent launchIntent = getIntent();
        if (launchIntent.hasExtra("article_id")) {
            articleId = launchIntent.getStringExtra("article_id");
        }

        if (launchIntent.hasExtra("FromNotify")) {
            fromNotify = launchIntent.getBooleanExtra("FromNotify", false);
        }

        if (launchIntent.hasExtra("alefba_id")) {
            alefbaId = launchIntent.getStringExtra("alefba_id");
            // An empty or null letter id becomes "", the value used when the extra is absent, so
            // the list query always gets a non-null filter.
            if (alefbaId == null || alefbaId.length() == 0) {
                alefbaId = "";
            }
        } else {
            alefbaId = "";
        }

        if (launchIntent.hasExtra("ShowFav")) {
            showFav = launchIntent.getStringExtra("ShowFav");
            if (showFav == null) {
                showFav = "0";
            }
        }

        boolean keepScreenOn = (prefs.getInt("KeepScreenOn", 0) == 1);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // Theme and full-screen state are applied once the text views exist; applyFullScreen runs
        // again on every resume.
        applyTheme();
        applyFullScreen();

        // Initialize Database
        database = StoryDatabase.getInstance(this);

        // Current Article
        articleCurLoad = database.getArticle(articleId);
        categoryId = articleCurLoad.getString(articleCurLoad.getColumnIndex("cat"));
        articleTitle = articleCurLoad.getString(articleCurLoad.getColumnIndex("title"));
        String isFav = articleCurLoad.getString(articleCurLoad.getColumnIndex("fav"));
        ImageView favImage = (ImageView) findViewById(R.id.menuFav);
        favImage.setImageResource(isFav != null && isFav.equals("1") ? R.drawable.i_btn_fav_enable : R.drawable.i_btn_fav);
        toolbarTitle.setText(articleCurLoad.getString(articleCurLoad.getColumnIndex("cat_title")));

        // Load article items
        loadArticle();
        // Counted only after the content was loaded into the views.
        markVisited();

        // Initialize next and previous IDs
        Cursor articleCurSelect = database.queryArticles(categoryId, "", showFav, alefbaId);
        int currentPos = -1;

        if (articleCurSelect.moveToFirst()) {

            do {
                int currentId = articleCurSelect.getInt(articleCurSelect.getColumnIndex("_id"));

                // Rows [5, 9, 12] with articleId "9" stop at position 1; next becomes 12 and
                // previous 5. For the last row 12 the test 2 + 1 + 1 <= 3 fails and nextId stays
                // 0. If the id is absent, currentPos stays -1, so nextId becomes the first row's
                // id and prevId stays 0.
                if (currentId == Integer.parseInt(articleId)) {
                    currentPos = articleCurSelect.getPosition();
                    break;
                }

            } while (articleCurSelect.moveToNext());

            if ((currentPos + 1) + 1 <= articleCurSelect.getCount()) {
                articleCurSelect.moveToPosition(currentPos + 1);
                nextId = articleCurSelect.getInt(articleCurSelect.getColumnIndex("_id"));
            }

            if (currentPos - 1 >= 0) {
                articleCurSelect.moveToPosition(currentPos - 1);
                prevId = articleCurSelect.getInt(articleCurSelect.getColumnIndex("_id"));
            }
        }

        articleCurSelect.close();

        // Next/Prev button clicks
        findViewById(R.id.menuPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (prevId <= 0) {
                    utils.showMessage("ابتدای لیست داستان ها...", Toast.LENGTH_SHORT);
                    return;
                }

                // exitMode is set before any ad is shown, because the ad close or fail callback
                // calls navigateAway later and reads it then.
                exitMode = AppConstants.ExitMode.Exit_Prev;

                // Leaves at once unless all three exit-ad conditions of onBackPressed hold; a
                // missing ready ad also leaves at once.
                if (!interstitialHelper.isTimeValidToDisplay() || openTime <= 1378993700000f || ((System.currentTimeMillis() - openTime) / 1000.0) < adsManager.getExitAdDelay()) {
                    navigateAway(false);
                    return;
                }

                if (!interstitialHelper.hasAdReady()) {
                    navigateAway(false);
                    return;
                }

                interstitialHelper.showAd(1, "Exit Ads Show", "exit_ads_show");
            }
        });


        findViewById(R.id.menuNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same flow as the previous button, toward nextId.
                if (nextId <= 0) {
                    utils.showMessage("انتهای لیست داستان ها...", Toast.LENGTH_SHORT);
                    return;
                }

                exitMode = AppConstants.ExitMode.Exit_Next;

                if (!interstitialHelper.isTimeValidToDisplay() || openTime <= 1378993700000f || ((System.currentTimeMillis() - openTime) / 1000.0) < adsManager.getExitAdDelay()) {
                    navigateAway(false);
                    return;
                }

                if (!interstitialHelper.hasAdReady()) {
                    navigateAway(false);
                    return;
                }

                interstitialHelper.showAd(1, "Exit Ads Show", "exit_ads_show");
            }
        });

        findViewById(R.id.menuShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the share as soon as the chooser is started, with an empty target since
                // the chosen app is not known here.
                startActivity(createShareIntent());
                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("article_cat", categoryId);
                articleParams.put("article_id", articleId);
                articleParams.put("shareTarget", "");
                FlurryAgent.logEvent("ArticleShare", articleParams);
                markSent();
            }
        });

        // Open Menu Button
        final ImageView openMenu = (ImageView) findViewById(R.id.open_menu);
        openMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });

        // The floating open-menu button stays for 3.5 s, fades over 1.5 s and is then removed for
        // the rest of the visit.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(1500);
        anim.setStartOffset(3500);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openMenu.setVisibility(View.GONE);
            }
        });
        openMenu.startAnimation(anim);

        // Setup scroller
        storyScroll = (InteractiveScrollView) findViewById(R.id.story_scroll);
        fadeOutMenu();
        showMenuHint();

        // Reaching the bottom records the offset and stops auto scrolling; scrollStep uses that
        // offset if scrolling is restarted.
        storyScroll.setOnBottomReachedListener(
                new InteractiveScrollView.OnBottomReachedListener() {
                    @Override
                    public void onBottomReached() {

                        savedScrollY = storyScroll.getScrollY();
                        stopAutoScroll();

                    }
                }
        );


        storyScroll.setOnTouchListener(new View.OnTouchListener() {
            // Y of the last touch-down, kept per listener so ACTION_UP can tell a tap from a drag.
            float downY = 0f;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = motionEvent.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // A tap counts only when down and up have exactly the same y; it brings
                        // back the bottom menu only in the lowest 15% of the view: height 1000 and
                        // y 900 gives 0.9 > 0.85.
                        if (downY == motionEvent.getY() && ((motionEvent.getY()) / (view.getBottom() - view.getTop()) > 0.85f)) {
                            fadeOutMenu();
                        }
                        break;

                    case MotionEvent.ACTION_SCROLL:
                    case MotionEvent.ACTION_MOVE:

                        // Dragging restarts auto scroll after it stopped at the bottom, but only
                        // while the setting is on.
                        if (scrollTimer == null && autoScroll) {
                            startAutoScroll();
                        }
                        break;
                }
                // Returns false so the scroll view still handles every touch itself.
                return false;
            }
        });


        // The top banner is requested only when ads in general and this network are both enabled.
        if (adsManager.isAdsEnabled() && adsManager.isTapsellEnabled()) {
            loadTapsellBanner(tapsellTop, topAdBox);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share intent is built when the menu is created, with the article text already loaded
        // in onCreate.
        getMenuInflater().inflate(R.menu.share_menu, menu);
        ShareActionProvider shareActionProvider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.share_action_provider));

        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(createShareIntent());
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    // Logs the package of the chosen app and counts the share; returning false
                    // lets the provider start the intent itself.
                    String target = intent.getComponent().getPackageName();
                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("article_cat", categoryId);
                    articleParams.put("article_id", articleId);
                    articleParams.put("shareTarget", target);
                    FlurryAgent.logEvent("ArticleShare", articleParams);
                    markSent();

                    return false;
                }
            });
        }
        return true;
    }

    @Override
    protected void onDestroy() {

        // Closes whatever cursor is current, including one replaced by onClickFav, then the
        // database.
        if (articleCurLoad != null) articleCurLoad.close();
        if (database != null) database.close();

        // Cancels both task and timer and clears them, so no tick can reach views after
        // destruction.
        cancelTask(scrollTask);
        cancelTimer(scrollTimer);

        scrollTask = null;
        scrollTimer = null;

        super.onDestroy();

        handler.removeCallbacks(delayedRunnable);
        interstitialHelper.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar home button behaves like back, including the exit ad check.
            case (android.R.id.home):
                onBackPressed();
                break;

            case 0:
                slidingMenu.toggle();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.sendActivityOpenBroadcast(this, false);
        adsManager.onPause();
        handler.removeCallbacks(delayedRunnable);
        interstitialHelper.onPause();
        // Read time is the span since the last onResume: 125000 ms gives 125 s; only spans from 4
        // s up to 3599 s are stored, so brief visits and very long idle spans are dropped.
        int seconds = (int) ((System.currentTimeMillis() - readStartTime) / 1000.0);

        if (seconds > 3 && seconds < 3600) {
            saveReadTime(seconds);
        }

        // Auto scroll stops whenever the screen is hidden; onResume restarts it from the stored
        // setting.
        stopAutoScroll();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the interstitial manager the screen came back from the background rather than
        // being newly created.
        interstitialHelper.markLaunchedFromHistory();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendActivityOpenBroadcast(this, true);
        Logger.logDebug("AAA", "onResume list");
        adsManager.onResume();

        // A fresh runnable is posted on every resume and removed in onPause, so at most one
        // refresh is pending; it refreshes ads 1.5 s after the screen returns.
        delayedRunnable = new Runnable() {

            @Override
            public void run() {
                if (adsManager != null) {
                    adsManager.refreshAds();
                }

            }
        };

        handler.postDelayed(delayedRunnable, 1500);
        interstitialHelper.onResume();

        // Starts the read-time span that onPause closes.
        readStartTime = System.currentTimeMillis();
        applyScrollSettings();
        applyFullScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, pairing the two callbacks.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        adsManager.onStop();
        FlurryAgent.onEndSession(this);
    }
}
