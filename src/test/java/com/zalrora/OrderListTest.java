package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrora.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest extends AppHost {

    OrderListingActivity orders;

    @Test
    public void plainRestaurantShowsTodayAndPastOrdersPagesAndOpensOne() throws Exception {
        orders = AppHost.login("manager", "manager123");
        assertEquals("Today's Orders", text(R.id.txtTodaysOrder));
        assertEquals("Past Orders", text(R.id.txtPastOrder));
        assertEquals(View.GONE, orders.findViewById(R.id.layPendingTab).getVisibility());
        expect(1013, 1012, 1011, 1010, 1009);

        tap(3);
        assertEquals("Order is canceled.", AppHost.alert());
        assertNull(shadowOf(orders).getNextStartedActivity());
        assertEquals(1013, opened(0));

        AppHost.click(orders, R.id.txtPastOrder);
        expect(1008, 1007, 1006, 1005, 1004);
        list().setSelection(4);
        expect(1008, 1007, 1006, 1005, 1004, 1003, 1002, 1001);
        assertEquals(1002, opened(6));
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

        AppHost.click(orders, R.id.txtCompleted);
        expect(1009);
        AppHost.click(orders, R.id.txtCompleted);
        expect(1013, 1012, 1011, 1010, 1009);
        AppHost.click(orders, R.id.txtCancelled);
        expect(1010);
        tap(0);
        assertEquals("ORDER IS CANCELLED", AppHost.alert());

        AppHost.click(orders, R.id.txtPastOrder);
        expect(1008, 1007, 1006, 1005, 1004);
        search("1003");
        expect(1003);
        assertEquals(1003, opened(0));
        AppHost.click(orders, R.id.txtPending);
        expect();
        assertEquals(View.VISIBLE, orders.findViewById(R.id.txtNoRecordMsg).getVisibility());
        assertEquals("No order(s) are available", text(R.id.txtNoRecordMsg));
    }

    @Test
    public void restaurants147To149ShowNewPendingAndCompletedTabs() throws Exception {
        orders = AppHost.login("harbour", "harbour123");
        assertEquals("New", text(R.id.txtTodaysOrder));
        assertEquals("Pending", text(R.id.txtPendingOrder));
        assertEquals("Completed", text(R.id.txtPastOrder));
        expect(1025, 1024);
        AppHost.click(orders, R.id.txtPendingOrder);
        expect(1023, 1022);
        AppHost.click(orders, R.id.txtPastOrder);
        expect(1020, 1019, 1018, 1017, 1016);
        list().setSelection(4);
        expect(1020, 1019, 1018, 1017, 1016, 1015, 1014);
        assertEquals(1015, opened(5));
    }

    @Test
    public void staffTabsLoadTheirOwnListsAndDriversSeeTheirOrders() throws Exception {
        orders = AppHost.login("staff", "staff123");
        expect(1013, 1012, 1011, 1010, 1009);
        AppHost.click(orders, R.id.txtPastOrder);
        expect(1008, 1007, 1006, 1005, 1004);

        orders = AppHost.login("harbourstaff", "staff147");
        expect(1025, 1024);
        AppHost.click(orders, R.id.txtPendingOrder);
        expect(1023, 1022);
        AppHost.click(orders, R.id.txtPastOrder);
        expect(1020, 1019, 1018, 1017, 1016);

        orders = AppHost.login("driver", "driver123");
        expect(1011);
    }

    @Test
    public void logoutAsksFirstThenClearsTheLoginAndTheNextLoginStartsOnToday() throws Exception {
        orders = AppHost.login("staff", "staff123");
        AppHost.click(orders, R.id.txtPastOrder);

        AppHost.click(orders, R.id.btnLogout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout?", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(orders.isFinishing());

        AppHost.click(orders, R.id.btnLogout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        AppHost.await(orders::isFinishing);
        assertTrue(AppHost.follow(orders) instanceof LoginActivity);
        AppHost.await(() -> "You have been logged out successfully".equals(AppHost.alert()));
        SharedPreferences prefs = LoginTest.prefs();
        assertEquals("", PrefUtils.getLogin(prefs));
        assertEquals(0, PrefUtils.getUser(prefs));
        assertEquals(0, PrefUtils.getRestaruantId(prefs));

        orders = AppHost.login("staff", "staff123");
        AppHost.click(orders, R.id.txtCompleted);
        expect(1009);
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
        shadowOf(list()).performItemClick(position);
        AppHost.idle();
    }

    /** Taps a row and returns the orderId of the detail screen it opens. */
    int opened(int position) throws Exception {
        tap(position);
        Intent next = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        return new JSONObject(next.getStringExtra("orderDetail")).getInt("orderId");
    }

    /** The orderIds the list shows, none while it is hidden. */
    List<Integer> rows() {
        List<Integer> ids = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; list().getVisibility() == View.VISIBLE && adapter != null && i < adapter.getCount(); i++)
            ids.add(((JSONObject) adapter.getItem(i)).optInt("orderId"));
        return ids;
    }

    void expect(Integer... ids) throws Exception {
        List<Integer> want = Arrays.asList(ids);
        try {
            AppHost.await(() -> want.equals(rows()));
        } catch (AssertionError e) {
            assertEquals(want, rows());
        }
    }
}
