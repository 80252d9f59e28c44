/*
 * Defines and checks the bundle that describes one device or scenario invocation, passed from the
 * external host or an internal sender to the invoke service. createBundle fills all five keys and
 * then runs isBundleValid, returning null on failure, so builders and receivers share one rule
 * set. isBundleValid walks an ordered chain of checks where the first failure logs a single error
 * and ends validation. Scenario requests (type equal to Constants.ITEM_TYPE_SCENARIO) still need
 * the method key, but skip every check on the method and its value.
 */
package org.soldaria.receivers;

import android.os.Bundle;
import android.util.Log;

import org.soldaria.Constants;
import org.soldaria.telldus.Methods;

public final class InvokeRequestBundleManager
{
	/**
	 * Key under which the whole invocation bundle is nested inside an intent; it holds the same
	 * string as SensorQueryBundleManager.EXTRA_BUNDLE.
	 */
	public final static String		EXTRA_BUNDLE							= "org.soldaria.receivers.extra.BUNDLE";
	
	public final static String		BUNDLE_EXTRA_INTEGER_TYPE					=
			"org.soldaria.locale.extra.INTEGER_TYPE";

	public final static String		BUNDLE_EXTRA_INTEGER_ID					=
			"org.soldaria.locale.extra.INTEGER_ID";

	public final static String		BUNDLE_EXTRA_INTEGER_METHOD				=
			"org.soldaria.locale.extra.INTEGER_METHOD";

	public final static String		BUNDLE_EXTRA_STRING_METHOD_VALUE			=
			"org.soldaria.locale.extra.STRING_METHOD_VALUE";
	/**
	 * Written by createBundle but never read during validation, so it only counts toward the key
	 * total.
	 */
	public final static String		BUNDLE_EXTRA_BOOLEAN_FOREGROUND_CALL		=
			"org.soldaria.locale.extra.BOOLEAN_FOREGROUND_CALL";

	/**
	 * Throws so that the class can only be used through its static members.
	 */
	private InvokeRequestBundleManager( )
	{
		throw new UnsupportedOperationException( "This class is non-instantiable" ); //$NON-NLS-1$
	}
	
	/**
	 * Returns false silently for a null bundle; otherwise every check runs in order inside one
	 * else-if chain, so a bundle failing two checks logs only the first.
	 */
	public static boolean isBundleValid( final Bundle bundle )
	{
		boolean valid = bundle != null;
		
		if( valid )
		{
			// Read with default 0 before presence is checked; a missing type key is still rejected
			// by the first check below.
			int type = bundle.getInt(InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_TYPE, 0);
			// Scenarios carry no method value
			boolean isScenario = type == Constants.ITEM_TYPE_SCENARIO; 
			
			if( !bundle.containsKey( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_TYPE ))
			{
				valid = false;
				Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_TYPE ) );
			}
			else if( !bundle.containsKey( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_ID ))
			{
				valid = false;
				Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_ID ) );
			}
			else if( !bundle.containsKey( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD ))
			{
				valid = false;
				Log.e( "soldaria", String.format( "bundle must contain extra %s", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD ) );
			}
			
			else if( ( !isScenario && !Methods.isValidValue( bundle.getInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD, 0 ), bundle.getString( InvokeRequestBundleManager.BUNDLE_EXTRA_STRING_METHOD_VALUE ) ) ) )
			{
				// Non-scenario method/value pair rejected by Methods.isValidValue before the key
				// count is checked; the same test repeats at the end of the chain.
				valid = false;
				Log.e( "soldaria", String.format( "bundle with method %d must contain a valid method value, got %s", //$NON-NLS-1$
						bundle.getInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD ),
						InvokeRequestBundleManager.BUNDLE_EXTRA_STRING_METHOD_VALUE ) );
			}
			
			else if( bundle.keySet( ).size( ) != 4 && bundle.keySet( ).size( ) != 5 )
			{
				// Type, id and method are required, and Bundle.putString stores the key even for a
				// null value, so createBundle always yields 5 keys; a bundle with, for example,
				// type, id, method and foreground but no value key has 4 and passes here.
				valid = false;
				Log.e( "soldaria", String.format( "bundle must contain 4 or 5 keys, but currently contains %d keys: %s", //$NON-NLS-1$
						bundle.keySet( ).size( ),
						bundle.keySet( ).toString( ) ) );
			}

			else if( -1 == bundle.getInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_TYPE,
					-1 ) )
			{
				// The -1 default makes both a missing key and a stored -1 fail; 0 and other values
				// pass.
				valid = false;
				Log.e( "soldaria", String.format( "bundle extra %s is not valid.  Must be int != -1", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_TYPE ) );
			}

			else if( -1 == bundle.getInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_ID,
					-1 ) )
			{
				valid = false;
				Log.e( "soldaria", String.format( "bundle extra %s is not valid.  Must be int != -1", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_ID ) );
			}

			else if( !isScenario && !Methods.isValidSingleMethod(
					bundle.getInt(
							InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD,
							-1 ) ) )
			{
				// Reached only for non-scenario types; a missing method key reads as -1 and is
				// handed to Methods.isValidSingleMethod.
				valid = false;
				Log.e( "soldaria", String.format( "bundle extra %s is not a valid method.", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD ) );
			}

			else if( !isScenario && !Methods.isValidValue( bundle.getInt(
					InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD,
					-1 ), bundle.getString( InvokeRequestBundleManager.BUNDLE_EXTRA_STRING_METHOD_VALUE ) ) )
			{
				valid = false;
				Log.e( "soldaria", String.format( "bundle extra %s is not a valid method value for the specific method.", //$NON-NLS-1$
						InvokeRequestBundleManager.BUNDLE_EXTRA_STRING_METHOD_VALUE ) );
			}
		}
		return valid;
	}
	
	/**
	 * Callers must handle a null return, which means the arguments failed isBundleValid, for
	 * example an id of -1.
	 */
	public static Bundle createBundle( int id, int type, int method, String methodValue, boolean foregroundCall )
	{
		Bundle bundle = new Bundle();
		bundle.putInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_TYPE, type );
		bundle.putInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_ID, id );
		bundle.putInt( InvokeRequestBundleManager.BUNDLE_EXTRA_INTEGER_METHOD, method );
		bundle.putString( InvokeRequestBundleManager.BUNDLE_EXTRA_STRING_METHOD_VALUE, methodValue );
		bundle.putBoolean( InvokeRequestBundleManager.BUNDLE_EXTRA_BOOLEAN_FOREGROUND_CALL, foregroundCall );
		
		if( !isBundleValid(bundle) )
		{
			// Discards the filled bundle so that an invalid request never leaves this method.
			bundle = null;
		}
		
		return bundle;
	}
}
