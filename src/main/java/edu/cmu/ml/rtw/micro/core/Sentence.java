/*
 * Holds one tokenized sentence with its character offsets, preprocessing level and per-token
 * annotations, and moves it to and from binary streams and slash-annotated text. fromString splits
 * text into Tokens, raises the sentence level to the highest token level and takes offsets from
 * the first and last token. write and readFields mirror each other field by field. Accessors read
 * word, tag, head and relation by 0-based token position, and addPosFrom and addAnnotationsFrom
 * copy annotations position by position between sentences of equal length. Subtrees are built only
 * on request through loadSubtrees.
 */
package edu.cmu.ml.rtw.micro.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Sentence implements Serializable{

	/**
	 * Writes id, offsets, the level's ordinal, the token count and each token; readFields reads
	 * them in the same order, so both must change together. doc, str, parse, memo, nps and
	 * subtrees are not written.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeInt(id);
		out.writeInt(startChar);
		out.writeInt(endChar);
		out.writeInt(this.preProcessedLevel.ordinal());

		out.writeInt(tokens.size());
		if (tokens.size() > 0) {
			for (Token t : tokens) {
				t.write(out);
			}
		}
	}

	public void readFields(DataInput in) throws IOException {
		// The token list is replaced, so reading into a used instance drops its old tokens.
		tokens = new ArrayList<Token>();
		id = in.readInt();
		startChar = in.readInt();
		endChar = in.readInt();
		// The level is restored by ordinal, so reordering the PreProcessingLevel constants breaks
		// data written earlier.
		preProcessedLevel = Document.preProcessingLevelValues[in.readInt()];

		int sz = in.readInt();

		Token t;
		for (int i = 0; i < sz; i++) {
			t = new Token();
			t.readFields(in);
			tokens.add(t);
		}
	}
	
	// joins phone numbers of the form "(ddd) ddd-dddd" with an underscore
	static Pattern replacePatt1 = Pattern.compile("(\\(\\d{3}\\)) (\\d{3}-\\d{4})");
	/**
	 * $1 is the parenthesised group and $2 the rest, so "(123) 456-7890" becomes the single token
	 * "(123)_456-7890".
	 */
	static String replaceStr1 = "$1_$2";
	
	int id;
	Document doc;
  	String str;
  	String parse;
  	String memo;

  	// start and end char indices of this sentence
  	private int startChar = -1;
  	private int endChar = -1;
  	
    List<Token> tokens;

	Collection<Span> nps;
	
  	// non-whitespace char count
  	int nonWhiteSpcCharCnt;
  	
    /**
     * Starts at NONE; fromString raises it as tokens require.
     */
    Document.PreProcessingLevel preProcessedLevel = Document.PreProcessingLevel.NONE;
  	
    Tree[] subtrees;
    
    public Sentence() {
    	this.tokens = new ArrayList<Token>();
    }
    
    // constructor for when only the char offsets matter
    public Sentence(int startChar, int endChar) {
    	setStartChar(startChar);
    	setEndChar(endChar);
    	this.tokens = new ArrayList<Token>();
    }
    
  	/**
  	 * split returns at least one piece, so the token list is non-empty at the offset lookup below;
  	 * leading whitespace yields an empty first piece.
  	 */
  	public static Sentence fromString(String sentenceStr) {
  		Sentence ret = new Sentence();
  		
  		// Replace "(ddd) ddd-dddd" -> "(ddd)_ddd-dddd"
  		sentenceStr = replacePatt1.matcher(sentenceStr).replaceAll(replaceStr1);
  		
  		int i=0;
  		// Here \s+ matches only ASCII whitespace, so a no-break space, as in the second demo
  		// string, does not split a token.
  		for(String token: sentenceStr.split("\\s+")) {
  			
  			Token t = Token.fromString(new String(token));
  			if(ret.preProcessedLevel == null) {
  				ret.preProcessedLevel = t.preProcessedLevel;
  			}else {
  				if(t.preProcessedLevel != ret.preProcessedLevel) {
  					
  					// Once the sentence counts as SEGMENTED, a token containing a slash that
  					// parsed at another level is rebuilt with the plain Token constructor instead
  					// of changing the sentence level.
  					if(ret.preProcessedLevel == Document.PreProcessingLevel.SEGMENTED &&
  							token.contains("/")) {
  						t = new Token(token); // force it to be segmented 
  					}else if(t.preProcessedLevel.compareTo(ret.preProcessedLevel) > 0) { // never downgrade the level
  						ret.preProcessedLevel = t.preProcessedLevel;
  					}
  					
  				} 
  			}
  			
  			// Ids are 0-based positions in input order.
  			t.id = i++;
  			ret.tokens.add(t);
  		}
  		ret.startChar = ret.tokens.get(0).startChar;
  		ret.endChar = ret.tokens.get(ret.tokens.size() - 1).endChar;
  		// str caches the text rebuilt from the parsed tokens.
  		ret.str = ret.toShortString();
  		 
  		return ret;
  	}
  	
    public Sentence(int startChar, int endChar, String sentStr) {
    	setStartChar(startChar);
    	setEndChar(endChar);
    	this.tokens = new ArrayList<Token>();
    	this.str = sentStr;
    }
    
    public Tree[] getSubtrees() {
    	return subtrees;
    }
    
    public void loadSubtrees() {
    	this.subtrees = Tree.loadSubtrees(this);
    }
   
    /**
     * One line per token, prefixed with its 0-based position.
     */
    public String toIndexedString() {
    	StringBuilder sb = new StringBuilder();
    	int i = 0;
    	for(Token t: this.tokens) {
    		sb.append(i++);
    		sb.append(": ");
    		sb.append(t.toString());
    		sb.append("\n");
    	}
    	return sb.toString();
    }
    
  	public String toFullString() {
		StringBuilder sb = new StringBuilder();
		
		for(Token t: tokens) {
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(t.toFullString());
		}
		return sb.toString();
	 }
  	
  	
  	public String toShortString() {
		StringBuilder sb = new StringBuilder();
		
		for(Token t: tokens) {
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(t.toShortString());
		}
		return sb.toString();
	}
	
  	public String toString() {
  		return toString(true, true, true, true, true, true);
  	}
  	
  	// timex is always left out
  	public String toString(boolean pos, boolean head, boolean depRel, boolean coref) {
  		// NER output is switched off here as well as timex.
  		return toString(pos, false, false, head, depRel, coref);
  	}
  			
	public String toString(boolean pos, boolean ner, boolean timex, boolean head, boolean depRel, boolean coref) {
		StringBuilder sb = new StringBuilder();
		
		for(Token t: tokens) {
			if(sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(t.toString(pos, ner, timex, head, depRel, coref));
		}
		return sb.toString();
	}
	
	/**
	 * True only when token 0 is the artificial root, word "ROOT" tagged "RT".
	 */
	public boolean hasRT() {
		return tokens.size() > 0 && 
				getWord(0).equals("ROOT") && 
				getPos(0).equals("RT");
	}
	
	/*
	 * Accessor methods
	 */
	
 	public int getId() {
  		return id;
  	}
  	
  	public Document getDoc() {
  		return doc;
  	}

	public void setStartChar(int startChar) {
		this.startChar = startChar;
	}
	
	public void setEndChar(int endChar) {
		this.endChar = endChar;
	}
	public void setPreProcessedLevel(Document.PreProcessingLevel preProcessedLevel) {
		this.preProcessedLevel = preProcessedLevel;
	}
	

	public void setMemo(String memo) {
		this.memo = memo;
	}
	

	public int getNonWhiteSpcCharCnt() {
		return nonWhiteSpcCharCnt;
	}
	
	public void setNonWhiteSpcCharCnt(int nonWhiteSpcCharCnt) {
		this.nonWhiteSpcCharCnt = nonWhiteSpcCharCnt;
	}

	public int getStart() {
		return getStartChar();
	}
	
	public void setStart(int start) {
		setStartChar(start);
	}
	
	public int getEnd() {
		return getEndChar();
	}
	
	public void setEnd(int end) {
		setEndChar(end);
	}
	
	public void setTokens(List<Token> tokens) {
		this.tokens = tokens;
	}
	

	public String getStr() {
		// The text is rebuilt from the tokens on each call; the stored str is used when there are no tokens.
		if(tokens.isEmpty() && str != null) {
			return str;
		}
		return toShortString();
	}
	
	public void setStr(String str) {
		this.str = str;
	}
	
	/**
	 * Positions are 0-based; an out-of-range index throws IndexOutOfBoundsException from the list.
	 */
	public String getWord(int index) {
		return tokens.get(index).word;
	}
	
	public List<String> getWordList() {
		List<String> ret = new ArrayList<String>();
		for(Token t: tokens) {
			ret.add(t.word);
		}
		return ret;
	}
	
	public String getPos(int index) {
		return tokens.get(index).pos;
	}
	
	public List<String> getPosList() {
		List<String> ret = new ArrayList<String>();
		for(Token t: tokens) {
			ret.add(t.pos);
		}
		return ret;
	}
	
	public String getNer(int index) {
		return tokens.get(index).ner;
	}
	
	public List<String> getNerList() {
		List<String> ret = new ArrayList<String>();
		for(Token t: tokens) {
			ret.add(t.ner);
		}
		return ret;
	}
	
	/**
	 * Returns the stored head, which in the test data is 1-based with 0 for the root; ParsePattern
	 * subtracts one to get a position.
	 */
	public int getHead(int index) {
		return tokens.get(index).head;
	}
	
	public String getDepRel(int index) {
		return tokens.get(index).depRel;
	}
	
	public int getCoRefID(int index) {
		return tokens.get(index).coRefID;
	}
	
	
	
	// returns null below the PARSED level, otherwise an (as yet always empty) list
	public List<Span> getNPs() {
		if(preProcessedLevel.compareTo(Document.PreProcessingLevel.PARSED) < 0) {
			return null;
		}
		
		List<Span> ret = new ArrayList<Span>();
		for(Token t: tokens) {
			if(t.pos.startsWith("N")) {
				
			}
		}
		
		return ret;
	}
	
	public String getMemo() {
		return memo;
	}

	public int getEndChar() {
		return endChar;
	}

	public int getStartChar() {
		return startChar;
	}
	
	public int size() {
		return tokens.size();
	}
	
	public void addToken(int ind, Token t) {
		tokens.add(ind, t);
	}
	
	public void addToken(Token t) {
		tokens.add(t);
	}
	
	public void addPosFrom(Sentence sent) {
		// The assert runs only with assertions enabled; otherwise a shorter source throws
		// IndexOutOfBoundsException and extra source tags are ignored.
		assert tokens.size() == sent.tokens.size();
		for (int i=0 ; i<tokens.size() ; i++) {
			Token t = tokens.get(i);
			t.pos = sent.getPos(i);
		}
	}
	
	public Token getToken(int i) {
		return tokens.get(i);
	}
	
	public List<Token> getTokens() {
		return tokens;
	}

	public Collection<Span> getNps() {
		return nps;
	}

	public void setNps(Collection<Span> nps) {
		this.nps = nps;
	}
	
	/**
	 * Copies every annotation kind.
	 */
	public void addAnnotationsFrom(Sentence sent) {
		addAnnotationsFrom(sent, true, true, true, true, true);
	}
	
	public void addAnnotationsFrom(Sentence sent, boolean word, boolean pos, boolean head, boolean depRel, boolean coref) {
		assert size() == sent.size();
		// Tokens are changed in place, and the loop follows the source's length, so a shorter
		// target throws from tokens.get when assertions are off.
		for(int i=0; i<sent.size(); i++) {
			Token t1 = tokens.get(i);
			Token t2 = sent.getToken(i);
			
			if(word)
				t1.word = t2.word;
			if(pos)
				t1.pos = t2.pos;
			if(head)
				t1.head = t2.head;
			if(depRel)
				t1.depRel = t2.depRel;
			if(coref)
				t1.coRefID = t2.coRefID;
		}
	}

	/**
	 * Prints sample slash-annotated strings next to their parsed form, plus word, head and
	 * relation per token for the first; the samples cover slashes inside words, escaped slashes
	 * and a phone number.
	 */
	public static void main(String[] args) {
		String test = "Alan/NNP Marsh/NNP ,/, the/DT man/NN who/WP brought/VBD you/PRP the/DT expandable/JJ Marsh/NNP sphere/NN ,/, now/RB unveils/VBZ the/DT Pocket/NNP Flight/NNP Ring/NNP (/VBD $/$ 9.95/CD ,/, Marsh/NNP Designs/NNS ,/, 555-555-0100/CD ,/, www.marsh.example/fold/RB )/CD ./.";
		System.out.println(test + "\n" + Sentence.fromString(test).toFullString());
		Sentence coba = Sentence.fromString(test);
		for(int i=0; i<coba.size(); i++){
			System.out.println(coba.getToken(i).getWord()+"\t"+coba.getToken(i).getHead()+"\t"+coba.getToken(i).getDepRel());
		}
		System.out.println();
		test = "the/DT Princeton/NNP newsroom/NN (555)\u00A0555-0142/CD \\/NNP gcr\\/rjb/NNP";
		System.out.println(test + "\n" + Sentence.fromString(test).toFullString());
		System.out.println();
		test = "hired/VBD Lowe/NNP &/CC Partners\\/NNP of/IN New/NNP York/NNP";
		System.out.println(test + "\n" + Sentence.fromString(test).toFullString());
		System.out.println();
		test = "hello/NNP 1/2/CD test/NN";
		System.out.println(test + "\n" + Sentence.fromString(test).toFullString());
	}


}
