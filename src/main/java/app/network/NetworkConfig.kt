package app.network

import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.PaymentHelper
import jmjou.ObjectFactory

object NetworkConfig {
    /** The UAT environments are served under /apis/b2b-pg, every other one under /apis/pg. */
    @JvmStatic
    fun getB2bPgApiSubPath(objectFactory: ObjectFactory): String = when (PaymentHelper.getEnvironment(objectFactory)) {
        // A null environment, before one is stored, also falls through to /apis/pg.
        PhonePeEnvironment.UAT, PhonePeEnvironment.UAT_SIM, PhonePeEnvironment.UAT_TEST -> "/apis/b2b-pg"
        else -> "/apis/pg"
    }
}
