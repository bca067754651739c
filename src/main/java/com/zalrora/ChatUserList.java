/*
 * Shows a searchable list of chat users loaded from a backend, and opens the chat screen for a
 * tapped row. callChatUserListAPI posts the customer id, a session marker and the search text.
 * onSuccess unwraps the reply, replaces arrayChatUser and calls bindChatUserList, which shows
 * either the list or the no-record text. A broadcast receiver is registered in onResume and
 * released in onPause. When it gets a chat-user broadcast, it reloads the list if online, or bumps
 * the unread count of the matching row if offline. Back navigation goes to the order listing when
 * the screen was opened from a notification.
 */
package com.zalrora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.zalrora.adpter.ChatUserAdapter;
import com.zalrora.api.RequestCode;
import com.zalrora.api.VolleyRequestListener;
import com.zalrora.api.VolleyService;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.constants;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUserList extends commonActivity implements VolleyRequestListener {
    ListView listChatUser;
    EditText edtSearch;
    /**
     * Static, and reassigned by every init; the user id sent with each request is read from it.
     */
    static SharedPreferences prefs;
    ImageButton imgBack;
    ImageView imgClear;
    TextView txtNoRecord;

    customLoaderDialog cm;
    /**
     * Set from the last row of each successful non-empty load.
     */
    int lastChatSessionId = 0;
    /**
     * Both stay empty here; they are what onCreate, onResume and the receiver send, while the
     * search actions send the text box content instead.
     */
    String searchText = "", lastSessionId = "";
    ChatUserAdapter adapterusers;
    /**
     * Rows of the latest reply, in the same order the adapter shows them. Item clicks and the
     * receiver index into it by position.
     */
    JSONArray arrayChatUser = new JSONArray();
    /**
     * TotalCount from the most recent successful reply.
     */
    int totalRecords = 0;
    /**
     * True only when the launching intent carries fromNotification set to true; it changes what
     * onBackPressed does.
     */
    boolean fromNotification = false;

    Typeface tf_Helvetica_Bold, tf_Helvetica_Medium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_list);

        init();
        if (globalfunction.isOnline()) {
            // The loader is shown only for this first load; both onSuccess and onException hide
            // it.
            cm.show();
            callChatUserListAPI(lastSessionId, searchText);
        } else
            cm.showAlert("Internet connection is not available.");
    }


    private void init() {
        Utils.hideKeyboardOnOutsideTouch(findViewById(R.id.layParent), ChatUserList.this);
        cm = new customLoaderDialog(this);

        // Must be set before any request, because callChatUserListAPI reads the user id from it.
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);

        txtNoRecord = (TextView) findViewById(R.id.txtNoRecord);
        imgBack = (ImageButton) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);

        imgClear = (ImageView) findViewById(R.id.imgClear);
        // The clear icon stays hidden until the search box holds non-blank text; the text watcher
        // toggles it.
        imgClear.setVisibility(View.GONE);

        listChatUser = (ListView) findViewById(R.id.listChatUser);
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(tf_Helvetica_Bold);
        txtHeader.setText(getResources().getString(R.string.txtChatUsers));
        setEditorEvent();
        setTextChangeEvent();
        listClickEvent();

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("fromNotification")) {
                // The default of false also applies when the extra is present but not a boolean.
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }
    }

    private void setTextChangeEvent() {
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    // Typing only reveals the clear icon; a search is sent only from the search
                    // icon or the keyboard action. Emptying the box, or leaving only spaces,
                    // reloads the list right away with that text.
                    if (editable.toString().trim().length() > 0)
                        imgClear.setVisibility(View.VISIBLE);
                    else {
                        callChatUserListAPI(lastSessionId, edtSearch.getText().toString());
                        imgClear.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.imgSearch:
                // Whitespace-only input is refused with a toast, but valid input is sent
                // untrimmed.
                if (edtSearch.getText().toString().trim().length() > 0) {
                    callChatUserListAPI(lastSessionId, edtSearch.getText().toString());
                } else {
                    Toast.makeText(ChatUserList.this, "Please enter search text", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgClear:
                // Setting empty text also fires the text watcher, which hides the clear icon.
                edtSearch.setText("");
                callChatUserListAPI(lastSessionId, edtSearch.getText().toString());
                break;
            default:
                break;
        }
    }

    private void listClickEvent() {
        listChatUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The list position is used directly as an index into arrayChatUser. The row
                    // is passed to ChatActivity as a JSON string under objChat.
                    JSONObject objChat = arrayChatUser.getJSONObject(position);
                    Intent intent = new Intent(ChatUserList.this, ChatActivity.class);
                    intent.putExtra("objChat", objChat.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setEditorEvent() {
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for the others keeps the
                // keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    callChatUserListAPI(lastSessionId, edtSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    //method for get chat user list
    private void callChatUserListAPI(String lastSessionId, String searchText) {
        try {
            JSONObject object = new JSONObject();
            // The user id is turned into a string by concatenation before being sent.
            object.put("customerId", "" + PrefUtils.getUser(prefs));
            object.put("lastsessionId", lastSessionId);
            object.put("searchText", searchText);

            // The request is tagged RequestCode.ChatUserID so that onSuccess picks the matching
            // branch; failures end in onException.
            VolleyService.getInstance().post(this, Request.Method.POST, "http://backend.example/RestaurantAPI.asmx/myChatList", object, ChatUserList.this, RequestCode.ChatUserID, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void bindChatUserList() {
        try {
            txtNoRecord.setTypeface(tf_Helvetica_Medium);

            if (arrayChatUser != null && arrayChatUser.length() > 0) {
                txtNoRecord.setVisibility(View.GONE);
                listChatUser.setVisibility(View.VISIBLE);

                // An adapter that already shows rows is refilled through setList. Otherwise a new
                // adapter is built and attached. For example, the first load builds one and later
                // loads reuse it.
                if (adapterusers != null && adapterusers.getCount() > 0) {
                    adapterusers.setList(arrayChatUser);
                } else {
                    adapterusers = new ChatUserAdapter(this, arrayChatUser);
                    listChatUser.setAdapter(adapterusers);
                }
            } else {
                // An empty result shows txtNoRecord, whose text may have been set from the reply's
                // result message in onSuccess.
                txtNoRecord.setVisibility(View.VISIBLE);
                listChatUser.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (fromNotification) {
            // When opened from a notification, back starts the order listing and finishes, instead
            // of returning to whatever was below.
            startActivity(new Intent(this, OrderListingActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void MessageBoxClick(View v) {
        globalfunction.ButtonClickEffect(v);

        // Any message box button closes the loader dialog.
        cm.hide();
        if (v.getId() == R.id.btnCancel || v.getId() == R.id.btnUpdate) {
        }
    }


    @Override
    public void onSuccess(RequestCode requestCode, Object response) {
        switch (requestCode) {
            case ChatUserID:
                try {
                    cm.hide();
                    // The reply holds its payload as a JSON string under d, so it is parsed twice:
                    // once for the outer object, then for that string.
                    JSONObject jObj = new JSONObject(response.toString());
                    String str = jObj.getString("d");
                    jObj = new JSONObject(str);
                    // The status is compared without regard to case; on success, result is an
                    // object holding TotalCount and objChatList.
                    if (jObj.getString("status").equalsIgnoreCase("success")) {
                        jObj = jObj.getJSONObject("result");
                        totalRecords = jObj.getInt("TotalCount");
                        arrayChatUser = jObj.getJSONArray("objChatList");

                        if (arrayChatUser != null && arrayChatUser.length() > 0) {
                            // The last row's chatSessionId is kept as the marker of the loaded page.
                            // For example, rows with ids 5, 9 and 12 set it to 12.
                            jObj = arrayChatUser.getJSONObject(arrayChatUser.length() - 1);
                            lastChatSessionId = jObj.getInt("chatSessionId");
                        }
                    } else {
                        // On a non-success status, result is a message string. The array is
                        // emptied so that bindChatUserList shows that message.
                        arrayChatUser = new JSONArray();
                        txtNoRecord.setText(jObj.getString("result"));
                    }

                    // Runs for both outcomes; a parse error skips it and leaves the previous list
                    // on screen.
                    bindChatUserList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onException(RequestCode requestCode, String errorMessage) {
        cm.hide();
        // The error message is shown in the loader's alert after the spinner is hidden.
        cm.showAlert(errorMessage);
    }

    /*ACTION CHAT USER */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("TAG ACTION", "Action: " + action);

            int customerId = 0;

            // Only the chat-user action with a customerId extra above zero leads to any work.
            if (action.equals(constants.ACTION_CHAT_USER)) {
                Bundle mBundleUserInfo = intent.getExtras();
                if (mBundleUserInfo != null) {
                    if (mBundleUserInfo.containsKey("customerId"))
                        customerId = Integer.parseInt(mBundleUserInfo.getString("customerId"));
                }
            }

            if (customerId > 0) {
                try {
                    if (globalfunction.isOnline()) {
                        // Online, the array is cleared and refetched; the adapter keeps showing
                        // its old rows until bindChatUserList runs.
                        arrayChatUser = new JSONArray();
                        callChatUserListAPI(lastSessionId, searchText);
                    } else {
                        if (arrayChatUser != null && arrayChatUser.length() > 0) {
                            // Offline, only the first row whose customerId matches gets its unread
                            // count raised by one. For example, 2 becomes 3. The list is then
                            // rebound.
                            for (int i = 0; i < arrayChatUser.length(); i++) {
                                JSONObject object = arrayChatUser.getJSONObject(i);

                                if (customerId == object.getInt("customerId")) {
                                    int isUnreadCount = object.getInt("isUnreadCount");
                                    isUnreadCount += 1;
                                    object.remove("isUnreadCount");
                                    object.put("isUnreadCount", isUnreadCount);
                                    // The updated object is written back at the same index i, so
                                    // row order is unchanged.
                                    arrayChatUser.put(i, object);
                                    break;
                                }
                            }

                            bindChatUserList();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen in the shared static activity field of commonActivity.
        commonActivity.activity = this;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(constants.ACTION_CHAT_USER);

        try {
            // Registration errors are logged rather than thrown, so resuming continues.
            this.registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refetches only when rows are already loaded, so the first resume after onCreate does not
        // repeat the initial request.
        if (arrayChatUser != null && arrayChatUser.length() > 0)
            callChatUserListAPI(lastSessionId, searchText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is released while the list is not shown; onResume registers it again.
        try {
            this.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
