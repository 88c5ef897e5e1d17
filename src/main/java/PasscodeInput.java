/**
 * Collects a short code from keypad presses, multi-tap style. Repeated presses of one key cycle
 * through that key's row of glyph indices in the active map. The chosen glyph is committed into
 * enteredCode when another key is pressed, when tick sees more than 1000 idle units, or on
 * confirm. Confirm copies the committed glyphs into the static submittedCode, checks them with
 * SaveStore.matchName and clears RaceMenuScreen.busy. codeLength, submittedCode and codeAccepted
 * are static, so every instance shares one length and one result. drawCode renders the committed
 * glyphs followed by the blinking pending glyph.
 */
public final class PasscodeInput {
   /**
    * Mode 1 rows. The row index is the key number, with 10 for star and 11 for zero. Row 0 holds
    * only the no-pending value, so unmapped keys leave nothing pending.
    */
   private final byte[][] keyPadMap = new byte[][]{{62}, {17}, {18, 33, 34, 35}, {19, 36, 37, 38}, {20, 39, 40, 41}, {21, 42, 43, 44}, {22, 45, 46, 47}, {23, 48, 49, 50, 51}, {24, 52, 53, 54}, {25, 55, 56, 57, 58}, {10, 14}, {16, 0}};
   /**
    * Mode 2 gives every key a single entry, so holdCount always wraps to 0 and each press yields
    * exactly one glyph.
    */
   private final byte[][] digitMap = new byte[][]{{62}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {10}, {16}};
   private byte[][] activeMap = null;
   byte[] enteredCode = null;
   private int idleTicks = 0;
   private byte currentKey = 0;
   private byte lastKey = 0;
   private byte holdCount = 0;
   public static byte codeLength = 0;
   // 62 means no character is pending
   private byte pendingKey = 62;
   public static boolean codeAccepted = false;
   public static byte[] submittedCode = null;
   private boolean numericMode = false;
   public int codeValue = 0;

   public PasscodeInput(int mode) {
      this.enteredCode = new byte[7];
      this.setMode(1);
   }

   public final void setMode(int mode) {
      switch(mode) {
      case 1:
         this.activeMap = this.keyPadMap;
         this.numericMode = false;
         break;
      case 2:
         this.activeMap = this.digitMap;
         this.numericMode = true;
      }

   }

   public final void tick(int elapsed) {
      // A commit needs idleTicks past 1000 with a glyph pending. idleTicks is zeroed once it
      // passes 1200 and by every onKey call.
      this.idleTicks += elapsed;
      if (this.idleTicks > 1000 && pendingKey != 62 && codeLength <= 6) {
         // A 0 glyph is never kept as the first entry; it is dropped instead of committed.
         if (codeLength < 1 && pendingKey == 0) {
            this.holdCount = 0;
            pendingKey = 62;
            return;
         }

         if (codeLength <= 6) {
            this.enteredCode[codeLength] = pendingKey;
            ++codeLength;
         }

         this.holdCount = 0;
         pendingKey = 62;
      }

      if (this.idleTicks > 1200) {
         this.idleTicks = 0;
      }

   }

   public final void onKey(int keyCode) {
      // Confirm needs at least one committed glyph. A still-pending glyph is committed first so it
      // becomes part of the submission.
      if ((keyCode == -7 || keyCode == -22 || keyCode == -5) && codeLength > 0) {
         if (pendingKey != 62) {
            this.enteredCode[codeLength] = pendingKey;
            ++codeLength;
            pendingKey = 62;
            this.holdCount = 0;
         }

         if (this.numericMode) {
            this.codeValue = 0;
            for(int index = 0; index < codeLength; ++index) {
               // Reads the glyph indices as decimal digits by subtracting 16. For example, entries
               // 17, 18, 16 give 1, then 12, then 120.
               this.codeValue = this.enteredCode[index] - 16 + this.codeValue * 10;
            }
         }

         submittedCode = new byte[codeLength];
         System.arraycopy(this.enteredCode, 0, submittedCode, 0, codeLength);
         codeAccepted = SaveStore.matchName(submittedCode);

         RaceMenuScreen.busy = false;
         this.holdCount = 0;
         pendingKey = 62;
      }

      // Delete discards the pending glyph and removes the last committed one.
      if ((keyCode == -6 || keyCode == -21) && codeLength > 0) {
         this.holdCount = 0;
         pendingKey = 62;
         --codeLength;
      }

      this.idleTicks = 0;
      if (codeLength <= 6) {
         // 42 and 48 to 57 are the MIDP star and 0 to 9 key codes. Every other key, including the
         // confirm and delete codes above, maps to row 0 and so ends with nothing pending.
         switch(keyCode) {
         case 42:
            if (!this.numericMode) {
               this.currentKey = 10;
            }
            break;
         case 48:
            this.currentKey = 11;
            break;
         case 49:
            this.currentKey = 1;
            break;
         case 50:
            this.currentKey = 2;
            break;
         case 51:
            this.currentKey = 3;
            break;
         case 52:
            this.currentKey = 4;
            break;
         case 53:
            this.currentKey = 5;
            break;
         case 54:
            this.currentKey = 6;
            break;
         case 55:
            this.currentKey = 7;
            break;
         case 56:
            this.currentKey = 8;
            break;
         case 57:
            this.currentKey = 9;
            break;
         default:
            this.currentKey = 0;
         }

         // This commit needs codeLength below 6, unlike tick's test, so the seventh slot is filled
         // only by an idle timeout.
         if (this.lastKey != this.currentKey && this.pendingKey != 62 && codeLength < 6) {
            if (codeLength < 1 && this.pendingKey == 0) {
               this.pendingKey = 62;
               this.holdCount = 0;
               return;
            }

            if (codeLength <= 6) {
               this.enteredCode[codeLength] = this.pendingKey;
               ++codeLength;
            }

            this.holdCount = 0;
            this.pendingKey = 62;
         }

         // holdCount is bumped before use. After a commit, pressing a key with row {18, 33, 34,
         // 35} selects 33, then 34, then 35, then wraps back to 18.
         ++this.holdCount;
         if (this.holdCount > this.activeMap[this.currentKey].length - 1) {
            this.holdCount = 0;
         }

         this.pendingKey = this.activeMap[this.currentKey][this.holdCount];
         this.lastKey = this.currentKey;
      }

   }

   public final void drawCode(int x, int y) {
      BaseScreen.font.drawGlyphs(this.enteredCode, x, y, codeLength);
      // The pending glyph blinks: it is hidden while idleTicks is between 400 and 700.
      if (this.idleTicks < 400 || this.idleTicks > 700) {
         BaseScreen.font.drawGlyph(this.pendingKey, x + BaseScreen.font.measureGlyphs(this.enteredCode, codeLength), y);
      }

   }
}
