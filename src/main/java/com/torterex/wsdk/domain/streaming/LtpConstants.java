/*
 * Declares an empty public class with no constants or members.
 */
package com.torterex.wsdk.domain.streaming;

public class LtpConstants {
}
