/*
 * Evaluation runs in two passes over shared state. toPostfix walks the string with the index
 * cursor and queues Token objects in postfix order; evaluate then drains that queue with a value
 * stack. Operator precedence is each StatusKind's value plus the current bracket priority, which
 * each '(' raises and each ')' lowers by 3, so brackets never become tokens. Operand text is
 * either an integer literal or a key resolved through the data supply. Each instance evaluates
 * once, since index, priority and the queue are not reset.
 */
package app.order;

import app.util.AppUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.Stack;
import java.util.regex.Matcher;

import kotlin.jvm.internal.Intrinsics;

/**
 * Evaluates an arithmetic expression whose operands are numbers or keys looked up in a data supply.
 */
public final class ExpressionParser {
   private final String expression;
   private final DataSupply dataSupply;
   private final ArrayDeque postfix;
   /**
    * Cursor into expression, shared by toPostfix and readNumber.
    */
   private int index;
   /**
    * Bracket bonus added to operator values: 3 for each '(' still open at the cursor.
    */
   private int priority;

   public ExpressionParser(String expressions, DataSupply dataSupply) {
      Intrinsics.checkNotNullParameter(expressions, "expressions");
      Intrinsics.checkNotNullParameter(dataSupply, "dataSupply");
      this.expression = expressions;
      this.dataSupply = dataSupply;
      this.postfix = new ArrayDeque();
   }

   // Reads an operand from the current position up to the next operator or bracket.
   private final void readNumber() {
      int end;
      int pos;
      scan: {
         pos = this.index;

         // The scan ends at the first character tokenOf classifies as an operator or bracket, or
         // at the end of the string; for "qty*2" read from index 0 it stops at 3.
         for(end = this.expression.length(); pos < end; ++pos) {
            StatusKind kind = this.tokenOf(this.expression.charAt(pos));
            StatusKind.Invalid operand = kind instanceof StatusKind.Invalid ? (StatusKind.Invalid)kind : null;
            if (operand == null) {
               end = pos;
               break scan;
            }
         }

         end = pos;
      }

      ArrayDeque tokens = this.postfix;
      // Surrounding spaces are trimmed, so " qty " becomes the key "qty"; the cursor then moves to
      // the stopping character.
      Token token = new Token(StatusKind.Companion.getInvalid(), this.expression.substring(this.index, end).trim());
      tokens.add(token);
      this.index = end;
   }

   private final StatusKind tokenOf(char c) {
      StatusKind kind;
      if (c == '+') {
         kind = new StatusKind.Active();
         // Each call builds a new instance, so raising its value by the bracket priority does not
         // affect other tokens.
         kind.setValue(kind.getValue() + this.priority);
      } else if (c == '-') {
         kind = new StatusKind.Running();
         kind.setValue(kind.getValue() + this.priority);
      } else if (c == '*') {
         kind = new StatusKind.Blocked();
         kind.setValue(kind.getValue() + this.priority);
      } else if (c == '/') {
         kind = new StatusKind.Waiting();
         kind.setValue(kind.getValue() + this.priority);
      } else if (c == '?') {
         kind = new StatusKind.Idle();
         kind.setValue(kind.getValue() + this.priority);
      } else if (c == '(') {
         // Brackets and operand characters use shared Companion instances and take no priority.
         kind = StatusKind.Companion.getFinished();
      } else if (c == ')') {
         kind = StatusKind.Companion.getClosed();
      } else {
         kind = StatusKind.Companion.getInvalid();
      }

      return kind;
   }

