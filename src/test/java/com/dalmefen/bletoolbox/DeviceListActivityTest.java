/*
 * Exercises the device picker. It lists only advertisers offering the service the calling screen
 * asks for, returns the picked address as the activity result, and stops the LE scan on pick or
 * cancel. Repeated advertisements from one address fold into one row. The static helpers build a
 * thermometer, lay out the list's rows, and tell whether any LE scan is still registered.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

import java.util.UUID;

public class DeviceListActivityTest extends BleTest {

    static BlePeripheral thermometer(String address, String name) {
        BlePeripheral p = new BlePeripheral(address, name, -60);
        p.service(HTPService.HTP_SERVICE);
        p.characteristic(HTPService.HTM_CHARAC, INDICATE, null);
        p.characteristic(HTPService.INTERMEDIATE_TEMPERTURE, NOTIFY, null);
        return p;
    }

    /**
     * populateItems makes Robolectric create the adapter's row views, so that getChildAt can
     * return them.
     */
    static ListView rows(DeviceListActivity picker) {
        ListView list = (ListView) picker.findViewById(R.id.new_devices);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * True while any LeScanCallback is still registered on the shadow adapter, that is, while a
     * scan has not been stopped.
     */
    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void listsTheProfilesDevicesAndConnectsThePickedOne() {
        HtmActivity htm = fromMenu(R.id.btn_HTM, HtmActivity.class);
        BlePeripheral first = thermometer("00:11:22:33:44:10", "First");
        BlePeripheral second = thermometer("00:11:22:33:44:11", "Second");
        BlePeripheral other = new BlePeripheral("00:11:22:33:44:12", "Other", -40);
        other.service(SPSService.SPS_SERVICE);
        // other offers only the serial port service, so only the two thermometers are listed.
        // Second is passed last and is asserted at row 1.
        DeviceListActivity picker = scan(htm, R.id.btn_htm_scan, first, other, second);
        ListView list = rows(picker);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Second", text(list.getChildAt(1), R.id.name));
        assertEquals("00:11:22:33:44:11", text(list.getChildAt(1), R.id.address));

        pick(htm, picker, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the address string under EXTRA_DEVICE, and only that device ends up
        // connected.
        assertEquals("00:11:22:33:44:11", shadowOf(picker).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertFalse(scanning());
        assertTrue(second.connected());
        assertFalse(first.connected());
        assertTrue(htm.findViewById(R.id.btn_htm_inf).isEnabled());
    }

    @Test
    public void cancelGivesNoDeviceAndScanWorksAgain() {
        HtmActivity htm = fromMenu(R.id.btn_HTM, HtmActivity.class);
        DeviceListActivity picker = scan(htm, R.id.btn_htm_scan);
        assertFalse(htm.findViewById(R.id.btn_htm_scan).isEnabled());
        picker.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertFalse(scanning());
        giveBack(htm, picker);
        assertTrue(htm.findViewById(R.id.btn_htm_scan).isEnabled());
    }

    @Test
    public void longServiceUuidsAndRepeatedAdvertisements() {
        UUID ota = UUID.fromString("00001016-d102-11e1-9b23-00025b00a5a5");
        // The picker is started directly with one 128-bit UUID, which it must match against the
        // advertisement's complete 128-bit list (type 0x07).
        Intent request = new Intent().putExtra("com.ble.spservice.SRV_UUID", new String[] {ota.toString()});
        DeviceListActivity picker = start(DeviceListActivity.class, request);
        BlePeripheral near = new BlePeripheral("00:11:22:33:44:20", "Ota", -70);
        near.service(ota);
        near.advertise();
        // Same address as near but a stronger signal. There is still a single row and it shows the
        // later RSSI, -45, so a repeat updates a row rather than adding one.
        BlePeripheral closer = new BlePeripheral("00:11:22:33:44:20", "Ota", -45);
        closer.service(ota);
        closer.advertise();
        idle();
        ListView list = rows(picker);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("RSSI: -45", text(list.getChildAt(0), R.id.rssi));
    }
}
