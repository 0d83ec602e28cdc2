/* Stand-in for the Android-PickerView wheel library (com.contrarywind), which no registry serves: told
   which item a WheelView settled on after a drag, fling or tap. */
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
