package com.google.android.gms.common.internal;

// Stands in for Play services' client settings (plain).
public final class ClientSettings {
}
