package vallatix

import model.JsonBacked

/** The "dataForSdk" part of the SDK configuration. */
class SdkData : JsonBacked()
