/*
 * Shows a restaurant's orders in a tabbed list. The lists are fetched by POST through HttpHelper
 * and refreshed by a one-minute timer, by a new-order broadcast and by the result of the detail
 * screen. The static requestForList sends either a today's request (code 201) or a previous-orders
 * page (code 202), and picks its endpoints by whether the stored restaurant id is 147, 148 or 149;
 * setBackApiResponse, parseResponse and loadData then turn the reply into an AdpOrderList adapter.
 * clickEvent sets the shared tab state (OrderTypes, isSelectedValue, arrayPast, preLast), and the
 * scroll listener reads that state to request later pages. Static fields set in onCreate serve the
 * static methods, so onCreate must run first.
 */
package com.zalrora;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrora.adpter.AdpOrderList;
import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.constants;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListingActivity extends commonActivity {

    /**
     * Read by onActivityResult to choose which tab to reload when a screen returns result code 1;
     * values 1, 2 and 3 map onto OrderTypes there, and it is reset to 0 so each value acts once.
     * Because it is public and static, any class can set it.
     */
    public static int orderTypeFromDetails = 0;
    /**
     * Static so that the static requestForList and callApiAfterNotification can read the stored
     * restaurant id, user and user type; onCreate assigns it from the private "restapp"
     * preferences.
     */
    static SharedPreferences prefs;
    /**
     * Selected top tab: 1 is the first tab (today's or new orders); 2 is the pending tab for ids
     * 147-149 or the past tab for other ids; 3 is the completed tab for ids 147-149. It decides
     * which request a refresh sends and which tab pages on scroll.
     */
    int OrderTypes = 1;
    /**
     * The activity every HttpHelper in this class is built with; it is static so the static
     * requestForList can reach it without an instance.
     */
    static commonActivity actvity;
    /**
     * Local UTC offset as text from globalfunction.convertMintoHour, sent as timeZone in every
     * list request.
     */
    static String TimeZone = "";
    /**
     * Passed to HttpHelper as its loader flag. The scroll listener sets it to false so a next page
     * loads without the loader, and timer ticks, chip taps and notifications set it back to true.
     */
    static boolean canShowLoader = true;
    ListView listOrders;
    LinearLayout ll_tab, layOption, ll_topView, layParent, layEdtParent;
    private LinearLayout layPendingTab;
    TextView txtNoRecordMsg;
    EditText edt_Search;
    TextView txtcompleted, txtPending, txtCancelled, txtTodaysOrder, txtPastOrder, txtPendingfOrder;
    ImageView imgSearch, imgLogo, arrow1, arrow2, arrow3;
    /**
     * Last parsed today's list and past list; tab taps show these at once, before the fresh reply
     * arrives.
     */
    JSONArray jTodayOrderList, pastOrderList;
    customLoaderDialog cm;
    OrderListingActivity orderActivity;
    MediaPlayer mPlayer;

    int totalCount = 0;
    /**
     * Rows gathered across pages of the paginated tab (OrderTypes 3 for ids 147-149, 2 for other
     * ids). loadData appends each page to it, and each tab, chip or search tap starts it empty
     * again.
     */
    JSONArray arrayPast = new JSONArray();
    /**
     * Parsed list used while the search box holds text, so search results do not overwrite the
     * cached today's or past list.
     */
    JSONArray arraySearch;
    Timer timer;
    TimerTask timerTask;
    boolean showPastList = false;
    /**
     * On/off state of the completed, pending and cancelled filter chips, 0 for off and 1 for on;
     * turning one chip on sets the other two to 0.
     */
    int flgCompleted = 0;
    int flgPending = 0;
    int flgCancelled = 0;
    /**
     * True while the search bar is collapsed; each imgSearch tap flips it.
     */
    boolean searchOrder = true;
    /**
     * Active chip filter: 1, 2 or 3 while the completed, pending or cancelled chip is on, and 11,
     * 22 or 33 after that chip is turned off. The scroll listener sends 1-3 as orderStatus and
     * sends status 0 for every other value, including 0 and the two-digit values.
     */
    int isSelectedValue = 0;
    final int ANIMATION_DURATION = 300;
    /**
     * Total row count the previous-orders reply reports as TotalCnt; the scroll listener asks for
     * more pages only while this number is larger than arrayPast.length().
     */
    int TotalCount = 0;
    /**
     * Screen density, used by clickEvent to turn the 6.5 dp chip padding into pixels.
     */
    float density;
    /**
     * Set by the scroll listener before it asks for a next page, and cleared by loadData once that
     * page is shown. While it is set, loadData appends the page to arrayPast and reuses the
     * adapter instead of starting over.
     */
    boolean flgScrolled = false;
    /**
     * orderId of the last loaded row; the scroll listener sends it as lastOrderId when it asks for
     * the next page.
     */
    int LastOrderID = 0;
    /**
     * Stays 0 until the first timer tick has run. The first tick uses the search text, later ticks
     * refresh the selected tab, and while it is 0 parseResponse stores previous-day replies in
     * pastOrderList.
     */
    int firstTime = 0;

    /**
     * The lastItem value at which a next page was last requested, so no second request goes out
     * while the list stays at the same bottom row. Tab, chip and refresh paths reset it to 0.
     */
    private int preLast;
    /**
     * False after a chip is turned off and true after a chip is turned on. For ids other than
     * 147-149 it decides whether a tap on the today's or past tab sends a new request.
     */
    private boolean flgClickedOtherTab = true;
    private boolean isVisible = false;


    @SuppressLint("WrongConstant")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        // Assigned before any request is made, because requestForList builds every HttpHelper with
        // this static activity.
        actvity = this;


        prefs = getSharedPreferences("restapp", MODE_PRIVATE);
        cm = new customLoaderDialog(this);

        density = this.getResources().getDisplayMetrics().density;

        // Init finds the views used below, so it must run before txtTodaysOrder is styled and
        // before the first request.
        Init();

        // getTimezoneOffset returns minutes behind UTC, for example -330 at UTC+5:30 and 300 at
        // UTC-5; the converted text goes to the server with each request.
        TimeZone = globalfunction.convertMintoHour(String.valueOf(new Date().getTimezoneOffset()));
        Log.d("System out", "Time zone" + TimeZone);

        // User type 1 gets the repeating timer, whose first tick loads the list at once. Other
        // user types make a single request here and get no timer.
        if (PrefUtils.getUserType(prefs) == 1) {
            txtTodaysOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
            txtTodaysOrder.setTextColor(Color.WHITE);

            notifyAdapter();

        }
        else {
            txtTodaysOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
            txtTodaysOrder.setTextColor(Color.WHITE);
            // Ids 147-149 open on the new-orders tab and ask with orderStatus 6; other ids ask
            // with status 0.
            if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                requestForList(0, 6, "", true);
            }
            else {
                requestForList(0, 0, "", true);
            }
        }
        // Attaches the paging scroll listener; it runs here because Init has already found
        // listOrders.
        footer();
    }

    /**
     * Adds a scroll listener that loads the next page of the paginated tab when the list reaches
     * its last row. That tab is OrderTypes 3 for ids 147-149 and OrderTypes 2 for other ids; apart
     * from this tab check the two branches are identical.
     */
    private void footer() {
        listOrders.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if ((PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149)) {
                    if ((OrderTypes == 3)) {

                        Log.v("TAG", "Inside on scrolledState");
                        // Example: firstVisibleItem 12 and visibleItemCount 8 give lastItem 20, so
                        // a list of 20 rows has been scrolled to its bottom.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        Log.v("TAG", "Pre Last Value " + preLast);
                        Log.v("TAG", "Total item Count Value " + totalItemCount);

                        if (lastItem == totalItemCount) {
                            // onScroll fires again and again while the list sits at the bottom;
                            // comparing with preLast keeps it to one request per new bottom row.
                            if (preLast != lastItem)
                            {

                                preLast = lastItem;
                                Log.v("TAG", "Inside PreLast");

                                Log.v("TAG", "TotalList Count" + TotalCount);
                                Log.v("TAG", "Array Length " + arrayPast.length());

                                try {
                                    // Example: with TotalCnt 45 and 20 rows loaded, another page
                                    // is requested; once all 45 rows are loaded, preLast goes back
                                    // to 0 and nothing is sent.
                                    if (TotalCount > arrayPast.length()) {
                                        // flgScrolled makes loadData append the page to arrayPast,
                                        // and canShowLoader false keeps the loader hidden while
                                        // paging.
                                        flgScrolled = true;
                                        canShowLoader = false;

                                        try {
                                            // The page keeps the active chip filter:
                                            // isSelectedValue 1, 2 or 3 is sent as orderStatus and
                                            // any other value as 0. isToday false picks the
                                            // previous-orders request, which carries LastOrderID.
                                            if (isSelectedValue == 1) {
                                                Log.v("TAG", "isSelectedValue==1");
                                                requestForList(LastOrderID, 1, "", false);
                                            }
                                            else if (isSelectedValue == 2) {
                                                Log.v("TAG", "isSelectedValue==2");
                                                requestForList(LastOrderID, 2, "", false);
                                            }
                                            else if (isSelectedValue == 3) {
                                                Log.v("TAG", "isSelectedValue==3");
                                                requestForList(LastOrderID, 3, "", false);
                                            }
                                            else {
                                                Log.v("TAG", "Else part");
                                                requestForList(LastOrderID, 0, "", false);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    else {
                                        preLast = 0;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        }

                    }
                }
                else {
                    // Same paging as the branch above, here for the past tab of other restaurant
                    // ids.
                    if (OrderTypes == 2) {
                        Log.v("TAG", "Inside on scrolledState");
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        Log.v("TAG", "Pre Last Value " + preLast);
                        Log.v("TAG", "Total item Count Value " + totalItemCount);

                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem)
                            {

                                preLast = lastItem;
                                Log.v("TAG", "Inside PreLast");

                                Log.v("TAG", "TotalList Count" + TotalCount);
                                Log.v("TAG", "Array Length " + arrayPast.length());

                                try {
                                    if (TotalCount > arrayPast.length()) {
                                        flgScrolled = true;
                                        canShowLoader = false;

                                        try {
                                            if (isSelectedValue == 1) {
                                                Log.v("TAG", "isSelectedValue==1");
                                                requestForList(LastOrderID, 1, "", false);
                                            }
                                            else if (isSelectedValue == 2) {
                                                Log.v("TAG", "isSelectedValue==2");
                                                requestForList(LastOrderID, 2, "", false);
                                            }
                                            else if (isSelectedValue == 3) {
                                                Log.v("TAG", "isSelectedValue==3");
                                                requestForList(LastOrderID, 3, "", false);
                                            }
                                            else {
                                                Log.v("TAG", "Else part");
                                                requestForList(LastOrderID, 0, "", false);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    else {
                                        preLast = 0;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        }

                    }
                }
            }
        });
    }


    /**
     * Handles the ACTION_NEW_ORDER broadcast, which is registered in onResume and unregistered in
     * onStop. It plays the new-order sound and reloads the current tab from its first page.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            if (intent != null) {

                String action = intent.getAction();
                if (action != null) {
                    if (action.equalsIgnoreCase(constants.ACTION_NEW_ORDER)) {
                        try {
                            // Each broadcast creates its own player, and the completion listener
                            // releases that player when the sound ends.
                            mPlayer = MediaPlayer.create(mContext, R.raw.neworder);
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                                mPlayer.release();
                                mPlayer = MediaPlayer.create(mContext, R.raw.neworder);
                            }
                            mPlayer.start();
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            // For ids 147-149 any of the three tabs is reloaded; for other ids
                            // only the today's tab (OrderTypes 1) is reloaded.
                            if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                                if (OrderTypes == 1) {
                                    // flgScrolled false and preLast 0 make the reply replace the
                                    // list and let paging start again from the top.
                                    flgScrolled = false;
                                    preLast = 0;
                                    requestForList(0, 6, "", true);
                                }
                                else if (OrderTypes == 2) {
                                    flgScrolled = false;
                                    preLast = 0;
                                    requestForList(0, 2, "", true);
                                }
                                else if (OrderTypes == 3) {
                                    flgScrolled = false;
                                    preLast = 0;
                                    // The completed tab reloads through the previous-orders
                                    // request with lastOrderId 0, which gives its first page.
                                    requestForList(0, 0, "", false);
                                }
                            }
                            else {
                                if (OrderTypes == 1) {
                                    OrderTypes = 1;
                                    flgScrolled = false;
                                    preLast = 0;
                                    requestForList(0, 0, "", true);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onStop, so new-order broadcasts are handled between
        // onResume and onStop.
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(constants.ACTION_NEW_ORDER);

        try {
            // If registering throws, the stack trace is printed and onResume still goes on to the
            // timer check.
            registerReceiver(mReceiver, localIntentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The minute refresh that onStop stopped starts again
        if (timer == null && timerTask != null) {
            // timerTask is non-null only after notifyAdapter has run, so this restarts the timer
            // only where one was started before.
            notifyAdapter();
        }
    }

    /**
     * Starts or restarts the repeating list refresh. Any earlier timer is cancelled first so it
     * does not keep running next to the new one. The task moves to the UI thread because it reads
     * edt_Search, which is a view.
     */
    private void notifyAdapter() {
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Timer runs its task on a background thread, and views such as the search box
                    // must be read on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each refresh shows the loader again, even after silent paging has
                            // turned it off.
                            canShowLoader = true;
                            if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {

                                // Call this method always if firstTime value is 0
                                if (firstTime == 0) {

                                    // Check in edittext is empty or not
                                    if (edt_Search.getText().toString().length() > 0) {
                                        requestForList(0, 6, edt_Search.getText().toString(), true);
                                    }
                                    else {
                                        requestForList(0, 6, "", true);
                                    }
                                }

                                // get todays list if firsttime is not 0 & ordertypes has todays value
                                else if (OrderTypes == 1) {
                                    // Resetting preLast lets paging start again on the reloaded
                                    // list.
                                    preLast = 0;
                                    requestForList(0, 6, "", true);
                                }

                                // get pending list if firsttime is not 0 & ordertypes has pending  value
                                else if (OrderTypes == 2) {
                                    preLast = 0;
                                    requestForList(0, 2, "", true);
                                }

                                // get past list if firsttime is not 0 & ordertypes has past value
                                else if (OrderTypes == 3) {
                                    preLast = 0;
                                    // Reloads the first page of the completed tab through the
                                    // previous-orders request.
                                    requestForList(0, 0, "", false);
                                }

                            }
                            else {
                                // Call this method always if firstTime value is 0
                                if (firstTime == 0) {

                                    // Check in edittext is empty or not
                                    if (edt_Search.getText().toString().length() > 0) {
                                        // The first tick for other ids sends two requests: this
                                        // today's request, then the one below. The second asks for
                                        // previous orders (code 202) with the search text when the
                                        // box has text, or for today's list again when the box is
                                        // empty.
                                        requestForList(0, 0, edt_Search.getText().toString(), true);
                                    }
                                    else {
                                        requestForList(0, 0, "", true);
                                    }

                                    if (edt_Search.getText().toString().length() > 0) {
                                        requestForList(0, 0, edt_Search.getText().toString(), false);
                                    }
                                    else {
                                        requestForList(0, 0, "", true);
                                    }
                                }

                                // get todays list if firsttime is not 0 & ordertypes has todays value
                                else if (OrderTypes == 1) {
                                    // After the first tick, other ids refresh only while the
                                    // today's tab is selected; the past tab is left as the user
                                    // has paged it.
                                    preLast = 0;
                                    requestForList(0, 0, "", true);
                                }


                            }
                            // later refreshes go by the selected tab
                            firstTime = 1;
                        }
                    });

                }
            };
            // refresh immediately and then every minute
            timer.schedule(timerTask, 0, 1 * 60 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Finds the views, sets fonts and texts, and shows or hides controls from the stored
     * preferences. These are the chat button by the chat flag, the location and search icons for
     * user type 1, the QR button for ids 148 and 149, and the pending tab with
     * new/pending/completed labels for ids 147-149.
     */
    private void Init() {

        Button btnChatNow = (Button) findViewById(R.id.btnChatNow);
        Button btnQrCode = (Button) findViewById(R.id.btnQrCode);

        btnChatNow.setTypeface(tf_Helvetica_Bold);


        // The chat button is kept only when the stored chat flag equals 1.
        if (PrefUtils.getIsChat(prefs) != 1) {
            btnChatNow.setVisibility(View.GONE);
        }

        imgSearch = (ImageView) findViewById(R.id.imgSearch);

        ImageView imgLocations = (ImageView) findViewById(R.id.imgLocations);

        // Only user type 1 with a positive restaurant id changes these icons. Ids 147-149 make the
        // location icon INVISIBLE, which keeps its space in the layout; other ids show both icons.
        if (PrefUtils.getUserType(prefs) == 1) {
            if (PrefUtils.getRestaruantId(prefs) > 0) {
                if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                    imgLocations.setVisibility(View.INVISIBLE);
                    imgSearch.setVisibility(View.VISIBLE);
                }
                else {
                    imgLocations.setVisibility(View.VISIBLE);
                    imgSearch.setVisibility(View.VISIBLE);
                }
            }
        }

        ((TextView) findViewById(R.id.txtHeader)).setText("ORDERS");
        ((TextView) findViewById(R.id.txtHeader)).setTypeface(tf_Helvetica_Bold);

        layPendingTab = (LinearLayout) findViewById(R.id.layPendingTab);

        arrow1 = (ImageView) findViewById(R.id.arrow1);
        arrow2 = (ImageView) findViewById(R.id.arrow2);
        arrow3 = (ImageView) findViewById(R.id.arrow3);

        edt_Search = (EditText) findViewById(R.id.edt_Search);
        txtcompleted = (TextView) findViewById(R.id.txtCompleted);
        txtPending = (TextView) findViewById(R.id.txtPending);
        txtCancelled = (TextView) findViewById(R.id.txtCancelled);
        ll_tab = (LinearLayout) findViewById(R.id.ll_tab);

        layParent = (LinearLayout) findViewById(R.id.layParents);
        layEdtParent = (LinearLayout) findViewById(R.id.layEdtParent);
        layOption = (LinearLayout) findViewById(R.id.layOption);

        // Taps on the parent layout outside the text box close the keyboard.
        Utils.hideKeyboardOnOutsideTouch(layParent, this);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);

        // The logo is loaded with Picasso only when a logo address is stored; an empty value
        // leaves the view as the layout defines it.
        if (!PrefUtils.getRestaruantLogo(prefs).isEmpty()) {
            Picasso.with(context).load(PrefUtils.getRestaruantLogo(prefs)).into((ImageView) findViewById(R.id.imgLogoOrder));
        }
        txtTodaysOrder = (TextView) findViewById(R.id.txtTodaysOrder);
        ll_topView = (LinearLayout) findViewById(R.id.ll_topView);

        txtPastOrder = (TextView) findViewById(R.id.txtPastOrder);
        txtPendingfOrder = (TextView) findViewById(R.id.txtPendingOrder);

        txtNoRecordMsg = (TextView) findViewById(R.id.txtNoRecordMsg);
        txtNoRecordMsg.setTypeface(tf_Helvetica_Medium);
        txtNoRecordMsg.setText("No order(s) are available");

        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        // This is the root listing screen, so the back icon is hidden; onBackPressed sends the
        // user to the home screen instead.
        imgBack.setVisibility(View.INVISIBLE);

        listOrders = (ListView) findViewById(R.id.listOrders);

        Button btnLogout = (Button) findViewById(R.id.btnLogout);
        btnLogout.setTypeface(tf_Helvetica_Bold);
        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                showAlertDialogForLogout();
            }
        });

        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderListingActivity.this, ScanActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        if (PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
            btnQrCode.setVisibility(View.VISIBLE);
            btnQrCode.setTypeface(tf_Helvetica_Bold);
        }
        else {
            btnQrCode.setVisibility(View.GONE);
        }

        // The first condition reduces to id 147, so this branch covers exactly ids 147, 148 and
        // 149.
        if ((PrefUtils.getRestaruantId(prefs) > 0 && PrefUtils.getRestaruantId(prefs) == 147) || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
            txtPendingfOrder.setVisibility(View.VISIBLE);
            txtTodaysOrder.setText(getResources().getString(R.string.str_new));
            txtPendingfOrder.setText(getResources().getString(R.string.str_pending));
            txtPastOrder.setText(getResources().getString(R.string.str_completed));
        }
        else {
            // Other ids have two tabs, today's and past, so the pending tab and its label are
            // removed from the layout.
            layPendingTab.setVisibility(View.GONE);
            txtPendingfOrder.setVisibility(View.GONE);
            txtTodaysOrder.setText(getResources().getString(R.string.str_todays_order));
            txtPastOrder.setText(getResources().getString(R.string.str_past_orders));
        }


    }


    /**
     * Builds the list request body and posts it through a new HttpHelper bound to the static
     * activity. isToday true goes to the today's endpoint with request code 201. isToday false
     * adds lastOrderId and goes to the previous-orders endpoint with code 202. Ids 147-149 use a
     * second pair of endpoints. The method relies on prefs, actvity, TimeZone and canShowLoader
     * being set by onCreate; if an exception is thrown, it is printed and no request is sent.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    private static void requestForList(int LastOrderID, int orderStatus, String strSearch, boolean isToday) {
        try {
            JSONObject jObj = new JSONObject();

            // Example body: orderStatus 6, search "", the stored restaurant id, user id and user
            // type, and the timeZone text; lastOrderId is added only for the previous-orders
            // request.
            jObj.put("orderStatus", orderStatus);
            jObj.put("search", strSearch);
            jObj.put("restaurantId", PrefUtils.getRestaruantId(prefs));
            jObj.put("userId", PrefUtils.getUser(prefs));
            jObj.put("userType", PrefUtils.getUserType(prefs));
            jObj.put("timeZone", TimeZone);

            Log.d("TAG", "TAG" + jObj.toString());

            if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                if (isToday) {
                    new HttpHelper(actvity, 201, "", null, true, canShowLoader).execute("POST", "https://api.example/RestaurantAPI.asmx/getOrderListForDeliveryAppV1", jObj.toString());
                }
                else {
                    // The scroll listener passes the orderId of the last loaded row here, and
                    // every other caller passes 0.
                    jObj.put("lastOrderId", LastOrderID);
                    new HttpHelper(actvity, 202, "", null, true, canShowLoader).execute("POST", "https://api.example/RestaurantAPI.asmx/getPreviousOrderListForDeliveryAppV1", jObj.toString());
                }
            }
            else {
                if (isToday) {
                    new HttpHelper(actvity, 201, "", null, true, canShowLoader).execute("POST", "https://api.example/RestaurantAPI.asmx/getOrderListForDeliveryApp", jObj.toString());
                }
                else {
                    jObj.put("lastOrderId", LastOrderID);
                    new HttpHelper(actvity, 202, "", null, true, canShowLoader).execute("POST", "https://api.example/RestaurantAPI.asmx/getPreviousOrderListForDeliveryApp", jObj.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one array in listOrders, or the no-records text when the array is null or empty. On
     * the paginated tab (OrderTypes 3 for ids 147-149, 2 for others) the rows are also gathered
     * into arrayPast. After a next page, the current adapter gets the whole arrayPast; otherwise a
     * new AdpOrderList is built from this array alone. It also installs the row click handler that
     * opens the order detail.
     */
    @SuppressLint("WrongConstant")
    @SuppressWarnings("deprecation")
    private void loadData(final JSONArray orderList) {
        try {
            if (orderList != null && orderList.length() > 0) {
                txtNoRecordMsg.setVisibility(View.GONE);
                listOrders.setVisibility(View.VISIBLE);
                AdpOrderList adapter = null;
                // For ids 147-149, LastOrderID is taken from the last row of the page just
                // received, on every tab.
                if ((PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149)) {
                    // update Order id key value while requesting for next previous data
                    LastOrderID = orderList.getJSONObject(orderList.length() - 1).getInt("orderId");
                    if (OrderTypes == 3) {
                        // a first page starts the loaded rows again; a next page adds to them
                        if (!flgScrolled) {
                            arrayPast = new JSONArray();
                        }

                        // Example: 20 rows already held plus a page of 10 leaves 30 rows in
                        // arrayPast.
                        for (int i = 0; i < orderList.length(); i++) {
                            final JSONObject jObjMethod = orderList.getJSONObject(i);
                            arrayPast.put(jObjMethod);
                        }

                    }


                    // After a scrolled page, the current adapter gets the whole gathered list
                    // through setList; if that adapter is null or has no rows, a new one is built
                    // from this page alone.
                    if (flgScrolled) {
                        flgScrolled = false;
                        adapter = (AdpOrderList) listOrders.getAdapter();

                        if (adapter != null && adapter.getCount() > 0) {
                            adapter.setList(arrayPast);
                        }
                        else {
                            adapter = new AdpOrderList(this, orderList, TotalCount, OrderTypes);
                            listOrders.setAdapter(adapter);
                        }
                    }
                    else {
                        // A first page, or any tab that does not page, gets a fresh adapter built
                        // with TotalCount and OrderTypes.
                        adapter = new AdpOrderList(this, orderList, TotalCount, OrderTypes);
                        listOrders.setAdapter(adapter);
                    }

                }
                else {
                    if (OrderTypes == 2) {
                        // a first page starts the loaded rows again; a next page adds to them
                        if (!flgScrolled) {
                            arrayPast = new JSONArray();
                        }

                        for (int i = 0; i < orderList.length(); i++) {
                            final JSONObject jObjMethod = orderList.getJSONObject(i);
                            arrayPast.put(jObjMethod);
                        }

                        // update Order id key value while requesting for next previous data
                        int latestCnt = arrayPast.length() - 1;
                        // Example: with 30 gathered rows, latestCnt is 29, and LastOrderID becomes
                        // the orderId of that row.
                        JSONObject jObjMethod = arrayPast.getJSONObject(latestCnt);
                        LastOrderID = jObjMethod.getInt("orderId");
                    }

                    if (flgScrolled) {
                        flgScrolled = false;
                        adapter = (AdpOrderList) listOrders.getAdapter();
                        if (adapter != null && adapter.getCount() > 0) {
                            adapter.setList(arrayPast);
                        }
                        else {
                            adapter = new AdpOrderList(this, orderList, TotalCount, OrderTypes);
                            listOrders.setAdapter(adapter);
                        }
                    }
                    else {
                        adapter = new AdpOrderList(this, orderList, TotalCount, OrderTypes);
                        listOrders.setAdapter(adapter);
                    }
                }


                // The handler reads the row at the tapped position. On the paginated tab it reads
                // from arrayPast, because those rows span several pages; on other tabs it reads
                // from the orderList of this call.
                listOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        try {
                            JSONObject object = null;
                            if ((PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149)) {

                                if (OrderTypes == 3) {
                                    // While the cancelled chip is on, a tap shows only an alert
                                    // and no detail screen opens.
                                    if (flgCancelled == 1) {
                                        cm.showAlert("ORDER IS CANCELLED");
                                    }
                                    else {
                                        object = arrayPast.getJSONObject(position);
                                    }
                                }
                                else {
                                    if (flgCancelled == 1) {
                                        cm.showAlert("ORDER IS CANCELLED");
                                    }
                                    else {
                                        object = orderList.getJSONObject(position);
                                    }
                                }
                                if (object != null) {
                                    // Rows with a non-zero isCancelOrder show an alert. Other rows
                                    // open OrderDetailActivity with the row JSON and the current
                                    // tab, under request code 1; the result comes back to
                                    // onActivityResult.
                                    if (object.getInt("isCancelOrder") == 0) {
                                        Intent i = new Intent(OrderListingActivity.this, OrderDetailActivity.class);
                                        i.putExtra("orderDetail", object.toString());
                                        i.putExtra("orderType", OrderTypes);
                                        startActivityForResult(i, 1);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                    else {
                                        cm.showAlert("Order is canceled.");
                                    }
                                }
                            }
                            else {

                                // The same lookup for other ids, where the past tab (OrderTypes 2)
                                // reads from arrayPast.
                                if (OrderTypes == 2) {
                                    if (flgCancelled == 1) {
                                        cm.showAlert("ORDER IS CANCELLED");
                                    }
                                    else {
                                        object = arrayPast.getJSONObject(position);
                                    }
                                }
                                else {
                                    if (flgCancelled == 1) {
                                        cm.showAlert("ORDER IS CANCELLED");
                                    }
                                    else {
                                        object = orderList.getJSONObject(position);
                                    }
                                }

                                if (object != null) {
                                    if (object.getInt("isCancelOrder") == 0) {


                                        Intent i = new Intent(OrderListingActivity.this, OrderDetailActivity.class);
                                        i.putExtra("orderDetail", object.toString());
                                        i.putExtra("orderType", OrderTypes);
                                        startActivityForResult(i, 1);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                    else {
                                        cm.showAlert("Order is canceled.");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            else {
                // With no rows the message takes the place of the list, and the earlier adapter
                // and click handler stay on the hidden list.
                txtNoRecordMsg.setVisibility(View.VISIBLE);
                listOrders.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles taps on the search icons, the top tabs, the filter chips, the location icon and the
     * chat button, chosen by view id. Tab and chip taps first reset arrayPast and preLast so a new
     * first page replaces the old rows. They then restyle the tab and chip views and request the
     * matching list.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    public void clickEvent(View view) {
        globalfunction.ButtonClickEffect(view);

        // Chip padding of 6.5 dp in pixels: density 2.0 gives 13, and density 3.0 gives 19 because
        // the cast drops the fraction.
        int padding = (int) ((6.5) * density);
        switch (view.getId()) {

            case R.id.imgOrderSearch:
                // A blank or spaces-only search shows an alert and sends nothing; otherwise the
                // search text goes into the request for the selected tab.
                if (edt_Search.getText().toString().trim().length() == 0) {
                    cm.showAlert("Please enter orderId");
                    return;
                }
                else {
                    arrayPast = new JSONArray();
                    if ((PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149)) {
                        if (OrderTypes == 1) {
                            requestForList(0, 6, edt_Search.getText().toString(), true);
                        }
                        else if (OrderTypes == 2) {
                            requestForList(0, 2, edt_Search.getText().toString(), true);
                        }
                        else if (OrderTypes == 3) {
                            // The completed tab searches through the previous-orders request.
                            requestForList(0, 0, edt_Search.getText().toString(), false);
                        }

                    }
                    else {
                        if (OrderTypes == 1) {
                            requestForList(0, 0, edt_Search.getText().toString(), true);
                        }
                        else if (OrderTypes == 2) {
                            // For other ids, the past tab searches through the previous-orders
                            // request.
                            requestForList(0, 0, edt_Search.getText().toString(), false);
                        }
                    }
                }
                break;

            case R.id.imgSearch:
                // Toggles the search bar: the first tap expands it and shows the close icon, and
                // the next tap collapses it and shows the search icon again.
                if (searchOrder) {
                    imgSearch.setImageResource(R.mipmap.ic_close_red);
                    expand(ll_topView);

                    searchOrder = false;
                }
                else {
                    imgSearch.setImageResource(R.mipmap.ic_search);
                    collapse(ll_topView);
                    searchOrder = true;

                }
                break;

            // Selects the first tab (today's or new orders). The filter chips and the search text
            // are cleared so the cached jTodayOrderList shows at once, and then the list is
            // refreshed as below.
            case R.id.txtTodaysOrder:
                arrayPast = new JSONArray();
                OrderTypes = 1;
                preLast = 0;
                arrow1.setVisibility(View.VISIBLE);
                arrow2.setVisibility(View.GONE);
                arrow3.setVisibility(View.GONE);
                expandArrow(arrow1);
                arrow1.setImageResource(R.mipmap.ic_drop);

                isVisible = false;

                flgCancelled = 0;
                flgCompleted = 0;
                flgPending = 0;

                txtcompleted.setBackgroundResource(R.drawable.round_border_type);
                txtcompleted.setTextColor(getResources().getColor(R.color.gray));
                txtcompleted.setPadding(padding, padding, padding, padding);

                txtPending.setBackgroundResource(R.drawable.round_border_type);
                txtPending.setTextColor(getResources().getColor(R.color.gray));
                txtPending.setPadding(padding, padding, padding, padding);

                txtCancelled.setBackgroundResource(R.drawable.round_border_type);
                txtCancelled.setTextColor(getResources().getColor(R.color.gray));
                txtCancelled.setPadding(padding, padding, padding, padding);

                txtTodaysOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                txtTodaysOrder.setTextColor(Color.WHITE);
                txtPendingfOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                txtPendingfOrder.setTextColor(getResources().getColor(R.color.gray));
                txtPastOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                txtPastOrder.setTextColor(getResources().getColor(R.color.gray));

                // The search box is emptied first, so the check below picks the cached list and
                // not arraySearch.
                if (edt_Search.getText().toString().length() > 0) {
                    edt_Search.setText("");
                }
                if (edt_Search.getText().toString().trim().length() == 0) {
                    loadData(jTodayOrderList);
                }
                else {
                    loadData(arraySearch);
                }
                // For ids 147-149, user type 1 restarts the timer, whose first tick sends a
                // request at once; other user types send one request with status 6.
                if ((PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149)) {
                    if (PrefUtils.getUserType(prefs) == 1) {
                        txtTodaysOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                        txtTodaysOrder.setTextColor(Color.WHITE);
                        txtPendingfOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                        txtPendingfOrder.setTextColor(getResources().getColor(R.color.gray));
                        txtPastOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                        txtPastOrder.setTextColor(getResources().getColor(R.color.gray));

                        notifyAdapter();

                    }
                    else {
                        requestForList(0, 6, "", true);
                    }
                }
                else {
                    // For other ids a request is sent only while flgClickedOtherTab is true; it is
                    // false right after a chip has been turned off.
                    if (flgClickedOtherTab) {
                        if (PrefUtils.getUserType(prefs) == 1) {
                            txtTodaysOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                            txtTodaysOrder.setTextColor(Color.WHITE);
                            txtPastOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.white));
                            txtPastOrder.setTextColor(getResources().getColor(R.color.gray));

                            notifyAdapter();


                        }
                        else {
                            requestForList(0, 0, "", true);
                        }
                    }
                }

                break;

            // Selects the last tab: completed (OrderTypes 3) for ids 147-149, past (OrderTypes 2)
            // for other ids. The cached pastOrderList is shown first, and then the first page of
            // previous orders is requested with status 0.
            case R.id.txtPastOrder:
                arrayPast = new JSONArray();
                if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                    preLast = 0;
                    OrderTypes = 3;

                    showPastList = true;
                    isVisible = true;
                }
                else {
                    preLast = 0;

                    OrderTypes = 2;

                    showPastList = true;
                }
                arrow1.setVisibility(View.GONE);
                arrow2.setVisibility(View.GONE);
                arrow3.setVisibility(View.VISIBLE);
                expandArrow(arrow3);
                arrow3.setImageResource(R.mipmap.ic_drop);
                flgCancelled = 0;
                flgCompleted = 0;
                flgPending = 0;

                txtcompleted.setBackgroundResource(R.drawable.round_border_type);
                txtcompleted.setTextColor(getResources().getColor(R.color.gray));
                txtcompleted.setPadding(padding, padding, padding, padding);

                txtPending.setBackgroundResource(R.drawable.round_border_type);
                txtPending.setTextColor(getResources().getColor(R.color.gray));
                txtPending.setPadding(padding, padding, padding, padding);

                txtCancelled.setBackgroundResource(R.drawable.round_border_type);
                txtCancelled.setTextColor(getResources().getColor(R.color.gray));
                txtCancelled.setPadding(padding, padding, padding, padding);

                txtPastOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                txtPastOrder.setTextColor(Color.WHITE);

                txtPendingfOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                txtPendingfOrder.setTextColor(getResources().getColor(R.color.gray));
                txtTodaysOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));
                if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                    if (edt_Search.getText().toString().length() > 0) {
                        edt_Search.setText("");
                    }
                    if (edt_Search.getText().toString().trim().length() == 0) {
                        loadData(pastOrderList);
                    }
                    else {
                        loadData(arraySearch);
                    }
                    if (PrefUtils.getUserType(prefs) == 2) {
                        txtPastOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                        txtPastOrder.setTextColor(Color.WHITE);
                        txtPendingfOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                        txtPendingfOrder.setTextColor(getResources().getColor(R.color.gray));
                        txtTodaysOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                        txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));
                        requestForList(0, 0, "", false);

                    }
                    else {
                        requestForList(0, 0, "", false);
                    }
                }
                else {

                    // OrderTypes has just been set to 2, so a search box that holds text is
                    // cleared here.
                    if (edt_Search.getText().toString().length() > 0) {
                        if (OrderTypes == 2) {
                            edt_Search.setText("");
                        }
                    }
                    if (edt_Search.getText().toString().trim().length() == 0) {
                        loadData(pastOrderList);
                    }
                    else {
                        loadData(arraySearch);
                    }
                    // Both user types send the same request; user type 2 also repaints the tab
                    // colours.
                    if (flgClickedOtherTab) {
                        if (PrefUtils.getUserType(prefs) == 2) {
                            txtPastOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                            txtPastOrder.setTextColor(Color.WHITE);
                            txtTodaysOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.white));
                            txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));

                            requestForList(0, 0, "", false);

                        }
                        else {
                            requestForList(0, 0, "", false);
                        }
                    }
                }

                break;


            // Selects the pending tab, which Init shows only for ids 147-149. pastOrderList is
            // shown first, and then today's list is requested with status 2.
            case R.id.txtPendingOrder:
                arrayPast = new JSONArray();
                preLast = 0;

                OrderTypes = 2;

                showPastList = true;
                isVisible = false;
                arrow1.setVisibility(View.GONE);
                arrow2.setVisibility(View.VISIBLE);
                arrow3.setVisibility(View.GONE);
                expandArrow(arrow2);
                arrow2.setImageResource(R.mipmap.ic_drop);

                flgCancelled = 0;
                flgCompleted = 0;
                flgPending = 0;

                txtcompleted.setBackgroundResource(R.drawable.round_border_type);
                txtcompleted.setTextColor(getResources().getColor(R.color.gray));
                txtcompleted.setPadding(padding, padding, padding, padding);

                txtPending.setBackgroundResource(R.drawable.round_border_type);
                txtPending.setTextColor(getResources().getColor(R.color.gray));
                txtPending.setPadding(padding, padding, padding, padding);

                txtCancelled.setBackgroundResource(R.drawable.round_border_type);
                txtCancelled.setTextColor(getResources().getColor(R.color.gray));
                txtCancelled.setPadding(padding, padding, padding, padding);

                txtPendingfOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                txtPendingfOrder.setTextColor(Color.WHITE);

                txtTodaysOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));
                txtPastOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                txtPastOrder.setTextColor(getResources().getColor(R.color.gray));
                if (edt_Search.getText().toString().length() > 0) {
                    edt_Search.setText("");

                }
                if (edt_Search.getText().toString().trim().length() == 0) {
                    loadData(pastOrderList);
                }
                else {
                    loadData(arraySearch);
                }

                if (PrefUtils.getUserType(prefs) == 2) {
                    txtPendingfOrder.setBackgroundColor(OrderListingActivity.this.getResources().getColor(R.color.submitbtn_text_color));
                    txtPendingfOrder.setTextColor(Color.WHITE);
                    txtTodaysOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                    txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));
                    txtPastOrder.setBackground(OrderListingActivity.this.getResources().getDrawable(R.drawable.border_red));
                    txtPastOrder.setTextColor(getResources().getColor(R.color.gray));

                    requestForList(0, 2, "", true);
                }
                else {
                    requestForList(0, 2, "", true);
                }

                break;


            // Completed chip: the first tap turns it on and asks for status 1, and the second tap
            // turns it off and asks for status 0 again. OrderTypes 1 uses the today's request and
            // any other tab uses previous orders.
            case R.id.txtCompleted:
                arrayPast = new JSONArray();
                edt_Search.setText("");

                if (flgCompleted == 0) {
                    flgClickedOtherTab = true;

                    isSelectedValue = 1;
                    flgCancelled = 0;
                    flgPending = 0;
                    preLast = 0;
                    txtcompleted.setBackgroundResource(R.drawable.ordertype_backgroung);
                    txtcompleted.setTextColor(Color.WHITE);
                    txtcompleted.setPadding(padding, padding, padding, padding);

                    txtPending.setBackgroundResource(R.drawable.round_border_type);
                    txtPending.setTextColor(getResources().getColor(R.color.gray));
                    txtPending.setPadding(padding, padding, padding, padding);

                    txtCancelled.setBackgroundResource(R.drawable.round_border_type);
                    txtCancelled.setTextColor(getResources().getColor(R.color.gray));
                    txtCancelled.setPadding(padding, padding, padding, padding);

                    canShowLoader = true;
                    if (OrderTypes == 1) {
                        requestForList(0, 1, "", true);
                    }
                    else if (OrderTypes == 2) {
                        requestForList(0, 1, "", false);
                    }
                    else {
                        requestForList(0, 1, "", false);
                    }
                    // Set after the request, so the next tap takes the turn-off branch.
                    flgCompleted = 1;
                }
                else if (flgCompleted == 1) {
                    flgClickedOtherTab = false;
                    isSelectedValue = 11;
                    preLast = 0;
                    txtcompleted.setBackgroundResource(R.drawable.round_border_type);
                    txtcompleted.setTextColor(getResources().getColor(R.color.gray));
                    txtcompleted.setPadding(padding, padding, padding, padding);

                    canShowLoader = true;
                    if (OrderTypes == 1) {
                        requestForList(0, 0, "", true);
                    }
                    else if (OrderTypes == 2) {
                        requestForList(0, 0, "", false);
                    }
                    else {
                        requestForList(0, 0, "", false);
                    }
                    flgCompleted = 0;
                }


                break;

            // Pending chip, toggled like the completed chip but with status 2. Turning it on
            // always uses the previous-orders request; turning it off sends nothing while
            // OrderTypes is 3.
            case R.id.txtPending:
                arrayPast = new JSONArray();
                edt_Search.setText("");

                if (flgPending == 0) {
                    flgClickedOtherTab = true;
                    isSelectedValue = 2;
                    flgCompleted = 0;
                    flgCancelled = 0;
                    preLast = 0;
                    txtPending.setBackgroundResource(R.drawable.ordertype_backgroung);
                    txtPending.setTextColor(Color.WHITE);
                    txtPending.setPadding(padding, padding, padding, padding);

                    txtcompleted.setBackgroundResource(R.drawable.round_border_type);
                    txtcompleted.setTextColor(getResources().getColor(R.color.gray));
                    txtcompleted.setPadding(padding, padding, padding, padding);

                    txtCancelled.setBackgroundResource(R.drawable.round_border_type);
                    txtCancelled.setTextColor(getResources().getColor(R.color.gray));
                    txtCancelled.setPadding(padding, padding, padding, padding);

                    // The search box was emptied above, so this sends an empty search.
                    if (edt_Search.getText().toString().isEmpty()) {
                        requestForList(0, 2, "", false);
                    }
                    else {
                        requestForList(0, 2, edt_Search.getText().toString(), false);
                    }

                    flgPending = 1;
                }
                else if (flgPending == 1) {
                    flgClickedOtherTab = false;
                    isSelectedValue = 22;
                    preLast = 0;
                    txtPending.setBackgroundResource(R.drawable.round_border_type);
                    txtPending.setTextColor(getResources().getColor(R.color.gray));
                    txtPending.setPadding(padding, padding, padding, padding);

                    canShowLoader = true;
                    if (OrderTypes == 1) {
                        requestForList(0, 0, "", true);
                    }
                    else if (OrderTypes == 2) {
                        requestForList(0, 0, "", false);
                    }
                    flgPending = 0;
                }

                break;

            // Cancelled chip, which uses status 3. While it is on, row taps in loadData show an
            // alert and do not open the detail screen.
            case R.id.txtCancelled:
                arrayPast = new JSONArray();
                edt_Search.setText("");

                if (flgCancelled == 0) {
                    flgClickedOtherTab = true;
                    isSelectedValue = 3;
                    flgCompleted = 0;
                    flgPending = 0;
                    preLast = 0;
                    txtCancelled.setBackgroundResource(R.drawable.ordertype_backgroung);
                    txtCancelled.setTextColor(Color.WHITE);
                    txtCancelled.setPadding(padding, padding, padding, padding);

                    txtcompleted.setBackgroundResource(R.drawable.round_border_type);
                    txtcompleted.setTextColor(getResources().getColor(R.color.gray));
                    txtcompleted.setPadding(padding, padding, padding, padding);

                    txtPending.setBackgroundResource(R.drawable.round_border_type);
                    txtPending.setTextColor(getResources().getColor(R.color.gray));
                    txtPending.setPadding(padding, padding, padding, padding);

                    canShowLoader = true;
                    if (OrderTypes == 1) {
                        requestForList(0, 3, "", true);
                    }
                    else if (OrderTypes == 2) {
                        // the past orders tab lists previous orders, the pending tab (147-149) today's
                        requestForList(0, 3, "", PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149);
                    }
                    else {
                        requestForList(0, 3, "", false);
                    }

                    flgCancelled = 1;
                }
                else if (flgCancelled == 1) {
                    flgClickedOtherTab = false;
                    preLast = 0;
                    isSelectedValue = 33;
                    txtCancelled.setBackgroundResource(R.drawable.round_border_type);
                    txtCancelled.setTextColor(getResources().getColor(R.color.gray));
                    txtCancelled.setPadding(padding, padding, padding, padding);

                    canShowLoader = true;
                    if (OrderTypes == 1) {
                        requestForList(0, 0, "", true);
                    }
                    else if (OrderTypes == 2) {
                        // Turning the chip off picks the endpoint the same way as turning it on,
                        // now with status 0.
                        requestForList(0, 0, "", PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149);
                    }
                    flgCancelled = 0;
                }


                break;


            // Opens the location screen here and the chat list below, both under request code 100;
            // onActivityResult acts only on result code 1.
            case R.id.imgLocations:

                Intent i = new Intent(OrderListingActivity.this, ClearLocationActivity.class);
                startActivityForResult(i, 100);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.btnChatNow:
                Intent chatlist = new Intent(OrderListingActivity.this, ChatUserList.class);
                startActivityForResult(chatlist, 100);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            default:
                break;

        }
    }

    /**
     * Plays the slide_bottom animation on a tab's arrow; fillAfter keeps the arrow in the
     * animation's end state.
     */
    private void expandArrow(ImageView Arrow) {
        Animation expandIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom);
        expandIn.setFillAfter(true);
        Arrow.startAnimation(expandIn);
    }


    /**
     * Shrinks the layout from its current measured height to 0 over ANIMATION_DURATION (300 ms)
     * and then hides it with GONE. Example: a 120 px layout a quarter of the way through is 120 -
     * 30 = 90 px.
     */
    private void collapse(final LinearLayout linearLayout) {
        final int initialHeight = linearLayout.getMeasuredHeight();
        Log.v("expand", "targtetHeight: " + initialHeight);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden rather than left at zero height; expand
                // makes it visible again later.
                if (interpolatedTime == 1) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    linearLayout.requestLayout();

                }
            }

            // Returning true tells the animation framework that the view's bounds change while the
            // animation runs.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        a.setDuration(ANIMATION_DURATION);
        linearLayout.startAnimation(a);
    }

    /**
     * Handles HTTP replies by request code: 205 is logout, 201 is today's list, 202 is previous
     * orders, and 220 is only logged. The parent class sees every reply first.
     */
    @Override
    public void setBackApiResponse(String response, int reqCode) {
        super.setBackApiResponse(response, reqCode);
        switch (reqCode) {
            case 205:
                Log.v("TAG", response);
                try {
                    JSONObject ObjRoot = new JSONObject(response);
                    String str = ObjRoot.getString("d");
                    JSONObject object = new JSONObject(str);
                    // On success, the stored user, user type, login, restaurant id and logo are
                    // cleared. After 500 ms LoginActivity opens with the server's message and this
                    // activity finishes. Any other status changes nothing.
                    if (object.getString("status").equalsIgnoreCase("success")) {
                        final String msg = object.getString("result");
                        PrefUtils.clearUser(prefs);
                        PrefUtils.clearUserDetail(prefs);
                        PrefUtils.clearUserType(prefs);
                        PrefUtils.clearLogin(prefs);
                        PrefUtils.clearRestaruantId(prefs);
                        PrefUtils.clearRestaruantLogo(prefs);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(OrderListingActivity.this, LoginActivity.class);
                                intent.putExtra("msg", msg);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 201:
                try {
                    // The raw reply is stored in preferences before parsing, so it is kept even if
                    // parsing then fails.
                    PrefUtils.saveTodayListingDetails(prefs, response);
                    // Whether the reply counts as search results depends on the text in the search
                    // box when the reply arrives.
                    if (edt_Search.getText().toString().trim().length() == 0)
                    {
                        parseResponse(response, "orderList", jTodayOrderList);
                    }
                    else
                    {
                        parseResponse(response, "orderList", arraySearch);
                    }
                    // Also makes taps outside the search box's parent layout close the keyboard.
                    Utils.hideKeyboardOnOutsideTouch(layEdtParent, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


            case 202:
                try {
                    PrefUtils.savePastListingDetails(prefs, response);
                    // A scrolled page goes through the same parsing, and loadData appends it to
                    // arrayPast because flgScrolled is set.
                    if (flgScrolled)
                    {
                        parseResponse(response, "orderListPreviousDay", arrayPast);
                    }
                    else
                    {
                        if(edt_Search.getText().toString().trim().length()==0)
                        {
                            parseResponse(response, "orderListPreviousDay", pastOrderList);
                        }
                        else
                        {
                            parseResponse(response, "orderListPreviousDay", arraySearch);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 220:
                Log.d("Crash Api Response :", "Crash Api Response :" + response);
                break;

            default:
                break;
        }

    }


    /**
     * Unwraps a reply whose d field holds a JSON string, such as
     * {"d":"{\"status\":\"success\",\"result\":{...}}"}, and reads its result object. The array
     * under keyResult is stored in a field chosen from the key, firstTime and the search box:
     * previous-day arrays go to pastOrderList or arraySearch, others to jTodayOrderList or
     * arraySearch. loadData then shows it. A status other than success shows the result text as an
     * alert; for a malformed reply the stack trace is printed.
     */
    private void parseResponse(String response, String keyResult, JSONArray orderList) {
        try {
            JSONObject Jobject = new JSONObject(response);
            String str = Jobject.getString("d");
            JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.getString("status").equalsIgnoreCase("success"))
            {
                JSONObject jo = jsonObject.getJSONObject("result");
                Log.e("Previous Order List", "" + jo);
                if (keyResult.equalsIgnoreCase("orderListPreviousDay"))
                {
                    // TotalCnt may be absent; TotalCount then keeps its earlier value, which the
                    // scroll listener compares with arrayPast.
                    if (jo.has("TotalCnt"))
                    {
                        TotalCount = jo.getInt("TotalCnt");
                    }

                    // Before the first timer tick, previous-day rows always go to pastOrderList,
                    // even when the search box has text.
                    if (firstTime == 0)
                    {
                        pastOrderList = jo.getJSONArray(keyResult);
                        loadData(pastOrderList);
                    }
                    else
                    {
                        if (edt_Search.getText().toString().trim().length() > 0)
                        {
                            arraySearch = jo.getJSONArray(keyResult);
                            loadData(arraySearch);
                        }
                        else
                        {
                            pastOrderList = jo.getJSONArray(keyResult);
                            loadData(pastOrderList);
                        }

                    }
                }
                else
                {
                    if (edt_Search.getText().toString().trim().length() > 0)
                    {
                        arraySearch = jo.getJSONArray(keyResult);
                        loadData(arraySearch);
                    }
                    else
                    {
                        jTodayOrderList = jo.getJSONArray(keyResult);
                        loadData(jTodayOrderList);
                    }

                }
            } else {
                cm.showAlert(jsonObject.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the message box of the loader dialog when its OK button is tapped.
     */
    @Override
    public void MessageBoxClick(View v) {
        if (v.getId() == R.id.btnOkPopup)
        {
            cm.hide();
        }
    }

    /**
     * Back opens the home screen in a new task and finishes this activity, instead of returning to
     * an earlier screen.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Result code 1 from any screen this activity started reloads the tab named by
     * orderTypeFromDetails from its first page, then resets that value to 0. A value of 0, or any
     * other result code, reloads nothing.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("System out", "reqCode:" + requestCode + ", resCode:" + resultCode);
        if (resultCode == 1) {
            if (orderTypeFromDetails == 1) {

                orderTypeFromDetails = 0;
                OrderTypes = 1;
                flgScrolled = false;
                preLast = 0;
                if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                    requestForList(0, 6, "", true);
                }
                else {
                    requestForList(0, 0, "", true);
                }
            }
            else if (orderTypeFromDetails == 2) {
                if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                    orderTypeFromDetails = 0;
                    OrderTypes = 2;
                    flgScrolled = false;
                    preLast = 0;
                    requestForList(0, 2, "", true);
                }
                else {
                    orderTypeFromDetails = 0;
                    OrderTypes = 2;
                    flgScrolled = false;
                    preLast = 0;
                    // For other ids the past tab (OrderTypes 2) reloads its first page of previous
                    // orders.
                    requestForList(0, 0, "", false);
                }
            }
            else if (orderTypeFromDetails == 3) {
                if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                    orderTypeFromDetails = 0;
                    OrderTypes = 3;
                    flgScrolled = false;
                    preLast = 0;
                    requestForList(0, 0, "", false);
                }
                else {
                    // Other ids have no completed tab, so value 3 reloads the past tab.
                    orderTypeFromDetails = 0;
                    OrderTypes = 2;
                    flgScrolled = false;
                    preLast = 0;
                    requestForList(0, 0, "", false);
                }
            }

        }

    }

    /**
     * Stops the timer and sets it to null, which tells onResume to start it again, and unregisters
     * the broadcast receiver registered in onResume.
     */
    @Override
    protected void onStop() {

        super.onStop();

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        try {

            // The timer is cancelled again here in case it is still set when the activity is
            // destroyed.
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Logout Dialog
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void showAlertDialogForLogout() {

        // Inflates logout_layout, sets its message and button texts in the condensed Helvetica
        // faces, and shows it through the loader dialog as a custom view.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Any open message box is hidden before the confirmation appears.
        cm.hide();

        Typeface helvtica = Utils.HELVETICA_CONDENSED(this);
        Typeface helvticaBold = Utils.HELVETICA_CONDENSED_BOLD(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout_set = inflater.inflate(R.layout.logout_layout, null);
        layout_set.setLayoutParams(layoutParams);

        TextView tv_message = (TextView) layout_set.findViewById(R.id.txtMessage);
        tv_message.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_message.setTypeface(helvtica);
        tv_message.setLayoutParams(layoutParams);
        tv_message.setText("Are you sure you want to logout?");

        Button btnNo = (Button) layout_set.findViewById(R.id.btnNo);
        btnNo.setTypeface(helvticaBold);
        btnNo.setText(getString(R.string.cancel));

        Button btnYes = (Button) layout_set.findViewById(R.id.btnYes);
        btnYes.setTypeface(helvticaBold);
        btnYes.setText(getString(R.string.LOGOUT));

        cm.showAlert(layout_set);
    }


    //Click on btnYes btnNo
    public void logout(View v) {
        // The dialog is hidden in both cases; only btnYes goes on to the logout request.
        globalfunction.ButtonClickEffect(v);
        cm.hide();
        if (v.getId() == R.id.btnYes)
        {
            callLogoutAPI();
        }
        else
        {
            cm.hide();
        }
    }
//LogoutAPI
    private void callLogoutAPI() {
        // Sends the stored device token and user id with request code 205, which
        // setBackApiResponse handles by clearing the stored login. When offline it only shows an
        // alert.
        try {
            if (globalfunction.isOnline()) {
                JSONObject jInput = new JSONObject();
                jInput.put("deviceToken", PrefUtils.getGCMRegisterId(prefs));
                jInput.put("userId", PrefUtils.getUser(prefs));

                new HttpHelper(actvity, 205, "",
                        null, true, true).execute("POST",
                        "http://api.example/RestaurantAPI.asmx/logoutSmartApp",
                        jInput.toString());
            }
            else {
                cm.showAlert("Internet connection not available");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static entry point that reloads the first tab with the loader shown, using status 6 for ids
     * 147-149 and 0 for others. It reads the static prefs and actvity, so an OrderListingActivity
     * must already have run onCreate.
     */
    public static void callApiAfterNotification() {
        Log.d("System out", "after notification");
        canShowLoader = true;
        if (PrefUtils.getRestaruantId(prefs) == 147 || PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
            requestForList(0, 6, "", true);
        }
        else {
            requestForList(0, 0, "", true);
        }
    }

    /**
     * Waits 50 ms, measures the layout, and then grows it from 0 to the measured height over 300
     * ms. On the last frame the height becomes WRAP_CONTENT so later content changes resize it.
     * Example: a 120 px target is 60 px halfway through.
     */
    public void expand(final LinearLayout linearLayout) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                linearLayout.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                final int targtetHeight = linearLayout.getMeasuredHeight();

                Log.v("expand", "targtetHeight: " + targtetHeight);

                // The height is set to 0 before the view becomes VISIBLE, so the animation starts
                // from an empty bar.
                linearLayout.getLayoutParams().height = 0;
                linearLayout.setVisibility(View.VISIBLE);
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        linearLayout.getLayoutParams().height = interpolatedTime == 1
                                ? LinearLayout.LayoutParams.WRAP_CONTENT
                                : (int) (targtetHeight * interpolatedTime);
                        linearLayout.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };

                a.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        Log.d("TAG", "TAG" + animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        Log.d("TAG", "TAG" + animation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Log.d("TAG", "TAG" + animation);
                    }
                });

                a.setDuration(ANIMATION_DURATION);
                linearLayout.startAnimation(a);
            }
        }, 50);
    }

}
