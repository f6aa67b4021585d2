/*
 * Alignment choices for printed text, including FILL for filler characters.
 */
package printer;

public enum Alignment {
   LEFT,
   CENTER,
   RIGHT,
   FILL
}
