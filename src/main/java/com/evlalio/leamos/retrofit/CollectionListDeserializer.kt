/*
 * Turns one collection JSON object into a CollectionNewHome for Gson, choosing each item's
 * concrete type from its type field.
 */
package com.evlalio.leamos.retrofit

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.CollectionNewHome
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.VideoItem
import java.lang.reflect.Type

class CollectionListDeserializer : JsonDeserializer<CollectionNewHome> {
  override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): CollectionNewHome {

    // A null element yields a placeholder with id -1, empty strings and no items instead of
    // failing.
    if (json == null) {
      return CollectionNewHome(
          -1,
          "",
          "",
          "",
          "",
          arrayListOf<NewHomeItem>(),
          "",
          ""
      )
    } else {
      val jsonObject = json.asJsonObject

      // Every field is required: a missing key gives null and the accessor call throws. The font
      // color key is the lowercase fontcolor.
      val id = jsonObject["id"].asLong
      val title = jsonObject["title"].asString
      val description = jsonObject["description"].asString
      val background = jsonObject["background"].asString
      val fontColor = jsonObject["fontcolor"].asString
      val image = jsonObject["image"].asString
      val headerImage = jsonObject["headerImage"].asString
      val array: ArrayList<NewHomeItem> = arrayListOf()

      val items = jsonObject["items"].asJsonArray
      items.forEach { item ->
        val type = item.asJsonObject["type"]
        // Only the exact value video maps to VideoItem. Any other value becomes AudioOrBookItem,
        // and a missing type field throws.
        if (type.asString == "video") {
          // Items are parsed with a new Gson rather than the context, so adapters registered on
          // the calling Gson are not applied.
          array.add(Gson().fromJson(item, VideoItem::class.java))
        } else {
          array.add(Gson().fromJson(item, AudioOrBookItem::class.java))
        }
      }

      // Arguments are positional, so items must come before image and headerImage, matching the
      // constructor order.
      return CollectionNewHome(
          id,
          title,
          description,
          background,
          fontColor,
          array,
          image,
          headerImage
      )
    }

  }
}
