/*
 * Drives the map screen for an order under Robolectric and checks the HTML it loads into its
 * WebViews. One test logs in, opens order 1013 from the list and follows Direction to the map,
 * then checks the route page, the listed steps, the map/steps toggle and the zoom popup. The other
 * launches the map straight from an intent with the same destination, first with no device fix and
 * then with one. setDeviceAt has to run before a map screen opens for that screen to see the fix,
 * and page reads back the markup last loaded rather than anything rendered.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest extends AppHost {

    @Test
    public void directionShowsTheRouteFromTheDeviceWithItsStepsAndZoom() throws Exception {
        // The fix is planted before login so the map opened at the end of the flow starts from it;
        // these coordinates are the first LatLng the route page must contain.
        setDeviceAt(51.4816, -3.1791);
        OrderListingActivity orders = AppHost.login("manager", "manager123");
        ListView list = orders.findViewById(R.id.listOrders);
        AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        while (new JSONObject(list.getAdapter().getItem(row).toString()).getInt("orderId") != 1013) row++;
        shadowOf(list).performItemClick(row);
        // follow returns the screen the list started from the click; the cast holds only if the
        // tap opened the order detail.
        OrderDetailActivity detail = (OrderDetailActivity) AppHost.follow(orders);
        // The Direction button shows only once the detail has loaded, so a click before this wait
        // would land on a hidden view.
        AppHost.await(() -> detail.findViewById(R.id.btnDirection).getVisibility() == View.VISIBLE);
        AppHost.click(detail, R.id.btnDirection);

        locationmapActivity map = (locationmapActivity) AppHost.follow(detail);
        LinearLayout steps = map.findViewById(R.id.tblStep);
        // Step rows are added only after the route reply arrives, so a non-empty step table marks
        // the route as loaded.
        AppHost.await(() -> steps.getChildCount() > 0);
        assertEquals("Alice Brown", text(map.getWindow().getDecorView(), R.id.txtLocationTitle));
        String page = page(map.findViewById(R.id.webView1));
        // Both ends must appear: the device fix as the origin and order 1013's coordinates as the
        // destination.
        assertTrue(page.contains("LatLng(51.4816,-3.1791)") && page.contains("LatLng(51.4837,-3.1681)"));
        // 234 m north, then 762 m east, as the stub works out from the origin and destination sent.
        assertEquals(2, steps.getChildCount());
        assertEquals("Head north", text(steps.getChildAt(0), R.id.instruction_txt));
        assertEquals("234 m (1 min)", text(steps.getChildAt(0), R.id.distance_txt));
        assertEquals("Turn right heading east", text(steps.getChildAt(1), R.id.instruction_txt));
        assertEquals("762 m (2 mins)", text(steps.getChildAt(1), R.id.distance_txt));

        // The map page finishing its load enables Get Direction, which then toggles steps and map.
        WebView webView = map.findViewById(R.id.webView1);
        // Robolectric's WebView never finishes a load by itself, so the client's onPageFinished is
        // called by hand to enable the button.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        Button get = map.findViewById(R.id.btnGetDirection);
        assertTrue(get.isEnabled());
        AppHost.click(map, R.id.btnGetDirection);
        // The first click hides the map panel rel1 and shows the steps panel rel2 with the button
        // relabelled Map; the second click brings rel1 back.
        AppHost.await(() -> map.findViewById(R.id.rel1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, map.findViewById(R.id.rel2).getVisibility());
        assertEquals("Map", get.getText().toString());
        AppHost.click(map, R.id.btnGetDirection);
        AppHost.await(() -> map.findViewById(R.id.rel2).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, map.findViewById(R.id.rel1).getVisibility());

        AppHost.click(map, R.id.btnZoom);
        // The zoom popup is found as the latest popup Robolectric recorded for the application, so
        // the click must come first; its own WebView then has to hold the origin too.
        PopupWindow zoom = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(zoom.isShowing());
        assertTrue(page(zoom.getContentView().findViewById(R.id.webView4)).contains("LatLng(51.4816,-3.1791)"));
    }

    @Test
    public void withoutALocationOrARouteOnlyTheDestinationIsMarked() throws Exception {
        // No fix is set in this test, so the screen opens without a device location and draws only
        // the destination marker with its address, with no route script.
        locationmapActivity map = open();
        AppHost.await(() -> page(map.findViewById(R.id.webView1)).contains("LatLng"));
        String page = page(map.findViewById(R.id.webView1));
        assertTrue(page.contains("LatLng(51.4837,-3.1681)") && page.contains("12 High Street") && !page.contains("calcRoute"));
        assertEquals(View.GONE, map.findViewById(R.id.btnGetDirection).getVisibility());

        // Standing at the door there is no route: the marker page stays and no steps are listed.
        setDeviceAt(51.4837, -3.1681);
        locationmapActivity there = open();
        AppHost.await(() -> page(there.findViewById(R.id.webView1)).contains("marker"));
        assertTrue(page(there.findViewById(R.id.webView1)).contains("12 High Street"));
        assertEquals(View.GONE, there.findViewById(R.id.btnGetDirection).getVisibility());
        assertEquals(0, ((LinearLayout) there.findViewById(R.id.tblStep)).getChildCount());
    }

    /**
     * Grants fine location and sets the GPS provider's last known location on the shadow
     * LocationManager; screens opened afterwards in the same test read this fix.
     */
    private static void setDeviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The map screen as the order detail opens it for order 1013. */
    private static locationmapActivity open() {
        // Latitude and longitude travel as strings, and the full address joins its lines with a
        // space and a line break.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), locationmapActivity.class)
                .putExtra("address", "12 High Street").putExtra("fullAddress", "12 High Street \nCardiff \n")
                .putExtra("name", "Alice Brown").putExtra("latitude", "51.4837").putExtra("longitude", "-3.1681");
        return AppHost.launch(locationmapActivity.class, intent);
    }

    private static String page(View webView) {
        // Returns the data of the last loadDataWithBaseURL call, or an empty string before any, so
        // callers' contains checks fail or keep waiting instead of throwing while no page is
        // loaded.
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }
}
