/*
 * Shows tasks from DBHandler in a ListView under one of two tags. Each task whose timestamp falls
 * on today's calendar date is tagged DANES, and every other task is tagged PRIHAJAJOČI.
 * popupateData rebuilds the shared tasksArr in place and notifies the adapter, which wraps that
 * same list, so it redraws. onResume always switches back to today's tasks, and the two tab
 * buttons switch between tags through didPressBtnTask.
 */
package com.evvatec.MojPlus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.Task;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the stored tasks under the chosen tag, today's (DANES) or upcoming (PRIHAJAJOČI).
 */
public class TaskFinalActivity extends AppCompatActivity {

    ListView listView;
    private TaskAdapter adapter;

    private List<Task> tasksArr;
    private DBHandler dbHandler;
    private static final String SORT_DANES = "DANES";
    /**
     * The escape is Č, so the tag reads PRIHAJAJOČI while the source stays ASCII.
     */
    private static final String SORT_PRIHAJAJOCI = "PRIHAJAJO\u010cI";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_task_final);

        listView = findViewById(R.id.lvTask);
        dbHandler = DBHandler.getInstance(this);

        // The adapter holds this very list, so popupateData must change it in place with clear and
        // add rather than assign a new list.
        tasksArr = new ArrayList<>();
        adapter = new TaskAdapter(this, R.layout.row_task_final, tasksArr);
        listView.setAdapter(adapter);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, such as after adding a task, so new rows appear and
        // the view resets to today's tab.
        popupateData(SORT_DANES);
    }

    public void didPressBtnAddTask(View v) {
        switch (v.getId()) {
            // Taps on imgBack do nothing here; any other view wired to this handler opens
            // TaskSetDataActivity.
            case R.id.imgBack:
                break;
            default:
                startActivity(new Intent(this, TaskSetDataActivity.class));
                break;
        }
    }

    private void popupateData(String currentHeader) {
        tasksArr.clear();
        // Year, zero-based month and day are read in the default time zone, the same way each task
        // timestamp is split below, so a task at 23:30 local time today counts as DANES.
        Calendar c = Calendar.getInstance();

        int curYear = c.get(Calendar.YEAR);
        int curDay = c.get(Calendar.DAY_OF_MONTH);
        int curMonth = c.get(Calendar.MONTH);


        c.add(Calendar.DATE, 1);

        int tomorrowYear = c.get(Calendar.YEAR);
        int tomorrowDay = c.get(Calendar.DAY_OF_MONTH);
        int tomorrowMonth = c.get(Calendar.MONTH);

        Common.log("ld:" + DateHelper.getLastDayOfWeek());

        List<Task> taskFullArr = dbHandler.getTasksAll();

        // Headers are written onto the Task objects returned by getTasksAll; past dates as well as
        // future ones get PRIHAJAJOČI.
        for (Task t : taskFullArr) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(t.getTimestamp());
            int year = cal.get(Calendar.YEAR);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            if (curYear == year && curDay == day && curMonth == month) {
                t.setHeader(SORT_DANES);
            } else {
                t.setHeader(SORT_PRIHAJAJOCI);
            }
        }

        // Only the tasks under the chosen header are added, in the order getTasksAll returned
        // them.
        for (Task t : taskFullArr) {
            if (t.getHeader().equals(SORT_DANES) && currentHeader.equals(SORT_DANES)) {
                tasksArr.add(t);
            } else if (t.getHeader().equals(SORT_PRIHAJAJOCI) && currentHeader.equals(SORT_PRIHAJAJOCI)) {
                tasksArr.add(t);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Views with any other id are ignored.
     */
    public void didPressBtnTask(View v) {
        switch (v.getId()) {
            case R.id.btnTodayTask:
                popupateData(SORT_DANES);
                break;

            case R.id.btnUpcommingTask:
                popupateData(SORT_PRIHAJAJOCI);
                break;
        }
    }

    class TaskAdapter extends ArrayAdapter {

        public TaskAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.row_task_final, parent, false);

            Button btnEdit = rowView.findViewById(R.id.imgEdit);

            TextView tvDate = rowView.findViewById(R.id.tvDate);
            TextView tvText = rowView.findViewById(R.id.tvText);

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final so this listener can read the row's task when clicked; the
                    // button only logs the message.
                    Task t = tasksArr.get(position);

                    Common.log("selected:" + t.getMsg());
                }
            });

            Task t = tasksArr.get(position);
            tvDate.setText(DateHelper.getDateTask(t.getTimestamp()));
            tvText.setText(t.getMsg());

            return rowView;
        }
    }
}
