package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.base.StatusAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * The Class BaseVerifier.
 */
public abstract class BaseVerifier {

	/** The contexto. */
	protected SignatureDocument contexto;
	
	/** The politica. */
	protected PoliticaAssinatura politica;
	
	/** The dados. */
	protected XAdESSignature dados;
	
	/** The status assinatura. */
	protected StatusAssinaturaAbstract statusAssinatura;

	
	/**
	 * Instantiates a new base verifier.
	 *
	 * @param statusAssinatura the status assinatura
	 * @param contexto the contexto
	 * @param dados the dados
	 * @param politica the politica
	 */
	public BaseVerifier(StatusAssinaturaAbstract statusAssinatura, SignatureDocument contexto, XAdESSignature dados, PoliticaAssinatura politica) {
		this.statusAssinatura = statusAssinatura;
		this.contexto = contexto;
		this.dados = dados;
		this.politica = politica;
	}

	/**
	 * Executar verificacao.
	 */
	public abstract void executarVerificacao();

	/**
	 * Adiciona status.
	 *  
	 * @param chaveMensagem the chave mensagem
	 * @param retornoStatus the retorno status
	 * @param e the e
	 * @param statusVerificacao the status verificacao
	 * @param parametros the parametros
	 */
	protected static void adicionarStatus(String chaveMensagem, StatusAbstract retornoStatus, Exception e,
			StatusVerificacaoEnum statusVerificacao, Object... parametros) {

		// A null status records only an info message and leaves the verification status unchanged.
		if (statusVerificacao != null) {
			retornoStatus.setStatusVerificacao(statusVerificacao);
		}

		// The message text is resolved now from the key and parameters. The contains checks below
		// keep each list free of repeats of an equal entry.
		ChaveDescricao chaveDescricao = new ChaveDescricao(chaveMensagem,
				XmlMessages.getMessages().getString(chaveMensagem, parametros));

		// Routing: a null status goes to infos, VALIDO_COM_ALERTA goes to alerts, and every other
		// status goes to errors.
		if(statusVerificacao == null) {
			if (!retornoStatus.getListaInfos().contains(chaveDescricao)) {
				retornoStatus.getListaInfos().add(chaveDescricao);
			}
		}else if (statusVerificacao == StatusVerificacaoEnum.VALIDO_COM_ALERTA) {
			if (!retornoStatus.getListaAlertas().contains(chaveDescricao)) {
				retornoStatus.getListaAlertas().add(chaveDescricao);
			}
		} else {
			if (!retornoStatus.getListaErros().contains(chaveDescricao)) {
				retornoStatus.getListaErros().add(chaveDescricao);
			}
		}

		if (e != null) {
			chaveDescricao.setExcecao(e);
		}
	}

	/**
	 * Cria chave descricao, com ou sem parametros.
	 *
	 * @param chaveMensagem the chave mensagem
	 * @param parametros the parametros
	 * @return the chave descricao
	 */
	private static ChaveDescricao criarChaveDescricao(String chaveMensagem, Object... parametros) {
		String texto;

		ChaveDescricao retorno;

		// A null varargs array uses the plain lookup, while an empty array still goes through the
		// parameterized lookup.
		if (parametros != null) {
			texto = XmlMessages.getMessages().getString(chaveMensagem, parametros);
			retorno = new ChaveDescricao(chaveMensagem, texto);
		} else {
			texto = XmlMessages.getMessages().getString(chaveMensagem);
			retorno = new ChaveDescricao(chaveMensagem, texto);
		}

		return retorno;
	}
}
