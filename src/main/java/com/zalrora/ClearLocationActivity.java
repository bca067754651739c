/*
 * Lists the user's locations and clears the order files of one location after the user confirms.
 * init requests the list with code 203, and setBackApiResponse routes each reply by its code. A
 * 203 reply fills arrayLocations and the adapter; a 204 reply reports the clear result and removes
 * the cleared row. The confirm button reads the row index from the clicked view's tag into
 * mPosition, then sends that row's location id. removeLocation later drops the row at that same
 * mPosition.
 */
package com.zalrora;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrora.adpter.adpLocations;
import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.globalfunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClearLocationActivity extends commonActivity {
    ListView listLocations;
    TextView txtNoRecord;
    /**
     * Null until the first successful list reply; clearLocation and removeLocation both index into
     * it.
     */
    JSONArray arrayLocations = null;
    adpLocations adapter;
    /**
     * Static, reassigned by every init; supplies the user id and type for the list request.
     */
    static SharedPreferences prefs;
    /**
     * The most recent confirmation dialog, replaced each time one is opened.
     */
    Dialog dialog;
    /**
     * Set by clearLocation before the clear request, and read by removeLocation when the 204 reply
     * arrives. It must still point at the cleared row by then.
     */
    int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clearlocation);

        init();
    }

    private void init() {
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText("LOCATIONS");
        txtHeader.setTypeface(tf_Helvetica_Bold);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);

        txtNoRecord = (TextView) findViewById(R.id.txtNoRecord);
        txtNoRecord.setTypeface(tf_Helvetica_Bold);
        listLocations = (ListView) findViewById(R.id.listLocations);
        // The list request is sent as soon as the views are found; its reply arrives in
        // setBackApiResponse with code 203.
        callGetLocationAPI();

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    private void callGetLocationAPI() {
        try {
            JSONObject object = new JSONObject();
            // The user id and user type from the preferences decide whose locations the backend
            // returns.
            object.put("userId", PrefUtils.getUser(prefs));
            object.put("userType", PrefUtils.getUserType(prefs));
            new HttpHelper(this, 203, "", null, true, true).execute("POST", "https://backend.example/RestaurantAPI.asmx/getLocationListForByUserId", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callClearFilesAPI(int locationId) {
        try {
            JSONObject object = new JSONObject();
            // Only the location id is sent; the reply is routed by code 204.
            object.put("locationId", locationId);
            new HttpHelper(this, 204, "", null, true, true).execute("POST", "https://backend.example/RestaurantAPI.asmx/clearOrderFile", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String response, int requestCode) {
        // The parent handles each reply first, before the per-code branches below.
        super.setBackApiResponse(response, requestCode);

        switch (requestCode) {
            case 203:
                try {
                    Log.v("LocationAPI", response);
                    JSONObject jobj = new JSONObject(response);
                    // Same double-wrapped format: a JSON string under d holding status and result.
                    String str = jobj.getString("d");
                    jobj = new JSONObject(str);
                    if (jobj.getString("status").equalsIgnoreCase("success")) {
                        jobj = jobj.getJSONObject("result");
                        // An empty LocationList still hides the no-record text, and
                        // setLocationList then attaches no adapter.
                        arrayLocations = jobj.getJSONArray("LocationList");
                        listLocations.setVisibility(View.VISIBLE);
                        txtNoRecord.setVisibility(View.GONE);

                        setLocationList();
                    } else {
                        // On a non-success status, only the visibility changes; arrayLocations
                        // keeps whatever it held before.
                        listLocations.setVisibility(View.GONE);
                        txtNoRecord.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 204:
                try {
                    Log.v("ClearLocation", response);
                    JSONObject jobj = new JSONObject(response);
                    String str = jobj.getString("d");
                    jobj = new JSONObject(str);
                    // Only a success status shows the result message and drops the row; other
                    // statuses change nothing on screen.
                    if (jobj.getString("status").equalsIgnoreCase("success")) {
                        cm.showAlert(jobj.getString("result"));
                        removeLocation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void removeLocation() {
        try {
            // Rebuilds the list without index mPosition. For example, with four locations and
            // mPosition 1, rows 0, 2 and 3 are kept, and the adapter gets the new array.
            JSONArray tempArray = new JSONArray();
            int size = arrayLocations.length();

            if (arrayLocations != null) {
                for (int i = 0; i < size; i++) {
                    if (i != mPosition)
                        tempArray.put(arrayLocations.get(i));
                }
            }

            arrayLocations = tempArray;
            adapter.setList(arrayLocations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void MessageBoxClick(View v) {
        // Only the OK button of the message box closes it.
        if (v.getId() == R.id.btnOkPopup) {
            cm.hide();
        }
    }

    private void setLocationList() {
        try {
            // The adapter is built only for a non-empty list, so it stays null when the first
            // reply had no locations.
            if (arrayLocations.length() > 0) {
                adapter = new adpLocations(this, arrayLocations, tf_Helvetica_Medium, tf_Helvetica_Bold);
                listLocations.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickEvent(View v) {
        globalfunction.ButtonClickEffect(v);

        switch (v.getId()) {
            // The clicked view is passed on because its tag holds the index of the row to clear.
            case R.id.btnClearFiles:
                try {
                    showAlertForClearFiles(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showAlertForClearFiles(View mView) {
        // A full-screen translucent dialog that back cannot cancel; only its two buttons close it.
        dialog = new Dialog(this, android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alertcleardialog, null);

        TextView txtAlert = (TextView) layout.findViewById(R.id.txtMsgAlert);
        txtAlert.setText("Are you sure want to Clear list of this Location?".toUpperCase());
        txtAlert.setTypeface(tf_Helvetica_Medium);
        txtAlert.setGravity(Gravity.CENTER);
        Button btnCancel = (Button) layout.findViewById(R.id.btnCancelPopup);
        Button btnOk = (Button) layout.findViewById(R.id.btnOkPopup);
        Typeface tf_Helvetica_Condensed_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
        btnOk.setTypeface(tf_Helvetica_Condensed_Bold);
        btnCancel.setTypeface(tf_Helvetica_Condensed_Bold);

        btnOk.setVisibility(View.VISIBLE);

        dialog.setContentView(layout);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);

                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);

                // clearLocation reads the tag and sends the request before the dialog is
                // dismissed.
                clearLocation(mView);
                dialog.dismiss();
            }
        });

        try {
            if (dialog != null)
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void clearLocation(View mView){
        try {
            // The tag must hold the row index as text, and an untagged view does nothing. For
            // example, tag 2 sets mPosition to 2 and sends the third row's locationId. A
            // non-numeric tag throws and is only logged.
            if (mView.getTag() != null) {
                mPosition = Integer.parseInt(mView.getTag().toString());
                JSONObject mLocationObject = arrayLocations.getJSONObject(mPosition);
                int mLocationId = mLocationObject.getInt("locationId");
                callClearFilesAPI(mLocationId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
