package edu.cmu.ml.rtw.kb;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class is a class the intended to store commandline-accessible members
 * related to taking human-friendly text versions of theos and turning them
 * into the computer-friendly Theos.
 * 
 * The HFTParser is called HFTParser because it reads .hft files, which are
 * human-type slightly edited Theo v1 sexprs.  Each entry is on a single line,
 * the "pv " prefix is used for theo expressions, and any other line is
 * treated as a comment.
 *
 */
public class HFTParser {

  // Get a Logger just named by the class
  private static final Logger log = Logger.getLogger(HFTParser.class);

  /**
   * Set by init(). getExistingEntity and parse use it, so init() must run first.
   */
  protected Theo1 kb;


  /**
   * Primitve data holder for breaking an expression / slot / value expression
   * into its three parts
   */
  class TermTriple {
    RTWValue expression;
    String slot;
    RTWValue value;

    /**
     * One parsed line: the left-hand expression, the slot name as plain text, and the value, which
     * may still hold LatentPrimitives.
     */
    TermTriple(RTWValue expression_in, String slot_in, RTWValue value_in) {
      expression = expression_in;
      slot = slot_in;
      value = value_in;
    }

    RTWValue getExpression() { return expression; }
    String getSlot() { return slot; }
    RTWValue getValue() { return value; }
  }


  ////////////////////////////////////////////////////
  ///// TOKENIZER
  ////////////////////////////////////////////////////

  /**
   * Full regexes for the tokenizer.  Concatenated
   * with | for all needed line-parsings.
   *
   */
  String tokenizerRegex = 
      // COMMENT
        "(\\s*(\\#.*$))|" +
      // TYPESTR
        "([rit]\\:)|" +
      // IDENTIFIER
        "([a-zA-Z_][a-zA-Z0-9_\\-\\:]*)|" +
      // LPAREN
        "(\\()|" +
      // RPAREN
        "(\\))|" + 
      // LSQBRAK
        "(\\[)|" +
      // RSQBRAK
        "(\\])|" + 
      // EQUALSIGN  (Unused)
        "(\\s*=\\s*)|" + 
      // STRING1  (Note surrounding ticks aren't captured)
        "('([^']*)')|" +
      // INTEGER
        "([+-]?[0-9]+(?![0-9.eE]))|" +
      // FLOAT1
        "([+-]?[0-9]*\\.[0-9]*(?![0-9eE]))|" +
      // FLOAT2
        "([+-]?[0-9]*\\.[0-9]*[eE][+-]?[0-9]*)|" +
      // TRAILINGBLANKS   // Generally not needed, but included for completeness
        "(\\s+$)|" + 
      // SPACES
        "(\\s+)";


  /**
   * Alternatives are tried left to right, so their order decides ambiguous input. TYPESTR comes
   * before IDENTIFIER because an identifier may contain ':', and "i:" would otherwise be read as
   * an identifier. The lookahead on INTEGER keeps "3.5" from splitting into 3 and ".5", and the
   * one on FLOAT1 leaves "1.5e3" to FLOAT2. Characters that match no alternative, such as '"' or
   * ',', are skipped by find() and produce no token.
   */
  Pattern pattern = Pattern.compile(tokenizerRegex);

  // Follows the order of the alternatives in tokenizerRegex
  enum TokType { COMMENT, TYPESTR, IDENTIFIER, LPAREN, RPAREN, LSQBRAK, RSQBRAK,
                 EQUALSIGN, STRING1, INTEGER, FLOAT1, FLOAT2, TRAILINGBLANKS, SPACES };

  /**
   * One token, holding its type and the captured text. For STRING1 the text excludes the ticks,
   * and for COMMENT it starts at '#'.
   */
  class TokPair {
    TokType tt;
    String s;
    TokPair(TokType tt_in, String s_in) { tt = tt_in; s = s_in; }

  }

  class TokIter implements Iterator<TokPair> {
    Matcher matcher;
    boolean done;
    TokPair nextVal = null;

    TokIter(String inStr) {
      matcher = pattern.matcher(inStr);
      // Grab the first one if it exists
      getNext();
    }

