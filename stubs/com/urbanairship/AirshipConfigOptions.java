// Stand-in for Urban Airship's (push service) config options: the keys the app sets.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String developmentAppKey;
	public String productionAppKey;
	public boolean inProduction;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Reads nothing; the library loads airshipconfig.properties from the assets.
		return new AirshipConfigOptions();
	}
}
