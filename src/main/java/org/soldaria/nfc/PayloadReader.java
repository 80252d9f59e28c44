/*
 * Encodes device commands into an NFC NDEF payload and decodes such payloads back into invoke
 * request bundles. A payload is a status byte, a version byte, then entries that each start with a
 * length byte counting the entry itself, then a final zero byte. A version 0 entry holds the
 * length, an item type (1 device, 2 group, 3 sensor), a 4-byte big-endian item id, a method
 * exponent and an optional 4-byte value, so it is 7 or 11 bytes long. convertToBundles validates
 * with ensureFormat before walking the entries, and createPayload writes the same layout.
 */
package org.soldaria.nfc;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.soldaria.DeviceCommand;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.receivers.InvokeRequestBundleManager;
import org.soldaria.telldus.Methods;

public class PayloadReader {
	
	public static final byte NDEF_STATUS_CODE_POS = 0;
	public static final byte VERSION_POS = 1;
	
	private static final byte CURRENT_VERSION = 0;
	public static final byte MAX_VERSION = CURRENT_VERSION;
	
	
	/**
	 * Checks if a payload is in the correct format and throws exception
	 * otherwise.
	 * 
	 * @param payload
	 *            The payload data.
	 */
	public static void ensureFormat(byte[] payload) {
		int maxPos = payload.length - 1;
		
		if(payload.length < 3) {
			throw new IllegalArgumentException("Format error: Is less than 3 bytes");
		}
		
		// A zero last byte is the terminator that the entry loops stop on.
		if(payload[maxPos] != 0) {
			throw new IllegalArgumentException("Format error: Does not end with a zero byte");
		}
		
		if(payload[VERSION_POS] > MAX_VERSION) {
			throw new IllegalArgumentException("Version " + payload[VERSION_POS] +
					   " not supported by this client");
		}
		
		byte version = payload[VERSION_POS];
		byte currentItemLength = payload[VERSION_POS + 1];
		// pos points at the current entry's length byte, starting at index 2 right after the
		// version byte.
		int pos = VERSION_POS + 1;
		
		// Loops while the signed length byte is positive, so a zero length ends the walk.
		while(currentItemLength > 0) {
			switch(version) {
			case CURRENT_VERSION:
				// The entry runs from pos to pos+length-1, and the next length byte must still
				// exist. For a 10-byte payload with one 7-byte entry at index 2, 2+1+7 equals 10
				// and passes, and the next length is read from index 9.
				if(pos + 1 + currentItemLength > payload.length) {
					throw new IllegalArgumentException(
							"Format error: Fewer bytes available in message than command specifies");
				}
				if(currentItemLength < 7) {
					throw new IllegalArgumentException(
							"Format error: A command must specify a length of at least 7 bytes");
				}
				
				break;
			}
			
			pos = pos + currentItemLength;
			currentItemLength = payload[pos];
		}
	}
	
	/**
	 * Converts a NDEF byte array payload to invoke request bundles.
	 * 
	 * @param payload
	 *            The data.
	 * @return The bundles, or null if the payload is malformed.
	 * @throws IllegalArgumentException
	 *             for an entry that can't be run: a sensor, an unknown item type or
	 *             method, or extra data that is not 0 or 4 bytes.
	 */
	public static ArrayList<Bundle> convertToBundles(byte[] payload) {
		ArrayList<Bundle> commandsInfos = null;
		
		try {
			ensureFormat(payload);
		} catch(IllegalArgumentException e) {
			Log.e("soldaria", e.getMessage());
			// commandsInfos is still null here, so a malformed payload yields null rather than an
			// exception. Exceptions thrown while decoding entries are not caught.
			return commandsInfos;
		}
		
		byte version = payload[VERSION_POS];
		
		switch(version) {
		case CURRENT_VERSION:
			commandsInfos = version0ConvertToBundles(payload);
			break;
		}
		
		return commandsInfos;
	}
	