    protected void getNext() {
      done = !matcher.find();
      if (!done) {
        // Group 1 spans the leading whitespace plus the comment, and group 2 holds just the text
        // from '#'. Group numbers follow opening parentheses, so adding a capture group to
        // tokenizerRegex shifts every test below.
        if (matcher.group(2) != null)  { nextVal = new TokPair(TokType.COMMENT, matcher.group(2)); }
        else if (matcher.group(3) != null)  { nextVal = new TokPair(TokType.TYPESTR, matcher.group(3)); }
        else if (matcher.group(4) != null)  { nextVal = new TokPair(TokType.IDENTIFIER, matcher.group(4)); }
        else if (matcher.group(5) != null)  { nextVal = new TokPair(TokType.LPAREN, matcher.group(5)); }
        else if (matcher.group(6) != null)  { nextVal = new TokPair(TokType.RPAREN, matcher.group(6)); }
        else if (matcher.group(7) != null)  { nextVal = new TokPair(TokType.LSQBRAK, matcher.group(7)); }
        else if (matcher.group(8) != null)  { nextVal = new TokPair(TokType.RSQBRAK, matcher.group(8)); }
        else if (matcher.group(9) != null)  { nextVal = new TokPair(TokType.EQUALSIGN, matcher.group(9)); } 
        // Match group 10 is the single-quoted version of 11
        else if (matcher.group(11) != null) { nextVal = new TokPair(TokType.STRING1, matcher.group(11)); }
        else if (matcher.group(12) != null) { nextVal = new TokPair(TokType.INTEGER, matcher.group(12)); }
        else if (matcher.group(13) != null) { nextVal = new TokPair(TokType.FLOAT1, matcher.group(13)); }
        else if (matcher.group(14) != null) { nextVal = new TokPair(TokType.FLOAT2, matcher.group(14)); }
        else if (matcher.group(15) != null) { nextVal = new TokPair(TokType.TRAILINGBLANKS, matcher.group(15)); }
        else if (matcher.group(16) != null) { nextVal = new TokPair(TokType.SPACES, matcher.group(16)); }
      }
    }

    /**
     * Returns the token found by the previous find() and looks one token ahead. Callers must check
     * hasNext() first, because once done is set nextVal is no longer replaced and the last token
     * would be returned again.
     */
    public TokPair next() {
      TokPair oldNext = nextVal;
      getNext();
      return oldNext;
    }

    public boolean hasNext() { return !done; }

    public void remove() {
        throw new java.lang.UnsupportedOperationException();
    }
  }

  // For the tokenizer
  ////////////////////////////////////////////////////
  ///// END TOKENIZER
  ////////////////////////////////////////////////////


  ////////////////////////////////////////////////////
  ///// PARSER
  ////////////////////////////////////////////////////

  class StackPair {
    /**
     * phrase is null for the placeholders pushed by type markers and quoted strings. Only '(' and
     * '[' save the enclosing phrase here.
     */
    State state;
    RTWListValue phrase;  // A normal RTWListValue, containing other RTWListValues or
                  // LatentPrimitives or RTWValues, as the parse produces those
    StackPair(State state_in, RTWListValue phrase_in) { 
      state = state_in;
      phrase = phrase_in;
    }
  }


  /*
   * This is a simple, fast, dirty shift-reduce parser 
   * for Theo1 expressions.
   *
   * The stack holds the enclosing state and phrase for each open
   * paren or bracket.  INTPENDING, FLOATPENDING and BOOLPENDING push a
   * placeholder that is popped once the typed value has been read.
   */
  // MORESTRINGPENDING joins adjacent quoted strings into one string,
  // separated by a tick

  enum State { SEQUENCE, ENTITY, LIST, INTPENDING, FLOATPENDING, BOOLPENDING,
          MORESTRINGPENDING, FAILED};

  /**
   * A bare token (identifier or number) whose meaning is resolved later,
   * e.g. into a primitive entity or a slot name.
   */
  class LatentPrimitive extends RTWStringValue {
    /**
     * Subclassing lets instanceof keep bare tokens apart from quoted strings, although both carry
     * text.
     */
    LatentPrimitive(String s) { super(s); }
  }

