/*
 * Stand-in for the printer maker's LPAPI SDK and the Bluetooth label printer behind it (a device;
 * no registry serves the SDK). The devices come from two system properties, each a comma-separated
 * list of name=MAC: lpapi.known, the printers the phone already knows, and lpapi.inRange, the
 * devices in range. A name is a supported printer when it is a model of capital letters and digits,
 * a dash and a serial number (LP50-0001); any other Bluetooth device is not. The simulated printer
 * prints at 203 dpi on labels up to 50 mm wide, and fails a label that has no items. Callbacks come
 * later, posted on Android's main looper; a committed label is written to standard output as text.
 */
package com.dothantech.lpapi;

import android.os.Handler;
import android.os.Looper;

import com.dothantech.printer.IDzPrinter.PrintProgress;
import com.dothantech.printer.IDzPrinter.PrintData;
import com.dothantech.printer.IDzPrinter.PrinterAddress;
import com.dothantech.printer.IDzPrinter.PrinterInfo;
import com.dothantech.printer.IDzPrinter.PrinterState;
import com.dothantech.printer.IDzPrinter.ProgressInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class LPAPI {

    public interface Callback {
        void onStateChange(PrinterAddress addr, PrinterState state);
        void onProgressInfo(ProgressInfo info, Object data);
        void onPrinterDiscovery(PrinterAddress addr, Object data);
        void onPrintProgress(PrinterAddress addr, PrintData data, PrintProgress progress, Object extra);
    }

    public static final class Factory {
        public static LPAPI createInstance(Callback callback) {
            return new LPAPI(callback);
        }
    }

    private static final int DPI = 203;
    private static final int WIDTH_MM = 50;
    private static final long PRINT_MS = 500;

    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object discovering = new Object();
    private final List<PrinterAddress> known = devices("lpapi.known");
    private final List<PrinterAddress> inRange = devices("lpapi.inRange");
    private PrinterAddress printer;
    private PrinterState state = PrinterState.Disconnected;
    private boolean released;
    private StringBuilder job;
    private int items;
    private int horizontal;
    private int vertical;

    private LPAPI(Callback callback) {
        this.callback = callback;
    }

    private static List<PrinterAddress> devices(String setting) {
        List<PrinterAddress> out = new ArrayList<>();
        for (String device : System.getProperty(setting, "").split(",")) {
            int eq = device.lastIndexOf('=');
            if (eq > 0) out.add(new PrinterAddress(device.substring(0, eq).trim(), device.substring(eq + 1).trim()));
        }
        return out;
    }

    public boolean isPrinterSupported(String shownName, String macAddress) {
        return shownName.matches("[A-Z0-9]+-[0-9]+");
    }

    public List<PrinterAddress> getAllPrinterAddresses(String filter) {
        return new ArrayList<>(known);
    }

    public void discovery() {
        stopDiscovery();
        for (int i = 0; i < inRange.size(); i++) {
            PrinterAddress device = inRange.get(i);
            post(() -> callback.onPrinterDiscovery(device, null), discovering, 100L * (i + 1));
        }
    }

    public void stopDiscovery() {
        main.removeCallbacksAndMessages(discovering);
    }

    public boolean openPrinter(String name) {
        return open(find(d -> d.shownName.equals(name)));
    }

    public boolean openPrinterByAddress(PrinterAddress address) {
        return open(find(d -> d.macAddress.equals(address.macAddress)));
    }

    /** Devices in range come first, so a device found there is in range. */
    private PrinterAddress find(Predicate<PrinterAddress> match) {
        for (List<PrinterAddress> list : List.of(inRange, known)) {
            for (PrinterAddress d : list) if (match.test(d)) return d;
        }
        return null;
    }

    private boolean open(PrinterAddress device) {
        if (device == null) return false;
        printer = device;
        report(inRange.contains(device) ? PrinterState.Connected : PrinterState.Disconnected);
        return true;
    }

    public void closePrinter() {
        report(PrinterState.Disconnected);
    }

    private void report(PrinterState next) {
        PrinterAddress device = printer;
        post(() -> {
            state = next;
            callback.onStateChange(device, next);
        }, null, 0);
    }

    public PrinterState getPrinterState() {
        return state;
    }

    public boolean isPrinterOpened() {
        return state != PrinterState.Disconnected;
    }

    public String getPrinterName() {
        return isPrinterOpened() ? printer.shownName : null;
    }

    public PrinterInfo getPrinterInfo() {
        if (!isPrinterOpened()) return null;
        return new PrinterInfo(printer.shownName.split("-")[0], printer.macAddress, DPI, WIDTH_MM);
    }

    public boolean startJob(double width, double height, int orientation) {
        if (!isPrinterOpened()) return false;
        job = new StringBuilder("label " + width + " x " + height + " mm, orientation " + orientation);
        items = 0;
        return true;
    }

    public void setItemHorizontalAlignment(int alignment) {
        horizontal = alignment;
    }

    public void setItemVerticalAlignment(int alignment) {
        vertical = alignment;
    }

    public void drawTextRegular(String text, double x, double y, double width, double height, double fontHeight,
                                int fontStyle) {
        add("text \"" + text + "\" at " + x + "," + y + " size " + width + "x" + height + " font " + fontHeight
                + " align " + horizontal + "/" + vertical + (fontStyle == 1 ? " bold" : ""));
    }

    public void draw2DQRCode(String text, double x, double y, double width) {
        add("qr \"" + text + "\" at " + x + "," + y + " size " + width + "x" + width);
    }

    private void add(String item) {
        if (job == null) return;
        job.append("\n  ").append(item);
        items++;
    }

    /** The outcome comes after the printing time, so a disconnect can overtake it. */
    public boolean commitJob() {
        if (job == null) return false;
        System.out.println(job);
        job = null;
        PrinterAddress device = printer;
        boolean ok = items > 0;
        post(() -> callback.onPrintProgress(device, null,
                ok ? PrintProgress.Success : PrintProgress.Failed, ok ? null : "empty label"), null, PRINT_MS);
        return true;
    }

    /** Callbacks come later, as the SDK's do; none after quit. */
    private void post(Runnable callback, Object token, long delayMs) {
        if (!released) main.postDelayed(callback, token, delayMs);
    }

    public void quit() {
        released = true;
        main.removeCallbacksAndMessages(null);
        printer = null;
        state = PrinterState.Disconnected;
        job = null;
    }
}
