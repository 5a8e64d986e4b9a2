package com.gemius.sdk.audience;

import java.io.Serializable;

// Stands in for Gemius' audience event base.
public abstract class BaseEvent implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
