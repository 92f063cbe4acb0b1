package io.norveno.app.utils

import org.json.JSONObject

/** A JSONObject built with chained puts, so socket emits go out as objects. */
open class JsonBuilder : JSONObject()
