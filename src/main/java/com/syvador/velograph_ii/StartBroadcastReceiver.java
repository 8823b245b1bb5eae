/*
 * Registers a broadcast receiver whose onReceive does nothing, so every delivered intent is
 * ignored.
 */
package com.syvador.velograph_ii;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Приёмник широковещательных сообщений; полученные intent-ы не обрабатываются.
 */
 public class StartBroadcastReceiver extends BroadcastReceiver {
    public StartBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
