/*
 * Maps resource kinds to fixed integer category values: 1, 2 and 9.
 */
package com.syrotro.station.main.common.model;

public enum ResourceCategory {
	MENU(1),
	MENU_CONFIG(2),
	API(9);

	public final int category;

	ResourceCategory(int category) {
		this.category = category;
	}
}
