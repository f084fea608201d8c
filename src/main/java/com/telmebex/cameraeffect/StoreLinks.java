package com.telmebex.cameraeffect;

/**
 * Where the app keeps its images.
 */
public class StoreLinks {
	/** The app's folder under external storage. Callers append it to the storage path, so it starts with "/". */
	public static final String folderName = "/CameraEffect";
}
