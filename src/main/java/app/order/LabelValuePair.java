/*
 * A label and value string pair, set in the constructor and only read afterwards; neither is
 * checked for null.
 */
package app.order;

public class LabelValuePair {
   private String label;
   private String value;

   public LabelValuePair(String label, String value) {
      this.label = label;
      this.value = value;
   }

   public String getLabel() {
      return this.label;
   }

   public String getValue() {
      return this.value;
   }
}
