/*
 * Runs the in-app purchase screen: it shows up to five priced support packages, opens a browser to
 * pay for one, and later confirms the payment with a server. Every purchase path goes through
 * startPaymentFlow, which checks connectivity and phone-state permission, shows a progress dialog,
 * then works on a background thread. That thread either confirms an earlier payment, searches
 * known product keys for a reserve id, or builds an encrypted payment URL and opens it. Results
 * always return to the main thread through postResult and dismissProgress, which post to a shared
 * main-looper handler. pendingSku carries an opened purchase across the browser round trip so that
 * onResume can check it.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;
import com.pushpole.sdk.PushPole;

import com.bririlix.zarbolmasal.common.DeviceIds;
import com.bririlix.zarbolmasal.common.PayClient;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.AesCrypto;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivityHamrahPay extends AppCompatActivity {

    /**
     * Bound to the main looper, so runnables posted from worker threads touch views and dialogs on
     * the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a dialog is showing; showProgress and dismissProgress use this to avoid
     * stacking dialogs.
     */
    ProgressDialog progressDialog = null;

    private AppUtils paymentHelper;
    /**
     * Product key of a purchase whose browser page was opened, or one passed in through the launch
     * intent; onResume rechecks it whenever it is non-null.
     */
    String pendingSku = null;
    private TextView statusText;
    private Activity activity;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    /**
     * Editor for the private "UserInfo" preferences, used by showResult to store the purchase
     * flag.
     */
    private SharedPreferences.Editor editor;
    /**
     * Settings store holding prices, the payment seed and URL, and the check switch, all under
     * encrypted keys.
     */
    private SettingsDatabase config;

    /**
     * Shorthand for a failure result with no reserve id; it is posted, so it is safe to call from
     * any thread.
     */
    private void reportFailure(int total, String message) {
        postResult(total, message, null);
    }

    /**
     * Sends the pay code, sku and device id from the payment result to LogWriteTask and maps its
     * reply string to a user message. A null or unrecognised reply gives the generic error.
     */
    private void verifyPurchase(String sku, String deviceId, String payCode) {
        try {
            LogWriteTask task = new LogWriteTask();
            // get() waits for the task on the thread that called this method (onActivityResult,
            // the UI thread), so the screen cannot respond until the task returns.
            String result = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payCode, sku, deviceId).get();
            if (result == null) {
                reportFailure(-1, "خطای نامشخص!");
                return;
            }
            // Only SUCCESSFUL_PAYMENT counts as success, and the pay code goes on as the reserve
            // id that showResult sends in its tags.
            if (result.equals("SUCCESSFUL_PAYMENT")) {
                postResult(1, "پرداخت با موفقیت انجام شد ،", payCode);
            } else if (result.equals("TRY_AGAIN")) {
                reportFailure(-1, "خطایی در ثبت تراکنش به وجود امده است . لطفا مجدد تلاش بفرمایید.");
            } else if (result.equals("BAD_PARAMETERS")) {
                reportFailure(-1, "کد پرداخت صحیح نمی باشد!");
            } else if (result.equals("INVALID_TRANSACTION")) {
                reportFailure(-1, "تراکنش معتبر نبوده و یا توسط کاربر لغو شده است.");
            } else {
                reportFailure(-1, "خطای نامشخص!");
            }
        } catch (InterruptedException e) {
            // If the wait is interrupted or the task fails, only a stack trace is printed and no
            // status is shown to the user.
            e.printStackTrace();
        } catch (ExecutionException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Restore mode: it looks for earlier payments without a sku and never opens the browser.
     */
    private void checkPurchase() {
        startPaymentFlow(null, true, false);
    }

    /**
     * Resume mode: it only asks the server about this sku and reports failure instead of opening
     * the browser again.
     */
    private void resumePurchase(String sku) {
        startPaymentFlow(sku, false, true);
    }

    /**
     * Normal mode: it checks the server first and opens the payment browser only if nothing has
     * been paid.
     */
    private void startPurchase(String sku) {
        startPaymentFlow(sku, false, false);
    }

    /**
     * Shown when startPaymentFlow finds the phone-state permission missing; accepting it only
     * requests the permission, and the user must tap a purchase button again.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle("نیاز به دسترسی");
        builder.setMessage("برای پرداخت به اجازه شما نیاز است. با کمک این دسترسی برای شما پرداخت و بازیابی خریدها ممکن میشود.");
        builder.setPositiveButton("باشه", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                AppUtils.requestPhonePermission(BuyActivityHamrahPay.this);
            }
        });
        builder.show();
    }

    /**
     * Creates and shows the dialog only when none exists, so repeated taps while a check runs do
     * not open a second dialog.
     */
    void showProgress() {
        if (progressDialog == null) {
            // On API 19 and below the dialog uses a custom style; newer versions use the default
            // theme.
            if (Build.VERSION.SDK_INT > 19) {
                progressDialog = new ProgressDialog(this);
            } else {
                progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyleNoWindow);
            }
            progressDialog.setMessage("لطفا چند لحظه صبر کنید...");
            // Not cancelable, so the dialog stays up until dismissProgress runs after the worker
            // thread finishes.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Lets worker threads report a result: showResult runs later on the main looper with the same
     * arguments.
     */
    void postResult(final int total, final String message, final String reserveId) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                BuyActivityHamrahPay.this.showResult(total, message, reserveId);
            }
        };
        // The handler runs posts in order, so a result posted before dismissProgress is shown
        // before the dialog closes.
        handler.post(r);
    }

    /**
     * Chooses the status text and colour from total. Values of 1 or more mean success, -1 means a
     * failed check, and anything else (0 or another negative) means no purchase. A null or empty
     * message falls back to a default text for that case.
     */
    void showResult(int total, String message, String reserveId) {
        if (message == null) {
            message = "";
        }
        statusText.setVisibility(View.VISIBLE);

        if (total >= 1) {
            // Key and value both go through UpdateFetcher.encrypt, so a reader must look the flag
            // up under the encrypted key. commit writes synchronously, so the flag is stored
            // before the tags are sent.
            editor.putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("Purchase done"));
            editor.commit();
            if (message.length() > 0) {
                statusText.setText(message);
            } else {
                statusText.setText("نسخه طلایی فعال است.");
            }
            statusText.setTextColor(Color.parseColor("#199414"));
            // Tags sent to OneSignal: the reserve id (for example "server" when the server
            // confirmed it), a fixed sku label and a purchase marker.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pay_code", reserveId);
                jsonObject.put("sku", "hamrahpay");
                jsonObject.put("purchase", "1");
            } catch (JSONException e) {
                // A JSONException here is only printed, and whatever fields were put before it are
                // still sent.
                e.printStackTrace();
            }
            OneSignal.sendTags(jsonObject);
            // Once a purchase succeeds, PushPole notifications are switched off for this device.
            PushPole.setNotificationOff(this);
        } else if (total == -1) {
            if (message.length() > 0) {
                statusText.setText(message);
            } else {
                statusText.setText("بررسی ناموفق");
            }
            // -65536 is opaque red (0xFFFF0000) for a failed check.
            statusText.setTextColor(-65536);
        } else {
            if (message.length() > 0) {
                statusText.setText(message);
            } else {
                statusText.setText("خریدی صورت نگرفته.");
            }
            // -12303292 is dark grey (0xFF444444) for the no-purchase case.
            statusText.setTextColor(-12303292);
        }
    }

    /**
     * Posted rather than run directly, so it can be called from the worker thread and runs after
     * any result posted earlier.
     */
    void dismissProgress() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (BuyActivityHamrahPay.this.progressDialog != null && BuyActivityHamrahPay.this.progressDialog.isShowing()) {
                    BuyActivityHamrahPay.this.progressDialog.dismiss();
                    // Clearing the field lets the next showProgress create a fresh dialog.
                    BuyActivityHamrahPay.this.progressDialog = null;
                }
            }
        };
        handler.post(r);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("AAA", "onActivityResult  " + requestCode + "   resultCode=" + resultCode);
        // Only RESULT_OK (-1) with a non-null data intent triggers verification; a cancelled
        // result (0) or any other request code is ignored.
        if (resultCode != 0 && requestCode == 1001 && resultCode == -1 && data != null) {
            verifyPurchase(data.getStringExtra("sku"), data.getStringExtra("device_id"), data.getStringExtra("pay_code"));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity_hamrahpay);
        activity = this;

        config = SettingsDatabase.getInstance(getApplicationContext());
        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences("UserInfo", 0);
        editor = prefs.edit();
        Logger.logDebug("AAA", "onCreate Buy activty");

        paymentHelper = new AppUtils(this, getApplicationContext());

        int currentApiVersion = Build.VERSION.SDK_INT;
        // From API 21 the separate shadow view is hidden.
        if (currentApiVersion >= 21) {
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        }
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView toolbarImg = findViewById(R.id.toolbar_btn1);
        ImageView toolbarBuy = findViewById(R.id.toolbar_btn_buy);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        toolbarImg.setImageResource(R.drawable.ic_arrow_back_black_right_24dp);
        toolbarBuy.setImageResource(R.drawable.check_no);
        toolbarBuy.setVisibility(View.VISIBLE);

        toolbarTitle.setText("حمایت و حذف تبلیغات");
        toolbarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyActivityHamrahPay.this.onBackPressed();
            }
        });
        // The buy icon on the toolbar opens the help dialog instead of starting a purchase.
        toolbarBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyActivityHamrahPay.this.paymentHelper.showHelpDialog();
            }
        });

        statusText = (TextView) findViewById(R.id.tv_status);
        statusText.setVisibility(View.GONE);
        statusText.setText("");

        // Each price is stored encrypted, and its default is encrypted the same way so that
        // decrypt works on both. With nothing stored, package 1 reads "3000" and its label becomes
        // "بسته حمایتی 3000 تومانی".
        String buyPrice1 = UpdateFetcher.decrypt(config.getString(UpdateFetcher.encrypt("BuyPrice1"), UpdateFetcher.encrypt("3000")));
        String buyPrice2 = UpdateFetcher.decrypt(config.getString(UpdateFetcher.encrypt("BuyPrice2"), UpdateFetcher.encrypt("4000")));
        String buyPrice3 = UpdateFetcher.decrypt(config.getString(UpdateFetcher.encrypt("BuyPrice3"), UpdateFetcher.encrypt("5000")));
        String buyPrice4 = UpdateFetcher.decrypt(config.getString(UpdateFetcher.encrypt("BuyPrice4"), UpdateFetcher.encrypt("10000")));
        String buyPrice5 = UpdateFetcher.decrypt(config.getString(UpdateFetcher.encrypt("BuyPrice5"), UpdateFetcher.encrypt("20000")));

        ((TextView) findViewById(R.id.tv_buy_price1)).setText("بسته حمایتی " + buyPrice1 + " تومانی");
        ((TextView) findViewById(R.id.tv_buy_price2)).setText("بسته حمایتی " + buyPrice2 + " تومانی");
        ((TextView) findViewById(R.id.tv_buy_price3)).setText("بسته حمایتی " + buyPrice3 + " تومانی");
        ((TextView) findViewById(R.id.tv_buy_price4)).setText("بسته حمایتی " + buyPrice4 + " تومانی");
        ((TextView) findViewById(R.id.tv_buy_price5)).setText("بسته حمایتی " + buyPrice5 + " تومانی");

        ((FrameLayout) findViewById(R.id.btn_buy_check)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("AAA", "buy 1");
                BuyActivityHamrahPay.this.checkPurchase();
            }
        });

        FrameLayout btnBuy1 = (FrameLayout) findViewById(R.id.btn_buy1);
        // A price of exactly "-1" hides the button; any other value, even a non-number, leaves it
        // visible.
        if (buyPrice1.equals("-1")) {
            btnBuy1.setVisibility(View.GONE);
        }
        btnBuy1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("AAA", "buy 1");
                // Each button sends its own fixed product key to startPurchase; the label's price
                // is not part of the request.
                BuyActivityHamrahPay.this.startPurchase("hp_54fae627ad9d2497931396");
            }
        });

        FrameLayout btnBuy2 = (FrameLayout) findViewById(R.id.btn_buy2);
        if (buyPrice2.equals("-1")) {
            btnBuy2.setVisibility(View.GONE);
        }
        btnBuy2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("AAA", "buy 2");
                BuyActivityHamrahPay.this.startPurchase("hp_55157f862eb6f127970516");
            }
        });

        FrameLayout btnBuy3 = (FrameLayout) findViewById(R.id.btn_buy3);
        if (buyPrice3.equals("-1")) {
            btnBuy3.setVisibility(View.GONE);
        }
        btnBuy3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("AAA", "buy 3");
                BuyActivityHamrahPay.this.startPurchase("hp_55157f931fc36743390121");
            }
        });

        FrameLayout btnBuy4 = (FrameLayout) findViewById(R.id.btn_buy4);
        if (buyPrice4.equals("-1")) {
            btnBuy4.setVisibility(View.GONE);
        }
        btnBuy4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("AAA", "buy 4");
                BuyActivityHamrahPay.this.startPurchase("hp_55157fa09ac05932239172");
            }
        });

        FrameLayout btnBuy5 = (FrameLayout) findViewById(R.id.btn_buy5);
        if (buyPrice5.equals("-1")) {
            btnBuy5.setVisibility(View.GONE);
        }
        btnBuy5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug("AAA", "buy 5");
                BuyActivityHamrahPay.this.startPurchase("hp_55157fad69cc2450424656");
            }
        });

        // The second argument marks this as a timed event.
        FlurryAgent.logEvent("HamrahPay Buy Activity", true);

        // Also set while the browser flow is open; see startPaymentBrowser.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("sku") != null) {
            pendingSku = extras.getString("sku");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Always defers to the default handling; the item id is read but not used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Broadcasts that this activity is no longer in front; onResume sends the matching true.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppUtils.sendActivityOpenBroadcast(this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendActivityOpenBroadcast(this, true);
        // After the user returns from the browser, pendingSku still holds the sku, so a server
        // check runs. Resume mode never clears it, so every later resume checks again.
        if (pendingSku != null) {
            resumePurchase(pendingSku);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Asks the transaction-info task about one product key, first with the main device id and then
     * with the second one, and returns a reserve id if either reply has one. It blocks on get(),
     * so it is called only from the worker thread in startPaymentFlow. It returns null when
     * nothing is found or the wait fails.
     */
    String findReserveId(String sku) {
        Logger.logDebug("AAA", "check_before_paid sku:" + sku);
        try {
            String deviceId = DeviceIds.getDeviceId(getApplicationContext());
            TransInfoTask transInfoTask = new TransInfoTask();
            String result = transInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sku, deviceId).get();
            Logger.logDebug("AAA", "Result 1:" + result);
            try {
                // A reply that is not JSON throws JSONException, which is caught so the lookup
                // still goes on to the second device id.
                JSONObject jObj = new JSONObject(result);
                String status = jObj.has("status") ? jObj.getString("status") : null;
                String temp = null;
                if (jObj.has("reserve_id")) {
                    temp = jObj.getString("reserve_id");
                    // A reserve_id counts only when it is longer than three characters: "abcd" is
                    // returned at once, while "abc" falls through to the status check.
                    if (temp != null && temp.length() > 3) {
                        return temp;
                    }
                }
                if (status != null && (result.equals("BEFORE_PAID") || result.equals("SUCCESSFUL_PAYMENT"))) {
                    return temp;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Nothing found for the first device id, retry with the second one
            String deviceId2 = DeviceIds.getDeviceId2(getApplicationContext());
            TransInfoTask transInfoTask2 = new TransInfoTask();
            String result2 = transInfoTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sku, deviceId2).get();
            Logger.logDebug("AAA", "Result 2:" + result2);
            try {
                JSONObject jObj = new JSONObject(result2);
                String status2 = jObj.has("status") ? jObj.getString("status") : null;
                String temp2 = null;
                if (jObj.has("reserve_id")) {
                    temp2 = jObj.getString("reserve_id");
                    if (temp2 != null && temp2.length() > 3) {
                        return temp2;
                    }
                }
                if (status2 != null) {
                    if (!result2.equals("BEFORE_PAID") && !result2.equals("SUCCESSFUL_PAYMENT")) {
                        return null;
                    }
                    return temp2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e4) {
            e4.printStackTrace();
        } catch (ExecutionException e5) {
            e5.printStackTrace();
        }
        // Reached after both lookups fail, after a parse error on the second reply, or after an
        // interrupted or failed task.
        return null;
    }

    /**
     * Builds the purchase request, encrypts it, and opens it in a browser the user picks. It
     * clears pendingSku first and sets it back only after startActivity returns, so if anything
     * throws, no resume check follows. It returns 1 on every path.
     */
    int startPaymentBrowser(String sku, String deviceId) {
        pendingSku = null;
        try {
            // Request fields: the product key, an empty reserve id, the device id, device and app
            // details, and the package name.
            HashMap<String,String> params2 = new HashMap<>();
            params2.put("tag", "buy_request");
            params2.put("sku", "" + sku);
            params2.put("reserve_id", "");
            params2.put("device_id", "" + deviceId);
            params2.put("brand", Build.BRAND + "");
            params2.put("model", Build.MODEL + "");
            params2.put("sdk", Build.VERSION.SDK_INT + "");
            params2.put("market", "google");
            params2.put("package_name", getPackageName() + "");
            params2.put("app_ver_name", AppUtils.getVersionName(this) + "");
            // The version code is sent as a fixed "37" rather than read from the package.
            params2.put("app_ver_code", "37");
            // The AES key and base URL come from settings and fall back to built-in defaults.
            String paySeed = UpdateFetcher.decrypt(config.getString(UpdateFetcher.encrypt("PaySeed"), UpdateFetcher.encrypt("YOUR_PAY_SEED_16")));
            SettingsDatabase settingsDatabase = config;
            String payUrl = UpdateFetcher.decrypt(settingsDatabase.getString(UpdateFetcher.encrypt("PayUrl"), UpdateFetcher.encrypt("https://www.shop.example/pay/index.php")));
            String body2 = PayClient.toJson(params2);
            String payCrypt = AesCrypto.encrypt(body2, paySeed);
            // If encryption returns null, the URL still opens with an empty payload.
            if (payCrypt == null) {
                payCrypt = "";
            }
            // Base64 flag 3 is NO_PADDING | NO_WRAP. The characters '=', '/' and '+' are then
            // replaced with '-', '_' and '.' so the data stays in one query parameter; for example
            // "ab+/" becomes "ab._".
            String url = payUrl + "?d=" + PayClient.trimTrailingNewlines(Base64.encodeToString(payCrypt.getBytes(), 3).replace("=", "-").replace("/", "_").replace("+", "."));
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, and 603979776 is FLAG_ACTIVITY_CLEAR_TOP
            // combined with FLAG_ACTIVITY_SINGLE_TOP.
            intent.addFlags(268435456);
            intent.addFlags(603979776);
            startActivity(Intent.createChooser(intent, "انتخاب مرورگر برای پرداخت"));
            // Set only after the chooser has started, so onResume checks this sku when the user
            // comes back.
            pendingSku = sku;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always 1, so the caller's check for a result below zero never returns early.
        return 1;
    }

    /**
     * Shared engine for the three purchase modes. fetchList searches every key in
     * AppConstants.PAY_KEYS, forceRegisterWay only asks the server, and with neither flag set it
     * opens the payment browser. Connectivity and permission are checked first on the calling
     * thread; the network work then runs on a new thread, and each path ends by posting a result
     * and dismissing the progress dialog.
     */
    void startPaymentFlow(final String sku, final boolean fetchList, final boolean forceRegisterWay) {
        if (!PaymentApi.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "موبایل شما به اینترنت متصل نمی باشد.", Toast.LENGTH_LONG).show();
        } else if (!AppUtils.hasPhoneStatePermission(this)) {
            showPermissionDialog();
        } else {
            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only the main device id is used for the server check, the saved payments and
                    // the browser request.
                    String deviceId = DeviceIds.getDeviceId(BuyActivityHamrahPay.this.getApplicationContext());
                    int i = 0;
                    int totalPay = 0;
                    try {
                        Logger.logDebug("AAA", "PayStatToServer pay_check device_id1: " + deviceId);
                        // A positive count means the server already has a payment for this device
                        // and sku, which ends every mode with success.
                        totalPay = PayClient.checkPay(BuyActivityHamrahPay.this, deviceId, sku);
                        Logger.logDebug("AAA", "total_pay=" + totalPay);
                        if (totalPay > 0) {
                            BuyActivityHamrahPay.this.postResult(totalPay, "پرداخت با موفقیت تایید شد.", "server");
                            BuyActivityHamrahPay.this.dismissProgress();
                            return;
                        }
                        // Resume mode stops here, so returning from the browser never opens it
                        // again.
                        if (forceRegisterWay) {
                            BuyActivityHamrahPay.this.reportFailure(-1, "تراکنش معتبری شناسایی نشد.");
                            BuyActivityHamrahPay.this.dismissProgress();
                            return;
                        }
                    } catch (NumberFormatException e2) {
                        e2.printStackTrace();
                    }
                    if (fetchList) {
                        // The search runs only when the HamrahpayCheck setting decrypts to 1, its
                        // default; any other number skips straight to the failure message.
                        if (Integer.parseInt(UpdateFetcher.decrypt(BuyActivityHamrahPay.this.config.getString(UpdateFetcher.encrypt("HamrahpayCheck"), UpdateFetcher.encrypt("1")))) == 1) {
                            String[] strArr = AppConstants.PAY_KEYS;
                            int length = strArr.length;
                            // The loop stops at the first key whose lookup returns a reserve id
                            // longer than three characters. That payment is saved through
                            // PayClient.savePay and its reserve id is reported.
                            for (; i < length; i++) {
                                String temp = strArr[i];
                                String payCode = BuyActivityHamrahPay.this.findReserveId(temp);
                                if (payCode != null && payCode.length() > 3) {
                                    totalPay++;
                                    PayClient.savePay(BuyActivityHamrahPay.this, deviceId, temp, payCode);
                                }
                                if (totalPay > 0) {
                                    BuyActivityHamrahPay.this.postResult(totalPay, "پرداخت با موفقیت تایید شد.", payCode);
                                    BuyActivityHamrahPay.this.dismissProgress();
                                    return;
                                }
                            }
                        }
                        // Reached when the search is switched off or no key matched.
                        BuyActivityHamrahPay.this.reportFailure(-1, "تراکنش معتبری شناسایی نشد.");
                    } else if (BuyActivityHamrahPay.this.startPaymentBrowser(sku, deviceId) < 0) {
                        return;
                    }
                    // Runs after the failure message in restore mode, or after the browser has
                    // been opened in normal mode.
                    BuyActivityHamrahPay.this.dismissProgress();
                }
            }).start();
        }
    }
}