  /**
   * A parenthesized expression, like (e s) or (e s t), whose elements get
   * turned into the canonical Entity expression.
   */
  class ElementList extends RTWArrayListValue {}


  /**
   * Constructor starts without a KB; init() opens one
   */
  public HFTParser() { 
    kb = null;
  }


  /*
   * Parses a single Theo1 expression according to the standard shift-reduce rules.
   * See description above.  Note this function returns a TermTriple, not
   * the entry as written in the .hft line.
   *
   * @param line The line to parse, with the prefix stripped
   * @param lineNum The line number for error message purposes
   * @return A TermTriple for the line, which contains RTWValues
   */
  protected TermTriple parseOneRec(String line, int lineNum) {
    // Example: "(x s) gen [i:3 'a''b']" leaves a top-level phrase of three elements. These are an
    // ElementList of the bare tokens x and s, the bare token gen, and a list holding the integer 3
    // and the string "a'b". state and currentPhrase describe the innermost open phrase, and the
    // stack holds what to restore when it closes.
    TokIter ti = new TokIter(line);
    TokPair p;
    State state = State.SEQUENCE;
    RTWListValue currentPhrase = new RTWArrayListValue();
    LinkedList<StackPair> stack = new LinkedList<StackPair>();

    while (ti.hasNext()) {
      p = ti.next();
      switch (state) {
        case BOOLPENDING:
          if (p.tt == TokType.IDENTIFIER) {
            // Only "T" or "t" gives true; any other identifier, for example t:nil, gives false.
            if (p.s.equals("T") || p.s.equals("t")) 
              currentPhrase.add(new RTWBooleanValue(true));
            else
              currentPhrase.add(new RTWBooleanValue(false));
            // Pops the placeholder pushed with the type marker. The value was already added to
            // currentPhrase, which the placeholder never replaced.
            state = stack.pop().state; 
          }
          else
            state = State.FAILED;
          break;

        case FLOATPENDING:
          // A real needs a decimal point or an exponent. r:3 tokenizes as INTEGER and fails the
          // line, while r:3.0 gives 3.0.
          if (p.tt == TokType.FLOAT1 || p.tt == TokType.FLOAT2) {
            currentPhrase.add(new RTWDoubleValue(Double.parseDouble(p.s)));
            state = stack.pop().state;
          }
          else
            state = State.FAILED;
          break;

        case INTPENDING:
          if (p.tt == TokType.INTEGER) {
            // Integer.parseInt throws NumberFormatException outside the int range, for example for
            // i:3000000000, and this leaves parseOneRec unchanged.
            currentPhrase.add(new RTWIntegerValue(Integer.parseInt(p.s)));
            state = stack.pop().state;
          }
          else
            state = State.FAILED;
          break;

        case MORESTRINGPENDING:
          switch (p.tt) {
            case TYPESTR:
              // The string placeholder is popped first, so the type marker's own placeholder sits
              // directly over the enclosing state.
              state = stack.pop().state;
              if (p.s.equals("i:")) {
                stack.push(new StackPair(state, null));
                state = State.INTPENDING;
              }
              else if (p.s.equals("r:")) {
                stack.push(new StackPair(state, null));
                state = State.FLOATPENDING;
              }
              else if (p.s.equals("t:")) {
                stack.push(new StackPair(state, null));
                state = State.BOOLPENDING;
              }
              else
                /* error */ ;
              break;
            case INTEGER: 
            case FLOAT1: 
            case IDENTIFIER:
            case FLOAT2:
              currentPhrase.add(new LatentPrimitive(p.s));
              state = stack.pop().state;
              break;
            case STRING1:
              // The last element is always the string added when MORESTRINGPENDING was entered, so
              // the tick and the new text are appended to it.
              Object last = currentPhrase.get(currentPhrase.size()-1);
              if (last instanceof RTWStringValue) {
                RTWStringValue lStr = (RTWStringValue)last;
                StringBuilder sb = new StringBuilder(lStr.subSequence(0,lStr.length()));
                sb.append('\'');
                sb.append(p.s);
                currentPhrase.set(currentPhrase.size() - 1, 
                    new RTWStringValue(sb.toString()));
              }
              else 
                throw new RuntimeException("Internal error; expected a string but got "
                    + last);
              break;
            case LPAREN:
              state = stack.pop().state;
              stack.push(new StackPair(state, currentPhrase));
              state = State.ENTITY;
              currentPhrase = new ElementList();
              break;
            case LSQBRAK:
              state = stack.pop().state;
              stack.push(new StackPair(state, currentPhrase));
              state = State.LIST;
              currentPhrase = new RTWArrayListValue();
              break;
            case RPAREN:
              // The first pop removes the string placeholder and exposes the enclosing state to
              // check. The pop below then restores the parent phrase.
              state = stack.pop().state;
              if (state != State.ENTITY) {
                throw new RuntimeException("Hit a [...) pair or trailing ')' on line " + lineNum
                                          + " in " + line);
              }
              if (stack.size() == 0) {
                state = State.FAILED;
              }
              else {
                StackPair old = stack.pop(); 
                old.phrase.add(currentPhrase);
                currentPhrase = old.phrase;
                state = old.state;
              }
              break;
            case RSQBRAK:
              state = stack.pop().state;  // Note double pop here
              if (state != State.LIST) {
                throw new RuntimeException("Hit a [...) pair or trailing ')' on line " + lineNum
                                          + " in " + line);
              }
              if (stack.size() == 0)
                state = State.FAILED;
              else {
                StackPair old = stack.pop(); 
                old.phrase.add(currentPhrase);
                currentPhrase = old.phrase;
                state = old.state;
              }
              break;
            case SPACES:  // Whitespace ends the quoted string
              state = stack.pop().state;
              break;
            case COMMENT:  // 
              // Nothing to do here, as we ignore comments
            default:
              // TRAILINGBLANKS: // Can't ever really reach this point
              break;
            }
          break;
       
        // The top-level sequence and the inside of a parenthesized
        // expression are handled alike
        case SEQUENCE:
        case ENTITY:
          switch (p.tt) {
            // TYPESTR only ever matches "r:", "i:" or "t:". The next token must then be of the
            // matching type or the line fails.
            case TYPESTR:
              if (p.s.equals("i:")) {
                stack.push(new StackPair(state, null));
                state = State.INTPENDING;
              }
              else if (p.s.equals("r:")) {
                stack.push(new StackPair(state, null));
                state = State.FLOATPENDING;
              }
              else if (p.s.equals("t:")) {
                stack.push(new StackPair(state, null));
                state = State.BOOLPENDING;
              }
              else
                /* error */ ;
              break;
            case INTEGER: 
            case FLOAT1: 
            case FLOAT2:
            case IDENTIFIER:
              currentPhrase.add(new LatentPrimitive(p.s));
              break;
            case STRING1:
              currentPhrase.add(new RTWStringValue(p.s));
              // The placeholder with a null phrase records the state to return to. The next token
              // pops it, unless that token is another quoted string directly adjacent. For example
              // 'don''t' gives the single string "don't", while 'a' 'b' gives two strings because
              // the space ends the run.
              stack.push(new StackPair(state, null));
              state = State.MORESTRINGPENDING;
              break;
            case LPAREN:
              stack.push(new StackPair(state, currentPhrase));
              state = State.ENTITY;
              currentPhrase = new ElementList();
              break;
            case LSQBRAK:
              stack.push(new StackPair(state, currentPhrase));
              state = State.LIST;
              currentPhrase = new RTWArrayListValue();
              break;
            case RPAREN:
              // A ')' is accepted only inside a '(' phrase; at top level it throws.
              if (state != State.ENTITY) {
                throw new RuntimeException("Hit a [...) pair or trailing ')' on line " + lineNum
                                          + " in " + line);
              }
              if (stack.size() == 0) {
                state = State.FAILED;
              }
              else {
                // The closed phrase becomes one element of the enclosing phrase. Parentheses nest
                // as ElementLists and brackets as plain lists.
                StackPair old = stack.pop(); 
                old.phrase.add(currentPhrase);
                currentPhrase = old.phrase;
                state = old.state;
              }
              break;
            case RSQBRAK:
              if (state != State.LIST) {
                throw new RuntimeException("Hit a [...) pair or trailing ')' on line " + lineNum
                                          + " in " + line);
              }
              if (stack.size() == 0)
                state = State.FAILED;
              else {
                StackPair old = stack.pop(); 
                old.phrase.add(currentPhrase);
                currentPhrase = old.phrase;
                state = old.state;
              }
              break;
            case COMMENT:  // 
              // Nothing to do here, as we ignore comments
            case SPACES:  // Extra whitespace chars in the regex
              // Nothing happens here.  Both of these are the only 
              // intentionally no-op cases
            default:
              // TRAILINGBLANKS: // Can't ever really reach this point
              break;
            }
          break;

        case LIST:
          switch (p.tt) {
            case TYPESTR:
              if (p.s.equals("i:")) {
                stack.push(new StackPair(state, null));
                state = State.INTPENDING;
              }
              else if (p.s.equals("r:")) {
                stack.push(new StackPair(state, null));
                state = State.FLOATPENDING;
              }
              else if (p.s.equals("t:")) {
                stack.push(new StackPair(state, null));
                state = State.BOOLPENDING;
              }
              else
                /* error */ ;
              break;
            case INTEGER: 
            case FLOAT1: 
            case FLOAT2:
            case IDENTIFIER:
              currentPhrase.add(new LatentPrimitive(p.s));
              break;
            case STRING1:
              currentPhrase.add(new RTWStringValue(p.s));
              stack.push(new StackPair(state, null));
              state = State.MORESTRINGPENDING;
              break;
            case LPAREN:
              stack.push(new StackPair(state, currentPhrase));
              state = State.ENTITY;
              currentPhrase = new ElementList();
              break;
            case LSQBRAK:
              stack.push(new StackPair(state, currentPhrase));
              state = State.LIST;
              currentPhrase = new RTWArrayListValue();
              break;
            // Inside a list a ')' always throws, since state is LIST here.
            case RPAREN:
              if (state != State.ENTITY) {
                throw new RuntimeException("Hit a [...) pair or trailing ')' on line " + lineNum
                                          + " in " + line);
              }
              if (stack.size() == 0) {
                state = State.FAILED;
              }
              else {
                StackPair old = stack.pop(); 
                old.phrase.add(currentPhrase);
                currentPhrase = old.phrase;
                state = old.state;
              }
              break;
            case RSQBRAK:
              if (state != State.LIST) {
                throw new RuntimeException("Hit a [...) pair or trailing ')' on line " + lineNum
                                          + " in " + line);
              }
              if (stack.size() == 0)
                state = State.FAILED;
              else {
                StackPair old = stack.pop(); 
                old.phrase.add(currentPhrase);
                currentPhrase = old.phrase;
                state = old.state;
              }
              break;
            case COMMENT:  // 
              // Nothing to do here, as we ignore comments
            case SPACES:  // Extra whitespace chars in the regex
              // Nothing happens here.  Both of these are the only 
              // intentionally no-op cases
            default:
              // TRAILINGBLANKS: // Can't ever really reach this point
              break;
            }
            break;
          case FAILED:  // Once failed, the remaining tokens are ignored
          default:
            break;
      }
    }

    if (state == State.MORESTRINGPENDING) {
      // A quoted string ended the line; close it out
      state = stack.pop().state;
    }

    // The string placeholder must be popped above before this check, or a line ending in a quoted
    // string would be reported as unclosed. A type marker with nothing after it, such as a
    // trailing i:, also leaves a placeholder and fails here.
    if (stack.size() != 0) {
      throw new RuntimeException("Unclosed parentheses on line " + lineNum + " in " + line);
    }
    if (state == State.FAILED) {
      throw new RuntimeException("Parsing failed on line " + lineNum + " in " + line);
    }
    // The top level must hold exactly expression, slot and value, as in "x generalizations y".
    // Each bracketed or parenthesized group counts as one element.
    if (currentPhrase.size() != 3) {
      throw new RuntimeException("Wrong number of entities in line " + line);
    }
    // A quoted slot name is rejected because it is an RTWStringValue but not a LatentPrimitive.
    if (!(currentPhrase.get(1) instanceof LatentPrimitive)) {
      throw new RuntimeException("Expected second element to be a slot name in line " + line);
    }

    return new TermTriple(currentPhrase.get(0), 
                          ((LatentPrimitive)currentPhrase.get(1)).asString(), // The slot name 
                          currentPhrase.get(2));
  }
  // parseOneRec()

