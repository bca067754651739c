/*
 * Exercises the order detail screen as reached from the order list: the header, item rows, charges
 * and offers, the status and sub-status popups, the checks made before a change is sent, the
 * driver's reduced view and a change the server refuses. open taps the list row by its shown
 * number and waits until the detail has filled in its address or its menu section. Changes made
 * here and through setStatus alter server state that later tests read, so restoreOrders posts the
 * seeded statuses back after each test.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrora.adpter.adpCartItems;
import com.zalrora.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends AppHost {

    @Test
    public void detailShowsTheOrderItsItemsOffersAndCharges() throws Exception {
        OrderDetailActivity detail = open(AppHost.login("staff", "staff123"), "ORD1013");

        assertEquals("Alice Brown", text(detail, R.id.NamesText));
        assertEquals("ORD1013", text(detail, R.id.orderNumber));
        assertEquals("£30.95", text(detail, R.id.PriceText));
        assertEquals("By Card (Paid)", text(detail, R.id.txtPaymentModes));
        assertEquals("Delivery", text(detail, R.id.txtOrderTypes));
        assertEquals("Delivery Time- 13:30", text(detail, R.id.txtDeliveryTime));
        assertEquals("Comment- Ring the bell twice", text(detail, R.id.txtComment));
        // Each address line ends in a space and a line break, the last one included.
        assertEquals("12 High Street \nFlat 2 \nOpposite the park \nCardiff \nCF10 1AA \n", text(detail, R.id.txtAddress));

        ViewGroup items = detail.findViewById(R.id.tbl_menuItem);
        assertEquals(2, items.getChildCount());
        // row flattens the item view into its visible non-empty texts joined by bars, so a hidden
        // or empty field leaves no extra bar.
        assertEquals("Margherita Pizza|£10.75|2|£21.50|Size: Large|Olives, Mushrooms|Extra Cheese", row(items.getChildAt(0)));
        assertEquals("Beef Burger|£8.45|1|£8.45|Size: Regular|Bacon", row(items.getChildAt(1)));
        // A row recycled for another item shows that item, not the one it showed before.
        adpCartItems cart = new adpCartItems(detail, detail.jOrderItem);
        View first = cart.getView(0, null, null);
        cart.getView(1, null, null);
        // Reusing the view built for position 0 as convertView for position 1 must overwrite every
        // text, so any option left over from the first item would show up in this string.
        assertEquals("Beef Burger|£8.45|1|£8.45|Size: Regular|Bacon", row(cart.getView(1, first, null)));
        assertEquals("£2.50", text(detail, R.id.txt_DelCharge));
        assertEquals("£0.50", text(detail, R.id.txt_TransCharge));
        assertEquals("DISCOUNT", text(detail, R.id.txt_DiscountLbl));
        assertEquals("£2.00", text(detail, R.id.txt_Discount));
        assertEquals("£30.95", text(detail, R.id.txt_TotalAmount));
        // The offer row reads its name, a quantity and 50 with no pound sign, unlike the charges
        // above.
        assertEquals("Free Drink|1|50", row(((ViewGroup) detail.findViewById(R.id.tbl_Offers)).getChildAt(0)));
    }

    @Test
    public void aValidStatusChangeIsStoredAndTheListShowsIt() throws Exception {
        // Records the stub server's plain-http record length before login, so the final check
        // counts only what this test sent.
        int plain = StubServer.plainHttp.length();
        OrderListingActivity orders = AppHost.login("staff", "staff123");
        OrderDetailActivity detail = open(orders, "ORD1013");
        assertEquals("New Order", text(detail, R.id.txtOrderStatus));

        // Both choices must be made before the change is sent; choose itself asserts that the
        // popup closed and the label shows the pick.
        choose(detail, R.id.llOrderStatus, "Accepted");
        choose(detail, R.id.llOrderSubStatus, "Preparing");
        AppHost.click(detail, R.id.btnChangeStatus);
        AppHost.await(() -> "Order ORD1013 is now Accepted".equals(AppHost.alert()));

        ok();
        // Dismissing the success alert finishes the detail, and the test waits for that before
        // handing its result to the list.
        AppHost.await(detail::isFinishing);
        // Robolectric does not pass results between activities here, so the detail's intent and
        // result code are delivered to the list by hand, after which its row is expected to read
        // Accepted.
        shadowOf(orders).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        AppHost.await(() -> "Accepted".equals(text(rowView(orders, "ORD1013"), R.id.txtFoodPrepared)));
        // The list, the order's detail and its change, with the customer's name and address, went over https.
        assertEquals("requests over plain http", plain, StubServer.plainHttp.length());
    }

    @Test
    public void aChangeNeedsAStatusASubStatusAndADriver() throws Exception {
        // The manager has meanwhile refunded the order, a status staff may not set, so none is chosen.
        setStatus("{orderId:1009,orderstatusId:9,statuschangedBy:10,restaurantId:1}");
        OrderDetailActivity detail = open(AppHost.login("staff", "staff123"), "ORD1009");
        AppHost.click(detail, R.id.btnChangeStatus);
        assertEquals("Please select order status", AppHost.alert());
        ok();

        choose(detail, R.id.llOrderStatus, "Accepted");
        AppHost.click(detail, R.id.btnChangeStatus);
        assertEquals("Please select order substatus", AppHost.alert());
        ok();

        choose(detail, R.id.llOrderStatus, "Out For Delivery");
        // Choosing Out For Delivery turns the sub-status row into a driver chooser, which changes
        // both its prompt and the alert for a missing choice.
        assertEquals("Select delivery driver", text(detail, R.id.txtOrderSubStatus));
        AppHost.click(detail, R.id.btnChangeStatus);
        assertEquals("Please select delivery boy", AppHost.alert());
    }

    @Test
    public void aDriverSeesTheAddressOnlyAndMarksTheOrderDelivered() throws Exception {
        OrderDetailActivity detail = open(AppHost.login("driver", "driver123"), "ORD1011");
        assertEquals("5 Mill Lane \nCardiff \nCF10 1FL \n", text(detail, R.id.txtAddress));
        assertEquals(View.GONE, detail.findViewById(R.id.llOrderStatus).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_menuDetail).getVisibility());
        // For a driver the change button carries the only action, and one tap sends it with no
        // status to pick.
        assertEquals("ORDER DELIVERED", text(detail, R.id.btnChangeStatus));

        AppHost.click(detail, R.id.btnChangeStatus);
        AppHost.await(() -> "Order ORD1011 is now Delivered".equals(AppHost.alert()));
    }

    @Test
    public void aRefusedChangeShowsTheServersReasonAndStays() throws Exception {
        // Stamp Cafe Bay has no drivers, so "Out For Delivery" offers none and the server refuses it.
        OrderDetailActivity detail = open(AppHost.login("bay", "bay123"), "ORD1028");
        choose(detail, R.id.llOrderStatus, "Out For Delivery");
        // With no drivers to offer, the sub-status row is hidden, so the change goes out without a
        // driver and the refusal comes from the server.
        assertEquals(View.GONE, detail.findViewById(R.id.llOrderSubStatus).getVisibility());
        AppHost.click(detail, R.id.btnChangeStatus);
        AppHost.await(() -> "Invalid delivery driver".equals(AppHost.alert()));
        ok();
        // Runs the main looper a second past the dismissal, so a delayed finish would already have
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(detail.isFinishing());
    }

    /** Puts the orders these tests change back as seeded, for the tests that run after them. */
    @After
    public void restoreOrders() throws Exception {
        // 1013 is changed by the valid-change test, 1009 by the refund set in the checks test and
        // 1011 by the driver test, which gets its driver id back with its status.
        setStatus("{orderId:1013,orderstatusId:1,statuschangedBy:10,restaurantId:1}");
        setStatus("{orderId:1009,orderstatusId:7,statuschangedBy:10,restaurantId:1}");
        setStatus("{orderId:1011,orderstatusId:3,deliverydriverId:12,statuschangedBy:10,restaurantId:1}");
    }

    /** Waits for the list, taps the order's row and opens the detail it starts, loaded. */
    private static OrderDetailActivity open(OrderListingActivity orders, String orderNo) throws Exception {
        // The list fills after a request, so this waits until a row with the wanted number exists.
        AppHost.await(() -> rowView(orders, orderNo) != null);
        ListView list = orders.findViewById(R.id.listOrders);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (orderNo.equals(text(list.getAdapter().getView(i, null, list), R.id.number))) list.performItemClick(null, i, i);
        // Idling lets the work posted by the click run before follow looks for the started screen.
        AppHost.idle();
        OrderDetailActivity detail = (OrderDetailActivity) AppHost.follow(orders);
        // A driver's detail hides the menu section, so either a filled address or a shown menu
        // section counts as loaded.
        AppHost.await(() -> text(detail, R.id.txtAddress).length() > 0 || detail.findViewById(R.id.ll_menuDetail).isShown());
        return detail;
    }

    private static View rowView(OrderListingActivity orders, String orderNo) {
        ListAdapter rows = ((ListView) orders.findViewById(R.id.listOrders)).getAdapter();
        // rows is null until the list has an adapter, and then the loop returns null at once.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Builds a new view per position rather than reading the screen, so rows scrolled out
            // of view are still found and show the adapter's current data.
            View row = rows.getView(i, null, null);
            if (orderNo.equals(text(row, R.id.number))) return row;
        }
        return null;
    }

    /** Taps a status row and picks the entry with the given title in the popup it opens. */
    private static void choose(Activity detail, int statusRow, String title) {
        // The popup is read as the application's latest popup window, so the click must open it
        // before the lookup.
        AppHost.click(detail, statusRow);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.listView_notice_type);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(text(list.getAdapter().getView(i, null, list), R.id.txt_notice_type_title))) list.performItemClick(null, i, i);
        AppHost.idle();
        assertFalse(popup.isShowing());
        // The status row fills txtOrderStatus; any other row is treated as the sub-status row.
        assertEquals(title, text(detail, statusRow == R.id.llOrderStatus ? R.id.txtOrderStatus : R.id.txtOrderSubStatus));
    }

    private static void ok() {
        // Clicks OK on the latest dialog, which must be the alert just raised, then idles so its
        // handler runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkPopup).performClick();
        AppHost.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown texts of a row, joined with "|". */
    private static String row(View view) {
        // Recurses depth first: a TextView yields its text, a group joins its children's results,
        // and any other view yields an empty string. Example: visible texts Free Drink, 1 and 50
        // around a hidden view give Free Drink|1|50.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // Invisible and gone children contribute nothing, even while they still hold text.
            String t = child.getVisibility() == View.VISIBLE ? row(child) : "";
            // Empty results are skipped, and a bar goes in only between two entries, never at the
            // start.
            if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
        }
        return b.toString();
    }

    /** Another till changes an order's status. */
    static void setStatus(String json) throws Exception {
        // The reply only has to contain success; the JSON is sent as written, with unquoted keys.
        assertTrue(post("http://ordering-backend.example/RestaurantAPI.asmx/updateOrderStatusForDeliveryApp", json).contains("success"));
    }
}
