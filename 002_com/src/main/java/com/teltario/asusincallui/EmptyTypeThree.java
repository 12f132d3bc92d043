/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.teltario.asusincallui;

public final class EmptyTypeThree {
}
