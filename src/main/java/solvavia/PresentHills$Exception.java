/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package solvavia;

public class PresentHills$Exception extends RuntimeException {}
