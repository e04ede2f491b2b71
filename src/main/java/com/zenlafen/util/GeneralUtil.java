/*
 * An empty class: it declares no fields, methods or state.
 */
package com.zenlafen.util;

public class GeneralUtil {
}
