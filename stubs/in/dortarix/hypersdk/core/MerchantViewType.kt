// Stand-in for the core payments SDK's MerchantViewType, which is not rebuilt here.
package `in`.dortarix.hypersdk.core

enum class MerchantViewType {
    HEADER,
    FOOTER
}
