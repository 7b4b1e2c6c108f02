/*
 * Declares an empty public class with no fields or methods.
 */
package com.belratro.delivery;

public class DataBindingTriggerClass {}
