// Stand-in for the bundled chart library's selection class.
package org.achartengine.b;

/**
 * A selected chart point. Only named as a type: the stand-in charts select
 * nothing.
 */
public class b {
}
