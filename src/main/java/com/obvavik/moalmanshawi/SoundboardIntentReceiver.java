/*
 * A broadcast receiver whose onReceive has an empty body, so any intent delivered to it is
 * accepted and has no effect.
 */
package com.obvavik.moalmanshawi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	}
}
