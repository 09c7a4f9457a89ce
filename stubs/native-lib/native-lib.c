/*
 * Stand-in for native-lib (libnative-lib.so), the maker's media engine behind the natives of
 * com.garrolix.media.cu, fpl and nr. Each native of cu forwards to a static method of the Java
 * stand-in com.garrolix.media.stub.Engine (stubs/java), which hands the work to ffmpeg/ffprobe.
 * fpl and nr have no callers: their natives return nothing useful.
 *
 * The natives are exported under their JNI names (Java_<class>_<method>); nothing is registered in
 * JNI_OnLoad. Engine is loaded through the class loader of the class whose native is running (cu),
 * so it is found under Robolectric's sandbox class loader as well.
 *
 * Built by the pom:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libnative-lib.so stubs/native-lib/native-lib.c
 */
#include <jni.h>

#define ENGINE "com.garrolix.media.stub.Engine"

/* Engine, loaded by the class loader of caller; NULL with an exception pending when missing. */
static jclass engine(JNIEnv *env, jclass caller)
{
    jclass classClass = (*env)->GetObjectClass(env, caller);
    jmethodID getClassLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, caller, getClassLoader);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jclass loaderClass = (*env)->GetObjectClass(env, loader);
    jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jstring name = (*env)->NewStringUTF(env, ENGINE);
    jclass cls = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, loaderClass);
    (*env)->DeleteLocalRef(env, loader);
    (*env)->DeleteLocalRef(env, classClass);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return cls;
}

/* Static method of Engine; NULL with an exception pending when missing. */
static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

/* ------------------------------------------------------------------ com.garrolix.media.cu */

JNIEXPORT void JNICALL Java_com_garrolix_media_cu_ii(JNIEnv *env, jclass caller, jobject application)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_cu_fds(JNIEnv *env, jclass caller, jboolean faststart)
{
}

JNIEXPORT jstring JNICALL Java_com_garrolix_media_cu_d(JNIEnv *env, jclass caller)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "encoders", "()Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jboolean JNICALL Java_com_garrolix_media_cu_ex(JNIEnv *env, jclass caller, jstring script, jstring token, jobject listener)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "execute",
            "(Ljava/lang/String;Ljava/lang/String;Lcom/garrolix/media/listeners/OnProcessingListener;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m, script, token, listener);
}

JNIEXPORT jboolean JNICALL Java_com_garrolix_media_cu_pl(JNIEnv *env, jclass caller, jstring script, jobject callback)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "play",
            "(Ljava/lang/String;Lcom/garrolix/media/listeners/OnPlayerCallback;)Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m, script, callback);
}

JNIEXPORT jdouble JNICALL Java_com_garrolix_media_cu_fsuev(JNIEnv *env, jclass caller, jobject app, jint value)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "event", "(I)D");
    return m == NULL ? 0 : (*env)->CallStaticDoubleMethod(env, cls, m, value);
}

JNIEXPORT jdouble JNICALL Java_com_garrolix_media_cu_fsued(JNIEnv *env, jclass caller, jobject app, jint type, jdouble value)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "eventValue", "(ID)D");
    return m == NULL ? 0 : (*env)->CallStaticDoubleMethod(env, cls, m, type, value);
}

JNIEXPORT jstring JNICALL Java_com_garrolix_media_cu_fi(JNIEnv *env, jclass caller, jstring fontPath, jlongArray unicodes)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "fonts", "(Ljava/lang/String;[J)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, fontPath, unicodes);
}

JNIEXPORT jstring JNICALL Java_com_garrolix_media_cu_a(JNIEnv *env, jclass caller, jstring path)
{
    jclass cls = engine(env, caller);
    jmethodID m = method(env, cls, "probe", "(Ljava/lang/String;)Ljava/lang/String;");
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m, path);
}

/* ------------------------------------------------------------------ com.garrolix.media.fpl (no callers) */

JNIEXPORT jint JNICALL Java_com_garrolix_media_fpl_gst(JNIEnv *env, jclass caller, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrolix_media_fpl_gg(JNIEnv *env, jclass caller, jlong handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_garrolix_media_fpl_gk(JNIEnv *env, jclass caller, jlong handle)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_garrolix_media_fpl_szt(JNIEnv *env, jclass caller, jlong handle, jboolean on)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_fpl_sy(JNIEnv *env, jclass caller, jlong handle, jlong value)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_fpl_sk(JNIEnv *env, jclass caller, jlong handle, jdouble value)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_fpl_dl(JNIEnv *env, jclass caller, jlong handle)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_fpl_saf(JNIEnv *env, jclass caller, jlong handle, jstring af)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_fpl_svf(JNIEnv *env, jclass caller, jlong handle, jstring vf)
{
}

/* ------------------------------------------------------------------ com.garrolix.media.nr (no callers) */

JNIEXPORT jboolean JNICALL Java_com_garrolix_media_nr_ii(JNIEnv *env, jclass caller, jlong handle, jstring path, jstring mode)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_garrolix_media_nr_d(JNIEnv *env, jclass caller, jlong handle)
{
}

JNIEXPORT void JNICALL Java_com_garrolix_media_nr_dl(JNIEnv *env, jclass caller, jlong handle)
{
}

JNIEXPORT jlong JNICALL Java_com_garrolix_media_nr_nw(JNIEnv *env, jclass caller)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_garrolix_media_nr_cv(JNIEnv *env, jclass caller, jlong handle, jint volume, jint time)
{
}
