/* Stand-in for the native engine libluna_client.so: it receives the calls that the Java side
 * makes into the engine and writes one line per call, to the file named by LUNA_ENGINE_LOG
 * when it is set, else to stdout. It renders and runs nothing. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *begin(void) {
    const char *path = getenv("LUNA_ENGINE_LOG");
    return path ? fopen(path, "a") : stdout;
}

static void end(FILE *out) {
    fputc('\n', out);
    if (out == stdout) fflush(out); else fclose(out);
}

static void put(JNIEnv *env, FILE *out, jstring s) {
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(c, out);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_net_evmeza_LunaInput_nativeText(JNIEnv *env, jclass c, jstring text) {
    FILE *out = begin();
    if (!out) return;
    fputs("nativeText ", out);
    put(env, out, text);
    end(out);
}

JNIEXPORT void JNICALL Java_net_evmeza_LunaInput_nativeDone(JNIEnv *env, jclass c, jboolean accepted) {
    FILE *out = begin();
    if (!out) return;
    fputs(accepted ? "nativeDone true" : "nativeDone false", out);
    end(out);
}

JNIEXPORT void JNICALL Java_net_evmeza_LunaWebView_nativePageFinished(JNIEnv *env, jclass c,
        jint id, jstring url, jstring title) {
    FILE *out = begin();
    if (!out) return;
    fprintf(out, "nativePageFinished %d ", (int) id);
    put(env, out, url);
    fputc(' ', out);
    put(env, out, title);
    end(out);
}
