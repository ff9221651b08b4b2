/*
 * Exercises LogService under Robolectric, starting it through the Start helpers as a device would.
 * Bad starts are checked through the messages the service writes to ShadowLog under the tag
 * "LogServices". Forwarding is checked over real UDP sockets on loopback, where receiveUntil reads
 * datagrams until an expected line arrives or two seconds pass. The destroy and restart tests also
 * check the process's children and the private mThread, because collection runs apart from the
 * test thread.
 */
package com.belvalix.logservice;

import static com.belvalix.logservice.defined.LogDefined.LOGLEVEL;
import static com.belvalix.logservice.defined.LogDefined.SERVERIPADDRESS;
import static com.belvalix.logservice.defined.LogDefined.SERVERPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest
{
	@Test
	public void broadcastStartsLogServiceWithItsExtras()
	{
		Intent started = Start.broadcast("127.0.0.1", "5514", "6");

		assertEquals(LogService.class.getName(), started.getComponent().getClassName());
		assertEquals("127.0.0.1", started.getStringExtra(SERVERIPADDRESS));
		assertEquals("5514", started.getStringExtra(SERVERPORT));
		assertEquals("6", started.getStringExtra(LOGLEVEL));
	}

	@Test
	public void badStartsCollectNothing()
	{
		// A null address gets no service started, so broadcast returns null, and the receiver's
		// message is the first of the four expected below.
		assertNull(Start.broadcast(null, "514", "3"));

		Start.run(new Intent());
		Start.run(new Intent().putExtra(SERVERIPADDRESS, "256.1.1.1").putExtra(SERVERPORT, "514").putExtra(LOGLEVEL, "3"));
		Start.run(new Intent().putExtra(SERVERIPADDRESS, "127.0.0.1").putExtra(SERVERPORT, "port").putExtra(LOGLEVEL, "3"));
		// The messages are compared in order, one per bad start: the null-address broadcast, a
		// missing address extra, a number above 255, then a port that fails to parse.
		assertEquals(List.of("No ip Address, just exited", "no server IP, just exited", "IP address is not valid",
				"Catch an exception: java.lang.NumberFormatException: For input string: \"port\""), messages());
	}

	@Test
	public void outOfRangePortAndLevelFallBackToDefaults()
	{
		// Port 70000 lies beyond the 65535 UDP port range and level 8 is not taken, so the service
		// reports 514 and 3 instead.
		Start.run(Start.broadcast("127.0.0.1", "70000", "8")).destroy();

		assertTrue(messages().containsAll(List.of("ipaddr = 127.0.0.1:514", "loglevel = 3")));
	}

	@Test
	public void isValidIpTakesFourDottedNumbersInRange()
	{
		assertTrue(LogService.isValidIp("0.10.200.254"));
		// 255 fails as a last number while 254 and 0 pass; fewer or more than four parts, letters
		// and four-digit parts all fail.
		for( String ip : new String[] { null, "", "1.2.3", "1.2.3.4.5", "1.2.3.255", "a.b.c.d", "1234.1.1.1" } )
		{
			assertFalse(ip, LogService.isValidIp(ip));
		}
	}

	@Test
	public void forwardsLinesAtOrAboveTheLevel() throws Exception
	{
		try( DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()) )
		{
			ServiceController<LogService> service = Start.run(Start.broadcast("127.0.0.1", "" + server.getLocalPort(), "6"));
			// With level 6 the debug line stays below the threshold while the error, warn and info
			// lines are sent. Info is logged last, so waiting for it gives the others time to
			// arrive.
			Log.d("Test", "debug line");
			Log.e("Test", "error line");
			Log.w("Test", "warn line");
			Log.i("Test", "info line");

			List<String> got = receiveUntil(server, "I/Test: info line");
			service.destroy();
			// Priorities follow syslog's facility*8+severity: 11 is 1*8+3 for error and 12 is
			// 1*8+4 for warning.
			assertTrue(got.contains("<11>E/Test: error line"));
			assertTrue(got.contains("<12>W/Test: warn line"));
			assertFalse(got.stream().anyMatch(message -> message.endsWith("debug line")));
		}
	}

	@Test
	public void destroyEndsTheCollection() throws Exception
	{
		try( DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress()) )
		{
			ServiceController<LogService> service = Start.run(Start.broadcast("127.0.0.1", "" + server.getLocalPort(), "6"));
			Log.e("Test", "before destroy");
			receiveUntil(server, "E/Test: before destroy");

			service.destroy();
			// Polls up to 50 times at 100 ms, five seconds in all, for the child processes to exit
			// after destroy.
			for( int i = 0; i < 50 && ProcessHandle.current().children().count() > 0; i++ )
			{
				Thread.sleep(100);
			}
			assertEquals(0, ProcessHandle.current().children().count());
			Log.e("Test", "after destroy");
			// receiveUntil runs into its two-second timeout here, so whatever it gathered must
			// lack the line.
			assertFalse(receiveUntil(server, "E/Test: after destroy").contains("<11>E/Test: after destroy"));
		}
	}

	@Test
	public void startsAgainToAnotherServerAfterTheCollectionEnded() throws Exception
	{
		try( DatagramSocket first = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.2")) )
		{
			ServiceController<LogService> service = Start.run(Start.broadcast("127.0.0.1", "" + first.getLocalPort(), "6"));
			// Waiting for the service's own "loglevel = 6" line shows that collection has started
			// before its thread is stopped.
			receiveUntil(first, "loglevel = 6");
			Field field = LogService.class.getDeclaredField("mThread");
			field.setAccessible(true);
			Thread thread = (Thread) field.get(service.get());
			// Interrupting and joining mThread ends collection while the service stays created, so
			// the next start command meets a finished run.
			thread.interrupt();
			thread.join();

			// Start id 2 on the same controller sends a second start, this time to a socket on
			// 127.0.0.2.
			service.withIntent(Start.broadcast("127.0.0.2", "" + server.getLocalPort(), "6")).startCommand(0, 2);
			Log.e("Test", "after the end");
			assertTrue(receiveUntil(server, "E/Test: after the end").contains("<11>E/Test: after the end"));
			service.destroy();
		}
	}

	private static List<String> messages()
	{
		List<String> messages = new ArrayList<>();
		ShadowLog.getLogsForTag("LogServices").forEach(item -> messages.add(item.msg));
		return messages;
	}

	/** The syslog messages, as priority and log line, that arrive until the line does or 2 s pass */
	private static List<String> receiveUntil( DatagramSocket server, String line ) throws Exception
	{
		List<String> got = new ArrayList<>();
		server.setSoTimeout(2000);
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		try
		{
			// The isEmpty check keeps get from reading index -1 before the first datagram.
			while( got.isEmpty() || !got.get(got.size() - 1).endsWith(line) )
			{
				server.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				// The pattern keeps the bracketed priority and drops the word, day, colon time and
				// host after it, so "<11>" plus the log line remains.
				got.add(message.replaceFirst("^(<\\d+>)\\w+ +\\d+ [\\d:]+ \\S+ ", "$1"));
			}
		}
		catch( SocketTimeoutException e )
		{
			// the line did not arrive
		}
		return got;
	}
}
