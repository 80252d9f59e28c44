/*
 * Declares the Telldus Live HTTP endpoints as a Retrofit interface, where each method maps to a
 * GET path relative to the server set on the RestAdapter and its arguments are sent as query
 * parameters. Methods that take a Callback run asynchronously and deliver the parsed JSON to it.
 * Methods that return a value block the calling thread until the response is parsed.
 */
package org.soldaria.tellduslive;

import org.soldaria.telldus.Clients;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.DeviceArray;
import org.soldaria.telldus.StatusResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface TelldusLiveRest {
	
	@GET("/clients/list")
	public void getClients(Callback<Clients> callback);

	/**
	 * enable is a string flag; TelldusLiveService2 sends "1" or "0".
	 */
	@GET("/client/setPush")
	public void setPush(@Query("id") String clientId, @Query("enable") String pushEnabled, Callback<TelldusResponse> callback);

	@GET("/devices/list")
	public void getDevices(@Query("supportedMethods") String supportedDeviceMethods, Callback<DeviceArray> callback);
	
	@GET("/device/info")
	public Device getDevice(@Query("id") String deviceid, @Query("supportedMethods") String supportedDeviceMethods);

	@GET("/device/dim")
	public void dimDevice(@Query("id") String deviceId, @Query("level") String dimLevel, Callback<StatusResponse> callback);
	
	@GET("/device/add")
	public void addDevice(@Query("clientId") String clientId, @Query("name") String name, @Query("protocol") String protocol, @Query("model") String model, Callback<StatusResponse> callback);
	
	@GET("/device/setParameter")
	public StatusResponse setParameter(@Query("id") String id, @Query("parameter") String parameter, @Query("value") String value);
	
	@GET("/device/remove")
	public StatusResponse removeDevice(@Query("id") String id);
	
}
