package unnamed;

/**
 * The message field of the advanced graphics; it shows emoji as the font has them.
 */
public class EmojiTextField extends BasicTextField {
	private static final long serialVersionUID = 1L;

	public EmojiTextField(String text) {
		super(text);
	}
}
