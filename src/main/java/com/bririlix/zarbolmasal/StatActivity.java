/*
 * Shows reading statistics. onCreate reads per-category rows, then one summary row, from the story
 * database; it formats read times with formatDuration and writes the text into fixed TextViews.
 * The activity also drives an ad manager and analytics through the lifecycle. Flurry sessions
 * bracket onStart and onStop, while onResume posts a delayed ad refresh on a main-thread Handler
 * that onPause and onDestroy cancel. The summary cursor and the database helper stay open until
 * onDestroy closes them.
 */
package com.bririlix.zarbolmasal;

import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appbrain.AppBrain;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.magnetadservices.sdk.MagnetSDK;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class StatActivity extends AppCompatActivity {


    /**
     * Assigned in onCreate; onPause, onResume and onStop call it without a null check, so they
     * rely on onCreate having run.
     */
    private AdManager adManager;
    private Toolbar toolbar;
    /**
     * Holds the category cursor first and then the summary cursor, which stays open until
     * onDestroy.
     */
    private Cursor cursor;
    private StoryDatabase dbHelper;
    
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every onResume, so removeCallbacks in onPause and onDestroy targets the most
     * recently posted instance.
     */
    private Runnable refreshRunnable;

    // فرمت زمان خوانده شده به صورت انسان‌خواند
    private String formatDuration(long seconds) {
        // Splits a second count into whole hours, leftover minutes and leftover seconds; 3725
        // gives 1, 2 and 5.
        int hours = (int)(seconds / 3600);
        int minutes = (int)((seconds / 60) % 60);
        int remainingSeconds = (int)(seconds % 60);
        
        // Zero parts are skipped and the joining word goes only between non-empty parts, so 3605
        // yields just the hour and second parts.
        String result = "";
        if (hours > 0) {
            result += hours + " ساعت";
        }
        if (minutes > 0) {
            if (result.length() > 0) result += " و ";
            result += minutes + " دقیقه";
        }
        if (remainingSeconds > 0) {
            if (result.length() > 0) result += " و ";
            result += remainingSeconds + " ثانیه";
        }
        // Zero or negative input leaves every part non-positive, so the fallback text is returned.
        if (result.length() <= 0) {
            result = "نخواندید!";
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so layout inflation in this activity passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of the default back handling; the toolbar button also calls
        // this.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppBrain.init(this);

        // حالا AdManager را initialize می‌کنیم
        adManager = new AdManager(this, getApplicationContext());
        MagnetSDK.initialize(getApplicationContext());

        // Must come after the AdManager is built, because the AdMob app id is read from it.
        MobileAds.initialize(this, adManager.getAdMobAppId());

        // Must precede the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.stat_activity);
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        new AppUtils(this, getApplicationContext());

        dbHelper = StoryDatabase.getInstance(this);
        
        // تنظیمات نوار فضای بالای صفحه
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above the separate toolbar shadow view is hidden.
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        }
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ImageView toolbarBtn = (ImageView) findViewById(R.id.toolbar_btn1);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        toolbarBtn.setImageResource(R.drawable.ic_arrow_back_black_right_24dp);
        toolbarTitle.setText("آمار مطالعه");
        toolbarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Each row is one category, read by column name: _id, read, total_story, title and
        // read_time.
        cursor = dbHelper.getCategoryStats();
        if (cursor.moveToFirst()) {
            do {
                // Passing values
                int categoryId = cursor.getInt(cursor.getColumnIndex("_id"));
                int readCount = cursor.getInt(cursor.getColumnIndex("read"));
                int totalStory = cursor.getInt(cursor.getColumnIndex("total_story"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                int readTime = cursor.getInt(cursor.getColumnIndex("read_time"));
                
                // فرمت کردن زمان خوانده شده
                String readTimeFormatted = formatDuration(readTime);

                // Category ids 1 to 8 and 99 each fill a fixed pair of TextViews, one for the read
                // count and one for the read time; rows with any other id write nothing.
                switch (categoryId) {
                    case 1:
                        ((TextView) findViewById(R.id.tv1)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv21)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 2:
                        ((TextView) findViewById(R.id.tv2)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv22)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 3:
                        ((TextView) findViewById(R.id.tv3)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv23)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 4:
                        ((TextView) findViewById(R.id.tv4)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv24)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 5:
                        ((TextView) findViewById(R.id.tv5)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv25)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 6:
                        ((TextView) findViewById(R.id.tv6)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv26)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 7:
                        ((TextView) findViewById(R.id.tv7)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv27)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 8:
                        ((TextView) findViewById(R.id.tv8)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv28)).setText(title + " : " + readTimeFormatted);
                        break;
                    case 99:
                        ((TextView) findViewById(R.id.tv9)).setText(title + " : " + readCount + "  مطالعه از " + totalStory + " داستان");
                        ((TextView) findViewById(R.id.tv29)).setText(title + " : " + readTimeFormatted);
                        break;

                }
            } while (cursor.moveToNext());
        }
        // Closed before the field is reused, leaving only the summary cursor for onDestroy to
        // close.
        cursor.close();
        
        // دریافت آمار خلاصه و نمایش آن
        cursor = dbHelper.getStatsSummary();
        // Only the first summary row is read; with no rows the overall TextViews are not written.
        if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndex("_id"));
            int totalStory = cursor.getInt(cursor.getColumnIndex("total_story"));
            int totalVisit = cursor.getInt(cursor.getColumnIndex("total_visit"));
            int totalFav = cursor.getInt(cursor.getColumnIndex("total_fav"));
            int totalSend = cursor.getInt(cursor.getColumnIndex("total_send"));
            int readTime = cursor.getInt(cursor.getColumnIndex("read_time"));
            
            // فرمت کردن زمان کل خوانده شده
            String totalReadTimeFormatted = formatDuration(readTime);
            
            // نمایش آمار کلی
            ((TextView) findViewById(R.id.tv0)).setText("تعداد کل داستان ها: " + totalStory + " ");
            ((TextView) findViewById(R.id.tv20)).setText("کل مدت مطالعه : " + totalReadTimeFormatted);
            ((TextView) findViewById(R.id.tv41)).setText("مورد پسند: " + totalFav + " داستان");
            ((TextView) findViewById(R.id.tv42)).setText("تعداد دفعات مطالعه: " + totalVisit + " بار");
            ((TextView) findViewById(R.id.tv43)).setText("ارسال داستان: " + totalSend + " بار");
        }

        // The second argument marks this as a timed Flurry event.
        FlurryAgent.logEvent("Stat_Activity", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes whichever cursor the field last held, which after onCreate is the summary cursor.
        if(cursor != null) {
            cursor.close();
        }
        if(dbHelper != null) {
            dbHelper.close();
        }
        
        // حذف runnable
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the not-open state through AppUtils; onResume sends true.
        AppUtils.sendActivityOpenBroadcast(this, false);

        // Cancels the refresh if the activity leaves the foreground within 1.5 seconds of
        // resuming.
        handler.removeCallbacks(refreshRunnable);
        adManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendActivityOpenBroadcast(this, true);

        // The manager is resumed first; the refresh below is posted to the main looper 1500 ms
        // later, so refreshAds runs on the UI thread.
        adManager.onResume();
        // اجرای تاخیری AdManager پس از 1.5 ثانیه
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (adManager != null) {
                    adManager.refreshAds();
                }
            }
        };
        handler.postDelayed(refreshRunnable, 1500);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        adManager.onStop();

        FlurryAgent.onEndSession(this);
    }



}
