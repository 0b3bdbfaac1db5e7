/*
 * Covers the screens that only lead back to the menu, the OTA info screen, and the OTA service
 * itself. backToMenu asserts the return contract shared by the HID and dummy OTA screens. The
 * service test binds OTAService and connects it to a simulated device carrying both OTA services.
 * It then follows each read, write and notification through the local broadcasts the service
 * sends, collected in heard in arrival order.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class OtaTest extends BleTest {

    /** The screen's back control brings the menu forward and closes the screen. */
    static void backToMenu(Activity screen, int backId) {
        tap(screen.findViewById(backId));
        // The menu is reached by starting it with REORDER_TO_FRONT, which brings an existing
        // instance forward instead of creating a new one. The screen itself then finishes.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(BleToolboxActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otaButtonOpensTheDummyWhoseButtonReturnsToTheMenu() {
        OtaDummyActivity dummy = fromMenu(R.id.btn_OTA, OtaDummyActivity.class);
        // The menu is paused while the dummy is in front and resumed after the return, and its OTA
        // button must then be enabled.
        controller(menu).pause();
        backToMenu(dummy, R.id.btn_ota_bckmain);
        controller(menu).resume();
        assertTrue(menu.findViewById(R.id.btn_OTA).isEnabled());
    }

    @Test
    public void hidScreenReturnsToTheMenu() {
        backToMenu(start(HidActivity.class, new Intent()), R.id.btn_hid_bckmain);
    }

    @Test
    public void olderScreenStillReturnsToTheMenuAfterANewerCopyCloses() {
        HidActivity hid = start(HidActivity.class, new Intent());
        // A second copy of the same screen is created and destroyed, and the first copy's back
        // control must still work afterwards.
        controller(start(HidActivity.class, new Intent())).pause().stop().destroy();
        backToMenu(hid, R.id.btn_hid_bckmain);
        OtaDummyActivity dummy = start(OtaDummyActivity.class, new Intent());
        controller(start(OtaDummyActivity.class, new Intent())).pause().stop().destroy();
        backToMenu(dummy, R.id.btn_ota_bckmain);
    }

    @Test
    public void otaInfoShowsItsExtrasAndCloses() {
        // The info screen takes its model and PnP ID text only from these two extras.
        Intent extras = new Intent().putExtra("com.enzy.ble.modelstring", "Updater").putExtra("com.enzy.ble.pnpidstring", "P1");
        OtaInfActivity inf = start(OtaInfActivity.class, extras);
        assertEquals("Updater", text(inf, R.id.modelno));
        assertEquals("P1", text(inf, R.id.pnpid));
        tap(inf.findViewById(R.id.btn_ota_home));
        assertTrue(inf.isFinishing());
    }

    /**
     * Set by onServiceConnected once the main looper runs and null until then, which is why idle()
     * comes before initialize().
     */
    OTAService ota;
    /**
     * Each broadcast matching the filter lands here in order. The indexes below assume each step
     * sends exactly one of the four actions.
     */
    final List<Intent> heard = new ArrayList<Intent>();

    @Test
    public void otaServiceReadsWritesAndListensToTheDevice() {
        BlePeripheral device = new BlePeripheral("00:11:22:33:44:0A", "Updatable", -60);
        device.service(OTAService.OTAUAP_SERVICE);
        device.characteristic(OTAService.RCSKEY_CHARAC, WRITE, null);
        // The UAP service's current-app value is 1 and the UBL copy's is 0. The value read back
        // therefore tells which of the two same-UUID characteristics the boolean argument selects.
        BluetoothGattCharacteristic curApp = device.characteristic(OTAService.CURAPP_CHARAC, READ | WRITE, bytes(1));
        BluetoothGattCharacteristic dataTx = device.characteristic(OTAService.DATATX_CHARAC, NOTIFY, null);
        device.service(OTAService.OTAUBL_SERVICE);
        device.characteristic(OTAService.VERSION_CHARAC, READ, bytes(5));
        device.characteristic(OTAService.CURAPP_CHARAC, READ | WRITE, bytes(0));
        device.characteristic(OTAService.TRANCNTL_CHARAC, READ | NOTIFY, bytes(0));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {OTAService.GATT_SERVICES_DISCOVERED, OTAService.CAPP_AVAILABLE,
                OTAService.OTASRV_RDY, OTAService.CSKEY_AVAILABLE}) {
            filter.addAction(action);
        }
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        app.bindService(new Intent(app, OTAService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ota = ((OTAService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        assertTrue(ota.initialize());
        // connect takes the address string, and service discovery completes only after the main
        // looper runs.
        ota.connect(device.address);
        idle();
        assertEquals(OTAService.GATT_SERVICES_DISCOVERED, heard.get(0).getAction());
        assertTrue(ota.CHKOTAService() && ota.CHKOTAUService());

        assertTrue(ota.read_OtaCurrentApp(false));
        idle();
        // CAPP_DATA carries 1, so false selects the UAP copy; the write below lands on that same
        // copy.
        assertEquals(OTAService.CAPP_AVAILABLE, heard.get(1).getAction());
        assertArrayEquals(bytes(1), heard.get(1).getByteArrayExtra(OTAService.CAPP_DATA));

        ota.write_OtaCurrentApp(false, bytes(2));
        assertArrayEquals(bytes(2), device.writes(curApp).get(0));

        // OTASRV_RDY follows enabling notifications. After it, notify returns true because the
        // DATATX CCC descriptor has been switched on.
        ota.enableDATATXNotification();
        idle();
        assertEquals(OTAService.OTASRV_RDY, heard.get(2).getAction());
        assertTrue(device.notify(dataTx, bytes(0x5A, 0x01)));
        idle();
        assertEquals(OTAService.CSKEY_AVAILABLE, heard.get(3).getAction());
        assertArrayEquals(bytes(0x5A, 0x01), heard.get(3).getByteArrayExtra(OTAService.CSKEY_DATA));

        // another device: the first one's GATT client is released
        ota.connect(new BlePeripheral("00:11:22:33:44:0B", "Other", -60).address);
        assertTrue(device.released());
    }
}
