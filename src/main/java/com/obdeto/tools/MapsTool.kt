/*
 * Opens a map search for a free-text query through an Android view intent and returns launch's
 * result to the model.
 */
package com.obdeto.tools

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject

class MapsTool(private val ctx: Context) : Tool {
    override val name = "open_maps"
    override val description = "Open Google Maps searching for places, e.g. 'romantic italian restaurants near me'."
    override val parameters = schema(
        props = arrayOf(Prop("query", "string", "The maps search query")),
        required = listOf("query"),
    )

    override suspend fun execute(args: JSONObject): String {
        // A geo URI with coordinates 0,0 and a q parameter asks the map app to search for the
        // query rather than show fixed coordinates.
        val uri = Uri.parse("geo:0,0?q=${enc(args.getString("query"))}")
        return launch(ctx, Intent(Intent.ACTION_VIEW, uri))
    }
}
