/*
 * Checks the thermometer screen: temperature type, a final measurement with time stamp, an
 * intermediate reading, and the info screen. It also checks that a thermometer without the
 * intermediate temperature characteristic never gets ready. The thermometer helper rebuilds the
 * device and stores its characteristic handles in fields.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

public class HtmActivityTest extends BleTest {
    BlePeripheral thermometer;
    BluetoothGattCharacteristic measurement, intermediate;

    BlePeripheral thermometer(boolean withIntermediate) {
        thermometer = new BlePeripheral("00:11:22:33:44:01", "Thermo", -55);
        thermometer.service(HTPService.HTP_SERVICE);
        measurement = thermometer.characteristic(HTPService.HTM_CHARAC, INDICATE, null);
        // Type 2 is body (general) in the health thermometer profile.
        thermometer.characteristic(HTPService.TEMPERTURE_TYPE, READ, bytes(2));
        if (withIntermediate) {
            intermediate = thermometer.characteristic(HTPService.INTERMEDIATE_TEMPERTURE, NOTIFY, null);
        }
        dis(thermometer, "HealthCo");
        return thermometer;
    }

    @Test
    public void measuresTemperatureAndShowsDeviceInformation() {
        HtmActivity htm = fromMenu(R.id.btn_HTM, HtmActivity.class);
        connect(htm, R.id.btn_htm_scan, thermometer(true));
        assertTrue(htm.findViewById(R.id.btn_htm_inf).isEnabled());
        assertEquals(R.drawable.health_type_body, image(htm, R.id.TempType));

        // Flags 0x06: Celsius, time stamp present, type present. FLOAT 0xFF00016D has exponent -1
        // and mantissa 365, giving 36.5. The time is 0x07E8 = 2024, month 11, day 5, 14:30:00, and
        // the type is 2. The characteristic is indicate-only, and notify serves it once the CCC
        // descriptor has been switched on.
        assertTrue(thermometer.notify(measurement, bytes(0x06, 0x6D, 0x01, 0x00, 0xFF, 0xE8, 0x07, 0x0B, 0x05, 0x0E, 0x1E, 0x00, 0x02)));
        idle();
        assertEquals("36.5", text(htm, R.id.TemperatureValue));
        assertEquals("Final", text(htm, R.id.MeasureTypeValue));
        assertEquals("2024/11/5-14:30:0", text(htm, R.id.TimeStampValue));

        // intermediate temperature carries no time stamp
        assertTrue(thermometer.notify(intermediate, bytes(0x00, 0x6E, 0x01, 0x00, 0xFF)));
        idle();
        // Mantissa 0x16E = 366 with exponent -1 gives 36.6. The time stamp text is emptied rather
        // than left over from the previous reading.
        assertEquals("36.6", text(htm, R.id.TemperatureValue));
        assertEquals("Real Time", text(htm, R.id.MeasureTypeValue));
        assertEquals("", text(htm, R.id.TimeStampValue));

        // type byte 8 (toe)
        assertTrue(thermometer.notify(measurement, bytes(0x04, 0x6D, 0x01, 0x00, 0xFF, 0x08)));
        idle();
        assertEquals(R.drawable.health_type_toe, image(htm, R.id.TempType));

        tap(htm.findViewById(R.id.btn_htm_inf));
        HtmInfActivity inf = next(htm, HtmInfActivity.class);
        assertEquals("Thermo", text(inf, R.id.modelno));
        assertEquals("HealthCo", text(inf, R.id.manfname));
        assertEquals("SN-0042", text(inf, R.id.serialno));
        assertEquals(PNP_HEX, text(inf, R.id.pnpid));
        switchDevice(htm, R.id.btn_htm_scan, thermometer, HTPService.HTP_SERVICE);
    }

    @Test
    public void thermometerWithoutIntermediateTemperatureIsDisconnected() {
        HtmActivity htm = fromMenu(R.id.btn_HTM, HtmActivity.class);
        connect(htm, R.id.btn_htm_scan, thermometer(false));
        // Without the intermediate characteristic the info button stays disabled and scanning is
        // offered again.
        assertFalse(htm.findViewById(R.id.btn_htm_inf).isEnabled());
        assertTrue(htm.findViewById(R.id.btn_htm_scan).isEnabled());
    }
}
