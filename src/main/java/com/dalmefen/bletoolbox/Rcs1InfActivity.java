/*
 * Shows seven device-information strings passed in through the launching Intent's extras. Each
 * string is first logged and then written into its own TextView. A home button highlights while it
 * is pressed and closes the screen when released. A public static field points at the instance
 * between onCreate and onDestroy. Before the activity goes away, onDestroy detaches background
 * drawables and strips the child views from the root layout.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

public class Rcs1InfActivity extends Activity {
    Button btn_rcs1_home;
    public static final String TAG = "RCS1-INF";

    /**
     * Set to this in onCreate and reset to null in onDestroy. If several instances exist, it
     * tracks the newest one created, and destroying any instance clears it.
     */
    public static Rcs1InfActivity currentActobj = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rcs1_inf);

        currentActobj = this;

        // - - - - - - - - - Get Bundle Data - - - - - - - - - - - - - - -
        Bundle params = getIntent().getExtras();

        // getExtras() must return a Bundle here, because params is used without a null check. Each
        // value logged here is read again below for display.
        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.modelstring"));
        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.manfname"));
        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.serialstring"));

        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.hwrevstring"));
        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.fwrevstring"));
        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.swrevstring"));

        Log.i(TAG, "onCreate "+params.getString("com.enzy.ble.pnpidstring"));


        // - - - - - - - - - Device Information - - - - - - - - - - - - - -
        TextView modelnotv = (TextView) findViewById(R.id.modelno);
        // Concatenating with "" turns an absent key, for which getString returns null, into the
        // literal text "null" rather than passing null to setText.
        modelnotv.setText("" + params.getString("com.enzy.ble.modelstring"));

        TextView manfnametv = (TextView) findViewById(R.id.manfname);
        manfnametv.setText("" + params.getString("com.enzy.ble.manfname"));

        TextView serialnotv = (TextView) findViewById(R.id.serialno);
        serialnotv.setText("" + params.getString("com.enzy.ble.serialstring"));

        TextView hwrevtv = (TextView) findViewById(R.id.hwrev);
        hwrevtv.setText("" + params.getString("com.enzy.ble.hwrevstring"));

        TextView fwrevtv = (TextView) findViewById(R.id.fwrev);
        fwrevtv.setText("" + params.getString("com.enzy.ble.fwrevstring"));

        TextView swrevtv = (TextView) findViewById(R.id.swrev);
        swrevtv.setText("" + params.getString("com.enzy.ble.swrevstring"));

        TextView pnpidtv = (TextView) findViewById(R.id.pnpid);
        pnpidtv.setText("" + params.getString("com.enzy.ble.pnpidstring"));

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        // Initialize
        this.btn_rcs1_home = (Button) findViewById(R.id.btn_rcs1_home);

        Button HomeButton = (Button) findViewById(R.id.btn_rcs1_home);
        // A touch listener is used instead of a click listener so the button can swap its own
        // background to give press feedback.
        HomeButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(0);
                        return true;
                    // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP
                    // is later delivered to this listener.
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_remote_g2x);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The highlight is cleared before finishing. The finger's position is not
                        // checked against the button bounds, so lifting it anywhere after a press
                        // on the button closes the screen.
                        v.setBackgroundResource(0);
                        // go back
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundResource(0);
                        return true;
                }
                // Other actions, such as ACTION_MOVE, are reported as unhandled.
                return false;
            }
        });

    }

        // ANDROID Life-cycle - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        @Override
        public void onDestroy()
        {
            currentActobj = null;

            // This runs after currentActobj is cleared. The root layout id must exist in
            // activity_rcs1_inf, because unbindDrawables dereferences the view it receives.
            unbindDrawables(findViewById(R.id.linearLayoutRcs1DISMain));
            System.gc();

            finish();
            super.onDestroy();
        }
        // ANDROID Life-cycle END - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        private void unbindDrawables(View view)
        {
            // A view's background drawable keeps the view as its callback. Setting the callback to
            // null drops that reference back to the view.
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            // Children are visited depth-first before their parent removes them. AdapterView
            // subclasses are skipped because their removeAllViews throws
            // UnsupportedOperationException, so their children are not visited either.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
        // END - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

}
