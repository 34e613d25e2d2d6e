/*
 * Builds a generic tree of named nodes in which nodes created by insert, addLeaf and setAsParent
 * share one name-to-node map, so any node can look up any other by name. insert links existing or
 * new nodes by name, and linkNodesToRoot then hangs every parentless node under the node it is
 * called on. A name can map to only one node, so adding a name again through addLeaf replaces its
 * map entry. Successor queries walk children level by level, and ancestor queries follow parent
 * links upward.
 */
package edu.cmu.ml.rtw.users.nak.inference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TypeTree <T>{
  private T nodeName;
  /**
   * Child nodes, in insertion order.
   */
  private ArrayList<TypeTree<T>> leafs = new ArrayList<TypeTree<T>>();
  private TypeTree<T> parent = null;
  /**
   * Name-to-node map, shared by reference among linked nodes.
   */
  private HashMap<T, TypeTree<T>> locate = new HashMap<T, TypeTree<T>>();
  
  public TypeTree() {
  }

  /**
   * A new node starts with its own map that holds only itself.
   */
  public TypeTree(T name) {
    nodeName = name;
    locate.put(name, this);
  }

  /**
   * Reuses nodes that already have these names and creates any that are missing; inserting the
   * same pair twice adds the child to the list twice.
   */
  public void insert(T parent, T child) {
    TypeTree<T> parentNode;
    if (locate.containsKey(parent)) {
      parentNode = locate.get(parent);
    } else {
      parentNode = new TypeTree<T>(parent);
      locate.put(parent, parentNode);
    }
    TypeTree<T> childNode;
    if (locate.containsKey(child)) {
      childNode = locate.get(child);
    } else {
      childNode = new TypeTree<T>(child);
      locate.put(child, childNode);
    }
    parentNode.leafs.add(childNode);
    childNode.parent = parentNode;
    // Newly made nodes start with private maps, so both are pointed at this tree's map to keep
    // lookups shared.
    parentNode.locate = locate;
    childNode.locate = locate;
  }

  /**
   * Call this after all inserts: every mapped node with no parent, other than this node, becomes a
   * child of this node. E.g. after insert("animal","dog") on a tree named "Root", "animal" is hung
   * under "Root".
   */
  public void linkNodesToRoot() {
    for (T key : locate.keySet()) {
      TypeTree<T> node = locate.get(key);
      if (node.parent == null 
          && node.nodeName != nodeName) {
        leafs.add(node);
        node.parent = this;
      }
    }
  }

  /**
   * Adds leaf under root when root exists; otherwise it first adds root as a child of this node,
   * then adds leaf under it.
   */
  public void addLeaf(T root, T leaf) {
    if (locate.containsKey(root)) {
      locate.get(root).addLeaf(leaf);
    } else
      addLeaf(root).addLeaf(leaf);
  }
  /**
   * Always creates a new node, even when the name is already mapped; the map entry is then
   * replaced.
   */
  public TypeTree<T> addLeaf(T leaf) {
    TypeTree<T> t = new TypeTree<T>(leaf);
    leafs.add(t);
    t.parent = this;
    t.locate = locate;
    this.locate.put(leaf,t);
    return t;
  }

  /**
   * Puts a new node above this one, with the same map, and returns it as the new top.
   */
  public TypeTree<T> setAsParent(T parentRoot) {
    TypeTree<T> t = new TypeTree<T>(parentRoot);
    t.leafs.add(this);
    parent = t;
    t.locate = locate;
    t.locate.put(this.nodeName, this);
    t.locate.put(parentRoot, t);
    return t;
  }

  public T getNodeName() {
    return nodeName;
  }

  public TypeTree<T> getTree(T element) {
    return locate.get(element);
  }

  public TypeTree<T> getParent() {
    return parent;
  }


  /**
   * Walks breadth-first from root, printing each descendant's depth, name and child count, with a
   * separator after each level; it returns all descendants, not root itself.
   */
  public HashSet<T> printTreeSuccesorsToConsole(T root) {
    TypeTree<T> tree = getTree(root);
    if (tree == null) {
      System.err.println(" Node not in tree! " + root);
      return new HashSet<T>();
    }
      
    int inc = 0;
    HashSet<T> result = new HashSet<T>();
    ArrayList<TypeTree<T>> frontier = new ArrayList<TypeTree<T>>();
    for (TypeTree<T> child: tree.leafs) {
      frontier.add(child);
    }
    ArrayList<TypeTree<T>> newfrontier = new ArrayList<TypeTree<T>>();
    while (!frontier.isEmpty()) {
      inc ++;
      while(!frontier.isEmpty()) {
        TypeTree<T> node = frontier.remove(0);
        result.add(node.nodeName);

        System.out.println(inc+"\t"+node.nodeName + " size: "+ node.leafs.size());
        for (TypeTree<T> child: node.leafs) {
          newfrontier.add(child);
        }
      }
      System.out.println("~~~~~~~~~\n");

      // Moves the next level into frontier for the next pass.
      while (!newfrontier.isEmpty()) {
        frontier .add(newfrontier.remove(0));
      }

    }
    return result;
  }

  /**
   * Prints root at level 0 and then each ancestor with a rising number; the result holds all
   * ancestors, the topmost included.
   */
  public HashSet<T> printTreeAncestorsToConsole(T root) {
    TypeTree<T> tree = getTree(root);
    if (tree == null) {
      System.err.println(" Node not in tree! " + root);
      return new HashSet<T>();
    }
    HashSet<T> result = new HashSet<T>();
    int inc = 0;
    System.out.println(inc +".\t" + tree.nodeName);
    while (tree.getParent() != null) {
      tree = tree.getParent();
      result.add(tree.nodeName);
      System.out.println(++inc +".\t" + tree.nodeName);
    }
    return result;
  }

  /**
   * Same breadth-first walk as printTreeSuccesorsToConsole, without printing.
   */
  public HashSet<T> getTreeSuccesors(T root) {
    TypeTree<T> tree = getTree(root);
    if (tree == null)
      return new HashSet<T>();
    int inc = 0;
    HashSet<T> result = new HashSet<T>();
    ArrayList<TypeTree<T>> frontier = new ArrayList<TypeTree<T>>();
    for (TypeTree<T> child: tree.leafs) {
      frontier.add(child);
    }
    ArrayList<TypeTree<T>> newfrontier = new ArrayList<TypeTree<T>>();
    while (!frontier.isEmpty()) {
      inc ++;
      while(!frontier.isEmpty()) {
        TypeTree<T> node = frontier.remove(0);
        result.add(node.nodeName);
        for (TypeTree<T> child: node.leafs) {
          newfrontier.add(child);
        }
      }

      while (!newfrontier.isEmpty()) {
        frontier .add(newfrontier.remove(0));
      }

    }
    return result;
  }

  /**
   * The topmost ancestor, which has no parent, is left out: for dog under animal under Root, the
   * result is {animal}.
   */
  public HashSet<T> getTreeAncestors(T root) {
    TypeTree<T> tree = getTree(root);
    if (tree == null)
      return new HashSet<T>();
    HashSet<T> result = new HashSet<T>();
    while (tree.getParent() != null) {
      tree = tree.getParent();
      if (tree.getParent() != null) 
        result.add(tree.nodeName);
    }
    return result;
  }

  /**
   * Same as getTreeAncestors, but as a list ordered nearest first, e.g. [animal].
   */
  public ArrayList<T> getTreeAncestorsMultiLevel(T root) {
    TypeTree<T> tree = getTree(root);
    if (tree == null)
      return new ArrayList<T>();
    ArrayList<T> result = new ArrayList<T>();
    while (tree.getParent() != null) {
      tree = tree.getParent();
      if (tree.getParent() != null) 
        result.add(tree.nodeName);
    }
    return result;
  }

  public int locatorSize() {
    return locate.size(); 
  }

}
