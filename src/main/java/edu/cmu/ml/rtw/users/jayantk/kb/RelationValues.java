package edu.cmu.ml.rtw.users.jayantk.kb;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

import java.util.Arrays;
import java.util.Set;

/**
 * Contains possible values for the arguments of one relation. 
 */
public class RelationValues {

  private final DiscreteFactor weights;

  public RelationValues(DiscreteFactor weights) {
    this.weights = weights;
  }
  
  /**
   * Creates an empty relation with the given arguments.
   * 
   * @param variables
   * @return
   */
  public static RelationValues empty(VariableNumMap variables) {
    // An all-zero factor means no argument tuple is possible.
    return new RelationValues(TableFactor.zero(variables));
  }
  
  /**
   * Creates a relation with a single argument taking the given
   * object value.
   * 
   * @param object
   * @param variable
   * @return
   */
  public static RelationValues singleton(Object object, VariableNumMap variable) {
    return new RelationValues(TableFactor.pointDistribution(variable,
        new Assignment[] { variable.outcomeArrayToAssignment(object) }));
  }

  /**
   * Creates a unary relation which has values given by the elements of
   * {@code objects}.
   * 
   * @param objects
   * @param variables
   * @return
   */
  public static RelationValues fromSet(Set<?> objects, VariableNumMap variables) {
    Preconditions.checkArgument(variables.size() == 1);
    TableFactorBuilder builder = new TableFactorBuilder(variables);
    for (Object o : objects) {
      // Each listed object gets weight 1. Values not in the set keep weight 0.
      builder.setWeight(1.0, o);
    }
    return new RelationValues(builder.build());
  }

  /**
   * Gets the set of possible values of the {@code argumentNumber}th argument
   * of this relation.
   * 
   * The returned factor maps the given argument to 1 for each value the argument
   * can take, and 0 for all other values.
   * 
   * @param argumentNumber
   * @return
   */
  public DiscreteFactor getPossibleArgumentValues(int argumentNumber) {
    // argumentNumber is a variable number in weights, not a position. Max-marginalizing out every
    // other variable keeps each value seen in any tuple. Example: weights (a,x)=1 and (b,x)=1,
    // queried on the second variable, give x=1.
    return weights.maxMarginalize(
        weights.getVars().removeAll(Arrays.asList(argumentNumber)).getVariableNums());
  }
  
  /**
   * Gets the number of possible values this relation can take.
   * 
   * @return
   */
  public int size() {
    return weights.getWeights().size();
  }

  /**
   * Gets the set of possible values, represented as a multinomial distribution 
   * over all arguments.
   * @return
   */
  public DiscreteFactor getValues() {
    return weights;
  }
  
  /**
   * Intersects the values for {@code myArgumentNumber} with {@code possibleValues}.
   * 
   * @param myArgumentNumber
   * @param possibleValues
   * @return
   */
  public RelationValues intersectArgumentValues(int myArgumentNumber, DiscreteFactor possibleValues) {
    // possibleValues must be unary, because it is relabeled onto a single dimension.
    Preconditions.checkArgument(possibleValues.getVars().size() == 1);

    // Relabeling the unary tensor onto myArgumentNumber lines it up with that dimension. The
    // product zeroes every tuple whose value there has weight 0.
    Tensor newWeights = weights.getWeights().elementwiseProduct(
        possibleValues.getWeights().relabelDimensions(new int[] { myArgumentNumber }));
    return new RelationValues(new TableFactor(weights.getVars(), newWeights));
  }
  
  public RelationValues intersectArgumentValues(int myArgumentNumber, Set<?> values) {
    // Restricts the variables to myArgumentNumber, giving the single variable fromSet requires.
    RelationValues argumentValues = RelationValues.fromSet(values, 
        weights.getVars().intersection(Ints.asList(myArgumentNumber)));
    return intersectArgumentValues(myArgumentNumber, argumentValues.getValues());
  }

  @Override
  public String toString() {
    return getValues().toString();
  }
}
