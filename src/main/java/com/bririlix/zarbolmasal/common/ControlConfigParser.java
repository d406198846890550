/*
 * Copies a JSON configuration reply into the app's settings store, one field at a time. The caller
 * passes the raw reply text. The method parses it, takes the nested "control" object and writes
 * each known field under a stored name, which often differs from the JSON name. Both the stored
 * name and the value go through UpdateFetcher.encrypt. The hasDefaultConfig flag decides what an
 * absent field means: with false the stored entry is deleted so the store mirrors the reply, and
 * with true the earlier entry is kept. Writes happen in source order and are never rolled back, so
 * a failure part way through leaves the earlier fields already updated.
 */
package com.bririlix.zarbolmasal.common;

import android.content.Context;

import com.bririlix.zarbolmasal.AppConstants;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own. Its single static method works only through the SettingsDatabase
 * instance it fetches on each call. Package-private, so only code in this package can reach it.
 */
class ControlConfigParser {

	/*
	 * Stores every known key of the "control" object under its encrypted settings key.
	 * A missing key removes the stored value unless hasDefaultConfig is set.
	 */
	static boolean saveControlJson(Context context, String text, boolean hasDefaultConfig) {
		// The store is fetched before the length check, so even a rejected call asks
		// SettingsDatabase for its instance. That one instance then receives every write and
		// removal below.
		SettingsDatabase settingsDatabase = SettingsDatabase.getInstance(context);
		// The log line is built before any check, so a null text logs as "text=null" rather than
		// throwing.
		Logger.logDebug("AAA", "text=" + text);
		// Rejects null and anything shorter than three characters without touching the store. For
		// example "{}" has length 2 and returns false here. "{ }" has length 3, so it reaches the
		// parser and then fails for lack of a control member.
		if (text == null || text.length() < 3)
			return false;

		// Every getJSONObject, getString and getInt below can throw JSONException, and this single
		// catch handles them all. The first bad field therefore skips every field after it, and
		// the method returns false with the earlier writes still in place.
		try {
			// Parse the returned text
			JSONObject jsonObject = new JSONObject(text);
			// A reply with no control member, or one whose control member is not an object, throws
			// here before any write. In that case the store is left exactly as it was.
			JSONObject tmpJson = jsonObject.getJSONObject("control");

			// A link equal to the built-in one drops the stored override instead of saving it
			if (tmpJson.has("new_message_link")) {
				// Unlike the fields further down, an absent link never removes the stored value,
				// whatever hasDefaultConfig says. Only an explicit value equal to the built-in one
				// can remove it.
				String tmp_str = tmpJson.getString("new_message_link");

				if (tmp_str.equals("http://maker.example/remote/zarbolmasal/push_google.txt")) {
					// With hasDefaultConfig true, a value equal to the built-in one changes
					// nothing at all, so an override saved by an earlier call survives.
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NewMessageLink"));
				} else {
					// Any other text, including an empty string, is saved as an override. The
					// comparison is exact and case sensitive, so an extra trailing slash or a
					// different scheme counts as a new value.
					settingsDatabase.putString(UpdateFetcher.encrypt("NewMessageLink"), UpdateFetcher.encrypt(tmp_str));
				}
			}
			{
				String tmp_str;
				// Same three-way rule as the message link. An absent field leaves the store alone,
				// the built-in value removes the override only when hasDefaultConfig is false, and
				// anything else is saved.
				if (tmpJson.has("app_direct_download_link")) {
					tmp_str = tmpJson.getString("app_direct_download_link");

					// The literal compared here must match the app's own default download link
					// exactly; otherwise every reply carrying the default would be stored as an
					// override.
					if (tmp_str.equals("http://maker.example/download/")) {
						if (!hasDefaultConfig)
							settingsDatabase.remove(UpdateFetcher.encrypt("NewAppDirectDownloadLink"));
					} else {
						settingsDatabase.putString(UpdateFetcher.encrypt("NewAppDirectDownloadLink"), UpdateFetcher.encrypt(tmp_str));
					}
				}
			}
			{
				String tmp_str;
				// Third and last field with the link rule; from the next block on, absence itself
				// triggers removal.
				if (tmpJson.has("new_update_link")) {
					tmp_str = tmpJson.getString("new_update_link");

					// The default here is AppConstants.SETTINGS_URL rather than a literal.
					// Changing that constant therefore changes which reply value counts as "no
					// override".
					if (tmp_str.equals(AppConstants.SETTINGS_URL)) {
						if (!hasDefaultConfig)
							settingsDatabase.remove(UpdateFetcher.encrypt("NewUpdateLink"));
					} else {
						settingsDatabase.putString(UpdateFetcher.encrypt("NewUpdateLink"), UpdateFetcher.encrypt(tmp_str));
					}
				}
			}

			{
				// From here on every block follows one pattern: a present field is written, and an
				// absent one is deleted unless hasDefaultConfig is true. The braces give each
				// block its own tmp variable, so blocks can be added or copied without name
				// clashes.
				int tmp_int;
				if (tmpJson.has("send_stat")) {
					// The int-typed blocks read with getInt, which in org.json accepts a JSON
					// number or a numeric string and drops any fraction. So 1, "1" and 1.9 all
					// store "1". A value such as true or "yes" throws, which ends the whole method
					// with false.
					tmp_int = tmpJson.getInt("send_stat");
					// The store only holds strings, so the int goes back to decimal text before
					// encryption. For example -1 becomes "-1" and 0 becomes "0", and a reader gets
					// text that it has to parse again.
					settingsDatabase.putString(UpdateFetcher.encrypt("SendStat"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("SendStat"));
				}
			}

			{
				int tmp_int;
				// The JSON name and the stored name differ: fetch_setting_start_app is kept as
				// FetchSettingInStartApp. Search by the stored name when looking for the code that
				// reads it.
				if (tmpJson.has("fetch_setting_start_app")) {
					tmp_int = tmpJson.getInt("fetch_setting_start_app");
					settingsDatabase.putString(UpdateFetcher.encrypt("FetchSettingInStartApp"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("FetchSettingInStartApp"));
				}
			}

			{
				int tmp_int;
				if (tmpJson.has("app_publish_version")) {
					// Only the number is stored. This method never compares it with the running
					// app's version.
					tmp_int = tmpJson.getInt("app_publish_version");
					settingsDatabase.putString(UpdateFetcher.encrypt("AppPublishVersion"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AppPublishVersion"));
				}
			}

			{
				int tmp_int;
				// A present field is always overwritten, even when the new value equals the old
				// one, so each call re-encrypts and rewrites every present field.
				if (tmpJson.has("hamrahpay_check")) {
					tmp_int = tmpJson.getInt("hamrahpay_check");
					settingsDatabase.putString(UpdateFetcher.encrypt("HamrahpayCheck"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("HamrahpayCheck"));
				}
			}
			{
				String tmp_str;
				// The string-typed blocks read with getString, which turns a JSON number into its
				// text. So 12345 is stored as "12345", and these fields never raise the type error
				// that the int fields can.
				if (tmpJson.has("pay_seed")) {
					tmp_str = tmpJson.getString("pay_seed");
					settingsDatabase.putString(UpdateFetcher.encrypt("PaySeed"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("PaySeed"));
				}
			}
			{
				String tmp_str;
				// Stored exactly as sent. Nothing here checks that it is a well-formed URL, so an
				// empty string is saved as an empty value rather than removed.
				if (tmpJson.has("pay_url")) {
					tmp_str = tmpJson.getString("pay_url");
					settingsDatabase.putString(UpdateFetcher.encrypt("PayUrl"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("PayUrl"));
				}
			}
			{
				int tmp_int;
				// A count of 0 is a real value and is stored as "0". Only the absence of the field
				// triggers removal.
				if (tmpJson.has("native_ads_count")) {
					tmp_int = tmpJson.getInt("native_ads_count");
					settingsDatabase.putString(UpdateFetcher.encrypt("NativeAdsCount"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NativeAdsCount"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("native_ads_no_fill")) {
					// The stored name is singular, NativeAdNoFill, while the JSON key is plural.
					// Readers must use the stored spelling.
					tmp_int = tmpJson.getInt("native_ads_no_fill");
					settingsDatabase.putString(UpdateFetcher.encrypt("NativeAdNoFill"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NativeAdNoFill"));
				}
			}
			{
				int tmp_int;
				// With hasDefaultConfig false, a reply that drops this field deletes the stored
				// value rather than setting it to 0. A reader then sees no entry at all.
				if (tmpJson.has("native_ads_magnet")) {
					tmp_int = tmpJson.getInt("native_ads_magnet");
					settingsDatabase.putString(UpdateFetcher.encrypt("NativeAdMagnet"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NativeAdMagnet"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("native_ads_tapsell")) {
					tmp_int = tmpJson.getInt("native_ads_tapsell");
					settingsDatabase.putString(UpdateFetcher.encrypt("NativeAdTapsell"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NativeAdTapsell"));
				}
			}
			{
				int tmp_int;
				// A period sent as 30.5 is truncated by getInt and stored as "30". A period sent
				// as "30s" aborts the method.
				if (tmpJson.has("ads_rotate_period")) {
					tmp_int = tmpJson.getInt("ads_rotate_period");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsRotatePeriod"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsRotatePeriod"));
				}
			}
			{
				int tmp_int;
				// Saved as ReadingAdsOnBackPressPeriod. The longer stored name is the one other
				// code has to use.
				if (tmpJson.has("reading_ads_onback_period")) {
					tmp_int = tmpJson.getInt("reading_ads_onback_period");
					settingsDatabase.putString(UpdateFetcher.encrypt("ReadingAdsOnBackPressPeriod"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ReadingAdsOnBackPressPeriod"));
				}
			}
			{
				int tmp_int;
				// A mode value outside whatever range the reader expects is still stored; no range
				// check happens here.
				if (tmpJson.has("hamrahpay_pay_mode")) {
					tmp_int = tmpJson.getInt("hamrahpay_pay_mode");
					settingsDatabase.putString(UpdateFetcher.encrypt("HamrahpayPayMode"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("HamrahpayPayMode"));
				}
			}
			{
				String tmp_str;
				// The five price fields are read as text, so a value such as "1,000" is kept
				// exactly as given. Each field is handled independently. With hasDefaultConfig
				// false, a reply listing only some prices updates those and deletes the rest.
				if (tmpJson.has("buy_price1")) {
					tmp_str = tmpJson.getString("buy_price1");
					settingsDatabase.putString(UpdateFetcher.encrypt("BuyPrice1"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("BuyPrice1"));
				}
			}
			{
				String tmp_str;
				// A price given as a JSON number, for example 5000, is stored as "5000". This is
				// the same result as sending the string "5000".
				if (tmpJson.has("buy_price2")) {
					tmp_str = tmpJson.getString("buy_price2");
					settingsDatabase.putString(UpdateFetcher.encrypt("BuyPrice2"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("BuyPrice2"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("buy_price3")) {
					tmp_str = tmpJson.getString("buy_price3");
					settingsDatabase.putString(UpdateFetcher.encrypt("BuyPrice3"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("BuyPrice3"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("buy_price4")) {
					tmp_str = tmpJson.getString("buy_price4");
					settingsDatabase.putString(UpdateFetcher.encrypt("BuyPrice4"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("BuyPrice4"));
				}
			}
			{
				String tmp_str;
				// Fifth and last price; there is no loop, so adding a sixth price needs a new
				// block in this list.
				if (tmpJson.has("buy_price5")) {
					tmp_str = tmpJson.getString("buy_price5");
					settingsDatabase.putString(UpdateFetcher.encrypt("BuyPrice5"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("BuyPrice5"));
				}
			}

			{
				int tmp_int;
				// The integer control fields run from here through the exit group. One malformed
				// value among them stops every field after it, including the version and market
				// fields near the end.
				if (tmpJson.has("adad_control")) {
					tmp_int = tmpJson.getInt("adad_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdadControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdadControl"));
				}
			}
			{
				int tmp_int;
				// Stored under a name with a different capital letter from its JSON key; the
				// stored spelling must be matched exactly by any reader.
				if (tmpJson.has("clickyab_control")) {
					tmp_int = tmpJson.getInt("clickyab_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ClickYabControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ClickYabControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("magnet_control")) {
					tmp_int = tmpJson.getInt("magnet_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("MagnetControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("MagnetControl"));
				}
			}
			{
				int tmp_int;
				// The numbered fields 1 to 3 are separate entries, not a list. A reply carrying
				// only the first leaves the other two deleted when hasDefaultConfig is false.
				if (tmpJson.has("magnet_control1")) {
					tmp_int = tmpJson.getInt("magnet_control1");
					settingsDatabase.putString(UpdateFetcher.encrypt("MagnetControl1"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("MagnetControl1"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("magnet_control2")) {
					tmp_int = tmpJson.getInt("magnet_control2");
					settingsDatabase.putString(UpdateFetcher.encrypt("MagnetControl2"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("MagnetControl2"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("magnet_control3")) {
					tmp_int = tmpJson.getInt("magnet_control3");
					settingsDatabase.putString(UpdateFetcher.encrypt("MagnetControl3"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("MagnetControl3"));
				}
			}
			{
				String tmp_str;
				// The banner ids are read as text, so an id made only of digits keeps its full
				// form. The int path is never used for them, so it cannot truncate them.
				if (tmpJson.has("magnet_native_banner_id1")) {
					tmp_str = tmpJson.getString("magnet_native_banner_id1");
					settingsDatabase.putString(UpdateFetcher.encrypt("Magnet_Native_Banner_ID1"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("Magnet_Native_Banner_ID1"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("magnet_native_banner_id2")) {
					tmp_str = tmpJson.getString("magnet_native_banner_id2");
					settingsDatabase.putString(UpdateFetcher.encrypt("Magnet_Native_Banner_ID2"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("Magnet_Native_Banner_ID2"));
				}
			}
			{
				String tmp_str;
				// Third banner id. The stored names use upper-case segments separated by
				// underscores, unlike the camel case used by most neighbours.
				if (tmpJson.has("magnet_native_banner_id3")) {
					tmp_str = tmpJson.getString("magnet_native_banner_id3");
					settingsDatabase.putString(UpdateFetcher.encrypt("Magnet_Native_Banner_ID3"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("Magnet_Native_Banner_ID3"));
				}
			}
			{
				int tmp_int;
				// One of two similarly named control flags; they are stored under different names
				// and never checked against each other here.
				if (tmpJson.has("admob_control")) {
					tmp_int = tmpJson.getInt("admob_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdMobControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdMobControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("google_admob_control")) {
					tmp_int = tmpJson.getInt("google_admob_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("GoogleAdMobControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("GoogleAdMobControl"));
				}
			}
			{
				int tmp_int;
				// The stored name adds an Ads prefix that the JSON name lacks.
				if (tmpJson.has("appbrain_control")) {
					tmp_int = tmpJson.getInt("appbrain_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsAppBrainControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsAppBrainControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("raykaad_control")) {
					tmp_int = tmpJson.getInt("raykaad_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("RaykaadControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("RaykaadControl"));
				}
			}
			{
				int tmp_int;
				// The stored name adds Banner after Std, so the JSON key and the stored key cannot
				// be derived from each other.
				if (tmpJson.has("tapsell_std_control")) {
					tmp_int = tmpJson.getInt("tapsell_std_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellStdBannerControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellStdBannerControl"));
				}
			}
			{
				int tmp_int;
				// The four numbered control fields each map to a matching numbered stored name.
				// Their order here has no effect on the values stored.
				if (tmpJson.has("tapsell_control1")) {
					tmp_int = tmpJson.getInt("tapsell_control1");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellControl1"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellControl1"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("tapsell_control2")) {
					tmp_int = tmpJson.getInt("tapsell_control2");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellControl2"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellControl2"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("tapsell_control3")) {
					tmp_int = tmpJson.getInt("tapsell_control3");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellControl3"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellControl3"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("tapsell_control4")) {
					tmp_int = tmpJson.getInt("tapsell_control4");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellControl4"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellControl4"));
				}
			}
			{
				int tmp_int;
				// The gift fields are ints. A reply that sends a gift field as null reaches
				// getInt, which throws, so the method stops there.
				if (tmpJson.has("tapsell_gift1")) {
					tmp_int = tmpJson.getInt("tapsell_gift1");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellGift1"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellGift1"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("tapsell_gift2")) {
					tmp_int = tmpJson.getInt("tapsell_gift2");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellGift2"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellGift2"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("magnet_gift")) {
					tmp_int = tmpJson.getInt("magnet_gift");
					settingsDatabase.putString(UpdateFetcher.encrypt("MagnetGift"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("MagnetGift"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("appbrain_gift")) {
					tmp_int = tmpJson.getInt("appbrain_gift");
					settingsDatabase.putString(UpdateFetcher.encrypt("AppBrainGift"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AppBrainGift"));
				}
			}
			{
				int tmp_int;
				// This int sits beside the gift fields but has its own entry; nothing here makes
				// it exclusive with the others.
				if (tmpJson.has("no_gift")) {
					tmp_int = tmpJson.getInt("no_gift");
					settingsDatabase.putString(UpdateFetcher.encrypt("NoGift"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NoGift"));
				}
			}

			{
				int tmp_int;
				// Saved as AdsNoFillControl, with an Ads prefix. The exit group has its own
				// no-fill field further down under a different name.
				if (tmpJson.has("no_fill_control")) {
					tmp_int = tmpJson.getInt("no_fill_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsNoFillControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsNoFillControl"));
				}
			}

			{
				int tmp_int;
				// The exit group maps each exit_ads_ key to a stored name starting with ExitAds.
				// Every member is an int and is written independently, so the reply alone decides
				// any combination of them.
				if (tmpJson.has("exit_ads_magnet_control")) {
					tmp_int = tmpJson.getInt("exit_ads_magnet_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsMagnetControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsMagnetControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("exit_ads_adad_control")) {
					tmp_int = tmpJson.getInt("exit_ads_adad_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsAdadControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsAdadControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("exit_ads_raykaad_control")) {
					tmp_int = tmpJson.getInt("exit_ads_raykaad_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsRaykaadControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsRaykaadControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("exit_ads_google_admob_control")) {
					tmp_int = tmpJson.getInt("exit_ads_google_admob_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsGoogleAdMobControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsGoogleAdMobControl"));
				}
			}
			{
				int tmp_int;
				// The video variant is a distinct entry from the non-video one just above; the two
				// are never merged.
				if (tmpJson.has("exit_ads_google_video_admob_control")) {
					tmp_int = tmpJson.getInt("exit_ads_google_video_admob_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsGoogleVideoAdMobControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsGoogleVideoAdMobControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("exit_ads_appbrain_control")) {
					tmp_int = tmpJson.getInt("exit_ads_appbrain_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsAppBrainControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsAppBrainControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("exit_ads_tapsell_control")) {
					tmp_int = tmpJson.getInt("exit_ads_tapsell_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsTapsellControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsTapsellControl"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("exit_ads_tapsellvideo_control")) {
					tmp_int = tmpJson.getInt("exit_ads_tapsellvideo_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsTapsellVideoControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsTapsellVideoControl"));
				}
			}
			{
				int tmp_int;
				// The two reading-position fields are independent ints. A reply can set the top
				// position without the middle one, and with hasDefaultConfig false the middle
				// entry is then deleted.
				if (tmpJson.has("tapsell_native_reading_top")) {
					tmp_int = tmpJson.getInt("tapsell_native_reading_top");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellNativeReadingTop"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellNativeReadingTop"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("tapsell_native_reading_middle")) {
					tmp_int = tmpJson.getInt("tapsell_native_reading_middle");
					settingsDatabase.putString(UpdateFetcher.encrypt("TapsellNativeReadingMiddle"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("TapsellNativeReadingMiddle"));
				}
			}
			{
				int tmp_int;
				// Last field of the exit group, kept apart from the general no-fill field stored
				// under AdsNoFillControl.
				if (tmpJson.has("exit_ads_no_fill_control")) {
					tmp_int = tmpJson.getInt("exit_ads_no_fill_control");
					settingsDatabase.putString(UpdateFetcher.encrypt("ExitAdsNoFillControl"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ExitAdsNoFillControl"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("update_period")) {
					// Read as text and saved under the short name UpTime. A number such as 24 is
					// stored as "24", and a value such as "24h" is kept as given, since nothing
					// here checks that it is numeric.
					tmp_str = tmpJson.getString("update_period");
					settingsDatabase.putString(UpdateFetcher.encrypt("UpTime"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("UpTime"));
				}
			}

			{
				String tmp_str;
				// The stored name starts with a lower-case letter, showUpdateNotify, unlike its
				// neighbours. Any lookup must use the same spelling.
				if (tmpJson.has("show_update_notify")) {
					tmp_str = tmpJson.getString("show_update_notify");
					settingsDatabase.putString(UpdateFetcher.encrypt("showUpdateNotify"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("showUpdateNotify"));
				}
			}

			{
				String tmp_str;
				// Read as text, so a JSON boolean true is stored as "true" and 1 as "1". A reader
				// has to accept whichever form the reply uses.
				if (tmpJson.has("anti_hack")) {
					tmp_str = tmpJson.getString("anti_hack");
					settingsDatabase.putString(UpdateFetcher.encrypt("AntiHack"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AntiHack"));
				}
			}

			{
				String tmp_str;
				// Read with getString like the other text fields; the extra debug line shows the
				// plain value before it is encrypted for storage.
				if (tmpJson.has("show_notify")) {
					tmp_str = tmpJson.getString("show_notify");
					Logger.logDebug("AAA", "tmp_str ShowNotify=" + tmp_str);
					settingsDatabase.putString(UpdateFetcher.encrypt("ShowNotify"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("ShowNotify"));
				}
			}

			{
				int tmp_int;
				// Saved as OnlineDatabaseVersion. As with the other ints, 3 and "3" both store
				// "3", and 3.0 is truncated to the same value.
				if (tmpJson.has("database_version")) {
					tmp_int = tmpJson.getInt("database_version");
					settingsDatabase.putString(UpdateFetcher.encrypt("OnlineDatabaseVersion"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("OnlineDatabaseVersion"));
				}
			}
			{
				String tmp_str;
				// The lookup URL and the JSON tag below work as a pair but are handled
				// independently. A reply carrying only one of them, with hasDefaultConfig false,
				// leaves the other deleted.
				if (tmpJson.has("iplookup_url")) {
					tmp_str = tmpJson.getString("iplookup_url");
					settingsDatabase.putString(UpdateFetcher.encrypt("IP_Lookup_Url"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("IP_Lookup_Url"));
				}
			}
			{
				String tmp_str;
				// The tag is stored as plain text; nothing here checks that it matches any field
				// in the lookup reply.
				if (tmpJson.has("iplookup_json_tag")) {
					tmp_str = tmpJson.getString("iplookup_json_tag");
					settingsDatabase.putString(UpdateFetcher.encrypt("IP_Lookup_Json_Tag"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("IP_Lookup_Json_Tag"));
				}
			}

			{
				int tmp_int;
				// This int field and the country variant below are stored separately. Setting one
				// has no effect on the other.
				if (tmpJson.has("ads_google_npa")) {
					tmp_int = tmpJson.getInt("ads_google_npa");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsGoogleNPA"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsGoogleNPA"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("ads_google_country_npa")) {
					tmp_int = tmpJson.getInt("ads_google_country_npa");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsGoogleCountryNPA"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsGoogleCountryNPA"));
				}
			}

			{
				int tmp_int;
				// An int switch, while the ratio and lists that follow are text. A numeric ratio
				// such as 0.5 is therefore stored as "0.5" rather than truncated.
				if (tmpJson.has("ads_country_optimize")) {
					tmp_int = tmpJson.getInt("ads_country_optimize");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsCountryOptimize"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsCountryOptimize"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("ads_country_ratio")) {
					tmp_str = tmpJson.getString("ads_country_ratio");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsCountryRatio"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsCountryRatio"));
				}
			}

			{
				String tmp_str;
				// The list-like values are stored as one string exactly as sent. No splitting or
				// validation happens here, so the separator format passes through unchanged to
				// whatever reads it.
				if (tmpJson.has("ads_country_list")) {
					tmp_str = tmpJson.getString("ads_country_list");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsCountryList"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsCountryList"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("ads_country_ad_list")) {
					tmp_str = tmpJson.getString("ads_country_ad_list");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdsCountryAdList"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdsCountryAdList"));
				}
			}

			{
				String tmp_str;
				// Read as text even though the name suggests a flag, so true arrives as "true" and
				// 1 as "1".
				if (tmpJson.has("not_use_google_app_id")) {
					tmp_str = tmpJson.getString("not_use_google_app_id");
					settingsDatabase.putString(UpdateFetcher.encrypt("Not_Use_Google_AdMob_AppId"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("Not_Use_Google_AdMob_AppId"));
				}
			}

			{
				String tmp_str;
				// The app id is stored as given. An empty string is saved rather than treated as
				// absent.
				if (tmpJson.has("google_app_id")) {
					tmp_str = tmpJson.getString("google_app_id");
					settingsDatabase.putString(UpdateFetcher.encrypt("Google_AdMob_AppId"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("Google_AdMob_AppId"));
				}
			}
			{
				int tmp_int;
				// The following three version fields are plain ints stored as decimal text. This
				// method only stores them and never compares them with the running version.
				if (tmpJson.has("google_exit_interstitial")) {
					tmp_int = tmpJson.getInt("google_exit_interstitial");
					settingsDatabase.putString(UpdateFetcher.encrypt("GoogleExitInterstitial"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("GoogleExitInterstitial"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("no_google_exit_ads_version")) {
					tmp_int = tmpJson.getInt("no_google_exit_ads_version");
					settingsDatabase.putString(UpdateFetcher.encrypt("NoGoogleExitAdsVersion"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NoGoogleExitAdsVersion"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("no_exit_ads_version")) {
					tmp_int = tmpJson.getInt("no_exit_ads_version");
					settingsDatabase.putString(UpdateFetcher.encrypt("NoExitAdsVersion"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NoExitAdsVersion"));
				}
			}
			{
				int tmp_int;
				if (tmpJson.has("not_show_notify_version")) {
					tmp_int = tmpJson.getInt("not_show_notify_version");
					settingsDatabase.putString(UpdateFetcher.encrypt("NotShowNotifyInVersion"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NotShowNotifyInVersion"));
				}
			}

			{
				int tmp_int;
				if (tmpJson.has("google_child")) {
					// Saved as Google_AdMob_Child, an int, while the ad unit fields after it are
					// text.
					tmp_int = tmpJson.getInt("google_child");
					settingsDatabase.putString(UpdateFetcher.encrypt("Google_AdMob_Child"), UpdateFetcher.encrypt("" + tmp_int));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("Google_AdMob_Child"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("google_adunit_banner")) {
					// Each ad unit id below is its own entry. The second interstitial id is
					// separate, not an alias of the first.
					tmp_str = tmpJson.getString("google_adunit_banner");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdMob_AdUnit_Banner"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdMob_AdUnit_Banner"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("google_adunit_video")) {
					tmp_str = tmpJson.getString("google_adunit_video");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdMob_AdUnit_Video"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdMob_AdUnit_Video"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("google_adunit_interstitial")) {
					tmp_str = tmpJson.getString("google_adunit_interstitial");
					settingsDatabase.putString(UpdateFetcher.encrypt("AdMob_AdUnit_Interstitial"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdMob_AdUnit_Interstitial"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("google_adunit_interstitial2")) {
					tmp_str = tmpJson.getString("google_adunit_interstitial2");
					// When hasDefaultConfig is false, a reply omitting this id removes it even if
					// the first interstitial id is present.
					settingsDatabase.putString(UpdateFetcher.encrypt("AdMob_AdUnit_Interstitial2"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("AdMob_AdUnit_Interstitial2"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("market_list")) {
					// The market list is stored as one string in whatever format the reply uses.
					tmp_str = tmpJson.getString("market_list");
					settingsDatabase.putString(UpdateFetcher.encrypt("MarketList"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("MarketList"));
				}
			}

			{
				String tmp_str;
				if (tmpJson.has("new_message_number")) {
					// Read as text even though it is a number, so 7 and "7" both store "7". A
					// non-number such as "abc" is stored too instead of aborting the method.
					tmp_str = tmpJson.getString("new_message_number");
					settingsDatabase.putString(UpdateFetcher.encrypt("NewMessageNumber"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NewMessageNumber"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("new_version")) {
					// Stored as text, so a version such as "1.2.3" survives intact where getInt
					// would have thrown.
					tmp_str = tmpJson.getString("new_version");
					settingsDatabase.putString(UpdateFetcher.encrypt("NewVersion"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("NewVersion"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_bazaar")) {
					// The nine ver_ fields map to numbered stored names, VerMarket1 to VerMarket9.
					// The mapping lives only in these blocks: the first ver_ key fills 1 and the
					// last fills 9, so a reader of VerMarketN needs this list to know its source.
					tmp_str = tmpJson.getString("ver_bazaar");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket1"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket1"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_cando")) {
					tmp_str = tmpJson.getString("ver_cando");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket2"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket2"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_myket")) {
					tmp_str = tmpJson.getString("ver_myket");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket3"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket3"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_plazza")) {
					tmp_str = tmpJson.getString("ver_plazza");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket4"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket4"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_iranapp")) {
					// Each VerMarket entry is written independently, so a reply naming only some
					// stores fills those and, with hasDefaultConfig false, clears the rest.
					tmp_str = tmpJson.getString("ver_iranapp");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket5"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket5"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_parshub")) {
					tmp_str = tmpJson.getString("ver_parshub");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket6"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket6"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_apinik")) {
					tmp_str = tmpJson.getString("ver_apinik");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket7"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket7"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_direct")) {
					tmp_str = tmpJson.getString("ver_direct");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket8"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket8"));
				}
			}
			{
				String tmp_str;
				if (tmpJson.has("ver_googleplay")) {
					// Last field processed. Reaching the log line below means every earlier field
					// parsed without error.
					tmp_str = tmpJson.getString("ver_googleplay");
					settingsDatabase.putString(UpdateFetcher.encrypt("VerMarket9"), UpdateFetcher.encrypt(tmp_str));
				} else {
					if (!hasDefaultConfig)
						settingsDatabase.remove(UpdateFetcher.encrypt("VerMarket9"));
				}
			}

			Logger.logDebug("AAA", "Json Data Save finished");
		} catch (JSONException e) {
			// Only JSONException is caught. An unchecked exception from the store or from
			// UpdateFetcher.encrypt goes on to the caller, with the writes made so far left in
			// place.
			Logger.logInfo("AAA", "Error parsing data " + e.toString());
			// False here does not mean nothing changed: every field before the failing one has
			// already been written or removed.
			return false;
		}

		// True means every known field was handled. Members of control that no block names are
		// ignored without notice.
		return true;
	}

}
