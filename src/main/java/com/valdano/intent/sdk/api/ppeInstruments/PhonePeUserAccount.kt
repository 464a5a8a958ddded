/*
 * Lets a merchant fetch a user's saved instruments. The constructor binds the account to the
 * session's factory, and fetchInstruments launches a main-thread coroutine that calls
 * fetchSavedInstruments, parses the body and reports to the provider exactly once, with SUCCESS
 * and the list or FAILED and the raw body.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import core.SdkSession
import jmjou.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import velriren.fetchSavedInstruments

/** A merchant's user, known by the user's auth token; answers go to provider. */
@MerchantAPI
class PhonePeUserAccount @Throws(PhonePeInitException::class) constructor(
    val authToken: String,
    private val provider: PhonePeUserAccountProvider,
) {
    /**
     * Read at construction, so building an account before init throws PhonePeInitException.
     */
    val objectFactory: ObjectFactory = SdkSession.requireObjectFactory()

    /** Fetches the user's saved instruments off the main thread and answers on it. */
    @MerchantAPI
    fun fetchInstruments(mappingId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val response = fetchSavedInstruments(this@PhonePeUserAccount, mappingId)
            val instruments = try {
                // A body of {"instruments":[{"accountId":"a1"}]} yields one Instrument("a1"); an
                // empty array yields SUCCESS with an empty list.
                if (response.isSuccess) JSONObject(response.responseBody).getJSONArray("instruments").let { array ->
                    List(array.length()) { Instrument(array.getJSONObject(it).getString("accountId")) }
                } else null
            } catch (e: Exception) {
                // A malformed body, a missing "instruments" or an entry without accountId is
                // treated like a failed response.
                null
            }
            if (instruments != null) {
                provider.onInstrumentsReady(InstrumentsResultCode.SUCCESS, instruments)
            } else {
                // The server's raw body goes along so the merchant can see why it failed.
                provider.onInstrumentsReady(InstrumentsResultCode.FAILED, null, response.responseBody)
            }
        }
    }
}
