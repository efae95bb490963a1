/*
 * Although named as IOException, it extends RuntimeException, so it is unchecked and carries no
 * message.
 */
package solvavia;

public class SegmentData$IOException extends RuntimeException {}
