/*
 * Builds a fake blood-pressure cuff with the pressure service, an indicated measurement, a
 * notified cuff reading, a readable feature value and device information. It connects to the cuff
 * through the menu and device list, sends packets and checks the labels each packet fills, keeps
 * or clears. It then opens the info screen to check the feature icons and device strings. The
 * second test checks that a final measurement without a time stamp leaves the time empty.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

public class BpmActivityTest extends BleTest {

    @Test
    public void showsMeasurementCuffPressureAndFeatures() {
        BlePeripheral monitor = new BlePeripheral("00:11:22:33:44:03", "Cuff", -58);
        monitor.service(BPPService.BPP_SERVICE);
        // No initial value: this characteristic is only filled by the packets the test sends
        // later.
        BluetoothGattCharacteristic measurement = monitor.characteristic(BPPService.BPM_CHARAC, INDICATE, null);
        BluetoothGattCharacteristic cuff = monitor.characteristic(BPPService.ICUFFBP_CHARAC, NOTIFY, null);
        // Feature bytes read at connect time; the info screen checks below expect body movement
        // and irregular pulse detection to show as supported and the others as unsupported.
        monitor.characteristic(BPPService.BPP_FEATURE_CHARAC, READ, bytes(0x05, 0x00));
        dis(monitor, "PressureCo");

        BpmActivity bpm = fromMenu(R.id.btn_BPM, BpmActivity.class);
        connect(bpm, R.id.btn_bpm_scan, monitor);
        // The info button is enabled only once the connect chain has finished.
        assertTrue(bpm.findViewById(R.id.btn_bpm_inf).isEnabled());

        // time stamp, pulse rate and user ID present
        assertTrue(monitor.notify(measurement, bytes(0x0E, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00,
                0xE8, 0x07, 0x0B, 0x05, 0x0E, 0x1E, 0x00, 0x46, 0x00, 0x03)));
        // notify only queues the value; idle runs the callback that updates the labels.
        idle();
        assertEquals("120.0", text(bpm, R.id.SystolicValue));
        assertEquals("80.0", text(bpm, R.id.DiastolicValue));
        assertEquals("93.0", text(bpm, R.id.ArterialValue));
        assertEquals("70.0", text(bpm, R.id.PulsRateValue));
        assertEquals("3", text(bpm, R.id.UserIDValue));
        assertEquals("Final", text(bpm, R.id.MeasValue));
        // Fields are joined without zero padding, so month and seconds show as single digits.
        assertEquals("2024/11/5-14:30:0", text(bpm, R.id.BpmTimeValue));

        // An intermediate cuff reading replaces the systolic value and marks the reading as real
        // time, but leaves diastolic and the time stamp from the last measurement untouched.
        assertTrue(monitor.notify(cuff, bytes(0x00, 0x8C, 0x00, 0xFF, 0x07, 0xFF, 0x07)));
        idle();
        assertEquals("140.0", text(bpm, R.id.SystolicValue));
        assertEquals("80.0", text(bpm, R.id.DiastolicValue));
        assertEquals("Real Time", text(bpm, R.id.MeasValue));
        assertEquals("2024/11/5-14:30:0", text(bpm, R.id.BpmTimeValue));

        // a measurement without pulse rate or user ID clears the previous ones
        assertTrue(monitor.notify(measurement, bytes(0x00, 0x6E, 0x00, 0x46, 0x00, 0x55, 0x00)));
        idle();
        assertEquals("", text(bpm, R.id.PulsRateValue));
        assertEquals("", text(bpm, R.id.UserIDValue));

        tap(bpm.findViewById(R.id.btn_bpm_inf));
        // The info screen is started from the intent the button fired, after the connection has
        // read the features and device information.
        BpmInfActivity inf = next(bpm, BpmInfActivity.class);
        // Image checks compare resource ids, so each flag is read from the drawable the screen
        // chose.
        assertEquals(R.drawable.heart_contact_supported, image(inf, R.id.bpminfBodyMoveSupported));
        assertEquals(R.drawable.heart_contact_unsupported, image(inf, R.id.bpminfCuffFitDetSupported));
        assertEquals(R.drawable.heart_contact_supported, image(inf, R.id.bpminfIrgPulseDetSupported));
        assertEquals(R.drawable.heart_contact_unsupported, image(inf, R.id.bpminfPulseRateRngDetSupported));
        assertEquals(R.drawable.heart_contact_unsupported, image(inf, R.id.bpminfMeaPosDetSupported));
        assertEquals(R.drawable.heart_contact_unsupported, image(inf, R.id.bpminfMultiBondSupported));
        // The manufacturer name and PnP ID come from the Device Information Service that dis()
        // added.
        assertEquals("PressureCo", text(inf, R.id.manfname));
        assertEquals(PNP_HEX, text(inf, R.id.pnpid));
    }

    @Test
    public void finalMeasurementWithoutTimeStampClearsTheTime() {
        // This cuff has no feature or device information characteristics, only the two measurement
        // ones.
        BlePeripheral monitor = new BlePeripheral("00:11:22:33:44:04", "Cuff2", -58);
        monitor.service(BPPService.BPP_SERVICE);
        BluetoothGattCharacteristic measurement = monitor.characteristic(BPPService.BPM_CHARAC, INDICATE, null);
        monitor.characteristic(BPPService.ICUFFBP_CHARAC, NOTIFY, null);
        BpmActivity bpm = fromMenu(R.id.btn_BPM, BpmActivity.class);
        connect(bpm, R.id.btn_bpm_scan, monitor);
        // Same packet as the last one in the first test; here no earlier measurement set a time,
        // and the time label must still be empty.
        assertTrue(monitor.notify(measurement, bytes(0x00, 0x6E, 0x00, 0x46, 0x00, 0x55, 0x00)));
        idle();
        assertEquals("110.0", text(bpm, R.id.SystolicValue));
        assertEquals("", text(bpm, R.id.BpmTimeValue));
    }
}
