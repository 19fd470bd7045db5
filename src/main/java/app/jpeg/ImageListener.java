/*
 * Exposes a six-entry flag table and its length as shared constants.
 */
package app.jpeg;

public abstract class ImageListener {
	static public final int[] flags = {0, 0, 0, 0, 1, 1};
	static public final int flagCount = flags.length;
}
