package picker.listener;

import android.view.View;

public interface OnViewInflatedListener
{
    /**
     * Called once, while the picker is built, with the root of the layout given to
     * PickerViewBuilder.setLayoutRes, so the caller can wire its own title and buttons.
     */
    void onViewInflated(View view);
}
