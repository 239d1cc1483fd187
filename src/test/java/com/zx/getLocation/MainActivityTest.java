/*
 * Drives the main screen under Robolectric. Each test writes the "Setting" preferences and contact
 * rows, starts mainActivity, and feeds it fixes through the shadow LocationManager and places
 * through the geocoder held by the application's client. It then checks the location text, the
 * cancel button's text, the SMS recorded by the shared SmsManager shadow and the activities
 * started. Fixes and looper idling happen on the test thread, while await, the fixed sleeps and
 * the executor barrier wait for work done on other threads.
 */
package com.zx.getLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The class-level Config installs PhoneSmsManager for every test, so SmsManager.getDefault() gives
 * the same shadow to the tests and to the code under test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PhoneSmsManager.class)
public class MainActivityTest {
	/** The phone's SMS service: Robolectric has none to name the subscription that divideMessage asks for. */
	@Implements(SmsManager.class)
	public static class PhoneSmsManager extends ShadowSmsManager {
		@Implementation
		protected int getSubscriptionId() {
			// Any fixed id serves, since no test reads it back.
			return 1;
		}
	}

	/**
	 * Tests cast this to Location to reach its mLocationClient, NotifyLister and parseJson, so the
	 * cast fails unless the application class is Location.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void noSmsYet() {
		// The shadow is shared across tests, so it is cleared here; assertNull(lastSms()) and
		// await(lastSms() != null) then see only sends made in the current test.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	/**
	 * Opens the same "contacts" database, version 1, that the app reads, so rows exist before the
	 * activity starts. It is static so that SettingActivityTest can import it.
	 */
	static void addContact(String name, String num) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("num", num);
		new ZX_SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "contacts", null, 1)
				.getWritableDatabase().insert("contacts", null, values);
	}

	/**
	 * commit writes synchronously, so the values are in place before setupActivity reads them.
	 * Tests that never call this leave the keys absent, which the first-run test relies on.
	 */
	private void settings(boolean hasphonenum, boolean call110, int poinum) {
		app.getSharedPreferences("Setting", 0).edit().putBoolean("hasphonenum", hasphonenum)
				.putBoolean("call110", call110).putInt("poinum", poinum).commit();
	}

	/** Gives the stand-in's Geocoder these places, each named and with its first address line. */
	private void places(String... names) {
		List<Address> addresses = new ArrayList<Address>();
		for (String name : names) {
			Address address = new Address(Locale.CHINA);
			address.setFeatureName(name);
			address.setAddressLine(0, name + " Road");
			// Places sit 0.01 degrees of longitude east of every fix from fix(), roughly 850 m at
			// this latitude, so the distance the client puts in "dis" is not zero.
			address.setLatitude(39.9);
			address.setLongitude(116.41);
			addresses.add(address);
		}
		// Read by reflection because LocationClient has no getter for its geocoder; the shadow
		// then answers the client's lookups with this list.
		Geocoder geocoder = ReflectionHelpers.getField(((Location) app).mLocationClient, "geocoder");
		shadowOf(geocoder).setFromLocation(addresses);
	}

	/**
	 * Builds one fix at 39.9, 116.4 with speed 2.5. The client reads the "satellites" extra of 7
	 * as the satellite count.
	 */
	private void fix(String provider, float accuracy) {
		android.location.Location fix = new android.location.Location(provider);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		fix.setAccuracy(accuracy);
		fix.setSpeed(2.5f);
		// The fix time follows the clock, so the assertions on the text check around the time and
		// never compare the whole string.
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		fix.setExtras(extras);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The client registered its listener on the main looper, so idling it delivers the fix
		// before the caller reads the text.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the countdown, Timer and AsyncTask use real threads. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds in all, idling the looper each time
		// so posted results reach the views; the final assert fails the test if the condition
		// still does not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Only multipart sends are recorded here, so every SMS check expects the app to send through
	 * sendMultipartTextMessage.
	 */
	private static TextMultipartParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void fixesAreAppendedToTheLocationText() {
		settings(false, false, 5);
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		places("Tiananmen");
		// Accuracy 37.6 is expected to show as "38米", so the radius is rounded, not truncated.
		fix(LocationManager.GPS_PROVIDER, 37.6f);
		String gps = text(activity, R.id.textview);
		assertTrue(gps, gps.contains("位置 : Tiananmen Road\t速度 : 2.5\tGPS卫星数量 : 7\t定位时间 : "));
		assertTrue(gps, gps.contains("纬度 : 39.9\t经度 : 116.4\t误差半径 : 38米\n位置是否改变 : 改变"));

		// Same coordinates as the GPS fix, so the client's change flag is false and the expected
		// text says 未变; the network entry carries no speed or satellite count.
		fix(LocationManager.NETWORK_PROVIDER, 10f);
		String both = text(activity, R.id.textview);
		// Each fix is appended, so the GPS entry must survive unchanged as the prefix.
		assertTrue(both, both.startsWith(gps));
		String network = both.substring(gps.length());
		assertTrue(network, network.startsWith("位置 : Tiananmen Road\t定位时间 : "));
		assertTrue(network, network.endsWith("误差半径 : 10米\n位置是否改变 : 未变"));
	}

	@Test
	public void nearbyPlacesFollowAtMostPoinum() throws InterruptedException {
		settings(false, false, 2);
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		places("Tiananmen", "Wangfujing", "Qianmen");
		// The nearby list arrives after the fix and not with it, hence the await.
		fix(LocationManager.GPS_PROVIDER, 5f);
		await(() -> text(activity, R.id.textview).contains("周围有："));
		// With poinum 2, the three places are cut to the first two, each followed by two spaces,
		// as parseJson joins them.
		assertTrue(text(activity, R.id.textview).endsWith("\n周围有：Tiananmen  Wangfujing  "));
	}

	@Test
	public void noPlacesSaysSo() throws InterruptedException {
		settings(false, false, 5);
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		// No fix is simulated, so the client has no last fix, hasPoi is false and the screen is
		// expected to end with the no-place text.
		await(() -> text(activity, R.id.textview).endsWith("noPoi information"));
	}

	@Test
	public void firstRunOpensSettingsWithoutCountdown() throws InterruptedException {
		// No settings are written, so hasphonenum is absent and the screen is expected to open
		// SettingActivity for a result.
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		// Waits through more than a second of any countdown; the button must still read 取消,
		// showing that no countdown text was written.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消", text(activity, R.id.cancel));
	}

	@Test
	public void alertTextsEveryContactAfterCountdown() throws InterruptedException {
		settings(true, true, 5);
		addContact("Mum", "13800000000");
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		places("Tiananmen");
		fix(LocationManager.GPS_PROVIDER, 5f);
		// Waits first for the countdown text on the button, then for the send, which comes later
		// from another thread.
		await(() -> text(activity, R.id.cancel).contains("秒之后将发送短信"));
		await(() -> lastSms() != null);
		assertEquals("13800000000", lastSms().getDestinationAddress());
		// The body is the fixed alert line plus the whole location text, joined back from the
		// parts the message was split into.
		assertEquals("紧急求救，请迅速到达位置救我！\n" + text(activity, R.id.textview),
				String.join("", lastSms().getParts()));
		// With call110 set, the next started activity must dial tel:110.
		assertEquals("tel:110", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private void assertNothingSentAfterCountdown() throws Exception {
		// Six seconds of real time, then the looper is idled.
		Thread.sleep(6000);
		shadowOf(Looper.getMainLooper()).idle();
		FutureTask<Void> afterAsyncTasks = new FutureTask<Void>(() -> null);
		// The serial executor runs tasks in order, so once this empty task has finished, any send
		// task queued earlier has finished too.
		AsyncTask.SERIAL_EXECUTOR.execute(afterAsyncTasks);
		afterAsyncTasks.get();
		assertNull(lastSms());
	}

	@Test
	public void cancelStopsTheCountdown() throws Exception {
		settings(true, false, 5);
		addContact("Mum", "13800000000");
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		activity.findViewById(R.id.cancel).performClick();
		assertNothingSentAfterCountdown();
	}

	@Test
	public void settingButtonOpensSettingsAndStopsTheCountdown() throws Exception {
		settings(true, false, 5);
		addContact("Mum", "13800000000");
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		// One click must both open SettingActivity and stop the countdown.
		activity.findViewById(R.id.setting).performClick();
		Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
		assertNothingSentAfterCountdown();
	}

	/** Opens the main screen on first run and comes back from settings as the test button does. */
	private mainActivity backFromSettings(boolean call110) {
		settings(false, call110, 5);
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Replies RESULT_OK as SettingActivity's test button does, which must turn the cancel
		// button into the send-test-message button.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals("发送测试短信", text(activity, R.id.cancel));
		return activity;
	}

	@Test
	public void testMessageIsTheLocationUpToItsFirstTab() throws InterruptedException {
		addContact("Mum", "13800000000");
		mainActivity activity = backFromSettings(true);
		places("Tiananmen");
		fix(LocationManager.GPS_PROVIDER, 5f);
		// In test mode the click sends at once instead of counting down, and with call110 set it
		// also dials 110.
		activity.findViewById(R.id.cancel).performClick();
		assertEquals("tel:110", shadowOf(activity).getNextStartedActivity().getDataString());
		await(() -> lastSms() != null);
		assertEquals("13800000000", lastSms().getDestinationAddress());
		String message = String.join("", lastSms().getParts());
		// The test message starts with the location text only up to its first tab, here the
		// address line, followed by the app's own sentence.
		assertTrue(message, message.startsWith("位置 : Tiananmen Road\t我正在使用“一键求救”"));
	}

	@Test
	public void testMessageWithoutContactsAsksForThem() throws InterruptedException {
		mainActivity activity = backFromSettings(false);
		activity.findViewById(R.id.cancel).performClick();
		// With no contacts stored, a toast asks for them and nothing is sent.
		await(() -> "没有设置发送号码，请点击设置".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(lastSms());
	}

	@Test
	public void exitMenuEndsTheProcess() {
		settings(false, false, 5);
		mainActivity activity = Robolectric.setupActivity(mainActivity.class);
		// Menu item id 2 must be handled, and handling it kills the process.
		assertTrue(shadowOf(activity).clickMenuItem(2));
		// Robolectric records the kill instead of ending the test run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void notifyVibratesWithTheVibratorFromTheMainScreen() {
		settings(false, false, 5);
		Robolectric.setupActivity(mainActivity.class);
		Location location = (Location) app;
		// setupActivity runs first, so the main screen exists when the listener fires; a null
		// location and a distance of 0 must be accepted.
		location.new NotifyLister().onNotify(null, 0);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// One 1000 ms vibration is expected.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void parseJsonJoinsNamesWithTwoSpaces() {
		Location location = (Location) app;
		// Each entry with a name adds the name and two spaces, and extra keys are ignored.
		assertEquals("A  B  ", location.parseJson(
				"{\"p\":[{\"name\":\"A\",\"dis\":\"3\",\"x\":\"1\",\"y\":\"2\"},{\"name\":\"B\"}]}"));
		// Entries without a name add nothing.
		assertEquals("", location.parseJson("{\"p\":[{\"dis\":\"3\"}]}"));
		assertEquals("A  ", location.parseJson("{\"p\":[{\"addr\":\"Main St\",\"name\":\"A\"}]}"));
		assertEquals("", location.parseJson("{\"q\":[]}"));
		// A missing "p" array and text that is not JSON both give an empty string instead of an
		// exception.
		assertEquals("", location.parseJson("not json"));
	}
}
