/*
 * Robolectric tests of ClearLocationActivity, which lists a user's locations and clears a
 * location's orders after a confirm dialog. One test reaches the screen through the order list and
 * the server. The other launches it with no login and feeds replies directly through
 * setBackApiResponse, to show how failed and successful clear replies change the list. names()
 * reads locationName from each adapter item's JSON, and tapClear() presses a row's clear button
 * and answers the dialog.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.zalrora.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearLocationTest extends AppHost {

    @Test
    public void clearingALocationAfterConfirmingRemovesItsRow() throws Exception {
        ClearLocationActivity clear = open();
        assertEquals("Quay Street, Market Square", names(clear));

        // Cancel in the confirm dialog leaves both rows.
        tapClear(clear, 1, R.id.btnCancelPopup);
        assertEquals("Quay Street, Market Square", names(clear));

        tapClear(clear, 1, R.id.btnOkPopup);
        AppHost.await(() -> AppHost.alert() != null);
        // The alert repeats the result text from the server's clear reply.
        assertEquals("2 order(s) of Market Square cleared", AppHost.alert());
        assertEquals("Quay Street", names(clear));
        // The server has no orders left there, so it lists only Quay Street from now on.
        assertEquals("Quay Street", names(open()));
        // The user's locations and the clear went over https.
        String plain = StubServer.plainHttp.toString();
        assertFalse(plain, plain.contains("getLocationListForByUserId") || plain.contains("clearOrderFile"));
    }

    @Test
    public void aFailedReplyKeepsTheListAndASuccessDropsTheTappedRow() throws Exception {
        // No one is logged in, so the server lists nothing; the list below is given as its reply.
        ClearLocationActivity clear = AppHost.launch(ClearLocationActivity.class, null);
        AppHost.await(() -> clear.findViewById(R.id.txtNoRecord).getVisibility() == View.VISIBLE);
        JSONArray rows = new JSONArray();
        for (String name : new String[]{"A", "B", "C"})
            rows.put(new JSONObject().put("locationId", 90 + rows.length()).put("locationName", name));
        // The list is handed in under code 203. reply() puts status and result in a JSON string
        // under d.
        clear.setBackApiResponse(reply("success", new JSONObject().put("LocationList", rows)), 203);
        AppHost.idle();

        // The server knows no location 91 and fails; a lost connection fails too.
        tapClear(clear, 1, R.id.btnOkPopup);
        // Row 1 is B, id 91, and its clear goes to the server; the loader dialog closing marks
        // that the reply has been handled.
        Dialog loader = ShadowDialog.getLatestDialog();
        AppHost.await(() -> !loader.isShowing());
        // A connection failure under code 204 shows no alert and keeps all three rows.
        clear.setBackApiResponse("Internet connection is not available.", 204);
        assertNull(AppHost.alert());
        assertEquals("A, B, C", names(clear));

        // A success under 204 drops the row tapped last, B, leaving A and C.
        clear.setBackApiResponse(reply("success", "1 order(s) of B cleared"), 204);
        assertEquals("A, C", names(clear));
    }

    private static String reply(String status, Object result) throws Exception {
        // d holds a string of JSON, not a nested object.
        return new JSONObject().put("d", new JSONObject().put("status", status).put("result", result).toString()).toString();
    }

    /** Logs in as the owner of Riverside Deli and taps the locations icon of the order list. */
    private static ClearLocationActivity open() throws Exception {
        OrderListingActivity orders = AppHost.login("owner", "owner123");
        // The owner's order list shows the locations icon.
        assertEquals(View.VISIBLE, orders.findViewById(R.id.imgLocations).getVisibility());
        AppHost.click(orders, R.id.imgLocations);
        ClearLocationActivity clear = (ClearLocationActivity) AppHost.follow(orders);
        ListView list = clear.findViewById(R.id.listLocations);
        // Waits until the list has an adapter, which it gets once the locations reply is handled.
        AppHost.await(() -> list.getAdapter() != null);
        return clear;
    }

    private static void tapClear(ClearLocationActivity clear, int row, int answer) {
        ListView list = clear.findViewById(R.id.listLocations);
        // getChildAt only reaches rows that are laid out, counting from the first visible child.
        list.getChildAt(row).findViewById(R.id.btnClearFiles).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(answer).performClick();
        AppHost.idle();
    }

    private static String names(ClearLocationActivity clear) throws Exception {
        ListView list = clear.findViewById(R.id.listLocations);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(i == 0 ? "" : ", ").append(new JSONObject(list.getAdapter().getItem(i).toString()).getString("locationName"));
        return names.toString();
    }
}
