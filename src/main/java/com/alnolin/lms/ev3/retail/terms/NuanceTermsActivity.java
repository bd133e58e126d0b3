/*
 * Fills the text view of the shared activity_terms layout with R.string.nuance_terms;
 * TermsAndConditionsActivity uses the same layout with other text.
 */
package com.alnolin.lms.ev3.retail.terms;

import android.os.Bundle;
import android.widget.TextView;

import com.alnolin.lms.ev3.retail.BaseActivity;
import com.alnolin.mindstorms.robotcommander.R;

/** Shows the licence terms of the speech recognition the app uses. */
public class NuanceTermsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		((TextView) findViewById(R.id.text)).setText(R.string.nuance_terms);
	}
}
