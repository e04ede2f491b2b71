package com.zenlafen;

public final class BuildConfig {
}
