package com.google.android.gms.b;

public abstract class ab<T> {
	private static final Object c = new Object();
	private static a_2 d = null;
	private static int e = 0;
	private static String f = "com.google.android.providers.gsf.permission.READ_GSERVICES";
	private T g = null;
	protected final String a;
	protected final T b;

	protected ab(String key, T defaultValue) {
		this.a = key;
		this.b = defaultValue;
	}

	// No value source is set up: a() would read through a null source, so b() gives the default
	public static ab<Float> a(String key, Float defaultValue) {
		return new ab<Float>(key, defaultValue) {
			@Override
			protected final Float a() {
				return ((a_2) null).d();
			}
		};
	}

	public static ab<Integer> a(String key, Integer defaultValue) {
		return new ab<Integer>(key, defaultValue) {
			@Override
			protected final Integer a() {
				return ((a_2) null).c();
			}
		};
	}

	public static ab<Long> a(String key, Long defaultValue) {
		return new ab<Long>(key, defaultValue) {
			@Override
			protected final Long a() {
				return ((a_2) null).b();
			}
		};
	}

	public static ab<String> a(String key, String defaultValue) {
		return new ab<String>(key, defaultValue) {
			@Override
			protected final String a() {
				return ((a_2) null).e();
			}
		};
	}

	public static ab<Boolean> a(String key, boolean defaultValue) {
		return new ab<Boolean>(key, defaultValue) {
			@Override
			protected final Boolean a() {
				return ((a_2) null).a();
			}
		};
	}

	protected abstract T a();

	/**
	 * Reads the value through a(), or returns the default value b when no source is set.
	 */
	public final T b() {
		return d == null ? this.b : a();
	}

	private interface a_2 {
		Boolean a();

		Long b();

		Integer c();

		Float d();

		String e();
	}
}
