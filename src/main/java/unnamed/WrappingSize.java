package unnamed;

/**
 * The sizes of a present's wrapping, named like the XMAS_WRAPPING_SIZE consts.
 */
public enum WrappingSize {
	SMALL, MEDIUM, LARGE
}
