/*
 * Runs a one-to-one chat with a single customer: it shows messages stored in a local database,
 * polls a web service for new ones, sends text and image messages, and downloads or shows attached
 * pictures. The customer arrives as a JSON string in the objChat extra; init reads it, loads the
 * newest stored page and either binds it or asks the server. Sending and polling both go through
 * callChatAPI, and replies return to setBackApiResponse under flag 301 for conversation data or
 * 302 for image uploads, where rows are saved, appended to arrayChatList and rebound into
 * ChatAdapter. arrayChatList, chatSessionId and lastMsgDate are the shared state: each successful
 * reply replaces the session id and date that the next request sends. While the screen is resumed,
 * a 5-second timer and a broadcast receiver keep fetching, and onStop ends both.
 */
package com.zalrora;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrora.adpter.ChatAdapter;
import com.zalrora.pinchtozoom.GestureImageView;
import com.zalrora.utils.AnimationUtil;
import com.zalrora.utils.Databasehelper;
import com.zalrora.utils.DownloadFileAsync;
import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PermissionUtil;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.constants;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends commonActivity {

    /**
     * Static so callChatAPI can hand it to the image-upload HttpHelper; init sets it to the newest
     * instance each time one is created.
     */
    static commonActivity actvity;
    /**
     * Request codes that onActivityResult compares against to tell a gallery pick from a camera
     * capture.
     */
    public static final int REQUEST_CODE_LOAD_IMAGE = 123;
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 124;
    /**
     * Permission request codes; onRequestPermissionsResult resumes a pending download for the
     * storage code and opens the capture screen for the camera code.
     */
    private static final int REQ_PERMISSION_STORAGE = 100;
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    TextView txtHeader, txtChatActiveMsg;
    ListView listChat;
    Databasehelper objDatabase;
    JSONObject objUser;
    customLoaderDialog cm;
    /**
     * Opened from the restapp preferences in init and passed to each PrefUtils and Databasehelper
     * call made here.
     */
    static SharedPreferences prefs;
    Typeface tf_Helvetica_Bold, tf_Helvetica_Medium;
    ChatAdapter adapterChat;
    /**
     * Starts at 1 so the send row stays visible until a server reply says otherwise;
     * checkifChatIsActive reads it together with isChatActiveMessage.
     */
    int isChatActive = 1;
    String isChatActiveMessage = "";
    LinearLayout laySendChat;
    /**
     * Sent with every request and replaced from each successful conversation reply; the session
     * starts as "0" and the date as empty when no stored history supplies them.
     */
    String chatSessionId = "0", lastMsgDate = "";
    int isPaging = 0;
    boolean chatApicalledAtStart = false; // true while the first chat request of the screen is pending; its response hides the loader and scrolls down
    /**
     * Rows shown in the list: new server rows and local image rows are appended at the end,
     * load-more places earlier pages in front, and ChatAdapter is handed this same array.
     */
    JSONArray arrayChatList = new JSONArray();
    /**
     * totalCount is the stored history size handed to ChatAdapter with the rows; PAGE_SIZE is how
     * many rows each database page read asks for.
     */
    int totalCount = 0, PAGE_SIZE = 20;
    DisplayMetrics metrics;
    /**
     * Shared by the attach dialog and the full-screen image dialog, so opening one replaces the
     * reference to the other.
     */
    Dialog dialog;
    ImageView imgSend, imgAttach, imgToggleKeyboardEmoji;
    public EmojiconsPopup popup;
    EmojiconEditText edtMessage;
    PopupWindow popupWindow;
    /**
     * Row JSON and list index of a pending download, kept so onRequestPermissionsResult can start
     * it or undo its loading state after the storage prompt.
     */
    JSONObject objDownload = new JSONObject();
    int updateIndex = 0;
    /**
     * The polling timer; null while stopped, which lets startTimerForChatAPI build a fresh one
     * after a cancel.
     */
    Timer timerChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        init();
        // Runs after init so the emoji popup is wired to the edit text and toggle image that init
        // has already looked up.
        initEmojicon(popup, edtMessage, imgToggleKeyboardEmoji);
    }

    AnimationUtil animUtil;
    /**
     * Read from the objChat extra; when true, back navigation opens the chat user list instead of
     * returning to the previous screen.
     */
    boolean fromNotification = false;

    /**
     * Reads the customer, looks up views and fills the list. A missing or malformed extra is
     * printed and skipped, leaving objUser unset, and the later steps that read it are caught by
     * the second try block.
     */
    private void init() {
        actvity = this;
        txtHeader = (TextView) findViewById(R.id.txtHeader);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                String temp = intent.getStringExtra("objChat");
                objUser = new JSONObject(temp);
                txtHeader.setText(objUser.getString("name"));

                // The raw JSON text is checked for the key first because getBoolean throws when
                // the key is absent.
                if (temp.contains("fromNotification")) {
                    Log.v("NOTIFICATION", "INSIDE NOTIFICATION");
                    fromNotification = objUser.getBoolean("fromNotification");
                } else {
                    Log.v("NOTIFICATION", "OUTSIDE NOTIFICATION");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        prefs = getSharedPreferences("restapp", Context.MODE_PRIVATE);
        cm = new customLoaderDialog(this);
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
        objDatabase = new Databasehelper(this);
        metrics = new DisplayMetrics();

        animUtil = new AnimationUtil(this);

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);

        txtChatActiveMsg = (TextView) findViewById(R.id.txtChatActiveMsg);
        laySendChat = (LinearLayout) findViewById(R.id.laySendChat);
        listChat = (ListView) findViewById(R.id.listChat);
        imgSend = (ImageView) findViewById(R.id.imgSend);
        imgAttach = (ImageView) findViewById(R.id.imgAttach);
        edtMessage = (EmojiconEditText) findViewById(R.id.edtMessage);
        imgToggleKeyboardEmoji = (ImageView) findViewById(R.id.imgToggleKeyboardEmoji);

        txtHeader.setTypeface(tf_Helvetica_Bold);
        // Installs the watcher that swaps the send and attach icons as text is typed or cleared.
        setTextChangeEvent();

        try {
            // With stored history, the last stored row supplies the session id and date for the
            // next request and the list opens at the bottom; with none, the first request goes out
            // with the loader shown and chatApicalledAtStart set, so its reply binds and scrolls
            // the list.
            if (arrayChatList.length() == 0) {
                totalCount = objDatabase.getTotalCountOfChatHistory(prefs, objUser.getInt("customerId"));
                // The first argument is 0 here; load-more passes the Id of the top shown row
                // instead to read the page placed above it.
                arrayChatList = objDatabase.getChatMessages(0, PAGE_SIZE, prefs, objUser.getString("customerId"));
                if (arrayChatList != null && arrayChatList.length() > 0) {
                    chatApicalledAtStart = false;
                    JSONObject objChat = arrayChatList.getJSONObject(arrayChatList.length() - 1);
                    chatSessionId = objChat.getString("chatSessionId");
                    lastMsgDate = objChat.getString("lastAddedDate");
                    bindChatList(true);
                } else {
                    chatApicalledAtStart = true;
                    callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", true);
                }
            } else {
                chatApicalledAtStart = true;
                callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", true);
            }

            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes date headers over the whole array, then shows either the list or the empty text
     * and reuses or creates the adapter. Only the first row per distinct createDate, in array
     * order, becomes a header: for rows dated A, A, B, A the first A and the B get isHeader true
     * and the other two rows get false.
     */
    private void bindChatList(boolean isScrolldown) {
        try {
            ArrayList<String> DistinctArrayList = getDistinctArray(arrayChatList);
            if (DistinctArrayList != null && DistinctArrayList.size() > 0) {
                for (int i = 0; i < DistinctArrayList.size(); i++) {
                    String createDate = DistinctArrayList.get(i);

                    int cnt = 0;
                    for (int ik = 0; ik < arrayChatList.length(); ik++) {
                        JSONObject object = arrayChatList.getJSONObject(ik);
                        String dtAdded = object.getString("createDate");
                        if (dtAdded.equalsIgnoreCase(createDate)) {
                            if (cnt == 0) {
                                object.put("isHeader", true);
                            } else {
                                object.put("isHeader", false);
                            }
                            cnt++;
                            arrayChatList.put(ik, object);
                        }
                    }
                }
            }

            TextView txtNoRecord;
            txtNoRecord = (TextView) findViewById(R.id.txtNoRecord);
            txtNoRecord.setTypeface(tf_Helvetica_Medium);

            if (arrayChatList != null && arrayChatList.length() > 0) {
                txtNoRecord.setVisibility(View.GONE);
                listChat.setVisibility(View.VISIBLE);

                // An adapter that already has rows gets the new array and count; a missing or
                // empty adapter is replaced by a new one set on the list.
                if (adapterChat != null && adapterChat.getCount() > 0) {
                    adapterChat.setList(arrayChatList, totalCount);
                } else {
                    adapterChat = new ChatAdapter(ChatActivity.this, arrayChatList, totalCount);
                    listChat.setAdapter(adapterChat);
                }
            } else {
                txtNoRecord.setVisibility(View.VISIBLE);
                listChat.setVisibility(View.GONE);
            }

            // Jumps to the last row; callers pass false where the user's position must stay put,
            // as in load-more and background poll replies.
            if (isScrolldown) {
                listChat.setSelection(arrayChatList.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns each createDate once in first-seen order. A null or empty array gives an empty list,
     * and a row without createDate ends the scan there, keeping the dates already collected.
     */
    private ArrayList<String> getDistinctArray(JSONArray result) {
        ArrayList<String> arrDate = new ArrayList<>();
        String strDate = "";

        try {
            if (result != null && result.length() > 0) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);

                    strDate = object.getString("createDate");

                    if (!arrDate.contains(strDate)) {
                        arrDate.add(strDate);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrDate;
    }


    /**
     * Toggles between send and attach: non-empty text fades send in and attach out over 200 ms,
     * empty text does the reverse, and the visibility checks make further edits in the same state
     * do nothing.
     */
    private void setTextChangeEvent() {
        try {
            edtMessage.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(final Editable s) {

                    // Posted to the edit text's queue so the swap runs after the current text
                    // change has been handled.
                    edtMessage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (s.toString().length() > 0) {
                                if (imgSend.getVisibility() != View.VISIBLE) {
                                    imgSend.setVisibility(View.VISIBLE);

                                    imgSend.startAnimation(animUtil.alphaAnimation(0, 1, 200));
                                    imgAttach.startAnimation(animUtil.alphaAnimation(1, 0, 200));

                                    // The 200 ms delay equals the fade length; only then are both
                                    // animations cleared and the faded-out icon removed from the
                                    // layout.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgSend.clearAnimation();
                                            imgAttach.clearAnimation();
                                            imgAttach.setVisibility(View.GONE);
                                        }
                                    }, 200);
                                }
                            } else {
                                if (imgAttach.getVisibility() != View.VISIBLE) {
                                    Log.v("Chat", "edtChat.getText().toString().length(): " + edtMessage.getText().toString().length());
                                    imgAttach.setVisibility(View.VISIBLE);

                                    imgAttach.startAnimation(animUtil.alphaAnimation(0, 1, 200));
                                    imgSend.startAnimation(animUtil.alphaAnimation(1, 0, 200));

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgSend.clearAnimation();
                                            imgAttach.clearAnimation();
                                            imgSend.setVisibility(View.GONE);
                                        }
                                    }, 200);
                                }
                            }
                        }
                    });

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one conversation request that carries message and whose reply holds the rows
     * setBackApiResponse stores; polling passes an empty message. For an image with a local file
     * it also uploads the file and adds a local row marked as uploading. Any exception is printed
     * and the rest skipped, so a failure before the post sends nothing.
     */
    private void callChatAPI(constants.CHAT_MSG_TYPE chatType, String chatSessionId, String lastAddedDate, String message, String localLink, boolean showLoader) {
        try {
            // Only init and updateImageInDatabase pass true; sending, image messages and polling
            // keep the loader hidden.
            if (showLoader) {
                cm.show();
            }

            // The message travels Base64 encoded, and the encoded form is used in the JSON body,
            // the upload form and the local row alike.
            message = Utils.encodeStringToBase64(message);
            // Short display name of the device's default time zone in its daylight form, sent with
            // both the conversation request and the upload form.
            String defaultTimeZone = TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);

            JSONObject objParams = new JSONObject();
            objParams.put("sender", (PrefUtils.getUser(prefs) + ""));
            objParams.put("receiver", objUser.getString("customerId"));
            // A null, empty or literal "null" date is sent as an empty string, so a date that was
            // never set or was stored as text "null" reaches the server as empty.
            objParams.put("lastAddedDate", lastAddedDate == null || lastAddedDate.length() == 0 || lastAddedDate.equals("null") ? "" : lastAddedDate);
            objParams.put("chatSessionId", chatSessionId);
            objParams.put("content", message);
            objParams.put("localLink", "");
            objParams.put("timeZone", defaultTimeZone);
            // The message type is sent as its enum ordinal, so reordering the CHAT_MSG_TYPE
            // constants would change the value the server receives.
            objParams.put("chatType", chatType.ordinal() + "");
            objParams.put("sendby", "2");

            objParams.put("restaurantId", constants.RestaurantID + "");
            // The customer's own locationId is used when the extra carried one; otherwise a fixed
            // value is sent.
            if (objUser.has("locationId")) {
                objParams.put("locationId", objUser.getString("locationId"));
            } else {
                objParams.put("locationId", "291");
            }

            // Flag 301 routes this reply to the conversation branch of setBackApiResponse.
            new HttpHelper(this, 301, "", null, true, false).execute("POST", "https://chat-backend.example/RestaurantAPI.asmx/userChatMessage", objParams.toString());

            // Gallery and camera results reach here with the copied file path as localLink; text
            // sends and polls skip the whole block.
            if (chatType == constants.CHAT_MSG_TYPE.IMAGE && localLink != null && localLink.length() > 0) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("sender", String.valueOf(PrefUtils.getUser(prefs))));
                nameValuePairs.add(new BasicNameValuePair("receiver", objUser.getString("customerId")));
                nameValuePairs.add(new BasicNameValuePair("lastAddedDate", lastMsgDate));
                nameValuePairs.add(new BasicNameValuePair("chatSessionId", String.valueOf(chatSessionId)));
                nameValuePairs.add(new BasicNameValuePair("content", message));
                nameValuePairs.add(new BasicNameValuePair("timeZone", defaultTimeZone));
                nameValuePairs.add(new BasicNameValuePair("localLink", localLink));
                nameValuePairs.add(new BasicNameValuePair("chatType", chatType.ordinal() + ""));
                nameValuePairs.add(new BasicNameValuePair("chatContentId", ""));
                nameValuePairs.add(new BasicNameValuePair("sendby", "2"));
                nameValuePairs.add(new BasicNameValuePair("locationId", PrefUtils.getLocation(prefs) + ""));
                nameValuePairs.add(new BasicNameValuePair("flag", "1"));

                // Runs on the thread-pool executor so the upload does not queue behind other
                // AsyncTasks on the default serial executor; its reply arrives under flag 302.
                new HttpHelper(actvity, 302, null, nameValuePairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, constants.POST_IMAGE, "https://chat-backend.example/RestaurantAPI.asmx/userChat", "Photo", localLink);

                // The local row mirrors a server row; chatContentId 0 and isUploading 1 mark it
                // pending until the upload reply puts the server row at its index through
                // updateImageInDatabase.
                JSONObject objMsg = new JSONObject();
                objMsg.put("chatContentId", 0);
                objMsg.put("chatType", chatType.ordinal());
                objMsg.put("sender", PrefUtils.getUser(prefs));
                objMsg.put("receiver", objUser.getInt("customerId"));
                // senderName comes from the stored user details only when the login flag reads
                // true; otherwise it is empty.
                if (PrefUtils.getLogin(prefs).equalsIgnoreCase("true")) {
                    JSONObject objRes = new JSONObject(PrefUtils.getUserDetail(prefs));
                    objMsg.put("senderName", objRes.getString("firstname"));
                } else {
                    objMsg.put("senderName", "");
                }
                objMsg.put("receiverName", "");
                objMsg.put("content", message);
                objMsg.put("file", "");
                objMsg.put("localLink", localLink);
                objMsg.put("isUploading", 1);
                objMsg.put("isExists", 0);

                // Date and time come from the device clock in the default locale as separate
                // yyyy-MM-dd and HH:mm:ss strings; createDate also decides header grouping in
                // bindChatList.
                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                String dtDate = formatDate.format(calendar.getTime());
                String dtTime = formatTime.format(calendar.getTime());

                objMsg.put("createDate", dtDate);
                objMsg.put("createTime", dtTime);

                // Saved, appended and shown at the bottom right away, so the picture appears in
                // the list before the upload finishes.
                objDatabase.addMessagetoDatabase(objMsg, chatSessionId, lastMsgDate, prefs);
                addMsgToChatList(objMsg);
                bindChatList(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one row at the end, creating the array if it is null; it neither saves nor rebinds,
     * so callers do both.
     */
    public void addMsgToChatList(JSONObject objChat) {
        try {
            if (arrayChatList == null) {
                arrayChatList = new JSONArray();
            }
            arrayChatList.put(objChat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String response, int flag_API) {
        super.setBackApiResponse(response, flag_API);
        if (flag_API == 301) {// Get-Conversation
            try {
                // Only the first request showed the loader, so only its reply hides it.
                if (chatApicalledAtStart) {
                    cm.hide();
                }

                // The body wraps a JSON string in field d, which is parsed a second time to reach
                // status and result.
                String r = new JSONObject(response).getString("d");

                JSONObject objData = new JSONObject(r);

                if (objData.getString("status").equalsIgnoreCase("success")) {
                    JSONObject objResult = objData.getJSONObject("result");

                    isChatActiveMessage = objResult.getString("isChatActiveMessage");
                    isChatActive = objResult.getInt("isChatActive");
                    // Runs before the rows are handled so the send row shows or hides even when
                    // the reply has no chatList.
                    checkifChatIsActive();
                    // The next request, whether poll or send, carries this reply's date and
                    // session id.
                    lastMsgDate = objResult.getString("lastAddedDate");
                    chatSessionId = objResult.getString("chatSessionId");
                    isPaging = objResult.getInt("isPaging");

                    // When chatList is not an array, nothing is added and the list is left as it
                    // was.
                    if (objResult.get("chatList") instanceof JSONArray) {
                        JSONArray chatList = objResult.getJSONArray("chatList");

                        if (chatList != null && chatList.length() > 0) {
                            for (int i = 0; i < chatList.length(); i++) {
                                // A row whose chatContentId is already stored is skipped, so a
                                // message returned by repeated polls is added once; for ids 7 and
                                // 8 with 7 already stored, only 8 is saved and appended.
                                if (!objDatabase.chkDuplicateMessage(chatList.getJSONObject(i).getInt("chatContentId"), prefs)) {
                                    objDatabase.addMessagetoDatabase(chatList.getJSONObject(i), chatSessionId, lastMsgDate, prefs);
                                    addMsgToChatList(chatList.getJSONObject(i));
                                }
                            }

                            // The first reply binds, scrolls to the bottom and clears the flag;
                            // later replies rebind in place. An empty chatList leaves the list
                            // unbound.
                            if (chatApicalledAtStart) {
                                chatApicalledAtStart = false;
                                bindChatList(true);
                            } else {
                                bindChatList(false);
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else if (flag_API == 302) {
            try {
                // Unlike flag 301, this reply has no d wrapper, and uploadedImagePath sits beside
                // status rather than inside result.
                JSONObject objData = new JSONObject(response);
                String strStatus = objData.getString("status");
                if (strStatus.equalsIgnoreCase("success")) {
                    JSONObject objResult = objData.getJSONObject("result");

                    if (objResult.get("chatList") instanceof JSONArray) {
                        JSONArray chatList = objResult.getJSONArray("chatList");
                        if (chatList != null && chatList.length() > 0 && objData.has("uploadedImagePath")) {
                            JSONArray filename = objData.getJSONArray("uploadedImagePath");

                            if (filename != null) {
                                // Only the first uploaded path is used. It is matched
                                // case-insensitively against each row's localLink. If no row
                                // matches, no shown row is changed.
                                String Imgpath = filename.getString(0);
                                if (Imgpath != null && Imgpath.length() > 0) {
                                    int index = 0;
                                    JSONObject objChatList = new JSONObject();
                                    if (chatList != null && chatList.length() > 0) {
                                        for (int i = 0; i < chatList.length(); i++) {
                                            JSONObject objChat = chatList.getJSONObject(i);
                                            if (objChat.getString("localLink").length() > 0) {
                                                if (objChat.getString("localLink").equalsIgnoreCase(Imgpath)) {
                                                    objChatList = objChat;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // The index is the uploading row's position in the shown list.
                                    for (int i = 0; i < arrayChatList.length(); i++)
                                        if (arrayChatList.getJSONObject(i).getString("localLink").equalsIgnoreCase(Imgpath)) index = i;
                                    // Only a server row found for the path is applied; its list
                                    // index comes from the last shown row whose localLink matches,
                                    // staying 0 when none does.
                                    if (objChatList.length() > 0)
                                        updateImageInDatabase(objChatList, true, index);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isChatActive 1 keeps the send row visible; any other value hides it and shows the server's
     * message in its place.
     */
    private void checkifChatIsActive() {
        if (isChatActive == 1) {
            laySendChat.setVisibility(View.VISIBLE);
            txtChatActiveMsg.setVisibility(View.GONE);
        } else {
            laySendChat.setVisibility(View.GONE);
            txtChatActiveMsg.setText(isChatActiveMessage);
            txtChatActiveMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks a row as no longer loading, writes it back with isExists, refreshes totalCount,
     * replaces the row at position and rebinds without scrolling, so the user's place in the list
     * is kept.
     */
    public void updateImageInDatabase(JSONObject objChat, boolean isExists, int position) {
        try {
            // isUploading is stored as the string "0" here, while new local rows use the number 1.
            objChat.remove("isUploading");
            objChat.put("isUploading", "0");
            objDatabase.updateChatMessage(objChat, prefs, isExists);
            totalCount = objDatabase.getTotalCountOfChatHistory(prefs, objUser.getInt("customerId"));
            // JSONArray.put at an index past the end pads the gap with nulls, so position must
            // point inside the current array.
            arrayChatList.put(position, objChat);

            if (arrayChatList != null && arrayChatList.length() > 0) {
                chatApicalledAtStart = false;
                bindChatList(false);
            } else {
                chatApicalledAtStart = true;
                callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void MessageBoxClick(View view) {
        globalfunction.ButtonClickEffect(view);
        cm.hide();
        if (view.getId() == R.id.btnCancel) {
            cm.hide();
        } else if (view.getId() == R.id.btnUpdate) {
            cm.hide();
        } else if (view.getId() == R.id.btnOkPopup) {
            cm.hide();
        }
    }

    /**
     * One click handler, dispatched by view id, for the load-more button, the attach dialog
     * buttons, the send and attach icons, and the media views inside chat rows whose tags carry
     * row JSON.
     */
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.btnLoadMore:
                // loads the previous page of messages from the local database
                try {
                    if (arrayChatList != null && arrayChatList.length() > 0) {
                        JSONObject objChat = arrayChatList.getJSONObject(0);
                        JSONArray temp = objDatabase.getChatMessages(objChat.getInt("Id"), PAGE_SIZE, prefs, objUser.getString("customerId"));
                        if (temp != null && temp.length() > 0) {
                            // len is the row count before merging; the loaded page comes first and
                            // the current rows are appended after it.
                            int len = arrayChatList.length();

                            if (arrayChatList != null && arrayChatList.length() > 0) {
                                for (int i = 0; i < arrayChatList.length(); i++) {
                                    temp.put(arrayChatList.getJSONObject(i));
                                }
                            }

                            arrayChatList = new JSONArray();
                            arrayChatList = temp;

                            // position is the index of the previously first row: 20 rows shown
                            // plus 20 loaded gives 40 - 20 = 20, so the view stays on the message
                            // that was at the top.
                            int position = arrayChatList.length() - len;

                            bindChatList(false);

                            listChat.setSelection(position);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btnCamera:
                if (dialog != null) {
                    dialog.dismiss();
                }

                // check the camera permission.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(ChatActivity.this, FullScreenCaptureActivity.class);
                    // The capture screen gets the output path in its output extra and returns the
                    // saved path and a cancel flag in its result bundle.
                    String mImageCaptureUri = Utils.getOutputMediaFileUri("Sr Admin", 3).getPath();
                    intent.putExtra("output", mImageCaptureUri);
                    startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
                } else {
                    // On grant, onRequestPermissionsResult opens the same capture screen with a
                    // new output path.
                    requestCameraPermission();
                }
                break;

            case R.id.btnClose:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;

            case R.id.btnGallery:
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Gallery pick limited to local images; onActivityResult turns the returned Uri
                // into a file path.
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(i, REQUEST_CODE_LOAD_IMAGE);
                break;

            case R.id.imgAttach:
                Utils.hideKeyboard(edtMessage, ChatActivity.this);
                showAttachFileDialog();
                break;

            case R.id.imgSend:
                // Whitespace-only text is refused with a centred toast; otherwise the untrimmed
                // text is sent without the loader.
                if (edtMessage.getText().toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(ChatActivity.this,
                            getResources().getString(R.string.txtEnterMessage),
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    chatApicalledAtStart = false;
                    callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", false);
                    // Clearing the field makes the text watcher swap the attach icon back in.
                    edtMessage.setText("");
                }
                break;

            case R.id.iv_imgDwnPlaySender:
            case R.id.iv_imgDwnPlayReceiver:
                try {
                    // The view's tag holds the row's JSON, including its list position, which
                    // becomes updateIndex.
                    if (view.getTag() != null) {
                        JSONObject objChat = new JSONObject(view.getTag().toString());
                        File imgFile = new File(objChat.getString("localLink"));

                        // A file already on disk opens full screen; otherwise the row is marked
                        // loading in the database and in the list, kept in objDownload and
                        // updateIndex, and downloaded.
                        if (imgFile != null && imgFile.exists()) {
                            openFullScreenImageDialog(objChat.getString("localLink"));
                        } else {
                            updateIndex = objChat.getInt("position");

                            objDatabase.updateUploading(objChat.getInt("chatContentId"), "1", prefs);

                            objChat.remove("isUploading");
                            objChat.put("isUploading", "1");

                            arrayChatList.put(updateIndex, objChat);
                            notifyChatList();

                            objDownload = objChat;
                            if (globalfunction.isOnline()) {
                                // Without storage permission the download waits;
                                // onRequestPermissionsResult picks it up from objDownload and
                                // updateIndex.
                                if (checkStoragePermission()) {
                                    new DownloadFileAsync(ChatActivity.this, objChat, updateIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                // Offline, the row is marked not loading again, so its download
                                // option is offered once more.
                                cm.showAlert("Internet connection is not available.");
                                updateImageInDatabase(objChat, false, updateIndex);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.imgMediaSender:
            case R.id.imgMediaReceiver:
                try {
                    if (view.getTag() != null) {
                        JSONObject objChat = new JSONObject(view.getTag().toString());

                        String fileName = objChat.getString("localLink");
                        objChat.getString("isUploading");

                        // A row with no localLink does nothing, and a file missing from disk shows
                        // a toast instead of the viewer.
                        if (fileName != null && fileName.length() > 0) {
                            File imgFile = new File(fileName);
                            if (imgFile != null && imgFile.exists()) {
                                openFullScreenImageDialog(fileName);
                            } else {
                                Toast.makeText(ChatActivity.this, getString(R.string.strMediaNotAvailable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Requests the camera permission under RC_HANDLE_CAMERA_PERM; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        final String permission = android.Manifest.permission.CAMERA;
        final String[] permissions = new String[]{permission};

        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };
    }

    /**
     * Returns true when external storage writing is already granted; otherwise starts the request
     * and returns false, so the caller stops and the permission callback continues the work.
     */
    private boolean checkStoragePermission() {
        //check storage permission.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();

            return false;
        }

        return true;
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_STORAGE);
    }

    /**
     * Pushes the array to the adapter as bindChatList does, but without recomputing headers,
     * toggling the empty view or scrolling.
     */
    private void notifyChatList() {
        if (arrayChatList != null) {
            if (adapterChat != null && adapterChat.getCount() > 0) {
                adapterChat.setList(arrayChatList, totalCount);
            } else {
                adapterChat = new ChatAdapter(ChatActivity.this, arrayChatList, totalCount);
                listChat.setAdapter(adapterChat);
            }
        }
    }

    /**
     * Builds a translucent, full-screen, bottom-aligned dialog from attach_file_dialog and keeps
     * it in dialog, where the gallery, camera and close cases of clickEvent dismiss it.
     */
    private void showAttachFileDialog() {
        try {
            dialog = new Dialog(this,
                    android.R.style.Theme_Translucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.attach_file_dialog, null);
            Typeface tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);

            Button btnSelect = (Button) view.findViewById(R.id.btnSelect);
            Button btnGallery = (Button) view.findViewById(R.id.btnGallery);
            Button btnCamera = (Button) view.findViewById(R.id.btnCamera);
            Button btnClose = (Button) view.findViewById(R.id.btnClose);

            btnSelect.setTypeface(tf_Helvetica_Bold);
            btnGallery.setTypeface(tf_Helvetica_Bold);
            btnCamera.setTypeface(tf_Helvetica_Bold);
            btnClose.setTypeface(tf_Helvetica_Bold);

            dialog.setContentView(view);
            try {
                if (dialog != null)
                    dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one local image in a full-screen zoomable view; Picasso decodes the file and the
     * bitmap is set on the GestureImageView when ready. A failed load leaves the view empty while
     * the close text still dismisses the dialog.
     */
    private void openFullScreenImageDialog(String imagePath) {
        try {
            dialog = new Dialog(ChatActivity.this,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.full_screen_image, null);
            TextView txtClose = (TextView) view.findViewById(R.id.txtClose);
            final GestureImageView imgZoom = (GestureImageView) view.findViewById(R.id.imgZoom);

            Typeface tf_Helvertica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
            txtClose.setTypeface(tf_Helvertica_Bold);

            File fileImage = new File(imagePath);
            Picasso.with(ChatActivity.this)
                    .load(fileImage)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imgZoom.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });

            txtClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(view);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            try {
                if (dialog != null)
                    dialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver is registered while the screen is resumed and unregistered in onStop. Each
     * ACTION_CHAT_HOME broadcast triggers a silent fetch of new messages, as does the 5-second poll
     * started here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(constants.ACTION_CHAT_HOME);

        try {
            registerReceiver(mReceiver, intFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after registration; it cancels any earlier timer, so a pause and resume without
        // onStop still leaves a single poll running.
        startTimerForChatAPI();
    }

    /**
     * Registered only for ACTION_CHAT_HOME; it runs on the main thread and sends an empty message
     * with the current session id and date.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("TAG ACTION", "Action: " + action);
            if (action.equals(constants.ACTION_CHAT_HOME)) {
                try {
                    callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, "", "", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Cancels any old timer first so at most one poll runs; the first fetch fires at once and then
     * every 5000 ms on the Timer's own background thread rather than the main thread.
     */
    public void startTimerForChatAPI() {
        try {
            stopTimerForChatAPI();

            timerChat = new Timer();
            timerChat.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    try {
                        callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, "", "", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and startTimerForChatAPI
     * makes a new one.
     */
    public void stopTimerForChatAPI() {
        try {
            if (timerChat != null) {
                timerChat.cancel();
                timerChat = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mReceiver != null) {
                // unregisterReceiver throws when the receiver is not registered, for example after
                // a failed registration in onResume; the catch lets onStop still stop the timer.
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopTimerForChatAPI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // The first row's DATA column gives the file path for the picked Uri; a null cursor
            // sends nothing.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                String copyFileInAvatarFolder = Utils.copyFile(picturePath, constants.CHAT_MSG_TYPE.IMAGE, ChatActivity.this);

                callChatAPI(constants.CHAT_MSG_TYPE.IMAGE, chatSessionId, lastMsgDate, "", copyFileInAvatarFolder, false);
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // The capture screen reports a cancel through isCancel; a cancel or an empty path
                // sends nothing.
                boolean isCancel = bundle.getBoolean("isCancel");

                if (!isCancel) {
                    String picturePath = bundle.getString("path");
                    if (!TextUtils.isEmpty(picturePath)) {
                        String copyFileInAvatarFolder = Utils.copyFile(picturePath, constants.CHAT_MSG_TYPE.IMAGE, ChatActivity.this);

                        callChatAPI(constants.CHAT_MSG_TYPE.IMAGE, chatSessionId, lastMsgDate, "", copyFileInAvatarFolder, false);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A granted storage permission resumes the download saved in objDownload and updateIndex.
        // A refusal hides the loader and marks that row as not loading, so it offers the download
        // again.
        if (requestCode == REQ_PERMISSION_STORAGE) {
            boolean isAllowed = PermissionUtil.verifyPermissions(grantResults);
            if (isAllowed) {
                new DownloadFileAsync(ChatActivity.this, objDownload, updateIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                cm.hide();
                updateImageInDatabase(objDownload, false, updateIndex);
            }
        } else if (requestCode == RC_HANDLE_CAMERA_PERM) {
            // A granted camera permission opens the capture screen just as the btnCamera case
            // does; a refusal does nothing.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                Intent intent = new Intent(ChatActivity.this, FullScreenCaptureActivity.class);
                String mImageCaptureUri = Utils.getOutputMediaFileUri("Sr Admin", 3).getPath();
                intent.putExtra("output", mImageCaptureUri);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Both paths finish this screen and slide it out to the right; from a notification the
        // chat user list is started first and receives the flag.
        if (fromNotification) {
            Intent intent = new Intent(ChatActivity.this, ChatUserList.class);
            intent.putExtra("fromNotification", fromNotification);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
