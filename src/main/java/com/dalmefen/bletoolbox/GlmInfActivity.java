/*
 * Shows device information strings and a set of feature flags taken from the launching intent's
 * extras. onCreate reads the feature value as a full int, sets one supported or unsupported icon
 * per tested bit, fills seven text views from string extras and wires the home button to finish on
 * release. A public static field holds the live instance. onDestroy clears that field and detaches
 * background drawables across the layout before the superclass tears the activity down.
 */
package com.dalmefen.bletoolbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class GlmInfActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after teardown.
	 */
	public static GlmInfActivity currentActobj;
	public static final String TAG = "GLM-INF";
	Button btn_glm_home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glm_inf);

		currentActobj = this;

		// The feature int and all seven strings are read from this one Bundle.
		Bundle intentExtras = getIntent().getExtras();

		// Feature flags use bits up to 0x400, so the value must not be narrowed to a byte
		int mFeature = intentExtras.getInt("com.enzy.glpservice.featureval");

		ImageView imgLowBatDet, imgSenMalDet, imgSenStInsrErrDet, imgSenStrTypErrDet, imgSenResHLDet, imgSenTempHLDet, imgSenGenDevFau, imgSenReadIntDet, imgSenTmeFau, imgSenMltBon;

		// Each lookup pairs one image view with one feature bit tested below, and every view gets
		// either the supported or the unsupported image.
		imgLowBatDet = (ImageView) findViewById(R.id.glminfLowBatDetSupported);
		imgSenMalDet = (ImageView) findViewById(R.id.glminfSenMalDetSupported);
		imgSenStInsrErrDet = (ImageView) findViewById(R.id.glminfSenStInsrErrDetSupported);
		imgSenStrTypErrDet = (ImageView) findViewById(R.id.glminfSenStrTypErrDetSupported);
		imgSenResHLDet = (ImageView) findViewById(R.id.glminfSenResHLDetSupported);
		imgSenTempHLDet = (ImageView) findViewById(R.id.glminfSenTempHLDetSupported);
		imgSenGenDevFau = (ImageView) findViewById(R.id.glminfSenGenDevFauSupported);
		imgSenReadIntDet = (ImageView) findViewById(R.id.glminfSenRdIntDetSupported);
		imgSenTmeFau = (ImageView) findViewById(R.id.glminfSenTmeFauSupported);
		imgSenMltBon = (ImageView) findViewById(R.id.glminfSenMltBonSupported);

		// Each tested bit drives one icon on its own. Example: 0x103 = 0x100 | 0x2 | 0x1 marks
		// imgLowBatDet, imgSenMalDet and imgSenGenDevFau supported and every other icon
		// unsupported. A missing key reads as 0, so all icons show unsupported.
		if ((mFeature & 0x1) == 0x1) {
			imgLowBatDet.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgLowBatDet.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if ((mFeature & 0x2) == 0x2) {
			imgSenMalDet.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenMalDet.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if ((mFeature & 0x8) == 0x8) {
			imgSenStInsrErrDet
					.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenStInsrErrDet
					.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if ((mFeature & 0x10) == 0x10) {
			imgSenStrTypErrDet
					.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenStrTypErrDet
					.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if ((mFeature & 0x20) == 0x20) {
			imgSenResHLDet.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenResHLDet
					.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if ((mFeature & 0x40) == 0x40) {
			imgSenTempHLDet
					.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenTempHLDet
					.setImageResource(R.drawable.heart_contact_unsupported);
		}
		// The checks do not run in bit order: 0x100 is tested before 0x80. This has no effect on
		// the result, since each check sets a different icon.
		if ((mFeature & 0x100) == 0x100) {
			imgSenGenDevFau
					.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenGenDevFau
					.setImageResource(R.drawable.heart_contact_unsupported);
		}
		// Example: with 0x80 set, imgSenReadIntDet shows supported whatever the state of 0x100 or
		// 0x200.
		if ((mFeature & 0x80) == 0x80) {
			imgSenReadIntDet
					.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenReadIntDet
					.setImageResource(R.drawable.heart_contact_unsupported);
		}
		if ((mFeature & 0x200) == 0x200) {
			imgSenTmeFau.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenTmeFau.setImageResource(R.drawable.heart_contact_unsupported);
		}
		// 0x400 is the highest bit tested. With a value of 0x7FF, every icon shows supported.
		if ((mFeature & 0x400) == 0x400) {
			imgSenMltBon.setImageResource(R.drawable.heart_contact_supported);
		} else {
			imgSenMltBon.setImageResource(R.drawable.heart_contact_unsupported);
		}

		// Appending an empty string turns a missing extra into the text null instead of passing
		// null to setText. The same holds for each field below.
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

		btn_glm_home = (Button) findViewById(R.id.btn_glm_home);
		btn_glm_home.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Down shows the pressed background, and cancel or outside clears it. Up clears it
				// and finishes the activity. Returning true consumes these events, while any other
				// action, such as a move, returns false.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setBackgroundResource(R.drawable.icon_glm_g2x);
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
		unbindDrawables(findViewById(R.id.linearLayoutGlmDISMain));
		System.gc();
		this.finish();
		super.onDestroy();
	}

	/**
	 * Clears each background's callback depth first and empties a container only after walking its
	 * children. AdapterView is neither walked nor emptied, since it rejects removeAllViews.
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
