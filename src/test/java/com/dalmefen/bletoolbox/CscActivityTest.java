/*
 * Drives the cycling speed and cadence screen against a simulated sensor. connectSensor builds the
 * sensor's services, opens the screen from the menu and connects. It then completes the
 * control-point handshake, which the screen must finish before it counts as ready. The measurement
 * and control point handles are kept in fields so the test bodies can push data later.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

public class CscActivityTest extends BleTest {
    BlePeripheral sensor = new BlePeripheral("00:11:22:33:44:06", "Cadence", -66);
    BluetoothGattCharacteristic measurement, controlPoint;

    /**
     * withDis adds device information, and the second test shows the screen gets ready without it.
     * Feature 0x0003 sets bits 0 and 1 (wheel and crank revolution data) and leaves bit 2
     * (multiple sensor locations) clear, which the info screen checks later.
     */
    CscActivity connectSensor(boolean withDis) {
        sensor.service(CSCService.CSC_SERVICE);
        measurement = sensor.characteristic(CSCService.CSC_MEA_CHARAC, NOTIFY, null);
        sensor.characteristic(CSCService.CSC_FEATURE, READ, bytes(0x03, 0x00));
        sensor.characteristic(CSCService.CSC_SENSOR_LOCATION, READ, bytes(4));
        controlPoint = sensor.characteristic(CSCService.CSC_ControlPoint, WRITE | INDICATE, null);
        if (withDis) {
            dis(sensor, "BikeParts");
        }
        CscActivity csc = fromMenu(R.id.btn_CSC, CscActivity.class);
        connect(csc, R.id.btn_csc_scan, sensor);
        // the sensor answers the cumulative value reset, once
        assertEquals(1, sensor.writes(controlPoint).size());
        // Op code 0x01 followed by a 32-bit zero sets the cumulative wheel value to 0. The reply
        // 0x10, 0x01, 0x01 answers op code 1 with success, and the info button is checked only
        // after that reply is handled.
        assertArrayEquals(bytes(0x01, 0, 0, 0, 0), sensor.writes(controlPoint).get(0));
        assertTrue(sensor.notify(controlPoint, bytes(0x10, 0x01, 0x01)));
        idle();
        assertTrue(csc.findViewById(R.id.btn_csc_inf).isEnabled());
        return csc;
    }

    @Test
    public void showsRevolutionsAndFeatures() {
        CscActivity csc = connectSensor(true);
        // Flags 0x03 mean wheel and crank data both follow, little-endian. Wheel revolutions
        // 0x0000000A = 10; wheel event time 0x0400 = 1024 in 1/1024 s = 1.000; crank revolutions
        // 5; crank event time 0x0200 = 512/1024 = 0.500.
        assertTrue(sensor.notify(measurement, bytes(0x03, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x04, 0x05, 0x00, 0x00, 0x02)));
        idle();
        assertEquals("10", text(csc, R.id.WheelValue));
        assertEquals("1.000", text(csc, R.id.WheelTimeStamp));
        assertEquals("5", text(csc, R.id.CrankValue));
        assertEquals("0.500", text(csc, R.id.CrankTimeStamp));

        tap(csc.findViewById(R.id.btn_csc_inf));
        CscInfActivity inf = next(csc, CscInfActivity.class);
        assertEquals(R.drawable.heart_contact_supported, image(inf, R.id.cscWheelRevSupported));
        assertEquals(R.drawable.heart_contact_supported, image(inf, R.id.cscCrankRevSupported));
        assertEquals(R.drawable.heart_contact_unsupported, image(inf, R.id.cscMultiRevSupported));
        assertEquals("BikeParts", text(inf, R.id.manfname));
        assertEquals(PNP_HEX, text(inf, R.id.pnpid));
        switchDevice(csc, R.id.btn_csc_scan, sensor, CSCService.CSC_SERVICE);
    }

    @Test
    public void sensorWithoutDeviceInformationGetsReady() {
        connectSensor(false);
    }
}
