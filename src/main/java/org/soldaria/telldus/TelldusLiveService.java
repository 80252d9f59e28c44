/*
 * Static gateway to a home-automation web API, with results kept in static caches and pushed to
 * registered listeners. Every remote call builds a URL from the credential store's base URL and
 * sends it through fireRequest. fireRequest appends an optional API key, signs the GET with OAuth,
 * rejects error statuses and returns the raw JSON, which the caller then parses again with Gson
 * into its own type. setupAuthorizer must run before any remote call, because store stays null
 * until then. The caches are for devices, sensors, schedules and a combined device/group/scenario
 * list. Device actions report their outcome through handleResponse as a toast, a system
 * notification, or both.
 */
package org.soldaria.telldus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.soldaria.Cache;
import org.soldaria.Caller;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.Settings;
import org.soldaria.TelldusEntityChangeListener;
import org.soldaria.Utils;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.exceptions.CommunicationException;
import org.soldaria.exceptions.ErrorResponseException;
import org.soldaria.exceptions.StringedException;
import org.soldaria.exceptions.TelldusTimestampException;
import org.soldaria.exceptions.UnknownCommunicationException;
import org.soldaria.oauth.SharedPreferencesCredentialStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class TelldusLiveService {

	/**
	 * Shared by every request, it supplies the base URL, the OAuth token and secret, and the
	 * custom API key. It is null until setupAuthorizer assigns it.
	 */
	private static SharedPreferencesCredentialStore store;
	/**
	 * Replaced as a whole by getSchedules; cacheUpdateSchedule and removeScheduleFromCache edit it
	 * in place.
	 */
	private static List<Schedule> scheduleCache = new ArrayList<Schedule>();
	/**
	 * Keyed by sensor id. getSensors replaces it as a whole, while updateSensor and getSensor put
	 * single entries into it.
	 */
	private static Map<Integer, MatrixEntity> sensorCache = new HashMap<Integer, MatrixEntity>();
	/**
	 * Keyed by device id and replaced as a whole by getDevicesOnly, so devices gone from the
	 * server drop out. getDevice and isDeviceStale read it, and removeDevice(Device) deletes
	 * entries from it.
	 */
	private static Map<Integer, MatrixEntity> deviceCache = new HashMap<Integer, MatrixEntity>();
	/**
	 * Assigned only by getDevices when a database is given. It holds the sorted devices, groups
	 * and scenarios, and addListener prefers it over the plain device map.
	 */
	private static List<MatrixEntity> deviceAndGroupCache = new ArrayList<MatrixEntity>();
	/**
	 * Time in milliseconds of the last successful schedule fetch. The starting value 0 makes the
	 * first getSchedules call fetch, since the current time is far above 5000.
	 */
	private static Long oldestScheduleTimestamp = 0L;

	/**
	 * Copy-on-write, so the methods that notify without the class lock iterate a snapshot while
	 * listeners come and go.
	 */
	private static final CopyOnWriteArraySet<TelldusEntityChangeListener> mListeners = new CopyOnWriteArraySet<TelldusEntityChangeListener>();
	/**
	 * Single slot, so each call to setOnScheduleCacheChanged replaces the previous listener. Only
	 * cacheUpdateSchedule notifies it; getSchedules and removeScheduleFromCache do not.
	 */
	private static Cache.ScheduleCacheChangedListener scheduleCacheChangedListener;

	/**
	 * Builds a new consumer on each call, using the stored token at index 0 and the secret at
	 * index 1 of store.read(). fireRequest calls it once per request, so a token saved since the
	 * last call is picked up.
	 */
	public static OAuthConsumer getConsumer(){
		String[] authdata = store.read();
		String token = authdata[0];
		String secret = authdata[1];

		String consumerKey = "YOUR_CONSUMER_KEY";
		String consumerSecret = "YOUR_CONSUMER_SECRET";
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(consumerKey , consumerSecret);
		consumer.setTokenWithSecret(token, secret);
		return consumer;
	}


    /**
     * Invalidates the Telldus servers URL which forces it to be queried again.
     *
     * @param sharedPreferences
     */
    public static void invalidateUrl(SharedPreferences sharedPreferences) {
        Log.d("TelldusLiveService", "Invalidating URL");
        // Before setupAuthorizer has run there is no store, and the call does nothing.
        if (TelldusLiveService.store != null) {
            TelldusLiveService.store.invalidateUrl();
        }
    }


	/**
	 * Passes forceRefresh as false, so a store that already exists is kept and prefs is ignored.
	 */
	public static void setupAuthorizer(SharedPreferences prefs) {
	    setupAuthorizer(prefs, false);
	}


	public static void setupAuthorizer(SharedPreferences prefs, boolean forceRefresh) {
        // The store is created once. Later prefs only take effect when forceRefresh is true.
        if(TelldusLiveService.store == null || forceRefresh){
        	TelldusLiveService.store = new SharedPreferencesCredentialStore(prefs);
        }
	}

	/**
	 * The new listener is sent the current snapshot at once. That is the combined list if it is
	 * non-empty, otherwise the plain device values (possibly empty), followed by the sensors.
	 * Holding the class lock keeps the synchronized fetch methods from swapping the caches during
	 * this call.
	 */
	public static synchronized void addListener(TelldusEntityChangeListener l) {
		mListeners.add(l);
		if (deviceAndGroupCache != null && !deviceAndGroupCache.isEmpty()) {
			l.onAllDevices(deviceAndGroupCache);
		} else {
            l.onAllDevices(deviceCache.values());
		}
		l.onAllSensors(sensorCache.values());
	}

	public static synchronized void removeListener(TelldusEntityChangeListener l) {
		mListeners.remove(l);
	}

	public static void setOnScheduleCacheChanged(Cache.ScheduleCacheChangedListener listener){
		scheduleCacheChangedListener = listener;
	}

	/**
	 * Replaces by id: the first schedule with a matching id is removed and the new one is
	 * appended, so the entry moves to the end. For example, ids [1,2,3] updated with 2 become
	 * [1,3,2]. With no match the schedule is simply added. The listener then receives the live
	 * cache list.
	 */
	public static void cacheUpdateSchedule(Schedule newSchedule){
		Iterator<Schedule> iterator = scheduleCache.iterator();
		while(iterator.hasNext()){
			Schedule schedule = iterator.next();
			if(schedule.getId().equals(newSchedule.getId())){
				iterator.remove();
				break;
			}
		}
		scheduleCache.add(newSchedule);
		if(scheduleCacheChangedListener != null){
			scheduleCacheChangedListener.onScheduleCacheChanged(scheduleCache);
		}
	}

	/**
	 * Removes only the first schedule whose id matches and does not notify the schedule listener.
	 */
	public static void removeScheduleFromCache(Schedule oldSchedule){
		Iterator<Schedule> iterator = scheduleCache.iterator();
		while(iterator.hasNext()){
			Schedule schedule = iterator.next();
			if(oldSchedule.getId().equals(schedule.getId())){
				iterator.remove();
				return;
			}
		}
	}

	/**
	 * Gives feedback on a finished action through two independent channels, chosen by the caller's
	 * flags. A manual call gets a toast when the toast preference is on. A background call gets a
	 * system notification when the notification preference allows it for this outcome. A caller
	 * reporting both flags gets both, and a null caller gets neither.
	 */
	private static void handleResponse(final Caller caller, final StatusResponse response, int itemTypeId, int itemId, String name, final int method, final Integer realMethodValue){
		if(caller != null){
			if(caller.isManualCall()){
				if(shouldPostMessage(caller.getContext())){
					// The toast is built and shown inside a Runnable posted to the caller's UI
					// thread.
					caller.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(response.isSuccess()){
								Toast.makeText(caller.getContext(), makeSuccessMessage(caller.getContext(), method, realMethodValue), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(caller.getContext(), String.format("%s: %s", caller.getContext().getString(R.string.error), response.getError()), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
			if(caller.isBackgroundCall()) {
				if(shouldPostNotification(caller.getContext(), response.isError())){
					CharSequence contentTitle = "";
					CharSequence contentText = "";
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(caller.getContext());
					java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(caller.getContext());
                    CharSequence datetime = "";
					java.util.Date d = new java.util.Date();
					datetime = String.format("%s %s", timeFormat.format(d), dateFormat.format(d));
					// Only the device item type fills in the title and text. For any other type
					// both stay empty, but the notification is still posted with its ticker.
					switch(itemTypeId){
					case R.layout.list_item_device:
						//Is device
						if(name == null)
							try {
								Device device = getDevice(itemId);
								if(device != null){
									name = device.getName();
								} else {
									name = String.format("%s %d", caller.getContext().getString(R.string.appwidget_device), itemId);
								}
							} catch (StringedException e) {
								Utils.handleExceptionSilent(e);
								name = String.format("%s %d", caller.getContext().getString(R.string.appwidget_device), itemId);
							}
						contentTitle = name;
						// The format is given the time and date. For methods that carry a value it
						// is also given the value plus its suffix, for example 50 followed by the
						// suffix; for other methods the extra argument is null.
						contentText = caller.getContext().getString(Methods.getTextResourceIdRetrospective(method), datetime, (Methods.hasValue(method) ? (realMethodValue + Methods.getMethodValueSuffix(method)) : null));
						break;
                    default:
                        break;
					}
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager notificationManager;
					notificationManager = (NotificationManager)caller.getContext().getSystemService(ns);

					CharSequence tickerText;
					if(response.isSuccess()){
						tickerText = makeSuccessMessage(caller.getContext(), method, realMethodValue);
					} else {
						tickerText = String.format("%s: %s", caller.getContext().getString(R.string.error), response.getError());
					}
					int icon = R.drawable.notification_icon;
					long when = System.currentTimeMillis();

					// This first Notification object is replaced by the builder result below.
					Notification notification = new Notification(icon, tickerText, when);

					Intent notificationIntent = new Intent(caller.getContext(), WorkspaceActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(caller.getContext(), 0, notificationIntent, 0);

					notification = new Notification.Builder(caller.getContext()).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
						.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

					// The id is fixed, so each new notification replaces the previous one instead
					// of stacking.
					final int NOTIFICATION_ID = 1;

					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
		}
	}

	/**
	 * Reads the "notifications_device" preference. "never" (also the default) posts nothing, and
	 * "onerror" posts only for errors. Any other value posts for every outcome.
	 */
	private static boolean shouldPostNotification(Context context, boolean isError){
		String notify = PreferenceManager.getDefaultSharedPreferences(context).getString("notifications_device", "never");
		if("never".equals(notify))
			return false;
		if("onerror".equals(notify) && isError == false)
			return false;
		return true;
	}

	/**
	 * Toasts are off unless the "toast_message" preference has been set to true.
	 */
	private static boolean shouldPostMessage(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("toast_message", false);
	}

	/**
	 * For methods that carry a value, the method text, the value and the suffix are inserted, for
	 * example value 50 with suffix S gives "<method text> 50S". A null value leaves only the text
	 * and the suffix.
	 */
	private static String makeSuccessMessage(Context context, int method, Integer methodValue){
		if(Methods.hasValue(method)){
			return context.getString(R.string.method_success, String.format("%s %s%s", context.getString(Methods.getTextResourceId(method)), (methodValue != null ? String.valueOf(methodValue) : ""), Methods.getMethodValueSuffix(method)));
		}
		return context.getString(R.string.method_success, context.getString(Methods.getTextResourceId(method)));
	}

	/**
	 * Every remote call passes through here. Failures in signing or transport, a body that is not
	 * JSON, or an empty body become CommunicationException. An error status becomes
	 * TelldusTimestampException or ErrorResponseException, and any other body is returned
	 * unchanged for the caller to parse.
	 */
	private static String fireRequest(String strUrl) throws TelldusTimestampException, UnknownCommunicationException, CommunicationException, ErrorResponseException {
		Log.d("soldaria", "Calling: " + strUrl);
		String apiKey = store.getCustomServerApiKey();
		// The key is added only when it is non-empty, using "&" if the URL already has a query and
		// "?" otherwise. For example, "…/clients/list" becomes "…/clients/list?key=K" and "…?id=3"
		// becomes "…?id=3&key=K". It is added before signing, so it is part of the signed request.
		if(!"".equals(apiKey)){
			if(strUrl.contains("?")){
				strUrl += "&key=" + apiKey;
			} else {
				strUrl += "?key=" + apiKey;
			}
		}

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(strUrl);

		try {
			// Signing uses a fresh consumer built from the stored token and secret.
			getConsumer().sign(request);

			HttpResponse r = client.execute(request);
			InputStream content = r.getEntity().getContent();
			StringBuilder responseStrBuilder = new StringBuilder();
			String inputStr;
			BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"));
			// readLine drops the line breaks, so a multi-line body is joined into one string
			// before it is parsed.
			while ((inputStr = reader.readLine()) != null) {
				responseStrBuilder.append(inputStr);
			}

			String stringContent = responseStrBuilder.toString();
			Gson gson = new GsonBuilder().create();
			StatusResponse statusResponse;
			try {
				// The whole body is first read only as a status so that error replies are caught
				// here. Callers parse the same string again into their own types.
				statusResponse = gson.fromJson(stringContent, StatusResponse.class);
			} catch (JsonSyntaxException e) {
				throw new CommunicationException("Caused by JsonSyntaxException");
			}
			// An empty body parses to null.
			if (statusResponse == null) {
				throw new CommunicationException("Empty response");
			}
			if(statusResponse.isError()){
				// An error containing "out of sequence" gets its own exception type so callers can
				// tell it apart. Every other error message becomes ErrorResponseException, which
				// updateSensor inspects.
				if(statusResponse.getError().contains("out of sequence")){
					throw new TelldusTimestampException(statusResponse.getError());
				}
				throw new ErrorResponseException(statusResponse.getError());
			}

			return stringContent;
		} catch (OAuthMessageSignerException e) {
			Log.v("soldaria", "OAuthMessageSignerException " + e.getMessage());
			throw new CommunicationException(e);
		} catch (OAuthExpectationFailedException e) {
			Log.v("soldaria", "OAuthExpectationFailedException " + e.getMessage());
			throw new CommunicationException(e);
		} catch (OAuthCommunicationException e) {
			Log.v("soldaria", "OAuthCommunicationException " + e.getMessage());
			throw new CommunicationException(e);
		} catch (ClientProtocolException e) {
			Log.v("soldaria", "ClientProtocolException " + e.getMessage());
			throw new CommunicationException(e);
		} catch (IOException e) {
			Log.v("soldaria", "IOException " + e.getMessage());
			throw new CommunicationException(e);
		} finally {
			// Closes the connection and the response stream with it.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Check if there is a valid Telldus Live! authentication
	 * @return
	 */
	public synchronized static boolean isAuthenticated(Context context){
		// With a custom server enabled this is always true. Otherwise it reads a fresh store from
		// the default preferences rather than the static one. It returns false only when both the
		// token and the secret are null, so one of them alone counts as authenticated.
		if(!Settings.isCustomServerEnabled(context)){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        SharedPreferencesCredentialStore store = new SharedPreferencesCredentialStore(preferences);
	        String[] authdata = store.read();
	        if(authdata[0] == null && authdata[1] == null){ //there is no stored authentication
	        	return false;
	        } else {
	        	return true;
	        }
		} else {
			return true;
		}
	}

	/**
	 * Enabled Push on all clients
	 */
	public static void enablePush() throws  StringedException {
		// Sends one request per client. The first failure aborts the rest, and requests already
		// sent stay applied.
		List<Client> clients = getClients();
		for(Client client: clients){
			fireRequest(store.getUrl() + "client/setPush?id=" + client.getId() + "&enable=1");
		}
	}

	/**
	 * Disable Push on all clients
	 */
	public static void disablePush() throws  StringedException {
		List<Client> clients = getClients();
		for(Client client: clients){
			fireRequest(store.getUrl() + "client/setPush?id=" + client.getId() + "&enable=0");
		}
	}

	public static List<Client> getClients() throws  StringedException {
		// The reply must be a JSON object holding a "client" array; a parse failure becomes
		// RuntimeException code 10.
		String result = fireRequest(store.getUrl() + "clients/list");

		Gson gson = new GsonBuilder().create();
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = (JsonObject) parser.parse(result);

		Client[] clients;
		try {
			clients = gson.fromJson(jsonObject.getAsJsonArray("client"), Client[].class);
		} catch (JsonParseException e) {
			Log.e("remotesticklive", "JsonParseException " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
		return Arrays.asList(clients);
	}

	public synchronized static int addDevice(int clientId, String name, String protocol, String model) throws  StringedException {
		// The name is URL-encoded, while protocol and model are inserted as given.
		String url = store.getUrl() + "device/add?clientId=" + clientId + "&name=" + Uri.encode(name) + "&protocol=" + protocol + "&model=" + model;
		String result = fireRequest(url);
		Gson gson = new GsonBuilder().create();
		// Returns the server-assigned id when the status reports success, and -1 otherwise.
		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		if(response.isSuccess()){
			return response.getId();
		}
        return -1;
	}

	public synchronized static void setDeviceParameters(int deviceId, Map<String, String> parameters) throws  StringedException {
        // Sends one request per entry in the map's iteration order; a failure stops the remaining
        // entries.
        for (Map.Entry<String, String> entry: parameters.entrySet()) {
        	fireRequest(store.getUrl() + "device/setParameter?id=" + deviceId + "&parameter=" + entry.getKey() + "&value=" + entry.getValue());
		}
	}

	/**
	 * Fetches the plain devices, which also refreshes deviceCache. With a database, groups and
	 * scenarios built against that device list are added, everything is sorted with
	 * AbstractDevice.COMPARATOR, and the result becomes the combined cache. Without one, the
	 * unsorted devices are returned and the combined cache is left unchanged. Listeners receive
	 * the list either way.
	 */
	public synchronized static Collection<MatrixEntity> getDevices(SoldaRiaData db) throws  StringedException {
		List<MatrixEntity> devices = new ArrayList<MatrixEntity>();
		devices.addAll(getDevicesOnly().values());
		if (db != null) {
			List<MatrixEntity> groups = db.getGroups(devices);
			List<MatrixEntity> scenarios = db.getScenarios(devices);
			devices.addAll(groups);
			devices.addAll(scenarios);

			Collections.sort(devices, AbstractDevice.COMPARATOR);

			deviceAndGroupCache = devices;
		}
		for (TelldusEntityChangeListener l : mListeners) {
			l.onAllDevices(devices);
		}
		return devices;
	}

    /**
     * Fetches devices and groups, sorted by name.
     *
     * @param db
     * @return
     * @throws StringedException
     */
	public synchronized static Collection<MatrixEntity> getDevicesAndGroups(SoldaRiaData db) throws  StringedException {
		// Differs from getDevices in that scenarios are left out, sorting is by name, and
		// deviceAndGroupCache is not updated.
		List<MatrixEntity> devices = new ArrayList<MatrixEntity>();
		devices.addAll(getDevicesOnly().values());
		if (db != null) {
			List<MatrixEntity> groups = db.getGroups(devices);
			devices.addAll(groups);

			Collections.sort(devices, new Comparator<MatrixEntity>() {

				@Override
				public int compare(MatrixEntity lhs, MatrixEntity rhs) {
					// Plain case-sensitive String order; every entity must have a non-null name.
					return lhs.getName().compareTo(rhs.getName());
				}
			});

		}
		for (TelldusEntityChangeListener l : mListeners) {
			l.onAllDevices(devices);
		}
		return devices;
	}

	public synchronized static Collection<MatrixEntity> getDevices() throws  StringedException {
		return getDevices(null);
	}

	public synchronized static Map<Integer, MatrixEntity> getDevicesOnly() throws  StringedException {
		// Replaces deviceCache with the fresh map, so devices gone from the server drop out of the
		// cache.
		String url = store.getUrl() + "devices/list?supportedMethods=1023";
		String result = fireRequest(url);

		Gson gson = new GsonBuilder().create();
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = (JsonObject) parser.parse(result);
		Map<Integer, MatrixEntity> devices = new HashMap<Integer, MatrixEntity>();
		MatrixEntity[] devicesArray = null;
		try {
			devicesArray = gson.fromJson(jsonObject.getAsJsonArray("device"), Device[].class);
		} catch (JsonParseException e) {
			Log.e("remotesticklive", "JsonParseException " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
		// Keyed by id, so a later device with the same id overwrites an earlier one.
		for (MatrixEntity device: devicesArray) {
			devices.put(device.getId(), device);
		}
		Collection<MatrixEntity> deviceList = devices.values();
		Log.v("soldaria", "Parsing devices to " + deviceList.toString());
		deviceCache = devices;
		return devices;
	}

	public synchronized static Device getDevice(int deviceId) throws  StringedException {
		Device device;

		// A cached device younger than ten minutes is returned without a request. The cast holds
		// because getDevicesOnly fills the cache from Device objects.
		if(deviceCache.containsKey(deviceId)){
			device = (Device) deviceCache.get(deviceId);
			if(!isDeviceStale(deviceId, device)){
				return device;
			}
		}

		// A device fetched here is returned but not stored in deviceCache, so the next call for
		// the same id sends another request.
		String result = fireRequest(store.getUrl() + "device/info?id=" + deviceId + "&supportedMethods=1023");

		Gson gson = new GsonBuilder().create();
		try {
			device = gson.fromJson(result, Device.class);
		} catch (JsonParseException e) {
			Log.e("remotesticklive", "JsonParseException " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
		return device;
	}

	/**
	 * A device is stale when its id is missing from the cache or its query time is more than
	 * 600000 ms old. For example, a query 11 minutes ago gives 660000 > 600000 and counts as
	 * stale, while exactly 10 minutes does not.
	 */
	public synchronized static boolean isDeviceStale(int deviceId, MatrixEntity device){
		if(!deviceCache.containsKey(deviceId))
			return true;
		long difference = System.currentTimeMillis() - device.getQueryTime();
		long staleDeviceInMs = 10*60*1000; // 10 min
		return difference > staleDeviceInMs;
	}

	public synchronized static void turnOnOffDevice(Device device, boolean bTurnOn, Caller caller) throws  StringedException {
		// The path is turnOn or turnOff depending on bTurnOn; the device id is the only parameter.
		String result = fireRequest(store.getUrl() + (bTurnOn?"device/turnOn":"device/turnOff")  + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);

		// Local state changes and listeners hear of it only on success. The feedback below runs
		// for both outcomes, with method TURNON for on and TURNOFF for off.
		if(response.isSuccess()){
            device.setTurnedOn(bTurnOn);
			for (TelldusEntityChangeListener l : mListeners) {
				l.onDeviceUpdated(device);
			}
		}
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), bTurnOn ? Methods.TELLSTICK_TURNON : Methods.TELLSTICK_TURNOFF, null);
	}

	/**
	 * Works like turnOnOffDevice but is not synchronized. On success it stores level as the dim
	 * value, and the level is also converted for the feedback message.
	 */
	public static void dimDevice(Device device, int level, Caller caller) throws  StringedException {
		String result = fireRequest(store.getUrl() + "device/dim" + "?id=" + device.getId() + "&level=" + level);

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		if(response.isSuccess()){
			device.setDimValue(level);
			for (TelldusEntityChangeListener l : mListeners) {
				l.onDeviceUpdated(device);
			}
		}
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_DIM, Methods.getRealMethodValue(Methods.TELLSTICK_DIM, level));
	}

	/**
	 * Set the name of a device
	 * @param deviceId
	 * @param name
	 */
	public synchronized static void setDeviceName(Integer deviceId, String name) throws  StringedException {
        fireRequest(store.getUrl() + "device/setName" + "?id=" + deviceId + "&name=" + Uri.encode(name));
	}


	/**
	 * Learn command
	 * @param device
	 * @param caller
	 * @throws StringedException
	 */
	public synchronized static void learnDevice(Device device, Caller caller) throws  StringedException {
		// Only feedback is given; no local state changes and no listener is told.
		String result = fireRequest(store.getUrl() + "device/learn" + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_LEARN, null);
	}

	public synchronized static void removeDevice(Integer deviceId) throws  StringedException {
		// By id only: unlike the Device overload, no cache entry is removed and no listener is
		// told.
		fireRequest(store.getUrl() + "device/remove" + "?id=" + deviceId);
	}

	public synchronized static void removeDevice(Device device) throws  StringedException {
		String result = fireRequest(store.getUrl() + "device/remove" + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		// On success only the device map entry is dropped and listeners are told. The combined
		// device/group cache still holds the device.
		if(response.isSuccess()){
			deviceCache.remove(device.getId());
			for (TelldusEntityChangeListener l : mListeners) {
				l.onDeviceRemoved(device);
			}
		}
	}

	/**
	 * Sends one list request and then one info request per sensor, so n sensors cost n+1 requests.
	 * Sensors whose info says "does not exist" are skipped. Because updateSensor writes into the
	 * old sensor cache, the new map assigned afterwards is what remains. Listeners receive the
	 * sorted list.
	 */
	public synchronized static Collection<MatrixEntity> getSensors() throws  StringedException {
		String url = store.getUrl() + "sensors/list";
		String result = fireRequest(url);

		Gson gson = new GsonBuilder().create();
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = (JsonObject) parser.parse(result);

		Map<Integer, MatrixEntity> sensors = new HashMap<Integer, MatrixEntity>();
		List<MatrixEntity> sensorsList = new ArrayList<MatrixEntity>();
		Sensor[] sensorsArray;
		try {
			sensorsArray = gson.fromJson(jsonObject.getAsJsonArray("sensor"), Sensor[].class);
		} catch (JsonParseException e) {
			Log.e("soldaria", "JsonParseException " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}

		for (Sensor sensor : sensorsArray) {
			Sensor updatedSensor = updateSensor(sensor);
			if (updatedSensor != null) {
				// Keyed by the id from the list, with the detailed sensor from the info request as
				// the value.
				sensors.put(sensor.getId(), updatedSensor);
				sensorsList.add(updatedSensor);
			}
		}

		sensorCache = sensors;

		Collections.sort(sensorsList, AbstractDevice.COMPARATOR);

		for (TelldusEntityChangeListener l : mListeners) {
			l.onAllSensors(sensorsList);
		}
		return sensorsList;
	}

	/**
	 * Fetches the sensor's detail and parses the same body twice. The first pass builds the
	 * Sensor, and the second reads the "data" array, keeping only the fields that pass
	 * isReasonable. The client is copied over from the passed sensor, and the result replaces its
	 * cache entry.
	 */
	public synchronized static Sensor updateSensor(Sensor sensor) throws  StringedException {
		String result;
		try {
			result = fireRequest(store.getUrl() + "sensor/info" + "?id=" + sensor.getId());
		} catch(ErrorResponseException e) {
			// Only an error whose message contains "does not exist" is turned into null; any other
			// error reply is rethrown.
			if(e.getMessage() != null && e.getMessage().contains("does not exist")) {
				return null;
			}
			throw e;
		}

		Gson gson = new GsonBuilder().create();

		Sensor newSensor = gson.fromJson(result, Sensor.class);

		JsonParser parser = new JsonParser();
		JsonObject jsonObject = (JsonObject) parser.parse(result);

		DataField[] dataFieldsArray;
		try {
			dataFieldsArray = gson.fromJson(jsonObject.getAsJsonArray("data"), DataField[].class);
		} catch (JsonParseException e) {
			Log.e("remotesticklive", "JsonParseException " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
		ArrayList<DataField> dataFields = new ArrayList<DataField>();
		for (DataField dataField : dataFieldsArray) {
			if (dataField.isReasonable()) {
				dataFields.add(dataField);
			}
		}
		newSensor.setDataFields(dataFields);

		newSensor.setClient(sensor.getClient());

		sensorCache.put(newSensor.getId(), newSensor);

		return newSensor;
	}

	public synchronized static void setSensorName(Integer sensorId, String name) throws  StringedException {
        fireRequest(store.getUrl() + "sensor/setName" + "?id=" + sensorId + "&name=" + Uri.encode(name));
	}

	public synchronized static void setSensorIgnore(Integer sensorId, boolean ignore) throws  StringedException {
		String url = store.getUrl() + "sensor/setIgnore" + "?id=" + sensorId + "&ignore=" + (ignore ? 1 : 0);
        fireRequest(url);
	}

	/**
	 * With returnCachedResultDirectly set, only the cache is read, with no request, and the result
	 * can be null. Otherwise a cached sensor younger than three minutes is returned. If it is
	 * older or missing it is fetched, cached and sent to listeners. Unlike updateSensor, the data
	 * fields are not filtered here.
	 */
	public synchronized static Sensor getSensor(int sensorId, boolean returnCachedResultDirectly) throws  StringedException {
		Sensor sensor = null;
		if (returnCachedResultDirectly) {
			sensor = (Sensor) sensorCache.get(sensorId);
		} else {
			//Check if sensor exist in cache
			if (sensorCache.containsKey(sensorId)) {
				Sensor cached = (Sensor) sensorCache.get(sensorId);
				if (!isSensorStale(sensorId, cached)) { //Not stale
					return cached;
				}
			}

			String result = fireRequest(store.getUrl() + "sensor/info" + "?id=" + sensorId);


			Gson gson = new GsonBuilder().create();
			StatusResponse response = gson.fromJson(result, StatusResponse.class);
			if(response == null || !response.isError()){
				sensor = gson.fromJson(result, Sensor.class);
				if(sensor != null){
					sensorCache.put(sensor.getId(), sensor);

					for (TelldusEntityChangeListener l : mListeners) {
						l.onSensorUpdated(sensor);
					}
				}
			}
		}
		return sensor;
	}

	/**
	 * A sensor is stale when its id is missing or its query time is more than 180000 ms old. For
	 * example, 200 seconds gives 200000 > 180000 and counts as stale.
	 */
	public synchronized static boolean isSensorStale(int sensorId, Sensor sensor){
		if(!sensorCache.containsKey(sensorId))
			return true;
		long difference = System.currentTimeMillis() - sensor.getQueryTime();
		long staleSensorInMs = 3*60*1000; // 3 min
		return difference > staleSensorInMs;
	}

	public synchronized static Sensor getSensor(int sensorId) throws  StringedException {
		return getSensor(sensorId, false);
	}

	/**
	 * Fetch processes (aka schedules), refreshed at most every 5 seconds
	 */
	public synchronized static List<Schedule> getSchedules() throws  StringedException {
		// Refetches only when more than 5000 ms have passed. A call 4000 ms after the last fetch
		// returns the cache, while one at 6000 ms fetches again.
		if (System.currentTimeMillis() - oldestScheduleTimestamp > 5000) {
			String result = fireRequest(store.getUrl() + "scheduler/jobList");

			Gson gson = new GsonBuilder().create();
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = (JsonObject) parser.parse(result);

			Schedule[] processes = null;
			try {
				processes = gson.fromJson(jsonObject.getAsJsonArray("job"), Schedule[].class);
				for(Schedule process: processes){
					try {
						// Each job's device name is resolved through getDevice, which may send one
						// request per job. Any failure there aborts the whole fetch as
						// RuntimeException code 15.
						Device device = getDevice(process.getDeviceId());
						process.setDeviceName(device.getName());
					} catch (Exception e) {
						Log.e("remotesticklive", "Exception " + e.getMessage(), e);
						throw new RuntimeException("Unexpected response from Telldus Live! (code 15)", e);
					}
				}
			} catch (JsonParseException e) {
				Log.e("remotesticklive", "JsonParseException " + e.getMessage(), e);
				throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
			}
			List<Schedule> processesList = new ArrayList<Schedule>();
			for(Schedule process : processes) {
				processesList.add(process);
			}

			// The timestamp and cache change only after the jobs have been parsed and named, so a
			// failed fetch is retried on the next call.
			oldestScheduleTimestamp = System.currentTimeMillis();
			scheduleCache = processesList;
        }

        // Returns the live cache list, which cacheUpdateSchedule and removeScheduleFromCache later
        // change in place.
        return scheduleCache;
	}

	/**
	 * Sends every job field as given. createSchedule passes 0 as the id and updateSchedule passes
	 * the schedule's own id; the requests are otherwise identical.
	 */
	private synchronized static String getSetScheduleUrl(int scheduleId, Schedule schedule) {
		return store.getUrl() + "scheduler/setJob"
				+ "?id=" + scheduleId
				+ "&deviceId=" + schedule.getDeviceId()
				+ "&method=" + schedule.getMethod()
				+ "&methodValue=" + schedule.getMethodValue()
				+ "&type=" + schedule.getType()
				+ "&hour=" + schedule.getHour()
				+ "&minute=" + schedule.getMinute()
				+ "&offset=" + schedule.getOffset()
				+ "&randomInterval=" + schedule.getRandomInterval()
				+ "&weekdays=" + schedule.getWeekdays();
	}

	/**
	 * Create a schedule on Telldus server
	 * @param schedule
	 */
	public synchronized static SchedulerResponse createSchedule(Schedule schedule) throws  StringedException {
		// Does not touch scheduleCache; the cache changes only on the next fetch after its
		// five-second window.
		String result = fireRequest(getSetScheduleUrl(0, schedule));

		Gson gson = new GsonBuilder().create();

		try {
			return gson.fromJson(result, SchedulerResponse.class);
		} catch (Exception e) {
			Log.e("remotesticklive", "Exception " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}


	}

	/**
	 * Update an existing schedule, the id of the schedule should be provided
	 * @param schedule
	 */
	public synchronized static SchedulerResponse updateSchedule(Schedule schedule) throws  StringedException {
		// Leaves scheduleCache unchanged, like createSchedule.
		String result = fireRequest(getSetScheduleUrl(schedule.getId(), schedule));

		Gson gson = new GsonBuilder().create();

		try {
			return gson.fromJson(result, SchedulerResponse.class);
		} catch (Exception e) {
			Log.e("remotesticklive", "Exception " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
	}

	/**
	 * up, down, stop and bell each send one request and give feedback only. They change no local
	 * state and tell no listener.
	 */
	public static void up(Device device, Caller caller) throws  StringedException {
		String result = fireRequest(store.getUrl() + "device/up"  + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_UP, null);
	}
	public static void down(Device device, Caller caller) throws  StringedException {
		String result = fireRequest(store.getUrl() + "device/down"  + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_DOWN, null);
	}
	public static void stop(Device device, Caller caller) throws  StringedException {
		String result = fireRequest(store.getUrl() + "device/stop"  + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_STOP, null);
	}
	public static void bell(Device device, Caller caller) throws  StringedException {
		String result = fireRequest(store.getUrl() + "device/bell"  + "?id=" + device.getId());

		Gson gson = new GsonBuilder().create();

		StatusResponse response = gson.fromJson(result, StatusResponse.class);
		handleResponse(caller, response, device.getItemTypeId(), device.getId(), device.getName(), Methods.TELLSTICK_BELL, null);
	}

	public static void invokeRaw(final int id, final int method, final Caller caller) throws  StringedException {
		// Delegates with null parameters, so no value is derived for the feedback.
		invokeRaw(id, method, null, caller);
	}

	/**
	 * The group is loaded through getGroup, which also tells listeners about it. Member devices
	 * are invoked in order, and the loop stops at the first one whose reply is not success. A
	 * missing group does nothing.
	 */
	public static void invokeRawGroup(SoldaRiaData db, final int id, final int method, final HashMap<String, String> parameters, final Caller caller) throws  StringedException {
		Group group = getGroup(db, id);
		if (group != null) {
			for(Device d : group.getDevices()) {
				if (!invokeRaw(d.getId().intValue(), method, parameters, caller)) {
					return;
				}
			}
		}
	}

	public static boolean invokeRaw(final Device device, final int method, final HashMap<String, String> parameters, final Caller caller) throws  StringedException {
		// On success the device's local state is set from the method and parameters, and listeners
		// are told.
		boolean success = invokeRaw(device.getId().intValue(), method, parameters, caller);
		if (success) {
			device.setState(method, parameters);
			for (TelldusEntityChangeListener l : mListeners) {
				l.onDeviceUpdated(device);
			}
		}
		return success;
	}

	public static boolean invokeRaw(final int id, final int method, final HashMap<String, String> parameters, final Caller caller) throws  StringedException {
		StringBuilder b = new StringBuilder();
		b.append(store.getUrl());
		// Maps the method to its path. A method with no case adds no path segment, so the request
		// goes to the base URL with only the id.
		switch (method) {
		case Methods.TELLSTICK_TURNON:
			b.append("device/turnOn");
			break;
		case Methods.TELLSTICK_TURNOFF:
			b.append("device/turnOff");
			break;
		case Methods.TELLSTICK_BELL:
			b.append("device/bell");
			break;
		case Methods.TELLSTICK_TOGGLE:
			b.append("device/toggle");
			break;
		case Methods.TELLSTICK_DIM:
			b.append("device/dim");
			break;
		case Methods.TELLSTICK_LEARN:
			b.append("device/learn");
			break;
		case Methods.TELLSTICK_UP:
			b.append("device/up");
			break;
		case Methods.TELLSTICK_DOWN:
			b.append("device/down");
			break;
		case Methods.TELLSTICK_STOP:
			b.append("device/stop");
			break;
		default:
			break;
		}
		b.append("?id=").append(id);
		if (parameters != null) {
			// Each parameter is appended as &key=value in the map's iteration order. For example,
			// id 7 with {level=128} gives "…device/dim?id=7&level=128".
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				b.append("&").append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		String r = fireRequest(b.toString());
		Gson gson = new GsonBuilder().create();
		StatusResponse response = gson.fromJson(r, StatusResponse.class);
		if (caller != null) {
			Integer realMethodValue = null;
			if (parameters != null) {
				try {
					// The value is read under the parameter name that Methods gives for this
					// method. If that value is missing, parseInt(null) throws
					// NumberFormatException, which is caught, and realMethodValue stays null.
					realMethodValue = Methods.getRealMethodValue(method, Integer.parseInt(parameters.get(Methods.getMethodValueParameterName(method))));
				} catch (NumberFormatException e) {
					// missing or non-numeric value: leave it unset
				}
			}
			// The item type is the device layout and the name is null, so handleResponse looks up
			// the device's name.
			handleResponse(caller, response, R.layout.list_item_device, id, null, method, realMethodValue);
		}
		// invokeRawGroup uses this result to decide whether to go on to the next device.
		return response.isSuccess();
	}

	/**
	 * Reads from the local database only. Listeners are told about the group even though nothing
	 * changed.
	 */
	public static Group getGroup(SoldaRiaData db, long id) {
		Group group = db.getGroup(id);
		if (group != null) {
			for (TelldusEntityChangeListener l : mListeners) {
				l.onGroupUpdated(group);
			}
		}
		return group;
	}

	public static Scenario getScenario(SoldaRiaData db, long id) {
		Scenario scenario = db.getScenario(id);
		if (scenario != null) {
			for (TelldusEntityChangeListener l : mListeners) {
				l.onScenarioUpdated(scenario);
			}
		}
		return scenario;
	}

	public static void setGroupName(SoldaRiaData db, int id, String name) {
		// The rename happens only in the local database; no server request is sent.
		Group group = db.setGroupName(id, name);
		if (group != null) {
			for (TelldusEntityChangeListener l : mListeners) {
				l.onGroupUpdated(group);
			}
		}
	}

	public static void setScenarioName(SoldaRiaData db, int id, String name) {
		Scenario scenario = db.setScenarioName(id, name);
		if (scenario != null) {
			for (TelldusEntityChangeListener l : mListeners) {
				l.onScenarioUpdated(scenario);
			}
		}
	}

	public static void removeGroup(SoldaRiaData db, int id) {
		// Listeners are told of the removal no matter whether the database held that id.
		db.removeGroup(id);
		for (TelldusEntityChangeListener l : mListeners) {
			l.onGroupRemoved(id);
		}
	}

	public static void removeScenario(SoldaRiaData db, int id) {
		db.removeScenario(id);
		for (TelldusEntityChangeListener l : mListeners) {
			l.onScenarioRemoved(id);
		}
	}

    /**
     * Apply {@code active} status of schedule attribute to the schedule.
     *
     * @return response from server
     */
	public static SchedulerResponse setScheduleActive(Schedule schedule, boolean active) throws StringedException {
        // Only the id and active flag are sent. On success the schedule object is updated and
        // passed to cacheUpdateSchedule, which moves it to the end of the cache and notifies the
        // schedule listener. Any exception while parsing, including a null reply, becomes
        // RuntimeException code 10.
        StringBuilder sb = new StringBuilder();
        sb.append(store.getUrl());
        sb.append("scheduler/setJob");
        sb.append("?id=").append(schedule.getId());
        sb.append("&active=").append(active ? "1" : "0");

		String result = fireRequest(sb.toString());
		Gson gson = new GsonBuilder().create();

		try {
			SchedulerResponse response = gson.fromJson(result, SchedulerResponse.class);
            if (response.isSuccess()) {
                schedule.setActive(active);
                cacheUpdateSchedule(schedule);
            }
			return response;
		} catch (Exception e) {
			Log.e("remotesticklive", "Exception " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
	}

	public static StatusResponse deleteSchedule(Schedule schedule) throws StringedException {
        // On success the schedule is removed from the cache without telling the schedule listener.
        // Parse failures become RuntimeException code 10.
        StringBuilder sb = new StringBuilder();
        sb.append(store.getUrl());
        sb.append("scheduler/removeJob");
        sb.append("?id=").append(schedule.getId());

		String result = fireRequest(sb.toString());
		Gson gson = new GsonBuilder().create();

		try {
			StatusResponse response = gson.fromJson(result, StatusResponse.class);
            if (response.isSuccess()) {
                removeScheduleFromCache(schedule);
            }
			return response;
		} catch (Exception e) {
			Log.e("remotesticklive", "Exception " + e.getMessage(), e);
			throw new RuntimeException("Unexpected response from Telldus Live! (code 10)", e);
		}
	}

}
