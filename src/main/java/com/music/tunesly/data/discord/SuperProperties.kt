package com.music.tunesly.data.discord

import com.music.tunesly.MainActivityKtExternalSyntheticLambda4
import org.json.JSONObject

/** The client properties Discord expects in the X-Super-Properties header, built once per run. */
object SuperProperties {
    val superProperties: JSONObject by lazy { MainActivityKtExternalSyntheticLambda4(20).invoke() as JSONObject }
}
