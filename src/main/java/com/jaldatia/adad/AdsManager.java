/*
 * Fetches text ads from a server over HTTP POST, caches them in SharedPreferences, and records
 * impressions and clicks to send back in batches. The constructor reads the app token from
 * manifest metadata and restores pending impressions and clicks. requestAdsFromServer then runs a
 * worker thread that holds mConnectionLock while it obtains a device token (cached in prefs) and
 * downloads ads, and afterwards posts adsDownloaded to the Handler. nextAd rotates through the
 * ads; startImpression and stopImpression time an ad on screen, and saveImpression or saveClick
 * queue records, persist them on every change and report them once enough pile up. Every request
 * shares the connection and stream fields, so it must open, read and call closeUrl while holding
 * mConnectionLock.
 */
package com.jaldatia.adad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AdsManager {
	/**
	 * One ad, parsed from an ad element or restored from prefs; nextAd rotates in list order and
	 * does not read mWeight.
	 */
	public class Ad{
		int mId;
		String mUrl;
		String mDisplayUrl;
		String mLang;
		String mTextOne;
		String mTextTwo;
		int mWeight;
	}
	ArrayList<Ad> mAds = new ArrayList<Ad>();
	/**
	 * Index of the ad last returned by nextAd; starting at -1 makes the first call return index 0.
	 */
	int mCurrentAd = -1;
	
	/**
	 * mMillis is the start time in epoch milliseconds, mTimezone the UTC offset in minutes, and
	 * mLength the time shown in milliseconds.
	 */
	public class Impression{
		int mId;
		long mMillis;
		int mTimezone;
		int mLength;
	}
	ArrayList<Impression> mImpressions = new ArrayList<Impression>();
	
	public class Click{
		int mId;
		long mMillis;
		int mTimezone;
	}
	ArrayList<Click> mClicks = new ArrayList<Click>();
	
	private Context mContext;
	/**
	 * Per-device token from the server; an empty string means none is known, and getAds and
	 * sendReport then send nothing.
	 */
	private String mToken = "";
	/**
	 * Taken from the ADAD_TOKEN manifest meta-data entry and left empty when there is no metadata
	 * bundle.
	 */
	private String mAppToken = "";
	/**
	 * Set by openAndPostUrl before the request body is written and cleared by closeUrl, so a
	 * failed request can still be disconnected.
	 */
	private HttpURLConnection mConnectionToClose = null;
	private InputStream mInputStreamToClose = null;
	// Held by each thread that talks to the server, so that one request uses the two fields above at a time
	private final Object mConnectionLock = new Object();
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the ad listener
	 * runs on that thread.
	 */
	private Handler mHandler = new Handler();
	OnAdsAvailableListener mOnAdsAvailableListener = null;
	private static final String PREF_TAG = "ADAD_PREF";
	/**
	 * Per-item keys get the list index appended; for example, the first ad's id is stored under
	 * PREF_AD_ID0.
	 */
	private static final String PREF_TOKEN = "PREF_TOKEN";
	private static final String PREF_ADS_NUMBER = "PREF_ADS_NUMBER";
	private static final String PREF_AD_ID = "PREF_AD_ID";
	private static final String PREF_AD_TEXT_ONE = "PREF_AD_TEXT_ONE";
	private static final String PREF_AD_TEXT_TWO = "PREF_AD_TEXT_TWO";
	private static final String PREF_AD_URL = "PREF_AD_URL";
	private static final String PREF_AD_DISPLAY_URL = "PREF_AD_DISPLAY_URL";
	private static final String PREF_AD_LANG = "PREF_AD_LANG";
	private static final String PREF_AD_WEIGHT = "PREF_AD_WEIGHT";	
	private static final String PREF_IMPRESSIONS_NUMBER = "PREF_IMPRESSIONS_NUMBER";
	private static final String PREF_IMPRESSION_ID = "PREF_IMPRESSION_ID";
	private static final String PREF_IMPRESSION_MILLIS = "PREF_IMPRESSION_MILLIS";
	private static final String PREF_IMPRESSION_TIMEZONE = "PREF_IMPRESSION_TIMEZONE";
	private static final String PREF_IMPRESSION_LENGTH = "PREF_IMPRESSION_LENGTH";
	private static final String PREF_CLICKS_NUMBER = "PREF_CLICKS_NUMBER";
	private static final String PREF_CLICK_ID = "PREF_CLICK_ID";
	private static final String PREF_CLICK_MILLIS = "PREF_CLICK_MILLIS";
	private static final String PREF_CLICK_TIMEZONE = "PREF_CLICK_TIMEZONE";
	private static final String URL_BASE = "http://ads.example/";
	private static final String URL_GET_TOKEN = "get_token/";
	private static final String URL_AD_REQUEST = "request_ads/";
	private static final String URL_REPORT = "report/";
	
	/**
	 * Counts nextAd calls since the last refresh request; nextAd compares it with the list size.
	 */
	private int mImpressionsNum;
	private long mCurrentAdStartInMillis = 0;
	private int mTimezone = 0;
	/**
	 * Zero means no impression is running, so an ad whose id is 0 can never be timed.
	 */
	private int mCurrentAdId = 0;
	private static final String TAG = "Adad";
	private static final boolean DEBUG = false;
	
	/**
	 * Only the app token and the pending reports are restored here; ads stay empty until
	 * requestAdsFromServer runs.
	 */
	AdsManager(Context context){
		mContext = context;
		readAppToken();
		readImpressionsFromPrefs();
		readClicksFromPrefs();
	}

	private void readAppToken(){
		try{
			ApplicationInfo appinfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appinfo.metaData;
			if(bundle != null){
				mAppToken = bundle.getString("ADAD_TOKEN");
			}
		}catch(PackageManager.NameNotFoundException e){
			return;
		}
	}
	
	/**
	 * Looks in three places in order: memory, then prefs, then the server. It runs on a worker
	 * thread under mConnectionLock.
	 */
	private void getToken(){
		InputStream is;
		String request;
		
		if(!"".equals(mToken)){
			return;
		}
		
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		mToken = pref.getString(PREF_TOKEN, "");
		if(mToken.length() > 0){
			return;
		}
		
		// Produces a body such as "token=<app>&androidid=...&brand=...&wifi=1&car=...". The device
		// details go only into this first request.
		request = "token=" + mAppToken + "&" + getDeviceInfo() + "&" + getConnectionInfo();
		
		String url = URL_BASE + URL_GET_TOKEN;
		is = openAndPostUrl(url, request.getBytes());
		if(is == null){
			closeUrl();
			return;
		}
		
		// An unparsable answer gives a null root, and getTextValue then returns null, which the
		// branch below handles.
		Element root = getXMLRoot(is);		
		mToken = getTextValue(root, "token");
		
		closeUrl();
		
		SharedPreferences.Editor editor = pref.edit();
		// A missing or "error" token clears the saved one, so the next refresh asks the server
		// again.
		if(mToken == null || "error".equals(mToken)){
			mToken = "";
			editor.remove(PREF_TOKEN);
		}else{
			editor.putString(PREF_TOKEN, mToken);
		}
		editor.commit();
	}
	
	/**
	 * The counter is reset on the calling thread before the worker starts, which stops nextAd from
	 * requesting again at once.
	 */
	void requestAdsFromServer(){
		mImpressionsNum = 0;
		Thread thread = new Thread(){
			@Override
			public void run() {
				synchronized(mConnectionLock){
					getToken();
					getAds();
				}
				// Posted after the lock is released, and even when nothing downloaded, so a
				// waiting listener is always called.
				mHandler.post(adsDownloaded);
			}
		};
		thread.start();
	}
		
	private void getAds(){
		InputStream is;
		
		// Without a token no request is made, and the cached ads in prefs are not loaded either.
		if(mToken == null){
			return;
		}
		if(mToken.length() == 0){
			return;
		}
		
		String request = "token=" + mToken + "&" + getConnectionInfo();

		String url = URL_BASE + URL_AD_REQUEST;
		
		is = openAndPostUrl(url, request.getBytes());
		// No answer, or one that won't parse: show the kept ads
		Element root = is == null ? null : getXMLRoot(is);
		if(root == null){
			readAdsFromPrefs();
			closeUrl();
			return;
		}
		
		// readAds replaces mAds only when the answer has at least one ad element; otherwise the
		// current list is written back unchanged.
		readAds(root);
		writeAdsToPrefs();
		
		closeUrl();
	}
	
	private synchronized void readAds(Element element){
		// getElementsByTagName matches ad elements at any depth under the root, in document order.
		NodeList nl = element.getElementsByTagName("ad");
		if(nl != null && nl.getLength() > 0){
			mAds.clear();
			for(int i=0; i<nl.getLength(); i++){
				Element e = (Element)nl.item(i);
				
				Ad ad = new Ad();
				// A missing or non-numeric id or weight becomes 0 through getIntValue.
				ad.mId = this.getIntValue(e, "id");
				ad.mUrl = this.getTextValue(e, "url");
				ad.mDisplayUrl = this.getTextValue(e, "displayurl");
				ad.mLang = this.getTextValue(e, "lang");
				ad.mTextOne = this.getTextValue(e, "textone");
				ad.mTextTwo = this.getTextValue(e, "texttwo");
				ad.mWeight = this.getIntValue(e, "weight");
				
				mAds.add(ad);
			}
		}
	}
	
	/**
	 * Returns ads round robin and asks for a refresh once calls per ad exceed 10 under integer
	 * division. For example, with 3 ads the 33rd call gives 33/3 = 11 > 10 and starts a request.
	 */
	synchronized Ad nextAd(){
		if(mAds.size() == 0){
			return null;
		}
		mImpressionsNum++;
		if(mImpressionsNum/mAds.size() > 10){
			requestAdsFromServer();
		}
		
		// The modulo keeps the index in range after the list shrinks; for example, index 5 with 3
		// ads gives 6 % 3 = 0.
		mCurrentAd = (mCurrentAd + 1) % mAds.size();
		
		return mAds.get(mCurrentAd);
	}

	/**
	 * Removes keys for every index of the old count before writing the new list. Both steps go
	 * into one editor, so with 5 stored ads and 3 new ones, indexes 3 and 4 disappear when commit
	 * runs.
	 */
	private void writeAdsToPrefs(){
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		//Remove old ads if any
		int adsNum = pref.getInt(PREF_ADS_NUMBER, 0);
		for(int i=0; i<adsNum; i++){
			AdsManager.removeAdFromPrefs(editor, i);
		}
		
		adsNum = mAds.size();
		editor.putInt(PREF_ADS_NUMBER, adsNum);
		for(int i=0; i<adsNum; i++){
			AdsManager.writeAdToPrefs(editor, i, mAds.get(i));
		}
		
		editor.commit();
	}
	
	/**
	 * Replaces mAds with as many entries as the stored count says.
	 */
	private synchronized void readAdsFromPrefs(){
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		
		mAds.clear();
		int adsNum = pref.getInt(PREF_ADS_NUMBER, 0);
		for(int i=0; i<adsNum; i++){
			Ad ad = new Ad();
			AdsManager.readAdFromPrefs(pref, i, ad);
			mAds.add(ad);
		}
	}
	
	private static void removeAdFromPrefs(SharedPreferences.Editor editor, int i){
		editor.remove(PREF_AD_ID + i);
		editor.remove(PREF_AD_TEXT_ONE + i);
		editor.remove(PREF_AD_TEXT_TWO + i);
		editor.remove(PREF_AD_URL + i);
		editor.remove(PREF_AD_DISPLAY_URL + i);
		editor.remove(PREF_AD_LANG + i);
		editor.remove(PREF_AD_WEIGHT + i);		
	}
	
	private static void writeAdToPrefs(SharedPreferences.Editor editor, int i, Ad ad){
		editor.putInt(PREF_AD_ID + i, ad.mId);
		editor.putString(PREF_AD_TEXT_ONE + i, ad.mTextOne);
		editor.putString(PREF_AD_TEXT_TWO + i, ad.mTextTwo);
		editor.putString(PREF_AD_URL + i, ad.mUrl);
		editor.putString(PREF_AD_DISPLAY_URL + i, ad.mDisplayUrl);
		editor.putString(PREF_AD_LANG + i, ad.mLang);
		editor.putInt(PREF_AD_WEIGHT + i, ad.mWeight);
	}

	/**
	 * Returns null and leaves ad untouched when no id is stored for index i; missing strings read
	 * as empty and missing ints as 0.
	 */
	private static Ad readAdFromPrefs(SharedPreferences pref, int i, Ad ad){
		if(!pref.contains(PREF_AD_ID + i)){
			return null;
		}
		
		ad.mId = pref.getInt(PREF_AD_ID + i, 0);
		ad.mTextOne = pref.getString(PREF_AD_TEXT_ONE + i, "");
		ad.mTextTwo = pref.getString(PREF_AD_TEXT_TWO + i, "");
		ad.mUrl = pref.getString(PREF_AD_URL + i, "");
		ad.mDisplayUrl = pref.getString(PREF_AD_DISPLAY_URL + i, "");
		ad.mLang = pref.getString(PREF_AD_LANG + i, "");
		ad.mWeight = pref.getInt(PREF_AD_WEIGHT + i, 0);
		
		return ad;
	}

	/**
	 * Builds the form-encoded device description that only getToken sends. The single-argument
	 * URLEncoder.encode uses the platform default charset.
	 */
	private String getDeviceInfo(){
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
			
		String retval = "androidid=" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		retval += "&brand=" + URLEncoder.encode(Build.BRAND);
		retval += "&manfc=" + URLEncoder.encode(Build.MANUFACTURER);
		retval += "&model=" + URLEncoder.encode(Build.MODEL);
		retval += "&code=" + URLEncoder.encode(Build.DEVICE);
		retval += "&build=" + URLEncoder.encode(Build.DISPLAY);
		retval += "&version=" + URLEncoder.encode(Build.VERSION.RELEASE);
		retval += "&width=" + display.getWidth();
		retval += "&height=" + display.getHeight();
		retval += "&xdpi=" +	metrics.xdpi;
		retval += "&ydpi=" + metrics.ydpi;
		retval += "&density=" + metrics.density;
		
		return retval;
	}
	
	/**
	 * Each flag is "1" when set and empty otherwise, so Wi-Fi off yields "wifi=&car=...". The
	 * string is appended to every request.
	 */
	private String getConnectionInfo(){
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
			
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		String retval = "wifi=";
		String wifiInfo = URLEncoder.encode(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.WIFI_ON));
		
		if("1".equals(wifiInfo)){
			retval += "1";
		}
		
		retval += "&car=" + URLEncoder.encode(tm.getNetworkOperator());
		retval += "&carname=" + URLEncoder.encode(tm.getNetworkOperatorName());
		
		retval += "&data=";
		if(tm.getDataState() == TelephonyManager.DATA_CONNECTED){
			retval += "1";
		}
		
		retval += "&nwtype=" + tm.getNetworkType();
		retval += "&roaming=";
		if(tm.isNetworkRoaming()){
			retval += "1";
		}
		
		retval += "&lang=" + Locale.getDefault().getDisplayName();
		retval += "&sdensity=" + metrics.scaledDensity;
		
		retval += "&pkgname=" + mContext.getPackageName();
		
		return retval;
	}

	/**
	 * Returns the response stream only for HTTP 200. Any other status, or any exception, returns
	 * null. Callers must call closeUrl in both cases.
	 */
	private InputStream openAndPostUrl(String u, byte[] b)
	{
		InputStream is = null;
		try
		{
			URL url = new URL(u);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			
			mConnectionToClose = connection;
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.addRequestProperty("Cache-Control", "no-cache,max-age=0");
			connection.addRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty( "Content-type", "application/x-www-form-urlencoded");
			// The length counts the bytes passed in, which callers get from String.getBytes in the
			// default charset.
			connection.setRequestProperty( "Content-length", String.valueOf(b.length));
			OutputStream os = connection.getOutputStream();
			os.write(b);
			os.flush();
			os.close();
			
			int responseCode = connection.getResponseCode();
			switch(responseCode){
			case HttpURLConnection.HTTP_OK :
				is = connection.getInputStream();
				mInputStreamToClose = is;
				break;
			default:
				is = null;
			}
		}catch(Exception e){
			
		}
		return is;
	}
	
	/**
	 * Disconnects and closes whatever the last openAndPostUrl left and nulls both fields, so
	 * calling it twice does nothing.
	 */
	private void closeUrl(){
		if(mConnectionToClose != null){
			mConnectionToClose.disconnect();
			mConnectionToClose = null;
		}
		if(mInputStreamToClose != null){
			try {
				mInputStreamToClose.close();
			} catch (IOException e) {}
			mInputStreamToClose = null;
		}
	}
	
	private void logInputStreamToFile(InputStream is){
		File file = new File("/sdcard/adad.log");
		try {
			Writer output = new BufferedWriter(new FileWriter(file));
			byte[] b = new byte[1024];
			while(is.read(b) != -1){
				output.write(new String(b));
			}
			output.flush();
			output.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Returns null on any parse or configuration failure. A parser that rejects the doctype
	 * feature skips it and still parses.
	 */
	private Element getXMLRoot(InputStream is){
		Element docEle = null;
		
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // Refuse DOCTYPE declarations and entity expansion where the parser supports it
	    try {
	        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException e) {
	    }
	    dbf.setExpandEntityReferences(false);
	    DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		
		    Document dom = db.parse(is);
		    
		    //get the root elememt
		    docEle = dom.getDocumentElement();
	    } catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		}
	    
	    return docEle;
	}
	
	/**
	 * Returns the text of the first matching descendant at any depth, or null when ele is null or
	 * no element matches.
	 */
	private String getTextValue(Element ele, String tagName){
	    String textVal = null;
	    if(ele == null){
	    	return null;
	    }
	    
	    NodeList nl = ele.getElementsByTagName(tagName);
	    if(nl != null && nl.getLength() > 0) {
	        Element el = (Element)nl.item(0);
	        textVal = el.getTextContent();
	    }
	    return textVal;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well, so a missing tag also yields
	 * 0.
	 */
	private int getIntValue(Element ele, String tagName){
	    try {
	    	return Integer.parseInt(this.getTextValue(ele,tagName));
	    } catch (NumberFormatException e) {
	    	return 0;
	    }
	}
	
	/**
	 * A one-shot callback: the listener is cleared after it runs, so a later refresh does not call
	 * it again.
	 */
	private Runnable adsDownloaded = new Runnable(){
		public void run(){
			if(mOnAdsAvailableListener != null){
				mOnAdsAvailableListener.onAdsAvailable();
				mOnAdsAvailableListener = null;
			}
		}
	};
	
	interface OnAdsAvailableListener{
		public void onAdsAvailable();
	}
	
	/**
	 * When ads are already loaded, the listener runs at once on the caller's thread and is not
	 * kept. Otherwise it waits for adsDownloaded.
	 */
	synchronized void setOnAdsAvailableListener(OnAdsAvailableListener listener){
		//if we already have ads
		if(mAds.size() > 0){
			mOnAdsAvailableListener = null;
			listener.onAdsAvailable();
		}else{
			mOnAdsAvailableListener = listener;
		}
	}
	
	/**
	 * Calling again with the running id changes nothing, while a different id first records the
	 * running impression. An id not in mAds ends timing without starting a new one.
	 */
	synchronized void startImpression(int adId){
		boolean valid = false;
		
		if(mCurrentAdId != 0){
			if(mCurrentAdId == adId){
				return;
			}else{
				stopImpression();
			}
		}
		
		for(int i=0; i<mAds.size(); i++){
			Ad ad = mAds.get(i);
			if(adId == ad.mId){
				valid = true;
				break;
			}
		}
		if(!valid){
			mCurrentAdId = 0;
			stopImpression();
			return;
		}
		
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		
		mCurrentAdStartInMillis = date.getTime();
		// The offset is in minutes; for example, UTC+3:30 without daylight saving gives (12600000
		// + 0) / 60000 = 210.
		mTimezone = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
		mCurrentAdId = adId;
	}
	
	/**
	 * Records the impression only if its ad is still in mAds, and always resets the timing fields.
	 */
	synchronized void stopImpression(){
		boolean valid = false;
		
		if(mCurrentAdId != 0){
			for(int i=0; i<mAds.size(); i++){
				Ad ad = mAds.get(i);
				if(mCurrentAdId == ad.mId){
					valid = true;
					break;
				}
			}
			if(valid){
				Date newDate = new Date();
				// The elapsed milliseconds are cast to int before being stored.
				int length = (int) (newDate.getTime() - mCurrentAdStartInMillis);
				saveImpression(mCurrentAdId, mCurrentAdStartInMillis, mTimezone, length);
			}
		}
		
		mCurrentAdStartInMillis = 0;
		mTimezone = 0;
		mCurrentAdId = 0;
	}
	
	/**
	 * Runs inside the lock of stopImpression. Each record is persisted at once, and the report
	 * thread waits on mConnectionLock before taking its snapshot.
	 */
	private void saveImpression(int id, long millis, int timezone, int length){
		Impression imp = new Impression();
		imp.mId = id;
		imp.mMillis = millis;
		imp.mTimezone = timezone;
		imp.mLength = length;
		mImpressions.add(imp);
		writeImpressionsToPrefs();
		// A report is due at 50 impressions or 3 clicks, whichever comes first.
		if(mImpressions.size() >= 50 || mClicks.size() >= 3){
			Thread thread = new Thread(){
				@Override
				public void run() {
					synchronized(mConnectionLock){
						sendReport();
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Unlike impressions, the caller supplies the time and timezone here.
	 */
	synchronized void saveClick(int id, long millis, int timezone){
		Click click = new Click();
		click.mId = id;
		click.mMillis = millis;
		click.mTimezone = timezone;
		mClicks.add(click);
		writeClicksToPrefs();
		if(mImpressions.size() >= 50 || mClicks.size() >= 3){
			Thread thread = new Thread(){
				@Override
				public void run() {
					synchronized(mConnectionLock){
						sendReport();
					}
				}
			};
			thread.start();
		}
	}
	
	private boolean sendReport(){
		// Without a token the in-memory impressions are dropped and nothing is sent; prefs are not
		// rewritten, and clicks stay.
		if(mToken == null){
			synchronized(this){
				mImpressions.clear();
			}
			return false;
		}
		if(mToken.length() == 0){
			synchronized(this){
				mImpressions.clear();
			}
			return false;
		}
		
		// The report takes what is kept now; entries added while it is on its way stay for the next one
		ArrayList<Impression> impressions;
		ArrayList<Click> clicks;
		synchronized(this){
			impressions = new ArrayList<Impression>(mImpressions);
			clicks = new ArrayList<Click>(mClicks);
		}
		
		// Produces a body such as
		// "impressions=1&imp0adid=7&imp0millis=...&imp0length=4200&clicks=0&token=...&wifi=...".
		String report = "impressions=" + impressions.size();
		for(int i=0; i<impressions.size(); i++){
			Impression imp = impressions.get(i);
			report += "&imp" + i + "adid=" + imp.mId;
			report += "&imp" + i + "millis=" + imp.mMillis;
			report += "&imp" + i + "timezone=" + imp.mTimezone;
			report += "&imp" + i + "length=" + imp.mLength;
		}
		report += "&clicks=" + clicks.size();
		for(int i=0; i<clicks.size(); i++){
			Click click = clicks.get(i);
			report += "&click" + i + "adid=" + click.mId;
			report += "&click" + i + "millis=" + click.mMillis;
			report += "&click" + i + "timezone=" + click.mTimezone;
		}

		report += "&token=" + mToken + "&" + getConnectionInfo();

		String url = URL_BASE + URL_REPORT;
		InputStream is = openAndPostUrl(url, report.getBytes());
		if(is == null){
			closeUrl();
			return false;
		}

		Element root = getXMLRoot(is);
		String result = getTextValue(root, "result");
		
		closeUrl();
		
		if("OK".equals(result)){
			synchronized(this){
				// removeAll uses equals, which is identity for these classes, so only the entries
				// sent are removed and those added during the request remain.
				mImpressions.removeAll(impressions);
				mClicks.removeAll(clicks);
				writeImpressionsToPrefs();
				writeClicksToPrefs();
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the same stale-key cleanup as writeAdsToPrefs and is called from methods that hold this
	 * lock.
	 */
	private void writeImpressionsToPrefs(){
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		//Remove old impressions if any
		int impressionsNum = pref.getInt(PREF_IMPRESSIONS_NUMBER, 0);
		for(int i=0; i<impressionsNum; i++){
			AdsManager.removeImpressionFromPrefs(editor, i);
		}
		
		impressionsNum = mImpressions.size();
		editor.putInt(PREF_IMPRESSIONS_NUMBER, impressionsNum);
		for(int i=0; i<impressionsNum; i++){
			AdsManager.writeImpressionToPrefs(editor, i, mImpressions.get(i));
		}
		
		editor.commit();		
	}

	private void writeClicksToPrefs(){
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		//Remove old clicks if any
		int clicksNum = pref.getInt(PREF_CLICKS_NUMBER, 0);
		for(int i=0; i<clicksNum; i++){
			AdsManager.removeClickFromPrefs(editor, i);
		}
		
		clicksNum = mClicks.size();
		editor.putInt(PREF_CLICKS_NUMBER, clicksNum);
		for(int i=0; i<clicksNum; i++){
			AdsManager.writeClickToPrefs(editor, i, mClicks.get(i));
		}
		
		editor.commit();		
	}

	/**
	 * Called only from the constructor, and appends the stored entries to the list.
	 */
	private void readImpressionsFromPrefs(){
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		
		int impressionsNum = pref.getInt(PREF_IMPRESSIONS_NUMBER, 0);
		for(int i=0; i<impressionsNum; i++){
			Impression imp = new Impression();
			AdsManager.readImpressionFromPrefs(pref, i, imp);
			mImpressions.add(imp);
		}
	}
	
	private void readClicksFromPrefs(){
		SharedPreferences pref = mContext.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
		
		int clicksNum = pref.getInt(PREF_CLICKS_NUMBER, 0);
		for(int i=0; i<clicksNum; i++){
			Click click = new Click();
			AdsManager.readClickFromPrefs(pref, i, click);
			mClicks.add(click);
		}
	}
	
	private static void removeImpressionFromPrefs(SharedPreferences.Editor editor, int i){
		editor.remove(PREF_IMPRESSION_ID + i);
		editor.remove(PREF_IMPRESSION_MILLIS + i);
		editor.remove(PREF_IMPRESSION_TIMEZONE + i);
		editor.remove(PREF_IMPRESSION_LENGTH + i);
	}

	private static void removeClickFromPrefs(SharedPreferences.Editor editor, int i){
		editor.remove(PREF_CLICK_ID + i);
		editor.remove(PREF_CLICK_MILLIS + i);
		editor.remove(PREF_CLICK_TIMEZONE + i);
	}
	
	/**
	 * Millis go in as a long because epoch milliseconds do not fit an int.
	 */
	private static void writeImpressionToPrefs(SharedPreferences.Editor editor, int i, Impression imp){
		editor.putInt(PREF_IMPRESSION_ID + i, imp.mId);
		editor.putLong(PREF_IMPRESSION_MILLIS + i, imp.mMillis);
		editor.putInt(PREF_IMPRESSION_TIMEZONE + i, imp.mTimezone);
		editor.putInt(PREF_IMPRESSION_LENGTH + i, imp.mLength);
	}

	private static void writeClickToPrefs(SharedPreferences.Editor editor, int i, Click click){
		editor.putInt(PREF_CLICK_ID + i, click.mId);
		editor.putLong(PREF_CLICK_MILLIS + i, click.mMillis);
		editor.putInt(PREF_CLICK_TIMEZONE + i, click.mTimezone);
	}

	private static Impression readImpressionFromPrefs(SharedPreferences pref, int i, Impression imp){
		if(!pref.contains(PREF_IMPRESSION_ID + i)){
			return null;
		}
		
		imp.mId = pref.getInt(PREF_IMPRESSION_ID + i, 0);
		imp.mMillis = pref.getLong(PREF_IMPRESSION_MILLIS + i, 0);
		imp.mTimezone = pref.getInt(PREF_IMPRESSION_TIMEZONE + i, 0);
		imp.mLength = pref.getInt(PREF_IMPRESSION_LENGTH + i, 0);
		
		return imp;
	}
	
	private static Click readClickFromPrefs(SharedPreferences pref, int i, Click click){
		if(!pref.contains(PREF_CLICK_ID + i)){
			return null;
		}
		
		click.mId = pref.getInt(PREF_CLICK_ID + i, 0);
		click.mMillis = pref.getLong(PREF_CLICK_MILLIS + i, 0);
		click.mTimezone = pref.getInt(PREF_CLICK_TIMEZONE + i, 0);
		
		return click;
	}
}
