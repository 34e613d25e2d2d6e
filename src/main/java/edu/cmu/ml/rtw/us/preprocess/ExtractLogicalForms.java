package edu.cmu.ml.rtw.us.preprocess;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import java.lang.reflect.Type;

/**
 * JSON form of logical forms: an {@link Expression} is written as the string of its lambda
 * calculus form, e.g. "(lambda x (city x))", and read back with the lambda calculus parser.
 */
public class ExtractLogicalForms {

  public static class ExpressionSerializer implements JsonSerializer<Expression> {
    @Override
    public JsonElement serialize(Expression src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }

  public static class ExpressionDeserializer implements JsonDeserializer<Expression> {
    @Override
    public Expression deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      return ExpressionParser.lambdaCalculus().parseSingleExpression(json.getAsString());
    }
  }
}
