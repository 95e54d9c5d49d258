/*
 * Sets up the HTTP stack for the API. An OkHttp interceptor adds the headers to each outgoing
 * request, and Gson handles bodies with a custom adapter for Instant. The header values are read
 * from FlyBuyApi on every request, so a token changed after the builder was made still applies.
 */
package com.radiusnetworks.flybuy.api.network.common

import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.radiusnetworks.flybuy.api.FlyBuyApi
import okhttp3.OkHttpClient
import org.threeten.bp.Instant
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds Retrofit for the API at [baseUrl]: JSON through Gson (times as ISO-8601 text) and the
 * app token, customer token and app version in the headers of every request.
 */
class IrisServiceGenerator(private val baseUrl: String) {

    /**
     * Returns the builder unbuilt for the caller to finish; each call makes a new client.
     */
    fun retrofitBuilder(): Retrofit.Builder {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Authorization", "Token ${FlyBuyApi.appToken}")
                    .header("X-App-Version", FlyBuyApi.appVersion)
                // No customer header is sent while the customer token is blank.
                if (FlyBuyApi.customerApiToken.isNotBlank()) {
                    request.header("X-Customer-Token", FlyBuyApi.customerApiToken)
                }
                chain.proceed(request.build())
            }
            .build()
        val gson = GsonBuilder().registerTypeAdapter(Instant::class.java, InstantAdapter).create()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
    }

    private object InstantAdapter : TypeAdapter<Instant>() {
        override fun write(out: JsonWriter, value: Instant?) {
            out.value(value?.toString())
        }

        override fun read(reader: JsonReader): Instant? {
            // A JSON null is consumed and read as null; any other value must be ISO-8601 text, or
            // Instant.parse throws.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return Instant.parse(reader.nextString())
        }
    }
}
