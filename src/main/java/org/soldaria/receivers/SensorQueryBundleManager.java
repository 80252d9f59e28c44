/*
 * Defines the keys of a sensor condition query bundle (sensor id, data field name, condition code
 * and condition value) and validates it. isBundleValid runs ordered checks in one else-if chain,
 * logging only the first failure. Presence of all four keys is checked first, then the key count,
 * then the values. The condition code itself is not range-checked here.
 */
package org.soldaria.receivers;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class SensorQueryBundleManager
{
	public final static String		EXTRA_BUNDLE							= "org.soldaria.receivers.extra.BUNDLE";
	
	public final static String		BUNDLE_EXTRA_INTEGER_ID					=
			"org.soldaria.locale.extra.INTEGER_ID";

	public final static String		BUNDLE_EXTRA_STRING_SENSOR_FIELD		=
			"org.soldaria.locale.extra.STRING_SENSOR_FIELD";

	public final static String		BUNDLE_EXTRA_INTEGER_CONDITION			=
			"org.soldaria.locale.extra.INTEGER_CONDITION";

	public final static String		BUNDLE_EXTRA_STRING_CONDITION_VALUE		=
			"org.soldaria.locale.extra.STRING_CONDITION_VALUE";
	
	private SensorQueryBundleManager( )
	{
		throw new UnsupportedOperationException( "This class is non-instantiable" ); //$NON-NLS-1$
	}
	
	/**
	 * Unlike the invoke validator, a null bundle is logged here as well as rejected.
	 */
	public static boolean isBundleValid( final Bundle bundle )
	{
		boolean valid = bundle != null;
		
		if( !valid )
		{
			Log.e( "soldaria", "bundle is null" ); //$NON-NLS-1$
		}

		else if( !bundle.containsKey( SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_ID ) )
		{
			valid = false;
			Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_ID ) );
		}
		
		else if( !bundle.containsKey( SensorQueryBundleManager.BUNDLE_EXTRA_STRING_SENSOR_FIELD ) )
		{
			valid = false;
			Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_STRING_SENSOR_FIELD ) );
		}
		
		else if (!bundle
				.containsKey( SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_CONDITION ))
		{
			valid = false;
			Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_CONDITION ) );
		}
		
		else if( !bundle.containsKey( SensorQueryBundleManager.BUNDLE_EXTRA_STRING_CONDITION_VALUE ))
		{
			valid = false;
			Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_STRING_CONDITION_VALUE ) );
		}

		else if( bundle.keySet( ).size( ) != 3 && bundle.keySet( ).size() != 4)
		{
			// Accepts 3 or 4 keys; with all four required keys confirmed above, only a bundle of
			// exactly those four reaches the value checks.
			valid = false;
			Log.e( "soldaria", String.format( "bundle must contain 3 or 4 keys, but currently contains %d keys: %s", //$NON-NLS-1$
					bundle.keySet( ).size( ),
					bundle.keySet( ).toString( ) ) );
		}
		
		else if( -1 == bundle.getInt( SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_ID,
				-1 ) )
		{
			// A stored -1 fails exactly as a missing id would, because -1 is also the default.
			valid = false;
			Log.e( "soldaria", String.format( "bundle extra %s is not valid.  Must be int != -1", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_INTEGER_ID ) );
		}
		
		else if (TextUtils.isEmpty(bundle.getString( SensorQueryBundleManager.BUNDLE_EXTRA_STRING_SENSOR_FIELD )))
		{
			// TextUtils.isEmpty rejects both null and "" for the field name, since the name is
			// later matched against the sensor's data fields.
			valid = false;
			Log.e( "soldaria", String.format( "bundle extra %s appears to be null or empty.  It must be a non-empty string", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_STRING_SENSOR_FIELD ) );
		}
		
		else if( null == bundle.getString(SensorQueryBundleManager.BUNDLE_EXTRA_STRING_CONDITION_VALUE) )
		{
			// Only null is rejected; an empty condition value passes and is left to
			// Condition.isSatistifed to judge.
			valid = false;
			Log.e( "soldaria", String.format( "bundle extra %s appears to be null.  It must not be null", //$NON-NLS-1$
					SensorQueryBundleManager.BUNDLE_EXTRA_STRING_CONDITION_VALUE ) );
		}
		
		return valid;
	}
}
