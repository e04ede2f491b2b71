/*
 * Declares an empty public class with no fields or methods.
 */
package com.torterex.wsdk.domain.camera.operation.media.model;

public class VideoMetaData {
}
