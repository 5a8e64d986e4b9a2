package com.a.a.a;

// Stands in for the crash reporter's answers kit (plain).
public class a_2 extends a.a.a.a.i {
}
