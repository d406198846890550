/*
 * Collects helpers that the screens share: fonts, view sizing and height animation, market and
 * mail intents, dialogs, permissions, notifications, and the comma-list preferences behind
 * favourites and reading state. Most members are static and take the context they need. Instance
 * methods use the activity and context given to the constructor, mostly to build dialogs on that
 * screen. Every constructor call also refreshes the static appContext, which sendFeedbackEmail
 * reads. Settings and the purchase flag are read through UpdateFetcher's cipher, the same way
 * AdManager reads them, so a missing or undecryptable entry falls back to a default.
 */
package com.bririlix.zarbolmasal;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bririlix.zarbolmasal.common.AppHelper;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Shared helpers of the screens: fonts, toasts, dialogs, market links, the preference copies of
 * the per-story lists and the remote version. Each screen makes its own instance with itself as
 * the activity; the static members need no instance, except sendFeedbackEmail, which uses the
 * context of the last instance made.
 */
public class AppUtils {

    // This build's version, as shown on the splash screen
    private static final double DEFAULT_VERSION = 2.4;
    // targetSdkVersion of the manifest
    private static final int TARGET_SDK = 34;

    private static final String TERMS_URL = "http://maker.example/terms/";
    private static final String STORE_URL = "https://play.google.com/store/apps/developer?id=Bririlix";
    private static final String FEEDBACK_EMAIL = "support@maker.example";

    /**
     * Sent by every screen on pause (open=false) and resume (open=true), only to this app, with
     * the screen's simple class name in "activity".
     */
    public static final String ACTION_ACTIVITY_OPEN = "sample.intent.action.ActivityOpen";

    private static final int REQUEST_PHONE_STATE = 1;
    private static final int REQUEST_WRITE_STORAGE = 2;

    /**
     * A process-wide font cache keyed by asset file name. Only fonts that loaded are stored.
     */
    private static HashMap<String, Typeface> typefaces = new HashMap<>();
    /**
     * Null until the first AppUtils is built, and sendFeedbackEmail relies on it being set.
     */
    private static Context appContext;

    private Activity activity;
    private Context context;

    public AppUtils(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // The application context, not the activity, goes into the static field, so a finished
        // screen is not kept alive by it.
        appContext = context.getApplicationContext();
    }

    // "" and "DEFAULT" are the device font; any other name is a file under assets/font/
    public static Typeface getTypeface(Context context, String name) {
        return loadFont(context, name, Typeface.DEFAULT);
    }

    // Loaded fonts are kept for the process; a name that cannot be loaded gives the fallback.
    public static Typeface loadFont(Context context, String name, Typeface fallback) {
        // Null, empty and DEFAULT return the fallback before the cache is consulted, so they are
        // never stored.
        if (name == null || name.length() == 0 || name.equals("DEFAULT"))
            return fallback;
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "font/" + name);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed load is not cached, so the next call with the same name tries the asset
                // again.
                return fallback;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public void showMessage(String message, int duration) {
        showToast(context, message, duration);
    }

