package com.torterex.wsdk.domain.camera;

import android.text.TextUtils;

import com.torterex.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a collection of all cameras that our accessible to the user.
 */
public class CameraCollection {

	private static final String TAG = CameraCollection.class.getSimpleName();
	/**
	 * Eagerly created single instance. Every accessor synchronizes on it.
	 */
	private static final CameraCollection INSTANCE = new CameraCollection();

	private List<GoProCamera> cameras = new ArrayList<>();

	private CameraCollection() {
		//Left Blank
	}

	public static CameraCollection getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds the given camera to this collection.
	 *
	 * @param camera
	 *            The camera to add. Must not be null.
	 */
	public synchronized void addCamera(GoProCamera camera) {
		// A null camera throws here, before anything is added.
		Log.info(TAG, "Camera added: " + camera.getInstanceId());
		for (GoProCamera c : cameras) {
			Log.info(TAG, "Existing Camera: " + c.getInstanceId());
		}
		// Duplicates are not checked. The same camera can be stored twice, and removeCamera then
		// removes only the first copy.
		cameras.add(camera);
	}

	/**
	 * Removes the given camera from this collection.
	 *
	 * @param camera
	 *            The camera to remove.
	 * @return true if the collection changed as a result of the call (the camera was found and removed).
	 */
	public synchronized boolean removeCamera(GoProCamera camera) {
		Log.info(TAG, "Camera removed: " + camera.getInstanceId());
		return cameras.remove(camera);
	}

	/**
	 * Finds a camera with that instance id, or null if no such camera can be found.
	 *
	 * @param guid
	 *            the camera to find.
	 * @return a camera with the given id, or null if no such camera can be found.
	 */
	public synchronized GoProCamera findByGuid(String guid) {
		// A null or empty guid returns null without scanning. Otherwise the first camera with that
		// id wins.
		if (!TextUtils.isEmpty(guid)) {
			for (GoProCamera c : cameras) {
				if (TextUtils.equals(guid, c.getInstanceId())) {
					return c;
				}
			}
		}
		return null;
	}
}
