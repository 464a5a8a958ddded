package analytics

/** Names of the events the SDK records. */
object AnalyticsEvent {
    /**
     * These strings are stored as each event's eventName, so renaming one changes the recorded
     * data.
     */
    const val INIT = "INIT"
    const val PG_PAY_V2 = "PG_PAY_V2"
    const val PG_PAY_V2_SIMPLE = "PG_PAY_V2_SIMPLE"
}
