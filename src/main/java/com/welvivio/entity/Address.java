/*
 * A postal address made of the three areas picked from the area tree, plus the street text and the
 * postcode.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 地址
 */
public class Address implements Serializable {

	public City province;
	public City city;
	public City town;
	public String streets;
	public String postcode;
}
