// Stand-in for the Dortarix HyperSDK core, which cannot be had here (see README).
package `in`.dortarix.hypersdk.core

enum class MerchantViewType {
    HEADER,
    FOOTER
}
