/*
 * Static helpers that read, write and reset app values in a caller-supplied SharedPreferences,
 * each under one fixed key. Setters and clears commit synchronously, and clears store a default
 * value (0 or "") instead of removing the key, so a getter cannot tell a cleared value from one
 * never set. Getters fall back to a default when the key is absent. clearLocation and
 * clearOrderStatus also reset the "highscorestr" string in a second commit. The three
 * current-location strings are packed into and unpacked from a JSONObject.
 */
package com.zalrora.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefUtils {

    /**
     * Returns the int under "highscore", or 0 when absent; the catch also yields 0 if the key
     * holds a non-int value, since getInt throws ClassCastException then.
     */
    public static int getLocation(SharedPreferences prefs) {
        int location = 0;
        try {
            location = prefs.getInt("highscore",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Two separate commits run here, so a failure between them can leave "highscore" at 0 while
     * "highscorestr" still holds its old text.
     */
    public static void clearLocation(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("highscore", 0);
        // commit() writes to disk before returning; its boolean result is ignored.
        editor.commit();
        clearLocationStr(prefs);
    }

    public static void saveLocation(SharedPreferences prefs, int str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("highscore", str);
        editor.commit();
    }

    /**
     * Returns "" both when the key is absent and when it holds a non-string value.
     */
    public static String getLocationStr(SharedPreferences prefs) {
        String str = "";
        try {
            str = prefs.getString("highscorestr", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static void saveLocationStr(SharedPreferences prefs, String str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("highscorestr", str);
        editor.commit();
    }

    public static void clearLocationStr(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("highscorestr", "");
        editor.commit();
    }
    
    //	Customer Id
    public static int getUser(SharedPreferences prefs) {
        int user = 0;
        try {
            user = prefs.getInt("customer",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
    
    public static void saveUser(SharedPreferences prefs, int user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("customer", user);
        editor.commit();
    }
    
    public static void clearUser(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("customer", 0);
        editor.commit();
    }
    
    /**
     * Defaults to false, so a missing key reads the same as an explicit false.
     */
    public static boolean isBackFromNaviActivity(SharedPreferences prefs) {
        boolean user = false;
        try {
            user = prefs.getBoolean("backfromnavi",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
    
    public static void setBackFromNaviActivity(SharedPreferences prefs, boolean str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("backfromnavi", str);
        editor.commit();
    }
    
    /**
     * Builds a fresh object each call; missing keys become "" rather than being omitted. The
     * object is assigned before the puts, so if a put throws, the partly filled object is
     * returned, not null.
     */
    public static JSONObject getCurrentLocation(SharedPreferences prefs) {
    	JSONObject str = null;
        try {
        	str = new JSONObject();
        	str.put("loccity", prefs.getString("loccity",""));
        	str.put("loclat", prefs.getString("loclat",""));
        	str.put("loclng", prefs.getString("loclng",""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    
    /**
     * JSONObject.getString throws when a key is missing, which skips commit(), so none of the
     * three values are written; for example an object with only "loccity" and "loclat" changes
     * nothing. A null object is not caught here.
     */
    public static void saveCurrentLocation(SharedPreferences prefs, JSONObject str) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
			editor.putString("loccity", str.getString("loccity"));
			editor.putString("loclat", str.getString("loclat"));
			editor.putString("loclng", str.getString("loclng"));
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    public static void clearCurrentLocation(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loccity", "");
        editor.putString("loclat", "");
        editor.putString("loclng", "");
        editor.commit();
    }
    
    public static void SaveGCMRegisterId(SharedPreferences prefs, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registrationId", value);
        editor.commit();
    }
    
    /**
     * Returns "" when no registration id has been saved.
     */
    public static String getGCMRegisterId(SharedPreferences prefs) {
        return prefs.getString("registrationId", "");
    }
    
    public static void SaveCurrentActivityName(SharedPreferences prefs, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentActivity", value);
        editor.commit();
    }
    
    /**
     * Defaults to "MainActivity" when nothing has been saved.
     */
    public static String getCurrentActivityName(SharedPreferences prefs) {
        return prefs.getString("currentActivity","MainActivity");
    }
    
    public static void SaveLogin(SharedPreferences prefs, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("isLogin", value);
        editor.commit();
    }
    /**
     * Defaults to "false" when the key is absent, but after clearLogin it returns "", so callers
     * comparing against "false" see a different value after a clear than on first run.
     */
    public static String getLogin(SharedPreferences prefs) {
        return prefs.getString("isLogin","false");
    }
    
    public static void clearLogin(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("isLogin", "");
        editor.commit();
    }
    
    public static void SaveActivityFlag(SharedPreferences prefs, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activity_flag", value);
        editor.commit();
    }
    /**
     * Defaults to "D" when no flag has been saved.
     */
    public static String getActivityFlag(SharedPreferences prefs) {
        return prefs.getString("activity_flag","D");
    }
    
    public static String getOrderStatus(SharedPreferences prefs) {
        String orderStatus = "";
        try {
        	orderStatus = prefs.getString("orderStatus",""); 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderStatus;
    }
    
    /**
     * Also resets "highscorestr" through clearLocationStr, in a second commit.
     */
    public static void clearOrderStatus(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("orderStatus", "");
        editor.commit();
        clearLocationStr(prefs);
    }
    
    public static void saveOrderStatus(SharedPreferences prefs, String str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("orderStatus", str);
        editor.commit();
    }
    public static void saveIsChat(SharedPreferences prefs, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RESTAPP_CHAT", value);
        editor.commit();
    }
    /**
     * Returns 0 when "RESTAPP_CHAT" is absent or not an int.
     */
    public static int getIsChat(SharedPreferences prefs) {
        int value = 0;
        try {
            value = prefs.getInt("RESTAPP_CHAT",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    
    /**
     * Reads "customerType", which is separate from the "customer" id key; 0 when unset or cleared.
     */
    public static int getUserType(SharedPreferences prefs) {
        int user = 0;
        try {
            user = prefs.getInt("customerType",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
    
    public static void saveUserType(SharedPreferences prefs, int user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("customerType", user);
        editor.commit();
    }
    
    public static void clearUserType(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("customerType", 0);
        editor.commit();
    }
    
    /**
     * The detail is stored as one opaque string; any structure is up to the caller.
     */
    public static String getUserDetail(SharedPreferences prefs) {
        String detail = "";
        try {
            detail = prefs.getString("customer_detail", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return detail;
    }
    
    public static void saveUserDetail(SharedPreferences prefs, String user) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("customer_detail", user);
        editor.commit();
    }
    
    public static void clearUserDetail(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("customer_detail", "");
        editor.commit();
    }
    
    /**
     * Returns 0 when the key is absent, after clearRestaruantId, or if it holds a non-int value.
     */
    public static int getRestaruantId(SharedPreferences prefs) {
        int id = 0;
        try {
            id = prefs.getInt("restaurantId",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
    
    public static void saveRestaruantId(SharedPreferences prefs, int id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("restaurantId", id);
        editor.commit();
    }
    
    public static void clearRestaruantId(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("restaurantId", 0);
        editor.commit();
    }
    
    /**
     * Returns "" when no logo string has been saved.
     */
    public static String getRestaruantLogo(SharedPreferences prefs) {
        String logo = "";
        try {
            logo = prefs.getString("restaurantLogo", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logo;
    }

    public static void saveRestaruantLogo(SharedPreferences prefs, String logo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("restaurantLogo", logo);
        editor.commit();
    }
    
    public static void clearRestaruantLogo(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("restaurantLogo", "");
        editor.commit();
    }
    
    /**
     * Stores the caller's string as-is under "restaurantTodayOrderList"; getTodayListingDetails
     * returns it unchanged.
     */
    public static void saveTodayListingDetails(SharedPreferences prefs, String str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("restaurantTodayOrderList", str);
        editor.commit();
    }

    public static void savePastListingDetails(SharedPreferences prefs, String str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("restaurantPastOrderList", str);
        editor.commit();
    }
    
    /**
     * Returns "" when nothing has been saved or the key holds a non-string value.
     */
    public static String getTodayListingDetails(SharedPreferences prefs) {
    	String orderList = "";
        try {
        	orderList = prefs.getString("restaurantTodayOrderList", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderList;
    }

    /**
     * Same as getTodayListingDetails, but for the "restaurantPastOrderList" key.
     */
    public static String getPastListingDetails(SharedPreferences prefs) {
    	String orderList = "";
    	try {
        	orderList = prefs.getString("restaurantPastOrderList", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderList;
    }
}
