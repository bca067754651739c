/*
 * Base activity that the app's screens extend for shared lifecycle handling, fonts, keyboard
 * helpers, an emoji picker and an API reply hook. Each lifecycle step writes a one-letter flag (R,
 * P, S or D) to the activity_flag preferences. onStart and onStop register and unregister one
 * static receiver, which passes each broadcast message to showAlertNotification along with whether
 * the order list is on top. onCreate and onStart publish the current instance in the static
 * activity and context fields. Subclasses override setBackApiResponse to receive replies, and
 * initEmojicon wires the picker on a screen whose layout contains layChatMain.
 */
package com.zalrora;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.WakeLocker;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.List;

public class commonActivity extends Activity {

    /**
     * Static references to the last instance that ran onCreate (activity) or onCreate/onStart
     * (context); onResume and the receiver read shared state through context.
     */
    public static commonActivity activity;
    public static Context context;
    WebView webView1;
    TextView txtFav, txtLike, txtLoc, txtAbout, txtMenu, txtOffer, txtGallery, txtTweeter, txtROffer,
            txtRTable, txtOrder, txtMyAccount, txtTest;
    boolean isLogin = false;
    String facebookUrl = "";
    int animationTime = 800, animationTimeNav = 200, animationAlphaTime = 500;
    String strRequestCommon = "";
    DisplayMetrics metrics = new DisplayMetrics();
    customLoaderDialog cm = new customLoaderDialog(this);

    private EmojiconsPopup popup;
    private EmojiconEditText edtMessage;

