// Stand-in for AMap's RegeocodeResult: reverse geocoding is never asked for, so it carries nothing.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
