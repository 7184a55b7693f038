/* Stand-in for the native library BRy-JCE-MSKS-JNI (the Windows store over CryptoAPI): each native method of the provider bry-jce-msks calls the static method of the same name in stubs.mscapi.RepositorioWindowsJNI. */
/*
 * Compilar (Linux, JVM de 64 bits; o provider carrega "BRy-JCE-MSKS-JNI-win64" pelo java.library.path):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libBRy-JCE-MSKS-JNI-win64.so stubs/nativas/BRy-JCE-MSKS-JNI.c
 */
#include <jni.h>

/* Versão da biblioteca, comparada pelo ProviderLoader com projeto.versao de bry_jce_msks.properties. */
#ifndef VERSAO_BIBLIOTECA
#define VERSAO_BIBLIOTECA "1.0.0"
#endif

#define CLASSE "stubs/mscapi/RepositorioWindowsJNI"
#define PACOTE(nome) Java_br_com_seldetra_jce_provider_ms_##nome

/* Método estático da classe Java; NULL com a exceção (NoClassDefFoundError, NoSuchMethodError) pendente. */
static jmethodID metodo(JNIEnv *env, jclass *classe, const char *nome, const char *assinatura) {
    *classe = (*env)->FindClass(env, CLASSE);
    if (*classe == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *classe, nome, assinatura);
}

/* Chama o método Java de mesmo nome; uma exceção lançada por ele segue para quem chamou o método nativo. */
#define CHAMAR(tipo, Tipo, nome, assinatura, ...) \
    jclass classe; \
    jmethodID m = metodo(env, &classe, nome, assinatura); \
    if (m == NULL) { \
        return (tipo) 0; \
    } \
    return (*env)->CallStatic##Tipo##Method(env, classe, m, __VA_ARGS__);

#define S "Ljava/lang/String;"
#define B "[B"
#define BB "[[B"

/* ContextoSistemaJNI */

JNIEXPORT jstring JNICALL PACOTE(ContextoSistemaJNI_getVersaoDll)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, VERSAO_BIBLIOTECA);
}

/* keyStore.MSKeyStoreJNIAbstract */

JNIEXPORT jint JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getTotalCertificados)(JNIEnv *env, jobject self, jstring r) {
    CHAMAR(jint, Int, "getTotalCertificados", "(" S ")I", r)
}

JNIEXPORT jobjectArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_aliases)(JNIEnv *env, jobject self, jstring r) {
    CHAMAR(jobjectArray, Object, "aliases", "(" S ")[" S, r)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_existeAlias)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jboolean, Boolean, "existeAlias", "(" S S ")Z", r, a)
}

JNIEXPORT jbyteArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getCertificado)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jbyteArray, Object, "getCertificado", "(" S S ")" B, r, a)
}

JNIEXPORT jstring JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getAliasCertificado)(JNIEnv *env, jobject self, jstring r, jbyteArray c) {
    CHAMAR(jstring, Object, "getAliasCertificado", "(" S B ")" S, r, c)
}

JNIEXPORT jbyteArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getKey)(JNIEnv *env, jobject self, jstring r, jstring a, jstring s) {
    CHAMAR(jbyteArray, Object, "getKey", "(" S S S ")" B, r, a, s)
}

JNIEXPORT jobjectArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getCadeia)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jobjectArray, Object, "getCadeia", "(" S S ")" BB, r, a)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_setKeyEntry)(JNIEnv *env, jobject self, jstring r, jobjectArray k, jbyteArray s, jobjectArray c) {
    CHAMAR(jboolean, Boolean, "setKeyEntry", "(" S BB B BB ")Z", r, k, s, c)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_setCertificateEntry)(JNIEnv *env, jobject self, jstring r, jbyteArray c) {
    CHAMAR(jboolean, Boolean, "setCertificateEntry", "(" S B ")Z", r, c)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_removerCertificado)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jboolean, Boolean, "removerCertificado", "(" S S ")Z", r, a)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_isCertificateEntry)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jboolean, Boolean, "isCertificateEntry", "(" S S ")Z", r, a)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_existeChaveAssociada)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jboolean, Boolean, "existeChaveAssociada", "(" S S ")Z", r, a)
}

/* certStore.MSCertStoreJNIAbstract */

JNIEXPORT jobjectArray JNICALL PACOTE(certStore_MSCertStoreJNIAbstract_getTodosCertificados)(JNIEnv *env, jobject self, jstring r) {
    CHAMAR(jobjectArray, Object, "getTodosCertificados", "(" S ")" BB, r)
}

JNIEXPORT jobjectArray JNICALL PACOTE(certStore_MSCertStoreJNIAbstract_getTodasLCRs)(JNIEnv *env, jobject self, jstring r) {
    CHAMAR(jobjectArray, Object, "getTodasLCRs", "(" S ")" BB, r)
}

/* assinatura.rsa.AssinaturaRSAJNIAbstract */

JNIEXPORT jbyteArray JNICALL PACOTE(assinatura_rsa_AssinaturaRSAJNIAbstract_assinar)(JNIEnv *env, jobject self, jstring r, jobjectArray k, jbyteArray h, jstring alg, jbyteArray d) {
    CHAMAR(jbyteArray, Object, "assinar", "(" S BB B S B ")" B, r, k, h, alg, d)
}

JNIEXPORT jboolean JNICALL PACOTE(assinatura_rsa_AssinaturaRSAJNIAbstract_verificar)(JNIEnv *env, jobject self, jstring r, jbyteArray k, jstring alg, jbyteArray a, jbyteArray d) {
    CHAMAR(jboolean, Boolean, "verificar", "(" S B S B B ")Z", r, k, alg, a, d)
}

/* csp.CspInfo */

JNIEXPORT jobject JNICALL PACOTE(csp_CspInfo_getInfos)(JNIEnv *env, jobject self, jstring r, jstring a) {
    CHAMAR(jobject, Object, "getInfos", "(" S S ")Ljava/util/Map;", r, a)
}
