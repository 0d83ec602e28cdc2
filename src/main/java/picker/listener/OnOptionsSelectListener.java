/*
 * Callback that carries the selected index of each of three picker columns, plus the view that
 * triggered the selection.
 */
package picker.listener;

import android.view.View;

public interface OnOptionsSelectListener
{
    void onOptionsSelect(int options1, int option2, int options3, View view);
}
