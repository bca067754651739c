/*
 * Runs one HTTP request in the background for an activity and returns the response body to it. The
 * execute arguments choose the request: index 0 is a method tag, index 1 the URL, and indexes 2
 * and 3 carry a JSON body or a multipart part name and file path. The body is kept in strResult.
 * onPostExecute hides the loader and passes strResult, with APIID when one was given, to the
 * activity's setBackApiResponse. Any failure replaces the body with a fixed no-connection message,
 * so callers always get a string.
 */
package com.zalrora.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.zalrora.commonActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper extends AsyncTask<String, Integer, Long> {
	/**
	 * Loader dialog created in every constructor; onPreExecute shows it only if canshowLoader is
	 * set, but onPostExecute always hides it.
	 */
	private customLoaderDialog cm = null;

	private commonActivity activity_Main;

	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private String strResult = "";
	private List<NameValuePair> objValuePair=null;

	/**
	 * -1 means no API id; onPostExecute then uses the one-argument callback.
	 */
	int APIID=-1;
 	boolean canCheckServer = false;
	boolean canshowLoader = true;

	/**
	 * Null or empty text gives 0, "12" gives 12, and non-numeric text throws
	 * NumberFormatException.
	 */
	int parseIntValue(String value){
		int data=0;
		if(value!=null && value.length()>0){
			data=Integer.parseInt(value);
		}
		return data;
	}
	/**
	 * Same rule as parseIntValue: null or "" gives 0.0f, and other text goes to Float.parseFloat.
	 */
	float parseFloatValue(String value){
		float data=0.0f;
		if(value!=null && value.length()>0){
			data=Float.parseFloat(value);
		}
		return data;
	}

	/**
	 * The URL passed here is not stored; the request uses urlAndMethod[1] from execute.
	 */
	public HttpHelper(commonActivity activity_home, String Url, List<NameValuePair> valuePairs, boolean checkServer){
		activity_Main=activity_home;
		cm = new customLoaderDialog(activity_Main);
		objValuePair=valuePairs;
		canCheckServer=checkServer;
	}
	public HttpHelper(commonActivity activity_home, String Url, List<NameValuePair> val_p){
		activity_Main=activity_home;
		cm = new customLoaderDialog(activity_Main);
		objValuePair=val_p;
	}

	public HttpHelper(commonActivity home, int APICID, String cURL, List<NameValuePair> valuePairs){
		APIID=APICID;
		activity_Main=home;
		cm = new customLoaderDialog(activity_Main);
		objValuePair=valuePairs;
	}

	public HttpHelper(commonActivity home, int APICID, String cURL, List<NameValuePair> valuePairs, boolean checkServer){
		APIID=APICID;
		activity_Main=home;
		canCheckServer=checkServer;
		cm = new customLoaderDialog(activity_Main);
		objValuePair=valuePairs;
	}

	/**
	 * The only constructor that can turn the loader off.
	 */
	public HttpHelper(commonActivity home , int APICID, String cURL, List<NameValuePair> valuePairs, boolean checkServer, boolean canshowLoader){
		APIID=APICID;
		activity_Main=home;
		canCheckServer=checkServer;
		cm = new customLoaderDialog(activity_Main);
		this.canshowLoader=canshowLoader;
		objValuePair=valuePairs;

	}

	@Override
	protected void onPreExecute() {

		if(canshowLoader)
			cm.show();

		Log.i("System out", "on starting, httphelper");

	}


	@Override
	protected Long doInBackground(String... urlAndMethod){
		BufferedReader objReader =null;

		try {

				// Index 1 is read before any tag test, so every call needs at least two arguments.
				String strURL=urlAndMethod[1];

				// POSTPAIR is tested first because any tag containing POSTPAIR also contains POST
				// and would otherwise take the JSON branch.
				if (urlAndMethod[0].contains("POSTPAIR")) {
						if(Build.VERSION.SDK_INT > 9) {
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
						}
						HttpClient httpclient = new DefaultHttpClient();
						httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
						HttpPost objPostRequest = new HttpPost();
						HttpParams httpParameters = new BasicHttpParams();
						// Connecting and each wait for response data are limited to 20 s.
						HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
						HttpConnectionParams.setSoTimeout(httpParameters, 20000);
						objPostRequest.setParams(httpParameters);
						// Sends objValuePair as a UTF-8 form body; a null list makes this throw,
						// and the no-connection message is returned.
						objPostRequest.setEntity(new UrlEncodedFormEntity(objValuePair, HTTP.UTF_8));
						objPostRequest.setURI(new URI(strURL));

						HttpResponse objResponse = httpclient.execute(objPostRequest);
						objReader = new BufferedReader(new InputStreamReader(objResponse.getEntity().getContent()));
						StringBuffer buffer = new StringBuffer("");
						String strLine = "";
						String NL = System.getProperty("line.separator");
						// Each line gets the platform separator, so "a\nb" comes back as "a\nb\n".
						while ((strLine = objReader.readLine()) != null) {
							buffer.append(strLine + NL);
						}
						objReader.close();
						strResult = buffer.toString();

				} else if (urlAndMethod[0].contains("POST")) {

						// Index 2 must be JSON object text; anything else throws here and the
						// no-connection message is returned.
						JSONObject data = new JSONObject(urlAndMethod[2]);
						if(Build.VERSION.SDK_INT > 9) {
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
							StrictMode.setThreadPolicy(policy);
						}
						HttpClient objhttpClient = new DefaultHttpClient();
						objhttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
						HttpPost objHttpPost = new HttpPost();

						objHttpPost.setHeader("Content-type", "application/json");

						HttpParams objhttpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(objhttpParameters, 20000);
						HttpConnectionParams.setSoTimeout(objhttpParameters, 20000);
						objHttpPost.setParams(objhttpParameters);

						StringEntity se = new StringEntity(data.toString(), HTTP.UTF_8);
						se.setContentEncoding("UTF-8");
						se.setContentType("application/json");
						objHttpPost.setEntity(se);
						objHttpPost.setURI(new URI(strURL));

						HttpResponse objhResponse = objhttpClient.execute(objHttpPost);
						objReader = new BufferedReader(new InputStreamReader(objhResponse.getEntity().getContent()));

						StringBuffer buffer = new StringBuffer("");
						String strLine = "";
						String NL = System.getProperty("line.separator");
						while ((strLine = objReader.readLine()) != null) {
							buffer.append(strLine + NL);
						}
						objReader.close();
						strResult = buffer.toString();

				}
				else if (urlAndMethod[0].contains("GET")) {

					if(Build.VERSION.SDK_INT > 9) {
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}

					// GET sends no body; all parameters must already be in the URL.
					HttpClient objhttpClient = new DefaultHttpClient();
					objhttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
					HttpGet objHttpGet = new HttpGet();
					objHttpGet.setHeader("Content-Type", "text/plain; charset=utf-8");

					HttpParams objhttpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(objhttpParameters, 20000);
					HttpConnectionParams.setSoTimeout(objhttpParameters, 20000);
					objHttpGet.setParams(objhttpParameters);
					objHttpGet.setURI(new URI(strURL));
					HttpResponse objhResponse = objhttpClient.execute(objHttpGet);
					objReader = new BufferedReader(new InputStreamReader(objhResponse.getEntity().getContent()));
					StringBuffer buffer = new StringBuffer("");
					String strLine = "";
					String NL = System.getProperty("line.separator");
					while ((strLine = objReader.readLine()) != null) {
						buffer.append(strLine + NL);
					}
					objReader.close();
					strResult = buffer.toString();

				} else if (urlAndMethod[0].contains(constants.POST_IMAGE)) {
					// Multipart form data: the file urlAndMethod[3] as part urlAndMethod[2], then the pairs.
					MultipartEntity entity = new MultipartEntity();
					// This tag is tested only after the POSTPAIR, POST and GET tests fail, so it
					// is reached only by a tag that contains none of them.
					entity.addPart(urlAndMethod[2], new FileBody(new File(urlAndMethod[3])));
					for (NameValuePair pair : objValuePair)
						entity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(HTTP.UTF_8)));
					HttpPost objHttpPost = new HttpPost(strURL);
					objHttpPost.setEntity(entity);
					// Only the read timeout is set for uploads, on the request's own parameters.
					HttpConnectionParams.setSoTimeout(objHttpPost.getParams(), 20000);
					strResult = EntityUtils.toString(new DefaultHttpClient().execute(objHttpPost).getEntity());
				}


		} catch (Exception e) {
				e.printStackTrace();
				// Every failure, network or parsing, reaches the activity as this fixed text.
				strResult="Internet connection is not available.";
		} finally {
				// The branches close the reader themselves on success; this closes it when an
				// exception came first.
				if (objReader != null) {
					try {
						objReader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
		}

		// The result travels through strResult, so the Long passed to onPostExecute is unused.
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {

		cm.hide();
		Log.i("System out", "on ending, httphelper");
		canCheckServer=false;

		if(activity_Main!=null){

			// The callback form depends only on whether a constructor set APIID.
			if(APIID==-1){
				activity_Main.setBackApiResponse(strResult);
			}else{
				activity_Main.setBackApiResponse(strResult, APIID);
			}

		}
	}

}
