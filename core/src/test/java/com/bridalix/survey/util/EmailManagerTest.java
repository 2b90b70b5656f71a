/*
 * Runs EmailManager.main against a GreenMail SMTP server that is started fresh on the loopback
 * before each test and stopped after it. The server has one account, and its address and login
 * match the arguments passed. A full argument list must deliver exactly one message to that
 * recipient, and a short list must deliver none.
 */
package com.bridalix.survey.util;

import static org.junit.Assert.assertEquals;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * EmailManager.main connects to the server named by its third argument on port 587.
 */
public class EmailManagerTest {
	private GreenMail smtp;

	@Before
	public void startServer() {
		// Binding the port fails at setup if another process already holds it.
		smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// Registers the recipient's mailbox with the same user name and password that the tests
		// pass to main as their last two arguments.
		smtp.setUser("tester@localhost", "tester", "secret");
	}

	@After
	public void stopServer() {
		smtp.stop();
	}

	@Test
	public void sendsTheTestMail() throws Exception {
		EmailManager.main(new String[] {"sender@localhost", "tester@localhost", "127.0.0.1", "tester", "secret"});
		// Waits up to 5000 ms for one message, and on timeout simply returns, so a failure shows
		// up in the length check below.
		smtp.waitForIncomingEmail(5000, 1);
		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("tester@localhost", received[0].getAllRecipients()[0].toString());
	}

	@Test
	public void missingArgumentsSendNothing() {
		EmailManager.main(new String[] {"sender@localhost", "tester@localhost"});
		// With two arguments main must return without throwing. Nothing is expected to arrive, so
		// the test does not wait.
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