  /**
   * Takes an RTWListValue possibly made up of LatentPrimitives
   * and returns whatever canonical RTWListValue it turns into 
   * by changing LatentPrimitives
   */

  protected RTWListValue buildCanonicalList(RTWListValue listV) {
    // ElementList is tested before RTWListValue because it is one too. Otherwise parentheses
    // inside a bracketed list would stay plain lists instead of becoming queries or beliefs.
    // Quoted strings and typed numbers pass through unchanged.
    RTWListValue lOut = new RTWArrayListValue();
    
    for (RTWValue subV : listV) {
      if (subV instanceof Entity || subV instanceof LatentPrimitive)
        lOut.add(getExistingEntity(subV));
      else if (subV instanceof ElementList)
        lOut.add(getExistingEntity(subV));
      else if (subV instanceof RTWListValue)
        lOut.add(buildCanonicalList((RTWListValue)subV));  // Recurse
      else
        lOut.add(subV);
    }

    return lOut;
  }


  /**
   * Converts a parsed theo expression to an Entity.  Bare tokens become
   * primitive entities; parenthesized expressions become queries or beliefs.
   *
   * @param v The Theo1 expression as produced by parseOneRec, which may
   *      contain LatentPrimitives
   * @return The Entity
   */
  protected Entity getExistingEntity(RTWValue v) {
    // Parentheses are tested before plain lists since an ElementList is also an RTWListValue, so
    // the RTWListValue branch means a bracketed list stood where an entity was required. A bare
    // number without i: or r:, such as 5, reaches kb.getPrimitiveEntity as the name "5" and not as
    // an integer.
    if (v instanceof ElementList) {
      RTWListValue listV = (RTWListValue)v;
      // (a s) yields a query and (a s b) a belief. Fewer than two or more than three elements
      // throw.
      if (listV.size() <= 1) {
        throw new RuntimeException("Not a valid Theo expression: " + v);
      }

      // Recursion alert
      RTWValue innerEExpr = listV.get(0);
      Entity innerEntity;
      if (innerEExpr instanceof Entity ||
          innerEExpr instanceof LatentPrimitive ||
          innerEExpr instanceof ElementList) 
        // Recurse
        innerEntity = getExistingEntity(innerEExpr);
      else
        throw new RuntimeException("Found " + innerEExpr + " where an entity was expected");

      // Another recursion alert
      RTWValue innerSExpr = listV.get(1);
      Entity innerSlot;
      if (innerSExpr instanceof LatentPrimitive)  // Only a bare slot name is allowed here
        innerSlot = getExistingEntity(innerSExpr);
      else
        throw new RuntimeException("Found " + innerSExpr + " where a bare slotname was expected");
      Slot innerSlotS = innerSlot.toSlot();

      if (listV.size() == 2)
        // e.g. (a s)
        return innerEntity.getQuery(innerSlotS);
      else if (listV.size() == 3) {
        // e.g. (a s b)
        RTWValue innerTExpr = listV.get(2);
        RTWValue innerTarget;
        // The target may be any value. Bare tokens become entities, lists are canonicalized
        // element by element, and anything else is kept as it is.
        if (innerTExpr instanceof LatentPrimitive || innerTExpr instanceof Entity)
          innerTarget = getExistingEntity(innerTExpr);
        else if (innerTExpr instanceof RTWListValue)
          innerTarget = buildCanonicalList((RTWListValue)innerTExpr);
        else
          innerTarget = innerTExpr;

        return innerEntity.getBelief(innerSlotS, innerTarget);
      }
      else {
        throw new RuntimeException("Not a valid Theo expression: " + v);
      }
    }
    else if (v instanceof RTWListValue) {
      throw new RuntimeException("Internal error- should not encounter a RTWListValue here");
    }
    else if (v instanceof LatentPrimitive)
      return kb.getPrimitiveEntity(((LatentPrimitive)v).asString());
    else if (v instanceof Entity)
      return (Entity)v;
    else
      throw new RuntimeException("Expected an entity; got " + v);
  }  // getExistingEntity()


