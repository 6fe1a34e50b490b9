package `in`.dortarix.payments

/**
 * Where a merchant's own view stands on the payment page. The constant names match the
 * HyperSDK's MerchantViewType, which DortarixPaymentsServices maps by name.
 */
enum class DortarixPaymentsMerchantViewType {
    /**
     * Renaming a constant breaks the by-name mapping to MerchantViewType.
     */
    HEADER,
    FOOTER
}
