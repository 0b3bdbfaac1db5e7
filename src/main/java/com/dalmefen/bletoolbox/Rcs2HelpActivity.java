/*
 * Displays a fixed help layout with a single home button that highlights while touched and closes
 * the screen on release. A public static field tracks the instance from onCreate until onDestroy.
 * onDestroy releases background drawables and removes the child views under the root layout before
 * the activity ends.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

public class Rcs2HelpActivity extends Activity {
    Button btn_rcs2_home;

    /**
     * Assigned in onCreate and nulled in onDestroy. It holds the newest instance, and destroying
     * any instance clears it.
     */
    public static Rcs2HelpActivity currentActobj = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rcs2_help);

        currentActobj = this;

        // Initialize
        this.btn_rcs2_home = (Button) findViewById(R.id.btn_rcs2_home);

        // Looks up the same view already stored in btn_rcs2_home, so the field and this local
        // refer to one button.
        Button HomeButton = (Button) findViewById(R.id.btn_rcs2_home);
        HomeButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundResource(0);
                        return true;
                    // Returning true here keeps later events of the same gesture coming to this
                    // listener. ACTION_UP then clears the highlight and finishes wherever the
                    // finger was lifted.
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_remote_g2x);
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(0);
                        // go back
                        finish();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundResource(0);
                        return true;
                }
                // Actions not listed, such as ACTION_MOVE, return false and are left unhandled.
                return false;
            }
        });

        }

        // ANDROID Life-cycle - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        @Override
        public void onDestroy()
        {
            currentActobj = null;

            // The id must be present in activity_rcs2_help, since unbindDrawables dereferences its
            // argument without a null check.
            unbindDrawables(findViewById(R.id.linearLayoutRcs2HelpMain));
            System.gc();

            finish();
            super.onDestroy();
        }
        // ANDROID Life-cycle END - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        private void unbindDrawables(View view)
        {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            // Recursion reaches each child before the parent removes it. AdapterView is excluded
            // because its removeAllViews is unsupported and throws.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
        // END - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    }
