/*
 * Wraps one LPAPI instance for label printing: scanning fills a map of supported printers keyed by
 * MAC address, connect turns an address or name into an open printer, and print turns a list of
 * item maps into one committed job. Connection changes and print outcomes arrive later through the
 * SDK callback, which forwards them to the Listener given at construction. The found map is
 * touched both by discovery callbacks and by caller methods, so every access to it holds this
 * object's monitor.
 */
package expo.modules.labelprinter;

import com.dothantech.lpapi.LPAPI;
import com.dothantech.printer.IDzPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin synchronous wrapper over the LPAPI SDK:
 *   scan / connect, then startJob -> drawTextRegular / draw2DQRCode -> commitJob.
 * Print results and connection state changes are reported through {@link Listener}.
 */
public final class LpapiBridge {

    public interface Listener {
        /**
         * Receives true for both Connected and Connected2, and false only for Disconnected; other
         * states are never reported.
         */
        void onState(boolean connected);
        /**
         * The message is empty on success; on failure it is the callback's extra object as text,
         * or empty when that object is null.
         */
        void onPrinted(boolean ok, String message);
    }

    private final LPAPI api;
    private final Listener listener;
    /**
     * Insertion order is kept, so printers() lists devices in the order they were found, and a
     * repeated MAC replaces its entry without moving it.
     */
    private final Map<String, IDzPrinter.PrinterAddress> found = new LinkedHashMap<>();

    private final LPAPI.Callback callback = new LPAPI.Callback() {
        @Override public void onStateChange(IDzPrinter.PrinterAddress addr, IDzPrinter.PrinterState state) {
            if (state == null) return;
            switch (state) {
                case Connected:
                case Connected2:
                    listener.onState(true);
                    break;
                case Disconnected:
                    listener.onState(false);
                    break;
            }
        }

        @Override public void onProgressInfo(IDzPrinter.ProgressInfo info, Object data) {
            // packet transfer progress — not surfaced
        }

        @Override public void onPrinterDiscovery(IDzPrinter.PrinterAddress addr, Object data) {
            keep(addr);
        }

        @Override public void onPrintProgress(IDzPrinter.PrinterAddress addr, IDzPrinter.PrintData data,
                                              IDzPrinter.PrintProgress progress, Object extra) {
            if (progress == null) return;
            switch (progress) {
                case Success:
                    listener.onPrinted(true, "");
                    break;
                case Failed:
                    listener.onPrinted(false, extra == null ? "" : String.valueOf(extra));
                    break;
            }
        }
    };

    public LpapiBridge(Listener listener) {
        this.listener = listener;
        // The listener is assigned first, so any callback fired from here on can reach it.
        this.api = LPAPI.Factory.createInstance(callback);
    }

    /**
     * Synchronized because discovery callbacks and startScan both call it.
     */
    private synchronized void keep(IDzPrinter.PrinterAddress addr) {
        if (addr == null || addr.macAddress == null || addr.shownName == null) return;
        // Entries lacking a MAC or a shown name are dropped, as are any the SDK reports as
        // unsupported for that name.
        if (api.isPrinterSupported(addr.shownName, null)) found.put(addr.macAddress, addr);
    }

    public void startScan() {
        // The list is cleared first and then seeded with addresses the SDK already returns, so
        // printers() can show known devices before discovery reports new ones.
        synchronized (this) { found.clear(); }
        List<IDzPrinter.PrinterAddress> all = api.getAllPrinterAddresses(null);
        if (all != null) for (IDzPrinter.PrinterAddress addr : all) keep(addr);
        api.discovery();
    }

    public void stopScan() {
        api.stopDiscovery();
    }

    /**
     * Builds fresh maps with "name" and "address" keys, so callers never hold entries from found.
     */
    public synchronized List<Map<String, String>> printers() {
        List<Map<String, String>> out = new ArrayList<>();
        for (IDzPrinter.PrinterAddress addr : found.values()) {
            Map<String, String> m = new HashMap<>();
            m.put("name", addr.shownName);
            m.put("address", addr.macAddress);
            out.add(m);
        }
        return out;
    }

    /**
     * Connect to a printer. Prefer the address found during the scan; otherwise look it up
     * among the SDK's known printer addresses; last resort openPrinter(name).
     */
    public boolean connect(String address, String name) {
        IDzPrinter.PrinterAddress pa = null;
        synchronized (this) {
            if (address != null) pa = found.get(address);
        }
        if (pa == null && address != null) {
            List<IDzPrinter.PrinterAddress> all = api.getAllPrinterAddresses(null);
            if (all != null) {
                for (IDzPrinter.PrinterAddress a : all) {
                    // There is no break, so if several entries share a MAC, the last one wins.
                    if (address.equals(a.macAddress)) { pa = a; }
                }
            }
        }
        if (pa != null) return api.openPrinterByAddress(pa);
        // With no resolved address, a null or empty name returns false without calling the SDK.
        return name != null && name.length() > 0 && api.openPrinter(name);
    }

    public void disconnect() {
        api.closePrinter();
    }

    public boolean isConnected() {
        return api.getPrinterState() != null && api.isPrinterOpened();
    }

    /** Printer device info, or null if not connected. */
    public Map<String, Object> info() {
        if (!isConnected()) return null;
        Map<String, Object> m = new HashMap<>();
        m.put("name", api.getPrinterName());
        if (api.getPrinterInfo() != null) {
            m.put("model", api.getPrinterInfo().deviceName);
            m.put("address", api.getPrinterInfo().deviceAddress);
            m.put("dpi", api.getPrinterInfo().deviceDPI);
            m.put("widthMm", api.getPrinterInfo().deviceWidth);
        }
        return m;
    }

    /**
     * Print one label as a single job made of text and qr items.
     */
    public boolean print(double widthMm, double heightMm, List<Map<String, Object>> items) {
        // If the job cannot be started, nothing is drawn and false is returned.
        if (!api.startJob(widthMm, heightMm, 0)) return false;
        for (Map<String, Object> item : items) {
            // String.valueOf turns a missing key into "null", so an item without "kind" is drawn
            // as text.
            String kind = String.valueOf(item.get("kind"));
            String text = String.valueOf(item.get("text"));
            double x = num(item.get("x")), y = num(item.get("y")), w = num(item.get("width"));
            if ("qr".equals(kind)) {
                api.draw2DQRCode(text, x, y, w);
            } else {
                boolean center = Boolean.TRUE.equals(item.get("center"));
                api.setItemHorizontalAlignment(center ? 1 : 0);
                api.setItemVerticalAlignment(1);
                boolean bold = Boolean.TRUE.equals(item.get("bold"));
                api.drawTextRegular(text, x, y, w, num(item.get("height")), num(item.get("fontHeight")), bold ? 1 : 0);
            }
        }
        // The result reflects only whether the job was committed; the progress arrives via the
        // callback.
        return api.commitJob();
    }

    public void quit() {
        api.quit();
    }

    private static double num(Object o) {
        // For example, an Integer 12 gives 12.0, while the String "12", null or a missing key
        // gives 0.
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }
}
