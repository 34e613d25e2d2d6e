/*
 * Models a weighted disjunction of Atom literals, held as the list itself, plus a belief value.
 * Clauses are parsed from a weighted text form whose atoms are joined by " v ", or from a
 * brace-delimited Prolog-style form whose first atom is the head and whose other atoms are stored
 * negated; getPrologVersion writes that brace form back. Equality ignores atom order and variable
 * names: both clauses are sorted and every permutation of atoms is tried for a consistent variable
 * mapping. isInstanceOf and evaluateFor match ground relations and truth values to atoms by list
 * position.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

public class Clause extends ArrayList<Atom> {
    
    /**
     * Weight and belief both start at 0, and belief changes only through setBelief.
     */
    private float weight;
    private float belief;

    public Clause ()	{
        weight = 0.0f;
    }
    
    public float weight()   {
        return weight;
    }
    
    public float belief()   {
        return belief;
    }
    
    public void setWeight(float w) {
        weight = w;
    }

    public void setBelief(float b) {
        belief = b;
    }
    
    /**
     * Renames each distinct domain or range string to one letter in order of first appearance: x,
     * y, z, w, a, then the letters after 'a'. Domains and ranges share one map, so a name used in
     * both places gets the same letter. The letter comes from the map size before insertion; e.g.
     * the sixth name sees size 5 and gets 'a' + 5 - 5 + 1 = 'b'. A WrongFormatException stops
     * renaming, leaving later atoms unchanged.
     */
    public void convertAtomsToPrologVersionFriendly() {
        char characters[] = {'x', 'y', 'z', 'w', 'a'};
        HashMap<String,Character> map = new HashMap<String,Character>();
        try {
            for (Atom a : this) {
                if (!map.containsKey(a.domain())) {
                    map.put(a.domain(), map.size() >= characters.length ? new Character((char)(characters[characters.length-1] + map.size() - characters.length + 1)) : new Character(characters[map.size()]));
                    a.setDomain(new String(map.get(a.domain()).toString()));
                } else a.setDomain(new String(map.get(a.domain()).toString()));
                if (!map.containsKey(a.range())) {
                    map.put(a.range(), map.size() >= characters.length ? new Character((char)(characters[characters.length-1] + map.size() - characters.length + 1)) : new Character(characters[map.size()]));
                    a.setRange(new String(map.get(a.range()).toString()));
                } else a.setRange(new String(map.get(a.range()).toString()));
            }
        } catch (WrongFormatException e) {
            /* TODO: Handle this more appropriately */
        }
    }
    
    /**
     * True only for clauses of two or more atoms.
     */
    public boolean isGood()	{
        return !(this.size() <= 1);
    }
    
    /**
     * The head is atom 0 unless that atom is negated, in which case it is the first non-negated
     * atom; if every atom is negated, atom 0 stays. Every other atom is written through
     * getNegation, mirroring buildFromPrologString, which negates all atoms after the first. E.g.
     * [!p, q] puts q first, then p's negation.
     */
    public String getPrologVersion()	{
        if (this.isEmpty())	{
            return "EMPTY";
        } else {
            int mainPred = 0;
            if ( this.get(mainPred).negated() ) {
                for (int i=1 ; i<this.size() ; i++ )	{
                    if ( !this.get(i).negated() )	{
                        mainPred = i;
                        break;
                    }
                }
            }
            StringBuffer buffer = new StringBuffer( "{"+this.get(mainPred).getPrologVersion() );
            for (int i=0 ; i<this.size() ; i++)  {
                if (i != mainPred) {
                    buffer.append(", "+this.get(i).getNegation().getPrologVersion());
                }
            }
            buffer.append("}");
            return buffer.toString();
        }
    }
    public String toString()	{
        if (this.isEmpty())	{
            return "EMPTY";
        } else {
            // The weight is printed with %f, e.g. 1.5 gives "1.500000", followed by the atoms
            // joined by " v ".
            StringBuffer buffer = new StringBuffer(String.format("%f", weight));
            for (int i=0 ; i<this.size() ; i++)	{
                if (i==0)	{
                    buffer.append(" ");
                } else {
                    buffer.append(" v ");
                }
                buffer.append(this.get(i).toString());
            }
            return buffer.toString();
        }
    }
    
    /**
     * Builds every ordering of the indices 0..size-1 by recursion: slots start as -1, and slot
     * used takes each index not yet placed. Size 3 therefore yields 6 lists, and the count grows
     * factorially. Started with null and size 0, it returns no lists at all.
     */
    private ArrayList<ArrayList<Integer>> generateAllPossiblePermutations(ArrayList<Integer> currentPermut, int used, int size) {
        ArrayList<ArrayList<Integer>> permuts = new ArrayList<ArrayList<Integer>>();
        if (used == size)	{
            if (currentPermut != null)	{
                permuts.add(currentPermut);
            }
            return permuts;
        } else {
            if (currentPermut == null)	{
                currentPermut = new ArrayList<Integer>();
                for (int i = 0 ; i < size ; ++i)	{
                    currentPermut.add(-1);
                }
            }
            for (int i = 0 ; i < size ; ++i)	{
                if (!currentPermut.contains(i))	{
                    ArrayList<Integer> permut = new ArrayList<Integer>(currentPermut);
                    permut.set(used, i);
                    ArrayList<ArrayList<Integer>> temp_permuts = generateAllPossiblePermutations(permut, used + 1, size);
                    for (ArrayList<Integer> arr : temp_permuts)	{
                        permuts.add(arr);
                    }
                }
            }
            return permuts;
        }
    }

    /**
     * Pairs atom i of this clause with atom permutation[i] of c; names and negation must match.
     * One map binds this clause's variable names, domain and range alike, to c's. The binding is
     * checked only in that direction, so two names here may map to the same name in c.
     */
    private boolean oneToOneCompare(Clause c, ArrayList<Integer> permutation)	{
        if (this.size() != c.size() || permutation == null || permutation.size() != this.size())	{
            return false;
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0 ; i < this.size() ; ++i)	{
                if (!this.get(i).name().equals(c.get(permutation.get(i)).name()) || this.get(i).negated() != c.get(permutation.get(i)).negated())	{
                    return false;
                }
                if (map.containsKey(this.get(i).range()))	{
                    if (!c.get(permutation.get(i)).range().equals(map.get(this.get(i).range())))	{
                        return false;
                    }
                } else {
                    map.put(this.get(i).range(), c.get(permutation.get(i)).range());
                }
                if (map.containsKey(this.get(i).domain()))	{
                    if (!c.get(permutation.get(i)).domain().equals(map.get(this.get(i).domain())))	{
                        return false;
                    }
                } else {
                    map.put(this.get(i).domain(), c.get(permutation.get(i)).domain());
                }
            }
            return true;
        }
    }

    /**
     * Sorts both clauses in place by Atom's ordering, so calling this (or equals) also reorders
     * the argument, which changes the later head choice and positional matching. Names must then
     * agree position by position before the factorial search runs. Two empty clauses compare
     * unequal, because no permutation is generated for size 0.
     */
    public boolean equivalent(Clause c) {
        if (this.size() != c.size())	{
            return false;
        } else {
            Collections.sort(this);
            Collections.sort(c);
            for (int i = 0 ; i < this.size() ; ++i)	{
                if (!this.get(i).name().equals(c.get(i).name()))	{
                    return false;
                }
            }
            ArrayList<ArrayList<Integer>> permuts = generateAllPossiblePermutations(null, 0, this.size());
            for (ArrayList<Integer> perm : permuts)	{
                if (oneToOneCompare(c, perm)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public boolean equals(Object c) {
        if (c instanceof Clause)	{
            return equivalent((Clause)c);
        } else {
            return false;
        }
    }


    private static Pattern clausePattern = null;

    private static Pattern prologClausePattern = null;

    /**
     * Blank input resets the clause; otherwise atoms are appended without clearing the existing
     * ones.
     */
    public void buildFromString(String s) throws WrongFormatException {
        if (s.trim().equals(""))	{
            this.weight = 0.0f;
            this.clear();
        } else {
            if (clausePattern == null)	{
                clausePattern = Pattern.compile("^\\s*-??(([0-9]+?\\.?[0-9]+?)|([0-9]+?))[\\s+!??[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s+v]*?[\\s+!??[a-zA-Z]+[\\w]*\\(\\s*[a-zA-Z]+[\\w]*\\s*,\\s*[a-zA-Z]+[\\w]*\\s*\\)\\s*]$");
            }
            if (clausePattern.matcher(s).matches())	{
                String str = new String(s.trim());
                // The weight is the text before the first space; the rest is split at each ")"
                // followed by " v ". Each piece has its ")" turned into a space and one ")"
                // appended, e.g. "0.5 p(x,y) v q(y,z)" gives " p(x,y)" and "q(y,z )".
                weight = Float.parseFloat(str.substring(0, str.indexOf(' ')));
                str = new String(str.substring(str.indexOf(' '), str.length()));
                String [] parsed = str.split("\\)\\s*v ");
                for (String tempString : parsed)	{
                    Atom a=new Atom();
                    a.buildFromString(tempString.replace(')', ' ')+")");
                    this.add(a);
                }
            } else	{
                throw new WrongFormatException(clausePattern.toString(), s);
            }
        }
    }
    
    public void buildFromPrologString(String s) throws WrongFormatException	{
        if (s.trim().equals(""))	{
            this.weight = 0.0f;
            this.clear();
        } else {
            // All spaces are removed first, so the exception below reports the space-free text.
            s = s.replaceAll(" ", "");
            if (prologClausePattern == null) {
                prologClausePattern = Pattern.compile("^[^\\{]*?\\{\\{(NOT,)?[a-zA-Z_][\\w]*,\\?[a-z][\\w]*,\\?[a-z][\\w]*\\}(,\\{(NOT,)?[a-zA-Z_][\\w]*,\\?[a-z][\\w]*,\\?[a-z][\\w]*\\})+\\}[^\\}]*$");
            }
            if (prologClausePattern.matcher(s).matches()) {  
                int a = 0, b = 0;
                // Drops everything up to the first '{' and after the last '}', then the outer
                // braces, and splits at "},{". E.g. "{{p,?x,?y},{q,?y,?z}}" gives "{p,?x,?y" and
                // "q,?y,?z}", with a leftover brace kept on the first and last pieces.
                for (a = 0; a < s.length() && s.charAt(a) != '{'; a++) {}
                for (b = s.length(); b > 0 && s.charAt(b-1) != '}'; b--) {}
                s = s.substring(a+1, b-1);
                String[] atoms = s.split("\\},\\{");
                for (int i = 0; i < atoms.length; i++) {
                    Atom atom = new Atom();
                    atom.buildFromPrologString(atoms[i]);
                    // The first atom is kept as the head; every later atom is stored as its
                    // negation.
                    if (i != 0) {
                        this.add(atom.getNegation());
                    } else {
                        this.add(atom);
                    }
                }
            } else {
                throw new WrongFormatException(prologClausePattern.toString(), s);
            }
        }
    }

    /**
     * Grounding i is matched to atom i by relation name only, without checking negation; variables
     * must bind consistently to constants across all atoms.
     */
    public boolean isInstanceOf(Grounding[] groundings)	{
        if (groundings.length != this.size())	{
            return false;
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0 ; i < this.size() ; ++i)	{
                if (!this.get(i).name().equals(groundings[i].relationName()))	{
                    return false;
                }
                if (map.containsKey(this.get(i).range()))	{
                    if (!groundings[i].rangeConstant().equals(map.get(this.get(i).range())))	{
                        return false;
                    }
                } else {
                    map.put(this.get(i).range(), groundings[i].rangeConstant());
                }
                if (map.containsKey(this.get(i).domain()))	{
                    if (!groundings[i].domainConstant().equals(map.get(this.get(i).domain())))	{
                        return false;
                    }
                } else {
                    map.put(this.get(i).domain(), groundings[i].domainConstant());
                }
            }
            return true;
        }
    }
    
    /**
     * True once any literal is satisfied: a negated atom with a false value, or a plain atom with
     * a true value. E.g. [!p, q] with {true, false} gives false, and a length mismatch also gives
     * false.
     */
    public boolean evaluateFor(boolean[] truthValues)	{
        if (truthValues.length != this.size())	{
            return false;
        } else {
            for (int i = 0 ; i < this.size() ; ++i)	{
                Atom a = this.get(i);
                if (a.negated() && !truthValues[i] || !a.negated() && truthValues[i])	{
                    return true;
                }
            }
            return false;
        }
    }

    public void calculateBeliefFromWeight() {
        // Do nothing!
    }
}
