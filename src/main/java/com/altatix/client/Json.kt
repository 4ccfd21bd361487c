package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.kotlinModule

/** The one JSON mapper of the back end: what it writes, it reads back. */
object Json {
    val mapper: JsonMapper =
        JsonMapper
            .builder()
            .addModule(kotlinModule())
            // Derived values such as a stored token's hint are written but not read back.
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build()

    fun write(value: Any): String = mapper.writeValueAsString(value)
}
