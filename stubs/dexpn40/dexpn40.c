/*
 * Stand-in for the native dexpn40 expression engine behind com.seldevia.fc.ni.expr.DfExprEvaluatorJNI.
 * It keeps what each evaluation is given and evaluates only the plainest form,
 * attribute = 'text' or attribute <> 'text', on the attribute values set.
 */
#include <jni.h>
#include <ctype.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>

#define MAX_EVALUATIONS 64
#define MAX_ATTRIBUTES 32

enum { ERROR_NONE, ERROR_SYNTAX, ERROR_NO_VALUE };
enum { ARG_MODE_NONE, ARG_MODE_STRING };

typedef struct {
    char *name, *value;
    int type_id, is_repeating, info, flags;
} attribute;

typedef struct {
    int used;
    char *routine_name, *code_path, *text, *type_name;
    int kind, lang, return_type, form, attribute_count;
    attribute attributes[MAX_ATTRIBUTES];
    int error_code, error_position;
    char *error_argument;
} evaluation;

static int started = 0;
static evaluation evaluations[MAX_EVALUATIONS];

static evaluation *find(int e)
{
    return started && e >= 0 && e < MAX_EVALUATIONS && evaluations[e].used ? &evaluations[e] : NULL;
}

static char *copy(JNIEnv *env, jstring text)
{
    const char *chars;
    char *result;
    if (text == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

static void release(evaluation *v)
{
    int i;
    free(v->routine_name);
    free(v->code_path);
    free(v->text);
    free(v->type_name);
    free(v->error_argument);
    for (i = 0; i < MAX_ATTRIBUTES; i++) {
        free(v->attributes[i].name);
        free(v->attributes[i].value);
    }
    memset(v, 0, sizeof *v);
}

/* Keeps a text given to an evaluation: 0, or 1 for an unknown evaluation. */
static jint keep(JNIEnv *env, int e, jstring text, size_t offset)
{
    evaluation *v = find(e);
    char **field;
    if (v == NULL)
        return 1;
    field = (char **) ((char *) v + offset);
    free(*field);
    *field = copy(env, text);
    return 0;
}

static jint keep_number(int e, jint value, size_t offset)
{
    evaluation *v = find(e);
    if (v == NULL)
        return 1;
    *(int *) ((char *) v + offset) = value;
    return 0;
}

static attribute *find_attribute(evaluation *v, const char *name, size_t length)
{
    int i;
    for (i = 0; i < v->attribute_count; i++)
        if (v->attributes[i].name != NULL && strlen(v->attributes[i].name) == length
            && strncmp(v->attributes[i].name, name, length) == 0)
            return &v->attributes[i];
    return NULL;
}

static jint fail(evaluation *v, int code, const char *argument, size_t length, int position)
{
    free(v->error_argument);
    v->error_argument = strndup(argument, length);
    v->error_code = code;
    v->error_position = position;
    return -1;
}

#define JNI_NAME(name) Java_com_seldevia_fc_ni_expr_DfExprEvaluatorJNI_##name

JNIEXPORT jint JNICALL JNI_NAME(InitExprEvaluator)(JNIEnv *env, jobject self)
{
    started = 1;
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(UninitExprEvaluator)(JNIEnv *env, jobject self)
{
    int i;
    for (i = 0; i < MAX_EVALUATIONS; i++)
        release(&evaluations[i]);
    started = 0;
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(InitEvaluation)(JNIEnv *env, jobject self)
{
    int e;
    if (!started)
        return -1;
    for (e = 0; e < MAX_EVALUATIONS; e++)
        if (!evaluations[e].used) {
            evaluations[e].used = 1;
            return e;
        }
    return -2;
}

JNIEXPORT jint JNICALL JNI_NAME(UninitEvaluation)(JNIEnv *env, jobject self, jint e)
{
    evaluation *v = find(e);
    if (v == NULL)
        return 1;
    release(v);
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(SetRoutineName)(JNIEnv *env, jobject self, jint e, jstring value)
{
    return keep(env, e, value, offsetof(evaluation, routine_name));
}

JNIEXPORT jint JNICALL JNI_NAME(SetCodePath)(JNIEnv *env, jobject self, jint e, jstring value)
{
    return keep(env, e, value, offsetof(evaluation, code_path));
}

JNIEXPORT jint JNICALL JNI_NAME(SetExprText)(JNIEnv *env, jobject self, jint e, jstring value)
{
    return keep(env, e, value, offsetof(evaluation, text));
}

JNIEXPORT jint JNICALL JNI_NAME(SetTypeName)(JNIEnv *env, jobject self, jint e, jstring value)
{
    return keep(env, e, value, offsetof(evaluation, type_name));
}

JNIEXPORT jint JNICALL JNI_NAME(SetExprKind)(JNIEnv *env, jobject self, jint e, jint value)
{
    return keep_number(e, value, offsetof(evaluation, kind));
}

JNIEXPORT jint JNICALL JNI_NAME(SetExprLang)(JNIEnv *env, jobject self, jint e, jint value)
{
    return keep_number(e, value, offsetof(evaluation, lang));
}

JNIEXPORT jint JNICALL JNI_NAME(SetExprReturnType)(JNIEnv *env, jobject self, jint e, jint value)
{
    return keep_number(e, value, offsetof(evaluation, return_type));
}

JNIEXPORT jint JNICALL JNI_NAME(SetExprForm)(JNIEnv *env, jobject self, jint e, jint value)
{
    return keep_number(e, value, offsetof(evaluation, form));
}

JNIEXPORT jint JNICALL JNI_NAME(SetNumOfAttributes)(JNIEnv *env, jobject self, jint e, jint value)
{
    if (value < 0 || value > MAX_ATTRIBUTES)
        return 1;
    return keep_number(e, value, offsetof(evaluation, attribute_count));
}

JNIEXPORT jint JNICALL JNI_NAME(SetAttribute)(JNIEnv *env, jobject self, jint e, jint index, jstring name,
    jint typeId, jboolean isRepeating, jint info, jint flags)
{
    evaluation *v = find(e);
    attribute *a;
    if (v == NULL || index < 0 || index >= v->attribute_count || name == NULL)
        return 1;
    a = &v->attributes[index];
    free(a->name);
    a->name = copy(env, name);
    a->type_id = typeId;
    a->is_repeating = isRepeating;
    a->info = info;
    a->flags = flags;
    return 0;
}

/* Keeps one value for an attribute; the value index of a repeating attribute is not kept. */
JNIEXPORT jint JNICALL JNI_NAME(SetAttrValue)(JNIEnv *env, jobject self, jint e, jstring name, jstring value,
    jint index)
{
    evaluation *v = find(e);
    attribute *a;
    char *key;
    if (v == NULL || name == NULL)
        return 1;
    key = copy(env, name);
    a = find_attribute(v, key, strlen(key));
    free(key);
    if (a == NULL)
        return 1;
    free(a->value);
    a->value = copy(env, value);
    return 0;
}

/* Reads attribute = 'text' or attribute <> 'text': 1 true, 0 false, -1 with an error kept. */
JNIEXPORT jint JNICALL JNI_NAME(EvalExpr)(JNIEnv *env, jobject self, jint e)
{
    evaluation *v = find(e);
    const char *text, *p, *name;
    size_t name_length;
    int equals, same, closed;
    char *literal, *q;
    attribute *a;
    if (v == NULL)
        return -1;
    text = v->text == NULL ? "" : v->text;
    for (p = text; isspace((unsigned char) *p); p++)
        ;
    name = p;
    while (isalnum((unsigned char) *p) || *p == '_' || *p == '.')
        p++;
    name_length = p - name;
    while (isspace((unsigned char) *p))
        p++;
    if (name_length == 0 || (*p != '=' && strncmp(p, "<>", 2) != 0))
        return fail(v, ERROR_SYNTAX, text, strlen(text), p - text);
    equals = *p == '=';
    for (p += equals ? 1 : 2; isspace((unsigned char) *p); p++)
        ;
    if (*p != '\'')
        return fail(v, ERROR_SYNTAX, text, strlen(text), p - text);
    literal = q = malloc(strlen(p));
    for (p++; *p; p++) {
        if (*p == '\'') {
            if (p[1] != '\'')
                break;
            p++;
        }
        *q++ = *p;
    }
    *q = 0;
    closed = *p == '\'';
    if (closed)
        for (p++; isspace((unsigned char) *p); p++)
            ;
    if (!closed || *p != 0) {
        free(literal);
        return fail(v, ERROR_SYNTAX, text, strlen(text), p - text);
    }
    a = find_attribute(v, name, name_length);
    if (a == NULL || a->value == NULL) {
        free(literal);
        return fail(v, ERROR_NO_VALUE, name, name_length, name - text);
    }
    same = strcmp(a->value, literal) == 0;
    free(literal);
    v->error_code = ERROR_NONE;
    return same == equals ? 1 : 0;
}

JNIEXPORT jint JNICALL JNI_NAME(GetExprErrorCode)(JNIEnv *env, jobject self, jint e)
{
    evaluation *v = find(e);
    return v == NULL ? -1 : v->error_code;
}

JNIEXPORT jint JNICALL JNI_NAME(GetErrorArgMode)(JNIEnv *env, jobject self, jint e)
{
    evaluation *v = find(e);
    return v == NULL || v->error_code == ERROR_NONE ? ARG_MODE_NONE : ARG_MODE_STRING;
}

JNIEXPORT jint JNICALL JNI_NAME(GetErrorIntArgAt)(JNIEnv *env, jobject self, jint e, jint index)
{
    evaluation *v = find(e);
    return v == NULL || v->error_code == ERROR_NONE || index != 0 ? -1 : v->error_position;
}

JNIEXPORT jstring JNICALL JNI_NAME(GetErrorStringArgAt)(JNIEnv *env, jobject self, jint e, jint index)
{
    evaluation *v = find(e);
    if (v == NULL || v->error_code == ERROR_NONE || index != 0)
        return NULL;
    return (*env)->NewStringUTF(env, v->error_argument);
}
