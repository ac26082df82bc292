package ir.renvatec.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * کلیک اعلان را گزارش می‌کند و deep-link/url اکشن را باز می‌کند
 * (یا اکتیویتی اصلی اپ میزبان).
 */
class RenvatecClickActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nid = intent.getStringExtra(EXTRA_ID)
        val action = intent.getStringExtra(EXTRA_ACTION)
        val target = intent.getStringExtra(EXTRA_TARGET).orEmpty()

        if (nid != null) {
            Renvatec.report(
                nid,
                if (!action.isNullOrEmpty()) "action" else "clicked",
                if (action.isNullOrEmpty()) null else action,
            )
        }

        // هدف (deep-link، http(s) یا هر اسکیم دیگر) با ACTION_VIEW عمومی باز می‌شود؛
        // پکیج تعیین نمی‌شود تا هر هندلری بتواند لینک را بگیرد.
        val view: Intent? = if (target.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(null)
        } else {
            null
        }
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val ok = runCatching { startActivity(view ?: launch) }.isSuccess
        if (!ok && launch != null) {
            runCatching { startActivity(launch) }
        }
        finish()
    }

    companion object {
        const val EXTRA_ID = "irn_id"
        const val EXTRA_ACTION = "irn_action"
        const val EXTRA_TARGET = "irn_target"
    }
}
