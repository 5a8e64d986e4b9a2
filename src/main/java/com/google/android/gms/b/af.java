package com.google.android.gms.b;

public interface af extends com.google.android.gms.common.api.a_2.f {
}
