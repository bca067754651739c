/*
 * Runs a continuous camera scanner and a manual-code dialog, and both lead to one customer lookup.
 * Decoded text is parsed as JSON, and its customerQrCode value, or the typed code, is stored in
 * QRCODE. That value is then posted together with the restaurant id read from preferences. The
 * reply is routed back through setBackApiResponse under request id 206. The flag field blocks
 * further scan results from the moment a scanned code is accepted until its text is rejected or
 * the reply is parsed. On success, the first customer record and QRCODE are passed to
 * CustomerDetailActivity and this screen finishes.
 */
package com.zalrora;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.constants;
import com.zalrora.utils.customLoaderDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends commonActivity {

    /**
     * Wraps the scanner view and must receive this activity's resume, pause, destroy and
     * save-state callbacks, which the overrides below forward; it is also paused while the
     * manual-entry dialog is open.
     */
    private CaptureManager capture;

    /**
     * Last code sent for lookup; the success path reads it again when building the Intent, so it
     * is assigned before getCustomerDetailByQRCode in both the scan and the dialog paths.
     */
    String QRCODE = "";
    /**
     * True while a scanned code is being looked up; set in barcodeResult, cleared on rejected text
     * or when parseCustomerDetailResponse starts.
     */
    private boolean flag = false;

    /**
     * Static and assigned in onCreate; getCustomerDetailByQRCode reads the restaurant id from it,
     * so it must be set before any lookup.
     */
    static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);
        cm = new customLoaderDialog(this);
        DecoratedBarcodeView barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Clears the status text shown over the camera preview.
        barcodeScannerView.setStatusText("");
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        TextView btnAddCode = (TextView) findViewById(R.id.btnAddCode);
        txtHeader.setTypeface(tf_Helvetica_Bold);
        btnAddCode.setTypeface(tf_Helvetica_Bold);
        ImageButton imgBack = (ImageButton) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        RelativeLayout parentRel = (RelativeLayout) findViewById(R.id.parentRel);
        int color = ContextCompat.getColor(this, R.color.submitbtn_text_color);
        parentRel.setBackgroundColor(color);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txtHeader.setText("QR CODE SCANNER");
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads scanner options from the launching Intent and restores any state saved by
        // onSaveInstanceState below.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // decodeContinuous keeps delivering a result for each decoded frame rather than stopping
        // after the first, so the same code can arrive many times in a row.
        barcodeScannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Ignore further results while a scanned code is being handled
                if (flag == false) {
                    if (result.getText() != null) {
                        // Set before any parsing, so frames decoded meanwhile are dropped; both
                        // rejection paths below reset it so scanning continues.
                        flag = true;
                        BeepManager beepManager = new BeepManager(ScanActivity.this);
                        beepManager.playBeepSoundAndVibrate();

                        try {
                            // The scanned text must be a JSON object; plain text throws
                            // JSONException and ends in the catch. Example:
                            // {"customerQrCode":"X1"} gives QRCODE = "X1".
                            JSONObject jsonObject = new JSONObject(result.getText());
                            // optString returns an empty string for a missing key, so an object
                            // without customerQrCode fails the length check below instead of
                            // throwing.
                            QRCODE = jsonObject.optString("customerQrCode");
                            if (QRCODE.length() > 0) {
                                getCustomerDetailByQRCode(QRCODE);
                            } else {
                                flag = false;
                                Toast.makeText(ScanActivity.this, "Invalid QR CODE!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            flag = false;
                            e.printStackTrace();
                            Toast.makeText(ScanActivity.this, "Invalid QR CODE!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });


        btnAddCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // custom dialog
                final Dialog dialog = new Dialog(ScanActivity.this, R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so back and outside touches do not close it; only OK or Cancel
                // dismiss it, and both resume the scanner.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.alert_code_dialog);

                TextView mTxtDialogHeader = (TextView) dialog.findViewById(R.id.dialog_header);
                EditText edtReview = (EditText) dialog.findViewById(R.id.edtComment);
                // The dialog layout also holds a comment field, which is hidden here so only the
                // code field shows.
                edtReview.setVisibility(View.GONE);
                InputFilter[] filterArray = new InputFilter[1];
                // Caps input at eight characters; no minimum is enforced, and any shorter
                // non-empty entry passes the OK check.
                filterArray[0] = new InputFilter.LengthFilter(8);
                final EditText mEdtCode = (EditText) dialog.findViewById(R.id.edtCode);
                mEdtCode.setFilters(filterArray);

                mTxtDialogHeader.setTypeface(tf_Helvetica_Bold);
                mEdtCode.setTypeface(tf_Helvetica_Bold);
                mEdtCode.setHint("Enter 8 digit customer code");

                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                Typeface typeface = Utils.HELVETICA_CONDENSED_BOLD(ScanActivity.this);
                btnOk.setTypeface(typeface);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEdtCode.getText().length() > 0) {
                            dialog.dismiss();
                            // QRCODE is set first because the success path sends it to the next
                            // screen; the scanner is resumed because opening the dialog paused it.
                            QRCODE = mEdtCode.getText().toString();
                            getCustomerDetailByQRCode(mEdtCode.getText().toString());
                            capture.onResume();
                        } else {
                            // The dialog stays open here, since it is dismissed only on the
                            // non-empty branch.
                            cm.showAlert("Please Enter 8 digit Customer Code!");
                        }
                    }
                });

                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                btnCancel.setTypeface(typeface);
                btnCancel.setTextColor(getResources().getColor(R.color.white));
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        capture.onResume();
                    }
                });

                dialog.show();
                // Decoding is paused while the dialog is up, so a scan cannot start a second
                // lookup.
                capture.onPause();
            }
        });
    }

    /**
     * Builds {"restaurantId": ..., "qrCode": ...} and starts an HttpHelper POST. Request id 206 is
     * what routes the reply to the matching case in setBackApiResponse. Exceptions while building
     * or starting the request are only printed.
     */
    private void getCustomerDetailByQRCode(String QRCode) {
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("restaurantId", PrefUtils.getRestaruantId(prefs));
            jsonParam.put("qrCode", QRCode);

            Log.d("System out", "req:" + jsonParam.toString());
            HttpHelper httpHelper = new HttpHelper(this, 206, "", null, true, true);
            httpHelper.execute("POST", constants.getCustomerDetailByQRCode, jsonParam.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String msg, int requestId) {
        super.setBackApiResponse(msg, requestId);
        switch (requestId) {

            case 206:
                Log.d("System out", "getCustomerDetailByQRCode_Id response:" + msg);
                parseCustomerDetailResponse(msg);
                break;
        }
    }

    private void parseCustomerDetailResponse(String msg) {
        // Reset first so scanning can resume whatever the outcome, including the catch path.
        flag = false;
        try {
            JSONObject json = new JSONObject(msg);

            // "d" holds JSON encoded as a string, so it is parsed a second time rather than read
            // with getJSONObject.
            JSONObject result_object = new JSONObject(json.getString("d"));

            String status = result_object.getString("status");
            String ukdate = "";
            if (status.equalsIgnoreCase("success")) {

                JSONObject resultObj = result_object.getJSONObject("result");

                JSONArray temp = resultObj.getJSONArray("customerDetail");

                Log.e("Login Result", "" + temp);
                // Only the first customerDetail entry is used; an empty array throws and shows the
                // generic alert from the catch.
                JSONObject jsobjMain = temp.getJSONObject(0);

                Intent myIntent = new Intent(getBaseContext(), CustomerDetailActivity.class);
                myIntent.putExtra("codeData", jsobjMain.toString());
                myIntent.putExtra("qr",QRCODE);
                startActivity(myIntent);
                // Finishing removes the scanner from the back stack; overridePendingTransition
                // then applies the slide animation to this switch.
                finish();

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (result_object.has("ukdate")) {
                ukdate = result_object.getString("ukdate");
                cm.showAlert(ukdate);
            } else if (result_object.has("result")) {
                ukdate = result_object.getString("result");
                cm.showAlert(ukdate);
            } else {
                ukdate = "Something Went Wrong!";
                cm.showAlert(ukdate);
            }

        } catch (Exception e) {
            e.printStackTrace();
            cm.showAlert("Something Went Wrong!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets CaptureManager store its own state so initializeFromIntent can restore it when the
        // activity is recreated.
        capture.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts camera decoding; paired with capture.onPause in onPause.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }


}
