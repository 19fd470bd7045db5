/*
 * Hosts one run of the app under Robolectric for the tests and the launcher. A static security
 * manager turns exits called from OsManager into SecurityException, so the JVM survives them.
 * server() lazily starts one StandInServer per JVM. The constructor creates MainActivity and
 * ImageAdmin and binds them together. After that, run, runUntil, idleUntil and idle drive the main
 * looper. Each idle pass delivers queued service start intents and, once MainActivity finishes,
 * tells the services the task was removed. close destroys the activity and the services, then
 * waits for their threads.
 */
package eu.dordevex.topmetsat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import app.forecast.core.TaskQueue;
import standin.StandInServer;

/**
 * The host's part that Robolectric leaves out, for the tests and the launcher: the stand-in server,
 * the app's two services (created, bound and handed their start intents as the system would) and
 * the main looper. It adds no behaviour to the app.
 */
class AppHost implements AutoCloseable {
	/**
	 * Shared by all tests. A test may stop it and set it to null, after which server() starts a
	 * fresh one.
	 */
	static StandInServer server;

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	ImageAdmin imageAdmin;
	AvailabillityCheckService checkService;
	private final ShadowApplication shadowApp;
	/**
	 * Incremented on each delivery, so every onStartCommand gets a distinct start id.
	 */
	private int startId;
	/**
	 * Ensures removeTask runs at most once per host.
	 */
	private boolean taskRemoved;

	static {
		// The app ends itself with OsManager.exitApp (exit menu, reset, crash report); the test JVM stays.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Exit is refused only when OsManager is on the calling stack. Other exits
				// proceed.
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					if (e.getClassName().equals("eu.dordevex.topmetsat.OsManager")) {
						throw new SecurityException("System.exit(" + status + ")");
					}
				}
			}
		});
	}

	static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = StandInServer.start(new File("target/tls/server.p12"));
		}
		return server;
	}

	/** Starts MainActivity as the launcher does; binding it creates ImageAdmin. */
	AppHost() {
		// the stand-in's next quarter-hour image comes between runs, not in one that checks the
		// timeline: none starts in the 40 s before it
		for (long left; (left = 900000 - System.currentTimeMillis() % 900000) < 40000; ) {
			LockSupport.parkNanos((left + 1000) * 1000000L);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// Unbinding then does not call onServiceDisconnected.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		// Created by hand. Its binder is what bindService hands MainActivity when the activity
		// starts below.
		imageAdmin = Robolectric.buildService(ImageAdmin.class).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ImageAdmin.class), imageAdmin.onBind(null));
		controller.start().resume().visible();
		idle();
	}

	/** Runs the main looper for the given app time, handing the services their start intents. */
	void run(long millis) {
		// Each 100 ms of app time costs 10 ms of real sleep. So 60 s of app time takes at least 6
		// s.
		for (long t = 0; t < millis; t += 100) {
			idle();
			try {
				Thread.sleep(10); // the network and the download threads run in real time
			} catch (InterruptedException e) {
				return;
			}
			// Moving the looper clock runs delayed messages, such as the check due each minute.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		idle();
	}

	/** Runs until the condition holds, at most the given real time; true if it holds. */
	boolean runUntil(BooleanSupplier condition, long realMillis) {
		// The limit is in real time, while each pass advances app time by 100 ms.
		long end = System.nanoTime() + realMillis * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			run(100);
		}
		return true;
	}

	/** Runs the main looper without moving the app's clock (no periodic check), at most 20 s; true if the condition holds. */
	boolean idleUntil(BooleanSupplier condition) {
		// 20000000000 ns is 20 s of real time. App time is not advanced.
		for (long end = System.nanoTime() + 20000000000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// Checked again, so a condition that became true exactly at the deadline still counts.
		return condition.getAsBoolean();
	}

	void idle() {
		Intent intent;
		// Repeats until no started-service intent is queued, because a delivery can post more work
		// and more starts.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowApp.getNextStartedService();
			if (intent != null) {
				deliver(intent);
			}
			if (activity.isFinishing() && !taskRemoved) {
				removeTask();
			}
		} while (intent != null);
	}

	/**
	 * As the system does when the app removes its task (OsManager.finishTask, the only way
	 * MainActivity finishes): the services it started hear of it, and the check service, started
	 * and not bound, ends once it stopped itself.
	 */
	private void removeTask() {
		taskRemoved = true;
		imageAdmin.onTaskRemoved(activity.getIntent());
		if (checkService != null) {
			checkService.onTaskRemoved(activity.getIntent());
			if (shadowOf(checkService).isStoppedBySelf()) {
				checkService.onDestroy();
			}
		}
	}

	private void deliver(Intent intent) {
		// The check service is created at its first start intent and reused for every later one.
		if (intent.getComponent().getClassName().equals(AvailabillityCheckService.class.getName())) {
			if (checkService == null) {
				checkService = Robolectric.buildService(AvailabillityCheckService.class, intent).create().get();
			}
			checkService.onStartCommand(intent, 0, ++startId);
		} else if (intent.getExtras() != null) { // Robolectric records the bind intent as a start too
			imageAdmin.onStartCommand(intent, 0, ++startId);
		}
	}

	@Override
	public void close() {
		controller.pause().stop().destroy();
		try {
			if (checkService != null) {
				// Skips onDestroy if the service stopped itself, because removeTask has already
				// destroyed it.
				if (!shadowOf(checkService).isStoppedBySelf()) {
					checkService.onDestroy();
				}
				checkService.handlerThread.join(20000);
			}
			imageAdmin.onDestroy();
			// TaskQueue's thread field is private, so it is read by reflection in order to join
			// it.
			Field queueThread = TaskQueue.class.getDeclaredField("thread");
			queueThread.setAccessible(true);
			((Thread) queueThread.get(imageAdmin.requestQueue)).join(20000);
			// What the app's threads still post (Volley replies among them) runs in this test, not the next.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			// A reflection failure or an interrupt fails the test.
			throw new AssertionError(e);
		}
		// MyGlobalState's crash handler is the process's; the next test's app installs its own.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
