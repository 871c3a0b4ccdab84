package com.google.android.gms.common;

final class do$1 extends bj {

	do$1(byte[] bytes) {
		super(bytes);
	}

	@Override
	protected byte[] b() {
		return h.a("");
	}
}
