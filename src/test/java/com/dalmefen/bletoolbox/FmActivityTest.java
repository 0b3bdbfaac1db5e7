/*
 * Tests the find-me screen against a tag that has link loss and Tx power, and optionally immediate
 * alert. connectTag builds the tag, connects from the menu and waits for the alert buttons to
 * enable. The tests then check the alert levels written, the Tx power and RSSI readings, the info
 * screen, and the disconnect that follows when immediate alert is missing.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

public class FmActivityTest extends BleTest {
    BlePeripheral tag = new BlePeripheral("00:11:22:33:44:07", "Keys", -71);
    BluetoothGattCharacteristic immediate, linkLoss;

    FmActivity connectTag(boolean withImmediateAlert) {
        if (withImmediateAlert) {
            tag.service(FMPService.IAS_SERVICE);
            immediate = tag.characteristic(FMPService.AL_CHARAC, WRITE, null);
        }
        tag.service(FMPService.LLS_SERVICE);
        // Link loss and immediate alert use the same characteristic UUID, so the tag keeps a
        // separate handle to each.
        linkLoss = tag.characteristic(FMPService.AL_CHARAC, READ | WRITE, bytes(0));
        tag.service(FMPService.TPS_SERVICE);
        // 0xF6 read as a signed byte is -10, the Tx power value the screen is asserted to show.
        tag.characteristic(FMPService.TP_CHARAC, READ, bytes(0xF6));
        dis(tag, "TagMaker");
        FmActivity fm = fromMenu(R.id.btn_FM, FmActivity.class);
        connect(fm, R.id.btn_fm_scan, tag);
        assertTrue(fm.findViewById(R.id.btn_fm_iaalhigh).isEnabled());
        return fm;
    }

    @Test
    public void alertsAndSignalReadings() throws InterruptedException {
        FmActivity fm = connectTag(true);
        int[] ia = {R.id.btn_fm_iaalhigh, R.id.btn_fm_iaalmid, R.id.btn_fm_iaalno};
        int[] ll = {R.id.btn_fm_llalhigh, R.id.btn_fm_llalmid, R.id.btn_fm_llalno};
        // Each pass taps one button from each row. High, mid and no alert write levels 2, 1 and 0,
        // so write i of each characteristic holds 2 - i.
        for (int i = 0; i < 3; i++) {
            fm.findViewById(ia[i]).performClick();
            fm.findViewById(ll[i]).performClick();
            assertArrayEquals(bytes(2 - i), tag.writes(immediate).get(i));
            assertArrayEquals(bytes(2 - i), tag.writes(linkLoss).get(i));
        }
        assertEquals(R.drawable.findme_but_no_pressed_resize,
                shadowOf(fm.findViewById(R.id.btn_fm_iaalno).getBackground()).getCreatedFromResId());

        // the periodic Tx power read starts a second after ready
        for (int wait = 0; wait < 60 && text(fm, R.id.RssiValue).isEmpty(); wait++) {
            // Polls the main looper up to 60 times at 50 ms, about 3 seconds, until the RSSI text
            // appears. The -71 shown is the RSSI the tag was built with.
            Thread.sleep(50);
            idle();
        }
        assertEquals("-10", text(fm, R.id.TXPowerValue));
        assertEquals("-71", text(fm, R.id.RssiValue));
        // Leaving the screen is expected to close the link.
        fm.onBackPressed();
        idle();
        assertFalse(tag.connected());
    }

    @Test
    public void infoShowsThePnpIdAndAnotherTagReplacesTheFirst() {
        FmActivity fm = connectTag(true);
        tap(fm.findViewById(R.id.btn_fm_inf));
        assertEquals(PNP_HEX, text(next(fm, FmInfActivity.class), R.id.pnpid));
        switchDevice(fm, R.id.btn_fm_scan, tag, FMPService.IAS_SERVICE);
        fm.onBackPressed();
        idle();
    }

    @Test
    public void tagWithoutImmediateAlertIsDisconnectedOnAlert() {
        FmActivity fm = connectTag(false);
        fm.findViewById(R.id.btn_fm_iaalhigh).performClick();
        idle();
        assertFalse(tag.connected());
        // With no immediate alert service, the first alert tap drops the link and disables the
        // alert buttons.
        assertFalse(fm.findViewById(R.id.btn_fm_iaalhigh).isEnabled());
    }
}
