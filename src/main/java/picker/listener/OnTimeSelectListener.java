/*
 * Receives a picked time as three separate integers rather than one combined value.
 */
package picker.listener;

/**
 * 时间选择回调接口
 */
public interface OnTimeSelectListener
{
    void onTimeSelect(int min, int sec, int milliSecond);
}
