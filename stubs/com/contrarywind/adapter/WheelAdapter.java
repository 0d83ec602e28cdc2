/* Stand-in for the Android-PickerView wheel library (com.contrarywind), which no registry serves: the
   item source a WheelView draws from. */
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);
}
