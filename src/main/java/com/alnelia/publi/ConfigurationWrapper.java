package com.alnelia.publi;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class ConfigurationWrapper {
	/** a context of base whose resources use the language lang */
	public static Context wrap(Context base, String lang) {
		Configuration config = new Configuration(base.getResources().getConfiguration());
		config.setLocale(new Locale(lang));
		return base.createConfigurationContext(config);
	}
}
