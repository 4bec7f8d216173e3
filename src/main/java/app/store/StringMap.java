/*
 * String-keyed map whose get returns the value's text or null, with equality and hash code taken
 * from its contents.
 */
package app.store;

import java.util.HashMap;
import java.util.Set;

public final class StringMap {
   private HashMap values;

   public StringMap() {
      this.values = new HashMap(8);
   }

   public String get(String key) {
      return this.values.get(key) != null ? this.values.get(key).toString() : null;
   }

   public void put(String key, String value) {
      this.values.put(key, value);
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof StringMap)) {
         return false;
      } else {
         StringMap map = (StringMap)obj;
         return this.values.equals(map.values);
      }
   }

   @Override
   public int hashCode() {
      return this.values.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();

      // Joins name=value pairs with single spaces in HashMap iteration order, which is
      // unspecified.
      for (String name : (Set<String>) this.values.keySet()) {
         String value = this.get(name);
         if (result.length() > 0) {
            result.append(" ");
         }

         result.append(name + "=" + value);
      }

      return result.toString();
   }
}
