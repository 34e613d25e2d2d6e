/*
 * Holds one scored pattern match: an id (seedHit), a similarity score, optional arguments, a
 * pattern text and an evaluation label. Instances sort by descending similarity, and
 * toSerializedFormat and deSerializedFrom convert to and from a '#'-joined line. The pattern text
 * is itself '#'-joined, with domain first, the pattern with its '%'-separated alternatives second
 * and range third, which getDomain, getPattern and getRange read.
 */
package edu.cmu.ml.rtw.users.nak.extractors;

public class Hit implements Comparable<Hit>{
    public String seedHit;
    public double similarity;
    public double probabilisticsimilarity;
    public String mainarg;
    public String secondarg;
    
    public String patterntext;
    public String lpSolution;
    public String lpSolutionProb;
    public String eval;
    public int decision;
    public String uniquematchingPatternString;
    public Hit() {}
    public Hit(String seedHit, double similarity){
	this.seedHit=seedHit;
	this.similarity=similarity;
    }
    public Hit(String seedHit, double similarity, double probabilisticsimilarity){
	this.seedHit=seedHit;
	this.similarity=similarity;
	this.probabilisticsimilarity=probabilisticsimilarity;
    }
    public Hit(String seedHit, double similarity, String lpSolution, String lpSolutionProb){
	this.seedHit=seedHit;
	this.similarity=similarity;
	this.lpSolution=lpSolution;
	this.lpSolutionProb=lpSolutionProb;
    }
    public Hit(String seedHit, String firstarg, String secondarg, double similarity){
	this.seedHit=seedHit;
	this.similarity=similarity;
	this.mainarg=firstarg;
	this.secondarg=secondarg;
    }
    
    public Hit(String seedHit, String firstarg, String secondarg, double similarity, String patterntext){
	this.seedHit = seedHit;
	this.similarity=similarity;
	this.mainarg=firstarg;
	this.secondarg=secondarg;
	this.patterntext=patterntext;
    }
    public String seedHit(){
	return this.seedHit;
    }
    public String Arg1(){
	return this.mainarg;
    }
    public String Arg2(){
	return this.secondarg;
    }
    /**
     * Returns the same field as seedHit; the id is stored only once.
     */
    public String patternid(){
	return this.seedHit;
    }
    public String patterntext(){
	return this.patterntext;
    }
    public void setPatternText(String text){
	this.patterntext=text;
    }
    public void setEval(String text){
	this.eval=text;
    }
    public void setSimilarity(double sim){
	this.similarity = sim;
    }
    public void setProbSimilarity(double sim){
	this.probabilisticsimilarity = sim;
    }
    public void setUniquematchingPatternString (String patternString){
	this.uniquematchingPatternString = patternString;
    }
    
    public String getPatternText(){
	return patterntext;
    }
    public double getSimilarity(){
	return similarity;
    }
    
    public void incrSimilarity(){
	this.similarity++;
    }
    public void incrSimilarity(int incr){
	this.similarity+=incr;
    }
    public void incrSimilarity(double incr){
	this.similarity+=incr;
    }
    
    public double similarity(){
	return this.similarity;
    }
    
    /**
     * Uses the pattern-only form when mainarg is null, e.g. "p7 R: ...", and the argument form
     * otherwise.
     */
    public String toReadableForm(){
	StringBuilder sb = new StringBuilder();
	if(this.mainarg == null){
	    sb.append(this.seedHit + " R: " + this.patterntext);
	}else{
	    sb.append(" Arg1: " + this.mainarg + " P: " + this.patterntext + " Arg2: " + this.secondarg);
	}
	return sb.toString();
    }
    
    /**
     * Joins mainarg, the id, secondarg and the pattern text, plus eval only when set; a null
     * argument is written as the text "null".
     */
    public String toSerializedFormat() {
	StringBuilder sb = new StringBuilder();
	sb.append(this.mainarg + "#" + this.patternid() + "#" + this.secondarg + "#" + this.patterntext());
	if (eval !=null) 
	    sb.append("#" + eval);
	return sb.toString();
    }
    
    /**
     * Needs at least eight fields, with a ninth read as eval; eval is cleared first so a reused
     * Hit keeps no stale label. String.split drops trailing empty fields, so a line ending in
     * empty pattern fields yields fewer than eight and throws ArrayIndexOutOfBoundsException.
     */
    public void deSerializedFrom(String s){
	eval = null;
	String[] fields = s.split("#");
	mainarg = fields[0];
	seedHit = fields[1];
	secondarg = fields[2];
	
	// the pattern text itself spans five '#'-separated fields
	patterntext = fields[3] + "#" + fields[4]+ "#" +fields[5]+ "#" +fields[6]+ "#" +fields[7];
	if (fields.length>8)
	    eval = fields[8];
    }
    
    /**
     * Each of these getters splits patterntext afresh and throws if it holds fewer '#' fields than
     * the index read.
     */
    public String getRange(){
	String[] pattext = patterntext.split("#");
	return pattext[2];
	
    }
    public String getDomain(){
	String[] pattext= patterntext.split("#");
	return pattext[0];
    }
    
    /**
     * Returns the first '%' alternative of the second field, e.g. "person#lives in%resides
     * in#city" gives "lives in"; getPatternAll returns both.
     */
    public String getPattern(){
	String[] pattext= patterntext.split("#");
	String[] pattextFirst = pattext[1].split("%");
	return pattextFirst[0];
	
    }
    public String[] getPatternAll(){
	String[] pattext= patterntext.split("#");
	return pattext[1].split("%");
	
    }
    
    /**
     * The comparison is reversed so sorting puts the highest similarity first; equal scores, and
     * any NaN, compare as 0.
     */
    public int compareTo(Hit y) {
	if( this.similarity > y.similarity  ) return -1;
	else if( this.similarity < y.similarity  ) return 1;
	else return 0;
    }
}
