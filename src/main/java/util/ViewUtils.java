package util;

import android.view.View;

public class ViewUtils {

    /**
     * The view with that id inside parent, or null.
     */
    public static View find(View parent, int id) {
        return parent.findViewById(id);
    }
}
