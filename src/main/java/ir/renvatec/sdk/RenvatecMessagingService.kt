package ir.renvatec.sdk

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** سرویس پیام FCM؛ فقط پیام‌های data مربوط به SDK را پردازش می‌کند. */
class RenvatecMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (Renvatec.isRenvatecMessage(message.data)) Renvatec.handleMessage(this, message.data)
    }

    override fun onNewToken(token: String) {
        Renvatec.onNewToken(token)
    }
}
