/*
 * Builds a day-by-day list for the current month and lets the user expand a day into its stored
 * tasks, alongside a ViewPager of WeekFragment pages and a week-number header. setViews fills
 * dateTaskArr with day rows of type 0. Tapping a day row strips any task rows of type 1 and
 * inserts that day's tasks beneath it, and tapping a task row opens TaskSetActivity. dateTaskArr
 * is shared by the click handler, showTasksForCell and CalendarAdapter. The pager's page count
 * lives in the static NUM_PAGES, which addFragment raises.
 */
package com.evvatec.MojPlus.activity;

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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.evvatec.MojPlus.R;
import com.evvatec.MojPlus.fragment.WeekFragment;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.helper.DBHandler;
import com.evvatec.MojPlus.helper.DateHelper;
import com.evvatec.MojPlus.model.DateTask;
import com.evvatec.MojPlus.model.Task;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TaskMainActivity extends FragmentActivity {

    private TextView tvWeekDisplay;
    /**
     * Static, so the count raised by addFragment is shared by all instances and survives activity
     * recreation within the same process.
     */
    private static int NUM_PAGES = 2;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ListView listView;
    private CalendarAdapter adapter;

    private List<DateTask> dateTaskArr;

    /**
     * Week number shown in tvWeekDisplay; it is set from the clock in onResume and lowered by the
     * back button.
     */
    private int weekOfYear;
    /**
     * Intent extra key under which the tapped task's id is passed to TaskSetActivity.
     */
    public static final String TYPE_TASK = "type_task";
    private DBHandler dbHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_task_main);

        tvWeekDisplay = findViewById(R.id.tvWeekDisplay);


        listView = findViewById(R.id.listViewTask);

        dateTaskArr = new ArrayList<>();
        adapter = new CalendarAdapter(this, R.layout.row_task_week, dateTaskArr);
        listView.setAdapter(adapter);
        // setViews needs the list adapter already set, since it fills dateTaskArr and notifies
        // adapter.
        setViews();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DateTask dt = dateTaskArr.get(position);
                int type = dt.getType();

                // Type 0 is a day row; type 1 is a task row inserted by showTasksForCell.
                if (type == 0) {
                    showTasksForCell(position);
                } else {
                    // Scans all tasks and starts TaskSetActivity for each one whose id equals the
                    // row's task id.
                    List<Task> taskFullArr = dbHandler.getTasksAll();
                    for (Task task : taskFullArr) {
                        if (dt.getTaskId() == task.getId()) {
                            Intent i = new Intent(TaskMainActivity.this, TaskSetActivity.class);
                            i.putExtra(TYPE_TASK, task.getId());
                            startActivity(i);

                        }
                    }
                }
            }
        });


        // Assigned after the click listener is registered; the listener only reads it when a click
        // arrives, after onCreate has returned.
        dbHandler = DBHandler.getInstance(this);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Common.log("onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the week number on each resume, discarding any steps made with the back button.
        initCurrenWeek();
    }

    private void initCurrenWeek() {
        Calendar now = Calendar.getInstance();
        // WEEK_OF_YEAR follows the default locale's first day of week and minimal days in the
        // first week, so the number shown can differ between locales.
        weekOfYear = now.get(Calendar.WEEK_OF_YEAR);
        displayWeekOfYear();
        now.set(Calendar.WEEK_OF_YEAR, weekOfYear + 1);
    }

    private void displayWeekOfYear() {
        tvWeekDisplay.setText(String.format("%d. TEDEN", weekOfYear));
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }


    private void setViews() {
        Calendar c = Calendar.getInstance();
        int weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH);
        int curDay = c.get(Calendar.DAY_OF_MONTH);

        // Used only to get the month length, such as 30 for April or 29 for a leap-year February.
        GregorianCalendar cal = new GregorianCalendar(curYear, curMonth, curDay);

        int numMonthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        tvWeekDisplay.setText(String.format("%d. TEDEN", weekOfYear));

        // The list starts the day before today and runs up to and including the month's last day.
        // On the 15th of a 30-day month that is days 14 to 30, 17 rows, with the 15th flagged as
        // today.
        int i = curDay - 1;
        while (i <= numMonthDays) {

            cal = new GregorianCalendar(curYear, curMonth, i);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is passed to
            // DateHelper.getDayInSlo2 for the row's day name.
            int diw = cal.get(Calendar.DAY_OF_WEEK);
            Common.log("i:" + i + " diw:" + diw);
            DateTask dt = new DateTask();
            dt.setType(0);
            dt.setDay(DateHelper.getDayInSlo2(diw));
            // MONTH is zero-based, hence curMonth + 1 in the label: MONTH 3 gives labels like
            // 14.4.<year>. setiMonth keeps the zero-based value for comparison with task
            // timestamps.
            dt.setDate(i + "." + (curMonth + 1) + "." + curYear);
            dt.setiYear(curYear);
            dt.setiMonth(curMonth);
            dt.setiDay(i);

            if (i == curDay) {
                dt.setToday(true);
            }

            dateTaskArr.add(dt);
            i++;
        }


        adapter.notifyDataSetChanged();
    }

    private void showTasksForCell(int position) {
        // Removes all existing task rows first. The i-- keeps the element that shifts into slot i
        // from being skipped, and a row removed above the tapped day moves its position up.
        for (int i = 0; i < dateTaskArr.size(); i++) {
            int type = dateTaskArr.get(i).getType();
            if (type == 1) {
                dateTaskArr.remove(i);
                if (i < position) {
                    position--;
                }
                i--;
            }
        }

        // After the removals, position again points at the tapped day row.
        DateTask selecteDayTask = dateTaskArr.get(position);

        int cellDay = selecteDayTask.getiDay();
        int cellMonth = selecteDayTask.getiMonth();
        int cellYear = selecteDayTask.getiYear();

        List<Task> taskFullArr = dbHandler.getTasksAll();

        for (Task t : taskFullArr) {
            long timestamp = t.getTimestamp();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);

            int curDay = cal.get(Calendar.DAY_OF_MONTH);
            int curMonth = cal.get(Calendar.MONTH);
            int curYear = cal.get(Calendar.YEAR);

            // A task matches the day by year, zero-based month and day of month in the default
            // time zone.
            if (cellDay == curDay && cellMonth == curMonth && cellYear == curYear) {

                DateTask dt = new DateTask();
                dt.setType(1);
                dt.setDate(t.getMsg());
                dt.setTaskId(t.getId());
                // Each match is inserted directly below the day, pushing earlier matches down, so
                // tasks A then B from getTasksAll show as day, B, A.
                dateTaskArr.add(position + 1, dt);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void didPressBtnTask(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                Common.toast(this, "Back");
                // Jumps the pager to its first page and shows the previous week number; the day
                // list is left unchanged.
                mPager.setCurrentItem(0);
                weekOfYear--;
                displayWeekOfYear();
                break;

            case R.id.btnForward:
                Common.toast(this, "Forward");
                addFragment();
                break;

            case R.id.btnSetTask:
                startActivity(new Intent(this, TaskSetActivity.class));
                break;
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            Bundle bundle = new Bundle();
            // Each page's WeekFragment gets its pager position under the index argument.
            bundle.putInt("index", i);
            Common.log("index:" + i);
            Fragment fr = new WeekFragment();
            fr.setArguments(bundle); // set arguments to fragment
            return fr;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    private void addFragment() {
        NUM_PAGES++;
        Bundle bundle = new Bundle();
        // Unlike the pager pages, this fragment gets index 1000. A replace transaction tagged
        // fragment_right places it in R.id.fragment_id, removing whatever fragment that container
        // held.
        bundle.putInt("index", 1000);
        Fragment fragmentRight = new WeekFragment();
        fragmentRight.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_id, fragmentRight, "fragment_right");
        transaction.commit();
        // Tells the pager to re-read getCount, which now returns the raised NUM_PAGES.
        mPagerAdapter.notifyDataSetChanged();

    }


    // //////// //////// //////// //////// //////// //////// //////// ////////
    // //////// //////// //////// //////// //////// //////// //////// ////////
    // //////// //////// //////// MAIN ADAPTER //////// //////// //////// ////////
    // //////// //////// //////// //////// //////// //////// //////// ////////
    // //////// //////// //////// //////// //////// //////// //////// ////////

    class CalendarAdapter extends ArrayAdapter {

        public CalendarAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; day and task rows share this layout, and a task
            // row shows its message in tvDate.
            View rowView = inflater.inflate(R.layout.row_task_week, parent, false);

            TextView tvDate = rowView.findViewById(R.id.tvDate);
            TextView tvDay = rowView.findViewById(R.id.tvDay);
            ImageView imgDot = rowView.findViewById(R.id.imgDot);

            DateTask dt = dateTaskArr.get(position);

            tvDate.setText(dt.getDate());
            tvDay.setText(dt.getDay());

            // Only the day row built for today has isToday set, so that row alone is gray.
            if (dt.isToday()) {
                rowView.setBackgroundColor(Color.GRAY);
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }
            return rowView;
        }
    }

    public int getWeekOfYear() {
        return weekOfYear;
    }

    /**
     * Stores the week without updating tvWeekDisplay; displayWeekOfYear does that.
     */
    public void setWeekOfYear(int weekOfYear) {
        this.weekOfYear = weekOfYear;
    }
}
