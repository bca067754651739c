/*
 * Shows one customer's loyalty record, received as JSON, and lets staff add stamps to it or redeem
 * them through the server. onCreate reads the customer from the "codeData" extra and the scanned
 * code from "qr", fills the labels and wires two dialogs. The OK button of each dialog calls
 * callApi, which posts a JSON body under request code 500 (earn) or 501 (redeem). The reply
 * arrives in setBackApiResponse, which passes both codes to parseEarnRedeemResponse to refresh the
 * fields. The stamp count kept in noOfStamps gates the redeem dialog and changes only on a
 * successful reply.
 */
package com.zalrora;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.constants;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailActivity extends commonActivity {

    /**
     * Customer values from the intent JSON. id and code go into every earn or redeem request; the
     * rest are replaced after each successful reply.
     */
    String id, name,email,mobile,code;
    /**
     * noOfStamps decides whether redeem is offered. It starts at 0 and stays 0 if the intent JSON
     * cannot be parsed, which blocks redeem.
     */
    private int noOfStamps = 0, rewardPoint = 0, restID = 0;
    TextView mTxtHeader, mTxtCustomerId, mTxtCustomerIdValue, mTxtCustomerName, mTxtCustomerNameValue, mStampsCollected;
    TextView mCustomerQrCode,mCustomerQrCodetv,mTxtCustomerEmail, mTxtCustomerEmailValue, valueNoOfStamps, mTxtCustomerPhone, mTxtCustomerPhoneValue;
    /**
     * Static, so all instances share it. onCreate opens the same "restapp" preferences that
     * LoginActivity writes, and callApi reads the restaurant and user ids from them, so onCreate
     * must run before any request is built.
     */
    static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_detail);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        mTxtHeader = (TextView) findViewById(R.id.txtHeader);
        mTxtCustomerId = (TextView) findViewById(R.id.txtCustomerId);
        mTxtCustomerIdValue = (TextView) findViewById(R.id.txtCustomerIdValue);
        mTxtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        mTxtCustomerNameValue = (TextView) findViewById(R.id.txtCustomerNameValue);
        mStampsCollected = (TextView) findViewById(R.id.StampsCollected);
        mCustomerQrCode =  (TextView) findViewById(R.id.txtCustomerQrValue);
        mCustomerQrCodetv =  (TextView) findViewById(R.id.txtCustomerQrCode);
        valueNoOfStamps = (TextView) findViewById(R.id.valueNoOfStamps);
        mTxtCustomerEmail = (TextView) findViewById(R.id.txtCustomerEmail);
        mTxtCustomerEmailValue = (TextView) findViewById(R.id.txtCustomerEmailValue);
        mTxtCustomerPhone = (TextView) findViewById(R.id.txtCustomerPhone);
        mTxtCustomerPhoneValue = (TextView) findViewById(R.id.txtCustomerPhoneValue);
        Button btnEarnStamp = (Button) findViewById(R.id.btnEarnStamp);
        Button btnRedeemStamp = (Button) findViewById(R.id.btnRedeemStamp);

        mTxtHeader.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerId.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerIdValue.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerName.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerNameValue.setTypeface(tf_Helvetica_Bold);
        mStampsCollected.setTypeface(tf_Helvetica_Bold);
        valueNoOfStamps.setTypeface(tf_Helvetica_Bold);
        mCustomerQrCode.setTypeface(tf_Helvetica_Bold);
        mCustomerQrCodetv.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerEmail.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerEmailValue.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerPhone.setTypeface(tf_Helvetica_Bold);
        mTxtCustomerPhoneValue.setTypeface(tf_Helvetica_Bold);

        btnEarnStamp.setTypeface(tf_Helvetica_Bold);
        btnRedeemStamp.setTypeface(tf_Helvetica_Bold);

        mTxtHeader.setText(getResources().getString(R.string.customerDetails));
        imgBack.setVisibility(View.VISIBLE);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // optString and optInt return empty text and 0 for missing keys instead of throwing, so
        // only JSON that cannot be parsed reaches the catch; in that case the labels keep their
        // layout text and the button texts are never set here.
        String str = getIntent().getStringExtra("codeData");
        JSONObject customerDetail;
        try {
            customerDetail = new JSONObject(str);
            id = customerDetail.optString("customerId");
            name = customerDetail.optString("firstname");
            noOfStamps = customerDetail.optInt("noOfStamp");
            email = customerDetail.optString("emailId");
            mobile = customerDetail.optString("phone");
            // The code that is shown and sent comes from a separate extra, not from the JSON, and
            // no reply ever refreshes it.
            code = getIntent().getStringExtra("qr");

            // Empty values are skipped so the layout's default text stays. Each value that is
            // shown gets a leading space to sit apart from its label.
            if (id != null && id.length() > 0)
                mTxtCustomerIdValue.setText(" " + id);
            if (!TextUtils.isEmpty(name))
                mTxtCustomerNameValue.setText(" " + name);
            if (!TextUtils.isEmpty(email))
                mTxtCustomerEmailValue.setText(" " + email);
            if(!TextUtils.isEmpty(mobile))
                mTxtCustomerPhoneValue.setText(" " + mobile);
            if(!TextUtils.isEmpty(code))
                mCustomerQrCode.setText(" " + code);
            // The count is always written, so a missing noOfStamp key shows " 0".
            valueNoOfStamps.setText(" " + String.valueOf(noOfStamps));
            mStampsCollected.setText(getResources().getString(R.string.stamps_collected));
            valueNoOfStamps.setVisibility(View.VISIBLE);
            mStampsCollected.setVisibility(View.VISIBLE);
            btnEarnStamp.setText(getResources().getString(R.string.addStamps));
            btnRedeemStamp.setText(getResources().getString(R.string.redeemPoints));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnEarnStamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a fresh dialog that cannot be cancelled, so it closes only
                // through the OK or Cancel handlers.
                final Dialog dialog = new Dialog(CustomerDetailActivity.this, R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.alert_code_dialog);

                TextView dialog_header = (TextView) dialog.findViewById(R.id.dialog_header);
                dialog_header.setTypeface(tf_Helvetica_Bold);
                final EditText edtCode = (EditText) dialog.findViewById(R.id.edtCode);

                dialog_header.setText("ADD STAMPS");

                // Caps the typed count at four characters, so the largest count that can be sent
                // is 9999.
                InputFilter[] newFilters = {new InputFilter.LengthFilter(4)};
                final EditText edtComment = (EditText) dialog.findViewById(R.id.edtComment);

                edtComment.setVisibility(View.VISIBLE);
                edtComment.setTypeface(tf_Helvetica_Bold);

                edtCode.setClickable(true);
                edtCode.setEnabled(true);
                edtCode.setFilters(newFilters);
                edtCode.setTypeface(tf_Helvetica_Bold);

                Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                btnOk.setText("ADD");
                btnOk.setTypeface(tf_Helvetica_Bold);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!edtCode.getText().toString().equalsIgnoreCase("")) {
                                // The count gets a trailing space, and trim() removes it again
                                // before parsing. The comment keeps its space until callApi trims
                                // it. Example: "12" becomes "12 ", parses to 12 and is sent as
                                // "12". Text that is not a number throws NumberFormatException,
                                // which the catch only prints, so the dialog stays open and no
                                // alert is shown.
                                String stampsToAdd = edtCode.getText().toString() + ' ', comment = edtComment.getText().toString() + ' ';
                                int stamps = Integer.parseInt(stampsToAdd.trim());
                                // Zero or a negative number such as "-5" is refused and the field
                                // cleared. Only a positive count closes the dialog and sends the
                                // request.
                                if (stamps > 0) {
                                    dialog.dismiss();
                                    // The dialog is dismissed before the request is built, so the
                                    // OK button cannot be pressed again for the same entry.
                                    callApi(stampsToAdd.trim(), comment, false);
                                } else {
                                    cm.showAlert("Please Enter Valid No of Stamps!");
                                    edtCode.setText("");
                                }
                            } else {
                                cm.showAlert("Please Enter No of Stamps!");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                btnCancel.setTypeface(tf_Helvetica_Bold);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the dialog; nothing is sent.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        btnRedeemStamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redeem opens only at 10 or more stamps. The check uses the count last shown, not
                // a fresh value from the server; below 10, only an alert appears.
                if (noOfStamps > 9) {
                    final Dialog dialog = new Dialog(CustomerDetailActivity.this, R.style.Theme_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.alert_code_dialog);

                    TextView dialog_header = (TextView) dialog.findViewById(R.id.dialog_header);
                    dialog_header.setTypeface(tf_Helvetica_Bold);
                    dialog_header.setText("REDEEM STAMPS");

                    EditText edtCode = (EditText) dialog.findViewById(R.id.edtCode);
                    TextView redeemStampTv = (TextView) dialog.findViewById(R.id.redeemStampTv);
                    redeemStampTv.setTypeface(tf_Helvetica_Medium);
                    redeemStampTv.setVisibility(View.VISIBLE);

                    // The redeem dialog reuses the earn layout, hides the count field and shows
                    // the redeemStampTv text instead. It has no comment field here.
                    edtCode.setVisibility(View.GONE);

                    Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
                    btnOk.setText("REDEEM");
                    btnOk.setTypeface(tf_Helvetica_Bold);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The amount is the fixed string "9", so the length check always
                            // passes and the request goes out with a null comment.
                            String stamps = "9";
                            if (stamps.trim().length() > 0) {
                                dialog.dismiss();
                                callApi(stamps.trim(), null, true);
                            } else {
                                cm.showAlert("Please Enter No of Stamps!");
                            }
                        }
                    });

                    Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                    btnCancel.setTypeface(tf_Helvetica_Bold);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    cm.showAlert("You don't have enough stamps to redeem");
                }
            }
        });
    }

    /**
     * Builds the earn or redeem body. restaurantId comes from saved preferences, locationId is
     * fixed at "1", then come the customer's id and scanned code, the amount under earnPoint or
     * redeemPoint, and managerId from the saved user. A JSONException is only printed, and the
     * request is still sent with whatever keys were added before it.
     */
    private void callApi(String value, String comment, boolean isRedeem) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("restaurantId", PrefUtils.getRestaruantId(prefs));
            jsonObject.put("locationId", "1");
            jsonObject.put("customerId", id);
            jsonObject.put("customerCode", code);
            if (!isRedeem) {
                jsonObject.put("earnPoint", value);
                jsonObject.put("comment", comment);
            } else {
                jsonObject.put("redeemPoint", value);
            }
            jsonObject.put("managerId", PrefUtils.getUser(prefs));
            // A second put under "comment" replaces the earlier value: the user's comment when one
            // was typed, else the generated text.
            if (!isRedeem) {
                // A comment of only spaces counts as blank, so with value "3" it sends "Earn 3
                // Stamp". The redeem dialog's fixed "9" gives "Redeem 9 Stamp".
                jsonObject.put("comment", comment.trim().length() > 0 ? comment.trim() : "Earn " + value + " Stamp");
            } else {
                jsonObject.put("comment", "Redeem " + value + " Stamp");
            }
            Log.d("LOG: ", "LOG: " + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper httpHelper;
        // The request code, 500 or 501, is what setBackApiResponse later compares to tell the earn
        // reply from the redeem reply.
        if (!isRedeem)
            httpHelper = new HttpHelper(this, 500, "", null, true, true);
        else
            httpHelper = new HttpHelper(this, 501, "", null, true, true);

        if (!isRedeem)
            httpHelper.execute("POST", constants.earnStamp, jsonObject.toString());
        else
            httpHelper.execute("POST", constants.stampRedeem, jsonObject.toString());

        Log.d("request", jsonObject.toString());
    }

    @Override
    public void setBackApiResponse(String result, int method) {
        // The base handler runs first. Codes 500 and 501 then go to the same parser because both
        // replies share one shape. Other codes get nothing beyond the base handler.
        super.setBackApiResponse(result, method);
        if (method == 500) {
            Log.d("System out", "Add Reward Point Response:" + result);
            parseEarnRedeemResponse(result);
        } else if (method == 501) {
            Log.d("System out", "Redeem Reward Point Response:" + result);
            parseEarnRedeemResponse(result);
        }
    }

    // parse earn and redeem stamp response
    private void parseEarnRedeemResponse(String result) {
        try {
            // The reply wraps its payload as JSON text under "d", so it is parsed twice. The alert
            // text is "ukdate" when present, else "result", and it is shown on success and failure
            // alike. Bad JSON or a missing key lands in the catch, which prints the error and
            // shows no alert.
            JSONObject jsonObject = new JSONObject(result);
            String response = jsonObject.getString("d");
            JSONObject json = new JSONObject(response);
            String message = "";
            if (json.has("ukdate")) {
                message = json.getString("ukdate");
            } else {
                message = json.getString("result");
            }

            // On success the labels are rewritten even when a value is empty, unlike onCreate. The
            // new noOfStamps decides the next redeem check. Example: a reply with noOfStamp 12
            // shows " 12" and lets redeem open.
            if (json.getString("status").equalsIgnoreCase("success")) {
                JSONObject object = json.getJSONObject("result");
                JSONObject jsonCustDetails = object.getJSONObject("customerDetails");
                Log.e("Result", "" + jsonCustDetails);

                id = jsonCustDetails.optString("customerId");
                name = jsonCustDetails.optString("firstname");
                noOfStamps = jsonCustDetails.optInt("noOfStamp");
                email = jsonCustDetails.optString("emailId");
                mobile = jsonCustDetails.optString("phone");

                mTxtCustomerIdValue.setText(" " + id);
                mTxtCustomerNameValue.setText(" " + name);
                valueNoOfStamps.setText(" " + String.valueOf(noOfStamps));
                mTxtCustomerEmailValue.setText(" " + email);
                mTxtCustomerPhoneValue.setText(" " + mobile);
            }
            cm.showAlert(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
