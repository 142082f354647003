/*
 * Exposes the native dexpn40 library's expression-evaluation routines to Java as native methods.
 * The static block loads the library once when the class initialises and keeps any failure instead
 * of throwing it. Each construction then rethrows that stored failure, so the native methods can
 * only be reached through an instance after a successful load.
 */
package com.seldevia.fc.ni.expr;

public class DfExprEvaluatorJNI {
    /**
     * Stays null when the library loaded, and is written only by the static block.
     */
    private static Throwable s_initializationError = null;

    // loading of the dexpn40 library can fail if
    // the necessary libraries cannot be found.
    // cache the error and fail when an instance is created.
    static {
        try {
            System.loadLibrary("dexpn40");
        } catch (Throwable t) {
            // Catching every Throwable lets class initialisation finish normally rather than
            // ending in an ExceptionInInitializerError.
            s_initializationError = t;
        }
    }

    public DfExprEvaluatorJNI() {
        if (s_initializationError != null) {
            if (s_initializationError instanceof java.lang.UnsatisfiedLinkError) {
                // The new error keeps the link-error type and message but does not attach the
                // original as its cause.
                throw new UnsatisfiedLinkError(s_initializationError.getMessage());
            } else {
                // Any other load failure, such as a SecurityException, is rethrown as a plain
                // Error that carries the original's toString text.
                throw new Error(s_initializationError.toString());
            }
        }
    }

    native public int UninitEvaluation(int e);

    native public int InitExprEvaluator();

    native public int UninitExprEvaluator();

    native public int InitEvaluation();

    native public int SetRoutineName(int e, String value);

    native public int SetCodePath(int e, String value);

    native public int SetExprText(int e, String value);

    native public int SetExprKind(int e, int value);

    native public int SetExprLang(int e, int value);

    native public int SetTypeName(int e, String value);

    native public int SetExprReturnType(int e, int value);

    native public int SetNumOfAttributes(int e, int value);

    native public int SetAttribute(int expr_id, int index,
                            String name, int typeId,
                            boolean isRepeating, int info, int flags);

    native public int SetExprForm(int index, int value);

    native public int SetAttrValue(int expr_id, String name, String value, int index);

    native public int EvalExpr(int e);

    native public int GetExprErrorCode(int e);

    native public int GetErrorIntArgAt(int expr_id, int index);

    native public String GetErrorStringArgAt(int expr_id, int index);

    native public int GetErrorArgMode(int expr_id);
}
