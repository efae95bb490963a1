/*
 * Unchecked exception that declares nothing beyond what RuntimeException provides.
 */
package solvavia;

public class WrappingSize$Exception extends RuntimeException {}
