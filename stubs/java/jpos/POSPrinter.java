/*
 * Stand-in for jpos.POSPrinter of Bixolon's Android printer SDK (served by no registry; the
 * JavaPOS one has no POSPrinter(Context)). open() looks the logical name up in the stand-in
 * BXLConfigLoader's file, claim() connects to that entry's Bluetooth address over the app's own
 * BluetoothService, and printNormal() writes the text, its ESC| sequences as ESC/POS commands.
 */
package jpos;

import android.content.Context;

import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bxl.config.editor.BXLConfigLoader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.config.JposEntry;

public class POSPrinter {
    // ESC | [!] [digits] letters; the last letter is upper case
    private static final Pattern ESCAPE = Pattern.compile("\u001b\\|!?(\\d*)([a-z]*[A-Z])");

    private final Context context;
    private String address;
    private BluetoothService service;
    private boolean enabled;

    public POSPrinter(Context context) {
        this.context = context;
    }

    public void open(String logicalName) throws JposException {
        BXLConfigLoader loader = new BXLConfigLoader(context);
        try {
            loader.openFile();
        } catch (Exception e) {
            throw new JposException("No configuration: " + e);
        }
        address = null;
        for (JposEntry entry : loader.getEntries()) {
            if (entry.getLogicalName().equals(logicalName)) {
                address = entry.address;
            }
        }
        if (address == null) {
            throw new JposException("No device named " + logicalName);
        }
    }

    public void claim(int timeout) throws JposException {
        if (address == null) {
            throw new JposException("Device not opened");
        }
        service = new BluetoothService(context);
        if (service.connect(address, 0, timeout, true) != 0) {
            service = null;
            throw new JposException("Cannot connect to " + address);
        }
    }

    public boolean getClaimed() throws JposException {
        return service != null;
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        this.enabled = enabled;
    }

    // Output is always written before printNormal returns.
    public void setAsyncMode(boolean asyncMode) throws JposException {
    }

    public void close() throws JposException {
        if (service != null) {
            service.disconnect();
        }
        service = null;
        address = null;
        enabled = false;
    }

    public void printNormal(int station, String data) throws JposException {
        if (service == null || !enabled) {
            throw new JposException("Device not claimed and enabled");
        }
        if (service.write(toEscPos(data)) != 0) {
            throw new JposException("Write failed");
        }
    }

    // Text in code page 437 (the printer's default); a sequence with no command here is dropped.
    private static byte[] toEscPos(String data) {
        Charset cp437 = Charset.forName("IBM437");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Matcher m = ESCAPE.matcher(data);
        int end = 0;
        while (m.find()) {
            byte[] text = data.substring(end, m.start()).getBytes(cp437);
            out.write(text, 0, text.length);
            int n = m.group(1).isEmpty() ? 1 : Integer.parseInt(m.group(1));
            String c = m.group(2);
            if (c.equals("N")) {
                out.write(new byte[]{0x1B, 0x21, 0}, 0, 3);                                // ESC ! 0: normal print mode
            } else if (c.length() == 2 && c.charAt(1) == 'A') {
                out.write(new byte[]{0x1B, 0x61, (byte) "lcr".indexOf(c.charAt(0))}, 0, 3); // ESC a n: left, center, right
            } else if (c.length() == 2 && c.charAt(1) == 'M' && c.charAt(0) <= 'c') {
                out.write(new byte[]{0x1B, 0x4D, (byte) (c.charAt(0) - 'a')}, 0, 3);       // ESC M n: font A, B, C
            } else if (c.equals("hC")) {
                out.write(new byte[]{0x1D, 0x21, (byte) (n - 1)}, 0, 3);                   // GS ! n: character height n
            } else if (c.equals("vC")) {
                out.write(new byte[]{0x1B, 0x20, (byte) (n - 1)}, 0, 3);                   // ESC SP n: character spacing
            }
            end = m.end();
        }
        byte[] text = data.substring(end).getBytes(cp437);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
