/*
 * Drives the action camera settings screen under Robolectric by emptying its text fields and
 * clicking the footer repeatedly, so that each missing field raises its own toast in turn before
 * the port range check does. A valid click must start ActionCameraActivity, and fresh activity
 * instances must then load the saved values back. FIELDS fixes the field order that both the
 * validation loop and fields() depend on.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionSettingsTest {
	/**
	 * Order matters: the first five ids line up by index with values and toasts in the test, and
	 * fields() reports the fields in this same order.
	 */
	static final int[] FIELDS = {R.id.IDET_IP_ADDR, R.id.IDET_PORT_NUM, R.id.IDET_USER_NAME, R.id.IDET_PASSWORD,
			R.id.IDET_CHANNEL_NAME, R.id.IDET_SERVER_NAME};

	static String fields(Activity settings) {
		StringBuilder text = new StringBuilder();
		// Each field's text is followed by one space, so six fields give six separators.
		for (int id : FIELDS) text.append(((EditText) settings.findViewById(id)).getText()).append(' ');
		return text.toString().trim();
	}

	/**
	 * Start on the action settings: a fresh install shows an empty server name; each empty field (or a port out of
	 * range) stops it with its toast, in field order; filled but for the optional server name, it saves the NVR
	 * fields (no "null" name) and opens the action camera; the settings load them again, a saved name too.
	 */
	@Test
	public void settingsSaveAndLoad() {
		Activity settings = Robolectric.buildActivity(ActionCameraSettingsActivity.class).setup().get();
		assertEquals("", ((EditText) settings.findViewById(R.id.IDET_SERVER_NAME)).getText().toString());
		String[] values = {"127.0.0.1", "70000", "admin", "secret", "Door"};
		String[] toasts = {"Please enter the server IP address.", "Please enter the port number.", "Please enter the user name.",
				"Please enter the password.", "Please enter the channel name.", "Port number must be between 1 and 65535."};
		// Empties the five required fields, so the first click meets the first empty field
		// whatever the screen filled in on start.
		for (int i = 0; i < values.length; i++) ((EditText) settings.findViewById(FIELDS[i])).setText("");
		// There are six toasts but only five values: click i reports field i as missing and then
		// fills it, and the sixth click, with every field set and port "70000", must give the
		// range toast.
		for (int i = 0; i < toasts.length; i++) {
			settings.findViewById(R.id.IDTV_FOOTER_TEXT).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// The guard skips filling on the sixth round, which has no field of its own.
			if (i < values.length) ((EditText) settings.findViewById(FIELDS[i])).setText(values[i]);
		}
		// None of the six rejected clicks may have started an activity.
		assertNull(shadowOf(settings).getNextStartedActivity());
		((EditText) settings.findViewById(R.id.IDET_PORT_NUM)).setText("8081");
		// The server name is still empty here, so this also proves that the field is optional.
		settings.findViewById(R.id.IDTV_FOOTER_TEXT).performClick();
		assertEquals(ActionCameraActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// A new instance reads only what the first one saved, so the match below proves the values
		// were stored.
		Activity again = Robolectric.buildActivity(ActionCameraSettingsActivity.class).setup().get();
		// The empty server name comes back empty and not as the text "null".
		assertEquals("127.0.0.1 8081 admin secret Door", fields(again));
		((EditText) again.findViewById(R.id.IDET_SERVER_NAME)).setText("NVR-Lab");
		again.findViewById(R.id.IDTV_FOOTER_TEXT).performClick();
		// A third instance shows that a server name saved from the reloaded screen persists too.
		assertEquals("127.0.0.1 8081 admin secret Door NVR-Lab",
				fields(Robolectric.buildActivity(ActionCameraSettingsActivity.class).setup().get()));
	}
}
