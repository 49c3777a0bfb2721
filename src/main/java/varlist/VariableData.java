/*
 * Holds one variable-list entry whose fields are set once by the constructor and never changed
 * afterwards; public getters expose the item type, level, text and changed flag.
 */
package varlist;

public class VariableData {
 
   private int vItemType, vLevel;
   private String vText;
   private int vStatScopeIndex, vVarReg, vVarDepth;
   private boolean vChanged;

 /**
  * Package-private, so only varlist classes create entries; no argument is checked, so a null text
  * is stored as given.
  */
 VariableData(int pItemType, int pLevel, String pText, int pStatScopeIndex,
               int pVarReg,  int pVarDepth, boolean pChanged )
   { vItemType = pItemType;
     vLevel = pLevel;
     vText = pText;
     vStatScopeIndex = pStatScopeIndex;
     vVarReg = pVarReg;
     vVarDepth = pVarDepth;
     vChanged = pChanged;
   } /* VariableData */



 public int itemType( )
   { return vItemType; }

 public int level( )
   { return vLevel; }

 public String text()
   { return vText; }

 public boolean changed()
   { return vChanged; }

} /*class VariableData*/
