/*
 * Accepts invocation requests either from the external host's fire action or from the app's own
 * INVOKE_METHOD action, taking the nested bundle from the matching extra key. Any other action is
 * logged and dropped. A bundle that passes InvokeRequestBundleManager.isBundleValid is forwarded,
 * under a held wake lock, to TelldusLiveInvokeService.
 */
package org.soldaria.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.soldaria.SoldaRiaApplication;
import org.soldaria.ServiceWakeLockManager;
import org.soldaria.services.TelldusLiveInvokeService;

public class TelldusLiveInvokeReceiver extends BroadcastReceiver
{
	public static final String		INVOKE_METHOD_FILTER					=
			"org.soldaria.action.INVOKE_METHOD";
	public static final String		EXTRA_DEVICEID							= "deviceid";
	public static final String		EXTRA_METHOD							= "method";
	public static final String		EXTRA_DEVICE_IS_GROUP					= "deviceIsGroup";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		SoldaRiaApplication.networkOnMainThread();
		Log.v( "soldaria",
				"TelldusLiveInvokeReceiver: Got intent " + intent );

		final Bundle bundle;
		// Host broadcasts nest the request under the host's bundle key, internal ones under
		// InvokeRequestBundleManager.EXTRA_BUNDLE.
		if( "com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals( intent
				.getAction( ) ) )
		{
			bundle =
					intent
							.getBundleExtra( "com.twofortyfouram.locale.intent.extra.BUNDLE" );
		}
		else if( TelldusLiveInvokeReceiver.INVOKE_METHOD_FILTER.equals( intent
				.getAction( ) ) )
		{
			bundle = intent.getBundleExtra( InvokeRequestBundleManager.EXTRA_BUNDLE );
		}
		else
		{
			Log.e( "soldaria", String.format(
					"Received unexpected Intent action %s",
					intent.getAction( ) ) );
			return;
		}

		if( bundle != null )
		{
			// Logged before validation, so a bundle missing these keys logs 0 from getInt's
			// default.
			Log.d(
					"soldaria",
					String.format(
							"Got request with method %d for device %d",
							bundle.getInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD ),
							bundle.getInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_ID ) ) );
		}

		// A null or invalid bundle starts nothing; the reason is logged inside the validator for
		// non-null bundles.
		if( InvokeRequestBundleManager.isBundleValid( bundle ) )
		{
			// Taking the wake lock before startService keeps the device awake until the service
			// handles the request.
			ServiceWakeLockManager.aquireLock( context );
			final Intent i = new Intent( context, TelldusLiveInvokeService.class );
			i.putExtra( InvokeRequestBundleManager.EXTRA_BUNDLE, bundle );
			context.startService( i );	  
		}
	}
	
}
