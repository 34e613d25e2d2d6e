/*
 * Declares the remote interface for asking path-ranking predictions over Java RMI, and the
 * serializable value types sent across it. Result2 gathers assertion items; its lookups find a
 * matching item or append a new one, then hand back that item's justification list for the caller
 * to extend unless the given agent already appears there. Result carries one scored prediction
 * with a provenance list.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.Pair;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Each method can throw RemoteException, since calls travel over RMI.
 */
public interface PRARMI extends Remote
{
  Result2 getJSON0(ItemsItem source, int maxItems, 
		   int maxRelations, String leg, String agent, 
		   String kind, int verbose) 
    throws RemoteException;

  Map<String,Map<String,Object>> getJSON0Categories(String agent) 
    throws RemoteException;

  Map<String,Map<String,Object>> getJSON0Relations(String agent) 
    throws RemoteException;

  Map<String,String> getJSON0Agents() throws RemoteException;

  Map<String,List<Result>> predictArg2s(String arg1, String relation, int verbose, String kind, String normType) 
    throws RemoteException;

  Map<String,List<Result>> predictProbability(String arg1, String arg2, String relation, int verbose, String kind, String normType)
    throws RemoteException;

  Map<String,List<Result>> predictTopRels(String arg1, int verbose, String arg2, String kind)
    throws RemoteException;

  Collection<String> getLiteralStrings(String item2, String agent)
    throws RemoteException;

  List<Pair<String,Double>> getPRAModel(String task, String agent) throws RemoteException;

  /**
   * One assertion: each argument has a literal form and an entity form, plus the sources that
   * justify it.
   */
  public static class ItemsItem implements Serializable
  {
    public String lit1;
    public String ent1;
    public String predicate;
    public String lit2;
    public String ent2;
    public List<SourceProb> justifications;

    /**
     * Leaves justifications null; the five-argument constructor starts an empty list instead.
     */
    public ItemsItem()
    {
    }

    ItemsItem(String lit1, String ent1, String predicate, String lit2, String ent2)
    {
      this.lit1=lit1;
      this.ent1=ent1;
      this.predicate=predicate;
      this.lit2=lit2;
      this.ent2=ent2;
      this.justifications=new ArrayList<SourceProb>();
    }

    ItemsItem(String lit1, String ent1, String predicate, 
	      String lit2, String ent2, List<SourceProb> justifications)
    {
      this.lit1=lit1;
      this.ent1=ent1;
      this.predicate=predicate;
      this.lit2=lit2;
      this.ent2=ent2;
      // Keeps the caller's list object, so later changes through either reference are shared.
      this.justifications=justifications;
    }

    public String toString()
    {
      return "ItemsItem("+lit1+" / "+ent1+", "+predicate+", "+lit2+" / "+ent2+")";
    }
  }

  public static class EntMapItem implements Serializable
  {
    public String entity;
    public List<String> refersToConcept;
    public List<String> referredToByToken;
    public List<String> literalString;
  }

  public static class Result2 implements Serializable
  {
    public String kind;
    public List<ItemsItem> items;

    public Result2()
    {
      items=new ArrayList<ItemsItem>();
      entMap=new ArrayList<EntMapItem>();
    }

    public List<EntMapItem> entMap;

    /**
     * Searches linearly. An item is a candidate only if lit1 is null on both sides or on neither,
     * and if for each other field the item's or the query's value is non-null; any item field that
     * is null then matches anything. E.g. an item with ent2 null matches a query with ent2 "x".
     * Without a match, a new item with an empty justification list is appended and returned, so
     * the result is never null. Parameters come in entity-then-literal order, unlike the
     * constructors.
     */
    public ItemsItem getItemsItemByAssertion(String ent1, String lit1, 
					     String predicate, String ent2, 
					     String lit2)
    {
      for (ItemsItem item : items)
	if (!((lit1==null) ^ (item.lit1==null)) && 
	    (item.ent1!=null || ent1!=null) && (item.predicate!=null || predicate!=null) &&
	    (item.lit2!=null || lit2!=null) && (item.ent2!=null || ent2!=null))
	  {
	    if ((item.lit1==null || item.lit1.equals(lit1)) &&
		(item.ent1==null || item.ent1.equals(ent1)) &&
		(item.predicate==null || item.predicate.equals(predicate)) &&
		(item.lit2==null || item.lit2.equals(lit2)) &&
		(item.ent2==null || item.ent2.equals(ent2)))
	      return item;
	  }
      ItemsItem item=new ItemsItem();
      item.lit1=lit1;
      item.ent1=ent1;
      item.predicate=predicate;
      item.lit2=lit2;
      item.ent2=ent2;
      item.justifications=new ArrayList<SourceProb>();
      
      items.add(item);

      return item;
    }

    public ItemsItem getItemsItemByAssertion(ItemsItem i)
    {
      return getItemsItemByAssertion(i.ent1,i.lit1,i.predicate,i.ent2,i.lit2);
    }

    // null indicates no insertion because agent already present.
    public Collection<SourceProb> getJustificationsByAssertion(String ent1, String lit1, 
							       String predicate, String ent2, 
							       String lit2, String agent)
    {
      // The item is found or created first, so it exists in items even when null is returned.
      ItemsItem item=getItemsItemByAssertion(ent1,lit1,predicate,ent2,lit2);

      for (SourceProb j : item.justifications)
	if (j.getAgent().equals(agent))
	  return null;

      return item.justifications;
    }

    public Collection<SourceProb> getJustificationsByAssertion(ItemsItem i, String agent)
    {
      // Takes the lookup fields from i, so i itself need not be in items.
      ItemsItem item=getItemsItemByAssertion(i);


      for (SourceProb j : item.justifications)
	if (j.getAgent().equals(agent))
	  return null;

      return item.justifications;
    }

    /**
     * For items A and B it yields "[[A] [B]]"; with no items it yields "[]".
     */
    public String getItemDump()
    {
      String line="[";
      boolean first=true;
      for (ItemsItem item : items)
	{
	  if (first)
	    {
	      first=false;
	    }
	  else line=line+" ";
	  line=line+"["+item.toString()+"]";
	}
      line=line+"]";

      return line;
    }
  }

  /**
   * One predicted triple with its score; provenance starts as an empty list.
   */
  public static class Result implements Serializable
  {
    public String arg1;
    public String relation;
    public String arg2;
    public Double score;
    public List<String> provenance;

    public Result(String arg1,String relation,String arg2,Double score)
    {
      this.arg1=arg1;
      this.relation=relation;
      this.arg2=arg2;
      this.score=score;
      this.provenance=new ArrayList<String>();
    }

    public String toString()
    {
      // The score is shown to three decimals, e.g. 0.12345 appears as "(0.123)".
      return "("+arg1+" "+relation+" "+arg2+String.format(" (%.3f))",score);
    }
  }
}
