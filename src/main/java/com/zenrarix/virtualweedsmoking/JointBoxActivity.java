/*
 * Shows the joint box layout, and when its joint button is touched, starts the joint screen on top
 * of it. It keeps no state of its own.
 */
package com.zenrarix.virtualweedsmoking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The box of joints that the menu's "smoke" button opens; its joint leads to JointActivity.
 */
public class JointBoxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.joint_box_layout);
	}

	// joint touch handler
	public void onButtonJoint(View view) {
		startActivity(new Intent(this, JointActivity.class));
	}
}
