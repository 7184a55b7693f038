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

JNIEXPORT jint JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getTotalCertificados)(JNIEnv *env, jobject self, jstring repositorio) {
    CHAMAR(jint, Int, "getTotalCertificados", "(" S ")I", repositorio)
}

JNIEXPORT jobjectArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_aliases)(JNIEnv *env, jobject self, jstring repositorio) {
    CHAMAR(jobjectArray, Object, "aliases", "(" S ")[" S, repositorio)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_existeAlias)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jboolean, Boolean, "existeAlias", "(" S S ")Z", repositorio, alias)
}

JNIEXPORT jbyteArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getCertificado)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jbyteArray, Object, "getCertificado", "(" S S ")" B, repositorio, alias)
}

JNIEXPORT jstring JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getAliasCertificado)(JNIEnv *env, jobject self, jstring repositorio, jbyteArray certificado) {
    CHAMAR(jstring, Object, "getAliasCertificado", "(" S B ")" S, repositorio, certificado)
}

JNIEXPORT jbyteArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getKey)(JNIEnv *env, jobject self, jstring repositorio, jstring alias, jstring senha) {
    CHAMAR(jbyteArray, Object, "getKey", "(" S S S ")" B, repositorio, alias, senha)
}

JNIEXPORT jobjectArray JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_getCadeia)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jobjectArray, Object, "getCadeia", "(" S S ")" BB, repositorio, alias)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_setKeyEntry)(JNIEnv *env, jobject self, jstring repositorio, jobjectArray blob, jbyteArray senha, jobjectArray cadeia) {
    CHAMAR(jboolean, Boolean, "setKeyEntry", "(" S BB B BB ")Z", repositorio, blob, senha, cadeia)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_setCertificateEntry)(JNIEnv *env, jobject self, jstring repositorio, jbyteArray certificado) {
    CHAMAR(jboolean, Boolean, "setCertificateEntry", "(" S B ")Z", repositorio, certificado)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_removerCertificado)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jboolean, Boolean, "removerCertificado", "(" S S ")Z", repositorio, alias)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_isCertificateEntry)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jboolean, Boolean, "isCertificateEntry", "(" S S ")Z", repositorio, alias)
}

JNIEXPORT jboolean JNICALL PACOTE(keyStore_MSKeyStoreJNIAbstract_existeChaveAssociada)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jboolean, Boolean, "existeChaveAssociada", "(" S S ")Z", repositorio, alias)
}

/* certStore.MSCertStoreJNIAbstract */

JNIEXPORT jobjectArray JNICALL PACOTE(certStore_MSCertStoreJNIAbstract_getTodosCertificados)(JNIEnv *env, jobject self, jstring repositorio) {
    CHAMAR(jobjectArray, Object, "getTodosCertificados", "(" S ")" BB, repositorio)
}

JNIEXPORT jobjectArray JNICALL PACOTE(certStore_MSCertStoreJNIAbstract_getTodasLCRs)(JNIEnv *env, jobject self, jstring repositorio) {
    CHAMAR(jobjectArray, Object, "getTodasLCRs", "(" S ")" BB, repositorio)
}

/* assinatura.rsa.AssinaturaRSAJNIAbstract */

JNIEXPORT jbyteArray JNICALL PACOTE(assinatura_rsa_AssinaturaRSAJNIAbstract_assinar)(JNIEnv *env, jobject self, jstring repositorio, jobjectArray componentes, jbyteArray aliasChave, jstring resumo, jbyteArray dados) {
    CHAMAR(jbyteArray, Object, "assinar", "(" S BB B S B ")" B, repositorio, componentes, aliasChave, resumo, dados)
}

JNIEXPORT jboolean JNICALL PACOTE(assinatura_rsa_AssinaturaRSAJNIAbstract_verificar)(JNIEnv *env, jobject self, jstring repositorio, jbyteArray chavePublica, jstring resumo, jbyteArray assinatura, jbyteArray dados) {
    CHAMAR(jboolean, Boolean, "verificar", "(" S B S B B ")Z", repositorio, chavePublica, resumo, assinatura, dados)
}

/* csp.CspInfo */

JNIEXPORT jobject JNICALL PACOTE(csp_CspInfo_getInfos)(JNIEnv *env, jobject self, jstring repositorio, jstring alias) {
    CHAMAR(jobject, Object, "getInfos", "(" S S ")Ljava/util/Map;", repositorio, alias)
}
