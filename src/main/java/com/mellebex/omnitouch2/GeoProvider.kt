/*
 * Returns the newest last-known location from the enabled providers as a lat/lng map. It returns
 * null when init was not called, neither location permission is granted, or no provider has a
 * stored fix. No fresh location is requested, so the answer can be old.
 */
package com.mellebex.omnitouch2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * 设备位置：定位权限已授予时，取最近一次已知位置作为请求的 geo_context；否则为 null。
 */
object GeoProvider {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @SuppressLint("MissingPermission")
    fun getGeoContext(): Map<String, Any>? {
        val ctx = appContext ?: return null
        // Either permission is enough; coarse alone still passes.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Collects each enabled provider's cached fix and keeps the one with the latest time.
        val location = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return mapOf("lat" to location.latitude, "lng" to location.longitude)
    }
}
