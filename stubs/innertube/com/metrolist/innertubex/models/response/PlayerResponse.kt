// Stand-in for the innertube model library (com.metrolist.innertubex, served by no registry): only
// the members the app's files call. These are the child serializers that the library's generated
// serialization code builds lazily (the shrinker turned those lambdas into `$r8$lambda$…` methods);
// the stand-in keeps the names the app calls and models the JSON objects as JsonObject.
package com.metrolist.innertubex.models.response

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

class PlayerResponse {
    class PlaybackTracking {
        companion object {
            /** Serializer of one tracking URL object (`{"baseUrl": …}`). */
            fun `$r8$lambda$y6eF8xNZGUFmRaYRcIoFUw4NElg`(): KSerializer<JsonObject> = JsonObject.serializer()
        }
    }

    class StreamingData {
        companion object {
            /** Serializer of the `formats` list (muxed streams). */
            fun `$r8$lambda$m59DIPt6r69HaO_Nmf_5pZv04nM`(): KSerializer<List<JsonObject>> = ListSerializer(JsonObject.serializer())

            /** Serializer of the `adaptiveFormats` list (audio-only and video-only streams). */
            fun `$r8$lambda$z5nvKWdwPeXnYkRsUUcyBdGxcc8`(): KSerializer<List<JsonObject>> = ListSerializer(JsonObject.serializer())
        }
    }
}
