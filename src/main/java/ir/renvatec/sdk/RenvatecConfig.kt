package ir.renvatec.sdk

/**
 * پیکربندی SDK.
 *
 * @param appKey کلید پروژه.
 * @param smallIcon آیکون کوچک اعلان (drawable).
 */
data class RenvatecConfig(
    val appKey: String,
    val smallIcon: Int,
    val apiBase: String = DEFAULT_API_BASE,
    val defaultChannelId: String = "renvatec_default",
    val defaultChannelName: String = "اعلان‌ها",
) {
    companion object {
        const val DEFAULT_API_BASE = "https://api.push-service.example/v1/sdk"
    }
}
