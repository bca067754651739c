/*
 * Static helpers shared by the screens for fonts, date text, chat text encoding, chat files, the
 * soft keyboard and screen sizes. Chat files go to a per-type folder built by chatFolder, which
 * copyFile and getFilepathForDownload both use, so copies and downloads of one type land together.
 * Nothing is cached; each call does its own work.
 */
package com.zalrora.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utils {

    public static Typeface HELVETICA_CONDENSED(Context context) {
        // A new Typeface is created from the asset on every call.
        return Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_condensed.ttf");
    }

    public static Typeface HELVETICA_CONDENSED_BOLD(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_condensed_bold.ttf");
    }

    public static String convertDateFormat(String date, String fromPattern, String toPattern) throws ParseException {
        // Parses with fromPattern, then formats with toPattern in the default locale and time
        // zone, e.g. "09:05" from HH:mm to H.mm gives "9.05"; ParseException when the text does
        // not match fromPattern.
        return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(date));
    }

    /**
     * Same conversion with the value argument moved last.
     */
    public static String getRequiredDateFormat(String fromPattern, String toPattern, String value) throws ParseException {
        return convertDateFormat(value, fromPattern, toPattern);
    }

    // Chat text travels Base64-encoded (UTF-8).
    public static String encodeStringToBase64(String text) {
        // NO_WRAP keeps the result on one line, e.g. "hi" becomes "aGk=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64ToString(String text) {
        // DEFAULT decoding accepts line breaks in the input; malformed Base64 throws
        // IllegalArgumentException.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The app's folder for one kind of chat file, e.g. "Sr Admin/IMAGE" on external storage.
     */
    static File chatFolder(constants.CHAT_MSG_TYPE type) {
        // mkdirs returns false when the folder already exists, and the existing folder is then
        // used as is.
        File dir = new File(Environment.getExternalStorageDirectory(), "Sr Admin/" + type);
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the file into the app's folder for its type; returns the copy's path, or the original
     * path when the copy fails.
     */
    public static String copyFile(String path, constants.CHAT_MSG_TYPE type, Context context) {
        // The millisecond prefix keeps repeated copies of one name apart, e.g. photo.jpg becomes
        // 123_photo.jpg.
        File copy = new File(chatFolder(type), System.currentTimeMillis() + "_" + new File(path).getName());
        try {
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop after the last full or partial
            // buffer.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return copy.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the caller gets the source path back and falls back to the original
            // file.
            return path;
        }
    }

    /**
     * A new photo file in the named folder on external storage.
     */
    public static Uri getOutputMediaFileUri(String folder, int type) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        // Only the Uri is built here; the file itself is not created.
        return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    public static String getFileNameFromURL(String url) {
        // Text after the last slash, e.g. a/b/c.png gives c.png; with no slash lastIndexOf is -1
        // and the whole string comes back.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static File getFilepathForDownload(constants.CHAT_MSG_TYPE type, String name) {
        // Same per-type folder as copyFile.
        return new File(chatFolder(type), name);
    }

    public static void deleteFile(File file) {
        file.delete();
    }

    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Touching any view under this one other than a text box hides the keyboard.
     */
    public static void hideKeyboardOnOutsideTouch(View view, final Activity activity) {
        // Text boxes get no listener, so touching them keeps the keyboard open.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v, activity);
                    // Returning false leaves the touch to the view's own handling, such as clicks.
                    return false;
                }
            });
        }
        // Recurses through every descendant, since a touch goes to the innermost view under the
        // finger rather than to this parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                hideKeyboardOnOutsideTouch(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }

    public static int[] getScreenWidthHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Index 0 is the width and index 1 the height, in pixels.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getNavigationBarHeight(int orientation, Context context) {
        // Looks up the system dimension by name, using the landscape variant for any orientation
        // other than portrait.
        int id = context.getResources().getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT
                ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        // An id of 0 means the resource was not found, giving height 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
