/*
 * Shared base for Robolectric UI tests of the toolbox. Before each test it makes the emulated
 * phone report Bluetooth LE and an enabled adapter, and after each test it tears down every screen
 * it started. Tests drive the app through helpers that build on each other: start records a
 * controller, next follows the intent a screen just fired, scan and pick walk the device list and
 * feed its result back, and connect does both for one device. idle is called after almost every
 * step, so queued main-looper work runs before the test looks at views.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmefen.bletoolbox.stubs.BlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the phone (Bluetooth LE on, adapter enabled) and the user: it starts screens as the app
 * starts them, presses buttons with touch events, and picks devices in the device list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTest {
    /**
     * Property flags passed to BlePeripheral.characteristic, so subclasses can declare what each
     * characteristic supports.
     */
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    /**
     * Every controller that start created, in launch order; teardown and controller() depend on
     * it, so screens built outside start are neither closed nor found.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
    /**
     * Set by fromMenu, or directly by tests, to the launched main menu.
     */
    BleToolboxActivity menu;

    @Before
    public void phone() {
        // Runs before each test body, so any screen created later already sees LE support and an
        // enabled default adapter; a test can still override this afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Closes every screen, so no receiver outlives its test. */
    @After
    public void closeScreens() {
        // Walks backwards so the newest screen closes first, before the screens under it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                // A screen that already finished itself may throw here; the loop goes on so older
                // screens still close.
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished and destroyed by the app itself
            }
        }
        // Flushes work posted during teardown before the shared broadcast manager is dropped.
        idle();
        // Nulling the static field makes the next test start with a fresh LocalBroadcastManager
        // instead of one that still holds this test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted callbacks and local broadcasts have
        // landed before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press and release on the view, as a finger gives them. */
    static void tap(View v) {
        // Both events land at point (1, 1) of the view, and the idle after each one lets click
        // handlers and the work they post run.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int image(Activity a, int id) {
        // Returns the drawable resource id that Robolectric recorded when the image was set, so
        // tests can compare it with R.drawable constants.
        return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume, so it is in the foreground
        // when returned.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the screen that the last startActivity of from asked for. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the pending start intent off the queue, so each call consumes one; the assert
        // fails fast when the screen opened a different class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** The main menu, launched, and the profile screen its button opens. */
    <T extends Activity> T fromMenu(int buttonId, Class<T> cls) {
        menu = start(BleToolboxActivity.class, new Intent());
        // The tap only queues the start intent; next() then builds the profile screen from it.
        tap(menu.findViewById(buttonId));
        return next(menu, cls);
    }

    ActivityController<?> controller(Activity a) {
        for (ActivityController<?> c : controllers) {
            // Matches by identity; a screen not created through start is not listed, and passing
            // one makes this throw.
            if (c.get() == a) {
                return c;
            }
        }
        throw new IllegalArgumentException(a.toString());
    }

    /** Taps scan, lets the devices advertise, and returns the open device list. */
    DeviceListActivity scan(Activity screen, int scanId, BlePeripheral... inRange) {
        tap(screen.findViewById(scanId));
        DeviceListActivity picker = next(screen, DeviceListActivity.class);
        // The source screen is paused as if the list had covered it; it stays paused until
        // giveBack resumes it.
        controller(screen).pause();
        for (BlePeripheral p : inRange) {
            // Devices advertise only after the list is up, so its scan can see them; idle then
            // delivers the results to the list.
            p.advertise();
        }
        idle();
        return picker;
    }

    /** Picks a row in the device list and hands its result back to the screen. */
    void pick(Activity screen, DeviceListActivity picker, int row) {
        ListView list = (ListView) picker.findViewById(R.id.new_devices);
        // Rows must be built before an item click can be performed; row is a zero-based position
        // in the list of newly found devices.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        giveBack(screen, picker);
    }

    /** The list closes: the screen gets its result and comes back to the front. */
    void giveBack(Activity screen, DeviceListActivity picker) {
        // Feeds the screen's onActivityResult with the list's own start intent, the result code it
        // set and its result data, as Android does when the list finishes.
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Resuming after the result matches Android's order, where onActivityResult comes before
        // onResume.
        controller(screen).resume();
        idle();
    }

    /** Scans, picks the one device and lets the set-up chain run. */
    void connect(Activity screen, int scanId, BlePeripheral device) {
        // With a single device advertising, row 0 is that device.
        pick(screen, scan(screen, scanId, device), 0);
        // The extra idle lets the connection, discovery and reads that follow the pick run to the
        // end.
        idle();
    }

    /** The Device Information Service with the strings the info screens show. */
    static void dis(BlePeripheral p, String manufacturer) {
        p.service(BlePeripheral.uuid(0x180A));
        // Only the manufacturer name varies per test; the other strings are fixed so info screens
        // can be checked against known text.
        p.characteristic(BlePeripheral.uuid(0x2A29), READ, manufacturer.getBytes());
        p.characteristic(BlePeripheral.uuid(0x2A25), READ, "SN-0042".getBytes());
        p.characteristic(BlePeripheral.uuid(0x2A27), READ, "HW-1".getBytes());
        p.characteristic(BlePeripheral.uuid(0x2A26), READ, "FW-2".getBytes());
        p.characteristic(BlePeripheral.uuid(0x2A28), READ, "SW-3".getBytes());
        // These seven bytes are the ones PNP_HEX writes out, so tests compare the screen's text
        // with that constant.
        p.characteristic(BlePeripheral.uuid(0x2A50), READ, bytes(0x01, 0x0D, 0x00, 0x34, 0x12, 0x01, 0x00));
    }

    /** The PnP ID above as the info screens show it: vendor source, vendor, product and version bytes. */
    static final String PNP_HEX = "01 0D 00 34 12 01 00";

    /**
     * Disconnects with the scan button and connects another device that offers the service: the
     * first device's GATT client is released.
     */
    void switchDevice(Activity screen, int scanId, BlePeripheral first, UUID service) {
        // The second device offers only the given service, which is all the screen needs to accept
        // it.
        BlePeripheral second = new BlePeripheral("00:11:22:33:44:FF", "Other", -70);
        second.service(service);
        // A tap on scan while connected disconnects; connect then taps it again to open the device
        // list.
        tap(screen.findViewById(scanId));
        connect(screen, scanId, second);
        // Passes only if the screen released the first device's GATT client while switching.
        assertTrue(first.released());
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so values above 127 come out negative: 0xE8
            // becomes -24, and 0x1FF would become -1.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
