/*
 * Fetches a profile's address on the IO dispatcher. It writes the body to the profile's YAML file
 * only after the body has parsed as a YAML map, so a failed fetch leaves any earlier file as it
 * was.
 */
package com.github.kr328.clash.service

import android.content.Context
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.utils.CommonUtils
import com.github.kr328.clash.utils.OkHttpUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object ProfileProcessor {
    /** Downloads the profile's uri into its file; a failed download or a body that is no YAML map throws. */
    suspend fun createOrUpdate(profile: Profile, context: Context) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(profile.uri.toString()).build()
        // A missing body becomes an empty string, which YAML loads as null, so the map check below
        // rejects it.
        val body = OkHttpUtils.mOkHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
            response.body()?.string() ?: ""
        }
        if (Yaml(SafeConstructor()).load<Any?>(body) !is Map<*, *>)
            throw IOException("not a profile")
        // Creates the profiles directory the first time a profile is written.
        CommonUtils.resolveProfileFile(context, profile.id).apply { parentFile?.mkdirs() }.writeText(body)
    }
}
