/*
 * Receives push messages through Google Play services' GcmListenerService and turns each one into
 * an in-app broadcast, a system notification, or both. onMessageReceived passes any message with a
 * "message" extra to handleNotification. handleNotification first broadcasts a new-order action,
 * then picks a path from MyApplication.isAppRunnning, MyLifecycleHandler visibility, the
 * notificationType extra and the activity held in commonActivity.activity. Chat messages aimed at
 * an open chat screen go out only as broadcasts; the other paths call generate, which builds and
 * posts the notification and plays a sound from a raw resource. The logged-in check reads the user
 * from the "restapp" shared preferences.
 */
package com.zalrora.GCM;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalrora.ChatActivity;
import com.zalrora.ChatUserList;
import com.zalrora.MainActivity;
import com.zalrora.MyApplication;
import com.zalrora.MyLifecycleHandler;
import com.zalrora.OrderListingActivity;
import com.zalrora.R;
import com.zalrora.commonActivity;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.constants;
import com.zalrora.utils.globalfunction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends GcmListenerService {
    static SharedPreferences prefs;



    /**
     * Called by the GCM library for each downstream message; a bundle without a "message" string
     * stops here, so no broadcast or notification follows.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");

        if (message != null) {
            handleNotification(message, data);
        }
    }

    /**
     * Chooses between broadcasts and a posted notification. Any exception, such as
     * NumberFormatException from a non-numeric notificationType, is caught and printed; by then
     * the new-order broadcast has already gone out, but no notification is posted.
     */
    private void handleNotification(String message, Bundle bundle) {

        try {

            int notificationType = 0;
            SharedPreferences sharedPreferences = getSharedPreferences("restapp", Context.MODE_PRIVATE);
            final String sound = bundle.getString("sound");

            // The new-order broadcast goes out for every non-empty message, whatever its type,
            // before any routing; receivers get the sender's "sound" extra, which may be null.
            if (!message.isEmpty()) {
                Intent notificationIntent = new Intent();
                notificationIntent.putExtra("sound", sound);
                notificationIntent.setAction(constants.ACTION_NEW_ORDER);
                sendBroadcast(notificationIntent);
            }
            // Without this key the type stays 0, which takes the non-chat branches below.
            if (bundle.containsKey("notificationType")) {
                notificationType = Integer.parseInt(bundle.getString("notificationType"));
            }

            // App not running, or running but not visible, posts the notification only. Visible
            // with type 7 and a logged-in user routes by the current screen. Visible with any
            // other type posts the notification and also calls globalfunction.displayMessage.
            if (MyApplication.isAppRunnning) {
                if (MyLifecycleHandler.isApplicationVisible()) {

                    // 7 is the chat notification type
                    if (notificationType == 7) {

                        // A visible chat message with no logged-in user (PrefUtils.getUser not
                        // above 0) matches no branch and is dropped without a broadcast or
                        // notification.
                        if (PrefUtils.getUser(sharedPreferences) > 0) {
                            // Depends on the activity last stored in commonActivity.activity:
                            // ChatActivity gets a broadcast with no data, ChatUserList gets one
                            // carrying the whole push bundle, and any other screen gets a
                            // notification plus displayMessage.
                            if (commonActivity.activity instanceof ChatActivity)
                                sendMyBroadcast();
                            else if (commonActivity.activity instanceof ChatUserList)
                                sendUpdateBroadcast(bundle);
                            else {
                                generate(message, bundle, notificationType);
                                globalfunction.displayMessage(this, message, notificationType, bundle);
                            }
                        }
                    } else {
                        generate(message, bundle, notificationType);
                        globalfunction.displayMessage(this, message, notificationType, bundle);
                    }
                } else {
                    generate(message, bundle, notificationType);
                }
            } else {
                generate(message, bundle, notificationType);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Broadcasts ACTION_CHAT_USER with all push extras copied into the intent, so the receiver
     * sees the same keys the push carried.
     */
    private void sendUpdateBroadcast(Bundle bundle) {
        Intent notificationIntent = new Intent();
        Intent updateIntent = new Intent(this, ChatUserList.class);
        updateIntent.setAction(constants.ACTION_CHAT_USER);
        notificationIntent.setAction(constants.ACTION_CHAT_USER);
        notificationIntent.putExtras(bundle);
        sendBroadcast(notificationIntent);
    }

    /**
     * Broadcasts ACTION_CHAT_HOME with no extras; only the action reaches the receiver.
     */
    private void sendMyBroadcast() {
        Intent notificationIntent = new Intent();
        Intent updateIntent = new Intent(this, ChatActivity.class);
        updateIntent.setAction(constants.ACTION_CHAT_HOME);
        notificationIntent.setAction(constants.ACTION_CHAT_HOME);
        sendBroadcast(notificationIntent);

    }


    /**
     * Logs the top task's activity class, then hands off to generateNotification with the activity
     * held in commonActivity.activity.
     */
    private void generate(String message, Bundle bundle, int notificationType) {
        ActivityManager am = (ActivityManager) this.getBaseContext()
                .getSystemService(ACTIVITY_SERVICE);
        // Only feeds the log line, which names no activity when there is no task.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        Log.v("topActivity", "CURRENT Activity ::"
                + (taskInfo.isEmpty() ? "" : taskInfo.get(0).topActivity.getClassName()));
        generateNotification(commonActivity.activity, message, bundle);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, String message, Bundle bundle) {
        // Type and customer fields are read again from the bundle; the text shown in the
        // notification is the caller's message argument, while msg is only logged.
        int notificationType = 0;
        int customerId = 0;
        String msg = "", name = "";

        if (bundle != null) {
            if (bundle.getString("message") != null) {
                msg = bundle.getString("message");
                // The type is read only when a "message" string is present, so a bundle without
                // one leaves it at 0.
                if (bundle.containsKey("notificationType"))
                    notificationType = Integer.parseInt(bundle.getString("notificationType"));
                Log.v("TAG", msg);
            }
            // A present but non-numeric "customerId" throws NumberFormatException, which reaches
            // handleNotification's catch and stops the notification.
            if (bundle.containsKey("customerId")) {
                customerId = Integer.parseInt(bundle.getString("customerId"));
                name = bundle.getString("firstname");
            }

        }

        Intent notificationIntent;
        // The tap target depends on login: a stored user above 0 opens OrderListingActivity,
        // otherwise MainActivity.
        if (PrefUtils.getUser(getSharedPreferences("restapp", Context.MODE_PRIVATE)) > 0) {
            notificationIntent = new Intent(this, OrderListingActivity.class);
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
        }
        // FLAG_ACTIVITY_SINGLE_TOP lets an instance of the target already on top receive the
        // intent through onNewIntent instead of a new copy being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("notificaton_id", 100);
        notificationIntent.putExtra("notificationType", notificationType);
        notificationIntent.putExtra("msg", message);
        // Chat context is attached only for a positive customer id, as a JSON string with
        // customerId, fromNotification set to true, and name; for example, customerId "12" gives
        // an objChat extra whose customerId is the number 12.
        if (customerId > 0) {
            JSONObject objChat = null;
            try {
                objChat = new JSONObject();
                objChat.put("customerId", customerId);
                objChat.put("fromNotification", true);
                objChat.put("name", name);

                notificationIntent.putExtra("objChat", objChat.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Date now = new Date();
        // Request code built from day of month and time: on the 31st at 23:59:59 the text is
        // "31235959", which fits in an int. Two pushes in the same second get the same code.
        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        // The default ringtone URI is used only as the channel sound on Android O and later; the
        // builder sets no sound of its own, and the raw-resource sound comes from
        // playNotificationSound.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Smartordering")
                .setSmallIcon(R.mipmap.noti_icon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on. Creating a channel whose id already exists does not
        // change its sound or importance, so the values here take effect only the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Smartordering";
            CharSequence channelName = "Smartanager App";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            notificationChannel.setSound(sound, audioAttributes);
            manager.createNotificationChannel(notificationChannel);
        }

        // The tap action becomes this task-stack PendingIntent with the same request code; it
        // replaces the contentIntent set on the builder above.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notfication = mBuilder.build();
        // Vibration is added to the built notification's defaults, and auto-cancel is set on its
        // flags as well as through the builder.
        notfication.defaults |= Notification.DEFAULT_VIBRATE;
        notfication.flags |= Notification.FLAG_AUTO_CANCEL;

        // The cast keeps the low 32 bits of the millisecond clock, so the id can be negative; each
        // notify with a new id posts a separate notification instead of replacing the last one.
        int NOTIFICATION_ID = (int) System.currentTimeMillis();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notfication);
        }
        // Plays the raw notification sound for every generated notification, in addition to any
        // channel sound.
        playNotificationSound();

    }


    /**
     * Builds an android.resource URI from the package name and R.raw.notification and plays it as
     * a Ringtone through the application instance. A null ringtone or any playback error is caught
     * and printed.
     */
    public void playNotificationSound() {
        try {
            Uri notification = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification);
            Ringtone r = RingtoneManager.getRingtone(MyApplication.getInstance(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
