/*
 * Checks the heart rate screen: body sensor location, the energy reset written on connect,
 * measurement decoding with and without the energy field, and the info screen. It also checks that
 * a sensor lacking the measurement characteristic is dropped.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

public class HrmActivityTest extends BleTest {
    BlePeripheral sensor = new BlePeripheral("00:11:22:33:44:02", "Pulse", -50);
    BluetoothGattCharacteristic measurement, controlPoint;

    @Test
    public void showsHeartRateEnergyContactAndDeviceInformation() {
        sensor.service(HRPService.HRP_SERVICE);
        measurement = sensor.characteristic(HRPService.HRM_CHARAC, NOTIFY, null);
        // Location 2 is wrist in the heart rate profile.
        sensor.characteristic(HRPService.BODY_SENSOR_LOCATION, READ, bytes(2));
        controlPoint = sensor.characteristic(HRPService.HeartRate_ControlPoint, WRITE, null);
        dis(sensor, "HeartWorks");

        HrmActivity hrm = fromMenu(R.id.btn_HRM, HrmActivity.class);
        connect(hrm, R.id.btn_hrm_scan, sensor);
        assertTrue(hrm.findViewById(R.id.btn_hrm_inf).isEnabled());
        assertEquals(R.drawable.heart_location_wrist, image(hrm, R.id.BodySensorLocation));
        // Control point value 1 resets energy expended, and it is written during connect without
        // any tap.
        assertArrayEquals(bytes(1), sensor.writes(controlPoint).get(0));

        // Flags 0x0E: 8-bit rate, contact supported and detected (bits 2 and 1), energy present
        // (bit 3). Rate 0x48 = 72; energy 0x0010 = 16, little-endian.
        assertTrue(sensor.notify(measurement, bytes(0x0E, 0x48, 0x10, 0x00)));
        idle();
        assertEquals("72", text(hrm, R.id.HeartRateValue));
        assertEquals("16", text(hrm, R.id.EnergyExpended));
        assertEquals(R.drawable.heart_contact_supported, image(hrm, R.id.ContactSupported));
        assertEquals(R.drawable.heart_contact_detected, image(hrm, R.id.ContactDetected));

        // no energy field, contact supported but lost
        assertTrue(sensor.notify(measurement, bytes(0x04, 0x50)));
        idle();
        assertEquals("80", text(hrm, R.id.HeartRateValue));
        // Flags 0x04 leave out energy, so the earlier 16 stays on screen. The rate is 0x50 = 80.
        assertEquals("16", text(hrm, R.id.EnergyExpended));
        assertEquals(R.drawable.heart_contact_undetected, image(hrm, R.id.ContactDetected));

        tap(hrm.findViewById(R.id.btn_hrm_inf));
        HrmInfActivity inf = next(hrm, HrmInfActivity.class);
        assertEquals("Pulse", text(inf, R.id.modelno));
        assertEquals("HeartWorks", text(inf, R.id.manfname));
        assertEquals(PNP_HEX, text(inf, R.id.pnpid));
    }

    @Test
    public void sensorWithoutMeasurementIsDisconnected() {
        sensor.service(HRPService.HRP_SERVICE);
        sensor.characteristic(HRPService.BODY_SENSOR_LOCATION, READ, bytes(1));
        HrmActivity hrm = fromMenu(R.id.btn_HRM, HrmActivity.class);
        connect(hrm, R.id.btn_hrm_scan, sensor);
        // Without the heart rate measurement the screen disconnects and offers scanning again.
        assertFalse(sensor.connected());
        assertTrue(hrm.findViewById(R.id.btn_hrm_scan).isEnabled());
        assertFalse(hrm.findViewById(R.id.btn_hrm_inf).isEnabled());
    }
}
