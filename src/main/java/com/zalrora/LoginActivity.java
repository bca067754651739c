/*
 * Checks a username and password, posts them with device details as a login request, and on
 * success stores the returned user and restaurant data before opening the order list.
 * submitClickEvent is reached from the submit button or from the keyboard's done, search or enter
 * action. It either shows an alert and remembers the empty field, or calls requestForLogin. The
 * reply returns through setBackApiResponse with request code 102 and is handled by
 * parseLoginResponse, which writes the shared "restapp" preferences that CustomerDetailActivity
 * reads. After an alert, MessageBoxClick reopens the keyboard on the remembered field.
 */
package com.zalrora;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.constants;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends commonActivity {

    EditText edtUserName;
    EditText edtPassword;
    Button btnSubmit;
    EditText edtSet = null;
    /**
     * These fields hide the cm and typeface fields inherited from commonActivity, so code in this
     * class uses only the copies set in onCreate and Init.
     */
    customLoaderDialog cm;
    SharedPreferences prefs;
    Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);
        // Created before Init wires the listeners, since every validation alert goes through it.
        cm = new customLoaderDialog(this);
        Init();
        setupUI(findViewById(R.id.parent));
    }

    private void Init() {
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
        // Header
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText("LOGIN");
        txtHeader.setTypeface(tf_Helvetica_Bold);
        ImageView imglogo = (ImageView) findViewById(R.id.imgLogo);
        imglogo.setVisibility(View.INVISIBLE);
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.INVISIBLE);

        edtUserName = (EditText) findViewById(R.id.edtUserName);
        ((TextView) findViewById(R.id.txtUserName)).setTypeface(tf_Helvetica_Medium);
        ((TextView) findViewById(R.id.password)).setTypeface(tf_Helvetica_Medium);
        edtUserName.setTypeface(tf_Helvetica_Medium);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtPassword.setTypeface(tf_Helvetica_Medium);
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the key event is read only when the action is
                // neither search nor done. Enter counts only on its key-down event; the key-up
                // returns false, so one press submits once.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    submitClickEvent();
                    return true;
                }
                return false;
            }
        });

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(tf_Helvetica_Bold);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalfunction.ButtonClickEffect(arg0);
                submitClickEvent();
            }
        });

        TextView txtCopy = (TextView) findViewById(R.id.txtCopy);
        String copy = "&copy; " + "Example Eatery Co";
        txtCopy.setText(Html.fromHtml(copy));
        txtCopy.setTypeface(tf_Helvetica_Medium);
        txtCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.websitelink)));
                startActivity(httpIntent);
            }
        });
    }

    @Override
    public void MessageBoxClick(View arg0) {
        // Only the popup's OK button is handled. It hides the dialog and, when a field was left
        // empty, asks for the soft keyboard on that field 200 ms later through postDelayed.
        if (arg0.getId() == R.id.btnOkPopup) {
            cm.hide();
            // edtSet is set by validation failures and cleared when a login is sent, so it
            // points only at the field the last attempt left empty.
            if (edtSet != null)
                edtSet.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edtSet, 0);
                    }
                }, 200);
        }
    }

    private void submitClickEvent() {
        try {
            // Checks run in order, so an empty username is reported before the password.
            // Whitespace-only input counts as empty, but the values sent are not trimmed, so " abc
            // " goes out with its spaces.
            if (edtUserName.getText().toString().trim().length() == 0) {
                cm.showAlert("Please enter your username");
                edtSet = edtUserName;
            } else if (edtPassword.getText().toString().trim().length() == 0) {
                cm.showAlert("Please enter password");
                edtSet = edtPassword;
            } else {
                edtSet = null;
                requestForLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Request for Login
    private void requestForLogin() {
        try {
            // If package info, a preference read or a JSON put throws, the catch only prints the
            // error, and then no request is sent and no alert is shown.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = pInfo.versionName;
            String deviceModel = android.os.Build.MODEL;
            String deviceName = android.os.Build.DEVICE;
            String deviceToken = PrefUtils.getGCMRegisterId(prefs);
            String latlong = PrefUtils.getLocation(prefs) + "";
            String appName = getApplicationContext().getString(R.string.app_name);
            JSONObject jObj = new JSONObject();
            jObj.put("appVersion", String.valueOf(appVersion));
            // appType is fixed at "2" and restaurantId at "0"; the real restaurant id is read from
            // the reply.
            jObj.put("appType", "2");
            jObj.put("restaurantId", "0");
            jObj.put("username", edtUserName.getText().toString());
            jObj.put("password", edtPassword.getText().toString());
            jObj.put("deviceToken", String.valueOf(deviceToken));
            jObj.put("appName", "YOUR_API_KEY");
            jObj.put("deviceModel", String.valueOf(deviceModel));
            jObj.put("deviceName", String.valueOf(deviceName));
            Log.i("System out", "Login_request, url:" + "https://orderhost.example/RestaurantAPI.asmx/DeliveryAppLoginVerification");
            // When offline, no request is made and an alert is shown instead. When online, request
            // code 102 ties the reply to setBackApiResponse.
            if (globalfunction.isOnline()) {
                HttpHelper httpHelper = new HttpHelper(this, 102, "Loading..", null);
                httpHelper.execute("POST", "https://orderhost.example/RestaurantAPI.asmx/DeliveryAppLoginVerification", jObj.toString());
            } else {
                cm.showAlert("Internet connection is not available.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String result, int method) {
        super.setBackApiResponse(result, method);
        if (method == 102) {
            Log.d("System out", "login_repsonse:" + result);
            parseLoginResponse(result);
        }
    }

    // Parse Login response
    private void parseLoginResponse(String result) {
        try {
            // The payload under "d" is itself JSON text, so it is parsed a second time. For a
            // status other than success, the server's "result" text becomes the alert.
            JSONObject jsonObject = new JSONObject(result);
            String response = jsonObject.getString("d");
            JSONObject json = new JSONObject(response);
            if (json.getString("status").equalsIgnoreCase("success")) {
                JSONObject jsonObj = json.getJSONObject("result");
                JSONArray jsonObjectArr = jsonObj.getJSONArray("userDetail");
                Log.e("Login Result", "" + jsonObjectArr);
                // Only the first userDetail entry is used. An empty array throws, and the error is
                // caught with an alert, so the user stays on this screen.
                PrefUtils.saveUser(prefs, jsonObjectArr.getJSONObject(0).getInt("userId"));
                PrefUtils.saveUserType(prefs, jsonObjectArr.getJSONObject(0).getInt("userType"));
                PrefUtils.saveUserDetail(prefs, jsonObjectArr.getJSONObject(0).toString());
                // SaveLogin stores "true" before getOrderStatusList and ischat are read. If either
                // key is missing, the catch shows an error, but the values saved earlier, this
                // flag among them, stay stored.
                PrefUtils.SaveLogin(prefs, "true");
                // The restaurant id and logo go both into static fields of constants and into
                // preferences. CustomerDetailActivity reads the id back from preferences for its
                // requests.
                constants.RestaurantID = jsonObjectArr.getJSONObject(0).getInt("restaurantId");
                constants.RestaurantLogo = jsonObjectArr.getJSONObject(0).getString("restaurantLogo");
                JSONArray orderStatusArr = jsonObj.getJSONArray("getOrderStatusList");
                PrefUtils.saveIsChat(prefs, jsonObj.getInt("ischat"));
                PrefUtils.saveOrderStatus(prefs, orderStatusArr.toString());
                PrefUtils.saveRestaruantId(prefs, jsonObjectArr.getJSONObject(0).getInt("restaurantId"));
                PrefUtils.saveRestaruantLogo(prefs, jsonObjectArr.getJSONObject(0).getString("restaurantLogo"));
                Intent intent = new Intent(this, OrderListingActivity.class);
                startActivity(intent);
                // Finishing here takes the login screen off the back stack, so back from the order
                // list does not return to it.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                cm.showAlert(json.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            cm.showAlert("Something Went Wrong!");
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, a home-screen intent is started and this screen is
        // finished, so back sends the user to the launcher.
        super.onBackPressed();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
