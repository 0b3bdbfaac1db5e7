/*
 * Shows the seven device information strings passed in the launching intent's extras and closes
 * when the home button is released. onCreate logs each string, writes it into its text view and
 * wires the touch listener. A public static field holds the live instance, and onDestroy clears it
 * and detaches background drawables across the layout before teardown.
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

public class FmInfActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after teardown.
	 */
	public static FmInfActivity currentActobj;
	public static final String TAG = "FM-INF";
	Button btn_fm_home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fm_inf);

		currentActobj = this;

		// The logging and the text views below both read from this Bundle.
		final Bundle intentExtras = getIntent().getExtras();
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.modelstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.manfname"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.serialstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.hwrevstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.fwrevstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.swrevstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.pnpidstring"));

		// Appending an empty string turns a missing extra into the text null instead of passing
		// null to setText.
		TextView tvsTextView = (TextView) findViewById(R.id.modelno);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.modelstring") + "");

		tvsTextView = (TextView) findViewById(R.id.manfname);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.manfname") + "");

		tvsTextView = (TextView) findViewById(R.id.serialno);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.serialstring") + "");

		tvsTextView = (TextView) findViewById(R.id.hwrev);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.hwrevstring") + "");

		tvsTextView = (TextView) findViewById(R.id.fwrev);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.fwrevstring") + "");

		tvsTextView = (TextView) findViewById(R.id.swrev);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.swrevstring") + "");

		tvsTextView = (TextView) findViewById(R.id.pnpid);
		tvsTextView.setText(intentExtras.getString("com.enzy.ble.pnpidstring") + "");

		btn_fm_home = (Button) findViewById(R.id.btn_fm_home);
		btn_fm_home.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down shows the pressed background, and cancel or outside clears it. Up clears it
				// and finishes. Returning true consumes these events, while other actions return
				// false.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundResource(R.drawable.icon_findme_g2x);
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE: {
					v.setBackgroundResource(0);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					v.setBackgroundResource(0);
					finish();
					return true;
				}
				}
				return false;
			}
		});

	}

	@Override
	public void onDestroy() {
		currentActobj = null;
		// Starts from the layout root so every nested background callback is cleared before
		// super.onDestroy runs.
		unbindDrawables(findViewById(R.id.linearLayoutFmDISMain));
		System.gc();
		this.finish();
		super.onDestroy();
	}

	/**
	 * Recurses depth first, emptying each container only after its children are visited.
	 * AdapterView is skipped because it rejects removeAllViews.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
