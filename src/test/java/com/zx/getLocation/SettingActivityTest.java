/*
 * Drives SettingActivity under Robolectric against the real "contacts" database and "Setting"
 * preferences. Tests seed rows with MainActivityTest.addContact and act through buttons, the add
 * dialog and returned pick results. They then read back both the table rows and the list adapter
 * to check that the two agree. PhoneContacts answers the contact and phone queries a pick makes
 * and is registered only by the pick tests. Adding by hand and picking are held to the same three
 * refusals: no number, a duplicate number, and a sixth contact.
 */
package com.zx.getLocation;

import static com.zx.getLocation.MainActivityTest.addContact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** The phone's contacts: contact 1, "Dad", with two numbers, and contact 2, "Nobody", with none. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone rows are chosen by the exact selection string "contact_id = 1"; any other
			// selection, including contact 2's, gets an empty cursor.
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				MatrixCursor phones = new MatrixCursor(new String[] { "contact_id", "data1" });
				if ("contact_id = 1".equals(selection)) {
					phones.addRow(new Object[] { 1, "010-1234" });
					// Two rows for contact 1; the pick test expects only the last one,
					// 13900000000, to be stored.
					phones.addRow(new Object[] { 1, "13900000000" });
				}
				return phones;
			}
			// Any other URI is treated as a contact lookup: a last path segment of "2" gives
			// Nobody with has_phone_number "0", and anything else gives Dad.
			MatrixCursor contact = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			contact.addRow("2".equals(uri.getLastPathSegment()) ? new Object[] { 2, "Nobody", "0" }
					: new Object[] { 1, "Dad", "1" });
			return contact;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static SharedPreferences settings() {
		// The same file and private mode 0 that the activity is expected to save to.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Setting", 0);
	}

	private static List<String> rows() {
		// Reads the table directly, name at column 1 and number at 2, so checks see what was
		// stored and not only what the list shows.
		Cursor cursor = new ZX_SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "contacts", null, 1)
				.getReadableDatabase().query("contacts", null, null, null, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(1) + "/" + cursor.getString(2));
		}
		cursor.close();
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static List<String> listed(SettingActivity activity) {
		ListView list = activity.findViewById(R.id.listview1);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map keyed 姓名 and 电话; the unchecked cast fails at runtime if
			// the list holds anything else.
			Map<String, Object> item = (Map<String, Object>) list.getAdapter().getItem(i);
			listed.add(item.get("姓名") + "/" + item.get("电话"));
		}
		return listed;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs the posted toasts, dialogs and list refreshes before any
		// check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the add-by-hand dialog, fills it in and confirms. */
	private static void addByHand(SettingActivity activity, String name, String num) {
		click(activity, R.id.getnum_manually);
		// The dialog the click just opened; its fields are looked up in the dialog's own view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.contactname)).setText(name);
		((EditText) dialog.findViewById(R.id.phonenum)).setText(num);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled again so the insert and list refresh finish before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingShowsSavedSettingsAndContacts() {
		// Saved before the activity opens; the screen must load call110 and poinum into its
		// controls and list the stored row.
		settings().edit().putBoolean("call110", true).putInt("poinum", 7).commit();
		addContact("Mum", "13800000000");
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(((CheckBox) activity.findViewById(R.id.call110)).isChecked());
		assertEquals("7", ((EditText) activity.findViewById(R.id.poinum)).getText().toString());
		assertEquals(List.of("Mum/13800000000"), listed(activity));
	}

	@Test
	public void saveNeedsAContact() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		((CheckBox) activity.findViewById(R.id.call110)).setChecked(true);
		((EditText) activity.findViewById(R.id.poinum)).setText("8");
		// With no contact stored, saving is refused and nothing is written: hasphonenum reads
		// false even with a default of true, and poinum is absent.
		click(activity, R.id.save);
		assertEquals("发送联系人未输入，请输入联系人", ShadowToast.getTextOfLatestToast());
		assertFalse(settings().getBoolean("hasphonenum", true));
		assertFalse(settings().contains("poinum"));

		addContact("Mum", "13800000000");
		// Once a row exists, the same click saves hasphonenum true, the checkbox and the typed 8.
		click(activity, R.id.save);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(settings().getBoolean("hasphonenum", false));
		assertTrue(settings().getBoolean("call110", false));
		assertEquals(8, settings().getInt("poinum", 0));
	}

	@Test
	public void poinumTextFallsBackToFive() {
		assertEquals(5, SettingActivity.StringToInt("  ", 5));
		// " 7" falls back to 5, so the text is parsed without trimming; blank and non-numeric text
		// fall back too.
		assertEquals(5, SettingActivity.StringToInt(" 7", 5));
		assertEquals(5, SettingActivity.StringToInt("abc", 5));
	}

	@Test
	public void addByHandStoresAndListsTheContact() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		addByHand(activity, "Mum", "13800000000");
		assertEquals(List.of("Mum/13800000000"), rows());
		assertEquals(List.of("Mum/13800000000"), listed(activity));
	}

	@Test
	public void addByHandRefusesNoNumberDuplicatesAndASixth() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		// A blank number is refused with a toast and leaves no row, as the later rows() check
		// shows.
		addByHand(activity, "Nobody", "");
		assertEquals("必须输入电话号码", ShadowToast.getTextOfLatestToast());
		addContact("Mum", "13800000000");
		// Duplicates are found by number: a new name with a stored number is still refused.
		addByHand(activity, "Mum again", "13800000000");
		assertEquals("号码已存在，无需重复添加！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Mum/13800000000"), rows());

		// Four more rows make five, the limit.
		for (int i = 1; i < 5; i++) {
			addContact("Friend" + i, "1380000000" + i);
		}
		// Kept so the check after the click proves that no new dialog opened at the limit.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		click(activity, R.id.getnum_manually);
		assertEquals("联系人不能超过5个，请删除之后再增添", ShadowToast.getTextOfLatestToast());
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Picks a contact from the phone's contacts as the contacts app would return it. */
	private static void pick(SettingActivity activity, String id) {
		// The button must start ACTION_PICK on the contacts URI for a result; the reply appends
		// the contact id, which PhoneContacts reads back as the last path segment.
		click(activity, R.id.getnum);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	@Test
	public void pickStoresTheContactsLastNumber() {
		// Registered under ContactsContract.AUTHORITY so the activity's queries for the picked
		// contact and its phones reach PhoneContacts.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		pick(activity, "1");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Dad/13900000000"), rows());
		assertEquals(List.of("Dad/13900000000"), listed(activity));
	}

	@Test
	public void pickRefusesNoNumberDuplicatesAndASixth() {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		addContact("Dad", "13900000000");
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		// Contact 2 has no number, which gives the same refusal as a blank typed number.
		pick(activity, "2");
		assertEquals("必须输入电话号码", ShadowToast.getTextOfLatestToast());
		// Dad's last number is already stored, so picking him again is a duplicate.
		pick(activity, "1");
		assertEquals("号码已存在，无需重复添加！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Dad/13900000000"), rows());

		for (int i = 1; i < 5; i++) {
			addContact("Friend" + i, "1380000000" + i);
		}
		click(activity, R.id.getnum);
		assertEquals("联系人不能超过5个，请删除之后再增添", ShadowToast.getTextOfLatestToast());
		// At the limit the picker is never started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void tappingAContactDeletesIt() {
		addContact("Mum", "13800000000");
		addContact("Dad", "13900000000");
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		ListView list = activity.findViewById(R.id.listview1);
		// Tapping position 0 deletes the first row, Mum, at once from both the table and the list.
		list.performItemClick(null, 0, 0);
		assertEquals(List.of("Dad/13900000000"), rows());
		assertEquals(List.of("Dad/13900000000"), listed(activity));
	}

	@Test
	public void testButtonReturnsOkAndCloses() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		click(activity, R.id.test);
		// This RESULT_OK is what backFromSettings in MainActivityTest sends back to put the main
		// screen in test mode.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
