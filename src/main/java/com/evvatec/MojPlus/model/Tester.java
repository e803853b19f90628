/*
 * Declares an empty class with no fields, methods or constructor of its own.
 */
package com.evvatec.MojPlus.model;

public class Tester {
}
