/*
 * Tests that getEntailedRelationInstances turns a parsed lambda-calculus expression into a set of
 * MentionRelationInstance values, each a relation name with the quoted mention strings of its
 * arguments in argument order. JUnit runs setUp before each test, so every test parses its input
 * with a new lambda-calculus parser. Inputs tie variables to strings through mention conjuncts,
 * link variables through chains of equals, and then apply relation predicates. The expected
 * results show that an argument can reach its string through one or more equals steps in either
 * direction and in any conjunct order.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import static edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils.getEntailedRelationInstances;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;

import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils.MentionRelationInstance;

import java.util.Arrays;
import java.util.Set;

import junit.framework.TestCase;

public class CcgParseUtilsTest extends TestCase {

  /**
   * Reassigned in setUp, so no parser state carries from one test to the next.
   */
  ExpressionParser<Expression> parser;

  public void setUp() {
    parser = ExpressionParser.lambdaCalculus();
  }

  /**
   * Both relation arguments are mentioned directly, and the expected list follows argument order:
   * var496593 gives "london", then y gives "england".
   */
  public void testSimple() {
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists y (and "
        + "(mention var496593 \"london\" concept:city) (mention y \"england\" concept:country) (concept:citylocatedincountry var496593 y))))");
    
    Set<MentionRelationInstance> instances = getEntailedRelationInstances(result);
    assertEquals(1, instances.size());
    
    MentionRelationInstance actual = Iterables.getOnlyElement(instances);
    MentionRelationInstance expected = new MentionRelationInstance("concept:citylocatedincountry",
        Arrays.asList("london", "england"));
    assertEquals(expected, actual);
  }

  /**
   * y has no mention of its own; only equals x y links it to x and so to "england".
   */
  public void testEquals1() {
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists x y (and "
        + "(mention var496593 \"london\" concept:city) (mention x \"england\" concept:country) (equals x y) (concept:citylocatedincountry var496593 y))))");

    Set<MentionRelationInstance> instances = getEntailedRelationInstances(result);
    assertEquals(1, instances.size());

    MentionRelationInstance actual = Iterables.getOnlyElement(instances);
    MentionRelationInstance expected = new MentionRelationInstance("concept:citylocatedincountry",
        Arrays.asList("london", "england"));
    assertEquals(expected, actual);
  }
  
  /**
   * A two-step chain x=z, z=y must still carry "england" through to y.
   */
  public void testEquals2() {
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists x y z (and "
        + "(mention var496593 \"london\" concept:city) (mention x \"england\" concept:country) "
        + "(equals x z) (equals z y) "
        + "(concept:citylocatedincountry var496593 y))))");

    Set<MentionRelationInstance> instances = getEntailedRelationInstances(result);
    assertEquals(1, instances.size());

    MentionRelationInstance actual = Iterables.getOnlyElement(instances);
    MentionRelationInstance expected = new MentionRelationInstance("concept:citylocatedincountry",
        Arrays.asList("london", "england"));
    assertEquals(expected, actual);
  }
  
  /**
   * This is the same chain as testEquals2 with the equals conjuncts swapped, so the result must
   * not depend on conjunct order.
   */
  public void testEquals3() {
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists x y z (and "
        + "(mention var496593 \"london\" concept:city) (mention x \"england\" concept:country) "
        + "(equals z y) "
        + "(equals x z) "
        + "(concept:citylocatedincountry var496593 y))))");

    Set<MentionRelationInstance> instances = getEntailedRelationInstances(result);
    assertEquals(1, instances.size());

    MentionRelationInstance actual = Iterables.getOnlyElement(instances);
    MentionRelationInstance expected = new MentionRelationInstance("concept:citylocatedincountry",
        Arrays.asList("london", "england"));
    assertEquals(expected, actual);
  }

  /**
   * Both arguments resolve through chains: a=b=var496593 gives "london" and y=z=x gives "england".
   * Here b is the middle link on the first side.
   */
  public void testEquals4() {
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists a b x y z (and "
        + "(mention var496593 \"london\" concept:city) "
        + "(equals a b) "
        + "(equals b var496593) "
        + "(mention x \"england\" concept:country) "
        + "(equals z y) "
        + "(equals x z) "
        + "(concept:citylocatedincountry a y)"
        + ")))");

    Set<MentionRelationInstance> instances = getEntailedRelationInstances(result);
    assertEquals(1, instances.size());

    MentionRelationInstance actual = Iterables.getOnlyElement(instances);
    MentionRelationInstance expected = new MentionRelationInstance("concept:citylocatedincountry",
        Arrays.asList("london", "england"));
    assertEquals(expected, actual);
  }

  /**
   * The unary concept:city y also yields a one-argument instance, and equals var496593 y gives y
   * the string "london". The comparison is between sets, so output order is not tested.
   */
  public void testEquals5() {
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists x y (and"
        + " (mention var496593 \"london\" concept:city) (mention x \"england\" concept:country)"
        + " (equals var496593 y)"
        + " (concept:city y)"
        + " (concept:citylocatedincountry y x)"
        + ")))");

    Set<MentionRelationInstance> actual = getEntailedRelationInstances(result);
    assertEquals(2, actual.size());

    Set<MentionRelationInstance> expected = Sets.newHashSet(
        new MentionRelationInstance("concept:citylocatedincountry", Arrays.asList("london", "england")), 
        new MentionRelationInstance("concept:city", Arrays.asList("london")));
    assertEquals(expected, actual);
  }

  public void testEqualsWithoutMentions() {
    // a and b have no mention, so their equality binds nothing and the relation is still read.
    Expression result = parser.parseSingleExpression("(lambda var496593 (exists x a b (and "
        + "(mention var496593 \"london\" concept:city) (mention x \"england\" concept:country) "
        + "(equals a b) (concept:citylocatedincountry var496593 x))))");

    // Exactly one instance is expected, so the unmentioned pair a, b adds nothing to the result.
    Set<MentionRelationInstance> instances = getEntailedRelationInstances(result);
    assertEquals(Sets.newHashSet(new MentionRelationInstance("concept:citylocatedincountry",
        Arrays.asList("london", "england"))), instances);
  }

  /**
   * The mention of x sits inside a forall whose range is a set built from a lambda, and the
   * expected result is empty.
   */
  public void testForAllUnsatisfiable() {
    Expression result = parser.parseSingleExpression("(forall (var968300 (set (lambda var437509 (mention var437509 "
        + "\"united states\" concept:location)) concept:city)) (exists x (and "
        + "(var968300 x) (mention x \"elm creek\" concept:city))))");

    Set<MentionRelationInstance> actual = getEntailedRelationInstances(result);
    assertEquals(0, actual.size());
  }
}
