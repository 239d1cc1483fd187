/*
 * Settings screen that keeps two preferences in the "Setting" shared preferences and maintains a
 * list of at most five contacts in the "contacts" SQLite table, with name and num columns.
 * Contacts are added either through the system contact picker, handled in onActivityResult, or
 * through a manual-entry dialog. Both paths reject a number that is already stored, and tapping a
 * list row deletes it. After every change, updatelistview rebuilds the ListView from the table.
 * Save writes the checkbox, the POI count and a hasphonenum flag that records whether any contact
 * exists.
 */
package com.zx.getLocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends Activity {
	private Button saveButton = null;
	private Button getnumButton = null;
	private Button Inputnumbutton = null;
	private Button test = null;
	private CheckBox call110 = null;
	private EditText poinum = null;
	ListView listview = null;
	/**
	 * Opened in onCreate and edited by the save button through one shared Editor.
	 */
	SharedPreferences sp = null;
	/**
	 * Every table read and write in this class goes through this helper, and each call opens its
	 * own database handle.
	 */
	private ZX_SQLiteOpenHelper openhelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		call110 = (CheckBox) findViewById(R.id.call110);
		saveButton = (Button) findViewById(R.id.save);
		test = (Button) findViewById(R.id.test);
		getnumButton = (Button) findViewById(R.id.getnum);
		Inputnumbutton = (Button) findViewById(R.id.getnum_manually);
		poinum = (EditText) findViewById(R.id.poinum);

		listview = (ListView) findViewById(R.id.listview1);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		// When nothing has been saved yet, the checkbox defaults to unchecked and the POI count to
		// 5.
		sp = getSharedPreferences("Setting", MODE_PRIVATE);
		final Editor editor = sp.edit();
		call110.setChecked(sp.getBoolean("call110", false));
		poinum.setText(sp.getInt("poinum", 5) + "");
		poinum.setTag("3-10");

		// numeric keyboard for the POI count
		poinum.setInputType(InputType.TYPE_CLASS_NUMBER);
		openhelper = new ZX_SQLiteOpenHelper(SettingActivity.this, "contacts",
				null, 1);
		// Fills the list from the table as soon as the screen opens.
		updatelistview(listview, openhelper);

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(poinum.getWindowToken(), 0);
				// A count above zero is taken to mean contacts exist; the database is not closed
				// here.
				SQLiteDatabase rdb = openhelper.getReadableDatabase();
				Cursor cursor = rdb.query("contacts", null, null, null, null,
						null, null);	
				if (cursor.getCount() > 0) {
					editor.putBoolean("hasphonenum", true);
					editor.putBoolean("call110", call110.isChecked());
					// An empty or non-numeric entry is stored as 5.
					editor.putInt(
							"poinum",
							StringToInt(poinum.getText().toString(), 5));
					// commit writes synchronously, so the values are on disk before the toast
					// appears.
					editor.commit();
					Toast.makeText(SettingActivity.this, "\u4fdd\u5b58\u6210\u529f", Toast.LENGTH_SHORT)
							.show();
				} else {
					editor.putBoolean("hasphonenum", false);
					editor.commit();
					Toast.makeText(SettingActivity.this,
							"\u53d1\u9001\u8054\u7cfb\u4eba\u672a\u8f93\u5165\uff0c\u8bf7\u8f93\u5165\u8054\u7cfb\u4eba", Toast.LENGTH_SHORT).show();
				}
				cursor.close();

			}
		});

		getnumButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SQLiteDatabase rdb = openhelper.getReadableDatabase();
				Cursor cursor = rdb.query("contacts", null, null, null, null,
						null, null);	
				// at most 5 contacts can be stored
				if (cursor.getCount() < 5) {

					Intent intent = new Intent(Intent.ACTION_PICK,
							ContactsContract.Contacts.CONTENT_URI);
					// The chosen contact comes back to onActivityResult under this request code.
					startActivityForResult(intent, PICK_CONTACT);
				} else {

					Toast.makeText(SettingActivity.this,
							"\u8054\u7cfb\u4eba\u4e0d\u80fd\u8d85\u8fc75\u4e2a\uff0c\u8bf7\u5220\u9664\u4e4b\u540e\u518d\u589e\u6dfb",
							Toast.LENGTH_SHORT)
							.show();
				}
				cursor.close();

			}
		});

		Inputnumbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final SQLiteDatabase rdb = openhelper.getReadableDatabase();
				// Both handles are captured by the dialog's OK handler and used only once the user
				// confirms.
				final SQLiteDatabase db = openhelper.getWritableDatabase();
				LayoutInflater factory = LayoutInflater
						.from(SettingActivity.this);
				final View alertview = factory.inflate(R.layout.alertdialog,
						null);
				Cursor cursor = rdb.query("contacts", null, null, null, null,
						null, null);						
				// Uses the same five-contact limit as the picker path, checked here before the
				// dialog opens.
				if (cursor.getCount() >= 5) {
					Toast.makeText(SettingActivity.this,
							"\u8054\u7cfb\u4eba\u4e0d\u80fd\u8d85\u8fc75\u4e2a\uff0c\u8bf7\u5220\u9664\u4e4b\u540e\u518d\u589e\u6dfb", Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(SettingActivity.this)
							.setTitle("\u8f93\u5165\u8054\u7cfb\u4eba\u4fe1\u606f")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(alertview)
							.setPositiveButton("\u786e\u5b9a",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											EditText phonenum = (EditText) alertview
													.findViewById(R.id.phonenum);
											// An empty number is rejected, but an empty name is
											// accepted and stored.
											if (phonenum.getText().toString()
													.equals("")) {
												Toast.makeText(
														SettingActivity.this,
														"\u5fc5\u987b\u8f93\u5165\u7535\u8bdd\u53f7\u7801",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// Duplicates are found by exact string match on num,
												// so the same number written in another format
												// counts as new.
												Cursor cursor = rdb
														.query("contacts",
																null,
																"num=?",
																new String[] { phonenum
																				.getText()
																				.toString() },
																null,
																null,
																null);
												if (cursor.getCount() > 0) {
													Toast.makeText(
															SettingActivity.this,
															"\u53f7\u7801\u5df2\u5b58\u5728\uff0c\u65e0\u9700\u91cd\u590d\u6dfb\u52a0\uff01",
															Toast.LENGTH_SHORT)
															.show();
													cursor.close();
												} else {
													ContentValues values = new ContentValues();
													EditText contactname = (EditText) alertview
															.findViewById(R.id.contactname);
													values.put("name",
															contactname
																	.getText()
																	.toString());
													values.put("num",
															phonenum.getText()
																	.toString());
													db.insert("contacts", null,
															values);
													// This handle is closed right after the insert;
													// updatelistview then opens its own handle to reread
													// the table.
													db.close();
													updatelistview(listview,
															openhelper);
													cursor.close();

												}

											}

										}
									}).setNegativeButton("\u53d6\u6d88", null).show();
				}
				// Runs as soon as the dialog is shown; the OK handler does not use this cursor and
				// queries through its own.
				cursor.close();

			}
		});

		// tapping an entry removes that contact
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row is a map built by updatelistview, and its second key holds the stored
				// number.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> getitem = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				SQLiteDatabase wdb = openhelper.getWritableDatabase();
				// Deletes every row whose num equals the tapped entry's number.
				wdb.execSQL("DELETE FROM contacts WHERE num=?",
						new Object[] { getitem.get("\u7535\u8bdd") });
				updatelistview(listview, openhelper);

			}
		});

		test.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						mainActivity.class);
				// Returns RESULT_OK with an intent that names mainActivity, then closes the
				// screen.
				SettingActivity.this.setResult(RESULT_OK, intent);
				SettingActivity.this.finish();

			}
		});
		// Setting the result during creation means leaving with the back key also returns
		// RESULT_OK.
		Intent intent = new Intent(SettingActivity.this, mainActivity.class);
		SettingActivity.this.setResult(RESULT_OK, intent);

	}

	static final int PICK_CONTACT = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// Reads the contact the user picked through the URI the picker returned.
				Cursor c = managedQuery(data.getData(), null, null, null, null);

				if (c.moveToFirst()) {
					String name = null, no = null, _id = null, hasNumber = null;
					_id = c.getString(c
							.getColumnIndex(ContactsContract.Contacts._ID));
					name = c.getString(c
							.getColumnIndex(Contacts.DISPLAY_NAME));
					// "1" when the contact has at least one phone number
					hasNumber = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// The flag is mapped to the text "true" or "false" so that parseBoolean can
					// test it.
					if (hasNumber.equalsIgnoreCase("1"))
						hasNumber = "true";
					else
						hasNumber = "false";
					if (Boolean.parseBoolean(hasNumber)) {
						// Looks up phone rows by contact id, which is joined directly into the
						// selection text.
						Cursor phones = getContentResolver()
								.query(Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + _id, null, null);
						// a contact may have several numbers; the last one is kept
						while (phones.moveToNext()) {
							no = phones
									.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						}
						phones.close();
					}
					// A contact with no number is refused, and break leaves the switch without
					// inserting anything.
					if (no == null) {
						Toast.makeText(this, "\u5fc5\u987b\u8f93\u5165\u7535\u8bdd\u53f7\u7801",
								Toast.LENGTH_SHORT).show();
						break;
					}
					SQLiteDatabase db = openhelper.getWritableDatabase();
					SQLiteDatabase rdb = openhelper.getReadableDatabase();
					Cursor cursor = rdb.query("contacts", null, "num=?",
							new String[] { no }, null, null, null);
					// The same duplicate check as manual entry, done before anything is written.
					if (cursor.getCount() > 0) {
						Toast.makeText(this, "\u53f7\u7801\u5df2\u5b58\u5728\uff0c\u65e0\u9700\u91cd\u590d\u6dfb\u52a0\uff01",
								Toast.LENGTH_SHORT).show();
						cursor.close();
						break;
					}
					cursor.close();
					ContentValues values = new ContentValues();
					values.put("name", name);
					values.put("num", no);
					db.insert("contacts", null, values);
					db.close();
					updatelistview(listview, openhelper);
					Toast.makeText(SettingActivity.this, "\u6dfb\u52a0\u6210\u529f", 3000).show();

				}
			}
			break;
		}
	}

	/**
	 * Parses str and falls back to defoutlt. For example, "12" gives 12, while null, "" or "  "
	 * give the default. "abc" or " 7 " make parseInt throw, and the catch returns the default.
	 */
	public static int StringToInt(String str, int defoutlt) {
		int re = 0;
		try {
			re = Integer
					.parseInt((str == null || str.trim().equals("")) ? defoutlt
							+ "" : str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			re = defoutlt;
		}
		return re;

	}
	
	/**
	 * Reads every row of the table and shows it in the built-in two-line list layout. Column
	 * positions 1 and 2 are taken as the name and the number, so the table must keep that column
	 * order.
	 */
	public void updatelistview(ListView listview,ZX_SQLiteOpenHelper openhelper) {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = openhelper.getReadableDatabase();

		Cursor cursor = db.query("contacts", null, null, null
				, null, null, null);
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and the list is cleared.
		cursor.moveToFirst();
		for (; !(cursor.isAfterLast()); cursor.moveToNext()) {
			String name = cursor.getString(1);
			String num = cursor.getString(2);

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("\u59d3\u540d", name);
			item.put("\u7535\u8bdd", num);
			data.add(item);
		}
		cursor.close();
		// Closes the handle opened for this read; later callers open new handles through
		// openhelper.
		db.close();
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				android.R.layout.simple_list_item_2, new String[] { "\u59d3\u540d",
						"\u7535\u8bdd" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		listview.setAdapter(adapter);
	}

}
