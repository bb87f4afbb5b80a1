package com.zalneren.callsautoresponder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.stubs.server.StandInServer;
import com.zalneren.utils.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so a data file rewritten by
	 * one test never reaches another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private SettingsHandler settings;
	private StandInServer server;
	private File data;
	/**
	 * Filled by listener in call order, so a test can compare the whole run of outcomes as one
	 * string, e.g. "[load_apn=false, load_apn=true]".
	 */
	private final List<String> finished = new ArrayList<String>();
	private final DynamicMenuService.DynamicServiceListener listener = (action, ok) -> finished.add(action + "=" + ok);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = SettingsHandler.getInstance(app);
		// the server reads its data files on each request: a copy lets a test change them
		data = tmp.newFolder("server-data");
		for (File f : StandInServer.DEFAULT_DATA_DIR.listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		}
		server = StandInServer.start(data, null);
		settings.saveInSettings("server_url", server.getUrl(), true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The services that talk to the server. */
	private static final List<String> SERVER_SERVICES = Arrays.asList(ServerRequestService.class.getName(),
			DynamicMenuService.class.getName(), UpdateService.class.getName());

	/** Runs the services the code started, as the system would. */
	private void runStartedServices() {
		Intent intent;
		// getNextStartedService removes the intent it returns, so the loop ends once the queue is
		// empty. Services started while an earlier one runs are picked up as well.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Other started services are taken off the queue without being run.
			if (SERVER_SERVICES.contains(intent.getComponent().getClassName())) {
				PhoneTestSupport.runIntentService(intent);
			}
		}
	}

	@Test
	public void bugReportReachesServer() {
		ServerRequestService.sendMessageToServer(app, "bug", "the reply was not sent");
		runStartedServices();

		assertEquals(1, server.getReports().size());
		String report = server.getReports().get(0);
		assertTrue(report, report.contains("\"type\":\"bug\"") && report.contains("the reply was not sent"));
	}

	@Test
	public void logLinesReachServerOnlyWithServerLogOn() {
		// Saving with false only stages this value; the next save with true commits it together
		// with send_log_by_wifi.
		settings.saveInSettings("debug_user_name", "ann12345", false);
		settings.saveInSettings("send_log_by_wifi", false, true);
		Log.init(app);
		Log.i("ServerTest", "not sent");
		runStartedServices();
		assertTrue(server.getLogs().isEmpty());

		settings.saveInSettings("send_server_log", true, true);
		Log.init(app);
		Log.i("ServerTest", "call from 555");
		runStartedServices();

		String all = server.getLogs().toString();
		assertTrue(all, all.contains("ServerTest: call from 555") && all.contains("ann12345"));
		// The line logged while the server log was off must not turn up later, even after the
		// server log is switched on.
		assertFalse(all, all.contains("not sent"));
		// Switches the server log off again and re-inits Log, so later tests do not start with log
		// lines going to the server.
		settings.saveInSettings("send_server_log", false, true);
		Log.init(app);
	}

	@Test
	public void menuUpdateStoresTheServersItemsForTheCountry() throws Exception {
		// the stand-in's country for 127.0.0.1 is US
		Files.write(new File(data, "menu.csv").toPath(), ("country,name,title,iaBillingName\n"
				+ "*,remove.ads,Remove ads,remove.ads\nus,mms,MMS,mms\nde,tts,TTS,tts\n").getBytes());

		// With country US, the "*" and "us" rows apply and the "de" row does not, so remove.ads
		// and mms are stored and tts is not.
		DynamicMenuService.updateDynamicMenuData(app, listener);
		runStartedServices();

		assertEquals("[update_menu=true]", finished.toString());
		assertEquals("remove.ads", DbHandler.getInstance(app).getMenuTbl().getMenuData("remove.ads").getIaBillingName());
		assertEquals("MMS", DbHandler.getInstance(app).getMenuTbl().getMenuData("mms").getTitle());
		assertNull(DbHandler.getInstance(app).getMenuTbl().getMenuData("tts"));
		// the next menu update is armed at the regular interval
		long next = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// If several alarms carry update_type 1, the last one listed sets next. If none does,
			// next stays 0 and the check below fails.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("update_type", 0) == 1) next = alarm.triggerAtTime;
		}
		// One minute of slack covers the time between arming the alarm and reading the clock here.
		assertTrue(Math.abs(next - System.currentTimeMillis() - UiConst.DYNAMIC_MENU_UPDATE_INTERVAL) < 60000);
	}

	@Test
	public void apnSearchFillsTheSettingsOrReportsNotFound() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator 99999 gets no APN, so load_apn reports false and nothing is stored. Operator
		// 00101 then reports true and fills the values checked below.
		shadowOf(tm).setSimOperator("99999");
		DynamicMenuService.loadApnData(app, listener);
		runStartedServices();
		assertNull(APNHelper.getInstance(app).getMmsApnFromSettings());

		shadowOf(tm).setSimOperator("00101");
		DynamicMenuService.loadApnData(app, listener);
		runStartedServices();

		assertEquals("[load_apn=false, load_apn=true]", finished.toString());
		APNHelper.Apn apn = APNHelper.getInstance(app).getMmsApnFromSettings();
		assertEquals("http://mmsc.test-operator.example.net/mms", apn.getMMSC());
		assertEquals("10.0.0.1", apn.getMmsProxy());
		assertEquals("8080", apn.getMmsPort());
	}

	@Test
	public void onlyANewerVersionSetsNeedUpdate() throws Exception {
		int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		String pkg = app.getPackageName();
		// The row is keyed by this app's package. With the installed versionCode, need_update
		// stays false; with one more, it turns true.
		Files.write(new File(data, "version.csv").toPath(), ("app,versionCode,versionName\n" + pkg + "," + installed + ",x\n").getBytes());
		UpdateService.checkUpdate(app);
		runStartedServices();
		assertFalse(settings.getBooleanFromSettings("need_update", false));

		Files.write(new File(data, "version.csv").toPath(), ("app,versionCode,versionName\n" + pkg + "," + (installed + 1) + ",x\n").getBytes());
		UpdateService.checkUpdate(app);
		runStartedServices();
		assertTrue(settings.getBooleanFromSettings("need_update", false));
	}
}
