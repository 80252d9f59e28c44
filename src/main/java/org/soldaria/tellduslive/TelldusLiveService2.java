/*
 * Wraps the Retrofit-generated TelldusLiveRest client with higher-level operations: enabling push
 * on every client, writing several device parameters, dimming with user feedback, and listing
 * devices plus groups sorted by name. create() reads the server URL and OAuth credentials from the
 * default shared preferences and builds the signed delegate; because the constructor is private,
 * instances come only from create(). The interface methods forward unchanged to the delegate. The
 * helpers chain calls and turn results into exceptions, toasts or a status-bar notification,
 * depending on user preferences.
 */
package org.soldaria.tellduslive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.soldaria.Caller;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.exceptions.ErrorResponseException;
import org.soldaria.exceptions.StringedException;
import org.soldaria.exceptions.TelldusTimestampException;
import org.soldaria.oauth.SharedPreferencesCredentialStore;
import org.soldaria.telldus.Client;
import org.soldaria.telldus.Clients;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.DeviceArray;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.StatusResponse;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import se.akerfeldt.signpost.retrofit.SigningOkClient;

public class TelldusLiveService2 implements TelldusLiveRest {

	public final static String TAG = TelldusLiveService2.class.getSimpleName();
	
	/**
	 * Retrofit proxy that performs the actual HTTP calls.
	 */
	TelldusLiveRest mDelegate;
	
	private TelldusLiveService2(TelldusLiveRest delegate) {
		this.mDelegate = delegate;
	}

	public static TelldusLiveService2 create (Context context) {
		// create expects a URL to be stored already, because getUrl() is dereferenced twice with
		// no null check and must have at least one character.
		SharedPreferencesCredentialStore credentialStore = new SharedPreferencesCredentialStore(PreferenceManager.getDefaultSharedPreferences(context));
		
		// Drop the trailing character of the stored URL
		String basepath = credentialStore.getUrl().substring(0, credentialStore.getUrl().length()-1);
		
		// With the last character dropped, a stored "abc/" becomes "abc", and each interface path,
		// which begins with "/", is appended to it.
		Log.d(TAG, "Basepath: " + basepath);

		// Every request is signed through SigningOkClient with the stored token, and JSON bodies
		// are decoded by Gson into the types named in TelldusLiveRest.
		return new TelldusLiveService2(
		new RestAdapter.Builder().setServer(basepath).setClient(new SigningOkClient(OAuthUtils.getRetrofitConsumer(credentialStore))).setConverter(new GsonConverter(new Gson())).build().create(TelldusLiveRest.class));
	}
	
	/**
	 * Fetches the client list, then starts one asynchronous setPush per client with "1" or "0".
	 * callback.success(null, null) runs right after those requests are issued, without waiting for
	 * them. Any per-client failure that arrives later is passed to callback.failure.
	 */
	public void setPushOnAllClients(final boolean pushEnabled, final Callback<Object> callback) {
		getClients(new Callback<Clients>() {
			public void success(Clients clients, Response response) {
				boolean fail = false;
				for (final Client c : clients.clients) {
					setPush(String.valueOf(c.id), pushEnabled?"1":"0", new Callback<TelldusResponse>() {
						public void failure(RetrofitError error) {
							Log.e(TAG, "Error while setting push on client " + c.id + ", " + error);
							callback.failure(error);
						}

						public void success(TelldusResponse response, Response rawResponse) {
							Log.d(TAG, "Push set to " + pushEnabled + " for " + c.name);
						}
					});
					
				}
				
				if (!fail) {
					callback.success(null, null);
				}
			}

			// After logging, the raw error body is dumped line by line. Any exception while
			// reading it, such as a missing response after a network error, is caught and logged,
			// so callback.failure still runs.
			public void failure(RetrofitError error) {
				Log.e(TAG, error.getMessage(), error.getCause());

					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(error.getResponse().getBody().in()));

						String line = null;

						while ((line = reader.readLine()) != null) {
							Log.e(TAG, line);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				

				callback.failure(error);
			}
		});
}

	/**
	 * This and the following interface methods pass their arguments to mDelegate unchanged.
	 */
	@Override
	public void setPush(String id, String enable, Callback<TelldusResponse> callback) {
		mDelegate.setPush(id, enable, callback);
	}

	@Override
	public void getClients(Callback<Clients> callback) {
		mDelegate.getClients(callback);
	}

