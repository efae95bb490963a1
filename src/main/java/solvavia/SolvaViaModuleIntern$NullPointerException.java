/*
 * Separate from java.lang.NullPointerException; it is unchecked and has only a no-argument
 * constructor.
 */
package solvavia;

public class SolvaViaModuleIntern$NullPointerException extends RuntimeException {}
