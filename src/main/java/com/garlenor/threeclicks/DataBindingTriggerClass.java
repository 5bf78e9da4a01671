/*
 * An empty public class with no fields, methods or behaviour.
 */
package com.garlenor.threeclicks;

public class DataBindingTriggerClass {
}
