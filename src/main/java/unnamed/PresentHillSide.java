package unnamed;

/**
 * Where the room shows present piles, named like the XMAS_PRESENTHILLS consts.
 */
public enum PresentHillSide {
	NONE, LEFT, RIGHT, BOTH
}
