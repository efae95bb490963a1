/*
 * Unchecked exception type that Whois2Frame catches around many of its steps.
 */
package base.whois2;

public class Whois2FrameException extends RuntimeException {
}
