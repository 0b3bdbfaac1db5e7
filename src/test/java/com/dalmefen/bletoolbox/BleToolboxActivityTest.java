/*
 * Checks the main menu. Each profile button opens its matching screen and disables all buttons
 * until the menu resumes. On a phone without Bluetooth, every profile screen that needs it
 * finishes during onCreate. The maker button fires a web view intent.
 */
package com.dalmefen.bletoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class BleToolboxActivityTest extends BleTest {
    /**
     * Parallel to SCREENS: the button at index i must open the screen at index i, and the OTA
     * button stays last because the no-Bluetooth test skips the final entry.
     */
    static final int[] BUTTONS = {R.id.btn_HRM, R.id.btn_HTM, R.id.btn_BPM, R.id.btn_GLM, R.id.btn_FM,
            R.id.btn_SPS, R.id.btn_CSC, R.id.btn_RC, R.id.btn_OTA};
    static final Class<?>[] SCREENS = {HrmActivity.class, HtmActivity.class, BpmActivity.class, GlmActivity.class,
            FmActivity.class, SpsActivity.class, CscActivity.class, Rcs1Activity.class, OtaDummyActivity.class};

    @Test
    public void eachProfileButtonOpensItsScreenAndLocksTheMenuUntilItResumes() {
        menu = start(BleToolboxActivity.class, new Intent());
        for (int i = 0; i < BUTTONS.length; i++) {
            tap(menu.findViewById(BUTTONS[i]));
            // getNextStartedActivity removes the intent it returns, so each pass only sees the
            // start that its own tap caused.
            assertEquals(SCREENS[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            for (int id : BUTTONS) {
                assertFalse(menu.findViewById(id).isEnabled());
            }
            // Pausing and resuming stands in for the profile screen closing, after which the
            // buttons must be enabled again.
            controller(menu).pause().resume();
            for (int id : BUTTONS) {
                assertTrue(menu.findViewById(id).isEnabled());
            }
        }
    }

    @Test
    public void onAPhoneWithoutBluetoothEachProfileScreenClosesCleanly() {
        // Runs after phone(), so it overrides the enabled adapter for the whole test and the
        // screens find no Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        menu = start(BleToolboxActivity.class, new Intent());
        // every screen but the last (OTA) needs Bluetooth
        for (int i = 0; i < BUTTONS.length - 1; i++) {
            tap(menu.findViewById(BUTTONS[i]));
            // Built with create() alone and not through start, so teardown does not know about it;
            // it is destroyed by hand below.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    SCREENS[i].asSubclass(Activity.class), shadowOf(menu).getNextStartedActivity()).create();
            // Android goes from onCreate straight to onDestroy after finish()
            assertTrue(screen.get().isFinishing());
            screen.destroy();
            // Resuming re-enables the menu buttons that the tap disabled, so the next button can
            // be tapped.
            controller(menu).pause().resume();
        }
    }

    @Test
    public void makerButtonOpensTheWebPage() {
        menu = start(BleToolboxActivity.class, new Intent());
        tap(menu.findViewById(R.id.btn_Dalmefen));
        Intent web = shadowOf(menu).getNextStartedActivity();
        // The button fires a view intent for the maker's web page rather than starting a screen.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.devicemaker.example", web.getDataString());
    }
}
