/*
 * Holds the base URL strings and the RTC token path used for backend requests.
 */
package io.dcloud.uniplugin.constants

object ApiConstants {

    const val BASE_URL  = "https://backend.example/api/"

    const val BASE_URL_TEST = "https://backend.example/api/"


    object Terminal {

        const val GET_RTC_TOKEN = "v1/rtc/apply_for_rtc_token"
    }
}
