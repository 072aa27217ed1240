/*
 * Empty package-private class with no fields or methods.
 */
package com.blogspot.jaltelio.christmasmoonfree;

class GlThreadPlaceholder {
}
