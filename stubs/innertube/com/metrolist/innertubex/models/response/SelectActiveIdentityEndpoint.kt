// Stand-in for the innertube model library (com.metrolist.innertubex, served by no registry): only
// the member the app's files call, the lazily built child serializer of the endpoint's list field.
package com.metrolist.innertubex.models.response

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

class SelectActiveIdentityEndpoint {
    companion object {
        /** Serializer of the endpoint's `identityActionContext` entries (one object per identity). */
        fun `$r8$lambda$iwJ9BZvOEhxfvSGMufHqFP2d0AM`(): KSerializer<List<JsonObject>> = ListSerializer(JsonObject.serializer())
    }
}
