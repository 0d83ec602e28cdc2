/*
 * Handles the OK button of the registration success dialog by finishing the register activity with
 * the username held by the originating RegisterTask.
 */
package com.yx.activitys;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final RegisterResultTask registerResultTask;

    DialogOkListener(RegisterResultTask registerResultTask) {
        this.registerResultTask = registerResultTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.registerResultTask.registerTask.activity.finishWithResult(
                this.registerResultTask.registerTask.username);
    }
}
