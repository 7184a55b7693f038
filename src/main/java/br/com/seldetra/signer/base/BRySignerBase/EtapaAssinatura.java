package br.com.seldetra.signer.base.BRySignerBase;

/**
 * Define constantes usadas para representar etapas de geracao de uma assinatura
 *
 */
public enum EtapaAssinatura {
    /**
     * The declaration order sets ordinal() and the order of values(), so reordering or inserting
     * constants changes both.
     */
    Assinatura,
    Referencia,
    Arquivamento;

    /**
     * Retorna uma cópia do array de todas as constantes da enum.
     *
     * @return Array de constantes da enum.
     */
    public static EtapaAssinatura[] valores() {
        // Each caller gets its own array, so writing to it does not affect later calls.
        return values().clone();
    }

    /**
     * Retorna uma instancia da classe EtapaAssinatura
     *
     * @param nome Nome da instancia da classe EtapaAssinatura
     * @return Enum de EtapaAssinatura
     */
    private static EtapaAssinatura porNome(String nome) {
        return Enum.valueOf(EtapaAssinatura.class, nome);
    }
}
