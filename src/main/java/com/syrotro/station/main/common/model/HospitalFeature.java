/*
 * Enumerates hospital features, each carrying a fixed integer in code.
 */
package com.syrotro.station.main.common.model;

public enum HospitalFeature {

	NOT_UNIION(1);

	public final int code;

	HospitalFeature(int code) {
		this.code = code;
	}
}
