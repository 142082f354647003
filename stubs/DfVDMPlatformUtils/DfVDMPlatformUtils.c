/*
 * Stand-in for the native DfVDMPlatformUtils library (Windows file and desktop functions) behind
 * com.seldevia.fc.ni.operations.DfVDMPlatformUtilsJNI, on this machine's file system. What this
 * host has no counterpart for (class ids, OLE links, the event service, mapped drives) answers none.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define READONLY_ATTRIBUTE 1
#define HIDDEN_ATTRIBUTE 2
#define DIRECTORY_ATTRIBUTE 16
#define ARCHIVE_ATTRIBUTE 32

#define JNI_NAME(name) Java_com_seldevia_fc_ni_operations_DfVDMPlatformUtilsJNI_##name

static void throw_io(JNIEnv *env, const char *fileName)
{
    char message[1024];
    snprintf(message, sizeof message, "%s: %s", fileName, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jint JNICALL JNI_NAME(getFileAttributes)(JNIEnv *env, jobject self, jstring fileName)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    const char *base = strrchr(name, '/');
    struct stat st;
    jint bits = -1;
    if (stat(name, &st) == 0) {
        bits = S_ISDIR(st.st_mode) ? DIRECTORY_ATTRIBUTE : ARCHIVE_ATTRIBUTE;
        if (!(st.st_mode & S_IWUSR))
            bits |= READONLY_ATTRIBUTE;
        if ((base == NULL ? name : base + 1)[0] == '.')
            bits |= HIDDEN_ATTRIBUTE;
    }
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return bits;
}

/* Only the read-only bit has a counterpart here: it takes away or gives back the write permission. */
JNIEXPORT void JNICALL JNI_NAME(setFileAttributes)(JNIEnv *env, jobject self, jstring fileName, jint attribs)
{
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    struct stat st;
    if (stat(name, &st) != 0)
        throw_io(env, name);
    else if (attribs & READONLY_ATTRIBUTE)
        chmod(name, st.st_mode & ~(S_IWUSR | S_IWGRP | S_IWOTH));
    else
        chmod(name, st.st_mode | S_IWUSR);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
}

JNIEXPORT void JNICALL JNI_NAME(copyFile)(JNIEnv *env, jobject self, jstring source, jstring destination)
{
    const char *from = (*env)->GetStringUTFChars(env, source, NULL);
    const char *to = (*env)->GetStringUTFChars(env, destination, NULL);
    FILE *in = fopen(from, "rb"), *out = in == NULL ? NULL : fopen(to, "wb");
    char buffer[8192];
    size_t n;
    if (in == NULL || out == NULL) {
        throw_io(env, in == NULL ? from : to);
    } else {
        while ((n = fread(buffer, 1, sizeof buffer, in)) > 0)
            fwrite(buffer, 1, n, out);
        if (ferror(in) || fclose(out) != 0)
            throw_io(env, to);
    }
    if (in != NULL)
        fclose(in);
    (*env)->ReleaseStringUTFChars(env, source, from);
    (*env)->ReleaseStringUTFChars(env, destination, to);
}

JNIEXPORT jstring JNICALL JNI_NAME(getCLSIDForFile2)(JNIEnv *env, jobject self, jstring fileName)
{
    return NULL;
}

JNIEXPORT jint JNICALL JNI_NAME(getAutorecFileTypeCode)(JNIEnv *env, jobject self, jstring fileName)
{
    return 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(fileHasOLELinks)(JNIEnv *env, jobject self, jstring source)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(sendEvent)(JNIEnv *env, jobject self, jint eventId, jint uiTimeOut,
    jstring appTitle, jstring svrTitle, jstring e1, jstring e2, jstring mailto, jobjectArray queue_users)
{
    return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL JNI_NAME(getMappedDrivesToUNCPaths)(JNIEnv *env, jobject self)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[Ljava/lang/String;"), NULL);
}
