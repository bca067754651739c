/*
 * Robolectric tests of the customer QR flow. ScanActivity takes a code, scanned or typed in a
 * dialog, and checks it against the logged-in restaurant's customers. On success it finishes and
 * opens CustomerDetailActivity, the stamp card, where stamps are added or redeemed through
 * dialogs. scan() reaches into the zxing BarcodeView's private callback to deliver a decoded
 * result, and ok() fills a dialog's code field and presses its OK button. fields() joins the
 * card's id, name, email, phone, code and stamp count with "|" so a whole card is checked in one
 * comparison.
 */
package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zalrora.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest extends AppHost {

    /** The scanner beeps on a scan: the host plays any sound. */
    @Before
    public void sounds() {
        // A provider that returns a blank MediaInfo for any source lets ShadowMediaPlayer take
        // whatever sound the scanner loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void scanningACustomersQrCodeOpensTheirStampCard() throws Exception {
        ScanActivity scanner = scanner("cafe", "cafe123");
        // The QR payload is JSON holding customerQrCode; the card found for it shows 4 stamps.
        scan(scanner, "{\"customerQrCode\":\"14801234\"}");
        assertEquals("501|Olivia Reed|olivia@example.com|07700 900501|14801234|4", fields(next(scanner)));
    }

    @Test
    public void aCodeIsTypedOrScannedAndFoundAmongTheRestaurantsCustomers() throws Exception {
        // The staff login's order list has no QR button.
        assertEquals(View.GONE, AppHost.login("staff", "staff123").findViewById(R.id.btnQrCode).getVisibility());

        ScanActivity scanner = scanner("bay", "bay123");
        // JSON without a customerQrCode key is refused with a toast.
        scan(scanner, "{\"orderId\":1028}");
        assertEquals("Invalid QR CODE!", ShadowToast.getTextOfLatestToast());

        // An empty code gets the 8-digit alert before anything is sent.
        ok(tap(scanner, R.id.btnAddCode), "");
        assertEquals("Please Enter 8 digit Customer Code!", AppHost.alert());

        // The code is well formed but is not among the bay restaurant's customers, so it is
        // refused and the scanner stays open.
        ok(tap(scanner, R.id.btnAddCode), "14801234");
        AppHost.await(() -> "Invalid customer code".equals(AppHost.alert()));
        assertFalse(scanner.isFinishing());

        // The field keeps 8 characters.
        ok(tap(scanner, R.id.btnAddCode), "149012345");
        // Typing 149012345 keeps 14901234, which matches a bay customer with 7 stamps.
        assertEquals("601|Ava Shaw|ava@example.com|07700 900601|14901234|7", fields(next(scanner)));
    }

    @Test
    public void aScanAfterAnUnreadableOrRefusedCodeIsHandledAsTheFirst() throws Exception {
        ScanActivity scanner = scanner("cafe", "cafe123");
        // A plain number with no JSON is unreadable, and the next code is refused by the server.
        // The third, valid scan must still open the card, so neither failure blocks later scans.
        scan(scanner, "14801234");
        assertEquals("Invalid QR CODE!", ShadowToast.getTextOfLatestToast());
        scan(scanner, "{\"customerQrCode\":\"14901234\"}");
        AppHost.await(() -> "Invalid customer code".equals(AppHost.alert()));
        scan(scanner, "{\"customerQrCode\":\"14801234\"}");
        assertEquals("501|Olivia Reed|olivia@example.com|07700 900501|14801234|4", fields(next(scanner)));
    }

    @Test
    public void stampsAreAddedAndRedeemedOnTheServersCount() throws Exception {
        // Two tills open Noah's card (12 stamps): the first redeems 9, so the server refuses the second's redeem.
        CustomerDetailActivity first = card("14805678"), second = card("14805678");
        // Passing null presses OK without typing, leaving the field as the dialog filled it; the
        // alert shows 9 redeemed.
        ok(tap(first, R.id.btnRedeemStamp), null);
        AppHost.await(() -> "9 stamp(s) redeemed, 3 now".equals(AppHost.alert()));
        // 12 - 9 = 3 on the first card.
        assertEquals("3", text(first, R.id.valueNoOfStamps));

        // The second card still shows 12, but the server's count is 3, so the redeem is refused
        // and the shown count stays 12.
        ok(tap(second, R.id.btnRedeemStamp), null);
        AppHost.await(() -> "Not enough stamps to redeem 9".equals(AppHost.alert()));
        assertEquals("12", text(second, R.id.valueNoOfStamps));

        // The comment typed with the stamps is the one the server keeps.
        Dialog add = tap(second, R.id.btnEarnStamp);
        ((EditText) add.findViewById(R.id.edtComment)).setText("Birthday visit");
        // Adding 9 takes the server's count from 3 to 12, and the card shows the server's number.
        ok(add, "9");
        AppHost.await(() -> "9 stamp(s) added, 12 now".equals(AppHost.alert()));
        assertEquals("12", text(second, R.id.valueNoOfStamps));
        // The last entry of stampHistory is the add just made.
        assertEquals("Birthday visit", StubServer.stampHistory.getJSONObject(StubServer.stampHistory.length() - 1).getString("comment"));
    }

    @Test
    public void stampCountsAreCheckedBeforeAnythingIsSent() throws Exception {
        CustomerDetailActivity card = card("14801234");
        Dialog add = tap(card, R.id.btnEarnStamp);
        // Both an empty and a zero count are refused with an alert.
        ok(add, "");
        assertEquals("Please Enter No of Stamps!", AppHost.alert());
        ok(add, "0");
        assertEquals("Please Enter Valid No of Stamps!", AppHost.alert());

        // With 4 stamps, Redeem alerts straight away and the count is unchanged.
        AppHost.click(card, R.id.btnRedeemStamp);
        assertEquals("You don't have enough stamps to redeem", AppHost.alert());
        assertEquals("4", text(card, R.id.valueNoOfStamps));
    }

    private static ScanActivity scanner(String user, String password) throws Exception {
        OrderListingActivity orders = AppHost.login(user, password);
        AppHost.click(orders, R.id.btnQrCode);
        return (ScanActivity) AppHost.follow(orders);
    }

    /** Hands the scanner view's callback a decoded QR code, as its camera would. */
    private static void scan(ScanActivity scanner, String text) throws Exception {
        // callback is a private field of BarcodeView, so it is read by reflection after
        // setAccessible.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Idles so the work the callback posts has run before the caller checks toasts or alerts.
        AppHost.idle();
    }

    private static CustomerDetailActivity next(ScanActivity scanner) throws Exception {
        // Waits for the scanner to finish, then opens the screen it started.
        AppHost.await(scanner::isFinishing);
        return (CustomerDetailActivity) AppHost.follow(scanner);
    }

    private static CustomerDetailActivity card(String code) throws Exception {
        // Each call logs in again and opens its own scanner, so two calls give two separate cards
        // for the same customer.
        ScanActivity scanner = scanner("cafe", "cafe123");
        ok(tap(scanner, R.id.btnAddCode), code);
        return next(scanner);
    }

    private static Dialog tap(Activity activity, int button) {
        AppHost.click(activity, button);
        return ShadowDialog.getLatestDialog();
    }

    /** Types the code (if any) in the dialog's field and taps its OK button. */
    private static void ok(Dialog dialog, String code) {
        // A null code skips typing and only presses OK.
        if (code != null) ((EditText) dialog.findViewById(R.id.edtCode)).setText(code);
        dialog.findViewById(R.id.btnOk).performClick();
        AppHost.idle();
    }

    private static String text(Activity activity, int id) {
        // Trimmed, so surrounding spaces in the shown text don't affect comparisons.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private static String fields(CustomerDetailActivity card) {
        return String.join("|", text(card, R.id.txtCustomerIdValue), text(card, R.id.txtCustomerNameValue), text(card, R.id.txtCustomerEmailValue),
                text(card, R.id.txtCustomerPhoneValue), text(card, R.id.txtCustomerQrValue), text(card, R.id.valueNoOfStamps));
    }
}
