/*
 * Shows each HaloToast dialog variant on a Robolectric activity and checks its title, message and
 * button labels. It then clicks a button and logs which listener ran with which button code. An
 * entry is the name followed by the which value, so ok-1 means the ok listener fired for
 * BUTTON_POSITIVE (-1); neutral is -3 and negative is -2.
 */
package mitetra.rtiai.util.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HaloToastTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty click log.
	 */
	private final List<String> clicks = new ArrayList<String>();

	private DialogInterface.OnClickListener listener(final String name) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(name + which);
			}
		};
	}

	private AlertDialog shown(String title, String msg) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(msg, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/**
	 * Idling the main looper lets the queued listener call run before the test reads clicks.
	 */
	private void click(AlertDialog dialog, int which, String text) {
		Button button = dialog.getButton(which);
		assertEquals(text, button.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void oneButton() {
		HaloToast.showInfoDialog(activity, "Title", "Message", listener("ok"));
		AlertDialog dialog = shown("Title", "Message");
		// The one-button dialog hides its neutral button instead of leaving it blank.
		assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		click(dialog, AlertDialog.BUTTON_POSITIVE, "确定");
		assertEquals("[ok-1]", clicks.toString());

		HaloToast.showInfoDialogE(activity, "T", "M", listener("go"), "Go");
		click(shown("T", "M"), AlertDialog.BUTTON_POSITIVE, "Go");
		assertEquals("[ok-1, go-1]", clicks.toString());
	}

	@Test
	public void twoButtons() {
		HaloToast.showInfoDialog(activity, "Title", "Message", listener("ok"), listener("cancel"));
		// With two buttons the cancel listener sits on the neutral button, hence cancel-3 in the
		// log below.
		click(shown("Title", "Message"), AlertDialog.BUTTON_NEUTRAL, "取消");
		HaloToast.showInfoDialogE(activity, "T", "M", listener("ok"), listener("cancel"), "Yes", "No");
		AlertDialog dialog = shown("T", "M");
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE, "Yes");
		assertEquals("[cancel-3, ok-1]", clicks.toString());
	}

	@Test
	public void threeButtons() {
		// One fresh dialog is shown per button and clicked once, so the log follows the order of
		// this array.
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
			HaloToast.showInfoDialog(activity, "Title", "Message", listener("down"), listener("del"), listener("cancel"));
			click(shown("Title", "Message"), which,
					which == AlertDialog.BUTTON_POSITIVE ? "下载" : which == AlertDialog.BUTTON_NEUTRAL ? "删除" : "取消");
		}
		// The three listeners land on the positive, neutral and negative buttons in argument
		// order.
		assertEquals("[down-1, del-3, cancel-2]", clicks.toString());
	}
}
