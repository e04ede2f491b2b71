/*
 * Declares a public class that has no members at all.
 */
package com.torterex.wsdk.domain.appRoll.constants;

public class MediaConstants {
}
