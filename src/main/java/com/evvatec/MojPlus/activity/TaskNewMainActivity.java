/*
 * Shows the stored tasks in a sticky-header list with two views: reminders (type 0) grouped into
 * past, today and upcoming, and the plain task list (type 1) under a single header. The field
 * tasksArr is the list the inner adapter reads directly, so each populate method clears and
 * refills it and then calls notifyDataSetChanged. onResume reloads whichever view currentView
 * names. A receiver registered in onStart and removed in onStop refreshes the reminders when a
 * task rings, and shows or hides the alarm-clock panel. Tapping a row shows its message in an
 * alert panel, and the edit and add buttons open TaskSetDataActivity in edit or create mode.
 */
package com.evvatec.MojPlus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.service.DEAlarmService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TaskNewMainActivity extends AppCompatActivity{
	
	/**
	 * This extra key and its two values tell TaskSetDataActivity whether to create a task or to
	 * edit the one whose id is sent under TASK_MODE_EDIT_ID.
	 */
	public static final String TASK_MODE = "taskMode";
	public static final int TASK_MODE_CREATE = 0;
	public static final int TASK_MODE_EDIT = 1;
	public static final String TASK_MODE_EDIT_ID = "editId";
	
	/**
	 * These are the header labels stored on each Task by setHeader. getHeaderId compares rows
	 * against them to group the list, so changing a value here changes the grouping as well as the
	 * visible text.
	 */
	private static final String SORT_PRETEKLI = "Pretekli";
	private static final String SORT_DANES = "Danes";
	private static final String SORT_PRIHAJAJOCI = "Prihajajoči";
	private static final String SORT_SEZNAM_OPRAVIL = "SEZNAM OPRAVIL";
	
	/**
	 * It is set only when leaving by back or by the back or cancel control. onPause reads it to
	 * pick the closing animation, and onResume clears it so that leaving for another screen keeps
	 * the default transition.
	 */
	private boolean isBackAnimation;
	
	private Typeface fontMd, fontReg;
	
	private DBHandler dbHandler;
	
	private TextView tvTitle;
	private TextView tvSubtitle;
	private LinearLayout llAlert, llAlertButtons, llAlertAlarmClock;
	private TextView tvAlert, tvAlertButtons, tvAlertClock;
	private Button btnReminder, btnTask;
	
	private TextView tvNoData;
	
	/**
	 * MyAdapter indexes this list directly. It is cleared and refilled in place rather than
	 * replaced, so the adapter always reads the same list object.
	 */
	private List<Task> tasksArr;
	private StickyListHeadersListView stickyList;
	private MyAdapter adapter;
	/**
	 * The edit-button listener inside the adapter uses this to start TaskSetDataActivity.
	 */
	private Context context;

	/**
	 * A new receiver is created on each onStart and unregistered in onStop, so broadcasts arrive
	 * only between those two calls.
	 */
	private BroadcastReceiver _broadcastReceiver; //onStart
	
	private int currentView; //0=opomniki, 1=opravila
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_new_main_task);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
		llAlert = (LinearLayout) findViewById(R.id.llAlert);
		tvAlert = (TextView) findViewById(R.id.tvAlert);
		llAlertButtons = (LinearLayout) findViewById(R.id.llAlertButtons);
		tvAlertButtons = (TextView) findViewById(R.id.tvAlertButtons);
		llAlertAlarmClock = (LinearLayout) findViewById(R.id.llAlertAlarmClock);
		tvAlertClock = (TextView) findViewById(R.id.tvAlertClock);
		btnReminder = (Button) findViewById(R.id.btnReminder);
		btnTask = (Button) findViewById(R.id.btnTask);
		
		dbHandler = DBHandler.getInstance(this);
		tasksArr = new ArrayList<Task>();
		
		context = this;
		
		// Long messages scroll inside the alert text view instead of making the panel grow.
		tvAlert.setMovementMethod(new ScrollingMovementMethod());
		
		//new scroll table
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		stickyList = (StickyListHeadersListView) findViewById(R.id.list);
		adapter = new MyAdapter(this);
		stickyList.setAdapter(adapter);
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes tasksArr, which matches the rows shown because getCount and
				// getView read the same list.
				Task t = tasksArr.get(position);
				Common.log("row_selected:"+t.getMsg());
				showAlert(t);
			}
		});
		
		setFonts();
		
		// The activity starts in the reminders view. The rows themselves are loaded in onResume,
		// which always follows onCreate.
		currentView = 0;
	}
	
	private void setFonts() {
		fontMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
		fontReg = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
		
		tvTitle.setTypeface(fontMd);
		tvSubtitle.setTypeface(fontMd);
		tvNoData.setTypeface(fontMd);
		tvAlert.setTypeface(fontReg);
		btnReminder.setTypeface(fontMd);
		btnTask.setTypeface(fontMd);
		
		tvAlert.setTypeface(fontReg);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		_broadcastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        // A ringing task refreshes the list only while the reminders view is showing; the
		        // task-list view is left as it is.
		        if (intent.getAction().compareTo("taskIsRinging") == 0) {
		        	if(currentView == 0){
		        		popupateData(0);
		        	}
		        }
		        else if(intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging") == 0){
		        	alertAlarmClock();
		        }
		        else if(intent.getAction().compareTo("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging") == 0){
		        	llAlertButtons.setVisibility(View.GONE);
		        	llAlertAlarmClock.setVisibility(View.GONE);
		        }
		    }
		};
		IntentFilter filterTaskIsRinging = new IntentFilter("taskIsRinging");
		IntentFilter filterAlarmClockIsRinging = new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging");
		IntentFilter filteralarmClockStopRinging = new IntentFilter("com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging");
		// One receiver instance is registered for all three filters, so the single
		// unregisterReceiver call in onStop removes it for all of them.
		registerReceiver(_broadcastReceiver, filterTaskIsRinging);
		registerReceiver(_broadcastReceiver, filterAlarmClockIsRinging);
		registerReceiver(_broadcastReceiver, filteralarmClockStopRinging);
		
		// Broadcasts sent while the activity was stopped are not received, so the current sound
		// state is checked here to show the alarm panel on return.
		if(DEAlarmService.isPlayingSound){
			alertAlarmClock();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		isBackAnimation = false;
		
		// The list is reloaded from the database on every resume, so changes made in
		// TaskSetDataActivity appear on return.
		popupateData(currentView);
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // The transition is replaced only after a back press or after finish from the back or
        // cancel control.
        if(isBackAnimation){
        	overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		if(_broadcastReceiver != null){
			unregisterReceiver(_broadcastReceiver);
		}
	}
	
	/**
	 * The exit is marked as back navigation before the activity finishes, so onPause applies the
	 * back animation.
	 */
	public void onBackPressed() {
		isBackAnimation = true;
		super.onBackPressed();
	}
	
	/**
	 * Listeners
	 */
	public void didPressBtnAddTask(View v){
		// One click handler serves the back image, the cancel area and the add button. Any other
		// view id opens the form in create mode.
		if(v.getId() == R.id.imgBack || v.getId() == R.id.llCancel){
			isBackAnimation = true;
			finish();
		}
		else{
			Intent i = new Intent(this, TaskSetDataActivity.class);
			i.putExtra(TASK_MODE, TASK_MODE_CREATE);
			startActivity(i);
		}
	}
	
	public void didPressBtnTask(View v){
		// Each button switches to the other view. btnReminder is visible only in the task-list
		// view and loads the reminders; btnTask is visible only in the reminders view and loads
		// the task list.
		switch (v.getId()) {
			case R.id.btnReminder:
				popupateDataTasks();
				break;
			case R.id.btnTask:
				popupateDataNotes();
				break;

			default:
				break;
		}
	}
	
	/**
	 * Data
	 */
	
	private void popupateData(int _currentView){
		
		// A value other than 0 or 1 leaves the list unchanged.
		switch (_currentView) {
			case 0:
				popupateDataTasks();
				break; 
			case 1:
				popupateDataNotes();
				break;

			default:
				break;
		}
	}
	
	/**
	 * This loads every task, skips type 1, and labels each remaining task with a header. It then
	 * copies the type-0 tasks into tasksArr in three passes, so the order is past, today,
	 * upcoming, with each group keeping the database order. For example, at 14:00 on 10 May a task
	 * at 09:00 that day is today, one on 11 May is upcoming, and one on 9 May is past.
	 */
	private void popupateDataTasks(){
		currentView = 0;
		btnReminder.setVisibility(View.GONE);
		btnTask.setVisibility(View.VISIBLE);
		tvSubtitle.setText("OPRAVILA Z OPOMNIKOM");
		
		tasksArr.clear();
		
		//danes
		Calendar c_now = Calendar.getInstance();
		// Now and each task time are compared by their own year, month and day.
		int nowYear = c_now.get(Calendar.YEAR);
		int nowMonth = c_now.get(Calendar.MONTH);
		int nowDay = c_now.get(Calendar.DAY_OF_MONTH);
		Common.log("danes je:"+nowYear+"-"+nowMonth+"-"+nowDay);
		
		ArrayList<Task> taskFullArr = dbHandler.getTasksAll();
		for (Task t : taskFullArr) {
			if(t.getType() == 1){continue;}//preskoci seznam opravil
			Date d = new Date(t.getTimestamp());	
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t.getTimestamp());
			Common.log(d.toString());
			int taskYear = c.get(Calendar.YEAR);
			int taskMonth = c.get(Calendar.MONTH);
			int taskDay = c.get(Calendar.DAY_OF_MONTH);
			Common.log("task date:"+taskYear+"-"+taskMonth+"-"+taskDay);
			
			// Same calendar day counts as today, whatever the time. Other tasks are split by exact
			// millisecond comparison with now.
			if( nowYear == taskYear && nowMonth == taskMonth && nowDay == taskDay){
				t.setHeader(SORT_DANES);
				Common.log("sort_danes:"+t.getMsg());
			}
			//prihajajoci
			else if( c_now.getTimeInMillis() < c.getTimeInMillis()){
				t.setHeader(SORT_PRIHAJAJOCI);
				Common.log("sort_prihajajoci:"+t.getMsg());
			}
			//pretekli
			else if( c_now.getTimeInMillis() > c.getTimeInMillis()){
				t.setHeader(SORT_PRETEKLI);
				Common.log("sort_pretekli:"+t.getMsg());
			}
		}
		for (Task t : taskFullArr) {
			// The type test comes first in each condition, so getHeader is never called on the
			// type-1 tasks that the labelling loop skipped.
			if(t.getType() == 0 && t.getHeader().equals(SORT_PRETEKLI)){
				tasksArr.add(t);
			}
		}
		for (Task t : taskFullArr) {
			if(t.getType() == 0 && t.getHeader().equals(SORT_DANES)){
				tasksArr.add(t);
			}
		}
		for (Task t : taskFullArr) {
			if(t.getType() == 0 && t.getHeader().equals(SORT_PRIHAJAJOCI)){
				tasksArr.add(t);
			}
		}
		// The adapter is notified before the search below, so the list already holds the new rows
		// when setSelection scrolls.
		adapter.notifyDataSetChanged();
		
		// This holds the index of the first row labelled today. It stays -1 when there is none,
		// and then the list is not scrolled.
		int idx_danes = -1;
		int size = tasksArr.size();
		for (int i = 0; i < size; i++) {
			Task t = tasksArr.get(i);
			if(t.getType() == 0 && t.getHeader().equals(SORT_DANES)){
				idx_danes = i;
				break;
			}
		}
		
		if(idx_danes > -1){
			// The list scrolls so the today group sits at the top, with the past reminders above
			// it.
			stickyList.setSelection(idx_danes);
		}
		
		checkIfEmptyDataSource();
	}
	
	private void popupateDataNotes(){
		currentView = 1;
		btnReminder.setVisibility(View.VISIBLE);
		btnTask.setVisibility(View.GONE);
		tvSubtitle.setText(SORT_SEZNAM_OPRAVIL);
		
		tasksArr.clear();
		ArrayList<Task> taskFullArr = dbHandler.getTasksAll();
		for (Task t : taskFullArr) {
			if(t.getType() == 0){continue;}//preskoci opomnike
			// Every remaining task gets the same label, so getHeaderId returns 2 for every row and
			// a single header covers the list. getHeaderView leaves that header blank because
			// these tasks are not type 0.
			t.setHeader(SORT_SEZNAM_OPRAVIL);
			tasksArr.add(t);
		}
		adapter.notifyDataSetChanged();
		checkIfEmptyDataSource();
	}
	
	/**
	 * Helpers
	 */
	private void checkIfEmptyDataSource(){
		// When the list is empty, the no-data text replaces it. The message depends on
		// currentView, and for any other value the previous text stays.
		if(tasksArr.isEmpty()){
			stickyList.setVisibility(View.GONE);
			tvNoData.setVisibility(View.VISIBLE);
			
			switch (currentView) {
				case 0:
					tvNoData.setText("Trenutno še nimate nobenega opomnika. Če ga želite dodati, kliknite ikono +.");
					break; 
				case 1:
					tvNoData.setText("Trenutno še nimate nobenega opravila. Če ga želite dodati, kliknite ikono +.");
					break;
				default:
					
					break;
			}
		}
		else{
			stickyList.setVisibility(View.VISIBLE);
			tvNoData.setVisibility(View.GONE);
		}
	}

	/**
	 * UI
	 */
	public void didPressBtnCloseAlert(View v){
		llAlert.setVisibility(View.GONE);
		llAlertButtons.setVisibility(View.GONE);
		llAlertAlarmClock.setVisibility(View.GONE);
		// Every close button hides all three panels. Only the alarm-off and yes buttons also stop
		// DEAlarmService.
		if(v.getId() == R.id.flAlertAlarmOff || v.getId() == R.id.flAlertYES){
			Intent intent = new Intent(getBaseContext(), DEAlarmService.class);
			stopService(intent);
		}
	}
	
	/**
	 * Only the message text is set here; the panel stays open until didPressBtnCloseAlert hides
	 * it.
	 */
	private void showAlert(Task t){
		llAlert.setVisibility(View.VISIBLE);
		tvAlert.setText(t.getMsg());
	}
	
	/**
	 * This is called from the alarm-ringing broadcast, and from onStart when the service is
	 * already playing. It is hidden again by the stop broadcast or by a close button.
	 */
	private void alertAlarmClock(){
		llAlertAlarmClock.setVisibility(View.VISIBLE);
		tvAlertClock.setText("Budilka - alarm! Izklopi?");
	}
	
	private void luka(){
        long utcTimeMilis = System.currentTimeMillis();
        Calendar utcCal = Calendar.getInstance();
        utcCal.setTimeInMillis(utcTimeMilis);
        utcCal.add(Calendar.MONTH, 1);
        
        Common.log(new Date(utcTimeMilis).toString());
        String str = utcCal.get(Calendar.YEAR)+"-"+utcCal.get(Calendar.MONTH)+"-"+utcCal.get(Calendar.DAY_OF_MONTH);
        Common.log(str);
	}

    /**
     * table for scrolling
     */
    class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tasksArr.size();
        }

        @Override
        public Object getItem(int position) {
            // This returns the row's header label, not the Task; the adapter reads its tasks from
            // tasksArr instead.
            return tasksArr.get(position).getHeader();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new view is inflated only when none is given, and its child
            // views are cached in a ViewHolder tag so later calls skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.test_list_item_layout, parent, false);
                holder.rlWrapper = (RelativeLayout) convertView.findViewById(R.id.rlWrapper);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.edit = (Button) convertView.findViewById(R.id.edit);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.date.setTypeface(fontReg);
            holder.text.setTypeface(fontReg);
            holder.edit.setTypeface(fontMd);

            //set the data to be displayed
            Task t = tasksArr.get(position);

            Common.log("getView:"+t.getHeader()+"::::"+t.getMsg());
            String text;
            // Reminders (type 0) show the date and time from their timestamp. Other types show
            // only the message and set the date to empty, which also clears a date left over in a
            // recycled row.
            if(t.getType() == 0){
                holder.date.setText(DateHelper.getDateTask(t.getTimestamp()));

                String time = DateHelper.getTimeTask(t.getTimestamp());
                text = time+" "+t.getMsg();
            }
            else{
                holder.date.setText("");
                text = t.getMsg();
            }
            holder.text.setText(text);

            // A new listener is set on each bind, so a recycled button opens the task at its
            // current position. The task is looked up in tasksArr at click time.
            holder.edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Task task = tasksArr.get(position);
					Common.log(task.getMsg());
					
					Intent i = new Intent(context, TaskSetDataActivity.class);
					i.putExtra(TASK_MODE, TASK_MODE_EDIT);
					i.putExtra(TASK_MODE_EDIT_ID, task.getId());
					startActivity(i);
				}
			});
            
            // Colour codes 0 to 5 pick the row background. Any other code leaves the background as
            // it was.
            switch (t.getColor()) {
                case 0:
                    holder.rlWrapper.setBackgroundColor(Color.WHITE);
                    break;
                case 1:
                    holder.rlWrapper.setBackgroundColor(getResources().getColor(R.color.task_yellow));
                    break;
                case 2:
                    holder.rlWrapper.setBackgroundColor(getResources().getColor(R.color.task_orange));
                    break;
                case 3:
                    holder.rlWrapper.setBackgroundColor(getResources().getColor(R.color.task_red));
                    break;
                case 4:
                    holder.rlWrapper.setBackgroundColor(getResources().getColor(R.color.task_purple));
                    break;
                case 5:
                    holder.rlWrapper.setBackgroundColor(getResources().getColor(R.color.task_green));
                    break;

                default:
                    break;
            }

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            holder.text.setTypeface(fontReg);

            //set header text
            Task t = tasksArr.get(position);
            Common.log("header:"+t.getHeader()+" ->"+t.getMsg());
            // Only reminders show their header label; the single header of the task-list view has
            // blank text.
            if(t.getType() == 0 ){
                holder.text.setText(t.getHeader());
            }
            else{
                holder.text.setText("");
            }

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            Task t = tasksArr.get(position);
            if(t.getHeader().equals(SORT_PRETEKLI)){
                return 0;
            }
            else{
                if(t.getHeader().equals(SORT_DANES)){
                    return 1;
                }
                else{
                    return 2;
                }
            }
        }

        class HeaderViewHolder {
            TextView text;
        }

        class ViewHolder {
            TextView date;
            TextView text;
            Button edit;
            RelativeLayout rlWrapper;
        }
    }
}
