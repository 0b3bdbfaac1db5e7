/*
 * Drives both remote control screens against a simulated lamp that has a command characteristic
 * and a PIN characteristic. Remote one is checked for the PIN and power-on written at connect, for
 * on/off toggling, and for brightness set by a touch on its track. A leftward swipe replaces it
 * with remote two, whose start, stop and pause buttons send the same ON and OFF frames.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.Test;

import java.util.List;

public class RemoteTest extends BleTest {
    static final byte[] ON = bytes(0x85, 0x03, 0x01, 0, 0, 0, 0x0D, 0x0A);
    static final byte[] OFF = bytes(0x85, 0x03, 0x02, 0, 0, 0, 0x0D, 0x0A);

    BlePeripheral lamp = new BlePeripheral("00:11:22:33:44:09", "Lamp", -52);
    BluetoothGattCharacteristic command, pin;

    {
        // Runs for each test instance, so every test gets a fresh lamp with empty write logs.
        lamp.service(RC1SService.RCS_SERVICE);
        command = lamp.characteristic(RC1SService.RCS_CHARAC, WRITE | NOTIFY, null);
        lamp.service(RC1SService.GAP_SERVICE);
        pin = lamp.characteristic(RC1SService.DALMEFEN_CHARAC, WRITE, null);
        dis(lamp, "LightCo");
    }

    @Test
    public void remoteOneSwitchesAndDimsTheLamp() {
        Rcs1Activity rcs1 = fromMenu(R.id.btn_RC, Rcs1Activity.class);
        connect(rcs1, R.id.btn_rcs1_scan, lamp);
        // On connect the PIN goes out first, then ON as command write 0.
        assertArrayEquals(bytes(0x44, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31), lamp.writes(pin).get(0));
        assertArrayEquals(ON, lamp.writes(command).get(0));
        assertTrue(rcs1.findViewById(R.id.btn_rcs1_onoff).isEnabled());

        tap(rcs1.findViewById(R.id.btn_rcs1_onoff));
        // Each tap flips the state: write 1 is OFF and write 2 is ON again.
        assertArrayEquals(OFF, lamp.writes(command).get(1));
        tap(rcs1.findViewById(R.id.btn_rcs1_onoff));
        assertArrayEquals(ON, lamp.writes(command).get(2));

        View track = rcs1.findViewById(R.id.linearLayoutRcs3bright);
        float y = track.getHeight() / 4f;
        touch(track, MotionEvent.ACTION_DOWN, 5, y);
        touch(track, MotionEvent.ACTION_UP, 5, y);
        // The level falls from 255 at the top of the track to 0 at the bottom. With a 400 px
        // track, y = 100, and 100 × 255 / 400 = 63.75 truncates to 63, so level = 192.
        int level = 255 - (int) (y * 255 / track.getHeight());
        assertTrue(level > 128);
        // The brightness frame carries the level as its third byte.
        assertArrayEquals(bytes(0x84, 0x01, level, 0, 0, 0, 0x0D, 0x0A), lamp.writes(command).get(3));

        tap(rcs1.findViewById(R.id.btn_rcs1_inf));
        assertEquals(PNP_HEX, text(next(rcs1, Rcs1InfActivity.class), R.id.pnpid));
        switchDevice(rcs1, R.id.btn_rcs1_scan, lamp, RC1SService.RCS_SERVICE);
    }

    @Test
    public void swipeOpensRemoteTwoWhoseButtonsDriveTheLamp() {
        Rcs1Activity rcs1 = fromMenu(R.id.btn_RC, Rcs1Activity.class);
        swipe(rcs1);
        assertTrue(rcs1.isFinishing());
        Rcs2Activity rcs2 = next(rcs1, Rcs2Activity.class);
        connect(rcs2, R.id.btn_rcs2_scan, lamp);
        assertTrue(rcs2.findViewById(R.id.btn_rcs2_start).isEnabled());

        // Write 0 is the ON sent at connect. Stop, start and pause then give OFF, ON and OFF, so
        // stop and pause both send OFF.
        tap(rcs2.findViewById(R.id.btn_rcs2_stop));
        tap(rcs2.findViewById(R.id.btn_rcs2_start));
        tap(rcs2.findViewById(R.id.btn_rcs2_pause));
        List<byte[]> sent = lamp.writes(command);
        assertArrayEquals(ON, sent.get(0));
        assertArrayEquals(OFF, sent.get(1));
        assertArrayEquals(ON, sent.get(2));
        assertArrayEquals(OFF, sent.get(3));
        tap(rcs2.findViewById(R.id.btn_rcs2_inf));
        assertEquals(PNP_HEX, text(next(rcs2, Rcs2InfActivity.class), R.id.pnpid));
        switchDevice(rcs2, R.id.btn_rcs2_scan, lamp, RC2SService.RCS_SERVICE);

        // Back from remote two opens remote one again.
        rcs2.onBackPressed();
        idle();
        next(rcs2, Rcs1Activity.class);
    }

    /** A sideways swipe right of the brightness track, where no control lies. */
    static void swipe(Rcs1Activity rcs1) {
        // DOWN at (300, 150) and UP 100 ms later at (100, 160): a 200 px move to the left with 10
        // px of vertical drift.
        long now = SystemClock.uptimeMillis();
        rcs1.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 150, 0));
        rcs1.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 160, 0));
        idle();
    }
}
