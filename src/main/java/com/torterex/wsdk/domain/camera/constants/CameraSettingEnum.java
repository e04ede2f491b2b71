/*
 * Holds only Value, a member-less annotation kept in source and discarded at compile time.
 */
package com.torterex.wsdk.domain.camera.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CameraSettingEnum {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {
    }

}
