/*
 * Turns JSON into a MatrixEntity by reading the concrete class name stored under className and
 * parsing the whole element again into that class with a fresh Gson. An unknown class name is
 * logged and yields null, while a missing className field makes the lookup fail before any
 * parsing.
 */
package org.soldaria;

import android.util.Log;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class MatrixEntityDeserializer implements JsonDeserializer<MatrixEntity> {
	@Override
	public MatrixEntity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
	throws JsonParseException {
		MatrixEntity entity = null;
		Log.v("Json", "Element: " + json.toString());
		String className = json.getAsJsonObject().get("className").getAsString();
		try {
			Gson gson = new Gson();
			entity = (MatrixEntity) gson.fromJson(json.toString(), Class.forName(className));
		} catch (ClassNotFoundException e) {
			Log.e("Error", e.getMessage(), e);
		}
		return entity;
	}
}
