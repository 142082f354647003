/*
 * Stand-in for the native dmcl40 client library and the document server behind it. It keeps
 * docbases, sessions, transactions and contents in this process's memory and runs the
 * comma-separated commands that com.seldevia.dmcl.Dmcl40 sends. The String natives carry the
 * same command text as the byte-array ones, in the platform charset, so both share one path.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_WORDS 16
#define MAX_SESSIONS 32
#define SERVER_VERSION "1.0 (stand-in)"

enum { TEXT_RESULT = 0, BOOLEAN_RESULT = 1, VALUE_COMMAND = 2 };
enum { CONNECT, GETMESSAGE, GET, GETCONTENT, BEGINTRAN, COMMIT, ABORT, DISCONNECT, SET, SETCONTENT };

/* A command's code is its place in this table. */
static const struct { const char *name; int type; int names_session; } commands[] = {
    { "connect", TEXT_RESULT, 0 },
    { "getmessage", TEXT_RESULT, 1 },
    { "get", TEXT_RESULT, 1 },
    { "getcontent", TEXT_RESULT, 1 },
    { "begintran", BOOLEAN_RESULT, 1 },
    { "commit", BOOLEAN_RESULT, 1 },
    { "abort", BOOLEAN_RESULT, 1 },
    { "disconnect", BOOLEAN_RESULT, 1 },
    { "set", VALUE_COMMAND, 1 },
    { "setcontent", VALUE_COMMAND, 1 },
};
#define COMMAND_COUNT ((int) (sizeof commands / sizeof commands[0]))

/* A stored value: an attribute of an object, or its content when attribute is NULL. */
typedef struct entry {
    char *docbase, *object, *attribute;
    int owner; /* the session number whose open transaction holds it, -1 once committed */
    char *value;
    int length;
    struct entry *next;
} entry;

typedef struct {
    int number; /* -1 for a free slot */
    char *docbase, *user;
    int in_transaction;
    char messages[1024];
} session;

/* What a command answers: a text (NULL for none) or true and false. */
typedef struct {
    int is_text, ok;
    char *text;
    int length;
} result;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static entry *entries = NULL;
static session sessions[MAX_SESSIONS];
static session api_session = { -2, "", NULL, 0, "" };
static int next_session_number = 0;
static jclass trace_class = NULL;
static jmethodID trace_method = NULL;

static void throw_sql(JNIEnv *env, const char *format, const char *argument)
{
    char message[512];
    snprintf(message, sizeof message, format, argument);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/sql/SQLException"), message);
}

static char *copy_text(const char *text, int length)
{
    char *copy = malloc(length + 1);
    memcpy(copy, text, length);
    copy[length] = 0;
    return copy;
}

static int same(const char *a, const char *b)
{
    return a == NULL ? b == NULL : b != NULL && strcmp(a, b) == 0;
}

/* Splits a command at commas. A word in single quotes may hold commas, and '' in it is one quote. */
static int split(const char *command, char **words)
{
    int count = 0;
    const char *p = command;
    for (;;) {
        char *word = malloc(strlen(p) + 1), *q = word;
        if (*p == '\'') {
            for (p++; *p; p++) {
                if (*p != '\'')
                    *q++ = *p;
                else if (p[1] == '\'')
                    *q++ = *p++;
                else {
                    p++;
                    break;
                }
            }
        }
        while (*p && *p != ',')
            *q++ = *p++;
        *q = 0;
        if (count < MAX_WORDS)
            words[count++] = word;
        else
            free(word);
        if (*p != ',')
            return count;
        p++;
    }
}

static int command_code(const char *name)
{
    int i;
    for (i = 0; i < COMMAND_COUNT; i++)
        if (strcasecmp(commands[i].name, name) == 0)
            return i;
    return -1;
}

static void add_message(session *s, const char *format, const char *argument)
{
    size_t used = strlen(s->messages);
    snprintf(s->messages + used, sizeof s->messages - used, format, argument);
}

