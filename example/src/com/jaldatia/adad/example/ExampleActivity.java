/*
 * Fills the whole activity with a single AdView, built in onCreate and set as its content view.
 */
package com.jaldatia.adad.example;

import android.app.Activity;
import android.os.Bundle;

import com.jaldatia.adad.AdView;

public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new AdView(this));
	}
}
