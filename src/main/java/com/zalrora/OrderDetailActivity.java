/*
 * Shows one restaurant order, lets staff change its status, and prints the order as a receipt on a
 * paired Bluetooth printer. onCreate binds the views and reads the order JSON passed in the
 * intent. It preselects the stored status and then asks the backend for the order's items.
 * setBackApiResponse routes each reply by its request flag: 103 for details, 104 for a status
 * change and 220 for crash reports. Each parser fills shared JSON fields, and the screen and
 * receipt both read them. Printing either drives the JavaPOS printer through PrintSPP210 and
 * printText, or sends text commands over the Bluetooth serial link through PrintSPP310; printing
 * failures are posted to the backend as crash reports instead of being thrown.
 */
package com.zalrora;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.bxl.config.editor.BXLConfigLoader;
import com.zalrora.PrinterControl.BixolonPrinter;
import com.zalrora.PrinterControl.EscapeSequence;
import com.zalrora.adpter.AdpOffers;
import com.zalrora.adpter.AdpOrderStatus;
import com.zalrora.adpter.adpCartItems;
import com.zalrora.utils.BluetoothUtil;
import com.zalrora.utils.HttpHelper;
import com.zalrora.utils.PrefUtils;
import com.zalrora.utils.Utils;
import com.zalrora.utils.customLoaderDialog;
import com.zalrora.utils.globalfunction;
import com.squareup.picasso.Picasso;

import hr.selsano.bixolon.driver.command.general.Alignment;
import hr.selsano.bixolon.driver.command.print.CharacterSize;
import hr.selsano.bixolon.driver.command.print.CodePage;
import hr.selsano.bixolon.driver.command.print.DeviceFont;
import hr.selsano.bixolon.driver.general.Printer;
import hr.selsano.bixolon.driver.general.TextControlSequence;
import hr.selsano.bixolon.driver.general.TextPrinterBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate must run Init before any method that writes to a view
 * field, and initNewPrinter must run before any print call touches posPrinter or bxlConfigLoader.
 */
public class OrderDetailActivity extends commonActivity {

    public static final String TAG = "OrderDetailActivity";


    /**
     * Holds this same activity under its base type, so that adapters, HTTP helpers and intents
     * built inside listeners can take it without a qualified this.
     */
    commonActivity activity;

    /**
     * Alignment bit flags that printText tests with a mask. Each flag is a single bit (1, 2 and
     * 4), so an OR-ed value adds the margin sequence of every bit that is set.
     */
    public static int ALIGNMENT_LEFT = (0x00 | 0x01);
    public static int ALIGNMENT_CENTER = (0x00 | 0x02);
    public static int ALIGNMENT_RIGHT = (0x00 | 0x04);

    /**
     * Attribute bit flags that printText tests the same way. NORMAL is 0 and matches no test, so
     * it adds no sequence, while the others are the single bits 0x01 through 0x40.
     */
    public static int ATTRIBUTE_NORMAL = 0x00;
    public static int ATTRIBUTE_FONT_A = (0x00 | 0x01);
    public static int ATTRIBUTE_FONT_B = (0x00 | 0x02);
    public static int ATTRIBUTE_FONT_C = (0x00 | 0x04);
    public static int ATTRIBUTE_BOLD = (0x00 | 0x08);
    public static int ATTRIBUTE_UNDERLINE = (0x00 | 0x10);
    public static int ATTRIBUTE_REVERSE = (0x00 | 0x20);
    public static int ATTRIBUTE_FONT_D = (0x00 | 0x40);
    /**
     * Set only after printerOpen has opened, claimed and enabled the device; a failed open leaves
     * the earlier values in place.
     */
    private String mAddress;  // connected address.
    private int mPortType; // connected port type
    /**
     * Holds the status popup so that its item listener can dismiss it after a pick; each
     * PopupForOrderStatus call replaces it with a new window.
     */
    PopupWindow popupWindow;
    LinearLayout llOrderStatus, llOrderSubStatus;
    ImageView imgStatusArrw, imgSubStatusArrw;
    /**
     * jOrderStatus is the stored status list, filtered to the current user type. The sub-status
     * and driver lists come from whichever status is picked, and the item and offer arrays come
     * from the detail response. All of them stay null until filled.
     */
    JSONArray jOrderStatus, jOrderSubStatus, jDeliveryDriverList, jOrderItem, jOrderOffer;
    JSONObject jObjDeliveryAddress;
    SharedPreferences prefs;
    customLoaderDialog cm;
    private static BixolonPrinter bixolonPrinterApi;
    BluetoothAdapter bluetoothAdapter;
    private BluetoothSPP bluetoothSPP;
    private BXLConfigLoader bxlConfigLoader;
    private ArrayAdapter<CharSequence> arrayAdapter;
    private String logicalName;
    String address;
    TextView txtName, txtOrderNumber, txtPrice, txtLocationName, txtAddress, txtNewOrder, txtPreStatus, txtContactNo;
    TextView txtPaymentModes, txtOrderTypes, txtDeliveryTime, txtComment, txtOrderStatus, txtOrderSubStatus;
    TextView txt_TotalAmount, txt_Discount, txt_TransactionCharge, txt_DeliveryCharge;
    TextView txt_TotalAmountLbl, txt_DiscountLbl, txt_TransactionChargeLbl, txt_DeliveryChargeLbl;
    globalfunction objGlb = new globalfunction(OrderDetailActivity.this);
    /**
     * Filled by loadAddress from the delivery address of the detail response, then passed to the
     * map activity and written into the map HTML; all three stay empty until that response
     * arrives.
     */
    String destLati = "", destLang = "", destAddress = "";
    private final static String DEVICE_ADDRESS_START = " (";
    private final static String DEVICE_ADDRESS_END = ")";
    private static final String NEXT_LINE = "\n";
    /**
     * popUpSelectionEvent switches it to 2 or 3. The sub-status click handler opens the driver
     * list for any value other than 2, so the starting value 1 also opens the driver list.
     */
    int OrderSubStatusType = 1; //1= order status, 2 =order sub ststus, 3= delivery driver
    /**
     * The selection that requestForChangeStatus sends. Zero means nothing is picked, and that
     * method refuses to send while orderStatusId is zero.
     */
    int operationType = 0, orderStatusId = 0, deliveryDriverId = 0, orderSubStatusId = 0;
    /**
     * The pre* ids are read from the intent order and used only to preselect the matching status,
     * sub-status or driver. orderId keys both the detail request and the status-update request.
     */
    int preOrderStatusId = 0, preOrderSubStatusId = 0, preDeliverydriverId = 0, orderId = 0;
    Typeface tf_Helvetica_Bold, tf_Helvetica_Medium;
    /**
     * Set to "redirect" after a successful status change. MessageBoxClick clears it on the OK tap
     * and then leaves the screen.
     */
    String alertFlag = "";
    /**
     * -1 means the chosen status has neither list, so requestForChangeStatus skips both follow-up
     * checks.
     */
    int hasSubStatus = -1; //subStatus= 1, deliveryDriver= 2
    /**
     * Multi-line address from loadAddress, with each part ending in " \n". It is printed on
     * delivery receipts and passed to the map activity as "fullAddress".
     */
    String destinationAddress = "";

    LinearLayout tblMenuItem, tbl_Offers, lnr_DeliveryCharge, lnr_TransactionCharge, lnr_Discount, lnr_TotalAmount;


    /**
     * Read from the "orderType" intent extra and handed back to OrderListingActivity by backEvent.
     */
    int orderType = 0;
    /**
     * Passed unchanged to printerOpen by setPairedDevices; no code here changes it from 0.
     */
    private int portType = 0;


    String deliveryTime = "";

    int connectedPrinterCount = 1;
    private Boolean connectedPrinter = false;
    /**
     * Character budget of one receipt line. printTextTwoColumns uses LINE_CHARS for printers named
     * with the SPP-R210 prefix and LINE_CHARS310 for the SPP-R310 prefix.
     */
    private final int LINE_CHARS = 42;
    private final int LINE_CHARS310 = 33;
    /**
     * Shared by two methods that store different formats. setPairedDevices keeps "name (address)"
     * for every bonded device, while checkBluetoothPairedOrNotWithPrintingDevice keeps bare
     * addresses of SPP- devices, and checkPrinting then unpairs those addresses.
     */
    private ArrayList<String> pairedPrinters = new ArrayList<>();
    private boolean isConnected = false;
    private static final long PRINTING_SLEEP_TIME = 300;
    private static final int PRINT_WIDTH = 300;
    String DeviceBixolonAddress = "";
    /**
     * Separator printed by setLine for the SPP-R210 prefix and inside the PrintSPP310 path;
     * Line310 is the shorter separator setLine uses for SPP-R310.
     */
    String Line = "--------------------------------";

    String Line310 = "------------------------";
    List<OrderItemBean> OrderItemList = new ArrayList<OrderItemBean>();
    /**
     * True when exactly one SPP- printer address was collected. When it is false, checkPrinting
     * unpairs the collected addresses and opens the Bluetooth settings.
     */
    boolean printRecent = false;

    /**
     * The order passed in the intent. The receipt and setCharges read its fields and currency
     * code. It stays null when the intent has no extras, and any print call then ends in the outer
     * catch of printReceipt.
     */
    JSONObject jsonObj = null;
    Bitmap bitmap = null;

    private final ArrayList<CharSequence> bondedDevices = new ArrayList<>();
    /**
     * Model name chosen by printReceipt. PrintSPP210 and printTextTwoColumns branch on it, so
     * while it is still empty they print nothing.
     */
    private String printerLogicalName = "";

    /**
     * Created in initNewPrinter. Whether it is already claimed decides if setPairedDevices prints
     * at once or opens the device first.
     */
    private POSPrinter posPrinter;

