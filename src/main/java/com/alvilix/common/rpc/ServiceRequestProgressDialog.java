/*
 * A ProgressDialog that adds no behavior of its own; ServiceRequestAsync creates it, sets its
 * message, makes it non-cancelable and dismisses it.
 */
package com.alvilix.common.rpc;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "please wait" dialog shown while a request runs.
 */
public class ServiceRequestProgressDialog extends ProgressDialog {
	public ServiceRequestProgressDialog(Context context) {
		super(context);
	}

	public ServiceRequestProgressDialog(Context context, int theme) {
		super(context, theme);
	}
}
