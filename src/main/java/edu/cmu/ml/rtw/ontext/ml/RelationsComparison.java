package edu.cmu.ml.rtw.ontext.ml;

/**
 * Contains Comparison values between the domains and ranges of two relations. 
 * A NONE value places no constraint on the corresponding pair.
 */
public class RelationsComparison {
	public enum Comparison {
		EQUALS, DIFFERS, NONE;
		
		/**
		 * Each constant prints the same text as its name.
		 */
		public String toString() {
			switch (this) {
			case EQUALS: return "EQUALS"; 
			case DIFFERS: return "DIFFERS";
			default: return "NONE";
			}
		}
	}
	
	/**
	 * In each pair the first word refers to relation A and the second to B; range_domain compares
	 * A's range with B's domain.
	 */
	private final Comparison domain_domain, domain_range, range_range, range_domain;
	
	public RelationsComparison(Comparison domain_domain, Comparison domain_range, Comparison range_range, 
	                       Comparison range_domain) {
		this.domain_domain = domain_domain;
		this.domain_range = domain_range;
		this.range_range = range_range;
		this.range_domain = range_domain;
	}
	
	public Comparison domain_domain() { return domain_domain; }
	public Comparison domain_range() { return domain_range; }
	public Comparison range_range() { return range_range; }
	public Comparison range_domain() { return range_domain; }
	
	/** 
	 * Check whether the domains and ranges of two relations A, B satisfy the
	 * Comparison values of this object. If all values are NONE, this returns TRUE.
	 * @param A relation 1
	 * @param B relation 2
	 * @return TRUE if every EQUALS/DIFFERS constraint holds
	 */
	public boolean compareRelations(Relation A, Relation B) {
		// Checks run in this order and return on the first broken constraint. Comparison is
		// case-sensitive, which matches Relation's lowercase storage. Example: with EQUALS, NONE,
		// NONE, NONE, inhibits(chemical, gene) and binds(chemical, protein) pass.
		if ((domain_domain() == Comparison.EQUALS && !A.domain().equals(B.domain())) || 
 			(domain_domain() == Comparison.DIFFERS && A.domain().equals(B.domain()))) 
				return false;
						
		if ((domain_range() == Comparison.EQUALS && !A.domain().equals(B.range())) ||
			(domain_range() == Comparison.DIFFERS && A.domain().equals(B.range())))
				return false;

		if ((range_range() == Comparison.EQUALS && !A.range().equals(B.range())) ||
			(range_range() == Comparison.DIFFERS && A.range().equals(B.range())))
				return false;
				
		if ((range_domain() == Comparison.EQUALS && !A.range().equals(B.domain())) ||
			(range_domain() == Comparison.DIFFERS && A.range().equals(B.domain())))
				return false;
		return true;
	}
	
	public String toString() {
		return domain_domain.toString() + " " + domain_range.toString() + " " + range_range.toString() + " " + 
			     range_domain.toString();
	}
}
