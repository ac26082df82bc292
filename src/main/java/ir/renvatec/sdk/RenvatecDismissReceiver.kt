package ir.renvatec.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** کنار زدن اعلان را به‌صورت dismiss گزارش می‌کند. */
class RenvatecDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(RenvatecClickActivity.EXTRA_ID)?.let { Renvatec.report(it, "dismissed") }
    }
}
