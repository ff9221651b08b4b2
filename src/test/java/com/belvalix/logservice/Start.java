/*
 * Drives LogService the way a device does. broadcast sends the start extras to StartMeReceiver and
 * returns the service intent that the receiver started. run then creates that service and gives it
 * a first start command. The start test uses both with the ip, port, level and seconds system
 * properties.
 */
package com.belvalix.logservice;

import static com.belvalix.logservice.defined.LogDefined.LOGLEVEL;
import static com.belvalix.logservice.defined.LogDefined.SERVERIPADDRESS;
import static com.belvalix.logservice.defined.LogDefined.SERVERPORT;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric is the host. Does what a device does for
 * am broadcast -n com.belvalix.logservice/.LogService\$StartMeReceiver --es ...
 * then runs the service that the receiver started for the given seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws InterruptedException
	{
		ServiceController<LogService> service = run(broadcast(System.getProperty("ip"),
				System.getProperty("port"), System.getProperty("level")));
		// Keeps the service collecting for the seconds property, 20 when it is unset, before
		// destroy.
		Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "20")));
		service.destroy();
	}

	/** Sends the start broadcast; returns the intent of the service that it started, or null */
	static Intent broadcast( String ip, String port, String level )
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent broadcast = new Intent().setComponent(new ComponentName(app, LogService.StartMeReceiver.class));
		broadcast.putExtra(SERVERIPADDRESS, ip);
		broadcast.putExtra(SERVERPORT, port);
		broadcast.putExtra(LOGLEVEL, level);
		app.sendBroadcast(broadcast);
		// Idling the main looper delivers the broadcast, so the receiver has run before the
		// started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the receiver started no service, as with a missing address.
		return shadowOf(app).getNextStartedService();
	}

	/** Creates and starts the service from the given intent, as the host does */
	static ServiceController<LogService> run( Intent intent )
	{
		// Flags 0 and start id 1 match a first start; LogServiceTest passes 2 for a later one.
		return Robolectric.buildService(LogService.class, intent).create().startCommand(0, 1);
	}
}
