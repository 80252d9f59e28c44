/*
 * Wraps the JSON "device" array so that Gson fills Device objects.
 */
package org.soldaria.telldus;

import com.google.gson.annotations.SerializedName;

public class DeviceArray {
	@SerializedName("device")
	public Device[] devices;
}
