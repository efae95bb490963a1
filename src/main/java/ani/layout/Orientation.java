/*
 * Gives the direction of a layout line; MultiLayout reads it from its first item.
 */
package ani.layout;

public enum Orientation {
	Horizontal, Vertical
}
