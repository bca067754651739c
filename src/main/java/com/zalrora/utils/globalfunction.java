/*
 * Static Android helpers that share one Context held in a static field set by the constructor: a
 * network check, status-bar height, bitmap scaling and circular cropping, currency, date and
 * minute-offset formatting, escape handling, a short click effect, a sticky broadcast built from a
 * push bundle, and dp/sp/px conversions. The constructor must run before the methods that read
 * cntx. If it has not run, isOnline catches the failure and returns false, while the other Context
 * readers throw a NullPointerException.
 */
package com.zalrora.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class globalfunction {
	/**
	 * Shared by all instances, so each construction replaces it and the last Context passed in
	 * wins.
	 */
	static Context cntx;
	static SharedPreferences prefs;

	public globalfunction(Context applicationContext) {
		cntx = applicationContext;
	}

	/**
	 * Returns true only when an active network exists and reports connected-or-connecting,
	 * available and connected. Any exception yields false.
	 */
	public static boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) cntx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			if (netinfo != null && netinfo.isConnectedOrConnecting()
					&& cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the name is not found, which leaves result at 0.
		int resourceId = cntx.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = cntx.getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	public static Bitmap ScaleBitmap(Bitmap source_Bitmap, int maxWidth,
			int maxHeight) {
		int inWidth = source_Bitmap.getWidth();
		int inHeight = source_Bitmap.getHeight();

		float resizeX = (float) maxWidth / inWidth;
		float resizeY = (float) maxHeight / inHeight;
		// Taking the smaller factor keeps the aspect ratio inside both bounds. For example,
		// 400x200 fitted to 100x100 gives 0.25 and 0.5, so the result is 100x50. Small images are
		// enlarged the same way.
		float minScale = Math.min(resizeX, resizeY);
		int scaleWidth = Math.round(inWidth * minScale);
		int scaleHeight = Math.round(inHeight * minScale);

		Bitmap resized_Bitmap = Bitmap.createScaledBitmap(source_Bitmap,
				scaleWidth, scaleHeight, false);

		return resized_Bitmap;
	}

	public static String formatCurrency(float value, String CurrencyCode) {
		String FormatedPrice = "";
		try {
			Currency currency = Currency.getInstance(CurrencyCode);

			// The ¤ placeholder becomes the given currency's symbol. An invalid code throws inside
			// the try, so the empty initial value falls through to String.valueOf, turning 12.5
			// into "12.5".
			DecimalFormat format = new DecimalFormat("\u00A40.00");

			format.setCurrency(currency);
			FormatedPrice = format.format(value);

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (FormatedPrice == "") {
			FormatedPrice = String.valueOf(value);
		}

		return FormatedPrice;

	}

	public static String formatCurrencyWithSign(float value) {
		String FormatedPrice = "";
		try {
			String CurrencyCode = "GBP";

			Currency currency = Currency.getInstance(CurrencyCode);

			// The pattern has no ¤ placeholder, so no symbol is printed even though a currency is
			// set. For example, 3.456f gives "3.46".
			DecimalFormat format = new DecimalFormat("0.00");

			format.setCurrency(currency);
			FormatedPrice = format.format(value);

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (FormatedPrice == "") {
			FormatedPrice = String.valueOf(value);
		}

		return FormatedPrice;

	}

	// Formats the value with the GBP sign and without decimal places
	public static String formatCurrency_(float value) {
		String FormatedPrice = "";
		try {
			String CurrencyCode = "GBP";

			Currency currency = Currency.getInstance(CurrencyCode);

			// The space in the pattern separates the symbol from the digits. With the default
			// HALF_EVEN rounding, 12.7 prints as the locale's GBP symbol, a space, then 13.
			DecimalFormat format = new DecimalFormat("\u00A4 0");
			format.setMaximumFractionDigits(0);
			format.setCurrency(currency);
			FormatedPrice = format.format(value);

		} catch (Exception e) {
			e.printStackTrace();

		}

		if (FormatedPrice == "") {
			FormatedPrice = String.valueOf(value);
		}

		return FormatedPrice;

	}

	public static String formatDateTimeToLocal(String inputDate,
			String dateItemPatten) {
		// Parsing and printing both use the default zone, so the clock time shifts only when the
		// input pattern carries a zone field. Unparseable input returns null.
		SimpleDateFormat formatter = new SimpleDateFormat(dateItemPatten);
		Date date = null;

		try {
			date = formatter.parse(inputDate);
			SimpleDateFormat printFormat = new SimpleDateFormat(
					"dd/MM/yyyy hh:mm aa");
			printFormat.setTimeZone(TimeZone.getDefault());
			System.out.println(printFormat.format(date));

			return printFormat.format(date);

		} catch (ParseException e) {
			e.printStackTrace();

		}

		return null;

	}

	/**
	 * Builds sign plus HHMM with the sign inverted. For example, "-330" gives "+0530" and "90"
	 * gives "-0130". Stripping with substring(1) assumes the minus is the first character, and
	 * non-numeric text throws NumberFormatException.
	 */
	public static String convertMintoHour(String min) {

		int minutes, hours, remainingMinutes;
		String sign = "-";
		if (min.indexOf("-") > -1) {
			minutes = Integer.parseInt(min.substring(1, min.length()));
			sign = "+";
		} else {
			minutes = Integer.parseInt(min);
		}

		hours = minutes / 60;
		remainingMinutes = minutes - hours * 60;

		String _hours = "";
		if (hours < 10) {
			_hours = "0" + hours;
		} else {
			_hours = String.valueOf(hours);
		}

		String _remainingMinutes = "";

		if (remainingMinutes < 10) {
			_remainingMinutes = "0" + remainingMinutes;
		} else {
			_remainingMinutes = String.valueOf(remainingMinutes);
		}

		String Date = sign + _hours + _remainingMinutes;

		return Date;

	}

	public static String ReplaceNewLine(final String response) {
		// Matches the two characters backslash and n literally, not a real newline.
		return response.replace("\\n",
				System.getProperty("line.separator"));

	}

	/**
	 * Disables the view while a 30% fade plays for 10 ms. The fade is not kept afterwards. The
	 * view is re-enabled after 5 ms by a Handler, which needs a Looper on the calling thread, such
	 * as the UI thread.
	 */
	public static void ButtonClickEffect(final View view) {
		view.setEnabled(false);
		AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.3F);

		alpha.setDuration(10); // Make animation instant
		alpha.setFillAfter(false); // Do not persist after the animation ends
		view.startAnimation(alpha);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				view.setEnabled(true);

			}
		}, 5);
	}

	public static void displayMessage(Context context, String message,
			int notificationType, Bundle bundle) {

		int customerId = 0;
		String firstname = "";

		if (bundle != null) {

			// notificationType from the bundle overrides the argument only when a message is also
			// present. bundleMessage is only logged, and the message argument is what gets sent.
			if (bundle.getString("message") != null) {
				String bundleMessage = bundle.getString("message");

				if (bundle.containsKey("notificationType")) {
					notificationType = Integer.parseInt(bundle
							.getString("notificationType"));
				}

				Log.v("TAG", bundleMessage);
			}

			// check wether notification contains customerId
			if (bundle.containsKey("customerId")) {
				// Bundle values are strings here, so a non-numeric customerId throws
				// NumberFormatException.
				customerId = Integer.parseInt(bundle.getString("customerId"));
			}

			if (customerId > 0) {
				firstname = bundle.getString("firstname");
			}

		}

		Intent intent = new Intent("com.sradminapp.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		intent.putExtra("notificationType", notificationType);

		// set varibles if message for new message with customerId
		if (customerId > 0) {
			try {
				// Produces a JSON string such as
				// {"customerId":7,"fromNotification":true,"name":"Ann"}.
				intent.putExtra("objChat", new JSONObject().put("customerId", customerId)
						.put("fromNotification", true).put("name", firstname).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Because the broadcast is sticky, receivers registered later still get the latest one.
		context.sendStickyBroadcast(intent);
	}

	public static int convertStaticValue(int val) {
		int fixedSize = val;
		// should be in sp as it's a text size
		val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				fixedSize, cntx.getResources().getDisplayMetrics());
		return val;
	}

	public static int dpToPx(int val) {
		// The scale comes from the physical horizontal dpi rather than the density bucket, so
		// results can differ from getInDP. At an xdpi of 320, 10 dp becomes 20 px.
		final float scale = cntx.getResources().getDisplayMetrics().xdpi / 160.0F;
		int px = Math.round(val * scale);

		Log.d("System out", "px: " + px + ", dp: " + val);
		return px;
	}

	public static int pxToDp(int px) {
		final float scale = cntx.getResources().getDisplayMetrics().xdpi / 160.0F;
		// The division is done in float and then rounded. At a scale of 2, 5 px gives 2.5, which
		// rounds to 3.
		int dp = Math.round(px / scale);
		Log.d("System out", "px: " + px + ", dp: " + dp);
		return dp;
	}

	public static int getInDP(int val) {
		// returns unchanged size for 160dpi screen, twice as large on
		// 320dpi screen (and 75% smaller on 120dpi screen)
		int dps = val;

		// The cast truncates. At a density of 1.5, 3 dp gives 4.5, which becomes 4.
		int fixedSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dps, cntx.getResources()
						.getDisplayMetrics());
		Log.d("System out", "val: " + val + ", pixels: " + fixedSize);
		return fixedSize;
	}

	public static String unescape(String src) {
	// The regex matches a literal backslash followed by n, and the replacement's escaped newline
	// inserts a single "\n" character.
	return src.replaceAll("\\\\n", "\\\n");
	}

	public static Bitmap getCroppedCircleImage(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		int color = 0xff424242;
		paint.setColor(color);
		// The circle's radius is half the width, so a non-square bitmap is cut to a circle sized
		// by its width.
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				bitmap.getWidth() / 2, paint);
		// SRC_IN keeps bitmap pixels only where the circle is opaque, so the paint colour's RGB
		// does not matter and the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static String replaceSpecialDoubleQuote(String str) {

		// Each doubled quote becomes backslash, quote, quote once fromHtml decodes the entities.
		// fromHtml also interprets any tags in str.
		return Html.fromHtml(str.replace("\"\"", "&#92;&#34;\"")).toString();

	}

	public static String replaceSpecialCharacter(String str) {

		// After decoding, every double quote comes out as a backslash followed by a quote.
		return Html.fromHtml(str.replace("\"", "&#92;&#34;")).toString();

	}

}
