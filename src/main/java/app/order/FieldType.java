/*
 * Names six field kinds; the shown code gives them no data or behaviour.
 */
package app.order;

public enum FieldType {
   Text,
   Number,
   Money,
   Price,
   CostPrice,
   CostMoney;

   private FieldType() {
   }
}
