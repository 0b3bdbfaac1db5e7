/*
 * Checks the serial port screen: text sent as a write and echoed with a line break, and
 * notifications appended to the receive view. It also covers the clear control, the info screen,
 * and what happens to text entered with no device connected.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SpsActivityTest extends BleTest {

    @Test
    public void sendsReceivesAndClears() {
        BlePeripheral port = new BlePeripheral("00:11:22:33:44:08", "Serial", -48);
        port.service(SPSService.SPS_SERVICE);
        BluetoothGattCharacteristic data = port.characteristic(SPSService.SPS_CHARAC, WRITE | NOTIFY, null);
        dis(port, "WireLess");
        SpsActivity sps = fromMenu(R.id.btn_SPS, SpsActivity.class);
        connect(sps, R.id.btn_sps_scan, port);
        assertTrue(sps.findViewById(R.id.btn_sps_inf).isEnabled());

        ((EditText) sps.findViewById(R.id.spsTXInValue)).setText("hello");
        tap(sps.findViewById(R.id.btn_sps_send));
        // The write holds the raw bytes with no line ending; only the transmit view adds \r\n.
        assertArrayEquals("hello".getBytes(), port.writes(data).get(0));
        assertEquals("hello\r\n", text(sps, R.id.spsTXValue));

        assertTrue(port.notify(data, "ok".getBytes()));
        idle();
        assertEquals("ok", text(sps, R.id.spsRXValue));
        // 0xE9 0x21 show as é and !, so each byte is taken as one character, and the text is
        // appended after ok.
        assertTrue(port.notify(data, bytes(0xE9, 0x21)));
        idle();
        assertEquals("ok\u00e9!", text(sps, R.id.spsRXValue));

        // Clearing fires on the touch-down itself, with no click, and empties the input, transmit
        // and receive views.
        touch(sps.findViewById(R.id.btn_sps_clear), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("", text(sps, R.id.spsTXInValue));
        assertEquals("", text(sps, R.id.spsTXValue));
        assertEquals("", text(sps, R.id.spsRXValue));

        tap(sps.findViewById(R.id.btn_sps_inf));
        assertEquals(PNP_HEX, text(next(sps, SpsInfActivity.class), R.id.pnpid));
        switchDevice(sps, R.id.btn_sps_scan, port, SPSService.SPS_SERVICE);
    }

    @Test
    public void textEnteredWhileDisconnectedIsDropped() {
        SpsActivity sps = fromMenu(R.id.btn_SPS, SpsActivity.class);
        EditText input = (EditText) sps.findViewById(R.id.spsTXInValue);
        input.setText("lost");
        // The keyboard's send action while disconnected clears the input and shows a toast instead
        // of writing.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertEquals("", input.getText().toString());
        assertEquals("", text(sps, R.id.spsTXValue));
        assertEquals("Connect the BLE SPS device first!", ShadowToast.getTextOfLatestToast());
    }
}
