package analytics

/** The instrument a transaction is recorded with. */
enum class PaymentInstrument { UPI_DIRECT, PPE_DIRECT, FLASHPE, ACCOUNT }
