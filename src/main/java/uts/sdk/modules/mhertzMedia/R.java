package uts.sdk.modules.mhertzMedia;

public final class R {
    private R() {}
}
