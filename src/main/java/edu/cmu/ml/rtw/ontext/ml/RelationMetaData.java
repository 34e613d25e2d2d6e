/*
 * Adds relation metadata to Relation by redeclaring its metadata fields, getters and setters.
 * Because these methods override Relation's, any call on a RelationMetaData, even through a
 * Relation variable, reads and writes the fields here. Name, domain and range are still checked by
 * Relation's constructors and setters. The seven-argument setMetaData overloads Relation's
 * eight-argument one; calling that one still routes to the setters here, except mutexExceptions,
 * which stays in Relation.
 */
package edu.cmu.ml.rtw.ontext.ml;

public class RelationMetaData extends Relation {
	/** Relation meta data */
	private String inverse, antiReflexive, antiSymmetric, knownNegatives, nrOfValues, nrOfInverseValues, 
			generalizations[];
	
    public RelationMetaData() {
        super();
    }
    
	public RelationMetaData(String name, String domain, String range) 
				throws WrongFormatException {
            super(name, domain, range);
	}
	
	/**
	 * Name, domain and range are validated by the super constructor first, so a bad name throws
	 * before any metadata is set; generalizations stays null here.
	 */
	public RelationMetaData(String name, String domain, String range, String inverse,
								  String antiReflexive, String antiSymmetric, String knownNegatives,
								  String nrOfValues, String nrOfInverseValues)
			throws WrongFormatException {
		super(name, domain, range);

		setInverse(inverse);
		setAntiReflexive(antiReflexive);
		setAntiSymmetric(antiSymmetric);
		setKnownNegatives(knownNegatives);
		setNrOfValues(nrOfValues);
		setNrOfInverseValues(nrOfInverseValues);
	}

	public String inverse() { return inverse; }
	
	public String antiReflexive() { return antiReflexive; }
	
	public String antiSymmetric() { return antiSymmetric; }

	public String knownNegatives() { return knownNegatives; }
	
	public String nrOfValues() { return nrOfValues; }
	
	public String nrOfInverseValues() { return nrOfInverseValues; }
	
	public String[] generalizations() { return generalizations; }
	
	
	public void setMetaData(String inverse, String antiReflexive, String antiSymmetric, 
			String knownNegatives, String nrOfValues, String nrOfInverseValues, String[] generalizations) {
		setInverse(inverse);
		setAntiReflexive(antiReflexive);
		setAntiSymmetric(antiSymmetric);
		setKnownNegatives(knownNegatives);
		setNrOfValues(nrOfValues);
		setNrOfInverseValues(nrOfInverseValues);
		setGeneralizations(generalizations);
	}
	
	/**
	 * Each metadata setter wraps the value in new String, so a null argument throws
	 * NullPointerException.
	 */
	public void setInverse(String inverse) {
		this.inverse = new String(inverse);
	}
	
	public void setAntiReflexive(String antiReflexive) {
		this.antiReflexive = new String(antiReflexive);
	}
	
	public void setAntiSymmetric(String antiSymmetric) {
		this.antiSymmetric = new String(antiSymmetric);
	}
	
	public void setKnownNegatives(String knownNegatives) {
		this.knownNegatives = new String(knownNegatives);
	}

	public void setNrOfValues(String nrOfValues) {
		this.nrOfValues = new String(nrOfValues);
	}
	
	public void setNrOfInverseValues(String nrOfInverseValues) {
		this.nrOfInverseValues = new String(nrOfInverseValues);
	}

	/**
	 * Copies the array slot by slot, so later changes to the caller's array don't reach this
	 * object, though the strings are shared.
	 */
	public void setGeneralizations(String[] generalizations) {
		this.generalizations = new String[generalizations.length];
		for (int i = 0; i < generalizations.length; i++)
			this.generalizations[i] = generalizations[i];		
	}
}
