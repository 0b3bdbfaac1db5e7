/*
 * Shows device information strings and three feature flags taken from the launching intent's
 * extras. onCreate logs the seven strings, turns the feature value into supported or unsupported
 * icons, fills the text views and wires the home button to finish on release. A public static
 * field holds the live instance. onDestroy clears that field and detaches background drawables
 * across the layout before the superclass tears the activity down.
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
import android.widget.ImageView;
import android.widget.TextView;

public class CscInfActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after teardown.
	 */
	public static CscInfActivity currentActobj;
	public static final String TAG = "CSC-INF";
	Button btn_csc_home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csc_inf);

		currentActobj = this;

		// The seven strings and the feature value are all read from this one Bundle, both for
		// logging and for the views.
		final Bundle intentExtras = getIntent().getExtras();
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.modelstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.manfname"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.serialstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.hwrevstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.fwrevstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.swrevstring"));
		Log.i(TAG, "onCreate" + intentExtras.getString("com.enzy.ble.pnpidstring"));

		// The cast keeps only the low 8 bits. The tests below read only bits 0x01, 0x02 and 0x04, and a
		// set bit 7 logs as a negative number. A missing key reads as 0, so every icon shows
		// unsupported.
		byte cscfeatureval = (byte) intentExtras
				.getInt("com.enzy.cscservice.cscfeatureval");
		Log.i(TAG, "onCreate cscfeatureval " + cscfeatureval);

		ImageView imgwheel, imgcrank, imgmulti;

		imgwheel = (ImageView) findViewById(R.id.cscWheelRevSupported);
		imgcrank = (ImageView) findViewById(R.id.cscCrankRevSupported);
		imgmulti = (ImageView) findViewById(R.id.cscMultiRevSupported);

		// Example: a value of 0x05 marks the wheel and multi icons supported and the crank icon
		// unsupported, because 0x05 & 0x02 is 0.
		if ((cscfeatureval & 0x01) == 0x01) {
			imgwheel.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgwheel.setImageResource(R.drawable.heart_contact_unsupported);
		}

		if ((cscfeatureval & 0x02) == 0x02) {
			imgcrank.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgcrank.setImageResource(R.drawable.heart_contact_unsupported);
		}

		if ((cscfeatureval & 0x04) == 0x04) {
			imgmulti.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgmulti.setImageResource(R.drawable.heart_contact_unsupported);
		}

		// Appending an empty string turns a missing extra into the text null instead of passing
		// null to setText, and the same holds for each field below.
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

		btn_csc_home = (Button) findViewById(R.id.btn_csc_home);
		btn_csc_home.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down shows the pressed background, and cancel or outside clears it. Up clears it
				// and finishes the activity. Returning true consumes these events, while any other
				// action, such as a move, returns false.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundResource(R.drawable.icon_csc_g2x);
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
		// Starts from the layout root so that every nested background callback is cleared and each
		// container is emptied before super.onDestroy runs.
		unbindDrawables(findViewById(R.id.linearLayoutCscDISMain));
		System.gc();
		this.finish();
		super.onDestroy();
	}

	/**
	 * Clears each background's callback depth first, then removes a container's children once they
	 * have been visited. AdapterView is neither walked nor emptied, since it rejects
	 * removeAllViews.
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
