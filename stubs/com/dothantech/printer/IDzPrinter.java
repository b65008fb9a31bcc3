/*
 * Stand-in for the printer maker's LPAPI SDK (no registry serves it): the printer types that
 * LpapiBridge names. The printer itself is simulated by LPAPI.
 */
package com.dothantech.printer;

public interface IDzPrinter {

    enum PrinterState { Disconnected, Connected, Connected2 }

    enum PrintProgress { Success, Failed }

    final class ProgressInfo {}

    final class PrintData {}

    /** A Bluetooth device as the phone shows it. */
    final class PrinterAddress {
        public final String shownName;
        public final String macAddress;

        public PrinterAddress(String shownName, String macAddress) {
            this.shownName = shownName;
            this.macAddress = macAddress;
        }
    }

    final class PrinterInfo {
        public final String deviceName;
        public final String deviceAddress;
        public final int deviceDPI;
        /** Print width in mm. */
        public final int deviceWidth;

        public PrinterInfo(String deviceName, String deviceAddress, int deviceDPI, int deviceWidth) {
            this.deviceName = deviceName;
            this.deviceAddress = deviceAddress;
            this.deviceDPI = deviceDPI;
            this.deviceWidth = deviceWidth;
        }
    }
}
