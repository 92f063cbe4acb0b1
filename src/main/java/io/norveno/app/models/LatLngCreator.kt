/*
 * Builds a Google Maps LatLng from a latitude and a longitude.
 */
package io.norveno.app.models

import com.google.android.gms.maps.model.LatLng

internal object LatLngCreator : Function2<Double, Double, LatLng> {
    override fun invoke(lat: Double, lng: Double): LatLng = LatLng(lat, lng)
}
