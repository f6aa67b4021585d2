/*
 * Growable bit sequence packed into int words, with bit i at position i & 31 of word i / 32. Bits
 * are appended singly, in groups from an int most significant first, or from another BitArray, and
 * storage grows through ensureCapacity before each append. writeBytes reads bits back in append
 * order into bytes, first bit highest, and xor combines two arrays of equal size word by word.
 */
package printer;

import java.util.Arrays;

public final class BitArray implements Cloneable {
   private int[] bits;
   private int size;

   public BitArray() {
      this.size = 0;
      this.bits = new int[1];
   }

   BitArray(int[] bits, int size) {
      this.bits = bits;
      this.size = size;
   }

   private static int[] makeArray(int size) {
      // Rounds up to whole words: 33 bits need 2 ints.
      return new int[(size + 31) / 32];
   }

   private void ensureCapacity(int size) {
      // Grows only to the words the requested size needs, copying the old words over.
      if (size > this.bits.length * 32) {
         int[] newBits = makeArray(size);
         int[] oldBits = this.bits;
         System.arraycopy(oldBits, 0, newBits, 0, oldBits.length);
         this.bits = newBits;
      }
   }

   public void addBit(boolean bit) {
      this.ensureCapacity(this.size + 1);
      if (bit) {
         int[] words = this.bits;
         int index = this.size / 32;
         // Example: bit 35 sets position 3 of word 1.
         words[index] |= 1 << (this.size & 31);
      }

      ++this.size;
   }

   public void addAll(BitArray other) {
      int newLength = other.size;
      this.ensureCapacity(this.size + newLength);

      // newLength is read before appending, so addAll(this) appends one copy of the original bits.
      for(int i = 0; i < newLength; ++i) {
         this.addBit(other.getBit(i));
      }

   }

   // Appends the lowest numBits bits of value, most significant first.
   public void addBits(int value, int numBits) {
      // numBits 0 appends nothing.
      if (numBits >= 0 && numBits <= 32) {
         this.ensureCapacity(this.size + numBits);

         for(int bitsLeft = numBits; bitsLeft > 0; --bitsLeft) {
            boolean bit = true;
            // Example: addBits(5, 3) appends 1, 0, 1.
            if ((value >> bitsLeft - 1 & 1) != 1) {
               bit = false;
            }

            this.addBit(bit);
         }

      } else {
         throw new IllegalArgumentException("Num bits must be between 0 and 32");
      }
   }

   public int getByteSize() {
      // Rounds up: 9 bits need 2 bytes.
      return (this.size + 7) / 8;
   }

   /**
    * offset is a bit index, and each output byte takes 8 consecutive bits with the first as its
    * high bit: bits 1,0,0,0,0,0,0,1 give 0x81.
    */
   public void writeBytes(int offset, byte[] array, int offsetOut, int lenOut) {
      for(int i = 0; i < lenOut; ++i) {
         int theByte = 0;

         for(int j = 0; j < 8; ++j) {
            if (this.getBit(offset)) {
               theByte |= 1 << 7 - j;
            }

            ++offset;
         }

         array[offsetOut + i] = (byte)theByte;
      }

   }

   @Override
   public BitArray clone() {
      return new BitArray((int[])this.bits.clone(), this.size);
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof BitArray) {
         BitArray other = (BitArray)o;
         // The word arrays must also match in length, not just the bits below size.
         return this.size == other.size && Arrays.equals(this.bits, other.bits);
      } else {
         return false;
      }
   }

   public boolean getBit(int i) {
      return (this.bits[i / 32] & 1 << (i & 31)) != 0;
   }

   public int getSize() {
      return this.size;
   }

   @Override
   public int hashCode() {
      return this.size * 31 + Arrays.hashCode(this.bits);
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder(this.size + this.size / 8 + 1);

      for(int i = 0; i < this.size; ++i) {
         // Puts a space before every group of 8 bits, including a leading one, e.g. " X..X....
         // XX".
         if ((i & 7) == 0) {
            result.append(' ');
         }

         result.append(this.getBit(i) ? 'X' : '.');
      }

      return result.toString();
   }

   public void xor(BitArray mask) {
      // Whole words are combined, including any bits above size.
      if (this.size != mask.size) {
         throw new IllegalArgumentException("Sizes don't match");
      } else {
         int i = 0;

         for(int length = this.bits.length; i < length; ++i) {
            this.bits[i] ^= mask.bits[i];
         }

      }
   }
}