	private static ArrayList<Bundle> version0ConvertToBundles(byte[] payload) {
		int posMarker = VERSION_POS + 1;
		byte currentItemLength = payload[posMarker];
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		
		while(currentItemLength > 0) {
			int typeId;
			switch(payload[posMarker + 1]) {
			case 1:
				typeId = R.id.device;
				break;
			case 2:
				typeId = R.id.group;
				break;
			case 3:
				throw new IllegalArgumentException("Cannot execute method on sensor");
			default:
				throw new IllegalArgumentException("Unsupported item type " + payload[posMarker + 1]);
			}
			
			// The payload stores the base-2 exponent of the method code, so exponent 1 decodes to
			// 2; this is the inverse of log2 in createPayload.
			int method = (int) Math.pow(2, payload[posMarker + 6]);
			
			if(method > Methods.TELLSTICK_STOP)
				throw new IllegalArgumentException("Unknown method requested");
			
			int itemId = readFromBytes(payload, posMarker + 2);
			
			// Seven bytes are the fixed part of an entry, so the length byte alone tells whether a
			// 4-byte method value follows.
			int extraDataLen = currentItemLength - 7;
			Integer methodValue = null;
			
			if(extraDataLen != 0 && extraDataLen != 4) {
				throw new IllegalArgumentException("Extra data may only be zero or 4 bytes in this version");
			}
			
			if(extraDataLen == 4)
				methodValue = readFromBytes(payload, posMarker + 7);
			
			// A method value is passed as its decimal string; entries without one pass null.
			bundles.add(InvokeRequestBundleManager.createBundle(itemId, typeId, method, methodValue == null ? null
					: String.valueOf(methodValue), true));
			
			posMarker = posMarker + currentItemLength;
			currentItemLength = payload[posMarker];
		}
		
		return bundles;
	}
	
	private static int readFromBytes(byte[] payload, int pos) {
		int result = 0;
		
		for(int i = pos; i < pos + 4; i++) {
			// Shifts in one byte per step, most significant first, and masks each byte to 0..255
			// so negative bytes don't sign-extend; bytes 00 00 01 FF give 511.
			result = (int) (result << 8 ^ (long) payload[i] & 0xFF);
		}
		
		return result;
	}
	
	/**
	 * Big-endian inverse of readFromBytes, so 511 becomes 00 00 01 FF.
	 */
	private static byte[] intToBytes(int number) {
		byte[] intAsByteArray = new byte[4];
		intAsByteArray[3] = (byte) (number);
		intAsByteArray[2] = (byte) (number >>> 8);
		intAsByteArray[1] = (byte) (number >>> 16);
		intAsByteArray[0] = (byte) (number >>> 24);
		
		return intAsByteArray;
	}
	
	/**
	 * Returns null for item types that have no wire code, and createPayload then skips that
	 * command.
	 */
	private static Byte entityTypeToId(MatrixEntity entity) {
		Byte id = null;
		
		switch(entity.getItemTypeId()) {
		case R.id.device:
			id = 0x1;
			break;
		case R.id.group:
			id = 0x2;
			break;
		case R.id.item_type_sensor:
			id = 0x3;
			break;
		default:
			// Do nothing
			break;
		}
		
		return id;
	}
	
	/**
	 * Floor of the base-2 logarithm: 1 gives 0, 16 and 24 both give 4, and any value below 2 gives
	 * 0.
	 */
	private static byte log2(int value) {
		byte log = 0;
		while((value >>= 1) > 0) {
			log += 1;
		}
		return log;
	}
	
	
	
	
	public static byte[] createPayload(ArrayList<DeviceCommand> commands) {
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		
		// NDEF status byte
		bytes.add((byte) 0);
		// Version
		bytes.add((byte) 0);
		
		for(DeviceCommand nfcCommand : commands) {
			// Entry length
			if(Methods.hasValue(nfcCommand.getMethod())) {
				// The length byte covers itself plus type, id and method (7 bytes), plus 4 when
				// the method carries a value.
				bytes.add((byte) 11);
			} else {
				bytes.add((byte) 7);
			}
			
			// Entity type
			Byte id = entityTypeToId(nfcCommand.getDevice());
			if(id != null)
				bytes.add(id);
			else {
				// No entry follows the length written above
				bytes.remove(bytes.size() - 1);
				continue;
			}
			
			// Entity id
			for(byte b : intToBytes(nfcCommand.getDevice().getId())) {
				bytes.add(b);
			}
			
			// Used method
			bytes.add(log2(nfcCommand.getMethod()));
			
			// Method value
			if(Methods.hasValue(nfcCommand.getMethod())) {
				for(byte b : intToBytes(nfcCommand.getMethodValue())) {
					bytes.add(b);
				}
			}
		}
		// End of content symbol
		bytes.add((byte) 0);
		
		byte[] outBytes = new byte[bytes.size()];
		
		for(int i = 0; i < bytes.size(); i++) {
			outBytes[i] = bytes.get(i);
		}
		
		return outBytes;
	}
	
}
