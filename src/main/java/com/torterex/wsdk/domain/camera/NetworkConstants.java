/*
 * Declares a public class with no fields, constants or methods.
 */
package com.torterex.wsdk.domain.camera;

public class NetworkConstants {

}
