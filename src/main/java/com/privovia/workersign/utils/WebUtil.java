/*
 * Turns a command name and a parameter map into calls on WebApi, prefixing the command with the
 * fixed base address. doGet and doPost first add deviceType, oemType and a deviceInfo JSON object
 * to the caller's map, changing it. doGet then encodes the map into a query string with getParams,
 * and doPost turns it into form name-value pairs. doLogin sends the map unchanged through the
 * cookie-saving POST.
 */
package com.privovia.workersign.utils;

import android.accounts.NetworkErrorException;
import android.util.Log;

import com.google.gson.Gson;
import com.privovia.workersign.global.ConfigureContants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class WebUtil {
	
	/**
	 * A null map requests the bare URL, and no device fields are added. Otherwise the query is
	 * built from the map after the device fields are added.
	 */
	public static String doGet(String cmd, Map<String,String> params) throws NetworkErrorException, ClientProtocolException, IOException {
		
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		if(params != null){
			params.put("deviceType", "2");
			params.put("oemType", "7");
			Map<String,String> deviceInfoMap = new HashMap<String, String>();
			deviceInfoMap.put("DEVICE", android.os.Build.DEVICE); 
			deviceInfoMap.put("SDKVERSION", android.os.Build.VERSION.SDK); 
			deviceInfoMap.put("PRODUCT", android.os.Build.PRODUCT);
			deviceInfoMap.put("version", ConfigureContants.VERSION_NAME);
			params.put("deviceInfo", new Gson().toJson(deviceInfoMap));
			
			Log.i("url", "Get的URL:"+cmd+"?"+getParams(params));
			return WebApi.getStringFromUrl(cmd+"?"+getParams(params));
		}else{
			return WebApi.getStringFromUrl(cmd);
		}
	} 
	
	/**
	 * A null map sends a bodyless POST with no device fields.
	 */
	public static String doPost(String cmd, Map<String,String> paramsMap) throws ParseException, IOException {
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		if(paramsMap != null){
			paramsMap.put("deviceType", "2");
			paramsMap.put("oemType", "7");
			Map<String,String> deviceInfoMap = new HashMap<String, String>();
			deviceInfoMap.put("DEVICE", android.os.Build.DEVICE); 
			deviceInfoMap.put("SDKVERSION", android.os.Build.VERSION.SDK); 
			deviceInfoMap.put("PRODUCT", android.os.Build.PRODUCT);
			deviceInfoMap.put("version", ConfigureContants.VERSION_NAME);
			paramsMap.put("deviceInfo", new Gson().toJson(deviceInfoMap));
			
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			for ( Map.Entry<String, String> entry : paramsMap.entrySet()) {
				NameValuePair param = new BasicNameValuePair(entry.getKey(), entry.getValue());
				paramList.add(param);				
			}
			
			// The logged query string is only for the log; the request itself carries the
			// parameters as a form body.
			Log.i("url", "Post的URL:"+cmd+"?"+getParams(paramsMap));
			return WebApi.getRsltWithPost(cmd, paramList);		
		}else{
			return WebApi.getRsltWithPost(cmd);
		}
		
	}
	
	/**
	 * No device fields are added. A null map falls back to getRsltWithPost, which sends the stored
	 * cookies and does not save new ones.
	 */
	public static String doLogin(String cmd, Map<String,String> paramsMap) throws ParseException, IOException {
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		if(paramsMap != null){
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			for ( Map.Entry<String, String> entry : paramsMap.entrySet()) {
				NameValuePair param = new BasicNameValuePair(entry.getKey(), entry.getValue());
				paramList.add(param);				
			}
			
			Log.i("url", "登陆的URL:"+cmd);
			return WebApi.getRslAndCookiesWithPost(cmd, paramList);		
		}else{
			return WebApi.getRsltWithPost(cmd);
		}
		
	}
	
	/**
	 * Builds key=value pairs joined by '&'. Values are URL-encoded as UTF-8, but keys are not; for
	 * example {a:"x y"} gives "a=x+y". A null value becomes the text "null". The map needs at
	 * least one entry, because the trailing-'&' trim on an empty buffer throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getParams(Map<String,String> params){
		StringBuffer sb = new StringBuffer();
		for ( Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			try {
				sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("&");
		}
		return sb.substring(0, sb.length()-1);
	}
	
}
