/*
 * Declares an empty abstract type that ObjectFactory names as a return type.
 */
package com.teltario.asusincallui;

public abstract class ContactUtils {}
