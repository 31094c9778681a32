package it.dorralia.eventi;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
