/*
 * Shows the current week as a list of day cells and lets the user expand a day to list the stored
 * tasks whose timestamp falls on it. onCreateView builds the list and adapter over one shared
 * dateTaskArr, then setViews fills it with day cells (type 0). Tapping a day cell calls
 * showTasksForCell, which drops every task row (type 1) and inserts that day's tasks right below
 * the cell. Tapping a task row opens TaskSetActivity for that task's id. The inner adapter renders
 * every row from dateTaskArr by position, so each change to the list is followed by
 * notifyDataSetChanged.
 */
package com.evvatec.MojPlus.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.activity.TaskSetActivity;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.DateTask;
import com.evvatec.MojPlus.model.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class WeekFragment extends Fragment {

    private ListView listView;
    private CalendarAdapter adapter;

    public WeekFragment() {
        // Required empty public constructor
    }

    /**
     * Backing list for the adapter, holding day cells (type 0) and task rows (type 1) in display
     * order. The fragment edits it directly rather than through the adapter.
     */
    private List<DateTask> dateTaskArr;
    private DBHandler dbHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_week, container, false);

        listView = (ListView) v.findViewById(R.id.listViewWeek);
        dateTaskArr = new ArrayList<DateTask>();
        adapter = new CalendarAdapter(getActivity(), R.layout.row_task_week, dateTaskArr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DateTask dateTask = dateTaskArr.get(position);

                // Type 0 is a day cell; anything else is a task row carrying a task id.
                if (dateTask.getType() == 0) {
                    showTasksForCell(position);
                } else {
                    // Looks the task up by id among all stored tasks. dbHandler is assigned
                    // further down in onCreateView, which runs before any click can arrive.
                    List<Task> tasks = dbHandler.getTasksAll();
                    for (Task task : tasks) {
                        if (dateTask.getTaskId() == task.getId()) {
                            Intent intent = new Intent(getActivity(), TaskSetActivity.class);
                            intent.putExtra("type_task", task.getId());
                            startActivity(intent);
                        }
                    }
                }

            }
        });
        dbHandler = DBHandler.getInstance(getActivity());
        setViews();


        // The "index" argument is only logged; it does not change what is shown.
        Bundle b = getArguments();
        if (b != null) {
            int fIndex = b.getInt("index");
            Common.log("fIndex:" + fIndex);
        } else {
            Common.log("findex no");
        }

        return v;
    }

    private void setViews() {
        Calendar c = Calendar.getInstance();
        int week = c.get(Calendar.WEEK_OF_YEAR);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // This midnight calendar for today's date is used only to get the month's day count.
        Calendar calendar = new GregorianCalendar(year, month, day);
        int maxD = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int fday = c.getFirstDayOfWeek();
        Common.log("fday:" + fday);
        // Walks every day of the current month and keeps those in the same WEEK_OF_YEAR as today.
        // Days of this week that fall in the previous or next month are therefore not listed.
        for (int i = 1; i <= maxD; i++) {
            Calendar cal = new GregorianCalendar(year, month, i);
            if (week == cal.get(Calendar.WEEK_OF_YEAR))
            {
                int diw = cal.get(Calendar.DAY_OF_WEEK);
                Common.log("i:" + i + " diw:" + diw);

                DateTask dateTask = new DateTask();
                dateTask.setType(0);
                dateTask.setDay(DateHelper.getDayInSlo2(diw));
                // Calendar.MONTH is zero-based, hence month + 1: day 5 with MONTH 2 gives "5.3."
                // followed by the year.
                dateTask.setDate(i + "." + (month + 1) + "." + year);
                dateTask.setiYear(year);
                dateTask.setiMonth(month);
                dateTask.setiDay(i);

                // Only the cell for today's day of month is flagged, and the adapter paints that
                // row gray.
                if (i == day) {
                    dateTask.setToday(true);
                }

                dateTaskArr.add(dateTask);

            }
        }

        adapter.notifyDataSetChanged();

    }


    /**
     * Collapses any expanded day and expands the given one. Clicking the same day again removes
     * and re-adds the same rows rather than collapsing them.
     */
    private void showTasksForCell(int position) {
        // remember the clicked cell, removing the task rows may shift its index
        DateTask dateTask = dateTaskArr.get(position);
        for (int i = 0; i < dateTaskArr.size(); i++) {
            // Decrementing i after a removal makes the element that shifted into slot i get
            // checked too.
            if (dateTaskArr.get(i).getType() == 1) {
                dateTaskArr.remove(i);
                i--;
            }
        }
        // Example: [day A, task, task, day B] with B clicked at 3 becomes [day A, day B] after
        // removal. B's index is now 1, so its tasks go in at 2.
        position = dateTaskArr.indexOf(dateTask);
        int day = dateTask.getiDay();
        int month = dateTask.getiMonth();
        int year = dateTask.getiYear();

        List<Task> tasks = dbHandler.getTasksAll();
        for (Task task : tasks) {
            long timestamp = task.getTimestamp();
            // Each timestamp is split into day, month and year in the device's default time zone
            // and compared with the cell's stored values.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            int sDay = calendar.get(Calendar.DAY_OF_MONTH);
            int sMonth = calendar.get(Calendar.MONTH);
            int sYear = calendar.get(Calendar.YEAR);

            if (day == sDay && month == sMonth && year == sYear) {
                DateTask d = new DateTask();
                d.setType(1);
                d.setDate(task.getMsg());
                d.setTaskId(task.getId());
                // Every match is inserted directly below the cell, so the tasks end up in the
                // reverse of the order getTasksAll returned them.
                dateTaskArr.add(position + 1, d);
            }
        }


        adapter.notifyDataSetChanged();

    }


    class CalendarAdapter extends ArrayAdapter {

        public CalendarAdapter(Context context, int resource, List dataArr) {
            super(context, resource, dataArr);
        }

        /**
         * Inflates a fresh row on every call, ignoring convertView, and reads the item from
         * dateTaskArr by position. For a task row the task's message, stored as its date, fills
         * the date field.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(
                    R.layout.row_task_week, parent, false);

            TextView tvDate = (TextView) row.findViewById(R.id.tvDate);
            TextView tvDay = (TextView) row.findViewById(R.id.tvDay);
            ImageView imgDot = (ImageView) row.findViewById(R.id.imgDot);
            DateTask dateTask = dateTaskArr.get(position);

            tvDate.setText(dateTask.getDate());
            tvDay.setText(dateTask.getDay());

            if (dateTask.isToday()) {
                row.setBackgroundColor(Color.GRAY);
            } else {
                row.setBackgroundColor(Color.WHITE);
            }


            return row;
        }
    }


}
