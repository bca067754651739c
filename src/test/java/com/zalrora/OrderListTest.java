/*
 * Drives the order list screen across users and restaurants: tabs, paging by scrolling, search and
 * status filters, opening orders, the minute refresh timer, returning from a detail and logging
 * out. The orders field holds the current list screen and detail the intent last started by
 * opened, which away launches again before the list comes back. expect waits until the visible
 * rows' orderIds equal the wanted sequence in order. Tests that change statuses on the server rely
 * on restoreOrders to put orders 1009 and 1024 back afterwards.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrora.adpter.AdpOrderList;
import com.zalrora.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest extends AppHost {

    /**
     * Every helper reads its views from this screen, so each new login must replace it.
     */
    OrderListingActivity orders;
    /**
     * Set by opened and read by away, which launches the detail from it and hands its result back
     * to the list.
     */
    Intent detail;

    @Test
    public void plainRestaurantShowsTodayAndPastOrdersPagesAndOpensOne() throws Exception {
        orders = AppHost.login("manager", "manager123");
        assertEquals("Today's Orders", text(R.id.txtTodaysOrder));
        assertEquals("Past Orders", text(R.id.txtPastOrder));
        assertEquals(View.GONE, orders.findViewById(R.id.layPendingTab).getVisibility());
        // The first page holds five orders, highest id first.
        expect(1013, 1012, 1011, 1010, 1009);

        // Row 3 is order 1010, which is cancelled, so the tap raises an alert and starts nothing.
        tap(3);
        assertEquals("Order is canceled.", AppHost.alert());
        assertNull(shadowOf(orders).getNextStartedActivity());
        assertEquals(1013, opened(0));

        AppHost.click(orders, R.id.txtPastOrder);
        expect(1008, 1007, 1006, 1005, 1004);
        // Rows told the full count show the load-more footer under the last one while one order is left.
        JSONArray four = new JSONArray();
        for (int i = 0; i < 4; i++) four.put(list().getItemAtPosition(i));
        // Built by hand with four rows and then told there are five in all, so the last row,
        // position 3, carries the footer.
        AdpOrderList rows = new AdpOrderList(orders, four, 0, 2);
        rows.setTotalCount(5);
        assertEquals(View.VISIBLE, rows.getView(3, null, list()).findViewById(R.id.lin_footer).getVisibility());

        // Selecting position 4, the last loaded row, fetches the next page, which adds three
        // orders for eight in all.
        list().setSelection(4);
        expect(1008, 1007, 1006, 1005, 1004, 1003, 1002, 1001);
        // Position 6 on the extended list is order 1002.
        assertEquals(1002, opened(6));
        // Back from that order the past list starts again from its first page, stays and pages on.
        away(true);
        expect(1008, 1007, 1006, 1005, 1004);
        list().setSelection(4);
        expect(1008, 1007, 1006, 1005, 1004, 1003, 1002, 1001);
        assertEquals(1001, opened(7));
    }

    @Test
    public void searchFiltersAndEmptyListAskTheServer() throws Exception {
        orders = AppHost.login("manager", "manager123");
        expect(1013, 1012, 1011, 1010, 1009);
        AppHost.click(orders, R.id.imgSearch);
        AppHost.click(orders, R.id.imgOrderSearch);
        assertEquals("Please enter orderId", AppHost.alert());
        search("1012");
        expect(1012);

        // Completed toggles: the first tap filters today's list, the second brings back the full
        // list.
        AppHost.click(orders, R.id.txtCompleted);
        expect(1009);
        AppHost.click(orders, R.id.txtCompleted);
        expect(1013, 1012, 1011, 1010, 1009);
        AppHost.click(orders, R.id.txtCancelled);
        expect(1010);
        tap(0);
        // A cancelled row tapped in the cancelled filter raises an upper-case alert, unlike the
        // tap on the unfiltered list.
        assertEquals("ORDER IS CANCELLED", AppHost.alert());

        AppHost.click(orders, R.id.txtPastOrder);
        expect(1008, 1007, 1006, 1005, 1004);
        // 1003 lies beyond the first past page and is still found by search.
        search("1003");
        expect(1003);
        assertEquals(1003, opened(0));
        // Pending returns nothing for this restaurant, and an empty answer shows the no-record
        // message.
        AppHost.click(orders, R.id.txtPending);
        expect();
        assertEquals(View.VISIBLE, orders.findViewById(R.id.txtNoRecordMsg).getVisibility());
        assertEquals("No order(s) are available", text(R.id.txtNoRecordMsg));
        // The cancelled filter on the past tab shows the past cancelled orders; off again, all past ones.
        AppHost.click(orders, R.id.txtCancelled);
        expect(1004);
        AppHost.click(orders, R.id.txtCancelled);
        expect(1008, 1007, 1006, 1005, 1004);
    }

    @Test
    public void restaurants147To149ShowNewPendingAndCompletedTabs() throws Exception {
        orders = AppHost.login("harbour", "harbour123");
        // Restaurant 147 labels the tabs New, Pending and Completed and shows the pending tab that
        // the first test finds hidden.
        assertEquals("New", text(R.id.txtTodaysOrder));
        assertEquals("Pending", text(R.id.txtPendingOrder));
        assertEquals("Completed", text(R.id.txtPastOrder));
        expect(1025, 1024);
        AppHost.click(orders, R.id.txtPendingOrder);
        expect(1023, 1022);
        AppHost.click(orders, R.id.txtPastOrder);
        expect(1020, 1019, 1018, 1017, 1016);
        list().setSelection(4);
        // The completed tab pages the same way, here reaching seven orders.
        expect(1020, 1019, 1018, 1017, 1016, 1015, 1014);
        assertEquals(1015, opened(5));
        // Another till completes order 1024 meanwhile; back from the detail, each row opens its own order.
        OrderDetailTest.setStatus("{orderId:1024,orderstatusId:7,statuschangedBy:20,restaurantId:147}");
        away(true);
        // Back from the detail the completed tab reloads from its first page, with 1024 now at its
        // head.
        expect(1024, 1020, 1019, 1018, 1017);
        // Row 0 must open 1024's data, not that of the row that stood there before the reload.
        assertEquals(1024, opened(0));
    }

    @Test
    public void theMinuteRefreshRunsOnceAtATimeAndAgainWhenTheListComesBack() throws Exception {
        orders = AppHost.login("manager", "manager123");
        // Tapping Today again starts the refresh anew and stops the one before.
        Timer before = orders.timer;
        AppHost.click(orders, R.id.txtTodaysOrder);
        // Waits for the new timer's immediate run and its replies before the old timer is checked.
        refreshed();
        // Timer.schedule throws IllegalStateException once a timer is cancelled, so this proves
        // tapping Today stopped the old one.
        assertThrows(IllegalStateException.class, () -> before.schedule(new CountDownTimerTask(), 0));

        // Another till refunds an order while the list is off the screen; back on it, the list refreshes.
        OrderDetailTest.setStatus("{orderId:1009,orderstatusId:9,statuschangedBy:10,restaurantId:1}");
        // false keeps the detail closed: the list only pauses, stops, restarts, starts and
        // resumes.
        away(false);
        // Row 4 is order 1009, and the wait ends once refreshed data gives it the title Refunded.
        AppHost.await(() -> "Refunded".equals(((JSONObject) list().getItemAtPosition(4)).optString("orderstatustitle")));
    }

    @Test
    public void staffTabsLoadTheirOwnListsAndDriversSeeTheirOrders() throws Exception {
        orders = AppHost.login("staff", "staff123");
        expect(1013, 1012, 1011, 1010, 1009);
        AppHost.click(orders, R.id.txtPastOrder);
        expect(1008, 1007, 1006, 1005, 1004);

        // Logging in again replaces orders, so the expects below read the other restaurant's
        // screen.
        orders = AppHost.login("harbourstaff", "staff147");
        expect(1025, 1024);
        AppHost.click(orders, R.id.txtPendingOrder);
        expect(1023, 1022);
        AppHost.click(orders, R.id.txtPastOrder);
        expect(1020, 1019, 1018, 1017, 1016);

        orders = AppHost.login("driver", "driver123");
        // The driver's list holds only order 1011.
        expect(1011);
    }

    @Test
    public void logoutAsksFirstThenClearsTheLoginAndTheNextLoginStartsOnToday() throws Exception {
        orders = AppHost.login("staff", "staff123");
        AppHost.click(orders, R.id.txtPastOrder);

        AppHost.click(orders, R.id.btnLogout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout?", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        // No closes the dialog and leaves the list open and the login kept.
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(orders.isFinishing());

        AppHost.click(orders, R.id.btnLogout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Yes finishes the list and opens login, which then shows the logged-out alert.
        AppHost.await(orders::isFinishing);
        assertTrue(AppHost.follow(orders) instanceof LoginActivity);
        AppHost.await(() -> "You have been logged out successfully".equals(AppHost.alert()));
        SharedPreferences prefs = LoginTest.prefs();
        // Logout leaves the flag empty, not "false", and zeroes the user and restaurant ids.
        assertEquals("", PrefUtils.getLogin(prefs));
        assertEquals(0, PrefUtils.getUser(prefs));
        assertEquals(0, PrefUtils.getRestaruantId(prefs));

        orders = AppHost.login("staff", "staff123");
        // The new session starts on Today, so the completed filter shows today's 1009 rather than
        // the past tab the last session left open.
        AppHost.click(orders, R.id.txtCompleted);
        expect(1009);
    }

    /** Puts the orders these tests change back as seeded. */
    @After
    public void restoreOrders() throws Exception {
        // 1009 gets the refund in the refresh test and 1024 is changed in the restaurant 147 test;
        // both go back here whether or not those tests passed.
        OrderDetailTest.setStatus("{orderId:1009,orderstatusId:7,statuschangedBy:10,restaurantId:1}");
        OrderDetailTest.setStatus("{orderId:1024,orderstatusId:1,statuschangedBy:20,restaurantId:147}");
    }

    ListView list() {
        return orders.findViewById(R.id.listOrders);
    }

    String text(int id) {
        return ((TextView) orders.findViewById(id)).getText().toString();
    }

    void search(String text) {
        AppHost.type(orders, R.id.edt_Search, text);
        AppHost.click(orders, R.id.imgOrderSearch);
    }

    void tap(int position) {
        // Robolectric's shadow click runs the item-click listener for that position, and the idle
        // lets what it posted run.
        shadowOf(list()).performItemClick(position);
        AppHost.idle();
    }

    /** Taps a row and returns the orderId of the detail screen it opens. */
    int opened(int position) throws Exception {
        tap(position);
        // Takes the next intent the list started; the assertion fails if the tap started any other
        // screen.
        detail = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives its order as a JSON string extra, and the orderId read from it is
        // what the tests compare.
        return new JSONObject(detail.getStringExtra("orderDetail")).getInt("orderId");
    }

    /** A timer task that counts a latch down when it runs. */
    static class CountDownTimerTask extends TimerTask {
        final CountDownLatch ran = new CountDownLatch(1);

        @Override
        public void run() {
            ran.countDown();
        }
    }

    /** Waits until the list's minute refresh, which runs at once when started, has run and its requests have replied. */
    void refreshed() throws Exception {
        // A Timer runs its tasks one at a time on one thread, so this task, scheduled after the
        // refresh, runs only once the refresh task queued ahead of it has returned.
        CountDownTimerTask after = new CountDownTimerTask();
        orders.timer.schedule(after, 0);
        // Blocks the test thread until that task has run.
        after.ran.await();
        AppHost.idle();
        AppHost.replies();
    }

    /**
     * The list leaves the screen and comes back as on a phone: it stops, the detail opened last shows
     * meanwhile if asked and goes back with its arrow, then the list restarts, gets the result and resumes.
     */
    void away(boolean toDetail) throws Exception {
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        // Pause and stop run first, as when another screen covers the list, so its stop handling
        // happens before the detail shows.
        phone.callActivityOnPause(orders);
        phone.callActivityOnStop(orders);
        Activity shown = toDetail ? AppHost.launch(OrderDetailActivity.class, detail) : null;
        // The detail is left by its back arrow, and its result code is what the list receives
        // below.
        if (toDetail) AppHost.click(shown, R.id.imgBack);
        phone.callActivityOnRestart(orders);
        phone.callActivityOnStart(orders);
        // The result goes in after start and before resume, the order Android uses when an
        // activity returns to the front.
        if (toDetail) shadowOf(orders).receiveResult(detail, shadowOf(shown).getResultCode(), null);
        phone.callActivityOnResume(orders);
    }

    /** The orderIds the list shows, none while it is hidden. */
    List<Integer> rows() {
        List<Integer> ids = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        // A hidden list counts as empty even while its adapter still holds old rows.
        for (int i = 0; list().getVisibility() == View.VISIBLE && adapter != null && i < adapter.getCount(); i++)
            ids.add(((JSONObject) adapter.getItem(i)).optInt("orderId"));
        return ids;
    }

    void expect(Integer... ids) throws Exception {
        List<Integer> want = Arrays.asList(ids);
        try {
            // If the wait fails with an AssertionError, assertEquals compares again so the failure
            // shows the wanted and actual ids; a list that settled just then passes instead.
            AppHost.await(() -> want.equals(rows()));
        } catch (AssertionError e) {
            assertEquals(want, rows());
        }
    }
}
