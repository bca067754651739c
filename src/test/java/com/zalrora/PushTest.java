/*
 * Delivers push intents to PushNotificationService through Robolectric's service controller and
 * checks where each push goes: broadcasts, notifications, in-app alerts and order-list reloads. A
 * notification's tap target is read back from its pending intent. Setup fakes the running task
 * list and zeroes MyLifecycleHandler's started and stopped counters. Tests set
 * commonActivity.activity to choose which screen the service treats as in front.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrora.GCM.PushNotificationService;
import com.zalrora.utils.constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppHost {

    /** The phone: it plays any sound, its top task is the order list, and no screen of an earlier test is still shown. */
    @Before
    public void host() throws Exception {
        // Every media source reports a 60000 ms duration, so the alert sound can start and
        // isPlaying can hold.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), OrderListingActivity.class);
        // The service reads the top task through ActivityManager, so the order list is made the
        // task in front.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        for (String count : new String[]{"started", "stopped"}) {
            Field f = MyLifecycleHandler.class.getDeclaredField(count);
            // The counters are private static fields, so reflection writes them with a null
            // target.
            f.setAccessible(true);
            f.setInt(null, 0);
        }
    }

    @Test
    public void aNewOrderPushReloadsTheShownOrderListNotifiesAndAlerts() throws Exception {
        OrderListingActivity orders = AppHost.login("bay", "bay123");
        // Before the push, the list shows only the older order.
        AppHost.await(() -> rows(orders).equals("ORD1028"));
        // The new order is put on the server first, so the reload the push causes finds it.
        OrderDetailTest.setStatus("{orderId:1029,orderstatusId:1,statuschangedBy:40,restaurantId:149}");

        push("message", "New order ORD1029");
        AppHost.await(() -> rows(orders).equals("ORD1029|ORD1028"));
        // The sound started on the shown list's own player.
        assertTrue(orders.mPlayer.isPlaying());
        // A logged-in session's notification opens the order list.
        assertEquals(OrderListingActivity.class.getName(), opens("New order ORD1029"));
        // A phone hands the in-app message to the receiver with the screen that registered it; Robolectric hands it the base context.
        commonActivity.mHandleMessageReceiver.onReceive(orders, lastBroadcast());
        assertEquals("New order ORD1029", AppHost.alert());

        // The order is taken meanwhile; OK on the alert reloads the list, which is on top.
        OrderDetailTest.setStatus("{orderId:1029,orderstatusId:2,suborderstatusId:21,statuschangedBy:40,restaurantId:149}");
        // OK on the alert runs a reload, which now leaves out the order taken meanwhile.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkPopup).performClick();
        AppHost.await(() -> rows(orders).equals("ORD1028"));
    }

    @Test
    public void pushesAreRoutedByMessageTypeAndTheScreenInFront() throws Exception {
        ShadowNotificationManager notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // No message: nothing. App hidden: a notification only, whose tap opens the start screen while logged out.
        push("notificationType", "1");
        // One sum covers both counts: zero means neither happened.
        assertEquals(0, shadowOf(app()).getBroadcastIntents().size() + notes.size());
        push("message", "Order ready");
        assertEquals(constants.ACTION_NEW_ORDER, lastBroadcast().getAction());
        // Before any login, the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), opens("Order ready"));

        // A chat push refreshes an open conversation or updates an open chat list, without a notification.
        OrderListingActivity orders = AppHost.login("manager", "manager123");
        // A bare, never-started instance serves only as the marker of which screen is in front.
        commonActivity.activity = new ChatActivity();
        push("message", "Hi", "notificationType", "7", "customerId", "12", "firstname", "Sue");
        assertEquals(constants.ACTION_CHAT_HOME, lastBroadcast().getAction());
        commonActivity.activity = new ChatUserList();
        push("message", "Hi", "notificationType", "7", "customerId", "12", "firstname", "Sue");
        assertEquals(constants.ACTION_CHAT_USER, lastBroadcast().getAction());
        assertEquals("12", lastBroadcast().getStringExtra("customerId"));
        // The only notification is the earlier order one; both chat pushes added none.
        assertEquals(1, notes.size());
    }

    @Test
    public void aChatPushElsewhereNotifiesAndOkOnItsInAppAlertOpensThatCustomersConversation() throws Exception {
        new ChatTest().forgetStoredMessages();
        OrderListingActivity orders = AppHost.login("manager", "manager123");
        // The order list is in front, so the chat push is treated as arriving elsewhere.
        commonActivity.activity = orders;
        push("message", "Hi", "notificationType", "7", "customerId", "501", "firstname", "Alice Brown");
        assertEquals(OrderListingActivity.class.getName(), opens("Hi"));
        commonActivity.mHandleMessageReceiver.onReceive(orders, lastBroadcast());
        assertEquals("Hi", AppHost.alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkPopup).performClick();
        // OK on the alert starts the chat for the customerId in the push.
        ChatActivity chat = (ChatActivity) AppHost.follow(orders);
        assertEquals("Alice Brown", ((TextView) chat.findViewById(R.id.txtHeader)).getText().toString());
        // The conversation's stored history loads into the opened chat.
        AppHost.await(() -> ChatTest.rows(chat).contains("them: The gate code is 1234"));
        chat.stopTimerForChatAPI();
    }

    @Test
    public void aPushWithNoRunningTaskStillNotifies() {
        // An empty task list still ends in a notification that opens MainActivity.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        push("message", "Order ready");
        assertEquals(MainActivity.class.getName(), opens("Order ready"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Delivers a push with the given extras (name, value, ...) to the app's push service. */
    private static void push(String... extras) {
        Intent push = new Intent();
        // Extras come in name/value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        // create then startCommand hands the intent to the service as a real start would.
        Robolectric.buildService(PushNotificationService.class, push).create().startCommand(0, 1);
        // Runs the work the service posted, so broadcasts and notifications exist when the test
        // checks.
        AppHost.idle();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Throws if nothing was broadcast, since a test calling it expects at least one.
        return sent.get(sent.size() - 1);
    }

    /** The screen a tap on the notification with this text opens. */
    private static String opens(String text) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
        return null;
    }

    /** The order numbers the list shows, joined with "|". */
    private static String rows(OrderListingActivity orders) {
        ListAdapter rows = ((ListView) orders.findViewById(R.id.listOrders)).getAdapter();
        StringBuilder b = new StringBuilder();
        // A null adapter counts as no rows, so awaits can poll before the first load.
        for (int i = 0; rows != null && i < rows.getCount(); i++)
            b.append(i > 0 ? "|" : "").append(((TextView) rows.getView(i, null, null).findViewById(R.id.number)).getText());
        return b.toString();
    }

}