static session *find_session(const char *id)
{
    int i;
    char *end;
    long number;
    if (strcmp(id, "apisession") == 0)
        return &api_session;
    if (id[0] != 's' || id[1] == 0)
        return NULL;
    number = strtol(id + 1, &end, 10);
    if (*end != 0)
        return NULL;
    for (i = 0; i < MAX_SESSIONS; i++)
        if (sessions[i].number >= 0 && sessions[i].number == number)
            return &sessions[i];
    return NULL;
}

static entry **find_entry(const char *docbase, const char *object, const char *attribute, int owner)
{
    entry **e;
    for (e = &entries; *e != NULL; e = &(*e)->next)
        if ((*e)->owner == owner && same((*e)->docbase, docbase) && same((*e)->object, object)
            && same((*e)->attribute, attribute))
            return e;
    return NULL;
}

static void remove_entry(entry **e)
{
    entry *gone = *e;
    *e = gone->next;
    free(gone->docbase);
    free(gone->object);
    free(gone->attribute);
    free(gone->value);
    free(gone);
}

/* What the session sees: its own uncommitted value first, then the committed one. */
static entry *lookup(session *s, const char *object, const char *attribute)
{
    entry **e = find_entry(s->docbase, object, attribute, s->number);
    if (e == NULL)
        e = find_entry(s->docbase, object, attribute, -1);
    return e == NULL ? NULL : *e;
}

static void store(session *s, const char *object, const char *attribute, const char *value, int length)
{
    int owner = s->in_transaction ? s->number : -1;
    entry **found = find_entry(s->docbase, object, attribute, owner), *e;
    if (found != NULL) {
        e = *found;
        free(e->value);
    } else {
        e = calloc(1, sizeof *e);
        e->docbase = strdup(s->docbase);
        e->object = strdup(object);
        e->attribute = attribute == NULL ? NULL : strdup(attribute);
        e->owner = owner;
        e->next = entries;
        entries = e;
    }
    e->value = copy_text(value, length);
    e->length = length;
}

/* Drops what an open transaction of the session holds, or makes it visible to every session. */
static void end_transaction(session *s, int keep)
{
    entry **e = &entries, **committed;
    while (*e != NULL) {
        if ((*e)->owner != s->number) {
            e = &(*e)->next;
        } else if (!keep) {
            remove_entry(e);
        } else if ((committed = find_entry((*e)->docbase, (*e)->object, (*e)->attribute, -1)) != NULL) {
            /* the committed value gives way; start again, as e may point into what was freed */
            remove_entry(committed);
            e = &entries;
        } else {
            (*e)->owner = -1;
            e = &(*e)->next;
        }
    }
    s->in_transaction = 0;
}

static void answer_text(result *r, const char *text, int length)
{
    r->is_text = 1;
    r->text = text == NULL ? NULL : copy_text(text, length);
    r->length = length;
}

static int connect_session(JNIEnv *env, char **words, int count, result *r)
{
    int i;
    char id[32];
    const char *user = count > 2 && words[2][0] != 0 ? words[2] : NULL;
    if (user != NULL && (count < 4 || words[3][0] == 0)) {
        throw_sql(env, "connect refused: no password given for user %s", user);
        return -1;
    }
    for (i = 0; i < MAX_SESSIONS && sessions[i].number >= 0; i++)
        ;
    if (i == MAX_SESSIONS) {
        throw_sql(env, "connect refused: the server holds no more sessions%s", "");
        return -1;
    }
    sessions[i].number = next_session_number++;
    sessions[i].docbase = strdup(count > 1 ? words[1] : "");
    sessions[i].user = user == NULL ? NULL : strdup(user);
    sessions[i].in_transaction = 0;
    sessions[i].messages[0] = 0;
    add_message(&sessions[i], "connected to docbase %s", sessions[i].docbase);
    add_message(&sessions[i], " as %s\n", user == NULL ? "the default user" : user);
    snprintf(id, sizeof id, "s%d", sessions[i].number);
    answer_text(r, id, strlen(id));
    return 0;
}

