/*
 * Stand-in for the PDF SDK's native engine library fsdk_android (not available). Only the natives
 * the app's jobs reach are here; each forwards to the Java backend standin.pdf.PdfBackend (a
 * PDFBox engine, stubs/java/standin/pdf), found through the calling class's own class loader
 * (under Robolectric the system loader would give another copy of it), and writes the Long and
 * Integer out-parameters' value fields. The JVM links natives lazily, so the rest may be absent.
 * Built with: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>

#define BACKEND "standin.pdf.PdfBackend"
#define ERR_UNKNOWN (-1)

/* The backend class, loaded by the loader of the class that made the call. */
static jclass backend(JNIEnv *env, jclass caller)
{
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID getLoader, loadClass;
    jobject loader;
    jstring name;
    jclass found;

    if (classClass == NULL || loaderClass == NULL)
        return NULL;
    getLoader = (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;");
    loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    loader = (*env)->CallObjectMethod(env, caller, getLoader);
    if ((*env)->ExceptionCheck(env) || loader == NULL) {
        (*env)->ExceptionClear(env);
        return (*env)->FindClass(env, "standin/pdf/PdfBackend");
    }
    name = (*env)->NewStringUTF(env, BACKEND);
    found = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, name);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return found;
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jmethodID id = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (id == NULL)
        (*env)->ExceptionClear(env);
    return id;
}

/* A Java exception from the backend is printed and turned into an error code. */
static int failed(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jlong get_long(JNIEnv *env, jobject box)
{
    jclass cls = (*env)->GetObjectClass(env, box);
    return (*env)->GetLongField(env, box, (*env)->GetFieldID(env, cls, "value", "J"));
}

static void set_long(JNIEnv *env, jobject box, jlong value)
{
    jclass cls = (*env)->GetObjectClass(env, box);
    (*env)->SetLongField(env, box, (*env)->GetFieldID(env, cls, "value", "J"), value);
}

static jint get_int(JNIEnv *env, jobject box)
{
    jclass cls = (*env)->GetObjectClass(env, box);
    return (*env)->GetIntField(env, box, (*env)->GetFieldID(env, cls, "value", "I"));
}

static void set_int(JNIEnv *env, jobject box, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, box);
    (*env)->SetIntField(env, box, (*env)->GetFieldID(env, cls, "value", "I"), value);
}

/* A one-element long[] holding the Long's value, for the backend to fill. */
static jlongArray long_out(JNIEnv *env, jobject box)
{
    jlongArray array = (*env)->NewLongArray(env, 1);
    jlong value = box != NULL ? get_long(env, box) : 0;
    (*env)->SetLongArrayRegion(env, array, 0, 1, &value);
    return array;
}

static void long_back(JNIEnv *env, jlongArray array, jobject box)
{
    jlong value;
    if (box == NULL)
        return;
    (*env)->GetLongArrayRegion(env, array, 0, 1, &value);
    set_long(env, box, value);
}

static jintArray int_out(JNIEnv *env, jobject box)
{
    jintArray array = (*env)->NewIntArray(env, 1);
    jint value = box != NULL ? get_int(env, box) : 0;
    (*env)->SetIntArrayRegion(env, array, 0, 1, &value);
    return array;
}

static void int_back(JNIEnv *env, jintArray array, jobject box)
{
    jint value;
    if (box == NULL)
        return;
    (*env)->GetIntArrayRegion(env, array, 0, 1, &value);
    set_int(env, box, value);
}

/* int f(long, T[] out) with a Long or Integer out-parameter. */
static jint call_out(JNIEnv *env, jclass caller, const char *name, const char *sig, jlong handle, jobject box, int isLong)
{
    jclass cls = backend(env, caller);
    jmethodID id;
    jarray out;
    jint ret;
    if (cls == NULL || (id = method(env, cls, name, sig)) == NULL)
        return ERR_UNKNOWN;
    out = isLong ? (jarray) long_out(env, box) : (jarray) int_out(env, box);
    ret = (*env)->CallStaticIntMethod(env, cls, id, handle, out);
    if (failed(env))
        return ERR_UNKNOWN;
    if (isLong)
        long_back(env, (jlongArray) out, box);
    else
        int_back(env, (jintArray) out, box);
    return ret;
}

/* int f(long) */
static jint call_handle(JNIEnv *env, jclass caller, const char *name, jlong handle)
{
    jclass cls = backend(env, caller);
    jmethodID id;
    jint ret;
    if (cls == NULL || (id = method(env, cls, name, "(J)I")) == NULL)
        return ERR_UNKNOWN;
    ret = (*env)->CallStaticIntMethod(env, cls, id, handle);
    return failed(env) ? ERR_UNKNOWN : ret;
}

