package br.com.seldetra.x509.repositorios.api;

/**
 * Enum utilizado na classe {@linkplain RepositorioLocator} para definir o tipo de repositório do Java para recuperação de certificados e/ou chaves privadas.
 */
public enum TipoRepositorio {
    WINDOWS, @Deprecated
    MOZILLA, APPLE, MOZILLA_NATIVO
}
