/*
 * Declares an unchecked, field-less exception that Whois2Edit's try blocks catch and mostly
 * discard.
 */
package base.whois2;

public class Whois2EditException extends RuntimeException {}
