/*
 * Holds an int that stays 0 until setValue is called and writes it into a JSONObject under the
 * field's name.
 */
package app.order;

import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class IntJsonField extends DataElement {
   private int value;

   public IntJsonField(String name, Bundle dataBundle) {
      super(name, dataBundle);
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(dataBundle, "dataBundle");
   }

   @Override
   public void writeToJson(JSONObject jsonObject) {
      Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
      try {
         jsonObject.put(this.getName(), this.value);
      } catch (Throwable thrown) {
         // The caught exception propagates unchanged, not wrapped; rethrow never returns, so this
         // throw only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   public final void setValue(int value) {
      this.value = value;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
