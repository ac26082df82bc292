package ir.renvatec.sdk

/** خطای API با کد قابل‌ماشین و وضعیت HTTP. */
class ApiException(val status: Int, val code: String?, message: String) : Exception(message) {
    /** توکن دستگاه از دید سرور مرده است. */
    val deviceGone: Boolean get() = code == "invalid_device_token" || code == "device_not_found"
    /** خطای گذرای شبکه/سرور. */
    val transient: Boolean get() = status == 0 || status >= 500 || status == 429
}