    // width and height in pixels
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int dpToPx(int dp) {
        // Uses the system density, not a context's, and rounds to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, which gives 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the method then
        // reports a height of 0.
        if (resourceId > 0)
            return context.getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    public static void setImmersiveMode(Activity activity) {
        // Sticky immersive mode: the bars hide, content lays out beneath them, and a swipe shows
        // the bars only briefly without clearing these flags.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Leaves immersive mode: bars shown again, layout kept stable
    public static void setLayoutStable(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static void disableWindowTouch(Activity activity) {
        // From here on the window ignores every touch. Nothing in this class clears the flag.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    // Grows the view from 0 to its wrapped height, shown from the start
    public static void expandView(final View v) {
        // Measures at the parent's current width with unbounded height to learn the wrapped
        // height. The view must already have a parent for the cast and getWidth to work.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is set to 0 before the view becomes visible, so it does not flash at full
        // size before the animation starts.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        animateHeight(v, 0, v.getMeasuredHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to WRAP_CONTENT at the end, so later content changes resize the view
                // instead of leaving it at the last animated pixel height.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        });
    }

    // Shrinks the view to 0, then hides it
    public static void collapseView(final View v) {
        // Starts from the last measured height, so a view that was never measured animates from 0
        // to 0 and is simply hidden after 300 ms.
        animateHeight(v, v.getMeasuredHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
            }
        });
    }

    // Moves the view's height from one value to another in 300 ms, then runs the end listener
    private static void animateHeight(final View v, int from, int to, AnimatorListenerAdapter end) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value into the layout params and then asks for
                // layout, because changing the params alone does not trigger a layout pass.
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(end);
        animator.setDuration(300);
        animator.start();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string when the package lookup fails, so callers can concatenate it without a
        // null check.
        return "";
    }

    public static double getDefaultVersion() {
        return DEFAULT_VERSION;
    }

    // The NewVersion setting from the server; this build's version when unset or unreadable
    public static double getRemoteVersion(Context context, SettingsDatabase settings) {
        // The default is the encrypted current version, so a missing key parses to
        // DEFAULT_VERSION. An entry that fails to decrypt gives an empty string, which parseDouble
        // rejects, and that also ends at DEFAULT_VERSION.
        String def = UpdateFetcher.encrypt("" + DEFAULT_VERSION);
        try {
            return Double.parseDouble(UpdateFetcher.decrypt(settings.getString(UpdateFetcher.encrypt("NewVersion"), def)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return DEFAULT_VERSION;
        }
    }

    public double getNewVersion() {
        // Uses this instance's context; otherwise the same as getRemoteVersion.
        return getRemoteVersion(context, SettingsDatabase.getInstance(context));
    }

    // The direct APK link from the settings, the built-in one when unset
    public static String getDownloadLink(SettingsDatabase settings) {
        return UpdateFetcher.decrypt(settings.getString(UpdateFetcher.encrypt("NewAppDirectDownloadLink"),
                UpdateFetcher.encrypt("http://maker.example/download/")));
    }

    // This build is published on Google Play
    public static String getMarketName() {
        return "گوگل پلی";
    }

    public static String getPlayStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private static Intent marketIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        // With the Play Store app installed, the intent is pinned to it. Otherwise any app that
        // handles market: links may take it, and with none at all startActivity throws
        // ActivityNotFoundException.
        if (AppHelper.isPackageInstalled(context, "com.android.vending"))
            intent.setPackage("com.android.vending");
        return intent;
    }

    // The app's page in the market; starting it throws when no market app is installed
    public Intent getMarketIntent() {
        return marketIntent(context);
    }

    // Opens the app's page in the market; showError tells the user when no market app is found
    public static void openMarket(Activity activity, boolean showError) {
        try {
            activity.startActivity(marketIntent(activity));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (showError)
                showToast(activity, "مارکتی یافت نشد!", Toast.LENGTH_SHORT);
        }
    }

    // The developer's page with the other apps
    public static void openStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // page is "policy" for the privacy policy
    public static String getTermsUrl(Context context, String page) {
        // Example: page policy gives TERMS_URL, then policy?app= and the package name. page is
        // inserted as given, without escaping.
        return TERMS_URL + page + "?app=" + context.getPackageName();
    }

    public static void sendFeedbackEmail() {
        // Only the subject is filled: the app name plus the version name. The mailto URI limits
        // the chooser to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.app_name) + " - نسخه " + getVersionName(appContext));
        Intent chooser = Intent.createChooser(intent, "ارسال ایمیل با");
        // NEW_TASK is required because the start comes from an application context, not from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Needs an AppUtils to have been built first; until then appContext is null and this call
        // throws.
        appContext.startActivity(chooser);
    }

    // BuyActivity binds the Cando billing service, so it needs that market app
    public static Intent getBuyActivityIntent(Context context) {
        // Without that market app installed, the other purchase screen is returned.
        if (AppHelper.isPackageInstalled(context, "com.ada.market"))
            return new Intent(context, BuyActivity.class);
        return new Intent(context, BuyActivityHamrahPay.class);
    }

    // True when the purchase is already done, so there is nothing to buy; notify tells the user so
    public boolean isAllowed(boolean notify) {
        SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The same check AdManager makes. The key and value are encrypted, and anything that does
        // not decrypt to Purchase done, including a missing entry, counts as not bought.
        boolean purchased = UpdateFetcher.decrypt(prefs.getString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"),
                UpdateFetcher.encrypt("0"))).equals("Purchase done");
        if (purchased && notify)
            showMessage("خرید شما قبلا انجام شده است.", Toast.LENGTH_SHORT);
        return purchased;
    }

    // FavList is a comma list of bare ids: value 1 adds id, 0 removes it
    public void setPreferenceValue(String list, String id, int value) {
        SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        ArrayList<String> items = new ArrayList<>(Arrays.asList(prefs.getString(list, "").split("[,]")));
        // An empty stored list splits into one empty item. Dropping it keeps join from producing a
        // leading comma.
        items.remove("");
        // Removing before adding keeps id from appearing twice. Example: list 3,5 with id 5 gives
        // 3,5 for value 1 (moved to the end) and 3 for value 0; any value other than 1 removes the
        // id.
        items.remove(id);
        if (value == 1)
            items.add(id);
        prefs.edit().putString(list, join(items)).apply();
    }

    // ReadList, ReadTimeList and SendList are comma lists of "id=value"; the entry of id is replaced
    public void updatePreferenceValue(String list, String id, int value) {
        SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        ArrayList<String> items = new ArrayList<>();
        for (String item : prefs.getString(list, "").split("[,]")) {
            // Matching on id followed by = keeps id 1 from removing the entry of 12. Every earlier
            // entry of id is dropped, and so are empty pieces.
            if (item.length() > 0 && !item.startsWith(id + "="))
                items.add(item);
        }
        // The new entry goes to the end. Example: 1=3,12=5 with id 1 and value 4 becomes 12=5,1=4.
        items.add(id + "=" + value);
        prefs.edit().putString(list, join(items)).apply();
    }

    private static String join(ArrayList<String> items) {
        // Comma-separated with no leading or trailing comma; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(item);
        }
        return sb.toString();
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPhonePermission(Activity activity) {
        // Request code 1 comes back to the activity's onRequestPermissionsResult; the storage
        // request uses 2.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
    }

    // Tells why storage is needed, then asks for it
    public static void showPermissionRationale(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("نیاز به دسترسی");
        builder.setMessage("برای دریافت و ذخیره فایل ها به اجازه دسترسی به حافظه نیاز است.");
        builder.setPositiveButton("باشه", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            }
        });
        builder.setNegativeButton("بعدا", null);
        builder.show();
    }

    // The target SDK is above 26 (O), where a fixed orientation on a translucent screen fails on 8.0
    public static boolean isTargetSdkAbove26() {
        // This compares constants, so with TARGET_SDK at 34 it is always true and
        // isTargetSdkLegacy is always false. TARGET_SDK has to be kept equal to the manifest by
        // hand.
        return TARGET_SDK > Build.VERSION_CODES.O;
    }

    // Below 24 (N) file:// URIs may still be handed to other apps
    public static boolean isTargetSdkLegacy() {
        return TARGET_SDK < Build.VERSION_CODES.N;
    }

    public static void createNotificationChannel(Context context, String id, String name, String description, int importance,
                                                 boolean lights, boolean vibration, boolean badge) {
        // NotificationChannel exists only from API 26, so callers must check the SDK level first,
        // as startForegroundNotification does. Creating a channel whose id already exists does not
        // reset the importance the user may have changed.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(lights);
        channel.enableVibration(vibration);
        channel.setShowBadge(badge);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    // The channel is made here, since the service's process skips the channel setup of App
    public static void startForegroundNotification(Service service, int id, String channelId, String channelName) {
        // Below API 26 there are no channels, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(service, channelId, channelName, "", NotificationManager.IMPORTANCE_LOW, false, false, false);
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // After startForegroundService, the service must call startForeground shortly or the
        // system stops it with an error; this is that call.
        service.startForeground(id, notification);
    }

    public static void sendActivityOpenBroadcast(Activity activity, boolean open) {
        Intent intent = new Intent(ACTION_ACTIVITY_OPEN);
        // setPackage makes the broadcast explicit to this app, so receivers in other apps do not
        // get it.
        intent.setPackage(activity.getPackageName());
        intent.putExtra("activity", activity.getClass().getSimpleName());
        intent.putExtra("open", open);
        activity.sendBroadcast(intent);
    }

    // First run: accepting stores ShowPolicy=1 and goes on to StartPage as SplashScreen does
    public void showPolicyDialog() {
        SpannableString message = new SpannableString("استفاده از برنامه به معنی پذیرش قوانین و سیاست حریم خصوصی آن است:\n"
                + getTermsUrl(context, "policy"));
        // Linkify turns the terms URL into a clickable span. Clicks work only because the movement
        // method is set after show.
        Linkify.addLinks(message, Linkify.WEB_URLS);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("قوانین و حریم خصوصی");
        builder.setMessage(message);
        // Not cancelable, so Back or a tap outside cannot dismiss it: the user must accept or
        // leave.
        builder.setCancelable(false);
        builder.setPositiveButton("قبول دارم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsDatabase.getInstance(context).putInt("ShowPolicy", 1);
                Intent intent = new Intent(activity, StartPage.class);
                intent.putExtra("FromSplash", 1);
                activity.startActivity(intent);
                activity.finish();
                // Called right after finish, so it sets the animation for this screen switch.
                activity.overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
            }
        });
        builder.setNegativeButton("خروج", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // The message TextView exists only once the dialog is shown, which is why the movement
        // method is set after show.
        AlertDialog dialog = builder.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage("داستان و ریشه ضرب المثل های ایرانی\nنسخه " + getVersionName(context));
        builder.setPositiveButton("بستن", null);
        builder.show();
    }

    public void showPopup(String title, String message, int icon, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        builder.setPositiveButton("بستن", null);
        builder.show();
    }

    public void showUpdateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("نسخه جدید");
        // The version is a double, so 2.5 prints as 2.5 and a whole number prints as 3.0.
        builder.setMessage("نسخه " + getNewVersion() + " برنامه منتشر شده است. آیا مایل به بروزرسانی هستید؟");
        builder.setPositiveButton("بروزرسانی", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing true shows a toast when no market app can open the page.
                openMarket(activity, true);
            }
        });
        builder.setNegativeButton("بعدا", null);
        builder.show();
    }

    // How paying through HamrahPay goes
    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("راهنمای خرید");
        builder.setMessage("1. بسته مورد نظر را انتخاب کنید.\n"
                + "2. پرداخت در مرورگر انجام می شود؛ پس از پرداخت به برنامه برگردید.\n"
                + "3. اگر خرید شما ثبت نشد، دکمه بررسی خرید را بزنید تا خریدهای قبلی بازیابی شوند.\n"
                + "برای پرداخت و بازیابی خرید، اجازه دسترسی به وضعیت تلفن لازم است.");
        builder.setPositiveButton("بستن", null);
        builder.show();
    }
}
