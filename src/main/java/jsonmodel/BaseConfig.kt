package jsonmodel

import model.JsonBacked

/** A configuration the server gives as JSON. */
open class BaseConfig : JsonBacked()
