package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.TipoCompromissoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Validador específico para o elemento CommitmentType, filho do elemento
 * SignedProperties<br/>
 */
public final class CommitmentTypeValidator extends BaseVerifier {

	/**
	 * Construtor padrão do verificador
	 * 
	 * @param status
	 *            Status da assinatura
	 * @param documento
	 *            Documento assinado
	 * @param assinatura
	 *            Dados da assinatura
	 * @param politica
	 *            Política de assinatura
	 */
	public CommitmentTypeValidator(StatusAssinaturaAbstract status, SignatureDocument documento,
			XAdESSignature assinatura, PoliticaAssinatura politica) {
		super(status, documento, assinatura, politica);
	}

	/**
	 * Define no status o tipo de compromisso indicado no atributo
	 * CommitmentTypeIndication do bloco SignedProperties. Falhas na extração são
	 * ignoradas.
	 */
	@Override
	public final void executarVerificacao() {
		// Any exception is swallowed and the commitment type stays unset. This covers a status
		// that is not StatusAssinaturaAvancado, a missing CommitmentType and an unrecognised URI.
		try {
			((StatusAssinaturaAvancado) statusAssinatura)
					.setTipoCompromisso(TipoCompromissoEnum.getTipoCompromissoURI(dados.getCommitmentType().getUri()));
		} catch (Exception e) {
			// Atributo ausente ou não reconhecido é ignorado
		}
	}
}
