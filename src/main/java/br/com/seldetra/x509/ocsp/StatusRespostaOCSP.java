package br.com.seldetra.x509.ocsp;

/**
 * Lista com todos os poss&iacute;veis estados de resposta de uma requisi&ccedil;&atilde;o OCSP.
 */
public enum StatusRespostaOCSP {

    /* Resposta normal */
    SUCESSO(0),
    /* Requisicao OCSP mal formada */
    REQUISICAO_MAL_FORMADA(1),
    /* Erro interno no OCSP responder */
    ERRO_INTERNO(2),
    /* OCSP responder temporariamente indisponivel */
    SERVICO_TEMPORARIAMENTE_INDISPONIVEL(3),
    /* A requisicao deve ser assinada */
    REQUISICAO_NAO_ASSINADA(5),
    /* Requisicao nao autorizada */
    NAO_AUTORIZADO(6);

    private int codigo;

    private StatusRespostaOCSP(int codigo) {
        this.codigo = codigo;
    }

    /**
     * Retorna o objeto enumerador a partir do c&oacute;digo serializado
     * 
     * @param codigo
     *            um c&oacute;digo v&aacute;lido
     * @return o objeto de acordo com o c&oacute;digo ou null se n&atilde;o corresponder a um <code>StatusRespostaOCSP</code> v&aacute;lido
     */
    public static StatusRespostaOCSP getStatusResposta(int codigo) {
        for (StatusRespostaOCSP status : StatusRespostaOCSP.values()) {
            if (codigo == status.codigo) {
                return status;
            }
        }
        return null;
    }
}
