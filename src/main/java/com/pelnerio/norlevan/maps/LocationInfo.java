/*
 * A serializable holder for a coordinate pair, its full address text and a GPS flag.
 */
package com.pelnerio.norlevan.maps;

import java.io.Serializable;

public class LocationInfo implements Serializable
{
	public double latitude;
	public double longitude;
	public String fullAdd;
	public boolean isViaGPS;
}
