/*
 * Shows a full-screen date and time picker with keyboard entry turned off, and returns the chosen
 * moment as epoch milliseconds in the DATE extra. The incoming DATE extra, or the current time, is
 * split into UTC calendar fields to seed the pickers. Each picker change rebuilds m_Date from all
 * five fields through updateDateTime. OK returns m_Date with RESULT_OK, while Cancel or Back
 * returns RESULT_CANCELED. A "finish" broadcast closes the screen, and onResume and onPause adjust
 * a focus counter on the application object.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePicker extends Activity {

    private Application m_p_Application;
    private Button m_ButtonOk;
    private Button m_ButtonCancel;
    private DatePicker  m_DatePicker;
    private TimePicker  m_TimePicker;
    /**
     * Selected moment in epoch milliseconds, read in UTC; it holds whole minutes from the
     * truncation in onCreate and from updateDateTime.
     */
    private long        m_Date;
    private BroadcastReceiver m_FinishReceiver;

    public static final String DATE = "date";

    private DatePicker.OnDateChangedListener onDateChangedListener =
        new DatePicker.OnDateChangedListener() {
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The time picker's current values are read so that changing the date keeps the chosen
            // hour and minute.
            int hour = m_TimePicker.getCurrentHour();
            int minute = m_TimePicker.getCurrentMinute();
            updateDateTime(year, monthOfYear, dayOfMonth, hour, minute);
        }
    };

    private TimePicker.OnTimeChangedListener onTimeChangedListener =
        new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // The date picker's current values are read so that changing the time keeps the chosen
            // day.
            int year = m_DatePicker.getYear();
            int month = m_DatePicker.getMonth();
            int day = m_DatePicker.getDayOfMonth();
            updateDateTime(year, month, day, hourOfDay, minute);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView in setupViews, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        m_p_Application = (Application) getApplication();

        m_FinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DateTimePicker.this.finish();
            }
        };
        // Android 14 requires an export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED limits this one to broadcasts from the app itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"), RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        }

        // Inflate views
        setupViews();

        // Get date, truncated to the minute
        m_Date = getIntent().getLongExtra(DATE, System.currentTimeMillis());
        // Integer division drops seconds and milliseconds: 90059999 / 60000 = 1500, times 60000
        // gives 90000000.
        m_Date = (m_Date / 60000) * 60000;

        // Fill data
        fillData();

        // Listeners
        setListeners();

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-inflating creates new picker views, so they are reseeded from m_Date to keep the
        // current selection.
        setupViews();

        // Fill data
        fillData();

        // Listeners
        setListeners();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // Increments here and decrements in onPause, so each visible period adds and removes
        // exactly one count.
        m_p_Application.incCounterFocus();

        super.onResume();
    }

     @Override
    protected void onPause() {
         m_p_Application.decCounterFocus();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;

        super.onDestroy();
    }

    private void setupViews() {

        this.setContentView(R.layout.date_time_picker);

        findViews();
        // Walks each picker's whole view tree, because the text fields sit nested inside it.
        setDisabledKeyboardEntry(m_DatePicker);
        setDisabledKeyboardEntry(m_TimePicker);

        m_TimePicker.setIs24HourView(true);
    }

    private void findViews() {
        m_DatePicker = (DatePicker) findViewById(R.id.dateTimePickerDate);
        m_TimePicker = (TimePicker) findViewById(R.id.dateTimePickerTime);
        m_ButtonOk = (Button) findViewById(R.id.dateTimePickerButtonOk);
        m_ButtonCancel = (Button) findViewById(R.id.dateTimePickerButtonCancel);
    }

    /**
     * Disable SoftInput for TextViews
     * Disable key entry
     */
    private void setDisabledKeyboardEntry(ViewGroup parent) {
        // TextViews, including EditText subclasses, get TYPE_NULL so no soft keyboard opens and a
        // null key listener so hardware keys can't edit them; any other ViewGroup is searched
        // recursively.
        int count = parent.getChildCount();
        for(int i=0; i<count; i++) {
            View v = parent.getChildAt(i);
            if (v instanceof TextView) {
                TextView te = (TextView) v;
                te.setInputType(InputType.TYPE_NULL);
                te.setKeyListener(null);
            }
            else if (v instanceof ViewGroup) {
                setDisabledKeyboardEntry((ViewGroup)v);
            }
        }
    }
    
    private void setListeners() {
        m_ButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        m_ButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        // The date listener is not set here because DatePicker.init in fillData attaches it.
        m_TimePicker.setOnTimeChangedListener(onTimeChangedListener);
    }

    private void fillData() {

        // UTC is used on both the splitting and the rebuilding side, so the round trip doesn't
        // shift by the device offset. For example, 90000000 ms gives 1970, month 0 (zero-based, as
        // DatePicker expects), day 2, 01:00.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        calendar.clear();
        calendar.setTimeInMillis(m_Date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        m_DatePicker.init(year, month, day, onDateChangedListener);
        // fillData runs before setListeners, so these setters don't fire onTimeChanged while only
        // the hour is updated.
        m_TimePicker.setCurrentHour(hour);
        m_TimePicker.setCurrentMinute(minute);
    }

    public void save() {
        Intent data = new Intent();
        // m_Date already holds the latest picker values, because each change listener updates it.
        data.putExtra(DateTimePicker.DATE, m_Date);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits cancel to the first event of a held key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back key pressed
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * clear resets milliseconds and the seconds argument is 0, so the result is a whole minute:
     * (1970, 0, 2, 1, 30) gives 91800000.
     */
    private void updateDateTime(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        m_Date = calendar.getTimeInMillis();
    }
}
