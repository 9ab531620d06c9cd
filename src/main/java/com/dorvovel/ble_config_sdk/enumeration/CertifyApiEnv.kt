/*
 * Enumerates three API environments: development, test and product.
 */
package com.dorvovel.ble_config_sdk.enumeration

internal enum class CertifyApiEnv {
    API_ENV_DEVELOPMENT, API_ENV_TEST, API_ENV_PRODUCT
}
