/*
 * Runs an emergency alert screen: it starts location updates through the client held by the
 * application object, then counts down five seconds and, unless cancelled, texts every stored
 * contact the current location text and may dial 110 first. A background thread drives the
 * countdown and posts to a main-thread Handler, which updates the button or starts an AsyncTask
 * that reads numbers from the "contacts" database and sends multipart SMS. After returning from
 * the settings screen with RESULT_OK, the cancel button changes role and sends a test message
 * instead.
 */
package com.zx.getLocation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class mainActivity extends Activity {
	// 声明一个定位的客户端的成员
	private LocationClient mLocClient;
	/**
	 * Number of nearby points of interest to request, read from preferences (default 5) and passed
	 * to setPoiNumber in setLocationOption.
	 */
	private int poinum;

	public static String TAG = "zxzx";



	/**
	 * Set from the UI thread and polled by the countdown thread; either flag stops the countdown
	 * and prevents the alert from being sent.
	 */
	private volatile boolean cancelIsClicked = false;
	private volatile boolean settinglIsClicked = false;
	private Handler handler = null;
	private TextView mytextview = null;
	// 声明一个setting按钮在创建时要用到
	private Button setting = null;
	// 声明一个cancel按钮在创建时也要用到
	private Button cancel = null;
	private Vibrator mVibrator01 = null;
	private ZX_SQLiteOpenHelper openhelper = null;
	/**
	 * Becomes true only after SettingActivity returns RESULT_OK, switching the cancel button from
	 * stopping the countdown to sending a test SMS.
	 */
	private boolean isback = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		cancel = (Button) findViewById(R.id.cancel);
		mytextview = (TextView) findViewById(R.id.textview);
		setting = (Button) findViewById(R.id.setting);
		openhelper = new ZX_SQLiteOpenHelper(this, "contacts", null, 1);

		SharedPreferences sp = getSharedPreferences("Setting", MODE_PRIVATE);
		// When no number has been saved, settings open first and no countdown runs at all.
		Boolean hasnum = sp.getBoolean("hasphonenum", false);
		poinum = sp.getInt("poinum", 5);

		// 在后面的设置locationclientoption时使用的
		mLocClient = ((Location) getApplication()).mLocationClient;
		// 将textview传递到application中
		((Location) getApplication()).smstextview = mytextview;

		// 获取震动服务并传递到application中
        mVibrator01 =(Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);        
        ((Location)getApplication()).mVibrator01 = mVibrator01;

		// 开始进行定位
		mLocClient.start();

		
		
		/**
		 * 设置一个handler：what为0时在取消按钮上显示倒计时秒数，
		 * what为1时向所有联系人发送求救短信
		 */
		handler = new Handler() {
			// The Handler is created on the main thread, so these branches run there and may touch
			// the button; the SMS work is pushed to an AsyncTask.
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					cancel.setText(msg.arg1 + "秒之后将发送短信，点击取消");
				}
				if (msg.what == 1) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							// Uses whatever the shared text view shows at the moment message 1
							// arrives, so the location text is only as fresh as the last update
							// written to it.
							String msgcontent = "紧急求救，请迅速到达位置救我！\n"
									+ mytextview.getText().toString();
							SQLiteDatabase db = openhelper
									.getReadableDatabase();
							Cursor cursor = db.query("contacts", null, null,
									null, null, null, null);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								// Column index 2 of the contacts table holds the phone number;
								// every row gets the same message.
								String num = cursor.getString(2);
								SmsManager smsManager = SmsManager.getDefault();

								Intent sentintent = new Intent("SENT_SMS_ACTION");
								PendingIntent sentPI = PendingIntent
										.getBroadcast(getBaseContext(), 0,
												sentintent, 0);
								ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
								sentIntents.add(sentPI);
								smsManager.sendMultipartTextMessage(num, null,
										smsManager.divideMessage(msgcontent),
										sentIntents, null);
								cursor.moveToNext();
							}
							cursor.close();

							
							db.close();

							return null;
						}
					}.execute();
				}
			}
		};

		if (!hasnum) {
			Intent intent = new Intent(mainActivity.this,
					SettingActivity.class);
			startActivityForResult(intent, 0);
		} else {
			Thread thread = new Thread() {
				@Override
				public void run() {
					super.run();
					// Example: ticks show 5, 4, 3, 2, 1 a second apart; after the last tick i
					// becomes 0 and the alert fires. If cancel is pressed while i is 3, the loop
					// breaks with i still 3, so the check below fails and nothing is sent.
					int i = 5;
					while (i > 0) {
						if (cancelIsClicked || settinglIsClicked) {
							break;
						}
						try {
							Message msg = new Message();
							msg.arg1 = i;
							msg.what = 0;

							handler.sendMessage(msg);
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i--;
					}
					if ((i < 1) && (cancelIsClicked == false)
							&& (settinglIsClicked == false)) {
						// With the call110 preference on, a call to 110 is started directly before
						// the SMS message is posted.
						if (sp.getBoolean("call110", false))
						{
							Intent intent =  new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+110));  
							startActivity(intent); 
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
			};
			thread.start();
		}

		// One-shot task: one second after creation it asks the location client for nearby points
		// of interest, then ends the timer's thread.
		Timer myTimer  = new Timer();
		TimerTask mytask = new TimerTask()
		{
			@Override
			public void run() 
			{
				mLocClient.requestPoi();			
				myTimer.cancel();
			}
		};
		myTimer.schedule(mytask, 1000);
		
		setLocationOption();

		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mainActivity.this,SettingActivity.class);
				startActivityForResult(intent, 0);
				// The flag is set after settings are launched; the countdown thread notices it on
				// its next tick and exits without sending.
				settinglIsClicked = true;
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In test mode the call110 preference is honoured too, and the same contact table
				// is read.
				if (isback) {
					if (sp.getBoolean("call110", false))
					{
						Intent intent =  new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+110));  
						startActivity(intent); 
					}
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							SQLiteDatabase rdb = openhelper.getReadableDatabase();
							Cursor cursor = rdb.query("contacts", null, null,
									null, null, null, null);
							if (cursor.getCount() > 0) {


								StringBuffer sb = new StringBuffer(mytextview.getText().toString());
								// 截去第一个制表符及其后的内容，再附上测试短信说明
								for (int i = 0; i < sb.length() - 1; i++) {
									if (sb.charAt(i) == '\t') {
										sb.delete(i, sb.length());
									}
								}
								sb.append("\t我正在使用“一键求救”，以上是我的位置信息，本条为系统自动发送的测试短信。当我发生危险时，我会使用该软件向您求救，发送信息会包括我的位置，经纬度，周围热门地点等。为了您的安全考虑，建议您安装此软件。直接在各大应用商城中搜“一键求救”，即可免费下载");
							    String msgcontent = sb.toString();
								
								SmsManager smsManager = SmsManager.getDefault();
								Intent sentintent = new Intent(
										"SENT_SMS_ACTION");
								// A single sent-notification list is built once and reused for
								// every contact.
								PendingIntent sentPI = PendingIntent
										.getBroadcast(getBaseContext(), 0,
												sentintent, 0);
								ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
								sentIntents.add(sentPI);
								cursor.moveToFirst();
								while (!cursor.isAfterLast())
								{
									String num = cursor.getString(2);
									smsManager.sendMultipartTextMessage(
											num,
											null,
											smsManager
													.divideMessage(msgcontent),
											sentIntents, null);
									cursor.moveToNext();
								}
								cursor.close();
							} else {
								// Toast只能在主线程中显示
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mainActivity.this,
												"没有设置发送号码，请点击设置",
												3000).show();
									}
								});
								cursor.close();
							}
							rdb.close();
							
							return null;
						}
					}.execute();
				} else {
					cancelIsClicked = true;
				}
			}
		});
	}



	/**
	 * Clearing smstextview keeps the application object from holding this destroyed activity's
	 * view.
	 */
	@Override
	public void onDestroy() {
		
		// 退出时销毁定位
		mLocClient.stop();
		// 清除application中对textview的引用
		((Location) getApplication()).smstextview = null;
		super.onDestroy();

	}

	/**
	 * Requests bd09ll coordinates with GPS on, full address, a 100 ms scan span, poinum nearby
	 * places and no cached fixes; called after start() in onCreate.
	 */
	private void setLocationOption() {

		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll"); // 设置坐标类型

		option.setOpenGps(true); // 打开gps
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		option.setScanSpan(100);
		option.setPriority(1);
		option.setPoiNumber(poinum); // 设置显示附近地址的个数
		option.disableCache(true); // 禁止启用缓存定位

		mLocClient.setLocOption(option);
	}

	/**
	 * Accepts only strings made entirely of digits, e.g. "110" true and "11a" false.
	 */
	protected boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	@Override
	/*
	 * 从setting界面返回后会调整一下状态
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK leaves the button in cancel mode.
		switch (resultCode) 
		{
		case Activity.RESULT_OK:
				isback = true;
				cancel.setText("发送测试短信");
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		// Item id 2 is the one matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, 2, "退出程序");
	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case 2:
			// Ends the whole process at once rather than finishing the activity normally.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return true;
	}

}
