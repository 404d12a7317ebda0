package com.valranor.app;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android keeps GpsStatus listeners for apps that target API 30 or lower, as this one does (22);
 * Robolectric's LocationManager refuses them on every API above 30. This lets them register.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners().add(listener) || true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners().remove(listener);
	}

	private Set<GpsStatus.Listener> listeners() {
		return ReflectionHelpers.getField(this, "gpsStatusListeners");
	}
}
