/*
 * Line builder over one Row that also keeps the owning PrintBuilder.
 */
package printer;

public final class RowBuilder extends LineBuilder {
   private final PrintBuilder builder2;

   public RowBuilder(Row row, PrintBuilder blueTaskBuilder) {
      super(row, blueTaskBuilder, null);
      this.builder2 = blueTaskBuilder;
   }
}
