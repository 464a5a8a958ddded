package pgv2

import model.JsonBacked

/** The answer to the PG V2 payment request. */
class SdkJsonObject : JsonBacked()
