package com.syrilin.mxl.leadpod.utility;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class LeadPodGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // The GCM library starts the service under this name.
        return GCMIntentService.class.getName();
    }
}
