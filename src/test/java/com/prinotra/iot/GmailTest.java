/*
 * Tests the Gmail function by sending through a GreenMail SMTP server on this machine, which the
 * system properties set here point the app's mail sending at. A new server is started before each
 * test and stopped after it. saveAccount() fills the account dialog and sendTestMail() presses the
 * test button. Results are read from the server's received messages and from the latest toast,
 * which is polled because it may come later than the mail.
 */
package com.prinotra.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

/**
 * GreenMail on this machine stands in for Gmail's SMTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailTest extends AppTest {
	/**
	 * A new server for each test.
	 */
	GreenMail mailServer;

	@Before
	public void startMailServer() {
		mailServer = startMailServerForTheApp();
	}

	@After
	public void stopMailServer() {
		// Stops the server so its port is free for the next test.
		mailServer.stop();
	}

	/** Points the app's Mail at a plain SMTP server on this machine that knows the account. */
	static GreenMail startMailServerForTheApp() {
		// ServerSetupTest.SMTP uses GreenMail's fixed test port, which is also passed on to
		// mail.smtp.port.
		GreenMail server = new GreenMail(ServerSetupTest.SMTP);
		server.start();
		// The account's login is the full address with the password "secret"; the tests save bare
		// names and expect a full @gmail.com address at the server.
		server.setUser("robot@gmail.com", "robot@gmail.com", "secret");
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", Integer.toString(ServerSetupTest.SMTP.getPort()));
		// SSL is switched off because this server speaks plain SMTP.
		System.setProperty("mail.smtp.ssl.enable", "false");
		return server;
	}

	@Test
	public void theSavedAccountSendsTheTestMail() throws Exception {
		Activity gmail = openFunction(R.string.gmail).get();
		saveAccount(gmail, "robot", "secret", "friend");
		sendTestMail(gmail);

		// Waits up to 5 s for one message to arrive.
		assertTrue(mailServer.waitForIncomingEmail(5000, 1));
		MimeMessage[] received = mailServer.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("friend@gmail.com", received[0].getAllRecipients()[0].toString());
		assertEquals(app.getString(R.string.send_gmail_title), received[0].getSubject());
		SmartActivityTest.waitFor(() -> app.getString(R.string.send_gmail_ok).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anEmptyPasswordSendsNothingAndTheMendedAccountSends() throws Exception {
		Activity gmail = openFunction(R.string.gmail).get();
		saveAccount(gmail, "robot", "", "friend");
		sendTestMail(gmail);

		SmartActivityTest.waitFor(() -> app.getString(R.string.send_gmail_error).equals(ShadowToast.getTextOfLatestToast()));
		// A 500 ms wait is enough to show no message was sent.
		assertFalse(mailServer.waitForIncomingEmail(500, 1));
		// After a failed send the test button must be usable again.
		assertTrue(buttonWithText(gmail, R.string.send_gmail_test).isEnabled());

		saveAccount(gmail, "robot", "secret", "friend");
		sendTestMail(gmail);
		assertTrue(mailServer.waitForIncomingEmail(5000, 1));
	}

	/**
	 * text1 takes the address, text2 the password and text3 the recipient; the positive button
	 * saves them.
	 */
	static void saveAccount(Activity gmail, String address, String password, String to) {
		buttonWithText(gmail, R.string.send_gmail_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text1)).setText(address);
		((EditText) dialog.findViewById(R.id.text2)).setText(password);
		((EditText) dialog.findViewById(R.id.text3)).setText(to);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void sendTestMail(Activity gmail) {
		buttonWithText(gmail, R.string.send_gmail_test).performClick();
		idle();
	}

	/**
	 * Returns the first Button under the root whose text equals the string resource, and fails the
	 * test with an AssertionError if there is none.
	 */
	static Button buttonWithText(Activity activity, int text) {
		for (View view : views(activity.findViewById(R.id.root))) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(activity.getString(text))) {
				return (Button) view;
			}
		}
		throw new AssertionError("no button " + activity.getString(text));
	}
}