/* ---------------------------------------------------------------- PDFDocument */

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1open(JNIEnv *env, jclass cls, jlong file, jbyteArray password, jobject docHandle)
{
    jclass b = backend(env, cls);
    jmethodID id;
    jlongArray out;
    jint ret;
    if (b == NULL || (id = method(env, b, "open", "(J[B[J)I")) == NULL)
        return ERR_UNKNOWN;
    out = long_out(env, docHandle);
    ret = (*env)->CallStaticIntMethod(env, b, id, file, password, out);
    if (failed(env))
        return ERR_UNKNOWN;
    long_back(env, out, docHandle);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1close(JNIEnv *env, jobject self, jlong doc)
{
    return call_handle(env, (*env)->GetObjectClass(env, self), "close", doc);
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1getPage(JNIEnv *env, jobject self, jlong doc, jint index, jobject pageHandle)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jlongArray out;
    jint ret;
    if (b == NULL || (id = method(env, b, "getPage", "(JI[J)I")) == NULL)
        return ERR_UNKNOWN;
    out = long_out(env, pageHandle);
    ret = (*env)->CallStaticIntMethod(env, b, id, doc, index, out);
    if (failed(env))
        return ERR_UNKNOWN;
    long_back(env, out, pageHandle);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1countPages(JNIEnv *env, jobject self, jlong doc, jobject count)
{
    return call_out(env, (*env)->GetObjectClass(env, self), "countPages", "(J[I)I", doc, count, 0);
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1closePage(JNIEnv *env, jobject self, jlong page)
{
    return call_handle(env, (*env)->GetObjectClass(env, self), "closePage", page);
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1createBookmarkIterator(JNIEnv *env, jobject self, jlong doc, jobject iterator)
{
    return call_out(env, (*env)->GetObjectClass(env, self), "createBookmarkIterator", "(J[J)I", doc, iterator, 1);
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1importAnnotsFromFDF(JNIEnv *env, jobject self, jlong doc, jlong fdf)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jint ret;
    if (b == NULL || (id = method(env, b, "importAnnotsFromFDF", "(JJ)I")) == NULL)
        return ERR_UNKNOWN;
    ret = (*env)->CallStaticIntMethod(env, b, id, doc, fdf);
    return failed(env) ? ERR_UNKNOWN : ret;
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFDocument_Na_1exportAnnotsToFDF(JNIEnv *env, jobject self, jlong doc, jstring pdfPath, jlong fdf)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jint ret;
    if (b == NULL || (id = method(env, b, "exportAnnotsToFDF", "(JLjava/lang/String;J)I")) == NULL)
        return ERR_UNKNOWN;
    ret = (*env)->CallStaticIntMethod(env, b, id, doc, pdfPath, fdf);
    return failed(env) ? ERR_UNKNOWN : ret;
}

/* ---------------------------------------------------------------- PDFMetadata */

JNIEXPORT jstring JNICALL Java_com_zaltero_gsdk_pdf_PDFMetadata_Na_1getString(JNIEnv *env, jobject self, jlong doc, jstring key, jobject ret)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jintArray out;
    jstring value;
    if (b == NULL || (id = method(env, b, "getMetadataString", "(JLjava/lang/String;[I)Ljava/lang/String;")) == NULL) {
        set_int(env, ret, ERR_UNKNOWN);
        return NULL;
    }
    out = int_out(env, ret);
    value = (jstring) (*env)->CallStaticObjectMethod(env, b, id, doc, key, out);
    if (failed(env)) {
        set_int(env, ret, ERR_UNKNOWN);
        return NULL;
    }
    int_back(env, out, ret);
    return value;
}

/* ---------------------------------------------------------------- PDFTextPage */

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFTextPage_Na_1create(JNIEnv *env, jclass cls, jlong page, jobject textPage)
{
    return call_out(env, cls, "createTextPage", "(J[J)I", page, textPage, 1);
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFTextPage_Na_1release(JNIEnv *env, jobject self, jlong textPage)
{
    return call_handle(env, (*env)->GetObjectClass(env, self), "releaseTextPage", textPage);
}

JNIEXPORT jstring JNICALL Java_com_zaltero_gsdk_pdf_PDFTextPage_Na_1getChars(JNIEnv *env, jobject self, jlong textPage, jint start, jint count, jobject ret)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jintArray out;
    jstring value;
    if (b == NULL || (id = method(env, b, "getChars", "(JII[I)Ljava/lang/String;")) == NULL) {
        set_int(env, ret, ERR_UNKNOWN);
        return NULL;
    }
    out = int_out(env, ret);
    value = (jstring) (*env)->CallStaticObjectMethod(env, b, id, textPage, start, count, out);
    if (failed(env)) {
        set_int(env, ret, ERR_UNKNOWN);
        return NULL;
    }
    int_back(env, out, ret);
    return value;
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFTextPage_Na_1getCharIndexAtPos(JNIEnv *env, jobject self, jlong textPage, jfloat x, jfloat y, jfloat tolerance, jobject index)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jintArray out;
    jint ret;
    if (b == NULL || (id = method(env, b, "getCharIndexAtPos", "(JFFF[I)I")) == NULL)
        return ERR_UNKNOWN;
    out = int_out(env, index);
    ret = (*env)->CallStaticIntMethod(env, b, id, textPage, x, y, tolerance, out);
    if (failed(env))
        return ERR_UNKNOWN;
    int_back(env, out, index);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFTextPage_Na_1selectByRange(JNIEnv *env, jobject self, jlong textPage, jint start, jint count, jobject selection)
{
    jclass b = backend(env, (*env)->GetObjectClass(env, self));
    jmethodID id;
    jlongArray out;
    jint ret;
    if (b == NULL || (id = method(env, b, "selectByRange", "(JII[J)I")) == NULL)
        return ERR_UNKNOWN;
    out = long_out(env, selection);
    ret = (*env)->CallStaticIntMethod(env, b, id, textPage, start, count, out);
    if (failed(env))
        return ERR_UNKNOWN;
    long_back(env, out, selection);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zaltero_gsdk_pdf_PDFTextPage_Na_1extractLinks(JNIEnv *env, jobject self, jlong textPage, jobject links)
{
    return call_out(env, (*env)->GetObjectClass(env, self), "extractLinks", "(J[J)I", textPage, links, 1);
}
