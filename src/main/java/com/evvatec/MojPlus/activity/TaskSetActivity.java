/*
 * Edits one task through a form with day, month, year, hour, minute, text and an optional repeat
 * interval. onCreate fills the date fields with the current time and, when the "type_task" extra
 * names a stored task, loads that task's text. The set button turns the fields into a timestamp,
 * updates that task or builds a new one, schedules it with Alarm and then stores it. The cancel
 * button deletes every task and cancels the alarm, and a separate button posts a test notification
 * that opens MainActivity.
 */
package com.evvatec.MojPlus.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.receiver.Alarm;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;

public class TaskSetActivity extends AppCompatActivity{
	
	private EditText etDay, etMonth, etYear, etHour, etMinutes;
	private EditText etTaskText;
	private EditText etRepeating;
	private ToggleButton tbRepeating;
	
	private DBHandler dbHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_task_set);
		
		etDay = (EditText) findViewById(R.id.etDay);
		etMonth = (EditText) findViewById(R.id.etMonth);
		etYear = (EditText) findViewById(R.id.etYear);
		etHour = (EditText) findViewById(R.id.etHours);
		etMinutes = (EditText) findViewById(R.id.etMinutes);
		etTaskText = (EditText) findViewById(R.id.etTaskText);
		
		tbRepeating = (ToggleButton) findViewById(R.id.tbRepeating);
		etRepeating = (EditText) findViewById(R.id.etRepeating);
		
		dbHandler = DBHandler.getInstance(this);
		
		//update, preveri ce je podan id opravila
		int taskId = -1;
        if (getIntent().hasExtra("type_task")) {
        	taskId = getIntent().getExtras().getInt("type_task", -1);
        }
		
		Calendar cal = Calendar.getInstance();
		// The month field shows a 1-based number. For example, on 15 March get(MONTH) returns 2,
		// shown as 3.
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		etDay.setText(day+"");
		etMonth.setText(month+"");
		etYear.setText(year+"");
		etHour.setText(hour+"");
		etMinutes.setText(minute+"");

		if(taskId > 0){
			// Only the message is loaded from the stored task; the date and time fields keep the
			// current time.
			Task t = dbHandler.getTask(taskId);
			if(t != null){
				etTaskText.setText(t.getMsg());
			}
		}
	}
	
	public void didPressBtnSetTask(View v){
		Alarm alarm = new Alarm();
		if(v.getId() == R.id.btnSetTask){
			
			String text = etTaskText.getText().toString();
			// An empty text or number field stops the save before any number is parsed.
			if(text == null || text.isEmpty() || etDay.length() == 0 || etMonth.length() == 0 || etYear.length() == 0
					|| etHour.length() == 0 || etMinutes.length() == 0 || (tbRepeating.isChecked() && etRepeating.length() == 0)){
				Common.toast(this, "Izponite polja"); return;
			}
			
			// Each field holds digits (inputType number), which Integer.parseInt reads; a number
			// too long for an int still throws NumberFormatException.
			int day = Integer.parseInt(etDay.getText().toString());
			int month = Integer.parseInt(etMonth.getText().toString());
			int year = Integer.parseInt(etYear.getText().toString());
			int hour = Integer.parseInt(etHour.getText().toString());
			int minutes = Integer.parseInt(etMinutes.getText().toString());
			
			// The calendar starts at the current time and its fields are overwritten one by one.
			// Milliseconds are not reset, so the timestamp keeps the current millisecond. A
			// default Calendar is lenient, so out-of-range input rolls over: hour 25 on 10 May
			// gives 01:00 on 11 May.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.set(Calendar.DAY_OF_MONTH, day);
			// The 1-based field is converted back to Calendar's 0-based month, so 3 becomes 2 for
			// March.
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minutes);
			cal.set(Calendar.SECOND, 0);
			
			Common.log(new Date(cal.getTimeInMillis()).toString());
			
			// A task id from the "type_task" extra edits that stored task; otherwise a new one is made.
			Task t = dbHandler.getTask(getIntent().getIntExtra("type_task", -1));
			if(t == null){
				t = new Task();
			}
			t.setMsg(text);
			t.setTimestamp(cal.getTimeInMillis());
			t.setRepeating(tbRepeating.isChecked());
			if(tbRepeating.isChecked()){
				// The empty-field check above ensures this field holds text when repeating is on.
				// The interval is stored as entered, with no unit conversion in this method.
				long repeatingInterval = Long.parseLong(etRepeating.getText().toString());
				t.setRepeatingInterval(repeatingInterval);
			}
			
			// The alarm is set before the task is saved. The id test below then updates a stored
			// task and inserts a new one.
			alarm.setAlarm(TaskSetActivity.this, t);
			
			if(t.getId() > 0){
				dbHandler.updateTask(t);
			}else{
				dbHandler.addTask(t);
			}
			
			Common.toast(this, "Repeating:"+tbRepeating.isChecked());
		}
		else if(v.getId() == R.id.btnCancelTask){
			// This removes all stored tasks, not just the one being edited, and then cancels the
			// alarm.
			dbHandler.deleteTaskAll();
			alarm.cancelAlarm(TaskSetActivity.this);
		}
	}

	public void didPressBtnNotification(View v){
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("data", "sample test");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces its
		// extras on each press.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle("Naslov1");
		builder.setContentText("Nek text, čas pa je"+new Date());
		builder.setSmallIcon(R.mipmap.ic_launcher);
		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);
		
		Notification notification = builder.build();
		// The default sound and lights are added to the flags the builder produced.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is always 0, so each press replaces the previous notification
		// instead of adding another. Auto-cancel removes it once it is tapped.
		manager.notify(0, notification);
	}
}
