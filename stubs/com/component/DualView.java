package com.component;

/**
 * Stand-in for a vendor view class that VideoObj declares a field of but never uses.
 */
public class DualView {
}
