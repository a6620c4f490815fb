/*
 * Static helpers that convert objects to and from JSON through one shared Gson instance, built on
 * first use.
 */
package com.dalnonix.feedlyreader.app.dialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class GsonUtils {
	private static Gson gson;
	
	public static Gson getGson() {
		if (gson == null) {
			GsonBuilder builder = new GsonBuilder();
			gson = builder.disableHtmlEscaping().create();
		}
		
		return gson;
	}
	
	public static <T> T fromJson(String json, Class<T> clazz) {
		return getGson().fromJson(json, clazz);
	}
	
	/**
	 * Takes a Type so generic targets such as List<Foo> keep their element type.
	 */
	public static <T> T fromJson(String json, Type typeOfT) {
		return getGson().fromJson(json, typeOfT);
	}
	
	public static String toJson(Object obj) {
		return getGson().toJson(obj);
	}
}
