/*
 * The server environments; all three UAT ones use /apis/b2b-pg.
 */
package com.valdano.intent.sdk.api.models

enum class PhonePeEnvironment { RELEASE, UAT, UAT_SIM, UAT_TEST }
