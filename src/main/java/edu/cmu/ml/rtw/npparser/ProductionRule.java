/*
 * Holds one grammar production: a parent category over an ordered pair of children, or over a
 * single child when the right child is null. Equality and hashing use all three parts, so rules
 * can serve as set and map keys, and a unitary rule never equals a binary rule with the same
 * parent and left child.
 */
package edu.cmu.ml.rtw.npparser;

/**
 * Class for holding a CKY production rule -- a triple consisting of a head category
 * and its two (or one if unitary) children.
 *
 */
public class ProductionRule {
	
	private LexicalCategoryTemplate parent;
	private LexicalCategoryTemplate leftChild; 
	private LexicalCategoryTemplate rightChild;

	public ProductionRule(LexicalCategoryTemplate parent, LexicalCategoryTemplate leftChild, LexicalCategoryTemplate rightChild) {
		this.parent = parent;
		this.leftChild = leftChild;
		this.rightChild = rightChild;
	}
	
	//unitary rule
	public ProductionRule(LexicalCategoryTemplate parent, LexicalCategoryTemplate child) {
		this.parent = parent;
		this.leftChild = child;
		this.rightChild = null;
	}
	
	public LexicalCategoryTemplate getParent() { return parent; }
	public LexicalCategoryTemplate getLeftChild() { return leftChild; }
	public LexicalCategoryTemplate getRightChild() { return rightChild; }
	
	/**
	 * Unitary means only that the right child is null, so the three-argument constructor given a
	 * null right child also builds a unitary rule.
	 */
	public boolean isUnitary() {
		return rightChild == null;
	}
	
	public int hashCode() {
		int hash = parent.hashCode()*4098301 + leftChild.hashCode()*9401;
		if(rightChild != null)
			hash += rightChild.hashCode()*397;
		return hash;
	}
	
	public boolean equals(Object o) {
		if(o instanceof ProductionRule) {
			ProductionRule p = (ProductionRule) o;
			return parent.equals(p.parent) && leftChild.equals(p.leftChild)
					&& (rightChild == null ? p.rightChild == null : rightChild.equals(p.rightChild));
		}	
		else return false;
	}
	
	public String toString() {
		// A unitary rule prints its missing right child as "null".
		return parent.toString() + "--> (" + leftChild.toString() + ", " + rightChild + ")";
	}
}
