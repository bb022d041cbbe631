package com.prinotra.android.BestieCam;

/**
 * A pending camera job. CameraMain keeps a field of this type but never starts one.
 */
public class CameraTask {
}