   // Converts the expression to postfix order; brackets raise or lower the priority of the operators inside them.
   private final void toPostfix() {
      Stack opera = new Stack();

      StatusKind token;
      while(this.index < this.expression.length()) {
         token = this.tokenOf(this.expression.charAt(this.index));
         if (token instanceof StatusKind.Finished) {
            this.priority += 3;
            ++this.index;
         } else if (token instanceof StatusKind.Closed) {
            this.priority -= 3;
            ++this.index;
         } else if (token instanceof StatusKind.Idle) {
            // Unlike the other operators, "?:" is pushed without first moving stacked operators to
            // the output, and it consumes two characters.
            if (this.index + 1 < this.expression.length() && this.expression.charAt(this.index + 1) == ':') {
               opera.push(token);
               this.index += 2;
            }
         } else if (token instanceof StatusKind.Invalid) {
            this.readNumber();
         } else {
            // Stacked operators with an equal or higher value go to the output first, so
            // equal-level operators run left to right: "a-b-c" gives a b - c -, and in "(a-b)-c"
            // the inner '-' carries 3 more than the outer one and is emitted first.
            while(!opera.isEmpty() && token.getValue() <= ((StatusKind)opera.peek()).getValue()) {
               ArrayDeque tokens = this.postfix;
               Object popped = opera.pop();
               Intrinsics.checkNotNullExpressionValue(popped, "opera.pop()");
               Token operator = new Token((StatusKind)popped, "");
               tokens.add(operator);
            }

            opera.push(token);
            ++this.index;
         }
      }

      // Operators still stacked at the end follow in last-in, first-out order.
      while(!opera.isEmpty()) {
         ArrayDeque tokens = this.postfix;
         Object popped = opera.pop();
         Intrinsics.checkNotNullExpressionValue(popped, "opera.pop()");
         Token operator = new Token((StatusKind)popped, "");
         tokens.add(operator);
      }

   }

   public final Number evaluate() {
      this.toPostfix();
      Stack value = new Stack();
      Stack opera = new Stack();
      ArrayDeque tokens = this.postfix;

      while(!tokens.isEmpty()) {
         Token token = (Token)tokens.pop();
         if (token.isOperator()) {
            // Postfix order puts the right operand on top, so it is popped first; the name stack
            // mirrors the value stack, its right name is discarded and a blank name stands for the
            // result.
            BigDecimal second = (BigDecimal)value.pop();
            BigDecimal first = (BigDecimal)value.pop();
            opera.pop();
            String firstName = (String)opera.pop();
            opera.push("");
            StatusKind operator = token.getOperator();
            if (operator instanceof StatusKind.Active) {
               BigDecimal sum = first;
               Intrinsics.checkNotNullExpressionValue(first, "first");
               Intrinsics.checkNotNullExpressionValue(second, "second");
               sum = sum.add(second);
               Intrinsics.checkNotNullExpressionValue(sum, "this.add(other)");
               value.push(sum);
            } else if (operator instanceof StatusKind.Running) {
               BigDecimal difference = first;
               Intrinsics.checkNotNullExpressionValue(first, "first");
               Intrinsics.checkNotNullExpressionValue(second, "second");
               difference = difference.subtract(second);
               Intrinsics.checkNotNullExpressionValue(difference, "this.subtract(other)");
               value.push(difference);
            } else if (operator instanceof StatusKind.Blocked) {
               BigDecimal product = first;
               Intrinsics.checkNotNullExpressionValue(first, "first");
               Intrinsics.checkNotNullExpressionValue(second, "second");
               product = product.multiply(second);
               Intrinsics.checkNotNullExpressionValue(product, "this.multiply(other)");
               value.push(product);
            } else if (operator instanceof StatusKind.Waiting) {
               // Division keeps 8 decimal places, rounding half up, so 2/3 gives 0.66666667; a
               // zero divisor makes BigDecimal throw ArithmeticException.
               value.push(first.divide(second, 8, RoundingMode.HALF_UP));
            } else {
               if (!(operator instanceof StatusKind.Idle)) {
                  throw new IllegalArgumentException("un support");
               }

               // "?:" keeps the first operand when the data supply has a value for it, else the second
               DataSupply supply = this.dataSupply;
               Intrinsics.checkNotNullExpressionValue(firstName, "firStr");
               // For "disc?:0" the result is disc's value when the supply holds disc, otherwise 0.
               if (supply.get(firstName) != null) {
                  second = first;
               }

               value.push(second);
            }
         } else {
            opera.push(token.getValue());
            // Text matching the integer pattern is used as a number; any other text is a key whose
            // supply value is converted with AppUtils.toBigDecimal. The raw text is pushed as the
            // operand's name for a later "?:".
            Matcher matcher = AppUtils.INTEGER_PATTERN.matcher(token.getValue());
            if (matcher.matches()) {
               value.push(AppUtils.toBigDecimal(token.getValue()));
            } else {
               DataSupply supply = this.dataSupply;
               String key = token.getValue();
               value.push(AppUtils.toBigDecimal(supply.get(key)));
            }
         }
      }

      // For a well-formed expression one value remains; an empty expression leaves the stack empty
      // and pop throws EmptyStackException.
      Object result = value.pop();
      Intrinsics.checkNotNullExpressionValue(result, "value.pop()");
      return (Number)result;
   }
}
