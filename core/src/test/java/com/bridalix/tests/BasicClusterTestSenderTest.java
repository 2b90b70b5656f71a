/*
 * Starts BasicClusterTestReceiver in its own thread, with handleNotification overridden to collect
 * events, and then runs BasicClusterTestSender once. It checks that exactly one ClusterEvent of
 * type 4 arrived. Both sides use IPv4 on the loopback, through system properties set before either
 * one starts.
 */
package com.bridalix.tests;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.bridalix.survey.business.ClusterEvent;

/**
 * Sender and receiver on this machine's loopback: the receiver (in a thread) gets the sender's one
 * event.
 */
public class BasicClusterTestSenderTest {
	@Test
	public void receiverGetsTheEvent() throws Exception {
		// These properties must be set before any channel is created, and they stay set for the
		// rest of the JVM.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("jgroups.bind_addr", "127.0.0.1");
		// Copy-on-write because the receiver's thread adds to the list while the test thread reads
		// it.
		final List<Serializable> received = new CopyOnWriteArrayList<Serializable>();
		final BasicClusterTestReceiver receiver = new BasicClusterTestReceiver() {
			@Override
			public void handleNotification(Serializable event) {
				received.add(event);
			}
		};
		Thread listening = new Thread() {
			@Override
			public void run() {
				receiver.start(null, null);
			}
		};
		listening.start();
		// Gives the receiver four seconds to start listening before the sender runs; an event sent
		// earlier would be missed.
		Thread.sleep(4000);
		new BasicClusterTestSender().start(null, null);
		// Polls for at most 50 × 100 ms = 5 s and stops as soon as the first event arrives.
		for (int i = 0; i < 50 && received.isEmpty(); i++)
			Thread.sleep(100);
		listening.interrupt();
		listening.join(10000);
		assertEquals(1, received.size());
		assertEquals(4, ((ClusterEvent) received.get(0)).getType());
	}
}
