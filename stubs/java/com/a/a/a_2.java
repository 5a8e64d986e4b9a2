package com.a.a;

// Stands in for the crash reporter's main kit, which groups the three kits below.
public class a_2 extends a.a.a.a.i {
	final com.a.a.a.a_2 answers;
	final com.a.a.b.c beta;
	final com.a.a.c.i core;

	public a_2() {
		this(new com.a.a.a.a_2(), new com.a.a.b.c(), new com.a.a.c.i());
	}

	public a_2(com.a.a.a.a_2 answers, com.a.a.b.c beta, com.a.a.c.i core) {
		this.answers = answers;
		this.beta = beta;
		this.core = core;
	}

	public static class a_3 {
		public com.a.a.a.a_2 a;
		public com.a.a.b.c b;
		public com.a.a.c.i c;
		public com.a.a.c.i.a_2 d;
	}
}
