/*
 * A concrete Instance that adds a settable provenance string to the fields inherited from
 * InstanceBase.
 */
package edu.cmu.ml.rtw.shantytoy;

/**  A simple Instance implementation that also stores a compound provenance string.
 */
public class SimpleInstance
         extends InstanceBase
         implements Instance
{
	protected String compoundProvenance;
	
	@Override
	public String getCompoundProvenance()
	{
		return compoundProvenance;
	}
	
	@Override
	public SimpleInstance makeCopy()
	{
		// The provenance is copied here and the inherited fields by instanceBaseCopyInto.
		SimpleInstance i = new SimpleInstance();
		i.compoundProvenance = this.compoundProvenance;
		instanceBaseCopyInto(i);
		return i;
	}
	
	public void setCompoundProvenance(String compoundProvenance)
	{
		this.compoundProvenance = compoundProvenance;
	}
}
