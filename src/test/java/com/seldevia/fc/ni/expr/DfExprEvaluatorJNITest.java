/*
 * Takes one evaluation through its whole life: init the evaluator, open an evaluation handle, give
 * it an expression and one attribute, evaluate with and without a value, then release the handle
 * before the evaluator.
 */
package com.seldevia.fc.ni.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DfExprEvaluatorJNITest
{
    @Test
    public void evaluatesAnAttributeComparison()
    {
        DfExprEvaluatorJNI evaluator = new DfExprEvaluatorJNI();
        assertEquals(0, evaluator.InitExprEvaluator());
        int e = evaluator.InitEvaluation();
        assertEquals(0, evaluator.SetExprText(e, "status = 'open'"));
        assertEquals(0, evaluator.SetNumOfAttributes(e, 1));
        assertEquals(0, evaluator.SetAttribute(e, 0, "status", 2, false, 0, 0));

        // With no value for status, evaluation returns -1 and the error names the attribute. With
        // a value, it returns 1 when the comparison holds and 0 when it does not.
        assertEquals(-1, evaluator.EvalExpr(e));
        assertNotEquals(0, evaluator.GetExprErrorCode(e));
        assertEquals("status", evaluator.GetErrorStringArgAt(e, 0));

        assertEquals(0, evaluator.SetAttrValue(e, "status", "open", 0));
        assertEquals(1, evaluator.EvalExpr(e));
        assertEquals(0, evaluator.SetAttrValue(e, "status", "closed", 0));
        assertEquals(0, evaluator.EvalExpr(e));
        assertEquals(0, evaluator.UninitEvaluation(e));
        assertEquals(0, evaluator.UninitExprEvaluator());
    }
}
