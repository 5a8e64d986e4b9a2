/*
 * Marker interface: an Api.Client type that adds no methods.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.api.Api;

public interface af extends Api.Client {
}
