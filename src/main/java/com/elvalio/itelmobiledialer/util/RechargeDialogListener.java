/*
 * Handles the Ok button of the alert that RechargeTask shows. It closes that alert and sends a
 * local broadcast with a "start_registration" extra, using the context of the task's
 * RechargeManager.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class RechargeDialogListener implements DialogInterface.OnClickListener
{
    final RechargeTask task;
    RechargeDialogListener(RechargeTask rechargeTask)
    {
        super();
        this.task = rechargeTask;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        task.dialog.dismiss();
        Intent intent = new Intent("com.elvalio.itelmobiledialer.maxcaallguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(task.manager.context).sendBroadcast(intent);
    }
}
