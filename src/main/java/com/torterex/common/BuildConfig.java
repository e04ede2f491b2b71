package com.torterex.common;

public final class BuildConfig {
}
