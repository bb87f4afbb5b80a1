/*
 * Finds the device's country as a lowercase code. It first reverse-geocodes the passive provider's
 * last known location, and only if that gives null does it ask each IP-to-country provider in
 * order until one returns a non-empty value. getLocationCountry drives the sequence and getCountry
 * does the geocoding step. Both catch their exceptions and log them, so any failure just moves on
 * to the next source.
 */
package com.zalneren.callsautoresponder.offers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.zalneren.utils.Log;

import java.util.List;
import java.util.Locale;

public class LocationHandler {

	private static final String TAG = "LocationHandler";
	
	/**
	 * Used both to reach the location service and to build the Geocoder.
	 */
	private Context _context;
	
	public LocationHandler(Context context){
		_context = context;
	}
	
	
	/**
	 * Providers are tried in array order, so appending one adds a later fallback.
	 */
	private IpToCountryInternetProvider[] providers = new IpToCountryInternetProvider[]{
			                                      new IpInfoDBCountryProvider()
			                                      };
	
	public String getLocationCountry(){
    	String country = null;
    	
    	try {
			LocationManager locationManager = (LocationManager) _context
					.getSystemService(Context.LOCATION_SERVICE);
	
			// The passive provider only reuses fixes that others requested and starts no new one,
			// so the location may be stale or absent.
			boolean enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
			if(enabled){
				Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (location != null) {
					country = getCountry(location);
				}
			}
    	} catch (Exception e) {
			Log.e(TAG, "Error finad location : " + e.getMessage(), e);
		}
		
        if (country == null) {
        	for (IpToCountryInternetProvider provider : providers) {
				country = provider.getCountry();
				// An empty answer moves on to the next provider, but after the last provider its
				// value, even if empty, is kept.
				if (TextUtils.isEmpty(country) == false) {
					break;
				}
			}
        }
        
        Log.i(TAG, "getLocationCountry return " + country);
        
    	// Locale.ROOT keeps the lowercasing the same under any default locale, so "IT" always
    	// becomes "it".
    	return (country != null ? country.toLowerCase(Locale.ROOT) : null);
    }
    
    
    private String getCountry(Location location){
    	String country = null;
    	
    	try{
			Geocoder gcd = new Geocoder(_context, Locale.getDefault());
			// Only one result is asked for, and only the first address is read.
			List<Address> addresses = gcd.getFromLocation(location.getLatitude(), 
					                                      location.getLongitude(), 1);
			if (addresses != null && addresses.isEmpty() == false) {
				Address address = addresses.get(0);
				country = address.getCountryCode();
			}
		}catch (Exception e) {
			Log.e(TAG, "Error get Country : " + e.getMessage(), e);
		}
    	
    	return country;
    }
}
