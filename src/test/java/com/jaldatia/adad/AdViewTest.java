/*
 * Runs AdView inside ExampleActivity under Robolectric against a local AdServer, which plain HTTP
 * from this JVM reaches through the proxy properties. The tests check tokens, stored ads,
 * rotation, impressions and clicks. setUp pins the default timezone and starts a server. launch
 * creates the activity, shortens the view's four display times by reflection, and only then takes
 * it through start, resume and focus. tearDown slows every launched view again before stopping the
 * server. Results come from texts caught by drawing onto a recording Canvas, keys in the ADAD_PREF
 * preferences, and prefix counts of the server log; since the view works on its own threads,
 * checks go through waitFor.
 */
package com.jaldatia.adad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jaldatia.adad.example.ExampleActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adserver.AdServer;

/** AdView loading, rotating, counting and reporting ads, run through ExampleActivity against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
	/**
	 * Display time large enough that no rotation step comes due while a test runs; any time a test
	 * does not want to happen is set to this.
	 */
	private static final int LONG = 3600000;
	// Asia/Kolkata is UTC+5:30 all year, so a timezone in milliseconds or hours would show.
	private static final int TIMEZONE_MINUTES = 330;
	/**
	 * Each pair is what one draw shows: text one with text two, or with the display URL during the
	 * URL phase; order and wording must match the default ads file.
	 */
	private static final List<String> AD_ONE = Arrays.asList("Fresh bread every morning", "Baked at dawn, at your door by seven");
	private static final List<String> AD_ONE_URL = Arrays.asList("Fresh bread every morning", "bakery.example");
	private static final List<String> AD_TWO = Arrays.asList("City bikes for hire", "Pick one up at any of forty stands");
	private static final List<String> AD_TWO_URL = Arrays.asList("City bikes for hire", "bikes.example");
	private static final List<String> AD_THREE = Arrays.asList("New books this week", "Ten percent off the whole shelf");
	private static final List<String> AD_THREE_URL = Arrays.asList("New books this week", "books.example");

	private Application mApp;
	/**
	 * The preferences the library keeps its token, ads, impressions and clicks in; tests read them
	 * and sometimes edit them directly.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Replaced by every startServer call, and tearDown stops only the latest one.
	 */
	private AdServer mServer;
	/**
	 * Controller of the most recent launch; focus changes and started intents are taken from it.
	 */
	private ActivityController<ExampleActivity> mController;
	/**
	 * Every launched view, kept so tearDown can put its thread back to sleep even after a failed
	 * test.
	 */
	private List<AdView> mViews = new ArrayList<AdView>();
	/**
	 * The JVM-wide default timezone from before setUp, restored in tearDown so later test classes
	 * are not left in Kolkata time.
	 */
	private TimeZone mTimeZone;

	@Before
	public void setUp() throws Exception{
		mApp = RuntimeEnvironment.getApplication();
		// A real device always has this setting; Robolectric's has none.
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.WIFI_ON, "1");
		mPrefs = mApp.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		mTimeZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// Every test begins with a fresh server on a free port, with the proxy properties pointing
		// at it.
		startServer();
	}

	@After
	public void tearDown() throws Exception{
		// The views stay attached, so their rotation threads go on: leave them asleep.
		for(AdView view : mViews){
			setTimes(view, LONG, LONG, LONG, LONG);
		}
		mServer.stop();
		// The proxy properties stay set after the server stops; the next setUp overwrites them.
		TimeZone.setDefault(mTimeZone);
	}

	@Test
	public void loadsAdsWithTheManifestToken() throws Exception{
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());

		// The token is whatever the server issued, and its log line pairs it with the app token,
		// which reaches the library through the ADAD_TOKEN meta-data.
		String token = mPrefs.getString("PREF_TOKEN", "");
		assertTrue(mServer.getLog().contains("token " + token + " for app example-app-token"));
		// Stored ads keep the file's order with zero-based suffixes: PREF_AD_TEXT_ONE1 is the
		// second ad's text one, PREF_AD_URL2 the third ad's URL.
		assertEquals(3, mPrefs.getInt("PREF_ADS_NUMBER", 0));
		assertEquals("City bikes for hire", mPrefs.getString("PREF_AD_TEXT_ONE1", ""));
		assertEquals("http://books.example/new", mPrefs.getString("PREF_AD_URL2", ""));
		// With every display time LONG, only the first ad ever gets drawn.
		assertEquals(AD_ONE, drawn(view));
	}

	@Test
	public void errorTokenKeepsNoTokenAndShowsNoAd() throws Exception{
		// An empty ADAD_TOKEN makes the server answer with the token error, as it does for any
		// empty app token.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
			.applicationInfo.metaData.putString("ADAD_TOKEN", "");
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> mServer.getLog().contains("token error for app "));
		// The log line is written before the view handles the answer, so the sleep and idle let
		// its callbacks run before the checks.
		Thread.sleep(300);
		idle();

		assertTrue(!mPrefs.contains("PREF_TOKEN"));
		// No ads are asked for with the error token.
		assertEquals(0, count("ads for "));
		assertEquals(0, manager(view).mAds.size());
		assertEquals(Arrays.asList(), drawn(view));
	}

	@Test
	public void loadsAnAdWithAnEmptyTextAndNoWeight() throws Exception{
		mServer.stop();
		// One ad whose text two is empty and which has no weight element; it must still load and
		// draw an empty second line.
		startServer(write("<ads><ad><id>4</id><url>http://tea.example/</url><displayurl>tea.example</displayurl>"
			+ "<lang>en</lang><textone>Green tea</textone><texttwo></texttwo></ad></ads>"));
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		assertEquals(Arrays.asList("Green tea", ""), drawn(view));
	}

	@Test
	public void offlineOrBrokenAnswerShowsKeptAds() throws Exception{
		AdView first = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(first).isEmpty());
		// The first launch stored three ads, so with no server the second launch must draw them
		// from preferences alone.
		mServer.stop();

		AdView second = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(second).isEmpty());
		assertEquals(AD_ONE, drawn(second));
		assertEquals(3, manager(second).mAds.size());

		// A new token, then an ads answer that breaks off.
		mPrefs.edit().remove("PREF_TOKEN").commit();
		// Without a token the library asks this new server for one, so the ads request carries a
		// token it accepts, and the body that breaks off after the first id must leave the kept
		// ads in place.
		startServer(write("<ads><ad><id>1</id>"));
		AdView third = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(third).isEmpty());
		assertEquals(AD_ONE, drawn(third));
	}

	@Test
	public void showsAndRotatesAds() throws Exception{
		// Initial 1500, URL 400, text two 400, total 800.
		AdView view = launch(1500, 400, 400, 800);
		assertEquals(320, view.getMeasuredWidth());
		assertEquals(48, view.getMeasuredHeight());

		// Text two, the display URL after the first display time and text two again; then the next ad.
		// The first display time is the longest, as the first test of a run can stall while it warms up.
		List<List<String>> shown = new ArrayList<List<String>>();
		// Only changes are recorded, so repeated draws of one phase count once; ten phases cover
		// three ads of three phases each plus the wrap back to the first.
		waitFor(() -> {
			List<String> texts = drawn(view);
			if(!texts.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(texts))){
				shown.add(texts);
			}
			return shown.size() == 10;
		});
		assertEquals(Arrays.asList(AD_ONE, AD_ONE_URL, AD_ONE, AD_TWO, AD_TWO_URL, AD_TWO,
				AD_THREE, AD_THREE_URL, AD_THREE, AD_ONE), shown);
	}

	@Test
	public void rotationStopsWhileDetachedAndGoesOnWhenAttached() throws Exception{
		// A short initial time with nothing else makes ads change fast, so a stalled mCurrentAd
		// stands out.
		AdView view = launch(50, LONG, LONG, 0);
		AdsManager manager = manager(view);
		// Reaching the second ad shows rotation was running before the view is removed.
		waitFor(() -> AD_TWO.equals(drawn(view)));
		ViewGroup content = (ViewGroup) view.getParent();
		content.removeView(view);
		// The 100 ms sleep lets a step already under way finish before current is read.
		Thread.sleep(100);
		int current = manager.mCurrentAd;
		// Twenty checks 20 ms apart, 400 ms in all, must see the index unchanged while detached.
		for(int i=0; i<20; i++){
			Thread.sleep(20);
			assertEquals(current, manager.mCurrentAd);
		}

		content.addView(view);
		waitFor(() -> manager.mCurrentAd != current);
	}

	@Test
	public void requestsAdsAgainOnceEachAdIsTakenMoreThanTenTimes() throws Exception{
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		AdsManager manager = manager(view);
		// The view took the first ad; 32 takes of 3 ads are not yet more than ten each.
		for(int i=1; i<32; i++){
			manager.nextAd();
		}
		// The sleep gives a request sent too early time to reach the log before the count is
		// checked.
		Thread.sleep(300);
		assertEquals(1, count("ads for "));
		// The 33rd take makes eleven for each of the three ads, more than ten, so a second ads
		// request must follow.
		manager.nextAd();
		waitFor(() -> count("ads for ") == 2);
	}

	@Test
	public void countsImpressionsWhileTheWindowHasFocus() throws Exception{
		// Lower bound for the stored impression time, taken before launch.
		long before = System.currentTimeMillis();
		// Each ad shows for two seconds with no URL phase.
		AdView view = launch(2000, LONG, LONG, 0);
		waitFor(() -> AD_ONE.equals(drawn(view)));
		Thread.sleep(100);
		// Losing focus 100 ms after the first ad was seen ends that impression, so its stored
		// length is at least 100.
		mController.windowFocusChanged(false);

		assertEquals(1, mPrefs.getInt("PREF_IMPRESSIONS_NUMBER", 0));
		assertEquals(1, mPrefs.getInt("PREF_IMPRESSION_ID0", 0));
		// The time lies between launch and 100 ms before now, since the impression started no
		// later than the draw that waitFor saw.
		long millis = mPrefs.getLong("PREF_IMPRESSION_MILLIS0", 0);
		assertTrue(millis >= before && millis <= System.currentTimeMillis() - 100);
		assertEquals(TIMEZONE_MINUTES, mPrefs.getInt("PREF_IMPRESSION_TIMEZONE0", 0));
		assertTrue(mPrefs.getInt("PREF_IMPRESSION_LENGTH0", 0) >= 100);

		// Without focus, drawing starts none.
		waitFor(() -> AD_TWO.equals(drawn(view)));
		mController.windowFocusChanged(false);
		assertEquals(1, mPrefs.getInt("PREF_IMPRESSIONS_NUMBER", 0));

		// With focus again, the next ad's draw stores the impression of the one before.
		mController.windowFocusChanged(true);
		waitFor(() -> AD_THREE.equals(drawn(view)));
		assertEquals(2, mPrefs.getInt("PREF_IMPRESSIONS_NUMBER", 0));
		// Index 1 holds ad id 2, the ad on screen when focus came back.
		assertEquals(2, mPrefs.getInt("PREF_IMPRESSION_ID1", 0));

		// A new AdView on the same activity must read both impressions back from preferences
		// through its own AdsManager.
		AdsManager readBack = manager(new AdView(mController.get()));
		assertEquals(2, readBack.mImpressions.size());
		assertEquals(1, readBack.mImpressions.get(0).mId);
		assertEquals(millis, readBack.mImpressions.get(0).mMillis);
	}

	@Test
	public void tapRecordsClickAndOpensTheAdUrl() throws Exception{
		long before = System.currentTimeMillis();
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		// The first ad is on screen, so the click is for id 1 and the intent opens its url.
		tap(view);

		Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// This is the ad's url, not the display URL bakery.example that the URL phase draws.
		assertEquals("http://bakery.example/bread", intent.getDataString());
		assertEquals(1, mPrefs.getInt("PREF_CLICKS_NUMBER", 0));
		assertEquals(1, mPrefs.getInt("PREF_CLICK_ID0", 0));
		long millis = mPrefs.getLong("PREF_CLICK_MILLIS0", 0);
		assertTrue(millis >= before && millis <= System.currentTimeMillis());
		assertEquals(TIMEZONE_MINUTES, mPrefs.getInt("PREF_CLICK_TIMEZONE0", 0));
	}

	@Test
	public void thirdClickSendsTheReport() throws Exception{
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		tap(view);
		tap(view);
		// Two clicks send no report; the third must send one, after which the stored click count
		// is 0.
		assertEquals(0, count("click "));
		tap(view);

		waitFor(() -> mPrefs.getInt("PREF_CLICKS_NUMBER", -1) == 0);
		// All three clicks were on ad 1, since rotation never moves on.
		assertEquals(3, count("click adid=1 "));
		// The server logs clicks after impressions, so the last line is the third click's, which
		// ends with its timezone.
		assertTrue(mServer.getLog().get(mServer.getLog().size() - 1).endsWith(" timezone=" + TIMEZONE_MINUTES));
	}

	@Test
	public void clickMadeWhileAReportIsSentIsKept() throws Exception{
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		// A server that the test answers by hand holds the report on its way.
		try(ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())){
			// Changing only the proxy port sends the next request to this socket instead of
			// mServer.
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			tap(view);
			tap(view);
			tap(view);
			// accept waits for the report that the third tap set off, so the fourth tap lands
			// while it is still open.
			try(Socket report = server.accept()){
				tap(view);
				// A bare HTTP/1.0 reply with an OK result; shutdownOutput ends the body, and
				// reading to the end waits until the client closes.
				report.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<adad><result>OK</result></adad>".getBytes());
				report.shutdownOutput();
				report.getInputStream().readAllBytes();
			}
			// The three reported clicks must be cleared while the fourth, recorded during the
			// report, is kept, leaving 1.
			waitFor(() -> mPrefs.getInt("PREF_CLICKS_NUMBER", 0) < 4);
			assertEquals(1, mPrefs.getInt("PREF_CLICKS_NUMBER", 0));
		}
	}

	@Test
	public void fiftiethImpressionSendsTheReport() throws Exception{
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		// Each gain and loss of focus is one impression of ad 1, and the fiftieth must send the
		// report.
		for(int i=0; i<50; i++){
			mController.windowFocusChanged(true);
			mController.windowFocusChanged(false);
		}

		waitFor(() -> mPrefs.getInt("PREF_IMPRESSIONS_NUMBER", -1) == 0);
		assertEquals(50, count("impression adid=1 "));
	}

	@Test
	public void refusedOrUnsentReportKeepsTheClicks() throws Exception{
		AdView view = launch(LONG, LONG, LONG, LONG);
		waitFor(() -> !drawn(view).isEmpty());
		// A restarted server knows no token it issued before.
		mServer.stop();
		// The new server's token set is empty, so the stored token is refused.
		startServer();
		tap(view);
		tap(view);
		tap(view);
		waitFor(() -> count("report refused") == 1);
		Thread.sleep(300);
		// The sleep gives the library time to act on the refusal, and the three clicks must still
		// be stored.
		assertEquals(3, mPrefs.getInt("PREF_CLICKS_NUMBER", 0));

		mServer.stop();
		// With no server at all, the report cannot go out, and the fourth click is kept with the
		// other three.
		tap(view);
		Thread.sleep(500);
		assertEquals(4, mPrefs.getInt("PREF_CLICKS_NUMBER", 0));
	}

	private void startServer() throws Exception{
		// A path relative to the working directory, so tests must run from the project root.
		startServer("stubs/adserver/ads.xml");
	}

	private void startServer(String adsFile) throws Exception{
		// Port 0 lets the system choose a free port, and the properties send plain HTTP from this
		// JVM through the new server as a proxy; an earlier server is not stopped here.
		mServer = new AdServer(0, adsFile);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
	}

	/** Starts ExampleActivity with the rotation times set before its ads arrive. */
	private AdView launch(int initial, int url, int textTwo, int total) throws Exception{
		mController = Robolectric.buildActivity(ExampleActivity.class).create();
		// ExampleActivity's content view is the AdView itself, the only child of
		// android.R.id.content.
		AdView view = (AdView) ((ViewGroup) mController.get().findViewById(android.R.id.content)).getChildAt(0);
		setTimes(view, initial, url, textTwo, total);
		// Recorded before the rest of the lifecycle, so tearDown reaches the view even if that
		// fails.
		mViews.add(view);
		// Focus is given last and held from launch, so the first ad's draw starts an impression.
		mController.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return view;
	}

	private static String write(String ads) throws Exception{
		Path file = Files.createTempFile("ads", ".xml");
		file.toFile().deleteOnExit();
		// Writes the XML to a temp file deleted when the JVM exits, and returns its path for
		// startServer.
		return Files.write(file, ads.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private int count(String prefix){
		int n = 0;
		// The log is copy-on-write, so this loop walks a snapshot while server threads keep
		// adding.
		for(String line : mServer.getLog()){
			if(line.startsWith(prefix)){
				n++;
			}
		}
		return n;
	}

	/** Draws the view and returns the texts it drew. */
	private static List<String> drawn(AdView view){
		List<String> texts = new ArrayList<String>();
		// Each drawText string is recorded in order instead of painted; an empty list means the
		// view drew no text, which tests use as the sign that no ad is loaded yet.
		view.draw(new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888)){
			@Override
			public void drawText(String text, float x, float y, Paint paint){
				texts.add(text);
			}
		});
		return texts;
	}

	private static void tap(AdView view){
		// Down then up at (10, 10), inside the 320 by 48 view, with event times 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean()){
			if(System.currentTimeMillis() > end){
				fail("timed out");
			}
			Thread.sleep(10);
			// Idling after each sleep runs whatever background threads posted to the main looper,
			// which the condition may depend on.
			idle();
		}
	}

	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AdsManager manager(AdView view) throws Exception{
		// Reads the private field by name, so renaming it fails here with NoSuchFieldException.
		Field field = AdView.class.getDeclaredField("mAdsManager");
		field.setAccessible(true);
		return (AdsManager) field.get(view);
	}

	// The rotation thread sleeps in real time; shorter times are set through reflection.
	private static void setTimes(AdView view, int initial, int url, int textTwo, int total) throws Exception{
		// Parallel arrays in the order of launch's arguments.
		String[] names = {"mInitialDisplayTime", "mUrlDisplayTime", "mTextTwoDisplayTime", "mTotalAdDisplayTime"};
		int[] times = {initial, url, textTwo, total};
		for(int i=0; i<names.length; i++){
			Field field = AdView.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.setInt(view, times[i]);
		}
	}
}