  ////////////////////////////////////////////////////
  ///// END PARSER
  ////////////////////////////////////////////////////


  //////////////////////////////////////////
  //// Sub-commands
  //////////////////////////////////////////

  // Adds the value of each "pv" line to the KB.  If the left-hand side is
  // a primitive that doesn't exist yet, its first slot must be
  // "generalizations", and the primitive entity or slot is created.
  protected void parse(String fname) {
    // Lines are trimmed before matching, so indentation is allowed. "pv" must be followed by
    // whitespace, and substring(3) drops "pv" and that one character. Every other line, blank ones
    // included, is echoed as a comment.
    Pattern prefixRE = Pattern.compile("pv\\s.*");

    try (BufferedReader br = new BufferedReader(new FileReader(fname))) {
      String line;
      int lineNum = 0;

      while ((line = br.readLine()) != null) {
        lineNum += 1;
        line = line.trim();
        if (prefixRE.matcher(line).matches()) {
          TermTriple tt = parseOneRec(line.substring(3), lineNum);
          Entity leftEntity = null;
          Entity result = null;
          try {
            // The left side is resolved before the maintaininverse check, so even skipped lines
            // need a left-hand side that resolves.
            leftEntity = getExistingEntity(tt.expression);

            // maintaininverse lines are skipped
            if (tt.slot.equals("maintaininverse"))
              continue;

            Slot slot = kb.getSlot(tt.slot);
            RTWValue target;
            // LatentPrimitive and ElementList are tested before RTWListValue, so bare tokens and
            // parentheses become entities while brackets become lists.
            if (tt.value instanceof LatentPrimitive || tt.value instanceof ElementList)
              target = getExistingEntity(tt.value);
            else if (tt.value instanceof RTWListValue)
              target = buildCanonicalList((RTWListValue)tt.value);
            else
              target = tt.value;
            result = leftEntity.addValueAndGetBelief(slot, target);
          }
          catch (Exception e) {
            // If we were able to parse the left hand expression or not
            if (leftEntity != null) {
              // Once the left side resolved, a later failure such as an unknown slot or target is
              // not a missing primitive, and it aborts the file.
              throw e;
            }
            else {
              // With leftEntity still null, the failure came from resolving the left side. Only a
              // bare token may then be defined by this line.
              if (!(tt.expression instanceof LatentPrimitive))
                throw e;
              else {
                // Example: "pv newcat generalizations everything" creates newcat under everything
                // when newcat does not resolve yet. Any other slot on a new name throws.
                if (!tt.slot.equals("generalizations"))
                   throw new RuntimeException("First defined slot of primitive "
                     + tt.expression + " must be 'generalizations'");
                  else {
                    RTWValue target = getExistingEntity(tt.value);
                    if (!(target instanceof PrimitiveEntity))
                      throw new RuntimeException("Generalization of " + tt.expression + 
                                                 "should be a Primitive or Slot");
                    else {
                      // A Slot generalization makes the new name a slot; any other PrimitiveEntity
                      // makes it a primitive entity.
                      if (target instanceof Slot)
                        result = kb.createSlot(tt.expression.asString(), (Slot)target, null);
                      else
                        result = kb.createPrimitiveEntity(tt.expression.asString(), (PrimitiveEntity)target);                    
                    }
                  }
              }
            }
          }
          System.out.println("Result: " + result);
        }
        else
          System.out.println("Comment: " + line);
      }
    }
    catch (Exception e) {
      // Every failure, parse errors from parseOneRec included, is rethrown with the file name and
      // stops at the first bad line.
      throw new RuntimeException("parse(" + fname + ")", e);
    }
  }
  

