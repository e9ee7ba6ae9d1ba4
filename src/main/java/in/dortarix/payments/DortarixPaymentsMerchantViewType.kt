package `in`.dortarix.payments

import androidx.annotation.Keep

/**
 * Where a merchant's own view sits on the SDK's screen.
 */
@Keep
enum class DortarixPaymentsMerchantViewType {
    HEADER,
    FOOTER
}
