/*
 * Checks Bluetooth receipt printing under Robolectric. Tests pair shadow devices by name and route
 * the shared RFCOMM socket's output into a pipe. They open an order's detail screen through the
 * order list, press print and read back whatever has reached the pipe. Expected lines are built
 * from codes() for the formatting prefix and row() for two-column padding, so each assertion
 * matches prefix, text and newline together. Failures are checked through toasts and the server's
 * crash reports rather than the pipe.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;

import com.bixolon.commonlib.connectivity.BluetoothService;
import com.zalrora.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends AppHost {

    // What the printer gets before each printed text: normal mode, alignment (0 left, 2 right),
    // font A, character height (0 single, 1 double) and spacing 0, as ESC/POS commands.
    private static String codes(int alignment, int height) {
        return "\u001b!\0\u001ba" + (char) alignment + "\u001bM\0\u001d!" + (char) height + "\u001b \0";
    }

    /**
     * Left-aligned prefixes, single height for SPP-R210's lines and double height for SPP-R310's,
     * reused by every receipt assertion.
     */
    private static final String R210 = codes(0, 0), R310 = codes(0, 1);

    @Test
    public void printButtonSendsTheOrdersReceiptToThePairedPrinter() throws Exception {
        // Pairing comes first, so the bonded device and its socket exist when the print button
        // looks for a printer.
        PipedInputStream printer = pair("SPP-R210");
        OrderDetailActivity detail = openOrder("ORD1013");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnPrinttwo).getVisibility());
        AppHost.click(detail, R.id.btnPrinttwo);

        // received takes only bytes already in the pipe, with no wait, so printing must have
        // finished by the time click returns.
        String receipt = received(printer);
        for (String line : new String[]{"Welcome to Corner Kitchen", "-".repeat(32), "Order Type: Delivery", "Order No: ORD1013",
                "Customer Name: Alice Brown", "Contact No: 07700 901013", row("2 X Margherita Pizza", "£21.50", 32), "(Extra Cheese)",
                row("1 X Beef Burger", "£8.45", 32), "1 X Free Drink", "RedeemPoints: 50", row("Delivery Charges", "£2.50", 32),
                row("Discount", "£2.00", 32), row("Transaction Fee", "£0.50", 32), row("Net Total", "£30.95", 32),
                "By Card", "Payment Status: Paid", "Comment:Ring the bell twice"}) {
            // Every listed line must come with the single-height left prefix and a newline, i.e.
            // as its own print of width 32.
            assertTrue(line, receipt.contains(R210 + line + "\n"));
        }
        // Splitting on a word that occurs n times gives n + 1 pieces, so one "Discount" yields 2
        // pieces and a result of 1.
        assertEquals("the discount once", 1, receipt.split("Discount").length - 1);
    }

    @Test
    public void noPrinterOrOneThatCannotConnectIsReportedAndNothingPrinted() throws Exception {
        // A bonded device whose name is not a printer model, so the printer search finds nothing.
        pair("Headset");
        OrderDetailActivity detail = openOrder("ORD1013");
        // The report count before the click tells which report is new.
        int reports = StubServer.crashReports.length();
        AppHost.click(detail, R.id.imgPrint);
        assertEquals("No printer found", ShadowToast.getTextOfLatestToast());
        AppHost.await(() -> StubServer.crashReports.length() > reports);
        assertEquals("No printer found", StubServer.crashReports.getJSONObject(reports).getString("errorText"));

        PipedInputStream printer = pair("SPP-R210");
        // A malformed address is refused as an invalid parameter.
        assertEquals(1004, new BluetoothService(detail).connect("00:11:22:33:44", 0, 1000, true));
        // A printer is now paired but the adapter is off, so connecting fails and the report adds
        // detail after "No printer found".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppHost.click(detail, R.id.imgPrint);
        AppHost.await(() -> StubServer.crashReports.length() > reports + 1);
        String report = StubServer.crashReports.getJSONObject(reports + 1).getString("errorText");
        assertTrue(report.startsWith("No printer found") && !report.equals("No printer found"));
        // The disabled adapter left nothing in the pipe.
        assertEquals(0, printer.available());
    }

    @Test
    public void rowsFitEachModelsLineAndTooLongOnesPutTheAmountRightAligned() throws Exception {
        PipedInputStream printer = pair("SPP-R210", "SPP-R310");
        OrderDetailActivity detail = openOrder("ORD1013");
        String longName = "Margherita Pizza with Olives and Mushrooms";
        // Changes only this screen's in-memory item list, making the first item too long for a
        // padded row.
        detail.jOrderItem.getJSONObject(0).put("itemname", longName);
        AppHost.click(detail, R.id.btnPrinttwo);

        // Both receipts go out over the one connection: SPP-R210's in single height under 32-dash
        // rules, SPP-R310's in double height under 24-dash ones; a two-column row is padded to the
        // model's line characters less 10 (42 and 33), one too long goes out as two prints.
        String receipts = received(printer);
        assertTrue(receipts.contains(R210 + "-".repeat(32) + "\n"));
        assertTrue(receipts.contains(R310 + "-".repeat(24) + "\n"));
        assertTrue(receipts.contains(R210 + row("1 X Beef Burger", "£8.45", 32) + "\n"));
        assertTrue(receipts.contains(R310 + row("1 X Beef Burger", "£8.45", 23) + "\n"));
        // The long row is printed left-aligned, then a right-aligned prefix precedes the amount on
        // the same line.
        assertTrue(receipts.contains(R210 + "2 X " + longName + codes(2, 0) + "£21.50\n"));
        assertTrue(receipts.contains(R310 + "2 X " + longName + codes(2, 1) + "£21.50\n"));
    }

    @Test
    public void anOrderWithNoItemsPrintsItsWholeReceipt() throws Exception {
        PipedInputStream printer = pair("SPP-R210");
        // The order with no items sits under past orders for this login.
        OrderListingActivity orders = AppHost.login("owner", "owner123");
        AppHost.click(orders, R.id.txtPastOrder);
        AppHost.click(openOrder(orders, "ORD1030"), R.id.btnPrinttwo);
        String receipt = received(printer);
        assertTrue(receipt.contains(R210 + "Customer Name: Jack King\n"));
        // Even with no items the receipt reaches its total, here a padded £0.00 row.
        assertTrue(receipt.contains(R210 + row("Net Total", "£0.00", 32) + "\n"));
    }

    private static String row(String left, String right, int width) {
        // Pads with spaces so both parts fill the width, e.g. "Discount" (8) and "£2.00" (5) at 32
        // get 19 spaces; a negative count makes String.repeat throw.
        return left + " ".repeat(width - left.length() - right.length()) + right;
    }

    /** Pairs enabled devices of these names; returns the stream the printer's socket writes to. */
    private static PipedInputStream pair(String... names) throws Exception {
        // Granted first so the app's Bluetooth device queries are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // Addresses differ only in the last digit, so a tenth or later name would give an
            // address of the wrong form.
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:0" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
        // Robolectric gives every device the same socket; a big pipe so writes never wait for a reader.
        PipedInputStream sink = new PipedInputStream(1 << 16);
        // The device is taken from an unordered set, which is fine since every device shares the
        // one socket.
        shadowOf(devices.iterator().next().createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream(sink));
        return sink;
    }

    private static String received(PipedInputStream sink) throws Exception {
        // Decodes each byte as one IBM437 character, so the expected £ strings match only if the
        // app encoded them the same way.
        return new String(sink.readNBytes(sink.available()), Charset.forName("IBM437"));
    }

    /** Logs in as the manager and opens the order. */
    private static OrderDetailActivity openOrder(String orderNo) throws Exception {
        return openOrder(AppHost.login("manager", "manager123"), orderNo);
    }

    /** Taps the order's row in the list; waits for its detail. */
    private static OrderDetailActivity openOrder(OrderListingActivity orders, String orderNo) throws Exception {
        ListView list = orders.findViewById(R.id.listOrders);
        // Waits for the first load, since the order list fills its adapter asynchronously.
        AppHost.await(() -> list.getAdapter() != null && list.getCount() > 0);
        int row = 0;
        while (!((JSONObject) list.getItemAtPosition(row)).getString("orderNo").equals(orderNo)) row++;
        shadowOf(list).performItemClick(row);
        // follow returns the screen the row click started.
        OrderDetailActivity detail = (OrderDetailActivity) AppHost.follow(orders);
        // jOrderOffer being set is taken as the detail having loaded.
        AppHost.await(() -> detail.jOrderOffer != null);
        return detail;
    }
}
