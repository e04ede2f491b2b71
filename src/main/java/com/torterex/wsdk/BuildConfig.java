package com.torterex.wsdk;

public final class BuildConfig {
}