  //////////////////////////////////////////
  //// Getopt implementation boilerplate
  //////////////////////////////////////////


  protected void init(String kbFormat, String kbLocation, boolean writeMode) {

    // Only open a KB if none has been set already
    if (kb == null)
      kb = TheoFactory.openTheo1(kbLocation, !writeMode, false, kbFormat);
  }


  public void Usage(String progname) {
    System.out.print(
      "Commandline access to things to do with sentences                               \n" +
      "                                                                                \n" +
      "Usage:                                                                          \n " +
        progname + " [--kbformat=<kbformat>] [-w] <kblocation> <cmd> <arg1> <arg2>      \n" +
                    "                                                                                \n" +
      "where                                                                           \n" +
      " --kbformat     Sets the format for new KB files, overriding whatever default is\n" +
      "                  in the properties files.  One of:                             \n" +
      "                  tch      Traditional Tokyo Cabinet format.                    \n" +
      "                  n4j      Neo4J format                                         \n" +
      "                                                                                \n" +
      " -w             to open the dataset with writing enabled                        \n" +
      "                                                                                \n" +
      " <cmd>          Selects command to run.  One of:                                \n" +
      "                  parse <fname.hft> parse and load the given file               \n" +
      "                  Note that -w must be present so the parsed version can be written \n" +
      ""
      );
  }



