/*
 * Shows a tabbed dialog with a date page and a time page, both preset from the Calendar it holds.
 * Set copies the pickers' date, hour and minute into that same Calendar object, zeroes its seconds
 * and reports it with now false. Now reports the Calendar unchanged with now true, and every
 * button then dismisses. setListener must be called before a button is pressed, and onStart sizes
 * the window and the pickers according to screen orientation.
 */
package app.datetime;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import dialog.BaseDialogFragment;
import app.util.UiHelper;

public class DateTimePickerDialog extends BaseDialogFragment implements View.OnClickListener {

    private ViewPager pager;
    private Calendar calendar;
    private DateTimeListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * Builds the centered wrap-content params that onStart later gives margins and applies to both
     * pickers.
     */
    public DateTimePickerDialog(Activity _activity, Calendar calendar, int id) {
        super(_activity);
        this.calendar = calendar;
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * Only views created after this call are preset from the new Calendar, because onCreateView
     * reads it once. Set always writes into whichever Calendar is current at click time.
     */
    public void setCalendar(Calendar calendar, int id) {
        this.calendar = calendar;
    }

    public void setListener(DateTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btSet) {
            // The time picker is in 24-hour mode, so the hour is 0 to 23 and goes straight into
            // HOUR_OF_DAY.
            int hour = timePicker.getCurrentHour();
            int minute = timePicker.getCurrentMinute();
            int year = datePicker.getYear();
            // DatePicker months are zero-based like Calendar.MONTH, so March arrives as 2 and is
            // stored unchanged.
            int month = datePicker.getMonth();
            int day = datePicker.getDayOfMonth();

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            // The caller's own Calendar reference sees these new values, since the object is
            // changed in place rather than copied.
            listener.onDateTimeSet(false,calendar);
        } else if (id == R.id.btNow) {
            // Now passes the Calendar untouched, and the listener decides what now means.
            listener.onDateTimeSet(true,calendar);
        }

        // Reached for every click, so Cancel, which has no branch of its own, simply closes the
        // dialog.
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.dialog_date_time_picker, container, false);

        datePicker = mainView.findViewById(R.id.date_picker);
        timePicker = mainView.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);

        // The pickers start from the Calendar's fields, so a Calendar must be set before the view
        // is created.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        datePicker.updateDate(year, month, day);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        mainView.findViewById(R.id.btNow).setOnClickListener(this);
        mainView.findViewById(R.id.btSet).setOnClickListener(this);
        mainView.findViewById(R.id.btCancel).setOnClickListener(this);

        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.date));
        labels.add(getString(R.string.time));

        // Labels and pages are matched by index, so page1 is the Date tab and page2 the Time tab.
        // Reordering one list without the other mislabels the tabs.
        List<View> views = Arrays.asList(mainView.findViewById(R.id.page1), mainView.findViewById(R.id.page2));

        ViewPagerAdapter adapter = new ViewPagerAdapter(views,labels);

        pager = mainView.findViewById(R.id.pager);

        pager.setAdapter(adapter);

        TabLayout tabLayout = mainView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(1);
            }
        });

        return mainView;
    }

    /**
     * One params object is shared by both pickers. onStart sets its margins for the current
     * orientation and assigns it to each picker, so any change here affects both.
     */
    RelativeLayout.LayoutParams layoutParams;

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // With no dialog window there is nothing to size, so the layout is left as inflated.
        if(dialog == null) return;
        // In portrait the window is full width, the pager is 340 dp tall and the time picker is
        // scaled to 75 percent. The negative top and bottom margins pull both pickers into the
        // pager's height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pager.getLayoutParams().height = UiHelper.dpToPx(getActivity(), 340);
            layoutParams.topMargin = UiHelper.dpToPx(context,-50);
            layoutParams.bottomMargin = UiHelper.dpToPx(context,-50);
            timePicker.setScaleX(0.75f);
            timePicker.setScaleY(0.75f);
        } else {
            // In landscape the pager gets a fixed 420 by 160 dp and the time picker is scaled to
            // 60 percent.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pager.getLayoutParams().width = UiHelper.dpToPx(getActivity(), 420);
            pager.getLayoutParams().height = UiHelper.dpToPx(getActivity(), 160);
            layoutParams.topMargin = UiHelper.dpToPx(context,-36);
            layoutParams.bottomMargin = UiHelper.dpToPx(context,-50);
            timePicker.setScaleX(0.6f);
            timePicker.setScaleY(0.6f);
        }

        datePicker.setLayoutParams(layoutParams);
        timePicker.setLayoutParams(layoutParams);
        // Each start opens on the Date tab, without the slide animation.
        pager.setCurrentItem(0,false);
    }
}