/* The answer of the object serverconfig and sessionconfig for what nobody has set. */
static const char *default_value(session *s, const char *object, const char *attribute, char *buffer)
{
    if (strcmp(object, "serverconfig") == 0 && strcmp(attribute, "r_server_version") == 0)
        return SERVER_VERSION;
    if (strcmp(object, "serverconfig") == 0 && strcmp(attribute, "concurrent_sessions") == 0) {
        sprintf(buffer, "%d", MAX_SESSIONS);
        return buffer;
    }
    if (strcmp(object, "sessionconfig") == 0 && strcmp(attribute, "user_name") == 0)
        return s->user;
    return NULL;
}

/* Runs one command under the lock. Answers -1 when it has thrown a SQLException. */
static int run(JNIEnv *env, char **words, int count, const char *value, int length, result *r)
{
    int code = command_code(words[0]);
    session *s;
    entry *e;
    char buffer[32];
    const char *text;
    if (code < 0) {
        throw_sql(env, "unknown command '%s'", words[0]);
        return -1;
    }
    if (code == CONNECT)
        return connect_session(env, words, count, r);
    s = count > 1 ? find_session(words[1]) : NULL;
    if (s == NULL) {
        throw_sql(env, "unknown session id '%s'", count > 1 ? words[1] : "");
        return -1;
    }
    if ((code == GET || code == SET) && count < 4) {
        throw_sql(env, "%s needs an object and an attribute", words[0]);
        return -1;
    }
    if ((code == GETCONTENT || code == SETCONTENT) && count < 3) {
        throw_sql(env, "%s needs an object", words[0]);
        return -1;
    }
    r->ok = 1;
    switch (code) {
    case GETMESSAGE:
        answer_text(r, s->messages, strlen(s->messages));
        s->messages[0] = 0;
        break;
    case GET:
    case GETCONTENT:
        e = lookup(s, words[2], code == GET ? words[3] : NULL);
        if (e != NULL)
            answer_text(r, e->value, e->length);
        else if (code == GET && (text = default_value(s, words[2], words[3], buffer)) != NULL)
            answer_text(r, text, strlen(text));
        else
            answer_text(r, NULL, 0);
        break;
    case BEGINTRAN:
        r->ok = !s->in_transaction;
        if (r->ok)
            s->in_transaction = 1;
        else
            add_message(s, "begintran refused: a transaction is open%s\n", "");
        break;
    case COMMIT:
    case ABORT:
        r->ok = s->in_transaction;
        if (r->ok)
            end_transaction(s, code == COMMIT);
        else
            add_message(s, "%s refused: no transaction is open\n", words[0]);
        break;
    case DISCONNECT:
        end_transaction(s, 0);
        if (s != &api_session) {
            s->number = -1;
            free(s->docbase);
            free(s->user);
        }
        break;
    default: /* SET, SETCONTENT */
        r->ok = value != NULL;
        if (r->ok)
            store(s, words[2], code == SET ? words[3] : NULL, value, length);
        else
            add_message(s, "%s refused: no value given\n", words[0]);
    }
    return 0;
}

static char *copy_bytes(JNIEnv *env, jbyteArray bytes, int *length)
{
    char *copy;
    if (bytes == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "command");
        return NULL;
    }
    *length = (*env)->GetArrayLength(env, bytes);
    copy = malloc(*length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, *length, (jbyte *) copy);
    copy[*length] = 0;
    return copy;
}

static jbyteArray to_bytes(JNIEnv *env, jstring text)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (text == NULL)
        return NULL;
    return (*env)->CallObjectMethod(env, text, (*env)->GetMethodID(env, string, "getBytes", "()[B"));
}

static jstring to_string(JNIEnv *env, jbyteArray bytes)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    if (bytes == NULL)
        return NULL;
    return (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>", "([B)V"), bytes);
}

static jbyteArray new_bytes(JNIEnv *env, const char *text, int length)
{
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) text);
    return bytes;
}