  // Parses the commandline, opens the KB and runs the selected command
  protected void run(String[] args) throws Exception {

    // The class name without its package
    String progname = this.getClass().getName().substring(
       this.getClass().getName().lastIndexOf('.')+1);


    String cmd = null;
    String arg1 = null;
    String arg2 = null;
    String kbFormat = null;
    String kbLocation = null;
    boolean writeMode = false;

    // Make a StringBuffer to fill the second constructor arg of getopt
    StringBuffer longbuffer = new StringBuffer();

    LongOpt[] longopts = new LongOpt[3];
    longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
    // With a StringBuffer flag, getopt returns 0 for --kbformat and stores the id 1 as text in
    // longbuffer; case 0 below checks that text.
    longopts[1] = new LongOpt("kbformat", LongOpt.REQUIRED_ARGUMENT, longbuffer, 1);
    longopts[2] = new LongOpt("write", LongOpt.NO_ARGUMENT, null, 'w');

    // -h and -w take no argument, and --help and --write map to the same letters.
    Getopt g = new Getopt(progname, args, "hw", longopts);

    int c;
    while ((c = g.getopt()) != -1) {
      switch (c) {
        case 'w':
          writeMode = true;
          break;
        case 'h':
          Usage(progname);
          System.exit(0);
          break;

        // Use this style for parameters taking required arguments
        case 0:
          if (longbuffer.toString().equals("1")) {
            kbFormat = g.getOptarg();
            break;
          }
          else
            throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" +
                                       longbuffer + "' from getopt");

        // System.exit does not return, so control never falls into default.
        case '?':
          // getopt() already printed an error
          System.exit(1);

        default:
          throw new RuntimeException("Internal Error: Unforseen return '" + (char)c +
                "' from getopt");
      }

    }