    private ImageView imgToggleKeyboardEmoji;
    Point point;
    TextView txtTitle = null;
    /**
     * Loaded in onCreate; subclasses such as ScanActivity read them after calling super.onCreate,
     * so they are null before that call.
     */
    Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = commonActivity.this;
        context = this;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4; //image size 1/inSampleSize.
        // custom font face
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("commonActivity", "onStop");
        Log.v("commonActivity", "isFinishing: " + isFinishing());
        SharedPreferences prefs = getSharedPreferences("activity_flag", Context.MODE_PRIVATE);
        PrefUtils.SaveActivityFlag(prefs, "S");
        // Paired with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay matched.
        unregisterReceiver(mHandleMessageReceiver);
    }

    public void MessageBoxClick(View v) {
        globalfunction.ButtonClickEffect(v);
        cm.hide();
    }

    @Override
    protected void onDestroy() {
        SharedPreferences prefs = getSharedPreferences("activity_flag", Context.MODE_PRIVATE);
        // The D flag is written before super.onDestroy runs.
        PrefUtils.SaveActivityFlag(prefs, "D");
        Log.v("onDestroy", "Flag: " + PrefUtils.getActivityFlag(prefs));
        super.onDestroy();
        Log.v("commonActivity", "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("commonActivity", "onPause");
        SharedPreferences prefs = getSharedPreferences("activity_flag", Context.MODE_PRIVATE);
        PrefUtils.SaveActivityFlag(prefs, "P");
    }

    @Override
    protected void onStart() {
        super.onStart();
        context = this;
        Log.d("System out", "onstart: for push reg");
        // Registering in onStart and removing in onStop means this instance gets the broadcast
        // only while it is started.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.sradminapp.DISPLAY_MESSAGE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads isExit through the static context, which onStart has just set to this instance.
        // When it is true, finish is requested, but the rest of onResume still runs.
        SharedPreferences prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);
        if (prefs.getBoolean("isExit", false)) {
            finish();
        }
        // Refreshes metrics with the current display size on every resume.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.v("commonActivity", "onResume");
        SharedPreferences prefs1 = getSharedPreferences("activity_flag", Context.MODE_PRIVATE);
        PrefUtils.SaveActivityFlag(prefs1, "R");
        new globalfunction(getApplicationContext());

        Intent mIntent = getIntent();
        // A "msg" extra on the launching Intent is shown through displayMessage on each resume for
        // as long as the Intent carries it.
        if (mIntent.getExtras() != null) {

            String pushMessage = mIntent.getStringExtra("msg");
            if (pushMessage != null) {
                globalfunction.displayMessage(context, pushMessage, 0, null);
            }
        }
    }

    /**
     * Static receiver shared by all subclasses. objChat defaults to an empty string when absent.
     * The message and notificationType come from getExtras(), so the broadcast must carry extras.
     */
    public static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String objChat = "";
            if (intent.hasExtra("objChat"))
                objChat = intent.getStringExtra("objChat");
            String newMessage = intent.getExtras().getString("message");
            int notificationType = intent.getExtras().getInt("notificationType");

            // Waking up mobile if it is sleeping
            WakeLocker.acquire(context);
            // Check whether the order list is the top activity
            boolean isCheck = false;
            try {
                // getRunningTasks(1) returns only the top task; isCheck is true when its top class
                // is OrderListingActivity. Any failure, including a context that is not a
                // ContextWrapper, leaves it false.
                ActivityManager manager = (ActivityManager) ((ContextWrapper) context).getBaseContext().getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> alltasks = manager.getRunningTasks(1);

                Log.v("topActivity", "CURRENT Activity ::" + alltasks.get(0).topActivity.getClassName());

                isCheck = alltasks.get(0).topActivity.getClassName().equalsIgnoreCase(OrderListingActivity.class.getName());

            } catch (Exception e) {
                e.printStackTrace();
            }

            customLoaderDialog cm1 = new customLoaderDialog(context);

            // No alert is shown when the receiving context is a ChatActivity; the wake lock is
            // released either way.
            if (!(context instanceof ChatActivity)) {
                cm1.showAlertNotification(newMessage, isCheck, intent, notificationType, objChat);
            }
            // Releasing wake lock
            WakeLocker.release();
        }
    };

    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Uses the given activity's focused view as the window token; nothing happens when no view has
     * focus or it has no token.
     */
    public void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null
                    && activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree recursively. Every non-EditText view, containers included, gets a
     * listener that hides the keyboard. That listener returns false, so the touch still reaches
     * normal handling. Any touch listener already set on those views is replaced.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(commonActivity.this);
                    return false;
                }

            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Empty hooks for subclasses to override; ScanActivity overrides the two-argument form and
     * switches on requestId.
     */
    public void setBackApiResponse(String msg) {

    }

    public void setBackApiResponse(String msg, int requestId) {
    }

    /**
     * Stores the given views in fields that every listener below reads, but builds its own
     * EmojiconsPopup anchored on layChatMain, so the screen must contain that view.
     */
    public void initEmojicon(EmojiconsPopup popup, final EmojiconEditText edtMessage, final ImageView imgToggleKeyboardEmoji) {

        this.popup = popup;
        this.edtMessage = edtMessage;
        this.imgToggleKeyboardEmoji = imgToggleKeyboardEmoji;

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layChatMain);
        this.popup = new EmojiconsPopup(layout, this);

        //Will automatically set size according to the soft keyboard size
        this.popup.setSizeForSoftKeyboard();

        //If the text keyboard closes, also dismiss the emoji popup
        this.popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClose() {
                if (commonActivity.this.popup.isShowing()) {
                    commonActivity.this.popup.dismiss();
                }
            }
        });

        //Touching the text field closes the emoji popup
        this.edtMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the field still handles the touch, for example placing the
                // cursor.
                commonActivity.this.popup.dismiss();
                return false;
            }
        });

        //If the emoji popup is dismissed, change emojiButton to smiley icon
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every dismissal, from any path, so the toggle always returns to the
                // smiley icon when the picker closes.
                changeEmojiKeyboardIcon(commonActivity.this.imgToggleKeyboardEmoji, R.mipmap.smiley);

            }
        });

        //On emoji clicked, add it to edittext
        this.popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (commonActivity.this.edtMessage == null || emojicon == null) {
                    return;
                }

                // A negative start means no cursor, so the emoji is appended. Otherwise the
                // selection is replaced, and min/max handle a reversed selection. Example: start
                // 5, end 2 replaces characters 2 to 5.
                int start = commonActivity.this.edtMessage.getSelectionStart();
                int end = commonActivity.this.edtMessage.getSelectionEnd();
                if (start < 0) {
                    commonActivity.this.edtMessage.append(emojicon.getEmoji());
                } else {
                    commonActivity.this.edtMessage.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
                }
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        this.popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Action 0 is ACTION_DOWN with KEYCODE_DEL, so dispatching it deletes from the
                // field as the keyboard's delete key would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                commonActivity.this.edtMessage.dispatchKeyEvent(event);
            }
        });

        //If popup is not showing => emoji keyboard is not visible, we need to show it
        this.imgToggleKeyboardEmoji.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!commonActivity.this.popup.isShowing()) {

                    //If keyboard is visible, simply show the emoji popup
                    if (commonActivity.this.popup.isKeyBoardOpen()) {
                        commonActivity.this.popup.showAtBottom();
                        changeEmojiKeyboardIcon(commonActivity.this.imgToggleKeyboardEmoji, R.mipmap.keyboard);
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        // The field is focused before showSoftInput, which opens the keyboard for
                        // the focused view.
                        commonActivity.this.edtMessage.setFocusableInTouchMode(true);
                        commonActivity.this.edtMessage.requestFocus();
                        commonActivity.this.popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(commonActivity.this.edtMessage, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(commonActivity.this.imgToggleKeyboardEmoji, R.mipmap.keyboard);
                    }
                } else {
                    // Dismissing fires the listener set above, which switches the icon back to the
                    // smiley.
                    commonActivity.this.popup.dismiss();
                }
            }
        });

    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

}
