package com.a.a.b;

// Stands in for the crash reporter's beta kit (plain).
public class c extends a.a.a.a.i {
}
