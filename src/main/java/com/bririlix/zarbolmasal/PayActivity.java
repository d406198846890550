/*
 * Shows a payment page in a WebView with a custom address bar and returns the payment details to
 * the calling activity. onCreate reads PayCode, device_id and sku from the launching intent,
 * builds the page URL from the pay code, wires the bar views and calls loadPayPage. The WebView
 * clients keep the labels, currentUrl and sslInfo in step with navigation. Every exit goes through
 * onBackPressed, which asks for confirmation while currentUrl is on the payment-network host and
 * otherwise calls finishWithResult. onPause and onResume broadcast whether this activity is in
 * front.
 */
package com.bririlix.zarbolmasal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PayActivity extends AppCompatActivity {
    /**
     * Copied from the launching intent in onCreate and echoed back unchanged by finishWithResult.
     * Each is null if its extra was missing.
     */
    String payCode, deviceId,sku;
    WebView webView;
    TextView titleText;
    TextView urlText;
    TextView protocolText;
    ProgressBar progressBar;
    View divider;
    /**
     * Text shown by the https label toast and the page-info dialog. It stays empty until the first
     * page finishes loading.
     */
    String sslInfo = "";
    /**
     * Last URL loaded or navigated to. onBackPressed reads it to decide whether to confirm
     * leaving, and the page-info dialog shows it. Starting empty keeps contains() from seeing
     * null.
     */
    String currentUrl = "";

    private void updateUrlDisplay(String url) {
        boolean isSecure = url.startsWith("https://");
        @SuppressLint("ResourceAsColor") int color = Color.parseColor("#4ada3b");
        int drawableId;
        url = url.replaceFirst("^https?", "");
        urlText.setText(url);
        if (isSecure) {
            protocolText.setText("https");
            protocolText.setTextColor(color);
            drawableId = R.drawable.ic_https;
        } else {
            protocolText.setText("http");
            color = Color.parseColor("#1AFFFFFF");
            protocolText.setTextColor(color);
            drawableId = R.drawable.ic_http;
        }
        ((ImageView) findViewById(R.id.img_protocol)).setImageResource(drawableId);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPayPage(String url) {
        // Below 100 the progress bar replaces the divider and shows the value; at 100 the divider
        // comes back.
        WebChromeClient client = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress < 100) {
                    divider.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            }
        };


        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar, title and currentUrl are refreshed here, once loading ends, so
                // redirects and in-page loads end up shown with their final URL and title.
                updateUrlDisplay(url);
                String title = view.getTitle();
                titleText.setText(title);
                currentUrl = url;
                super.onPageFinished(view, url);
                webView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                try {
                    // On API 20 and lower, or if reading the certificate throws (getCertificate
                    // returns null on a non-secure page), the fixed hamrahpay_secure string is
                    // used instead of the certificate's text.
                    if (Build.VERSION.SDK_INT <= 20)
                        sslInfo = getString(R.string.hamrahpay_secure);
                    else {
                        sslInfo = view.getCertificate().toString();
                    }
                } catch (Exception ex) {
                    sslInfo = getString(R.string.hamrahpay_secure);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateUrlDisplay(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // -2 is WebViewClient.ERROR_HOST_LOOKUP. For that error the page is replaced with
                // an inline right-to-left HTML notice; every other error gets default handling.
                if (errorCode == -2) {
                    String summary = "<html><head><meta charset=\"utf-8\" /><style>body{font-family:tahoma;font-size:13px;directin:rtl;text-align:right}</style></head><body><div style=\"color: #a94442;background-color: #f2dede;border-color: #ebccd1;margin:5px; padding:8px\">متاسفانه اشکالی در ارتباط با بانک به وجود آمده است . لطفا دقایقی دیگر مجددا تلاش بفرمایید.</div></body></html>";
                    view.loadData(summary, "text/html", "utf-8");
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // The system calls this overload on Android 6 and later and the one above on older
            // releases, so both apply the same host-lookup rule.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (error.getErrorCode() == -2) {
                    String summary = "<html><head><meta charset=\"utf-8\" /><style>body{font-family:tahoma;font-size:13px;directin:rtl;text-align:right}</style></head><body><div style=\"color: #a94442;background-color: #f2dede;border-color: #ebccd1;margin:5px; padding:8px\">متاسفانه اشکالی در ارتباط با بانک به وجود آمده است . لطفا دقایقی دیگر مجددا تلاش بفرمایید.</div></body></html>";
                    view.loadData(summary, "text/html", "utf-8");
                    return;
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // The dialog theme depends on the API level. Both buttons cancel the load, and the
                // negative one then leaves through onBackPressed, which may show the
                // leave-confirmation dialog.
                Context contextThemeWrapper;
                if (Build.VERSION.SDK_INT >= 11) {
                    contextThemeWrapper = new ContextThemeWrapper(PayActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                } else {
                    contextThemeWrapper = new ContextThemeWrapper(PayActivity.this, android.R.style.Theme_Light_NoTitleBar);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setIcon(R.drawable.ssl_icon);
                builder.setTitle("پرداخت امن بانکی");
                String message = "گواهی نامه دیجیتال (SSL) سیستم بانکی در موبایل شما فعال نبوده و یا شناخته نشده است، آیا مایل به ادامه هستید.\n\nاگر برای بار اول موفق نشدید مجددا امتحان کنید.";
                builder.setMessage(message);
                builder.setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unverified certificate is never accepted: the page stays unloaded
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        PayActivity.this.onBackPressed();
                    }
                });
                builder.create().show();
            }

            // Used on Android 7 and later. A URL containing "exit_page" leaves through
            // onBackPressed instead of loading. Any other URL is loaded in this same WebView.
            // getTitle still returns the previous page's title here, because the new load has only
            // started; onPageFinished sets the final one.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                updateUrlDisplay(uri.toString());
                if (uri.toString().contains("exit_page")) {
                    onBackPressed();
                    return true;
                }
                view.loadUrl(uri.toString());
                String title = view.getTitle();
                titleText.setText(title);
                currentUrl = uri.toString();
                return true; // loaded above
            }

            // Pre-N variant with the same rules, except that the address bar is updated after
            // loadUrl rather than before it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("exit_page")) {
                    onBackPressed();
                    return true;
                }
                view.loadUrl(url);
                updateUrlDisplay(url);
                String title = view.getTitle();
                titleText.setText(title);
                currentUrl = url;
                return true; // loaded above
            }
        };

        webView.setWebChromeClient(client);
        webView.setWebViewClient(webViewClient);
        // DOM storage, JavaScript and the default encoding are set before the first loadUrl, so
        // the initial page already gets them.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // While the current page's URL contains "shaparak.ir", leaving needs a "yes" in the
        // confirmation dialog, and "no" only closes the dialog. Any other page finishes at once.
        if (currentUrl.contains("shaparak.ir")) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finishWithResult();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.shaparak_alert)).setPositiveButton("بله", dialogClickListener)
                    .setNegativeButton("خیر", dialogClickListener).show();
        } else
            finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hamrahpay_pay_activity);
        Intent data = getIntent();
        payCode = data.getStringExtra("PayCode");
        deviceId = data.getStringExtra("device_id");
        sku = data.getStringExtra("sku");
        // A missing PayCode extra makes this URL end in "null".
        String url = "https://hamrahpay.com/cart/app/pay_v2/" + payCode;
        urlText = (TextView) findViewById(R.id.txt_url);
        titleText = (TextView) findViewById(R.id.txt_url_title);
        protocolText = (TextView) findViewById(R.id.txt_protocol);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        divider = findViewById(R.id.divider);
        // Chooses the toast text from the label set by updateUrlDisplay: sslInfo for https pages,
        // the security_alert string otherwise.
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String protocol = String.valueOf(protocolText.getText());
                String message;
                if (protocol.startsWith("https")) {
                    message = sslInfo;
                } else {
                    message = getString(R.string.security_alert);
                }
                Toast.makeText(PayActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
        urlText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while building or showing the page-info dialog is swallowed, so a
                // tap never crashes the activity.
                try {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(PayActivity.this,
                                android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(PayActivity.this);
                    }
                    builder.setTitle("اطلاعات صفحه")
                            .setMessage("آدرس صفحه \n" + currentUrl + "\nاطلاعات SSL\n" + sslInfo)
                            .setPositiveButton("خب", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.drawable.more_vector)
                            .show();
                } catch (Exception ex) {

                }
            }
        });
        webView = (WebView) findViewById(R.id.pay_webview);
        // Clears the cache, including disk files, before the first load.
        webView.clearCache(true);
        loadPayPage(url);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Reports this activity as not in front; onResume sends true, so the two broadcasts
        // alternate with the activity's visibility.
        AppUtils.sendActivityOpenBroadcast(PayActivity.this, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendActivityOpenBroadcast(PayActivity.this, true);
    }

    /**
     * Returns RESULT_OK with "result" set to "is ok" plus the three values from the launching
     * intent. This happens whichever way the page was left, including a back press before any
     * payment step.
     */
    void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("result", "is ok");
        data.putExtra("device_id", deviceId);
        data.putExtra("sku", sku);
        data.putExtra("pay_code", payCode);
        setResult(RESULT_OK, data);
        finish();
    }
}
