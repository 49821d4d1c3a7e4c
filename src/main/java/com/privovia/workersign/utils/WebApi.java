/*
 * Wraps Apache HttpClient calls to a web API: GETs that return a stream, bytes or a string;
 * form-encoded POSTs; and multipart POSTs that carry bitmaps as JPEG parts alongside UTF-8 text
 * fields. Each call builds its own DefaultHttpClient and keeps no state of its own. The session
 * lives in CookieContiner: getRslAndCookiesWithPost fills it through saveCookies, and most other
 * calls send its joined cookie string as a "cookie" header. The POST helpers return the UTF-8 body
 * on status 200 and null on any other status. The multipart helpers prefix cmd with a fixed base
 * address, while getRsltWithPost takes a complete URL.
 */
package com.privovia.workersign.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.ByteArrayBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.privovia.workersign.global.ConfigureContants;
import com.privovia.workersign.global.CookieContiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebApi {

	
	/**
	 * Only the connection timeout is set, at 20000 ms (20 s), and no cookie is sent. On status 200
	 * the open stream is returned and the caller must close it; on any other status the body
	 * stream is closed and null is returned.
	 */
	public static InputStream getInputStreamFromUrl(String urlString) throws NetworkErrorException, ClientProtocolException, IOException {
        HttpClient httpClient = new DefaultHttpClient();    
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);//for client
		HttpResponse response = httpClient.execute(new HttpGet(urlString));
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		HttpEntity httpEntity = response.getEntity();
		// The stream is fetched before the status check so that it can be closed on the non-200
		// path.
		InputStream is = httpEntity.getContent();
		if(statusCode != 200){
			is.close();
			return null;
		}		
		return is;
	}
    
	/**
	 * The status code is not checked, so the body of any response, error pages included, comes
	 * back as bytes.
	 */
	public static byte[] getByteEntityFromUrl(String url) throws NetworkErrorException, ClientProtocolException, IOException{
		HttpClient httpClient = new DefaultHttpClient();    
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);//for client
		HttpResponse response = httpClient.execute(new HttpGet(url));
		InputStream inputStream = response.getEntity().getContent();
		byte[] bytes = getBytes(inputStream);
		inputStream.close();
		return bytes;
	}
    
	/**
	 * Sends one bitmap as part "idImage" (file name android.jpg, JPEG quality 100) plus an
	 * "imageType" text part. A null bitmap returns null before anything is sent, and the bitmap is
	 * not recycled here.
	 */
	public static String getRsltWithPostImage(String cmd, Bitmap bm, String imageType) throws ParseException, IOException{
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
	
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		MultipartEntity  entity = new MultipartEntity();  
		hp.addHeader("cookie", getCookies());
		
		if(bm == null){
			return null;
		}
		
		ByteArrayOutputStream baos = compressImage(bm);
		entity.addPart("idImage", new ByteArrayBody(baos.toByteArray(),"android.jpg"));
		entity.addPart("imageType", new StringBody(imageType, Charset.forName("UTF-8")));
		hp.setEntity(entity);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}

	/**
	 * Each map entry becomes a UTF-8 text part and the image is added last as "idImage". Returns
	 * null without sending if the bitmap is null or JPEG encoding fails. paramsMap must be
	 * non-null because its keySet is read directly.
	 */
	public static String getRsltWithPostImageReg(String cmd, Bitmap bm, Map<String, String> paramsMap) throws ParseException, IOException{
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		MultipartEntity  entity = new MultipartEntity();  
		hp.addHeader("cookie", getCookies());
		
		if(bm == null){
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (!bm.compress(CompressFormat.JPEG, 100, baos)) {
			return null;
		}
		
		ByteArrayBody imgBody = new ByteArrayBody(baos.toByteArray(),"android.jpg");
		// The JPEG bytes were already copied out by toByteArray, so the bitmap can be freed here;
		// callers must not use it after this call.
		bm.recycle();
		Set<String> keySet = paramsMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while(iter.hasNext()){
			String key = iter.next();
			System.out.println("map:"+key+"~~~~~~~~"+paramsMap.get(key));
			entity.addPart(key, new StringBody(paramsMap.get(key), Charset.forName("UTF-8")));
		}
		
		entity.addPart("idImage", imgBody);
		hp.setEntity(entity);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}
	
	/**
	 * Each bitmap is sent under its own map key as the part name. Null bitmaps and ones that fail
	 * to encode are skipped rather than failing the request. Each bitmap that is sent is recycled.
	 * Either map may be null.
	 */
	public static String getRsltWithPostImageAll(String cmd, Map<String,String> paramsMap, Map<String, Bitmap> bms) throws ParseException, IOException{
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		MultipartEntity  entity = new MultipartEntity();  
		hp.addHeader("cookie", getCookies());
		
		if(paramsMap != null){
			Set<String> keySet = paramsMap.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext()){
				String key = iter.next();
				entity.addPart(key, new StringBody(paramsMap.get(key), Charset.forName("UTF-8")));
			}
		}
		
		if(bms != null){
			Set<String> bmKeySet = bms.keySet();
			Iterator<String> bmIter = bmKeySet.iterator();
			while(bmIter.hasNext()){
				String key = bmIter.next();
				Bitmap bm = bms.get(key);
				if(bm == null){
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (!bm.compress(CompressFormat.JPEG, 100, baos)) {
					continue;
				}
				ByteArrayBody imgBody = new ByteArrayBody(baos.toByteArray(),"android.jpg");
				bm.recycle();
				entity.addPart(key, imgBody);
			}
		}
		
		hp.setEntity(entity);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}

	/**
	 * Decodes each file and re-encodes it as JPEG, lowering quality until the result is at most
	 * 300 KB. Files that fail to decode are skipped.
	 */
	public static String getRsltWithPostImageAllCompressByPath(String cmd, Map<String,String> paramsMap, Map<String, String> paths) throws ParseException, IOException{
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		MultipartEntity  entity = new MultipartEntity();  
		hp.addHeader("cookie", getCookies());
		
		if(paramsMap != null){
			Set<String> keySet = paramsMap.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext()){
				String key = iter.next();
				entity.addPart(key, new StringBody(paramsMap.get(key), Charset.forName("UTF-8")));
			}
		}
		
		if(paths != null){
			Set<String> bmKeySet = paths.keySet();
			Iterator<String> bmIter = bmKeySet.iterator();
			while(bmIter.hasNext()){
				String key = bmIter.next();
				String path = paths.get(key);
				Bitmap bm = BitmapFactory.decodeFile(path); 
				if(bm == null){
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int options = 100;
				// Only this first quality-100 result decides whether the part is added; the
				// compress calls inside the loop do not update it.
				boolean isCompress = bm.compress(CompressFormat.JPEG, 100, baos);
				
				// Integer division means up to 300*1024+1023 bytes still passes. Example: 1200 KB
				// at 100, 700 at 90, 350 at 80, 280 at 70, so the loop stops at quality 70.
				// Quality can fall to 0, and that output is sent even if it is still larger.
				while(baos.toByteArray().length/1024 > 300 && options > 0){// 循环判断如果压缩后图片是否大于300kb,大于继续压缩
					baos.reset();// 重置baos即清空baos
					options -= 10;// 每次都减少10
					bm.compress(CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
				}
				
				if(isCompress){
					ByteArrayBody imgBody = new ByteArrayBody(baos.toByteArray(),"android.jpg");
					bm.recycle();
					entity.addPart(key, imgBody);
				}else{
					continue;
				}
			}
		}
		
		hp.setEntity(entity);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}
	
	/**
	 * Same as the 300 KB variant, but the limit comes from sizeKb. Here a failed final compress
	 * aborts the whole call with null instead of skipping the image. Undecodable files are still
	 * skipped.
	 */
	public static String getRsltWithPostImageAllCompressByPathByQuery(String cmd, Map<String,String> paramsMap, Map<String, String> paths,
			int sizeKb) throws ParseException, IOException{
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		MultipartEntity  entity = new MultipartEntity();  
		hp.addHeader("cookie", getCookies());
		
		if(paramsMap != null){
			Set<String> keySet = paramsMap.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext()){
				String key = iter.next();
				entity.addPart(key, new StringBody(paramsMap.get(key), Charset.forName("UTF-8")));
			}
		}
		
		if(paths != null){
			Set<String> bmKeySet = paths.keySet();
			Iterator<String> bmIter = bmKeySet.iterator();
			while(bmIter.hasNext()){
				String key = bmIter.next();
				String path = paths.get(key);
				Bitmap bm = BitmapFactory.decodeFile(path); 
				if(bm == null){
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int options = 100;
				boolean isCompress = bm.compress(CompressFormat.JPEG, 100, baos);
				
				while(baos.toByteArray().length/1024 > sizeKb && options > 0){// 循环判断如果压缩后图片是否大于sizeKb,大于继续压缩
					baos.reset();// 重置baos即清空baos
					options -= 10;// 每次都减少10
					// isCompress is reassigned on every pass, so the last quality tried decides
					// whether the image is used.
					isCompress = bm.compress(CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
				}
				
				if(isCompress){
					ByteArrayBody imgBody = new ByteArrayBody(baos.toByteArray(),"android.jpg");
					bm.recycle();
					entity.addPart(key, imgBody);
				}else{
					return null;
				}
			}
		}
		
		hp.setEntity(entity);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}
	
	/**
	 * Adds deviceType "2", oemType "7" and a deviceInfo JSON object (DEVICE, SDKVERSION, PRODUCT,
	 * version) to the caller's map, changing it, so paramsMap must be non-null. Images are loaded
	 * through ImageUtils.getScreenImageBitmap with the context rather than decoded straight from
	 * the file. The rest matches the sizeKb variant.
	 */
	public static String getRsltWithPostImageAllCompressByPathByQueryByContext(Context context, String cmd, Map<String,String> paramsMap, Map<String, String> paths,
			int sizeKb) throws ParseException, IOException{
		paramsMap.put("deviceType", "2");
		paramsMap.put("oemType", "7");
		Map<String,String> deviceInfoMap = new HashMap<String, String>();
		deviceInfoMap.put("DEVICE", android.os.Build.DEVICE); 
		deviceInfoMap.put("SDKVERSION", android.os.Build.VERSION.SDK); 
		deviceInfoMap.put("PRODUCT", android.os.Build.PRODUCT);
		deviceInfoMap.put("version", ConfigureContants.VERSION_NAME);
		paramsMap.put("deviceInfo", new Gson().toJson(deviceInfoMap));
		
		cmd = "http://api.service.example/gomeetsign/webapi/"+cmd;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		MultipartEntity  entity = new MultipartEntity();  
		hp.addHeader("cookie", getCookies());
		
		if(paramsMap != null){
			Set<String> keySet = paramsMap.keySet();
			Iterator<String> iter = keySet.iterator();
			while(iter.hasNext()){
				String key = iter.next();
				entity.addPart(key, new StringBody(paramsMap.get(key), Charset.forName("UTF-8")));
			}
		}
		
		if(paths != null){
			Set<String> bmKeySet = paths.keySet();
			Iterator<String> bmIter = bmKeySet.iterator();
			while(bmIter.hasNext()){
				String key = bmIter.next();
				String path = paths.get(key);
				Bitmap bm = ImageUtils.getScreenImageBitmap(context,path); 
				if(bm == null){
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int options = 100;
				boolean isCompress = bm.compress(CompressFormat.JPEG, 100, baos);
				
				while(baos.toByteArray().length/1024 > sizeKb && options > 0){// 循环判断如果压缩后图片是否大于sizeKb,大于继续压缩
					baos.reset();// 重置baos即清空baos
					options -= 10;// 每次都减少10
					isCompress = bm.compress(CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
				}
				
				if(isCompress){
					ByteArrayBody imgBody = new ByteArrayBody(baos.toByteArray(),"android.jpg");
					bm.recycle();
					entity.addPart(key, imgBody);
				}else{
					return null;
				}
			}
		}
		
		hp.setEntity(entity);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}

	/**
	 * The result of compress is ignored, so a failed encode yields an empty stream.
	 */
	private static ByteArrayOutputStream compressImage(Bitmap image) {  
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100       
		return baos;
	}  	
	

	/**
	 * Sends the CookieContiner cookies, ignores the status code and decodes the body with the
	 * platform default charset. The body is logged under tag "bcd".
	 */
	public static String getStringFromUrl(String urlString) throws NetworkErrorException, ClientProtocolException, IOException {
		HttpClient httpClient = new DefaultHttpClient();    
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);//for client
        // Round-trips the URL through bytes and back as UTF-8 before building the request.
        byte[] bytes = urlString.getBytes();                                                      
        String urlStringNew = new String(bytes,"UTF-8");
        HttpGet get = new HttpGet(urlStringNew);
    	get.addHeader("cookie", CookieContiner.getInstance().getCookies());        
		HttpResponse response = httpClient.execute(get);
		HttpEntity httpEntity = response.getEntity();
		InputStream is = httpEntity.getContent();
		String rtn =  new String(WebApi.getBytes(is));
		Log.i("bcd", rtn);
		is.close();
		return rtn;
	}
	
	
	/**
	 * Bodyless POST to a complete URL; no base prefix is added.
	 */
	public static String getRsltWithPost(String cmd) throws ParseException, IOException{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		hp.addHeader("cookie", getCookies());
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200)
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		else return null;
	}

	/**
	 * Parameters go in a UTF-8 form-encoded body. The URL, parameters and status are printed to
	 * standard output.
	 */
	public static String getRsltWithPost(String cmd, List<NameValuePair> paramList) throws ParseException, IOException{
		System.out.println(cmd+"?"+paramList);
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		hp.addHeader("cookie", getCookies());
		UrlEncodedFormEntity uee = new UrlEncodedFormEntity(paramList, "UTF-8");
		hp.setEntity(uee);
		HttpResponse hr =  httpClient.execute(hp);
		System.out.println(hr.getStatusLine());
		System.out.println(hr.getStatusLine().getStatusCode());
		if(hr.getStatusLine().getStatusCode() == 200){
			System.out.println(hr.getEntity());
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		}else return null;
	}
	
	/**
	 * Login variant: it sends no cookie header, and on status 200 it stores the response's
	 * Set-Cookie values before reading the body. Non-200 responses store nothing.
	 */
	public static String getRslAndCookiesWithPost(String cmd, List<NameValuePair> paramList) throws ClientProtocolException, IOException{
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost hp = new HttpPost(cmd);
		UrlEncodedFormEntity uee = new UrlEncodedFormEntity(paramList, "UTF-8");
		hp.setEntity(uee);
		HttpResponse hr =  httpClient.execute(hp);
		if(hr.getStatusLine().getStatusCode() == 200){
			Log.e("123", "cookies:"+hr.getStatusLine());
			saveCookies(hr);//保存cookie
			return EntityUtils.toString(hr.getEntity(),"UTF-8");
		}else return null;
	}
		
	
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. An empty stream gives a
	 * zero-length array. The input stream is closed here, so callers need not close it.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
	     int len;
	     int size = 1024;
	     ByteArrayOutputStream bos = new ByteArrayOutputStream();
	     byte[] buf = new byte[size];
	     while ((len = is.read(buf, 0, size)) != -1) {
	       bos.write(buf, 0, len);
	       bos.flush();
	     }
	     bos.close();	     
	     is.close();
	     return bos.toByteArray();
	  }
	
	/**
	 * 保存Cookie信息
	 * @param resp
	 */
	public static void saveCookies(HttpResponse resp) {
		// With no Set-Cookie header it returns early and save is not called.
		Header[] headers = resp.getHeaders("Set-Cookie");
		if (headers == null || headers.length == 0) {
		    return;
		}
		for (int i = 0; i < headers.length; i++) {
		    String cookie = headers[i].getValue();
		    String[] cookieOuterArray = cookie.split(";");
		    int outerLength = 1;// only the first pair is the cookie; path, expires, HttpOnly and the like are its attributes
		    for(int j=0;j<outerLength;j++){
		    	String cookieOuterArrayItem = cookieOuterArray[j];
		    	
		    	// A limit of 2 keeps any '=' inside the value. For example "token=a=b; Path=/"
		    	// gives key "token" and value "a=b". A name with no '=' is stored with an empty
		    	// value.
		    	String[] cookieArray = cookieOuterArrayItem.split("=", 2);
				String cookieKey = cookieArray[0].trim();
				String cookieValue = "";
				if(cookieArray.length>1)
					cookieValue = cookieArray[1].trim();
				Log.e("123", "CooKie的Key:"+cookieKey);
				CookieContiner.getInstance().put(cookieKey, cookieValue);
		    }
		}
		// Persists once, after every header has been put.
		CookieContiner.getInstance().save();
 	}
	
	public static String getCookies(){
		return CookieContiner.getInstance().getCookies();
	}

}
