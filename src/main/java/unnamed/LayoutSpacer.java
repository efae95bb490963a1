package unnamed;

/**
 * An empty place in a MultiLayout row or column; its size comes from its options.
 */
public class LayoutSpacer {
}
