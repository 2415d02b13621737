/*
 * Stand-in for the ad service's banner view, which can't be had here: a plain empty View with the
 * constructors that the layout inflater needs. It loads no ads and uses no network.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
