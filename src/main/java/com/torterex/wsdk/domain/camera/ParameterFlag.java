/*
 * Three constants, compared by identity, that select the encoding applied to one command
 * parameter.
 */
package com.torterex.wsdk.domain.camera;

/**
 * How LegacyCameraCommandSender writes a command parameter into the URL: as given, as %-prefixed
 * two-digit hex of its integer value, or prefixed with its length.
 */
public enum ParameterFlag {
    FLAG_NONE,
    FLAG_TWO_DIGIT,
    FLAG_PREPEND_LENGTH
}
