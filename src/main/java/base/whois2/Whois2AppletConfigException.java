/*
 * Unchecked exception that adds no fields or behaviour to RuntimeException.
 */
package base.whois2;

public class Whois2AppletConfigException extends RuntimeException {
}
