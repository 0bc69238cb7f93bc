/*
 * Stand-in for harmony.java.awt.Color (the Apache Harmony AWT port), which no package registry serves.
 * The app only hands Color.RED to iText 2.1.7, whose Font.setColor takes a java.awt.Color, so this
 * class simply extends java.awt.Color.
 */
package harmony.java.awt;

public class Color extends java.awt.Color {
	public static final Color RED = new Color(255, 0, 0);

	public Color(int r, int g, int b) {
		super(r, g, b);
	}
}
