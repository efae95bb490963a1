/*
 * Unchecked exception with no declared constructors, so callers need not declare or catch it.
 */
package solvavia;

public class Segment$Exception extends RuntimeException {}
