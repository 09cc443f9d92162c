/*
 * Declares Retrofit endpoints for the Google Maps distance matrix and reverse geocoding web
 * services, along with the Gson models their JSON responses are read into. Each endpoint returns a
 * plain Call, so callers decide whether to execute or enqueue it. The RxJava call adapter
 * registered in create would also allow Observable return types. Model fields are nullable, so
 * absent JSON keys leave them null or empty rather than failing the parse. create builds the
 * client, taking the base URL from a system property when one is set.
 */
package com.belnovo.oops.retrofit

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleApiService {

    /**
     * The path is relative to the base URL, and the API key travels as a query parameter on every
     * request.
     */
    @GET("distancematrix/json")
    fun distanceMatrix(
        @Query("origins") origins: String,
        @Query("destinations") destinations: String,
        @Query("units") units: String,
        @Query("key") googleApiKey: String,
        @Query("sensor") sensor: Boolean
    ): Call<PlaceDataResponse>

    /**
     * latLng is one string holding a latitude and longitude pair, as the geocode service expects.
     */
    @GET("geocode/json")
    fun getAddress(@Query("latlng") latLng: String, @Query("key") key: String): Call<PlaceAddressResponse>

    /**
     * rows holds one entry per origin, and each row's elements hold one entry per destination.
     */
    class PlaceDataResponse : Serializable {
        @SerializedName("destination_addresses")
        val destination_addresses:List<String>? = null
        @SerializedName("origin_addresses")
        val origin_addresses:List<String>? = null
        @SerializedName("rows")
        val rows:List<PlaceChildrenResponse>? = null
    }
    class PlaceChildrenResponse : Serializable {
        @SerializedName("elements")
        val elements:List<PlaceElementResponse>? = null
    }
    class PlaceElementResponse : Serializable {
        @SerializedName("distance")
        val distance:PlaceSubResponse? = null
        @SerializedName("duration")
        val duration:PlaceSubResponse? = null
    }

    /**
     * text is the display form and value the raw number for the distance or duration it describes.
     */
    class PlaceSubResponse : Serializable {
        @SerializedName("text")
        val text:String? = null
        @SerializedName("value")
        val value:Long? = null
    }

    /**
     * The JSON results array is mapped onto addresses, so the Kotlin name differs from the key.
     */
    class PlaceAddressResponse : Serializable {
        @SerializedName("results")
        val addresses:List<PlaceAddress>? = null
    }

    class PlaceAddress : Serializable {
        @SerializedName("formatted_address")
        val formattedAddress: String? = ""

        @SerializedName("place_id")
        val placeId: String? = ""
    }

    companion object {
        fun create(): GoogleApiService {
            val okHttpClientBuilder = OkHttpClient.Builder()

            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .baseUrl(System.getProperty("maps.api.url", "https://maps.googleapis.com/maps/api/"))
                .build()

            return retrofit.create(GoogleApiService::class.java)
        }
    }
}
