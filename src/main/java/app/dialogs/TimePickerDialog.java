/*
 * Bottom-sheet picker for hour, minute, second and millisecond, built on ButtonDialog with one
 * WheelView per field. populateItems fills the wheels with zero-padded labels whose position
 * equals their value. The setters select a value by passing it as the wheel position, and the
 * wheel callbacks recover the number by parsing the label's leading digits. The four int fields
 * hold the current choice; confirm hands them to a TimeListener, and the cancel button or a system
 * cancel calls its onCancel. showTimePicker sets values only after construction has populated the
 * wheels.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.WheelView;

import app.resources.ResId;
import app.resources.ResLayout;
import app.resources.ResString;
import resources.ResStyle;

import logging.Logger;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TimePickerDialog extends ButtonDialog implements DialogInterface.OnCancelListener
{
    private static final Logger LOG = Logger.getLogger(TimePickerDialog.class);
    private WheelView hourWheel = null;
    private WheelView minuteWheel = null;
    private WheelView secondWheel = null;
    private WheelView millisWheel = null;

    private TextView hourLabel = null;
    private TextView minuteLabel = null;
    private TextView secondLabel = null;

    private List<String> hourItems = new ArrayList<String>();
    private List<String> minuteItems = new ArrayList<String>();
    private List<String> secondItems = new ArrayList<String>();
    private List<String> millisItems = new ArrayList<String>();

    private int hour = 0;
    private int minute = 0;
    private int second = 0;
    private int millis = 0;

    private TimeListener listener = null;

    public TimePickerDialog(Context context)
    {
        super(context);
        initView(context);
    }

    private void initView(Context context)
    {
        // Must come first: it inflates the wheels and labels looked up below, and through
        // ButtonDialog's override it binds the title so setTitle works.
        setContentView(ResLayout.timePickerDialog);

        Window d = this.getWindow();
        d.setWindowAnimations(ResStyle.bottomAnimation);
        WindowManager.LayoutParams lp = d.getAttributes();
        d.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        d.setAttributes(lp);

        hourWheel = findView(ResId.hourWheel);
        minuteWheel = findView(ResId.minuteWheel);
        secondWheel = findView(ResId.secondWheel);
        millisWheel = findView(ResId.millisWheel);

        hourLabel = findView(ResId.hourLabel);
        minuteLabel = findView(ResId.minuteLabel);
        secondLabel = findView(ResId.secondLabel);


        // Each wheel reports a position; the update methods turn it into a value by parsing that
        // position's label.
        hourWheel.setOnItemSelectedListener(i -> updateHour(i));

        minuteWheel.setOnItemSelectedListener(i -> updateMinute(i));

        secondWheel.setOnItemSelectedListener(i -> updateSecond(i));

        millisWheel.setOnItemSelectedListener(i -> updateMillis(i));

        setOnCancelListener(this);
        setTitle(ResString.timePickerTitle);

        // Runs last because it needs the wheels looked up above.
        populateItems();
    }


    /**
     * Reads the two padded digits before the unit, relying on the %02d format in populateItems: a
     * label starting "07 " gives 7.
     */
    private void updateHour(int i)
    {
        hour = Integer.parseInt(hourItems.get(i).substring(0, 2));
    }

    private void updateMinute(int i)
    {
        minute = Integer.parseInt(minuteItems.get(i).substring(0, 2));
    }

    private void updateSecond(int i)
    {
        second = Integer.parseInt(secondItems.get(i).substring(0, 2));
    }

    /**
     * Uses three characters to match the %03d millisecond labels: a label starting "042 " gives
     * 42.
     */
    private void updateMillis(int i)
    {
        millis = Integer.parseInt(millisItems.get(i).substring(0, 3));
    }

    public static void showTimePicker(Context context, int hour, int minute, int second, int millis, TimePickerDialog.TimeListener listener)
    {
        TimePickerDialog d = new TimePickerDialog(context);
        d.setHour(hour);
        d.setMinute(minute);
        d.setSecond(second);
        d.setMillis(millis);
        d.setListener(listener);
        d.show();
    }

    /**
     * One pass over 0..999. Hours take i below 24, minutes and seconds take i below 60, and
     * milliseconds take every i, so each list's index equals the number shown.
     */
    private void populateItems()
    {
        String s1 = getContext().getString(ResString.hourUnit);
        String s2 = getContext().getString(ResString.minuteUnit);
        String s3 = getContext().getString(ResString.secondUnit);
        String s4 = getContext().getString(ResString.millisUnit);
        for (int i = 0; i < 1000; i++)
        {
            if (i < 24)
            {
                hourItems.add(StringUtils.format("%02d %s", i, s1));
            }

            if (i < 60)
            {
                // 分
                minuteItems.add(StringUtils.format("%02d %s", i, s2));
                // 秒
                secondItems.add(StringUtils.format("%02d %s", i, s3));
            }

            // 毫秒
            millisItems.add(StringUtils.format("%03d %s", i, s4));
        }

        hourWheel.setItems(hourItems);
        minuteWheel.setItems(minuteItems);
        secondWheel.setItems(secondItems);
        millisWheel.setItems(millisItems);

        // Re-selects the stored hour, minute and second on the freshly filled wheels; at
        // construction these are all 0.
        setHour(getHour());

        setMinute(getMinute());

        setSecond(getSecond());

    }

    @Override
    public void onCancelClicked()
    {
        if (listener != null)
            listener.onCancel();
    }

    /**
     * Reports the fields as last set by a setter or a wheel callback.
     */
    @Override
    public void onConfirmClicked()
    {
        if (listener != null)
        {
            listener.onConfirm(this.getHour(), this.getMinute(), this.getSecond(), this.getMillis());
        }
    }


    public int getHour()
    {
        return hour;
    }

    public int getMillis()
    {
        return millis;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond()
    {
        return second;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        this.onCancelClicked();
    }

    /**
     * Clamps to 0..23 before selecting, so 30 becomes 23 and -4 becomes 0. Value and position
     * coincide because hourItems starts at 00.
     */
    public void setHour(int hour)
    {
        if (hour > 23)
        {
            hour = 23;
        }

        if (hour < 0)
        {
            hour = 0;
        }

        this.hour = hour;
        hourWheel.setSelectedPosition(hour);
    }

    /**
     * Clamps to 0..999, so 1500 becomes 999 and selects the last label.
     */
    public void setMillis(int millis)
    {
        if (millis > 999)
        {
            millis = 999;
        }

        if (millis < 0)
        {
            millis = 0;
        }

        millisWheel.setSelectedPosition(millis);
        this.millis = millis;
    }

    /**
     * Clamps to 0..59, so 75 becomes 59; minuteItems also starts at 00, so the value is the
     * position.
     */
    public void setMinute(int minute)
    {
        if (minute > 59)
        {
            minute = 59;
        }

        if (minute < 0)
        {
            minute = 0;
        }

        this.minute = minute;
        minuteWheel.setSelectedPosition(minute);
    }

    public void setSecond(int second)
    {
        if (second > 59)
        {
            second = 59;
        }

        if (second < 0)
        {
            second = 0;
        }

        secondWheel.setSelectedPosition(second);
        this.second = second;
    }

    public void setListener(TimeListener listener)
    {
        this.listener = listener;
    }

    public interface TimeListener
    {
        void onConfirm(int selectedHour, int selectedMinute, int selectedSecond, int selectedMillis);

        void onCancel();
    }
}
