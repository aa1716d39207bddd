// Stand-in for the innertube model library (com.metrolist.innertubex, served by no registry): only
// the members the app's files call. These are the child serializers that the library's generated
// serialization code builds lazily (the shrinker turned those lambdas into `$r8$lambda$…` methods);
// the stand-in models the JSON objects as JsonObject.
package com.metrolist.innertubex.models.response

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

class PlayerResponse {
    class PlaybackTracking {
        companion object {
            /** Serializer of one tracking URL object (`{"baseUrl": …}`). */
            fun trackingUrlSerializer(): KSerializer<JsonObject> = JsonObject.serializer()
        }
    }

    class StreamingData {
        companion object {
            /** Serializer of the `formats` list (muxed streams). */
            fun formatsSerializer(): KSerializer<List<JsonObject>> = ListSerializer(JsonObject.serializer())

            /** Serializer of the `adaptiveFormats` list (audio-only and video-only streams). */
            fun adaptiveFormatsSerializer(): KSerializer<List<JsonObject>> = ListSerializer(JsonObject.serializer())
        }
    }
}
