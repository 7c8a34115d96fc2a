/*
 * Starts a dnsmasq child process on a free loopback UDP port before any test and points the
 * dns.server system property at it. The tests then check TNDNSJava.lookup both through the
 * plugin's execute and directly, and check the text and JSON forms of a record under dnsjava
 * Options flags. Options are global to the process, so each flag is set inside try and unset in
 * finally, which keeps the flag from leaking into later assertions.
 */
package com.bravetor.plugin.netinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DClass;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Options;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/** Look-ups against dnsmasq on loopback, answering from src/test/resources/dnsmasq.conf. */
@RunWith(RobolectricTestRunner.class)
public class TNDNSJavaTest {
	/**
	 * Shared by all tests in the class and destroyed once, in stopDnsmasq.
	 */
	private static Process dnsmasq;

	@BeforeClass
	public static void startDnsmasq() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int port;
		// Binding port 0 makes the OS pick a free port, and try-with-resources closes the socket
		// at once so dnsmasq can bind that port.
		try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
			port = socket.getLocalPort();
		}
		// -k keeps dnsmasq in the foreground, so the Process stays alive and destroy stops it;
		// inheritIO sends its output to the test console.
		dnsmasq = new ProcessBuilder("dnsmasq", "-k", "-C", "src/test/resources/dnsmasq.conf", "-p", "" + port)
				.inheritIO().start();
		// dnsmasq is ready once the port can no longer be bound.
		for (boolean free = true; free && dnsmasq.isAlive(); Thread.sleep(50)) {
			try (DatagramSocket probe = new DatagramSocket(port, loopback)) {
			} catch (SocketException bound) {
				free = false;
			}
		}
		// Set only after dnsmasq is listening, because dnsjava reads this property when it builds
		// its default resolver configuration.
		System.setProperty("dns.server", "127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopDnsmasq() {
		dnsmasq.destroy();
	}

	@Test
	public void lookupReturnsTheRecordsAsJson() throws Exception {
		// Going through execute checks the JSON text a Cordova app receives; 15 asks for MX
		// records, as the type assertion shows.
		TNNetInfo plugin = TNNetInfoExample.start(Robolectric.buildActivity(Activity.class).setup().get());
		JSONArray mx = new JSONArray(TNNetInfoExample.exec(plugin, "lookup",
				new JSONArray("[\"netinfo.test\", 15]")).getMessage());
		plugin.onDestroy();
		assertEquals(2, mx.length());
		JSONObject first = mx.getJSONObject(0);
		assertEquals("netinfo.test.", first.getString("name"));
		assertEquals(300, first.getInt("ttl"));
		assertEquals("IN", first.getString("dclass"));
		assertEquals("MX", first.getString("type"));
		assertEquals("10 mail1.netinfo.test.", first.getString("data"));
		assertEquals("20 mail2.netinfo.test.", mx.getJSONObject(1).getString("data"));
		assertEquals("192.0.2.25", TNDNSJava.lookup("mail1.netinfo.test", Type.A).getJSONObject(0).getString("data"));
	}

	@Test
	public void unparseableOrMissingNamesGiveAnEmptyArray() {
		// A 64-character label is longer than the 63 a DNS label may hold, so the name can't be
		// parsed. Both that case and a name with no records give an empty array rather than an
		// exception.
		assertEquals(0, TNDNSJava.lookup("a".repeat(64) + ".netinfo.test", Type.MX).length());
		assertEquals(0, TNDNSJava.lookup("none.netinfo.test", Type.MX).length());
	}

	@Test
	public void optionsShapeTheTtlAndClassInJsonAndText() throws Exception {
		Record mx = new MXRecord(Name.fromString("netinfo.test."), DClass.IN, 300, 10,
				Name.fromString("mail1.netinfo.test."));
		// With no options set, the text is ttl, class, type and rdata separated by tabs.
		assertEquals("300\tIN\tMX\t10 mail1.netinfo.test.", TNDNSJava.toString(mx));
		Options.set("BINDTTL");
		try {
			// BINDTTL makes 300 seconds appear as 5M in both the JSON and the text.
			assertEquals("5M", TNDNSJava.toJson(mx).getString("ttl"));
			assertEquals("5M\tIN\tMX\t10 mail1.netinfo.test.", TNDNSJava.toString(mx));
		} finally {
			Options.unset("BINDTTL");
		}
		Options.set("noPrintIN");
		try {
			// noPrintIN drops the IN class: the JSON loses its dclass key and the text loses that
			// field.
			assertFalse(TNDNSJava.toJson(mx).has("dclass"));
			assertEquals("300\tMX\t10 mail1.netinfo.test.", TNDNSJava.toString(mx));
		} finally {
			Options.unset("noPrintIN");
		}
	}
}
