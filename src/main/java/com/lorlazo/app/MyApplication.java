/*
 * Application class that reads config.json from assets into an AppSettings object at startup;
 * getConfig reaches it through any Context's application context.
 */
package com.lorlazo.app;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlazo.app.model.AppSettings;

import app.navigation.BaseApplication;

import app.util.CursorUtils;
import app.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStreamReader;

public class MyApplication extends BaseApplication {
	
	private AppSettings config;
	
	/**
	 * The cast requires the application context to be a MyApplication.
	 */
	public static MyApplication from(Context context) {
		return (MyApplication) context.getApplicationContext();
	}

	public static AppSettings getConfig(Context context) {
		return from(context).config;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		JsonParser parser = new JsonParser();
		InputStreamReader reader = null;
		
		try {
			reader = new InputStreamReader(getAssets().open("config.json"));
			JsonObject tmpJson = parser.parse(reader).getAsJsonObject();
			Gson gson = new Gson();
			config = gson.fromJson(tmpJson, AppSettings.class);
		}
		catch (IOException ex) {
			ErrorLogger.log(ex, true);
		}
		finally {
			CursorUtils.closeQuietly(reader);
		}
	}
}
