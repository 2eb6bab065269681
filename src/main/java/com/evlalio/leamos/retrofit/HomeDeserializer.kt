/*
 * Builds the whole home screen response from one JSON object for Gson. List images and map entries
 * are parsed directly into their model types. Each collection is assembled field by field, with
 * its items split into video and audio-or-book entries, the same way CollectionListDeserializer
 * does it but inline. The three arrays read here feed one NewHomeResponse.
 */
package com.evlalio.leamos.retrofit

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.evlalio.leamos.home.core.models.AudioOrBookItem
import com.evlalio.leamos.home.core.models.CollectionNewHome
import com.evlalio.leamos.home.core.models.MapNewHome
import com.evlalio.leamos.home.core.models.NewHomeItem
import com.evlalio.leamos.home.core.models.NewHomeResponse
import com.evlalio.leamos.home.core.models.NewListImageHome
import com.evlalio.leamos.home.core.models.VideoItem
import java.lang.reflect.Type

class HomeDeserializer : JsonDeserializer<NewHomeResponse> {
  override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NewHomeResponse {

    // A null element gives a response whose four lists are all empty.
    if (json == null) {
      return NewHomeResponse(
          arrayListOf<CollectionNewHome>(),
          arrayListOf<NewHomeItem>(),
          arrayListOf<NewListImageHome>(),
          arrayListOf<MapNewHome>()
      )
    } else {
      val jsonObject = json.asJsonObject

      val listImages: ArrayList<NewListImageHome> = arrayListOf()
      // listImages, map and collections must each be present as arrays, or the accessor throws
      // before anything is returned.
      val listImage = jsonObject["listImages"].asJsonArray
      listImage.forEach { data ->
        listImages.add(Gson().fromJson(data, NewListImageHome::class.java))
      }

      val maps: ArrayList<MapNewHome> = arrayListOf()
      val mapData = jsonObject["map"].asJsonArray
      mapData.forEach {data ->
        maps.add(Gson().fromJson(data, MapNewHome::class.java))
      }

      val collections: ArrayList<CollectionNewHome> = arrayListOf()
      val collectionData = jsonObject["collections"].asJsonArray
      collectionData.forEach { data ->
        val collectionObject = data.asJsonObject

        // Each collection needs all seven scalar fields plus items. One missing key aborts the
        // whole home response, not just that collection.
        val id = collectionObject["id"].asLong
        val title = collectionObject["title"].asString
        val image = collectionObject["image"].asString
        val description = collectionObject["description"].asString
        val background = collectionObject["background"].asString
        val fontColor = collectionObject["fontcolor"].asString
        val headerImage = collectionObject["headerImage"].asString

        val array: ArrayList<NewHomeItem> = arrayListOf()

        val items = collectionObject["items"].asJsonArray
        items.forEach {item ->
          val type = item.asJsonObject["type"]
          // Exactly video gives VideoItem, and anything else gives AudioOrBookItem. Each uses a
          // fresh Gson, so adapters on the calling Gson are skipped.
          if (type.asString == "video") {
            array.add(Gson().fromJson(item, VideoItem::class.java))
          } else {
            array.add(Gson().fromJson(item, AudioOrBookItem::class.java))
          }
        }

        // Named arguments map the JSON headerImage key to the header parameter.
        collections.add(
            CollectionNewHome(
                id = id,
                title = title,
                description = description,
                background = background,
                fontColor = fontColor,
                items = array,
                image = image,
                header = headerImage
            )
        )
      }

      // featuredBooks is always empty here; it is never read from the JSON.
      return NewHomeResponse(
          collections = collections,
          featuredBooks = arrayListOf(),
          listImages = listImages,
          map = maps
      )
    }

  }

}