    // Collect all non-option arguments not processed by getopt()
    for (int i = g.getOptind(); i < args.length; i++) {
      // Positional arguments fill kbLocation, cmd, arg1 and arg2 in that order. A fifth one exits
      // with status 1.
      String arg = args[i];
      if (kbLocation == null)
        kbLocation = arg;
      else if (cmd == null)
        cmd = arg;
      else if (arg1 == null)
        arg1 = arg;
      else if (arg2 == null)
        arg2 = arg;
      else {
        System.err.println("Too many commandline arguments.  Use --help for help.");
        System.exit(1);
      }
    }

    if (kbLocation == null || cmd == null) {
      Usage(progname);
      System.exit(1);
    }
    // The KB is opened only after option parsing, so --help and usage errors exit without opening
    // it.
    init(kbFormat, kbLocation, writeMode);

    if (cmd.equals("parse"))
      parse(arg1);
    else
      throw new RuntimeException("Unrecognized command \"" + cmd + "\"");

  }


  /**
   * Exit status is 0 after --help, 1 for usage and option errors, and 2 for any exception thrown
   * by run.
   */
  public static void main(String[] args) throws Exception {

    // Catch-all so that any failure is logged
    try {
      HFTParser me = new HFTParser();
      me.run(args);
    }
    catch (Exception e) {
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }

  ////////////////////////////////////////
  //// End Getopt implementation boilerplate
  ////////////////////////////////////////


}
