/*
 * Runs a support screen that sells five in-app products through a market billing service reached
 * over AIDL, and reports whether the user already owns any of them. onCreate binds that service
 * unless helper.isAllowed(true) holds, builds the toolbar and reads five prices from
 * SettingsDatabase, hiding any button whose price is "-1". Each buy button asks the bound
 * IInAppBillingService for a buy intent and launches it with request code 1001; onActivityResult
 * then parses the returned purchase JSON and calls showPurchaseSuccess. The check button runs
 * checkPurchases, which counts owned items and hands the count to showCheckResult. Both paths
 * record the outcome in the "UserInfo" preferences under an encrypted key and send tags to
 * OneSignal.
 */
package com.bririlix.zarbolmasal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;
import com.bririlix.zarbolmasal.receiver.ActivityResultHandler;
import com.bririlix.zarbolmasal.receiver.EventReceiver;
import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.common.AppHelper;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;
import com.pushpole.sdk.PushPole;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends AppCompatActivity
{
    /**
     * Holds this activity typed as Activity so it can be handed to AppUtils.
     */
    private Activity myself;
    private SharedPreferences prefs;
    /**
     * A single editor created in onCreate serves every write; each write is followed by commit,
     * which is synchronous, so the value is stored before the status text changes.
     */
    private SharedPreferences.Editor preferenceEditor;
    private EventReceiver eveReceiver;
    private Toolbar toolbar;

    /**
     * Result handler for request code 2001; onActivityResult returns early while it is null, and
     * onDestroy releases it when it is set.
     */
    private ActivityResultHandler iabHelper;

    /**
     * Status line below the buttons, hidden until a purchase or a check has a message to show.
     */
    private TextView txtStatus;

    private AppUtils helper;
    private SettingsDatabase settingsDB;

    /**
     * Set only by serviceConnection while the service is connected and cleared on disconnect; the
     * buy buttons test it through ensureBillingReady before every remote call.
     */
    IInAppBillingService billingService;

    /**
     * True when the last bindService call succeeded; onDestroy unbinds only then, because
     * unbinding a connection that was never bound throws.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the same connected state as billingService being non-null; checkPurchases tests this
     * flag rather than the reference.
     */
    private boolean billingReady = false;

    /**
     * Receives binder callbacks on the main thread, turns the raw IBinder into the AIDL proxy with
     * Stub.asInterface, and keeps the proxy reference and billingReady in step.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Logger.logDebug("AAA", "Service Connected: " + name);
            billingService = IInAppBillingService.Stub.asInterface(service);
            billingReady = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Logger.logDebug("AAA", "Service Disconnected: " + name);
            billingService = null;
            billingReady = false;
        }
    };

    /**
     * setPackage makes the intent explicit, which bindService requires from API 21.
     * BIND_AUTO_CREATE starts the service if needed. Binding is asynchronous, so billingService
     * stays null until onServiceConnected runs. ensureBillingReady and checkPurchases call this
     * again whenever the service is missing.
     */
    private void bindBillingService()
    {
        Intent intent = new Intent("com.ada.market.service.payment.BIND");
        intent.setPackage("com.ada.market");
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns true only when a service proxy is present. Otherwise it shows a retry message,
     * starts a new bind and returns false, so the caller must abort and the user taps again once
     * the connection arrives.
     */
    private boolean ensureBillingReady()
    {
        if (billingService == null)
        {
            helper.showMessage("بررسی ناموفق! دوباره امتحان کنید...", Toast.LENGTH_LONG);
            bindBillingService();
            return false;
        }
        return true;
    }

    /**
     * On response code 0, registers purchaseListener with iabHelper; any other code is only
     * logged.
     */
    ActivityResultHandler.ResultCallback setupListener = new ActivityResultHandler.ResultCallback()
    {
        public void onResult(int responseCode, String data)
        {
            if (responseCode == 0) {
                Logger.logDebug("AAA", "Setup finished");
                iabHelper.registerResultListener(purchaseListener);

            }
            else {
                Logger.logDebug("AAA", "Setup NOT finished");
            }
        }
    };

    /**
     * Only logs. Purchases launched by the buy buttons come back through the request code 1001
     * branch of onActivityResult instead.
     */
    ActivityResultHandler.ResultListener purchaseListener = new ActivityResultHandler.ResultListener()
    {
        public void onResult(int responseCode, String sku, String payload, String info)
        {
            Logger.logDebug("AAA", "Purchase done");

        }
    };


    /**
     * Wraps the base context so ViewPump interceptors apply to every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Request code 1001 is the one the buy buttons pass to startIntentSenderForResult, and 2001 is
     * forwarded to iabHelper. Results with any other code are dropped and never reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        Logger.logDebug("AAA", "requestCode=" + requestCode + "     " + "resultCode=" + resultCode);

        if (requestCode == 1001)
        {
            // A null result intent carries no purchase data, so the result is dropped silently,
            // even when the result code is not OK.
            if (data == null)
                return;

            // The extra holds the purchase as a JSON string that must include productId and
            // purchaseToken. A missing field throws JSONException and ends in the payment error
            // message.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == Activity.RESULT_OK)
            {
                if (purchaseData == null)
                    return;

                try
                {
                    JSONObject purchase = new JSONObject(purchaseData);
                    String sku = purchase.getString("productId");
                    String purchaseToken = purchase.getString("purchaseToken");

                    // With the anti-hack setting on, only short purchase tokens are accepted
                    if (UpdateFetcher.decrypt(settingsDB.getString(UpdateFetcher.encrypt("AntiHack"), UpdateFetcher.encrypt("1"))).equals("1"))
                    {
                        // The setting is read by its encrypted key with an encrypted default of
                        // "1", then decrypted. When it equals "1" the length test applies: a
                        // 21-character token passes and a 22-character or longer token is refused
                        // with an error message. Any other stored value skips the test.
                        if (purchaseToken.length() < 22)
                        {
                            showPurchaseSuccess(sku);
                        }
                        else // maybe hacked
                        {
                            helper.showMessage("اطلاعات خرید صحیح نمی باشد!", Toast.LENGTH_LONG);
                        }
                    }
                    else
                    {
                        showPurchaseSuccess(sku);
                    }
                }
                catch (JSONException e)
                {
                    helper.showMessage("بروز خطا در پرداخت!", Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
            else
            {
                // Any result code other than RESULT_OK, such as a cancelled payment screen, only
                // shows a failure message; nothing is written.
                helper.showMessage("پرداخت انجام نشد!", Toast.LENGTH_LONG);
            }
        }
        else if (requestCode == 2001)
        {
            // When the handler declines the result, it is passed on to super.
            if (iabHelper == null)
                return;
            // Pass on the activity result to the helper for handling
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Logger.logDebug("AAA", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Closes the activity directly; the toolbar back arrow also lands here.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buy_activity);

        myself = this;

        // Settings come from SettingsDatabase under encrypted keys, while purchase state goes to
        // the private "UserInfo" preferences.
        settingsDB = SettingsDatabase.getInstance(getApplicationContext());
        prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        preferenceEditor = prefs.edit();

        Logger.logDebug("AAA", "onCreate Buy activty");

        helper = new AppUtils(myself, getApplicationContext());

        // When isAllowed(true) holds, no service is bound and both flags stay false. Every button
        // handler makes the same test and returns at once, so the buy and check buttons do
        // nothing.
        if (helper.isAllowed(true))
        {
            serviceBound = false;
            billingReady = false;
        }
        else
        {
            bindBillingService();
        }

        // On API 21 and up the separate shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // btn1 acts as the back arrow and calls onBackPressed.
        ImageView btn1 = findViewById(R.id.toolbar_btn1);
        TextView txtTitle = findViewById(R.id.toolbar_title);

        btn1.setImageResource(R.drawable.ic_arrow_back_black_right_24dp);

        // Set toolbar title
        String title = "حمایت و حذف تبلیغات";
        txtTitle.setText(title);

        btn1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        txtStatus = findViewById(R.id.tv_status);
        txtStatus.setVisibility(View.GONE);
        txtStatus.setText("");

        // Each price is stored under an encrypted key and decrypted here. When a key is absent,
        // the default passed through UpdateFetcher.encrypt is used: 1000, 2000, 3000, 5000 and
        // 10000 for the five slots. Every label is set from its price, even when the price hides
        // the button.
        String buy_price1 = UpdateFetcher.decrypt(settingsDB.getString(UpdateFetcher.encrypt("BuyPrice1"), UpdateFetcher.encrypt("1000")));
        String buy_price2 = UpdateFetcher.decrypt(settingsDB.getString(UpdateFetcher.encrypt("BuyPrice2"), UpdateFetcher.encrypt("2000")));
        String buy_price3 = UpdateFetcher.decrypt(settingsDB.getString(UpdateFetcher.encrypt("BuyPrice3"), UpdateFetcher.encrypt("3000")));
        String buy_price4 = UpdateFetcher.decrypt(settingsDB.getString(UpdateFetcher.encrypt("BuyPrice4"), UpdateFetcher.encrypt("5000")));
        String buy_price5 = UpdateFetcher.decrypt(settingsDB.getString(UpdateFetcher.encrypt("BuyPrice5"), UpdateFetcher.encrypt("10000")));

        ((TextView) findViewById(R.id.tv_buy_price1)).setText("بسته حمایتی "+buy_price1+" تومانی");
        ((TextView) findViewById(R.id.tv_buy_price2)).setText("بسته حمایتی "+buy_price2+" تومانی");
        ((TextView) findViewById(R.id.tv_buy_price3)).setText("بسته حمایتی "+buy_price3+" تومانی");
        ((TextView) findViewById(R.id.tv_buy_price4)).setText("بسته حمایتی "+buy_price4+" تومانی");
        ((TextView) findViewById(R.id.tv_buy_price5)).setText("بسته حمایتی "+buy_price5+" تومانی");

        // Code for buy_1==========================================================================================

        final FrameLayout btnBuy1 = findViewById(R.id.btn_buy1);
        // Only the exact string "-1" hides a button. Its click listener is still attached below.
        if(buy_price1.equals("-1"))
            btnBuy1.setVisibility(View.GONE);

        btnBuy1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logDebug("AAA", "buy_1");
                // Same gate as in onCreate: when it holds, the tap is ignored.
                if (helper.isAllowed(true))
                    return;

                final String sku = "zarbolmasal_buy_1";
                // The developer payload is a random number from randomInRange(1000001, 9999999)
                // followed by the SKU. For example, 4821937 with "zarbolmasal_buy_1" gives
                // "4821937zarbolmasal_buy_1", which is then passed through UpdateFetcher.encrypt.
                // Nothing in this activity reads the payload back.
                String tToken  = AppHelper.randomInRange(1000001, 9999999) + sku;
                String p_token = UpdateFetcher.encrypt(tToken);

                try
                {
                    // Checked inside the try so a missing service aborts before the remote call;
                    // the next tap retries after the rebind.
                    if (!ensureBillingReady())
                        return;

                    // API version 3 and type "inapp" request a one-time product. The returned
                    // bundle carries the BUY_INTENT PendingIntent that opens the payment screen.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", p_token);

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try
                    {
                        // Request code 1001 lets onActivityResult pick out the reply; the three
                        // zeros mean no flag mask, no flag values and no extra flags.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (RemoteException remoteException)
                {
                    // A RemoteException means the call across the binder failed. It is only
                    // logged, and the user sees no message.
                    remoteException.printStackTrace();
                }
            }
        });

        // Code for buy_2==========================================================================================

        final FrameLayout btnBuy2 = findViewById(R.id.btn_buy2);
        if(buy_price2.equals("-1"))
            btnBuy2.setVisibility(View.GONE);

        // Same flow as the first button, with SKU zarbolmasal_buy_2.
        btnBuy2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logDebug("AAA", "buy_coin2");
                if (helper.isAllowed(true))
                    return;

                final String sku = "zarbolmasal_buy_2";
                String tToken  = AppHelper.randomInRange(1000001, 9999999) + sku;
                String p_token = UpdateFetcher.encrypt(tToken);

                try
                {
                    if (!ensureBillingReady())
                        return;

                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", p_token);

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try
                    {
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (RemoteException remoteException)
                {
                    remoteException.printStackTrace();
                }
            }
        });

        // Code for buy_3==========================================================================================

        final FrameLayout btnBuy3 = findViewById(R.id.btn_buy3);
        if(buy_price3.equals("-1"))
            btnBuy3.setVisibility(View.GONE);

        // Same flow as the first button, with SKU zarbolmasal_buy_3.
        btnBuy3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logDebug("AAA", "buy_coin3");
                if (helper.isAllowed(true))
                    return;

                final String sku = "zarbolmasal_buy_3";
                String tToken  = AppHelper.randomInRange(1000001, 9999999) + sku;
                String p_token = UpdateFetcher.encrypt(tToken);

                try
                {
                    if (!ensureBillingReady())
                        return;

                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", p_token);

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try
                    {
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (RemoteException remoteException)
                {
                    remoteException.printStackTrace();
                }
            }
        });

        // Code for buy_4==========================================================================================

        final FrameLayout btnBuy4 = findViewById(R.id.btn_buy4);
        if(buy_price4.equals("-1"))
            btnBuy4.setVisibility(View.GONE);

        // Same flow as the first button, with SKU zarbolmasal_buy_4.
        btnBuy4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logDebug("AAA", "buy_coin4");
                if (helper.isAllowed(true))
                    return;

                final String sku = "zarbolmasal_buy_4";
                String tToken  = AppHelper.randomInRange(1000001, 9999999) + sku;
                String p_token = UpdateFetcher.encrypt(tToken);

                try
                {
                    if (!ensureBillingReady())
                        return;

                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", p_token);

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try
                    {
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (RemoteException remoteException)
                {
                    remoteException.printStackTrace();
                }
            }
        });

        // Code for buy_5==========================================================================================

        final FrameLayout btnBuy5 = findViewById(R.id.btn_buy5);
        if(buy_price5.equals("-1"))
            btnBuy5.setVisibility(View.GONE);

        // Same flow as the first button, with SKU zarbolmasal_buy_5, plus an extra log line when
        // the launch fails.
        btnBuy5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logDebug("AAA", "buy_coin5");
                if (helper.isAllowed(true))
                    return;

                final String sku = "zarbolmasal_buy_5";
                String tToken  = AppHelper.randomInRange(1000001, 9999999) + sku;
                String p_token = UpdateFetcher.encrypt(tToken);

                try
                {
                    if (!ensureBillingReady())
                        return;

                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", p_token);

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    try
                    {
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        Logger.logDebug("AAA", "Error launching purchase flow. Another async operation in progress.");
                        e.printStackTrace();
                    }
                }
                catch (RemoteException remoteException)
                {
                    remoteException.printStackTrace();
                }
            }
        });

        // Code for check purchases==========================================================================================

        final FrameLayout btnBCheck = findViewById(R.id.btn_buy_check);

        // Uses the same gate as the buy buttons, then runs checkPurchases.
        btnBCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.logDebug("AAA", "buy check");
                if (helper.isAllowed(true))
                    return;
                checkPurchases();
            }
        });

        // Starts a timed Flurry event for this screen; the true argument marks it as timed.
        FlurryAgent.logEvent("Buy Activity", true);
    }

    /**
     * Releases the receiver, then iabHelper, then the service binding, which is only unbound when
     * bindService returned true. Exceptions from unbindService are logged so destroy can finish.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (eveReceiver != null)  this.unregisterReceiver(eveReceiver);

        if (iabHelper != null)
        {
            iabHelper.release();
            iabHelper = null;
        }
        // try to release service connection
        if (serviceConnection != null && serviceBound)
        {
            try
            {
                unbindService(serviceConnection);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onResume()
    {
        super.onResume();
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
     * Unlike the buy buttons, this tests billingReady rather than billingService. Both are set
     * together in serviceConnection, so a missing connection gives the same retry message and
     * rebind.
     */
    void checkPurchases()
    {
        if (!billingReady)
        {
            helper.showMessage("بررسی ناموفق! دوباره امتحان کنید...", Toast.LENGTH_LONG);
            bindBillingService();
            return;
        }

        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText("در حال بررسی...");
        txtStatus.setTextColor(Color.DKGRAY);

        // A single 100 ms countdown with one 100 ms interval, so the query runs in onFinish on the
        // main thread about 100 ms after the grey "checking" text is shown.
        CountDownTimer mCountDownTimer = new CountDownTimer(100, 100)
        {
            public void onTick(long millisUntilFinished)
            {

            }
            public void onFinish()
            {

                try
                {
                    // A null continuation token asks for the first batch of owned items. The count
                    // is -1 when RESPONSE_CODE is not 0 or the list is missing, and the list size
                    // otherwise; an OK response with two items gives 2.
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp",null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    int purchaseDataSize = -1;

                    if (response == 0)
                    {
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        purchaseDataSize = ownedSkus != null ? ownedSkus.size() : -1;
                    }
                    Logger.logDebug("AAA", "purchaseDataSize=" + purchaseDataSize);

                    showCheckResult(purchaseDataSize);
                }
                catch (RemoteException e)
                {
                    // On a binder failure the status line is cleared and hidden instead of showing
                    // a result.
                    txtStatus.setText("");
                    txtStatus.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        };
        mCountDownTimer.start();
    }
    /**
     * Stores "Purchase done" under an encrypted key, then picks the message by SKU:
     * zarbolmasal_buy_1 has its own wording and every other SKU gets a thank-you. The message is
     * shown in green and tags are sent with purchase "1" and the SKU.
     */
    void showPurchaseSuccess(String sku)
    {
        preferenceEditor.putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("Purchase done"));
        preferenceEditor.commit();

        if(sku.equals("zarbolmasal_buy_1"))
            txtStatus.setText("ارتقا برنامه با موفقیت انجام شد.");
        else
            txtStatus.setText("پرداخت شما با موفقیت انجام شد.\n"
                    +"از حمایت و همراهی شما متشکریم.");
        txtStatus.setTextColor(Color.parseColor("#1A9D14"));
        txtStatus.setVisibility(View.VISIBLE);
        sendPurchaseTags("1",sku);
    }
    /**
     * Builds {"sku": sku, "purchase": t}, leaving out sku when it is empty, as showCheckResult
     * passes it. The tags go to OneSignal, and PushPole.setNotificationOff is called afterwards.
     */
    void sendPurchaseTags(String t, String sku)
    {
        JSONObject tags = new JSONObject();
        try
        {
            if(sku.length() > 0)
                tags.put("sku",sku);
            tags.put("purchase", t);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        OneSignal.sendTags(tags);
        PushPole.setNotificationOff(this);
    }
    /**
     * Maps the count from checkPurchases. A count of 1 or more stores "Purchase done" with a
     * message for one or several purchases, 0 stores "Purchase fail" with grey text, and -1 shows
     * red failure text. Only counts of 1 and up reach the green colour and sendPurchaseTags.
     */
    void showCheckResult(int purchaseState)
    {
        txtStatus.setVisibility(View.VISIBLE);

        if(purchaseState == 1)
        {
            preferenceEditor.putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("Purchase done"));
            preferenceEditor.commit();
            txtStatus.setText("شما از حامیان برنامه هستید. از همراهی شما متشکریم.");
        }
        else if(purchaseState > 1)
        {
            preferenceEditor.putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("Purchase done"));
            preferenceEditor.commit();
            txtStatus.setText("شما بارها از برنامه حمایت کردید. از همراهی  شما متشکریم.");
        }
        else
        {
            // -1 returns before any preference write, so a failed query never overwrites an
            // earlier "Purchase done".
            if(purchaseState == -1)
            {
                txtStatus.setText("بررسی ناموفق");
                txtStatus.setTextColor(Color.RED);
                return;
            }
            preferenceEditor.putString(UpdateFetcher.encrypt("BUY_AND_SUPPORT"), UpdateFetcher.encrypt("Purchase fail"));
            preferenceEditor.commit();
            txtStatus.setText("خریدی صورت نگرفته.");
            txtStatus.setTextColor(Color.DKGRAY);
            return;
        }
        txtStatus.setTextColor(Color.parseColor("#199414"));
        sendPurchaseTags("1","");
    }
}
