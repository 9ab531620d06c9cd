/*
 * Lists two run environments: SDK_RUN_ENV_INTERNATION and SDK_RUN_ENV_DOMESTIC.
 */
package com.dorvovel.ble_config_sdk.enumeration

enum class CertifyRunEnv {
    SDK_RUN_ENV_INTERNATION,
    SDK_RUN_ENV_DOMESTIC
}
