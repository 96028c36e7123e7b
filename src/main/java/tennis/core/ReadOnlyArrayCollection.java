/*
 * Presents an Object array as a Java collection that can only be read. Queries such as size,
 * contains and iteration read the array directly, and every method that would change the
 * collection throws UnsupportedOperationException. The constructor keeps the array by reference,
 * so later writes to it elsewhere show through this collection. The allowDirectArray flag decides
 * whether toArray may hand out that same array.
 */
package tennis.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.CollectionToArray;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class ReadOnlyArrayCollection implements Collection, KMappedMarker {
   public final Object[] array;
   /**
    * When true, toArray may return the backing array itself, so the caller can then change this
    * collection's contents through it.
    */
   public final boolean allowDirectArray;

   public ReadOnlyArrayCollection(Object[] array, boolean allowDirectArray) {
      this.array = array;
      this.allowDirectArray = allowDirectArray;
   }

   @Override
   public final boolean add(Object e) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean addAll(Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final void clear() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean contains(Object element) {
      return ArraysKt.contains(this.array, element);
   }

   @Override
   public final boolean containsAll(Collection elements) {
      // An empty argument counts as contained in any collection, including an empty one.
      if (elements.isEmpty()) {
         return true;
      }
      // Each element costs a linear scan of the array, and duplicates in the argument are scanned
      // again.
      for (Object element : elements) {
         if (!ArraysKt.contains(this.array, element)) {
            return false;
         }
      }
      return true;
   }

   @Override
   public final boolean isEmpty() {
      return this.array.length == 0;
   }

   @Override
   public final Iterator iterator() {
      Object[] array = this.array;
      
      return ArrayIteratorKt.iterator(array);
   }

   @Override
   public final boolean remove(Object element) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean removeAll(Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final boolean retainAll(Collection elements) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   @Override
   public final int size() {
      return this.array.length;
   }

   @Override
   public final Object[] toArray() {
      Object[] array = this.array;
      
      // the backing array is handed out as is only when allowed and already a plain Object[]
      if (this.allowDirectArray && array.getClass().equals(Object[].class)) {
         return array;
      } else {
         // A String[] backing array, for example, is copied into a new Object[] of the same
         // length, so a caller can store any object type in the result.
         Object[] copyOf = Arrays.copyOf(array, array.length, Object[].class);
         
         return copyOf;
      }
   }

   @Override
   public final Object[] toArray(Object[] array) {
      
      // Follows the Collection.toArray(T[]) contract of filling the given array when it is large
      // enough, or else allocating one of its runtime type.
      return CollectionToArray.toArray(this, array);
   }
}
