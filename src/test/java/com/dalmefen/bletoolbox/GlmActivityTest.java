/*
 * Connects a glucose meter, then pushes one measurement and one context record and checks the
 * measurement screen. It also checks that each feature row on the info screen reflects exactly the
 * feature bits set.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

public class GlmActivityTest extends BleTest {

    @Test
    public void showsRecordAndExactFeatureBits() {
        BlePeripheral meter = new BlePeripheral("00:11:22:33:44:05", "Gluco", -62);
        meter.service(GLPService.GLP_SERVICE);
        BluetoothGattCharacteristic measurement = meter.characteristic(GLPService.GLM_CHARAC, NOTIFY, null);
        BluetoothGattCharacteristic context = meter.characteristic(GLPService.GLM_CONT, NOTIFY, null);
        // Features 0x0480 set bit 7 (sensor read interrupt detection) and bit 10 (multiple bond).
        // Every other listed row must show unsupported.
        meter.characteristic(GLPService.GLP_FEATURE_CHARAC, READ, bytes(0x80, 0x04));
        dis(meter, "SugarInc");

        GlmActivity glm = fromMenu(R.id.btn_GLM, GlmActivity.class);
        connect(glm, R.id.btn_glm_scan, meter);
        assertTrue(glm.findViewById(R.id.btn_glm_inf).isEnabled());

        // Flags 0x02: concentration with type and location present, units kg/L, no time offset.
        // Sequence number 1; base time 0x07E8 = 2024, month 11, day 5, 14:30:00. Concentration
        // SFLOAT 0xA05F has exponent -6 and mantissa 95, so 95e-6 kg/L, shown as 95.0. Type and
        // location 0x11 give capillary whole blood from a finger.
        assertTrue(meter.notify(measurement, bytes(0x02, 0x01, 0x00, 0xE8, 0x07, 0x0B, 0x05, 0x0E, 0x1E, 0x00, 0x5F, 0xA0, 0x11)));
        idle();
        assertEquals("1.0", text(glm, R.id.SeqNumValue));
        assertEquals("2024/11/5-14:30:0", text(glm, R.id.GlmTimeValue));
        assertEquals(95.0, Double.parseDouble(text(glm, R.id.GBLevelValue)), 0.01);
        assertEquals(R.drawable.glucose_type_cap_whole, image(glm, R.id.GlmType));
        assertEquals(R.drawable.glucose_location_finger, image(glm, R.id.GlmLoc));

        // a context record (carbohydrate, meal, tester, exercise, medication, HbA1c) leaves the record shown
        assertTrue(meter.notify(context, bytes(0xDF, 0x01, 0x00, 0x00, 0x01, 0x32, 0xB0, 0x01, 0x11,
                0x10, 0x0E, 0x50, 0x01, 0x64, 0xA0, 0x3A, 0xF0)));
        // Flags 0xDF also set bit 7, so an extended-flags byte 0x00 follows sequence number 1. The
        // time and level shown must stay unchanged.
        idle();
        assertEquals("2024/11/5-14:30:0", text(glm, R.id.GlmTimeValue));
        assertEquals(95.0, Double.parseDouble(text(glm, R.id.GBLevelValue)), 0.01);

        tap(glm.findViewById(R.id.btn_glm_inf));
        GlmInfActivity inf = next(glm, GlmInfActivity.class);
        int[] rows = {R.id.glminfLowBatDetSupported, R.id.glminfSenMalDetSupported, R.id.glminfSenStInsrErrDetSupported,
                R.id.glminfSenStrTypErrDetSupported, R.id.glminfSenResHLDetSupported, R.id.glminfSenTempHLDetSupported,
                R.id.glminfSenGenDevFauSupported, R.id.glminfSenTmeFauSupported};
        for (int row : rows) {
            assertEquals(R.drawable.heart_contact_unsupported, image(inf, row));
        }
        assertEquals(R.drawable.heart_contact_supported, image(inf, R.id.glminfSenRdIntDetSupported));
        assertEquals(R.drawable.heart_contact_supported, image(inf, R.id.glminfSenMltBonSupported));
        assertEquals("SugarInc", text(inf, R.id.manfname));
        assertEquals(PNP_HEX, text(inf, R.id.pnpid));
        switchDevice(glm, R.id.btn_glm_scan, meter, GLPService.GLP_SERVICE);
    }
}
