/*
 * Collects string form fields, each optionally flagged private, and turns them into an OkHttp
 * request body or a GET query. toRequestBody emits a url-encoded FormBody, or a multipart body
 * when a file map exists. toHttpUrl appends the same fields as query parameters, and toString
 * masks private values for logs. Fields live in a HashMap, so output follows hash order and a
 * repeated key keeps only its last value.
 */
package com.zenrirex.web;

import java.io.File;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RequestForm {

	private HashMap<String, String> values;
	private HashMap<String, Boolean> privateKeys;

	private HashMap<String, File> files;

	public RequestForm() {
		values = new HashMap<String, String>();
	}

	private boolean isPrivate(String k){
		// A key counts as private only when it is explicitly mapped to TRUE; a missing map or a
		// missing entry means the key is public.
		return privateKeys != null && privateKeys.get(k) != null && privateKeys.get(k);
	}

	public void putDouble(String k, double v) {
		putString(k, Double.toString(v));
	}
	public void putInt(String k, int v) {
		putString(k, Integer.toString(v));
	}

	public void putString(String k, String v) {
		putField(k, v, false);
	}

	/**
	 * A null key or value is dropped silently. Marking a key private is never undone, so a later
	 * putString on the same key is still masked.
	 */
	public void putField(String k, String v, boolean markPrivate) {
		if (k != null && v != null) {
			if (markPrivate) {
				if(privateKeys == null) privateKeys = new HashMap<>();
				privateKeys.put(k, Boolean.TRUE);
			}
			values.put(k, v);
		}
	}


	public boolean hasFiles() {
		// Returns true as soon as the files map exists, even when it is empty; that switches
		// toRequestBody to multipart and makes toHttpUrl throw.
		return files != null;
	}

	public RequestBody toRequestBody() {
		if (hasFiles()) {
			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			for (String k : values.keySet()) {
				String v = values.get(k);
				builder.addFormDataPart(k, v);
			}

			for (String k : files.keySet()) {
				File f = files.get(k);
				// Each file part uses its key as both the field name and the file name, with type
				// application/octet-stream.
				builder.addFormDataPart(k, k,
						RequestBody.create(MediaType.parse("application/octet-stream"), f));
			}
			return builder.build();
		}else{
			FormBody.Builder builder = new FormBody.Builder();
			for (String k : values.keySet()) {
				String v = values.get(k);
				builder.add(k, v);
			}
			return builder.build();
		}
	}



	public HttpUrl toHttpUrl(String url) {
		if (hasFiles()) {
			throw new IllegalStateException("Trying to call GET with file param");
		}
		HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
		for(String k: values.keySet()) {
			String v = values.get(k);
			builder.addQueryParameter(k, v);
		}
		return builder.build();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('{');
		int index = 0;
		for (String k:values.keySet()) {
			if(index > 0) builder.append(", ");
			index++;
			builder.append(k);
			builder.append('=');
			// Example output: {id=42, pin=*PRIVATE_DATA*}, with any files listed as *FILE_DATA*
			// after the plain fields.
			if(isPrivate(k)) builder.append("*PRIVATE_DATA*");
			else builder.append(values.get(k));
		}
		if (hasFiles()) {
			for (String k : files.keySet()) {
				if(index > 0) builder.append(", ");
				index++;
				builder.append(k);
				builder.append('=');
				builder.append("*FILE_DATA*");
			}
		}
		builder.append('}');
		return builder.toString();
	}
}