/* Hands the command to the trace callback, then runs it. Answers -1 when an exception is pending. */
static int perform(JNIEnv *env, jbyteArray command, jbyteArray value, result *r)
{
    int length, value_length = 0, count, status, i;
    char *text, *value_text = NULL, *words[MAX_WORDS];
    jclass callback;
    jmethodID method;
    memset(r, 0, sizeof *r);
    if ((text = copy_bytes(env, command, &length)) == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    callback = trace_class == NULL ? NULL : (*env)->NewLocalRef(env, trace_class);
    method = trace_method;
    pthread_mutex_unlock(&lock);
    if (callback != NULL)
        (*env)->CallStaticVoidMethod(env, callback, method, to_string(env, command));
    if ((*env)->ExceptionCheck(env) || (value != NULL && (value_text = copy_bytes(env, value, &value_length)) == NULL)) {
        free(text);
        return -1;
    }
    count = split(text, words);
    pthread_mutex_lock(&lock);
    status = run(env, words, count, value_text, value_length, r);
    pthread_mutex_unlock(&lock);
    for (i = 0; i < count; i++)
        free(words[i]);
    free(text);
    free(value_text);
    return status;
}

/* The answer as text: a boolean answer reads T or F. */
static jbyteArray text_answer(JNIEnv *env, result *r, int limit)
{
    jbyteArray bytes;
    if (!r->is_text)
        return new_bytes(env, r->ok ? "T" : "F", 1);
    if (r->text == NULL)
        return NULL;
    bytes = new_bytes(env, r->text, limit > 0 && limit < r->length ? limit : r->length);
    free(r->text);
    return bytes;
}

static jboolean boolean_answer(result *r)
{
    free(r->text);
    return r->is_text || r->ok ? JNI_TRUE : JNI_FALSE;
}

static jbyteArray describe(JNIEnv *env, jbyteArray command, jintArray code, jintArray type, jintArray session)
{
    int length, count, i;
    jint c, t, s;
    char *text, *words[MAX_WORDS];
    jbyteArray name;
    if ((text = copy_bytes(env, command, &length)) == NULL)
        return NULL;
    count = split(text, words);
    c = command_code(words[0]);
    t = c < 0 ? -1 : commands[c].type;
    s = c < 0 ? 0 : commands[c].names_session;
    if (code != NULL)
        (*env)->SetIntArrayRegion(env, code, 0, 1, &c);
    if (type != NULL)
        (*env)->SetIntArrayRegion(env, type, 0, 1, &t);
    if (session != NULL)
        (*env)->SetIntArrayRegion(env, session, 0, 1, &s);
    name = new_bytes(env, words[0], strlen(words[0]));
    for (i = 0; i < count; i++)
        free(words[i]);
    free(text);
    return name;
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_initialize(JNIEnv *env, jclass cls, jstring docBroker)
{
    const char *text;
    char *host, *colon;
    struct addrinfo *found = NULL;
    int ok, i;
    for (i = 0; i < MAX_SESSIONS; i++)
        sessions[i].number = -1;
    if (docBroker == NULL)
        return JNI_TRUE;
    text = (*env)->GetStringUTFChars(env, docBroker, NULL);
    host = strdup(text);
    (*env)->ReleaseStringUTFChars(env, docBroker, text);
    if ((colon = strchr(host, ':')) != NULL)
        *colon = 0;
    ok = getaddrinfo(host, NULL, NULL, &found) == 0;
    if (found != NULL)
        freeaddrinfo(found);
    free(host);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_seldevia_dmcl_Dmcl40_byteDesc(JNIEnv *env, jobject self, jbyteArray command,
    jintArray code, jintArray type, jintArray session)
{
    return describe(env, command, code, type, session);
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_byteExec(JNIEnv *env, jobject self, jbyteArray command)
{
    result r;
    return perform(env, command, NULL, &r) < 0 ? JNI_FALSE : boolean_answer(&r);
}

JNIEXPORT jbyteArray JNICALL Java_com_seldevia_dmcl_Dmcl40_byteGet(JNIEnv *env, jobject self, jbyteArray command)
{
    result r;
    return perform(env, command, NULL, &r) < 0 ? NULL : text_answer(env, &r, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_seldevia_dmcl_Dmcl40_byteGetContent(JNIEnv *env, jobject self,
    jbyteArray command, jint numBytes)
{
    result r;
    return perform(env, command, NULL, &r) < 0 ? NULL : text_answer(env, &r, numBytes);
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_byteSet(JNIEnv *env, jobject self, jbyteArray command,
    jbyteArray newValue)
{
    result r;
    return perform(env, command, newValue, &r) < 0 ? JNI_FALSE : boolean_answer(&r);
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_byteSetContent(JNIEnv *env, jobject self,
    jbyteArray command, jbyteArray newValue)
{
    return Java_com_seldevia_dmcl_Dmcl40_byteSet(env, self, command, newValue);
}

JNIEXPORT jstring JNICALL Java_com_seldevia_dmcl_Dmcl40_desc(JNIEnv *env, jobject self, jstring command,
    jintArray code, jintArray type, jintArray session)
{
    return to_string(env, describe(env, to_bytes(env, command), code, type, session));
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_exec(JNIEnv *env, jobject self, jstring command)
{
    return Java_com_seldevia_dmcl_Dmcl40_byteExec(env, self, to_bytes(env, command));
}

JNIEXPORT jstring JNICALL Java_com_seldevia_dmcl_Dmcl40_get(JNIEnv *env, jobject self, jstring command)
{
    return to_string(env, Java_com_seldevia_dmcl_Dmcl40_byteGet(env, self, to_bytes(env, command)));
}

JNIEXPORT jbyteArray JNICALL Java_com_seldevia_dmcl_Dmcl40_getContent(JNIEnv *env, jobject self, jstring command,
    jint numBytes)
{
    return Java_com_seldevia_dmcl_Dmcl40_byteGetContent(env, self, to_bytes(env, command), numBytes);
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_set(JNIEnv *env, jobject self, jstring command,
    jstring newValue)
{
    return Java_com_seldevia_dmcl_Dmcl40_byteSet(env, self, to_bytes(env, command), to_bytes(env, newValue));
}

JNIEXPORT jboolean JNICALL Java_com_seldevia_dmcl_Dmcl40_setContent(JNIEnv *env, jobject self, jstring command,
    jbyteArray newValue)
{
    return Java_com_seldevia_dmcl_Dmcl40_byteSet(env, self, to_bytes(env, command), newValue);
}

JNIEXPORT jstring JNICALL Java_com_seldevia_dmcl_Dmcl40_getenv(JNIEnv *env, jclass cls, jstring variableName)
{
    const char *name = (*env)->GetStringUTFChars(env, variableName, NULL);
    const char *value = getenv(name);
    (*env)->ReleaseStringUTFChars(env, variableName, name);
    return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT void JNICALL Java_com_seldevia_dmcl_Dmcl40_registerTraceCallback(JNIEnv *env, jclass cls, jclass objClass,
    jstring methodName)
{
    const char *name;
    jmethodID method = NULL;
    if (objClass != NULL) {
        name = (*env)->GetStringUTFChars(env, methodName, NULL);
        method = (*env)->GetStaticMethodID(env, objClass, name, "(Ljava/lang/String;)V");
        (*env)->ReleaseStringUTFChars(env, methodName, name);
        if (method == NULL)
            return;
    }
    pthread_mutex_lock(&lock);
    if (trace_class != NULL)
        (*env)->DeleteGlobalRef(env, trace_class);
    trace_class = objClass == NULL ? NULL : (*env)->NewGlobalRef(env, objClass);
    trace_method = method;
    pthread_mutex_unlock(&lock);
}
