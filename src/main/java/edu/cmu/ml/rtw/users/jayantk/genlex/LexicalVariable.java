/*
 * Immutable syntactic variable holding a type, a word span and a variable number, where -1 marks a
 * plain type that prints without span or number. Equality is by identity, since equals and
 * hashCode are not overridden.
 */
package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.base.Preconditions;

public class LexicalVariable {

    private final String type;
    private final int spanStart;
    private final int spanEnd;
    private final int varNum;  // If -1, this is not a variable
    
    public LexicalVariable(String type, int spanStart, int spanEnd, int varNum) {
        this.type = Preconditions.checkNotNull(type);
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
        this.varNum = varNum;
    }
    
    public boolean isVariable() {
        return varNum != -1;
    }

    public boolean isNounLike() {
        return type.startsWith("N") || type.startsWith("PP");
    }

    public String getType() {
        return type;
    }
    
    public int getSpanStart() {
        return spanStart;
    }
    
    public int getSpanEnd() {
        return spanEnd;
    }
    
    public int getVarNum() {
        return varNum;
    }

    public String toString() {
        if (!isVariable()) return type;
        return type + ":" + spanStart + "-" + spanEnd + "." + varNum;
    }
    
    /**
     * Example: type NP, span 3-4 and number 2 print as NP:3-4.2 through toString and as NP.2 here,
     * so variables from different spans with the same type and number print alike.
     */
    public String toStringNoSpan() {
        if (!isVariable()) return type;
        return type + "." + varNum;
    }
}