    public class OrderItemBean {
        String OrderItemSize, OrderItemWithTotal, OrderItemExtras;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Init must come before loadPreviousStatusData, which writes into the views Init binds.
        // loadPreviousStatusData must come before requestForDetail, which sends the orderId it
        // reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_orders);
        // The cast to BitmapDrawable only works while the logo resource decodes to a plain bitmap
        // drawable.
        bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.srorder_logo)).getBitmap();
        activity = OrderDetailActivity.this;
        // The "restapp" preferences are what PrefUtils reads the user type, restaurant id, logo
        // and stored statuses from.
        prefs = activity.getSharedPreferences("restapp", MODE_PRIVATE);
        cm = new customLoaderDialog(this);
        Init();

        // A missing or malformed "orderDetail" extra is swallowed here. jsonObj stays null and no
        // detail request is sent, but the screen still opens.
        try {
            if (getIntent().getExtras() != null) {
                orderType = getIntent().getIntExtra("orderType", 0);
                jsonObj = new JSONObject(getIntent().getStringExtra("orderDetail"));
                Log.e("Other Details", "" + jsonObj);
                loadPreviousStatusData(jsonObj);
                requestForDetail();
            }
        } catch (Exception e) {
        }

        // Printer setup runs even when the intent had no extras. getDefaultAdapter returns null on
        // a device without Bluetooth, and the paired-device scans then fail on first use.
        try {
            //BlueTooth
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            initNewPrinter();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a print tap. It walks the bonded Bluetooth devices and prints the receipt once on
     * each device whose name starts with "SPP-", opening the JavaPOS device first unless it is
     * already claimed. It reports and toasts when no such device is found.
     */
    private void setPairedDevices() {
        // Cleared first so that repeated taps rebuild the list instead of appending to it.
        pairedPrinters.clear();
        boolean printerFound = false;

        // Every bonded device is listed, but only SPP- names lead to printing; two paired SPP-
        // printers get two receipts.
        for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
            pairedPrinters.add(bluetoothDevice.getName() + " (" + bluetoothDevice.getAddress() + ")");
            // The prefix test is case-insensitive because the name is upper-cased first.
            if (bluetoothDevice.getName().toUpperCase().startsWith("SPP-")) {
                printerFound = true;
                Log.i("Printer", "Printer" + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
                try {
                    // When posPrinter is not open, the claim query can throw a JposException, and
                    // the catch below then takes the open-and-print path.
                    if (posPrinter.getClaimed()) {
                        printReceipt(bluetoothDevice.getName());
                    } else {
                        // The device name doubles as the logical name that setTargetDevice
                        // registers and printerReceipt later uses to pick the print path.
                        if (printerOpen(portType, bluetoothDevice.getName(), bluetoothDevice.getAddress(), false)) {
                            printReceipt(bluetoothDevice.getName());
                        }

                    }
                } catch (JposException e) {

                    // Second chance after a JposException: open by name and address, then print;
                    // only if that fails too is the error reported and the toast shown.
                    if (printerOpen(portType, bluetoothDevice.getName(), bluetoothDevice.getAddress(), false)) {
                        printReceipt(bluetoothDevice.getName());
                    } else {
                        try {
                            JSONObject obj = new JSONObject();
                            // The report carries the exception message and full stack trace under
                            // "errorText"; flag 220 routes the reply to a log-only case in
                            // setBackApiResponse.
                            String errorText = "No printer found 1" + e.getMessage() + " " + Log.getStackTraceString(e);
                            obj.put("errorText", errorText);
                            new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        Toast.makeText(OrderDetailActivity.this, "No printer found", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
        // Reached only when no bonded device name starts with SPP-, including when there are no
        // bonded devices at all.
        if (!printerFound) {

            try {
                JSONObject obj = new JSONObject();
                obj.put("errorText", "No printer found");
                new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Toast.makeText(OrderDetailActivity.this, "No printer found", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Registers the printer in the config file, then opens, claims and enables it. It returns true
     * only when every step succeeds, and on a JposException it reports the error and closes the
     * device again.
     */
    public boolean printerOpen(int nPortType, String printerName, String strAddress, boolean mAsyncMode) {

        // The target, category and port must be registered before the device can be opened.
        // Category 2 is the POS printer.
        boolean resultTarget = setTargetDevice(nPortType, printerName, 2, strAddress);
        // A failed registration returns false without touching posPrinter, so no open is attempted
        // against a missing entry.
        if (resultTarget) {

            try {
                // JavaPOS needs this order: open by logical name, claim exclusive use (waiting up
                // to 10000 ms), then enable; printNormal fails on a device that skipped any step.
                posPrinter.open(printerName);
                posPrinter.claim(10000);
                posPrinter.setDeviceEnabled(true);

                // setPairedDevices passes false, so print calls are synchronous and return only
                // once the printer has handled the data.
                posPrinter.setAsyncMode(mAsyncMode);

                // Recorded only after every step above has succeeded.
                mPortType = nPortType;
                mAddress = strAddress;

                return true;

            } catch (JposException e) {

                try {
                    JSONObject obj = new JSONObject();
                    String errorText = "No printer found" + Log.getStackTraceString(e);
                    obj.put("errorText", errorText);
                    new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
                } catch (Exception el) {
                    el.printStackTrace();
                }


                // Closing after a partial open releases the device so that the next printerOpen
                // starts from a closed state; a failure to close is ignored.
                try {
                    posPrinter.close();
                } catch (JposException e1) {
                }
            }
        }

        return false;
    }

    /**
     * Disables and closes the device only when it is claimed, and it returns true in every case,
     * including when the close throws.
     */
    public boolean printerClose() {

        try {
            // Set the device enable to false.
            if (posPrinter.getClaimed()) {
                posPrinter.setDeviceEnabled(false);

                // Release(release the exclusive right) the device.
                posPrinter.close();
            }
        } catch (JposException e) {
            e.printStackTrace();
        }

        return true;

    }

    /**
     * Replaces any config entry with the same logical name by a fresh one carrying the category,
     * product name, port type and address, then saves the file so that POSPrinter.open can find
     * the name. It returns false if any step throws.
     */
    private boolean setTargetDevice(final int portType, String target, final int nCategory, final String address) {
        String modelName = target;

        try {
            for (JposEntry entry : bxlConfigLoader.getEntries()) {
                if (entry.getLogicalName().equals(modelName)) {
                    bxlConfigLoader.removeEntry(entry.getLogicalName());
                }
            }

            // The product name comes from getProductName, so an unlisted model name is registered
            // with the SPP-R200II fallback.
            bxlConfigLoader.addEntry(
                    modelName,
                    nCategory,
                    getProductName(modelName),
                    portType,
                    address);
            // Without the save, the new entry exists only in memory in the loader and the open
            // that follows cannot resolve it.
            bxlConfigLoader.saveFile();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Maps a logical name to the product name stored in the config entry. A listed model name
     * comes back unchanged and anything else falls back to SPP-R200II; for example "SPP-R310"
     * gives "SPP-R310", while "SPP-R999" gives "SPP-R200II".
     */
    private String getProductName(String target) {
        String retVal = "";

        if (target.equals("SPP-R200III"))
            retVal = "SPP-R200III";
        else if (target.equals("SPP-R210"))
            retVal = "SPP-R210";
        else if (target.equals("SPP-R215"))
            retVal = "SPP-R215";
        else if (target.equals("SPP-R220"))
            retVal = "SPP-R220";
        else if (target.equals("SPP-R300"))
            retVal = "SPP-R300";
        else if (target.equals("SPP-R310"))
            retVal = "SPP-R310";
        else if (target.equals("SPP-R318"))
            retVal = "SPP-R318";
        else if (target.equals("SPP-R400"))
            retVal = "SPP-R400";
        else if (target.equals("SPP-R410"))
            retVal = "SPP-R410";
        else if (target.equals("SPP-R418"))
            retVal = "SPP-R418";

        else if (target.equals("SPP-100II"))
            retVal = "SPP-100II";


        else if (target.equals("SRP-350III"))
            retVal = "SRP-350III";
        else if (target.equals("SRP-352III"))
            retVal = "SRP-352III";

        else if (target.equals("SRP-350plusIII"))
            retVal = "SRP-350plusIII";
        else if (target.equals("SRP-352plusIII"))
            retVal = "SRP-352plusIII";

        else if (target.equals("SRP-380"))
            retVal = "SRP-380";
        else if (target.equals("SRP-382"))
            retVal = "SRP-382";
        else if (target.equals("SRP-383"))
            retVal = "SRP-383";
        else if (target.equals("SRP-340II"))
            retVal = "SRP-340II";
        else if (target.equals("SRP-342II"))
            retVal = "SRP-342II";

        else if (target.equals("SRP-Q200"))
            retVal = "SRP-Q200";
        else if (target.equals("SRP-Q300"))
            retVal = "SRP-Q300";
        else if (target.equals("SRP-Q302"))
            retVal = "SRP-Q302";

        else if (target.equals("SRP-QE300"))
            retVal = "SRP-QE300";
        else if (target.equals("SRP-QE302"))
            retVal = "SRP-QE302";

        else if (target.equals("SRP-E300"))
            retVal = "SRP-E300";
        else if (target.equals("SRP-E302"))
            retVal = "SRP-E302";
        else if (target.equals("SRP-330II"))
            retVal = "SRP-330II";
        else if (target.equals("SRP-332II"))
            retVal = "SRP-332II";
        else if (target.equals("SRP-S300"))
            retVal = "SRP-S300";

        else if (target.equals("SRP-F310"))
            retVal = "SRP-F310";
        else if (target.equals("SRP-F312"))
            retVal = "SRP-F312";
        else if (target.equals("SRP-F310II"))
            retVal = "SRP-F310II";
        else if (target.equals("SRP-F312II"))
            retVal = "SRP-F312II";
        else if (target.equals("SRP-F313II"))
            retVal = "SRP-F313II";

        else if (target.equals("SRP-275III"))
            retVal = "SRP-275III";

        else if (target.equals("BK3-2"))
            retVal = "BK3-2";
        else if (target.equals("BK3-3"))
            retVal = "BK3-3";

        else if (target.equals("SLP X-Series"))
            retVal = "SLP X-Series";
        else if (target.equals("SLP-DX420"))
            retVal = "SLP-DX420";
        else if (target.equals("MSR"))
            retVal = "MSR";
        else if (target.equals("CashDrawer"))
            retVal = "CashDrawer";

        else if (target.equals("LocalSmartCardRW"))
            retVal = "LocalSmartCardRW";
        else if (target.equals("SmartCardRW"))
            retVal = "SmartCardRW";

        else
            retVal = "SPP-R200II";
        // Never returns an empty string, because the final else always assigns the fallback.
        return retVal;

    }

    /**
     * Collects the addresses of paired devices whose names start with SPP- and sets printRecent to
     * whether exactly one was found; checkPrinting reads both results.
     */
    private void checkBluetoothPairedOrNotWithPrintingDevice() {
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // With no paired devices the list is not cleared and printRecent keeps its old value.
            if (pairedDevices.size() > 0) {
                pairedPrinters.clear();
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName().toUpperCase().startsWith("SPP-")) {
                        // The contains check keeps an address from being stored twice.
                        if (!pairedPrinters.contains(device.getAddress())) {
                            pairedPrinters.add(device.getAddress());
                        }
                        // Re-evaluated after each SPP- device, so after the loop it is true only
                        // when the list holds exactly one address.
                        if (pairedPrinters.size() == 1) {
                            printRecent = true;
                            Log.i("newsdk", device.getAddress());
                        } else {
                            printRecent = false;
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the separator sized for the model. SPP-R210 names get Line and SPP-R310 names get the
     * shorter Line310, while any other model prints nothing.
     */
    public void setLine(String model) {
        if (model.startsWith("SPP-R210")) {

            PrintSPP210(Line + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

        } else if (model.startsWith("SPP-R310")) {

            PrintSPP210(Line310 + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
        }
    }


    /**
     * Prints the whole order. Names starting with "SPP-" go through PrintSPP210 and the claimed
     * JavaPOS printer; any other name goes through PrintSPP310 over the Bluetooth serial link. Any
     * JSON or printer exception stops the receipt where it happened and is reported to the
     * backend.
     */
    public void printReceipt(String printerModel) {
        try {
            // Stored first because PrintSPP210 and printTextTwoColumns branch on this field for
            // every line below.
            this.printerLogicalName = printerModel;
            if (printerModel.startsWith("SPP-")) {
                // Within the SPP- path only SPP-R210 and SPP-R310 names produce output, because
                // PrintSPP210 ignores other models.
                PrintSPP210("Welcome to " + jsonObj.getString("restaurantName") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                setLine(printerModel);

                PrintSPP210("Order Type: " + jsonObj.getString("orderType") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210(NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                PrintSPP210("Order No: " + jsonObj.getString("orderNo") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210(NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                String orderDate = jsonObj.getString("orderdate");
                // Reformats the order date from the first pattern to the second for the printed
                // line; the raw value stays in orderDate.
                String orderDateTime = Utils.convertDateFormat(orderDate, "dd/MM/yyyy hh:mm:ss a", "dd/MM/yyyy hh:mm a");
                Log.d("ORDER :", "ORDER :" + orderDateTime);

                // Needs at least one space in the date string; otherwise separated[1] throws and
                // the outer catch ends the receipt.
                String[] separated = orderDate.split(" ");
                String strDate = separated[0];
                String strTime = separated[1];

                PrintSPP210("Date Ordered: " + orderDateTime + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210(NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                // Only the exact value "Collection" gets the collection label; any other order
                // type, including an empty one, prints as a delivery time.
                if (jsonObj.getString("orderType") != null && jsonObj.getString("orderType").length() > 0 && jsonObj.getString("orderType").equals("Collection")) {
                    PrintSPP210("Collection Time: " + jsonObj.getString("contactTime") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                    PrintSPP210(NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                    setLine(printerModel);
                } else {
                    PrintSPP210("Delivery Time: " + jsonObj.getString("contactTime") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                    PrintSPP210(NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                    setLine(printerModel);

                }

                PrintSPP210("Customer Name: " + jsonObj.getString("customerName") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210(NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210("Contact No: " + jsonObj.getString("contactNo") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                setLine(printerModel);

                // These hold order-level values that each item repeats, so the loop below
                // overwrites them per item and the last item's values are the ones printed.
                float netTotal = 0;
                float discount = 0;
                float deliveryCharges = 0;
                float cardCharge = 0;
                int isOfferType = 0;
                if (jOrderItem != null && jOrderItem.length() > 0) {
                    float nettotal = 0;
                    for (int i = 0; i < jOrderItem.length(); i++) {
                        JSONObject jOrderItems = jOrderItem.getJSONObject(i);
                        int qty = jOrderItems.getInt("qty");
                        String ItemName = jOrderItems.getString("itemname");
                        float totalPrice = (float) jOrderItems.getDouble("totalprice");
                        // Overwritten on every pass; with two items the charges and net total of
                        // the second item are used.
                        discount = (float) jOrderItems.getDouble("discount");
                        deliveryCharges = (float) jOrderItems.getDouble("deliveryCharges");
                        cardCharge = (float) jOrderItems.getDouble("cardCharge");
                        netTotal = (float) jOrderItems.getDouble("nettotal");
                        isOfferType = jOrderItems.getInt("isOfferType");

                        // "price" must exist on each item even though only its type is read; a
                        // missing key throws and ends the receipt.
                        JSONObject JobjPrice = jOrderItems.getJSONObject("price");
                        String Pricetypes = JobjPrice.getString("type");
                        // Joins the "type" of each option with commas; for example, options
                        // "Cheese" and "Ham" give "Cheese,Ham", printed as "(Cheese,Ham)".
                        JSONArray JarrayMenuItemExtras = jOrderItems.getJSONArray("OptionList");
                        String allExtras = "";
                        for (int j = 0; j < JarrayMenuItemExtras.length(); j++) {
                            JSONObject JobjMenuItemExtrass = JarrayMenuItemExtras.getJSONObject(j);
                            if (allExtras.length() > 0) {
                                allExtras = allExtras + "," + JobjMenuItemExtrass.getString("type");
                            } else {
                                allExtras = JobjMenuItemExtrass.getString("type");
                            }
                        }

                        // The trailing comma can only appear when an option type itself ends with
                        // a comma, since the join never adds one at the end.
                        if (allExtras.length() > 0) {
                            if (allExtras.endsWith(",")) {
                                allExtras = allExtras.substring(0, allExtras.length() - 1);
                            }
                        }

                        // Item name on the left and formatted line total on the right, padded to
                        // the model's line width by printTextTwoColumns.
                        printTextTwoColumns(qty + " X " + ItemName, globalfunction.formatCurrency(totalPrice, jsonObj.getString("currencycode")) + NEXT_LINE);

                        if (allExtras != null && allExtras.length() > 0) {
                            PrintSPP210("(" + allExtras + ")" + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                        }
                    }
                    Log.e("Net Total", nettotal + "");
                }


                // Offers print with their quantity and redeem points, not prices, so they do not
                // affect the totals below.
                if (jOrderOffer != null && jOrderOffer.length() > 0) {
                    PrintSPP210("Selected Offers: " + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                    setLine(printerModel);

                    for (int i = 0; i < jOrderOffer.length(); i++) {
                        JSONObject jOrderOffers = jOrderOffer.getJSONObject(i);
                        int qty = jOrderOffers.getInt("qty");
                        String offertitle = jOrderOffers.getString("offertitle");
                        int redeemPoints = jOrderOffers.getInt("redeempoint");

                        PrintSPP210(qty + " X " + offertitle + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);

                        PrintSPP210("RedeemPoints: " + redeemPoints + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                    }

                }

                // Each charge line appears only when its value is above zero.
                if (deliveryCharges > 0) {
                    printTextTwoColumns("Delivery Charges", globalfunction.formatCurrency(deliveryCharges, jsonObj.getString("currencycode")) + NEXT_LINE);
                }
                // Offer type 2 labels the discount as redeemed stamps; any other type uses the
                // plain label. Both print only for a discount above zero.
                if (isOfferType == 2) {
                    if (discount > 0) {
                        printTextTwoColumns("Redeem Stamps Discount", globalfunction.formatCurrency(discount, jsonObj.getString("currencycode")) + NEXT_LINE);
                        setLine(printerModel);
                    }
                } else {

                    if (discount > 0) {
                        printTextTwoColumns("Discount", globalfunction.formatCurrency(discount, jsonObj.getString("currencycode")) + NEXT_LINE);
                        setLine(printerModel);
                    }

                }
                if (cardCharge > 0) {
                    printTextTwoColumns("Transaction Fee", globalfunction.formatCurrency(cardCharge, jsonObj.getString("currencycode")) + NEXT_LINE);
                }
                // Net Total is always printed, framed by separators, even when it is zero.
                setLine(printerModel);
                printTextTwoColumns("Net Total", globalfunction.formatCurrency(netTotal, jsonObj.getString("currencycode")) + NEXT_LINE);
                setLine(printerModel);

                // Card payments also print the payment status.
                if (jsonObj.getString("paymentMode") != null && jsonObj.getString("paymentMode").length() > 0) {
                    PrintSPP210(jsonObj.getString("paymentMode") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                    setLine(printerModel);

                    if (jsonObj.getString("paymentMode").equalsIgnoreCase("By Card")) {
                        PrintSPP210("Payment Status: " + jsonObj.getString("paymentStatus") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                        setLine(printerModel);
                    }
                }
                // Newlines in the note are replaced by spaces so that the comment stays on one
                // printed line.
                if (jsonObj.getString("note") != null && jsonObj.getString("note").length() > 0) {
                    PrintSPP210("Comment:" + jsonObj.getString("note").replace("\n", " ") + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                    setLine(printerModel);
                }
                // The address prints only for delivery orders and only once loadAddress has built
                // a non-empty destinationAddress.
                if (jsonObj.getString("orderType").equalsIgnoreCase("Delivery") && destinationAddress != null && destinationAddress.length() > 0) {
                    PrintSPP210("Address :" + NEXT_LINE + destinationAddress + NEXT_LINE, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                    setLine(printerModel);
                }


            } else {


                // Needs at least two whitespace-separated tokens, or nextToken throws and the
                // outer catch ends the receipt.
                String orderDate = jsonObj.getString("orderdate");
                StringTokenizer tokenizer = new StringTokenizer(orderDate);
                String date = tokenizer.nextToken();
                String time = tokenizer.nextToken();

                // The parse result is only logged; a ParseException is caught here and printing
                // carries on with the raw orderDate.
                SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                SimpleDateFormat readdate = new SimpleDateFormat("dd/MM/yyyy hh:mm");


                try {
                    Date splitDate = formatDate.parse(orderDate);
                    Log.e("Date", readdate.format(splitDate));
                    System.out.println("Time Display: " + readdate.format(splitDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Two blank lines are sent before the header.
                PrintSPP310("\n");
                PrintSPP310("\n");
                PrintSPP310("Welcome to " + jsonObj.getString("restaurantName"));
                PrintSPP310(Line);
                PrintSPP310("Order Type: " + jsonObj.getString("orderType") + NEXT_LINE);
                PrintSPP310("Order No: " + jsonObj.getString("orderNo") + NEXT_LINE);
                PrintSPP310("Date Ordered: " + orderDate);
                // Same collection rule as the other path, without the empty-string check.
                if (jsonObj.getString("orderType") != null && jsonObj.getString("orderType").equals("Collection")) {
                    PrintSPP310("Collection Time: " + jsonObj.getString("contactTime") + NEXT_LINE);
                } else {
                    PrintSPP310("Delivery Time: " + jsonObj.getString("contactTime") + NEXT_LINE);
                }
                PrintSPP310(Line);
                PrintSPP310("Customer Name: " + jsonObj.getString("customerName") + NEXT_LINE);
                PrintSPP310("Contact No: " + jsonObj.getString("contactNo"));
                PrintSPP310(Line);

                float netTotal = 0;
                float discount = 0;
                float deliveryCharges = 0;
                float cardCharge = 0;
                int isOfferType = 0;
                if (jOrderItem != null && jOrderItem.length() > 0) {
                    float nettotal = 0;
                    for (int i = 0; i < jOrderItem.length(); i++) {
                        JSONObject jOrderItems = jOrderItem.getJSONObject(i);
                        int qty = jOrderItems.getInt("qty");
                        String ItemName = jOrderItems.getString("itemname");
                        float totalPrice = (float) jOrderItems.getDouble("totalprice");
                        discount = (float) jOrderItems.getDouble("discount");
                        deliveryCharges = (float) jOrderItems.getDouble("deliveryCharges");
                        cardCharge = (float) jOrderItems.getDouble("cardCharge");
                        isOfferType = jOrderItems.getInt("isOfferType");

                        netTotal = (float) jOrderItems.getDouble("nettotal");

                        JSONObject JobjPrice = jOrderItems.getJSONObject("price");
                        String Pricetypes = JobjPrice.getString("type");
                        JSONArray JarrayMenuItemExtras = jOrderItems.getJSONArray("OptionList");
                        String allExtras = "";
                        // nettotal adds up the item prices for the log only; the printed total
                        // comes from the item field "nettotal".
                        nettotal += totalPrice;
                        for (int j = 0; j < JarrayMenuItemExtras.length(); j++) {
                            JSONObject JobjMenuItemExtrass = JarrayMenuItemExtras.getJSONObject(j);
                            if (allExtras.length() > 0) {
                                allExtras = allExtras + "," + JobjMenuItemExtrass.getString("type");
                            } else {
                                allExtras = JobjMenuItemExtrass.getString("type");
                            }
                        }

                        if (allExtras.length() > 0) {
                            if (allExtras.endsWith(",")) {
                                allExtras = allExtras.substring(0, allExtras.length() - 1);
                            }
                        }

                        // The price goes in brackets after the name with no padding, because
                        // PrintSPP310indiffformat only concatenates.
                        PrintSPP310indiffformat(qty + " X " + ItemName, " (" + globalfunction.formatCurrency(totalPrice, jsonObj.getString("currencycode")) + ")" + NEXT_LINE);
                        if (allExtras.length() > 0) {
                            PrintSPP310("(" + allExtras + ")" + NEXT_LINE);
                        }


                    }

                    Log.e("Net Total", nettotal + "");
                }


                if (jOrderOffer != null && jOrderOffer.length() > 0) {
                    PrintSPP310("Selected Offers: " + NEXT_LINE);

                    PrintSPP310(Line + NEXT_LINE);


                    for (int i = 0; i < jOrderOffer.length(); i++) {
                        JSONObject jOrderOffers = jOrderOffer.getJSONObject(i);
                        int qty = jOrderOffers.getInt("qty");
                        String offertitle = jOrderOffers.getString("offertitle");
                        int redeemPoints = jOrderOffers.getInt("redeempoint");

                        PrintSPP310(qty + " X " + offertitle);

                        PrintSPP310("RedeemPoints : " + redeemPoints);
                    }

                }

                if (deliveryCharges > 0) {
                    PrintSPP310indiffformat("Delivery Charges", globalfunction.formatCurrency(deliveryCharges, jsonObj.getString("currencycode")) + NEXT_LINE);
                }
                if (cardCharge > 0) {
                    PrintSPP310indiffformat("Transaction Fee", globalfunction.formatCurrency(cardCharge, jsonObj.getString("currencycode")) + NEXT_LINE);
                }

                // In this path the stamps discount line prints even when the discount is zero; the
                // other path requires a value above zero.
                if (isOfferType == 2) {

                    PrintSPP310indiffformat("Redeem Stamps Discount", "(" + globalfunction.formatCurrency(discount, jsonObj.getString("currencycode")) + " ) " + NEXT_LINE);

                } else {

                    if (discount > 0) {
                        PrintSPP310indiffformat("Discount", " (" + globalfunction.formatCurrency(discount, jsonObj.getString("currencycode")) + " )" + NEXT_LINE);

                    }
                }


                // Net Total is always printed, whatever its value.
                PrintSPP310indiffformat("Net Total", "(" + globalfunction.formatCurrency(netTotal, jsonObj.getString("currencycode")) + ")");
                PrintSPP310(Line);

                if (jsonObj.getString("paymentMode") != null && jsonObj.getString("paymentMode").length() > 0) {
                    PrintSPP310(jsonObj.getString("paymentMode"));
                    PrintSPP310(Line);

                    if (jsonObj.getString("paymentMode").equalsIgnoreCase("By Card")) {
                        PrintSPP310("Payment Status: " + jsonObj.getString("paymentStatus"));
                        PrintSPP310(Line);
                    }
                }
                if (jsonObj.getString("note") != null && jsonObj.getString("note").length() > 0) {
                    PrintSPP310("Comment: " + jsonObj.getString("note") + NEXT_LINE);
                    PrintSPP310(Line);
                }
                if (jsonObj.getString("orderType").equalsIgnoreCase("Delivery") && destinationAddress != null && destinationAddress.length() > 0) {
                    PrintSPP310("Address :" + NEXT_LINE);
                    PrintSPP310(destinationAddress + NEXT_LINE);
                    PrintSPP310(Line);
                }

                // After a receipt on this path, the whole order JSON is posted as a report, flag
                // 220.
                try {
                    JSONObject obj = new JSONObject();
                    String errorText = "Print Button Click Event Model 310  :" + jsonObj.toString();
                    obj.put("errorText", errorText);
                    new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
                } catch (Exception el) {
                    el.printStackTrace();
                }

            }
        } catch (Exception e) {
            // Any exception above lands here, so the lines already sent stay printed and the rest
            // of the receipt is dropped; only the message is reported.
            try {
                JSONObject obj = new JSONObject();
                String errorText = "Print Button Click Try Catch Exception  :" + e.getMessage();
                obj.put("errorText", errorText);
                new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
            } catch (Exception el) {
                el.printStackTrace();
            }
            Log.e("ERROR", "Printing", e);
        }
    }

    /**
     * Chooses the text size for printText from the model: 1 for SPP-R210 and 9 for SPP-R310. Any
     * other printerLogicalName, including the empty start value, prints nothing.
     */
    public void PrintSPP210(String print, int alignment, int attribute) {
        if (printerLogicalName.startsWith("SPP-R210")) {
            printText(print, alignment, attribute, 1);
        } else if (printerLogicalName.startsWith("SPP-R310")) {
            printText(print, alignment, attribute, 9);
        }
    }

    /**
     * Builds one text command (CP437 code page, left aligned, large size, device font B) around
     * the given text and sends its bytes over the Bluetooth serial link. Nothing is sent to
     * posPrinter on this path.
     */
    public void PrintSPP310(String print) {

        new TextControlSequence() {

            @Override
            public byte[] getCommand() {
                return new byte[]{0x1d, 0x21, 9};
            }
        };

        Printer printer = TextPrinterBuilder
                .aPrinterBuilder()
                .withCodePage(CodePage.CP_437_USA)
                .withGeneralControlSequence(Alignment.LEFT)
                .withTextControlSequence(CharacterSize.LARGE)
                .withTextControlSequence(DeviceFont.DEVICE_FONT_B)
                .buildPrinter(print);

        // Nothing here checks the connection first; send is called whatever the link state is.
        bluetoothSPP.send(printer.getCommand(), false);
    }


    /**
     * Same command as PrintSPP310, but centred and with left and right joined with no padding; for
     * example, "Net Total" and "(X)" print as "Net Total(X)".
     */
    public void PrintSPP310indiffformat(String left, String right) {

        new TextControlSequence() {

            @Override
            public byte[] getCommand() {
                return new byte[]{0x1d, 0x21, 9};
            }
        };

        Printer printer = TextPrinterBuilder
                .aPrinterBuilder()
                .withCodePage(CodePage.CP_437_USA)
                .withGeneralControlSequence(Alignment.CENTER)
                .withTextControlSequence(CharacterSize.LARGE)
                .withTextControlSequence(DeviceFont.DEVICE_FONT_B)
                .buildPrinter(left + right);

        bluetoothSPP.send(printer.getCommand(), false);
    }

    /**
     * Stop the Bluetooth SPP service
     */
    @Override
    protected void onPause() {

        // bluetoothSPP is created at the end of Init, so the null check only matters if Init threw
        // before reaching it.
        if (bluetoothSPP != null) {
            bluetoothSPP.stopService();
        }

        super.onPause();
    }


    /**
     * Starts the Bluetooth serial service if needed and auto-connects to a device whose name
     * contains "SPP-". Any connection failure is reported and the auto-connect is tried again.
     */
    private void connect() {

        // With Bluetooth off or missing, no connection is tried; only a report is posted.
        if (bluetoothSPP.isBluetoothEnabled() && bluetoothSPP.isBluetoothAvailable()) {
            // The service is set up and started only once; later calls find it available and skip
            // to connecting.
            if (!bluetoothSPP.isServiceAvailable()) {
                bluetoothSPP.setupService();
                bluetoothSPP.startService(false);
            }
            if (bluetoothSPP.isServiceAvailable()) {
                Log.v("sams", "+++ Connecting device +++");
                // These listeners only log, so a connection that succeeds changes no state in this
                // class.
                bluetoothSPP.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
                    public void onAutoConnectionStarted() {
                        Log.v("sams", "+++ Bluetooth device connected +++");
                    }

                    public void onNewConnection(String name, String address) {
                        Log.v("sams", "+++ New connection on '" + name + " :: " + address + "' +++");
                    }
                });

                bluetoothSPP.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
                    public void onDeviceConnected(String name, String address) {
                        Log.i(TAG, "onDeviceConnected: " + name + " - " + address);
                    }

                    public void onDeviceDisconnected() {
                        Log.i(TAG, "onDeviceDisconnected: ");
                    }

                    // Each failure reports and then calls autoConnect again, and this callback
                    // sets no limit on retries.
                    public void onDeviceConnectionFailed() {
                        try {
                            JSONObject obj = new JSONObject();
                            String errorText = "onDeviceConnectionFailed  :";
                            obj.put("errorText", errorText);
                            new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        Log.i(TAG, "onDeviceConnectionFailed: ");
                        bluetoothSPP.autoConnect("SPP-");
                    }
                });

                bluetoothSPP.autoConnect("SPP-");
            }
        } else {
            //not available
            try {
                JSONObject obj = new JSONObject();
                String errorText = "else  :";
                obj.put("errorText", errorText);
                new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
    }


    /**
     * With printRecent false, it unpairs every collected printer address, clears the list, marks
     * printRecent true and opens the system Bluetooth settings so that a printer can be paired
     * again.
     */
    private void checkPrinting() {
        if (printRecent) {
            new Thread() {
                @Override
                public void run() {
                }
            }.start();
        } else {
            for (String ad : pairedPrinters) {
                BluetoothUtil.unpairMac(ad);
            }
            pairedPrinters.clear();

            printRecent = true;
            // printRecent is set before leaving, so the next call takes the first branch.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }

    }


    /**
     * Initialise the controls
     */
    private void Init() {

        // Both typefaces must be loaded before the setTypeface calls below use them.
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);
        txtContactNo = (TextView) findViewById(R.id.txtContactNo);
        ((TextView) findViewById(R.id.txtHeader)).setText("ORDERS");
        ((TextView) findViewById(R.id.txtHeader)).setTypeface(tf_Helvetica_Bold);
        findViewById(R.id.imgLogo).setVisibility(View.VISIBLE);
        // The logo is fetched with Picasso only when a logo URL is stored; otherwise the layout's
        // image stays in place.
        if (!PrefUtils.getRestaruantLogo(prefs).isEmpty()) {
            Picasso.with(context).load(PrefUtils.getRestaruantLogo(prefs)).into((ImageView) findViewById(R.id.imgLogo));
        }
        findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
        // The back arrow and the system back key both end in backEvent, so both return the same
        // result code and order type.
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backEvent();
            }
        });


        imgStatusArrw = (ImageView) findViewById(R.id.imageView1);
        imgSubStatusArrw = (ImageView) findViewById(R.id.imageView);

        txtName = (TextView) findViewById(R.id.NamesText);

        txtName.setTypeface(tf_Helvetica_Medium);

        txtOrderNumber = (TextView) findViewById(R.id.orderNumber);
        txtOrderNumber.setTypeface(tf_Helvetica_Medium);

        txtPrice = (TextView) findViewById(R.id.PriceText);
        txtPrice.setTypeface(tf_Helvetica_Medium);

        txtNewOrder = (TextView) findViewById(R.id.txtNewOrder);

        txtPaymentModes = (TextView) findViewById(R.id.txtPaymentModes);
        txtPaymentModes.setTypeface(tf_Helvetica_Medium);

        txtOrderTypes = (TextView) findViewById(R.id.txtOrderTypes);
        txtOrderTypes.setTypeface(tf_Helvetica_Medium);

        txtLocationName = (TextView) findViewById(R.id.txtLocationName);
        txtLocationName.setTypeface(tf_Helvetica_Medium);

        txtDeliveryTime = (TextView) findViewById(R.id.txtDeliveryTime);
        txtDeliveryTime.setTypeface(tf_Helvetica_Medium);

        txtComment = (TextView) findViewById(R.id.txtComment);
        txtComment.setTypeface(tf_Helvetica_Medium);

        txtPreStatus = (TextView) findViewById(R.id.txtPreStatus);
        txtPreStatus.setTypeface(tf_Helvetica_Medium);

        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtAddress.setTypeface(tf_Helvetica_Medium);

        txtOrderStatus = (TextView) findViewById(R.id.txtOrderStatus);
        txtOrderSubStatus = (TextView) findViewById(R.id.txtOrderSubStatus);
        txtOrderStatus.setTypeface(tf_Helvetica_Medium);
        txtOrderSubStatus.setTypeface(tf_Helvetica_Medium);

        Button btnPrint = (Button) findViewById(R.id.btnPrinttwo);
        btnPrint.setTypeface(tf_Helvetica_Bold);
        ImageView btnPrintImage = (ImageView) findViewById(R.id.imgPrint);
        // The print button and print icon are made visible only for user type 1; no other code
        // here changes their visibility.
        if (PrefUtils.getUserType(prefs) == 1) {
            btnPrint.setVisibility(View.VISIBLE);
            btnPrintImage.setVisibility(View.VISIBLE);
        }

        llOrderStatus = (LinearLayout) findViewById(R.id.llOrderStatus);
        // Choosing the main status resets OrderSubStatusType to 1 before the popup opens; the
        // popup only opens once statuses are loaded.
        llOrderStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderSubStatusType = 1;
                // Guards the popup against an empty or missing list, which would show nothing to
                // choose.
                if (jOrderStatus != null && jOrderStatus.length() > 0) {
                    PopupForOrderStatus(llOrderStatus, "OrderStatus", jOrderStatus, 1, imgStatusArrw);
                }
            }
        });


        llOrderSubStatus = (LinearLayout) findViewById(R.id.llOrderSubStatus);
        // Opens the sub-status list when the chosen status has sub-statuses (type 2) and the
        // driver list otherwise.
        llOrderSubStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OrderSubStatusType == 2) {
                    PopupForOrderStatus(llOrderSubStatus, "OrderSubStatus", jOrderSubStatus, 2, imgSubStatusArrw);
                } else {
                    PopupForOrderStatus(llOrderSubStatus, "OrderSubStatus", jDeliveryDriverList, 3, imgSubStatusArrw);
                }
            }
        });

        Button btnDirection = (Button) findViewById(R.id.btnDirection);
        btnDirection.setTypeface(tf_Helvetica_Bold);
        // Hands the map screen the short address, the full multi-line address, the customer name
        // and the raw coordinate strings from loadAddress.
        btnDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                Intent i = new Intent(activity, locationmapActivity.class);
                i.putExtra("address", destAddress);
                i.putExtra("fullAddress", destinationAddress);
                i.putExtra("name", txtName.getText().toString());
                i.putExtra("latitude", destLati);
                i.putExtra("longitude", destLang);
                startActivity(i);

                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }
        });

        Button btnChangeStatus = (Button) findViewById(R.id.btnChangeStatus);
        btnChangeStatus.setTypeface(tf_Helvetica_Bold);
        // All checks on the selection happen inside requestForChangeStatus, so this handler only
        // adds the click effect.
        btnChangeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                requestForChangeStatus();
            }
        });


        ((TextView) findViewById(R.id.txt_ItemHeader)).setTypeface(tf_Helvetica_Bold);
        ((TextView) findViewById(R.id.txt_PriceHeader)).setTypeface(tf_Helvetica_Bold);
        ((TextView) findViewById(R.id.txt_QtyHeader)).setTypeface(tf_Helvetica_Bold);
        ((TextView) findViewById(R.id.txt_TotalHeader)).setTypeface(tf_Helvetica_Bold);


        // Containers that loadMenuItem, loadOfferItem and setCharges fill once the detail response
        // arrives.
        tblMenuItem = (LinearLayout) findViewById(R.id.tbl_menuItem);

        tbl_Offers = (LinearLayout) findViewById(R.id.tbl_Offers);


        lnr_DeliveryCharge = (LinearLayout) findViewById(R.id.linDeliveryCharge);
        lnr_TransactionCharge = (LinearLayout) findViewById(R.id.linTransactionCharge);
        lnr_Discount = (LinearLayout) findViewById(R.id.linDiscountCharge);
        lnr_TotalAmount = (LinearLayout) findViewById(R.id.linTotalAmount);

        txt_DeliveryChargeLbl = (TextView) findViewById(R.id.txt_DelChargeLbl);
        txt_TransactionChargeLbl = (TextView) findViewById(R.id.txt_TransChargeLbl);
        txt_DiscountLbl = (TextView) findViewById(R.id.txt_DiscountLbl);

        txt_TotalAmountLbl = (TextView) findViewById(R.id.txt_TotalAmountLbl);

        txt_DeliveryCharge = (TextView) findViewById(R.id.txt_DelCharge);
        txt_TransactionCharge = (TextView) findViewById(R.id.txt_TransCharge);
        txt_Discount = (TextView) findViewById(R.id.txt_Discount);
        txt_TotalAmount = (TextView) findViewById(R.id.txt_TotalAmount);

        txt_DeliveryChargeLbl.setTypeface(tf_Helvetica_Medium);
        txt_DeliveryCharge.setTypeface(tf_Helvetica_Medium);

        txt_TransactionChargeLbl.setTypeface(tf_Helvetica_Medium);
        txt_TransactionCharge.setTypeface(tf_Helvetica_Medium);

        txt_DiscountLbl.setTypeface(tf_Helvetica_Medium);

        txt_TotalAmountLbl.setTypeface(tf_Helvetica_Medium);

        txt_TotalAmountLbl.setTypeface(tf_Helvetica_Bold);
        txt_TotalAmount.setTypeface(tf_Helvetica_Bold);

        // Created here so that PrintSPP310, connect and onPause all share one serial connection
        // object.
        bluetoothSPP = new BluetoothSPP(this);

    }


    /**
     * Bind all the status with this page parameters
     *
     * @param jsonObj order details
     */
    private void loadPreviousStatusData(JSONObject jsonObj) {
        // Any missing key throws and skips every step after it, including the status preselection.
        try {

            // The previous ids drive the preselection below; orderId is also what requestForDetail
            // sends.
            preOrderStatusId = jsonObj.getInt("orderstatusId");
            preOrderSubStatusId = jsonObj.getInt("suborderstatusId");
            preDeliverydriverId = jsonObj.getInt("deliverydriverId");
            orderId = jsonObj.getInt("orderId");

            txtName.setText(jsonObj.getString("customerName"));
            txtOrderNumber.setText(jsonObj.getString("orderNo"));

            // Blank or whitespace-only contact numbers hide the field instead of showing an empty
            // label.
            if (jsonObj.getString("contactNo").trim().length() > 0) {
                txtContactNo.setTypeface(tf_Helvetica_Medium);
                txtContactNo.setVisibility(View.VISIBLE);
                txtContactNo.setText("Contact No: " + jsonObj.getString("contactNo"));
            } else {
                txtContactNo.setVisibility(View.GONE);
            }

            // Header price comes from the order's netTotal, formatted with the order's currency
            // code.
            txtPrice.setText(globalfunction.formatCurrency((float) jsonObj.getDouble("netTotal"), jsonObj.getString("currencycode")));

            // Restaurant id 147 labels the time as a collection time and other positive ids label
            // it as a delivery time; with no positive restaurant id the field is left as the
            // layout has it.
            if (PrefUtils.getRestaruantId(prefs) > 0) {

                if (PrefUtils.getRestaruantId(prefs) == 147) {
                    deliveryTime = jsonObj.getString("contactTime");
                    if (jsonObj.has("contactTime") && jsonObj.getString("contactTime").length() > 0) {
                        txtDeliveryTime.setText("Collection Time- " + deliveryTime);
                    } else {
                        txtDeliveryTime.setVisibility(View.GONE);
                    }
                } else {
                    deliveryTime = jsonObj.getString("contactTime");
                    if (jsonObj.has("contactTime") && jsonObj.getString("contactTime").length() > 0) {
                        txtDeliveryTime.setText("Delivery Time- " + deliveryTime);
                    } else {
                        txtDeliveryTime.setVisibility(View.GONE);
                    }
                }
            }


            // The note is shown only when the key exists and is non-empty.
            if (jsonObj.has("note") && jsonObj.getString("note").length() > 0) {
                txtComment.setText("Comment- " + jsonObj.getString("note"));
            } else {
                txtComment.setVisibility(View.GONE);
            }

            txtLocationName.setText(jsonObj.getString("locationName"));

            if (jsonObj.getString("paymentMode").length() > 0) {
                txtPaymentModes.setVisibility(View.VISIBLE);
                // Card payments also show the payment status in brackets.
                if (jsonObj.getString("paymentMode").equalsIgnoreCase("By Card")) {
                    txtPaymentModes.setText(jsonObj.getString("paymentMode") + " (" + jsonObj.getString("paymentStatus") + ")");
                } else {
                    txtPaymentModes.setText(jsonObj.getString("paymentMode"));
                }
            } else {
                txtPaymentModes.setVisibility(View.GONE);
            }


            if (jsonObj.getString("orderType").length() > 0) {
                txtOrderTypes.setText(jsonObj.getString("orderType"));
            } else {
                txtOrderTypes.setVisibility(View.GONE);
            }

            // The new-order badge shows only when isNewOrder is exactly 1.
            if (jsonObj.getInt("isNewOrder") == 1) {
                txtNewOrder.setVisibility(View.VISIBLE);
            } else {
                txtNewOrder.setVisibility(View.GONE);
            }


            // Statuses come from a JSON array stored in preferences, not from the order itself.
            if (PrefUtils.getOrderStatus(prefs) != null && PrefUtils.getOrderStatus(prefs).trim().length() > 0) {

                JSONObject jorder = null;
                jOrderStatus = new JSONArray();
                JSONArray joStatus = new JSONArray(PrefUtils.getOrderStatus(prefs));
                for (int i = 0; i < joStatus.length(); i++) {
                    jorder = joStatus.getJSONObject(i);
                    // A status is kept once for each userType entry that equals the current user
                    // type, so a status that lists the same type twice is added twice.
                    JSONArray jaUserType = jorder.getJSONArray("userType");
                    for (int j = 0; j < jaUserType.length(); j++) {
                        JSONObject jobj = jaUserType.getJSONObject(j);
                        if (jobj.getInt("userType") == PrefUtils.getUserType(prefs)) {
                            jOrderStatus.put(jorder);
                        }
                    }
                    // Preselection runs for every stored status, not just the filtered ones, and
                    // it fires on the status whose id equals the previous status id.
                    if (PrefUtils.getUserType(prefs) != 3) {
                        if (preOrderStatusId != 0 && jorder.getInt("orderStatusId") == preOrderStatusId) {
                            this.orderStatusId = preOrderStatusId;
                            // Reuses the popup pick logic, so the sub-status or driver list and
                            // hasSubStatus are set up exactly as if the user had picked it.
                            popUpSelectionEvent("OrderStatus", jorder);

                            if (!jorder.getBoolean("showdeliverydriver")) {

                                JSONArray jaSubStatus = jorder.getJSONArray("subStatus");
                                // Picks the sub-status matching the previous sub-status id and
                                // stops at the first match.
                                for (int k = 0; k < jaSubStatus.length(); k++) {
                                    JSONObject jsub = jaSubStatus.getJSONObject(k);
                                    if (jsub.getInt("orderStatusId") == preOrderSubStatusId) {
                                        OrderSubStatusType = 2;
                                        popUpSelectionEvent("OrderSubStatus", jsub);
                                        break;
                                    }
                                }
                            } else {
                                // Picks the driver whose userId matches the previous driver id and
                                // stops at the first match.
                                JSONArray jaSubStatus = jorder.getJSONArray("deliveryDriverList");
                                for (int k = 0; k < jaSubStatus.length(); k++) {
                                    JSONObject jsub = jaSubStatus.getJSONObject(k);
                                    if (jsub.getInt("userId") == preDeliverydriverId) {
                                        OrderSubStatusType = 3;
                                        popUpSelectionEvent("OrderSubStatus", jsub);
                                        break;
                                    }
                                }
                            }
                        }

                    } else {
                        // For user type 3 the status is fixed to operation 1 and status id 7,
                        // whatever the list holds.
                        operationType = 1;
                        orderStatusId = 7;
                    }

                }

                if (PrefUtils.getUserType(prefs) == 3) {
                    // With at most one permitted status, both selectors are hidden and the button
                    // reads "ORDER DELIVERED", so one tap sends the fixed status.
                    if (jOrderStatus == null || jOrderStatus.length() <= 1) {
                        operationType = 1;
                        orderStatusId = 7;
                        llOrderStatus.setVisibility(View.GONE);
                        llOrderSubStatus.setVisibility(View.GONE);
                        ((Button) findViewById(R.id.btnChangeStatus)).setText("ORDER DELIVERED");
                    } else {
                        // With more than one permitted status, the status selector is shown and
                        // the sub-status selector stays hidden.
                        for (int i = 0; i < jOrderStatus.length(); i++) {
                            jorder = jOrderStatus.getJSONObject(i);

                            if (!jorder.getBoolean("showdeliverydriver")) {

                                JSONArray jaSubStatus = jorder.getJSONArray("subStatus");
                                llOrderStatus.setVisibility(View.VISIBLE);
                                ((Button) findViewById(R.id.btnChangeStatus)).setText("CHANGE STATUS");
                                if (jaSubStatus != null && jaSubStatus.length() > 0) {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                } else {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                }
                                // Returns at the first permitted status without a driver list,
                                // which skips the remaining statuses.
                                return;
                            } else {
                                JSONArray jaSubStatus = jorder.getJSONArray("deliveryDriverList");
                                llOrderStatus.setVisibility(View.VISIBLE);
                                ((Button) findViewById(R.id.btnChangeStatus)).setText("CHANGE STATUS");
                                if (jaSubStatus != null && jaSubStatus.length() > 0) {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                } else {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                }
                            }

                        }
                    }
                } else {
                    ((Button) findViewById(R.id.btnChangeStatus)).setText("CHANGE STATUS");

                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to get the details of particular order
     */
    private void requestForDetail() {
        try {

            // This local object shadows the order field; it carries only the order id.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("OrderId", orderId);
            Log.d("System out", "req:" + jsonObj.toString());
            // The reply comes back through setBackApiResponse with flag 103.
            new HttpHelper(activity, 103, "", null).execute("POST", "https://ordering-backend.example/RestaurantAPI.asmx/getOrdersInfoForDeliveryApp", jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for change the order status, Order Sub status or got the details of delivery driver
     */
    private void requestForChangeStatus() {
        try {

            // The checks run in order and stop at the first failure: status first, then the
            // sub-status or driver that hasSubStatus calls for.
            if (orderStatusId == 0) {
                cm.showAlert("Please select order status");
                return;
            }

            if (hasSubStatus == 1 && orderSubStatusId == 0) {
                cm.showAlert("Please select order substatus");
                return;
            }

            if (hasSubStatus == 2 && deliveryDriverId == 0) {
                cm.showAlert("Please select delivery boy");
                return;
            }

            // Every id goes out as a string and restaurantId as a number; the ids of the path not
            // taken are sent as 0.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("orderId", orderId + "");
            jsonObj.put("orderstatusId", orderStatusId + "");
            jsonObj.put("suborderstatusId", orderSubStatusId + "");
            jsonObj.put("deliverydriverId", deliveryDriverId + "");
            jsonObj.put("statuschangedBy", PrefUtils.getUser(prefs) + "");
            jsonObj.put("operation", operationType + "");
            jsonObj.put("restaurantId", PrefUtils.getRestaruantId(prefs));

            Log.d("System out", "req:" + jsonObj.toString() + ", hasSubstatus:" + hasSubStatus + ", preOrderStatus:" + preOrderStatusId + ", preorderSubStatus:" + preOrderSubStatusId + ", predriverId:" + preDeliverydriverId);

            // The reply comes back through setBackApiResponse with flag 104.
            new HttpHelper(activity, 104, "", null).execute("POST", "https://ordering-backend.example/RestaurantAPI.asmx/updateOrderStatusForDeliveryApp", jsonObj.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a full-width list popup under the anchor. Tapping a row passes that row's JSON and the
     * flag to popUpSelectionEvent, then dismisses the popup. The arrow icon turns when the anchor
     * sits in the lower half of the screen.
     */
    private void PopupForOrderStatus(LinearLayout view, final String flag, final JSONArray Array, final int statusType, final ImageView imgView) {
        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.item_popup,
                    null);

            ListView listStatus = (ListView) layout
                    .findViewById(R.id.listView_notice_type);
            Log.d("System out", "OrderSubStatusType:" + OrderSubStatusType);
            // statusType tells the adapter which list it is rendering: 1 for statuses, 2 for
            // sub-statuses, 3 for drivers.
            AdpOrderStatus adpNoticeType = new AdpOrderStatus(activity, Array, statusType);
            listStatus.setAdapter(adpNoticeType);

            listStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        // The row position indexes the same array the adapter was built from, so
                        // the tapped row and the JSON passed on always match.
                        JSONObject jsonObject = Array.getJSONObject(position);
                        popUpSelectionEvent(flag, jsonObject);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Filled with the anchor's screen position; the dismiss listener reads it later to
            // decide whether to rotate the arrow back.
            int[] location = new int[2];

            view.getLocationOnScreen(location);
            int point = metrics.widthPixels;

            popupWindow = new PopupWindow(this);
            popupWindow.setContentView(layout);
            Log.d("System out", "width:" + point);
            // The popup takes the full screen width.
            popupWindow.setWidth(point);
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            // Undoes the rotation only in the lower-half case, the same case in which it was
            // applied below.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (location[1] >= metrics.heightPixels / 2) {
                        imgView.setRotation(90);
                    }
                }
            });

            // A background drawable lets a focusable popup close when the user touches outside it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());

            int popupHeight = objGlb.getStatusBarHeight();
            // Turn the arrow when the anchor sits in the lower half of the screen
            if (location[1] >= metrics.heightPixels / 2) {
                imgView.setRotation(270);
            }
            popupWindow.showAsDropDown(view, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        backEvent();
    }

    /**
     * Applies a choice from a popup or from the preselection. A main status stores its id and
     * operation and loads either its sub-status list or its driver list. A sub choice stores
     * either a sub-status id or a driver id and clears the other.
     */
    private void popUpSelectionEvent(String flag, JSONObject json) {
        try {
            if (flag.equalsIgnoreCase("OrderStatus")) {
                txtOrderStatus.setText(json.getString("orderStatusTitle"));
                orderStatusId = json.getInt("orderStatusId");
                operationType = json.getInt("operation");
                // showdeliverydriver decides the follow-up list: false means sub-statuses and
                // hasSubStatus 1, true means drivers and hasSubStatus 2.
                if (!json.getBoolean("showdeliverydriver")) {
                    OrderSubStatusType = 2;
                    jOrderSubStatus = json.getJSONArray("subStatus");
                    txtOrderSubStatus.setText("Select status");
                    if (jOrderSubStatus != null && jOrderSubStatus.length() > 0) {
                        llOrderSubStatus.setVisibility(View.VISIBLE);
                        hasSubStatus = 1;
                    } else {
                        hasSubStatus = -1;
                        orderSubStatusId = 0;
                        deliveryDriverId = 0;
                        jOrderSubStatus = null;
                        llOrderSubStatus.setVisibility(View.GONE);
                    }
                } else {
                    OrderSubStatusType = 3;
                    jDeliveryDriverList = json.getJSONArray("deliveryDriverList");
                    txtOrderSubStatus.setText("Select delivery driver");
                    if (jDeliveryDriverList != null && jDeliveryDriverList.length() > 0) {
                        llOrderSubStatus.setVisibility(View.VISIBLE);
                        hasSubStatus = 2;
                    } else {
                        hasSubStatus = -1;
                        orderSubStatusId = 0;
                        deliveryDriverId = 0;
                        jDeliveryDriverList = null;
                        llOrderSubStatus.setVisibility(View.GONE);
                    }
                }
            } else {

                // OrderSubStatusType tells a sub-status row (read by "orderStatusId") from a
                // driver row (read by "userId" and shown by "firstName").
                if (OrderSubStatusType == 2) {
                    txtOrderSubStatus.setText(json.getString("orderStatusTitle"));
                    orderSubStatusId = json.getInt("orderStatusId");
                    deliveryDriverId = 0;
                } else {
                    orderSubStatusId = 0;
                    txtOrderSubStatus.setText(json.getString("firstName"));
                    deliveryDriverId = json.getInt("userId");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a full-screen popup with a WebView that draws a driving route to the delivery
     * coordinates using the Google Maps JavaScript API. The map is loaded only when online, and a
     * close button dismisses the popup.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showMap(final Activity context) {

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        final PopupWindow popup;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.mappopup, null);


        WebView webView = (WebView) layout.findViewById(R.id.webView4);

        if (globalfunction.isOnline()) {

            JSONObject jObjCurrLoc = PrefUtils.getCurrentLocation(prefs);
            String latitudes = "", langitudes = "";

            // The route origin is set only when a current location is stored; otherwise latitudes
            // and langitudes stay empty.
            if (jObjCurrLoc != null) {
                try {

                    latitudes = "51.4801034";
                    langitudes = "-3.1736487";

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The destination coordinates are inserted as raw text, so destLati and destLang must
            // hold plain numbers for the script to run.
            String map = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng("
                    + destLati
                    + ","
                    + destLang
                    + "); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); directionsDisplay.setMap(map); calcRoute(); } function calcRoute() { var start = new google.maps.LatLng("
                    + latitudes
                    + ","
                    + langitudes
                    + "); var end = new google.maps.LatLng("
                    + destLati
                    + ","
                    + destLang
                    + "); var request = { origin:start, destination:end, travelMode: google.maps.DirectionsTravelMode.DRIVING }; directionsService.route(request, function(result, status) { if (status == google.maps.DirectionsStatus.OK) { directionsDisplay.setDirections(result); } }); } </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";

            Log.i("System out", "map:" + map);

            // Clearing cache, history, form data and view before loading keeps content from an
            // earlier map out of this one.
            webView.clearCache(false);
            webView.clearHistory();
            webView.clearFormData();
            webView.clearView();

            // JavaScript must be enabled for the inline map script to run.
            webView.setWebViewClient(new myWebClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, map, "text/html", "UTF-8", null);
        }

        // The popup is shown even when offline; in that case the WebView stays empty.
        popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);

        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                popup.dismiss();
            }
        });

    }

    @Override
    public void setBackApiResponse(String result, int flag) {
        super.setBackApiResponse(result, flag);
        // Flag 103 is the order detail reply, 104 the status update reply and 220 a crash-report
        // reply, which is only logged.
        switch (flag) {
            case 103:
                Log.d("System out", "orderDetail_repsonse:" + result);
                parseOrderHistoryResponse(result);
                break;
            case 104:
                Log.d("System out", "statusUpdate_repsonse:" + result);
                parseStatusResponse(result);
                break;
            case 220:
                Log.d("OrderDetailsActivity :", "OrderDetailsActivity :" + result);

                break;
        }
    }

    /**
     * This method is used for read response after changing the order status
     *
     * @param result server response
     */
    private void parseStatusResponse(String result) {
        try {

            JSONObject jsonObject = new JSONObject(result);
            // The reply wraps its real payload as a JSON string under "d", so it is parsed twice.
            JSONObject jobj = new JSONObject(jsonObject.getString("d"));

            // Only a "success" status arms the redirect; both outcomes show the server's "result"
            // text.
            if (jobj.getString("status").equalsIgnoreCase("success")) {
                alertFlag = "redirect";
                cm.showAlert(jobj.getString("result"));
            } else {
                cm.showAlert(jobj.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for Read response
     *
     * @param result server response
     */
    private void parseOrderHistoryResponse(String result) {
        try {

            JSONObject jsonObject = new JSONObject(result);
            // Same double parse as the status reply: the payload is a JSON string under "d".
            JSONObject jobj = new JSONObject(jsonObject.getString("d"));

            if (jobj.getString("status").equalsIgnoreCase("success")) {
                JSONObject jsonObj = jobj.getJSONObject("result");
                Log.e("Json Response", jsonObj + "");
                // Items are stored only when non-empty, so an empty list leaves jOrderItem as it
                // was, null on first load.
                if (jsonObj.getJSONArray("orderedItems") != null && jsonObj.getJSONArray("orderedItems").length() > 0) {
                    jOrderItem = jsonObj.getJSONArray("orderedItems");
                }
                // Offers and delivery address are required; a missing key throws and skips every
                // load call below.
                jOrderOffer = jsonObj.getJSONArray("orderedOffers");
                jObjDeliveryAddress = jsonObj.getJSONObject("deliveryAddress");

                // The address loads for every user type, while items, offers and history load only
                // for user types other than 3.
                loadAddress();
                if (PrefUtils.getUserType(prefs) != 3) {
                    loadMenuItem();

                    loadOfferItem();

                    loadOrderStatusHistory(jsonObj.getJSONArray("orderStatusHistory"));
                }
            } else {
                cm.showAlert(jobj.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load Order Status History
     *
     * @param jArray status history
     */
    private void loadOrderStatusHistory(JSONArray jArray) {
        // Hides the previous-status section in both branches, so it stays hidden for every
        // restaurant id.
        try {
            if (PrefUtils.getRestaruantId(prefs) == 155) {
                findViewById(R.id.llPreOrderStatus).setVisibility(View.GONE);

            } else {
                findViewById(R.id.llPreOrderStatus).setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Load All the menu item dynamically with particular order
     */
    private void loadMenuItem() {
        // Shows the menu section, fills the charge rows, then fills the item table with one
        // adapter view per ordered item. Existing rows are replaced only when the adapter has at
        // least one item.
        try {
            if (PrefUtils.getUserType(prefs) != 3) {
                findViewById(R.id.ll_menuDetail).setVisibility(View.VISIBLE);
                // Charges are set before the rows are built, and setCharges reads the same
                // jOrderItem array.
                setCharges();
                adpCartItems adapter = new adpCartItems(activity, jOrderItem);

                if (adapter.getCount() > 0) {
                    tblMenuItem.removeAllViews();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View v = adapter.getView(i, null, null);
                        // Each row is tagged with its item index so that it can be matched back to
                        // its position in jOrderItem.
                        v.setTag(i);
                        tblMenuItem.addView(v);
                    }
                }
            } else {
                ((LinearLayout) findViewById(R.id.ll_menuDetail)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load all the offers dynamically
     */
    private void loadOfferItem() {

        // User type 3 never sees the offer section, the same rule parseOrderHistoryResponse
        // applies.
        if (PrefUtils.getUserType(prefs) != 3) {
            findViewById(R.id.ll_OfferDetail).setVisibility(View.VISIBLE);
            TextView txtOfferTitleHeader, txt_OfferQtyHeader, tvREDEEM_POINT;
            txtOfferTitleHeader = (TextView) findViewById(R.id.txtOfferTitleHeader);
            txt_OfferQtyHeader = (TextView) findViewById(R.id.txt_OfferQtyHeader);
            tvREDEEM_POINT = (TextView) findViewById(R.id.txtTotalPoint);

            txtOfferTitleHeader.setTypeface(tf_Helvetica_Bold);
            txt_OfferQtyHeader.setTypeface(tf_Helvetica_Bold);
            tvREDEEM_POINT.setTypeface(tf_Helvetica_Bold);
            // Restaurant ids 148 and 149 label the column as stamps; all others label it as
            // points.
            if (PrefUtils.getRestaruantId(prefs) != 148 && PrefUtils.getRestaruantId(prefs) != 149) {
                tvREDEEM_POINT.setText(getResources().getString(R.string.txtRedeemPoint));
            } else {
                tvREDEEM_POINT.setText(getResources().getString(R.string.txtRedeemStamps));
            }

            // The section shown above is hidden again when there are no offers.
            if (jOrderOffer != null && jOrderOffer.length() > 0) {
                findViewById(R.id.ll_OfferDetail).setVisibility(View.VISIBLE);
                AdpOffers adapter = new AdpOffers(activity, jOrderOffer);

                if (adapter.getCount() > 0) {
                    tbl_Offers.removeAllViews();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View v = adapter.getView(i, null, null);
                        v.setTag(i);
                        tbl_Offers.addView(v);
                    }
                }
            } else {
                findViewById(R.id.ll_OfferDetail).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.ll_OfferDetail).setVisibility(View.GONE);
        }

    }

    /**
     * Load address of particular order
     */
    private void loadAddress() {
        // Builds the display address from the non-blank parts of the delivery address and decides
        // whether the directions button shows.
        try {
            if (jObjDeliveryAddress != null) {
                // Coordinates are kept as strings for the map intent and the map HTML.
                destLang = jObjDeliveryAddress.getString("longitude");
                destLati = jObjDeliveryAddress.getString("latitude");
                // Each non-blank part is followed by " \n"; for example, parts "A" and "B" give "A
                // \nB \n".
                StringBuilder sb = new StringBuilder();
                if (jObjDeliveryAddress.getString("deliveryaddress") != null && jObjDeliveryAddress.getString("deliveryaddress").trim().length() > 0) {
                    sb.append(jObjDeliveryAddress.getString("deliveryaddress") + " \n");
                }

                if (jObjDeliveryAddress.getString("deliveryaddress1") != null && jObjDeliveryAddress.getString("deliveryaddress1").trim().length() > 0) {
                    sb.append(jObjDeliveryAddress.getString("deliveryaddress1") + " \n");
                }

                if (jObjDeliveryAddress.getString("deliveryaddresslandmark") != null && jObjDeliveryAddress.getString("deliveryaddresslandmark").trim().length() > 0) {
                    sb.append(jObjDeliveryAddress.getString("deliveryaddresslandmark") + " \n");
                }

                if (jObjDeliveryAddress.getString("deliveryaddresscity") != null && jObjDeliveryAddress.getString("deliveryaddresscity").trim().length() > 0) {
                    sb.append(jObjDeliveryAddress.getString("deliveryaddresscity") + " \n");
                }

                if (jObjDeliveryAddress.getString("deliveryaddresszipcode") != null && jObjDeliveryAddress.getString("deliveryaddresszipcode").trim().length() > 0) {
                    sb.append(jObjDeliveryAddress.getString("deliveryaddresszipcode") + " \n");
                }

                // An address with no non-blank parts leaves destinationAddress and the address
                // text untouched.
                if (sb.length() > 0) {

                    // Restaurant ids 148 and 149 never show the directions button.
                    if (PrefUtils.getRestaruantId(prefs) == 148 || PrefUtils.getRestaruantId(prefs) == 149) {
                        ((Button) findViewById(R.id.btnDirection)).setVisibility(View.GONE);
                    } else {
                        destAddress = jObjDeliveryAddress.getString("deliveryaddress");
                        // The button shows only when both coordinates are non-blank and parse to
                        // non-zero; a non-numeric coordinate throws here, and the catch then skips
                        // setting destinationAddress and the address text.
                        if (!(destLang.trim().length() > 0 && Float.parseFloat(destLang) != 0) || !(destLati.trim().length() > 0 && Float.parseFloat(destLati) != 0)) {
                            ((Button) findViewById(R.id.btnDirection)).setVisibility(View.GONE);
                        } else {
                            ((Button) findViewById(R.id.btnDirection)).setVisibility(View.VISIBLE);
                        }
                    }

                    destinationAddress = sb.toString();
                    txtAddress.setText(sb);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void MessageBoxClick(View view) {
        // Handles taps on the message box OK button and on the print button and icon.
        globalfunction.ButtonClickEffect(view);
        switch (view.getId()) {
            case R.id.btnOkPopup:
                cm.hide();
                // After a successful status change, the OK tap clears the flag and leaves the
                // screen 500 ms later.
                if (alertFlag.equalsIgnoreCase("redirect")) {
                    alertFlag = "";
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backEvent();
                        }
                    }, 500);
                }
                break;
            // Both print controls run the same scan-and-print flow.
            case R.id.btnPrinttwo:
            case R.id.imgPrint:
                try {
                    setPairedDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }// switch case
    }

    private void backEvent() {
        // The order type is handed back through a static field of the list screen, along with
        // result code 1.
        OrderListingActivity.orderTypeFromDetails = orderType;
        setResult(1);
        finish();
        // The slide animation plays in the direction opposite to the one used when opening the map
        // screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Calls cm.show when a page starts and cm.hide when it finishes or fails, so the two calls
     * stay paired even on a load error.
     */
    public class myWebClient extends WebViewClient {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            cm.show();
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            cm.hide();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            cm.hide();
        }

        /**
         * Returning true keeps the WebView from navigating to any link tapped inside the map page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Activity Destroy
     */
    @Override
    protected void onDestroy() {
        // Closing releases the printer claim so that the next screen to open can claim the device.
        super.onDestroy();


        try {
            if (posPrinter != null) {
                posPrinter.close();
            }
        } catch (JposException e) {
            e.printStackTrace();

        }

    }

    /**
     * Extracts BT address
     *
     * @param info device info
     */
    private void setAddress(String info) {

        // Expects info in the form "name (address)"; the address is the text between " (" and the
        // first ")", so "Printer (XX)" gives "XX".
        try {

            address = info.substring(info.indexOf(DEVICE_ADDRESS_START) + DEVICE_ADDRESS_START.length(), info.indexOf(DEVICE_ADDRESS_END));

            // Unlike setTargetDevice, this removes every config entry, not only the one with the
            // same name.
            try {

                for (JposEntry entry : bxlConfigLoader.getEntries()) {

                    bxlConfigLoader.removeEntry(entry.getLogicalName());
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // Requires logicalName to be set before the call; the entry is registered under it
            // with category 2 and port type 0.
            String name = setProductName(logicalName).length() == 0 ? logicalName : setProductName(logicalName);
            try {
                bxlConfigLoader.addEntry(logicalName, 2, name, 0, address);
                bxlConfigLoader.saveFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the logical name SPP-R210 is opened here, and in async mode; other names are
            // only registered.
            if (logicalName.equalsIgnoreCase("SPP-R210")) {
                try {
                    posPrinter.open(logicalName);
                    posPrinter.claim(10000);
                    posPrinter.setDeviceEnabled(true);
                    posPrinter.setAsyncMode(true);
                } catch (JposException e) {
                    e.printStackTrace();
                    try {
                        posPrinter.close();
                    } catch (JposException je) {
                        je.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a device name to a product name by substring. SPP-R200II becomes SPP-R200III when its
     * eleventh character is "I", and SPP-R210, SPP-R310, SPP-R300 and SPP-R400 map to themselves;
     * anything else gives SPP-R200II.
     */
    private String setProductName(String name) {

        String retVal = "SPP-R200II";

        if (name.indexOf("SPP-R200II") >= 0) {
            // The fixed index works only when the name starts with SPP-R200II; "SPP-R200III" has
            // "I" at index 10 and gives SPP-R200III, while "SPP-R200II" is only 10 long and keeps
            // the default.
            if (name.length() > 10 && name.substring(10, 11).equals("I")) {
                retVal = "SPP-R200III";
            }
        } else if (name.indexOf("SPP-R210") >= 0) {
            retVal = "SPP-R210";
        } else if (name.indexOf("SPP-R310") >= 0) {
            retVal = "SPP-R310";
        } else if (name.indexOf("SPP-R300") >= 0) {
            retVal = "SPP-R300";
        } else if (name.indexOf("SPP-R400") >= 0) {
            retVal = "SPP-R400";
        }

        return retVal;
    }

    /**
     * Builds an escape-sequence prefix from the alignment bits, attribute bits and size code, then
     * prints the prefix plus text on the receipt station. A JposException is reported and shown as
     * a toast instead of being thrown.
     */
    private void printText(String text, int alignment, int attribute, int size) {
        try {
            // Every command starts with the MODE_0 sequence, before any flag adds its own.
            String command = EscapeSequence.getString(EscapeSequence.MODE_0);

            // Each bit adds its own sequence, so a value with several bits set appends them all in
            // this order.
            if ((alignment & ALIGNMENT_LEFT) == ALIGNMENT_LEFT) {
                command += EscapeSequence.getString(EscapeSequence.LEFT_MARGIN);
            }

            if ((alignment & ALIGNMENT_CENTER) == ALIGNMENT_CENTER) {
                command += EscapeSequence.getString(EscapeSequence.CENTER_MARGIN);
            }

            if ((alignment & ALIGNMENT_RIGHT) == ALIGNMENT_RIGHT) {
                command += EscapeSequence.getString(EscapeSequence.RIGHT_MARGIN);
            }

            // The attribute bits are tested one by one in this order, and each set bit appends its
            // sequence to the command.
            if ((attribute & ATTRIBUTE_FONT_A) == ATTRIBUTE_FONT_A) {
                command += EscapeSequence.getString(EscapeSequence.MODE_1);
            }

            if ((attribute & ATTRIBUTE_FONT_B) == ATTRIBUTE_FONT_B) {
                command += EscapeSequence.getString(EscapeSequence.MODE_2);
            }

            if ((attribute & ATTRIBUTE_FONT_C) == ATTRIBUTE_FONT_C) {
                command += EscapeSequence.getString(EscapeSequence.MODE_3);
            }

            if ((attribute & ATTRIBUTE_FONT_D) == ATTRIBUTE_FONT_D) {
                command += EscapeSequence.getString(EscapeSequence.CUT_PAPER);
            }

            if ((attribute & ATTRIBUTE_BOLD) == ATTRIBUTE_BOLD) {
                command += EscapeSequence.getString(EscapeSequence.BOLD_MODE_ON);
            }

            if ((attribute & ATTRIBUTE_UNDERLINE) == ATTRIBUTE_UNDERLINE) {
                command += EscapeSequence.getString(EscapeSequence.UNDERLINE_MODE_ON);
            }

            if ((attribute & ATTRIBUTE_REVERSE) == ATTRIBUTE_REVERSE) {
                command += EscapeSequence.getString(EscapeSequence.REMOVE_LINE_MODE_ON);
            }

            // Text size: two escape sequences per size step
            switch (size) {
                // Sizes 1 to 8 pair the matching height sequence with the matching spacing
                // sequence.
                case 1:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_1_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_1_CSPACE);
                    break;
                case 2:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_2_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_2_CSPACE);
                    break;
                case 3:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_3_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_3_CSPACE);
                    break;
                case 4:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_4_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_4_CSPACE);
                    break;
                case 5:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_5_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_5_CSPACE);
                    break;
                case 6:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_6_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_6_CSPACE);
                    break;
                case 7:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_7_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_7_CSPACE);
                    break;
                case 8:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_8_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_8_CSPACE);
                    break;
                // Size 9 mixes the height of size 2 with the spacing of size 1; PrintSPP210 uses
                // it for SPP-R310 names.
                case 9:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_2_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_1_CSPACE);
                    break;
                // Any other size falls back to size 1.
                default:
                    command += EscapeSequence.getString(EscapeSequence.CHAR_1_HEIGHT);
                    command += EscapeSequence.getString(EscapeSequence.CHAR_1_CSPACE);
                    break;
            }

            // The prefix goes in the same printNormal call as the text, so every line carries its
            // own formatting.
            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, command + text);
        } catch (JposException je) {
            try {

                JSONObject obj = new JSONObject();
                String errorText = "Printer issue :" + je.getMessage() + Log.getStackTraceString(je);
                obj.put("errorText", errorText);
                new HttpHelper(OrderDetailActivity.this, 220, "", null, true, false).execute("POST", "http://ordering-backend.example/RestaurantAPI.asmx/addCrashReportV1", obj.toString());
            } catch (Exception el) {
                el.printStackTrace();
            }

            // The toast shows for each failed line, so one receipt with no connection can raise
            // many toasts.
            Toast.makeText(OrderDetailActivity.this, "Printer is not connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prints a left and a right text on one line when they fit, padding between them. When they do
     * not fit, it prints the left text and then the right text right-aligned on its own line.
     * Names with neither prefix print nothing.
     */
    private void printTextTwoColumns(String textLeft, String textRight) {
        if (printerLogicalName.startsWith("SPP-R210")) {
            // The fit test counts one separating space; for the 42-character budget, a
            // 20-character left text and a 25-character right text need 46, so they go on separate
            // lines.
            if ((textLeft.length() + textRight.length() + 1) > LINE_CHARS) {

                PrintSPP210(textLeft, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210(textRight, BixolonPrinter.ALIGNMENT_RIGHT, BixolonPrinter.ATTRIBUTE_FONT_A);

            } else {
                // Padding is one space plus max(0, budget - left - right - 10); for example, 10
                // and 8 characters give 42 - 10 - 8 - 10 = 14, so 15 spaces and a 33-character
                // line. When the count is negative the loop does not run and a single space
                // remains.
                int tempLen = (LINE_CHARS - textLeft.length() - textRight.length() - 10);
                final StringBuilder tempTxt = new StringBuilder(" ");
                for (int i = 0; i < tempLen; i++) {
                    tempTxt.append(" ");
                }

                PrintSPP210(textLeft + tempTxt + textRight, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
            }
        } else if (printerLogicalName.startsWith("SPP-R310")) {
            if ((textLeft.length() + textRight.length() + 1) > LINE_CHARS310) {

                PrintSPP210(textLeft, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
                PrintSPP210(textRight, BixolonPrinter.ALIGNMENT_RIGHT, BixolonPrinter.ATTRIBUTE_FONT_A);

            } else {
                // The same rule with the 33-character budget: 10 and 8 characters give 5, so 6
                // spaces and a 24-character line.
                int tempLen = (LINE_CHARS310 - textLeft.length() - textRight.length() - 10);
                final StringBuilder tempTxt = new StringBuilder(" ");
                for (int i = 0; i < tempLen; i++) {
                    tempTxt.append(" ");
                }

                PrintSPP210(textLeft + tempTxt + textRight, BixolonPrinter.ALIGNMENT_LEFT, BixolonPrinter.ATTRIBUTE_FONT_A);
            }
        }
    }

    /**
     * Fills the charge and total rows under the item table from the item fields. Each row shows
     * only for a value above zero, except the total row, which always shows.
     */
    private void setCharges() {
        try {
            // jOrderItem must be set; when it is null, length() throws and the catch leaves every
            // charge row as it was.
            if (jOrderItem.length() > 0) {
                float netTotal = 0;
                float discount = 0;
                float deliveryCharges = 0;
                float cardCharge = 0;
                int isOfferType = 0;
                float nettotal = 0;
                // Each pass overwrites the values, so the last item's charges, discount, net total
                // and offer type are the ones shown.
                for (int i = 0; i < jOrderItem.length(); i++) {
                    JSONObject jOrderItems = jOrderItem.getJSONObject(i);
                    float totalPrice = (float) jOrderItems.getDouble("totalprice");
                    discount = (float) jOrderItems.getDouble("discount");
                    deliveryCharges = (float) jOrderItems.getDouble("deliveryCharges");
                    cardCharge = (float) jOrderItems.getDouble("cardCharge");
                    netTotal = (float) jOrderItems.getDouble("nettotal");
                    isOfferType = jOrderItems.getInt("isOfferType");
                }

                Log.e("Net Total", nettotal + "");
                if (deliveryCharges > 0) {
                    lnr_DeliveryCharge.setVisibility(View.VISIBLE);
                    txt_DeliveryCharge.setText(globalfunction.formatCurrency(deliveryCharges, jsonObj.getString("currencycode")));
                } else {
                    lnr_DeliveryCharge.setVisibility(View.GONE);
                }
                if (cardCharge > 0) {
                    lnr_TransactionCharge.setVisibility(View.VISIBLE);
                    txt_TransactionCharge.setText(globalfunction.formatCurrency(cardCharge, jsonObj.getString("currencycode")));
                } else {
                    lnr_TransactionCharge.setVisibility(View.GONE);
                }
                // Offer type 2 relabels the discount row as a stamps discount; any other type uses
                // the plain label.
                if (isOfferType == 2) {
                    if (discount > 0) {
                        txt_DiscountLbl.setText("REDEEM STAMPS DISCOUNT");
                        lnr_Discount.setVisibility(View.VISIBLE);
                        txt_Discount.setText(globalfunction.formatCurrency(discount, jsonObj.getString("currencycode")));
                    } else {
                        lnr_Discount.setVisibility(View.GONE);
                    }
                } else {
                    if (discount > 0) {
                        txt_DiscountLbl.setText("DISCOUNT");
                        lnr_Discount.setVisibility(View.VISIBLE);
                        txt_Discount.setText(globalfunction.formatCurrency(discount, jsonObj.getString("currencycode")));
                    } else {
                        lnr_Discount.setVisibility(View.GONE);
                    }
                }

                // Both branches show the total row, so a zero or negative net total is still
                // displayed.
                if (netTotal > 0) {
                    lnr_TotalAmount.setVisibility(View.VISIBLE);
                    txt_TotalAmount.setText(globalfunction.formatCurrency(netTotal, jsonObj.getString("currencycode")));
                } else {
                    txt_TotalAmount.setText(globalfunction.formatCurrency(netTotal, jsonObj.getString("currencycode")));

                    lnr_TotalAmount.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the JavaPOS printer and the config loader that setTargetDevice and setAddress write
     * entries into. Any failure is only logged, leaving posPrinter or bxlConfigLoader null.
     */
    private void initNewPrinter() {
        try {
            posPrinter = new POSPrinter(context);
            bxlConfigLoader = new BXLConfigLoader(this);

            try {
                // Opens the existing config file and falls back to a new empty one when opening
                // fails.
                bxlConfigLoader.openFile();
            } catch (Exception e) {
                e.printStackTrace();
                bxlConfigLoader.newFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
