package com.zalneren.callsautoresponder.offers;

/**
 * A web service that tells the country of this machine's internet address.
 */
public interface IpToCountryInternetProvider {

	/**
	 * The ISO country code, or null when the service can't tell. Blocks on the network.
	 */
	String getCountry();
}
