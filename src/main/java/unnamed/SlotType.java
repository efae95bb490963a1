package unnamed;

/**
 * The kinds of tree items; a later constant draws above an earlier one.
 */
public enum SlotType {
	LAMETTA, ORNAMENT, CANDLE, TOPPING
}