	@Override
	public void getDevices(String supportedMethods,
			Callback<DeviceArray> callback) {
		mDelegate.getDevices(supportedMethods, callback);
	}

	@Override
	public Device getDevice(String deviceid, String supportedDeviceMethods) {
		return mDelegate.getDevice(deviceid, supportedDeviceMethods);
	}

	@Override
	public void dimDevice(String deviceId, String dimLevel,
			Callback<StatusResponse> callback) {
		mDelegate.dimDevice(deviceId, dimLevel, callback);
	}

	@Override
	public void addDevice(String clientId, String name, String protocol,
			String model, Callback<StatusResponse> callback) {
		mDelegate.addDevice(clientId, name, protocol, model, callback);
	}

	@Override
	public StatusResponse setParameter(String id, String parameter, String value) {
		return mDelegate.setParameter(id, parameter, value);
	}

	@Override
	public StatusResponse removeDevice(String id) {
		return mDelegate.removeDevice(id);
	}
	
	/**
	 * Sends each map entry as one blocking setParameter call, in the map's iteration order, and
	 * stops at the first error response. An error text containing "out of sequence" becomes
	 * TelldusTimestampException, and any other error becomes ErrorResponseException. Entries sent
	 * before the failing one stay applied, and a null response counts as success. Each call blocks
	 * on the network, so this belongs off the Android main thread.
	 */
	public void setParameters(int deviceId, Map<String, String> parameters) throws StringedException {
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			StatusResponse r = setParameter(String.valueOf(deviceId), e.getKey(), e.getValue());
			
			if (r != null && r.isError()) {
				if (r.getError().contains("out of sequence")) {
					throw new TelldusTimestampException(r.getError());
				} else {
					throw new ErrorResponseException(r.getError());
				}
			}
		}
	}

	/**
	 * Overload that takes a numeric client id and converts it with String.valueOf before
	 * forwarding.
	 */
	public void addDevice(int clientId, String name, String protocol,
			String model, Callback<StatusResponse> callback) {
		addDevice(String.valueOf(clientId), name, protocol, model, callback);
	}
	
	/**
	 * Sends the dim request asynchronously. Any HTTP success, including a body that carries a
	 * Telldus error, is passed to handleResponse along with the device's type, id and name.
	 * Transport failures are only logged.
	 */
	public void dimDevice(final Device device, final int dimLevel, final Caller caller) {
		dimDevice(String.valueOf(device.getId()), String.valueOf(dimLevel), new Callback<StatusResponse>() {
			@Override
			public void success(StatusResponse response, Response rawResponse) {
				handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_DIM, Methods.getRealMethodValue(Methods.TELLSTICK_DIM, dimLevel));
			}
			
			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "Failed to dim device");
			}
		});
	}
	
	/**
	 * Returns the list immediately while it is still empty; it is filled only when the
	 * asynchronous device request succeeds, so the sorted result should be read from callback. On
	 * success the devices go in first, then the groups that db derives from them, and the combined
	 * list is sorted by name.
	 */
	public Collection<MatrixEntity> getDevicesAndGroups(final SoldaRiaData db, final Callback<List<MatrixEntity>> callback) {
		final List<MatrixEntity> deviceList = new ArrayList<MatrixEntity>();		
    	
        // Requests all supported methods
        getDevices(String.valueOf(Methods.ALL), new Callback<DeviceArray>() {
			@Override
			public void success(DeviceArray response, Response rawResponse) {
		        deviceList.addAll(Arrays.asList(response.devices));
				
	        	// Groups are added after the devices, because getGroups receives the list as it
	        	// stands with the devices already in it.
	        	deviceList.addAll(db.getGroups(deviceList));
		        
		        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
		        Collections.sort(deviceList, new Comparator<MatrixEntity>() {
					@Override
					public int compare(MatrixEntity lhs, MatrixEntity rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
				});
				
				callback.success(deviceList, rawResponse);
			}
			
			@Override
			public void failure(RetrofitError error) {
				callback.failure(error);
			}
		});
        
		return deviceList;
	}
    
    /**
     * Does nothing when caller is null. A manual call shows a toast on the UI thread when toasts
     * are enabled. A background call posts a status-bar notification when the notification
     * preference allows it for this outcome. The two checks are independent, so a caller flagged
     * as both can get both.
     */
    private void handleResponse(final Caller caller, final StatusResponse response, int itemTypeId, int itemId, String itemName, final int method, final Integer realMethodValue/*dim value, state etc.*/) {
    	if (caller != null) {
    		if (caller.isManualCall() && shouldPostMessage(caller.getContext())) {
	    		caller.runOnUiThread(new Runnable() {
					public void run() {
						if (response.isSuccess())
		    				Toast.makeText(caller.getContext(), makeSuccessMessage(caller.getContext(), method, realMethodValue), Toast.LENGTH_SHORT).show();
		    			else
		    				Toast.makeText(caller.getContext(), String.format("%s: %s", caller.getContext().getString(R.string.error), response.getError()),
								   Toast.LENGTH_SHORT).show();
					}
				});
    		}
	    		
    		// Only the R.id.device item type fills in the title and content text. Other types
    		// leave both empty but still post a notification with the ticker text.
    		if (caller.isBackgroundCall() && shouldPostNotification(caller.getContext(), response.isError())) {
	    		String text = "";
				String contentTitle = "";
				String contentText = "";
				
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(caller.getContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(caller.getContext());
		        Date d = new Date();
		        
		        // The time comes first, then the medium-length date, both in the device's locale
		        // formats.
		        String datetime = String.format("%s %s", timeFormat.format(d), dateFormat.format(d));
				
				switch (itemTypeId) {
				case R.id.device:
					String name = itemName;
		        	
		        	// When no name was passed, a blocking getDevice call fetches it. If that
		        	// returns null, the title falls back to the localized device label followed by
		        	// the id, for example the label then " 42".
		        	if (name == null) {
		        		Device dev = getDevice(String.valueOf(itemId), String.valueOf(Methods.ALL));
		        		
		        		if (dev != null) {
		        			name = dev.getName();
		        		}
		        		else {
		        			name = String.format("%s %d", caller.getContext().getString(R.string.appwidget_device), itemId);
		        		}       		
		        	}
		        	
		        	contentTitle = name;
					// The retrospective text resource receives the timestamp and, for methods that
					// carry a value, the value joined to its suffix; otherwise null is passed as
					// the second format argument.
					contentText = caller.getContext().getString(Methods.getTextResourceIdRetrospective(method), datetime, Methods.hasValue(method) ? realMethodValue + Methods.getMethodValueSuffix(method) : null);
					break;
				}
				
				NotificationManager notificationManager = (NotificationManager)caller.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				text = response.isSuccess() ? makeSuccessMessage(caller.getContext(), method, realMethodValue)
   				 : String.format("%s: %s", caller.getContext().getString(R.string.error), response.getError());
				            
				int icon = R.drawable.notification_icon;
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, text, when);
				Context context = caller.getContext();
				
				Intent notificationIntent = new Intent(caller.getContext(), WorkspaceActivity.class);
				// Tapping the notification opens WorkspaceActivity; the request code and flags are
				// both 0.
				PendingIntent contentIntent = PendingIntent.getActivity(caller.getContext(), 0, notificationIntent, 0);
				notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(text).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				
				// The id is fixed at 1, so each new notification replaces the previous one instead
				// of stacking.
				notificationManager.notify(1, notification);
    		}
    	}
    }
    
    /**
     * notifications_device defaults to "never". The value "never" gives false, "onerror" gives
     * errorOccurred, and any other value gives true.
     */
    private static boolean shouldPostNotification(Context c, boolean errorOccurred) {
    	String notifications = PreferenceManager.getDefaultSharedPreferences(c).getString("notifications_device", "never");
    	
		return !"never".equals(notifications) && ("onerror".equals(notifications)?errorOccurred:true);
    }
    
    /**
     * Toasts stay off unless toast_message has been set to true.
     */
    private static boolean shouldPostMessage(Context c) {
    	return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("toast_message", false);
    }
    
    /**
     * For methods that carry a value, the method name, a space, the value and its suffix go into
     * R.string.method_success, so a value of 50 gives the name, " 50" and the suffix. A null value
     * leaves just the space and the suffix. Other methods get the name alone.
     */
    private static String makeSuccessMessage(Context context, int method, Integer methodValue) {
		return Methods.hasValue(method) ? context.getString(R.string.method_success, String.format("%s %s%s", context.getString(Methods.getTextResourceId(method)), methodValue != null ? String.valueOf(methodValue) : "", Methods.getMethodValueSuffix(method)))
				 : context.getString(R.string.method_success, context.getString(Methods.getTextResourceId(method)));
	}
}
