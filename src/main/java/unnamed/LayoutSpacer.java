package unnamed;

/**
 * An empty place in a MultiLayout row or column.
 */
public class LayoutSpacer {
}
